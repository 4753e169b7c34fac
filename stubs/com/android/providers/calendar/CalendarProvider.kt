// Stand-in for Android's calendar provider (a system app that no registry serves): a ContentProvider
// for com.android.calendar backed by an in-memory SQLite database, with the events and extended
// properties tables and the columns that the repository reads and writes. URIs are
// <table> or <table>/<id>; query parameters (sync adapter, account) are accepted and not used.
package com.android.providers.calendar

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

class CalendarProvider : ContentProvider() {
  private lateinit var db: SQLiteDatabase

  override fun onCreate(): Boolean {
    db = SQLiteDatabase.create(null)
    db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, hasExtendedProperties INTEGER NOT NULL DEFAULT 0)")
    db.execSQL("CREATE TABLE extendedproperties (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, name TEXT, value TEXT)")
    return true
  }

  private fun table(uri: Uri): String =
    uri.pathSegments.firstOrNull()?.takeIf { it == "events" || it == "extendedproperties" }
      ?: throw IllegalArgumentException("Unknown URI $uri")

  /** Runs [action] on the URI's table, with the row ID of <table>/<id> added to the selection. */
  private fun <T> onRows(uri: Uri, selection: String?, args: Array<String>?, action: (String, String?, Array<String>?) -> T): T =
    if (uri.pathSegments.size < 2) action(table(uri), selection, args)
    else action(table(uri), "_id = ?" + (selection?.let { " AND ($it)" } ?: ""), arrayOf(uri.lastPathSegment!!) + args.orEmpty())

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
    onRows(uri, selection, selectionArgs) { table, where, args -> db.query(table, projection, where, args, null, null, sortOrder) }

  override fun insert(uri: Uri, values: ContentValues?): Uri =
    ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values))

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
    onRows(uri, selection, selectionArgs) { table, where, args -> db.update(table, values, where, args) }

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
    onRows(uri, selection, selectionArgs) { table, where, args -> db.delete(table, where, args) }

  override fun getType(uri: Uri): String? = null
}
