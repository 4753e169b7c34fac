/*
 * Cursor and ContentResolver helpers for the calendar repositories: nullable column reads, row
 * iteration, sync-adapter URIs, a query that fails rather than returning null, and batches sent to
 * the calendar authority.
 */
package expo.modules.calendar.next.domain.repositories

import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.CalendarContract
import expo.modules.calendar.next.domain.model.calendar.CalendarAccount

/**
 * A column missing from the projection throws; SQL NULL gives null instead of the 0 that getLong
 * would return.
 */
fun Cursor.getOptionalLong(column: String): Long? =
    getColumnIndexOrThrow(column).let { if (isNull(it)) null else getLong(it) }

fun Cursor.getOptionalString(column: String): String? =
    getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }

/** Each row in turn; the cursor itself is moved and handed on. */
fun Cursor.asSequence(): Sequence<Cursor> = generateSequence { if (moveToNext()) this else null }

/** Marks the URI as a sync adapter's call in the name of [account]. */
fun Uri.asSyncAdapter(account: CalendarAccount): Uri =
    buildUpon()
        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account.name)
        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, account.type)
        .build()

/**
 * A null cursor from the provider becomes an IllegalStateException, so callers never test for
 * null.
 */
fun ContentResolver.safeQuery(
    uri: Uri,
    projection: Array<String>?,
    selection: String?,
    selectionArgs: Array<String>?,
): Cursor = query(uri, projection, selection, selectionArgs, null) ?: error("Query of $uri returned no cursor")

/**
 * Every operation is applied in one batch under CalendarContract.AUTHORITY.
 */
fun ContentResolver.safeApplyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult> =
    applyBatch(CalendarContract.AUTHORITY, operations)
