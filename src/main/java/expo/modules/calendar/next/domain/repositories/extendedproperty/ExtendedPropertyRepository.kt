/*
 * Reads and writes the extended properties of calendar events through the Android calendar content
 * provider. Reads query by event ID and map each row with toExtendedPropertyEntity. Writes build a
 * batch of ContentProviderOperations for safeApplyBatch, using a row URI passed through
 * asSyncAdapter for the given account. Each write batch puts the event-flag update first and its
 * payload operation last, because the result is read from the last element. All provider work runs
 * on Dispatchers.IO.
 */
package expo.modules.calendar.next.domain.repositories.extendedproperty

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.provider.CalendarContract
import expo.modules.calendar.next.domain.dto.extendedproperty.ExtendedPropertyInput
import expo.modules.calendar.next.domain.model.calendar.CalendarAccount
import expo.modules.calendar.next.domain.model.extendedproperty.ExtendedPropertyEntity
import expo.modules.calendar.next.domain.repositories.asSequence
import expo.modules.calendar.next.domain.repositories.asSyncAdapter
import expo.modules.calendar.next.domain.repositories.safeApplyBatch
import expo.modules.calendar.next.domain.repositories.safeQuery
import expo.modules.calendar.next.domain.wrappers.ExtendedPropertyId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ExtendedPropertyRepository(
    private val contentResolver: ContentResolver,
) {
    companion object {
        /**
         * The placeholders are bound by selectionArgsByName, which gives the event ID first and
         * then the name.
         */
        private const val SELECTION_BY_NAME =
            "${CalendarContract.ExtendedProperties.EVENT_ID} = ? AND ${CalendarContract.ExtendedProperties.NAME} = ?"

        /**
         * EVENT_ID is left out because the mapper takes the event ID from the caller.
         */
        val FULL_PROJECTION = arrayOf(
            CalendarContract.ExtendedProperties._ID,
            CalendarContract.ExtendedProperties.NAME,
            CalendarContract.ExtendedProperties.VALUE,
        )
    }

    /**
     * Returns all extended properties attached to the event, ordered by the provider default.
     */
    suspend fun findAllByEventId(eventId: Long): List<ExtendedPropertyEntity> =
        withContext(Dispatchers.IO) {
            // use closes the cursor even if mapping throws. A single row with a null _ID makes the
            // whole call fail.
            contentResolver.safeQuery(
                uri = CalendarContract.ExtendedProperties.CONTENT_URI,
                projection = FULL_PROJECTION,
                selection = "${CalendarContract.ExtendedProperties.EVENT_ID} = ?",
                selectionArgs = arrayOf(eventId.toString()),
            ).use { cursor ->
                cursor.asSequence()
                    .map { it.toExtendedPropertyEntity(eventId = eventId) }
                    .toList()
            }
        }

    /**
     * Inserts [input] on the event, removing any prior row with the same name first.
     *
     * Also flags the parent event with `hasExtendedProperties = 1`.
     */
    suspend fun upsert(
        eventId: Long,
        account: CalendarAccount,
        input: ExtendedPropertyInput,
    ): ExtendedPropertyId =
        withContext(Dispatchers.IO) {
            // The same adapted URI serves both the delete and the insert.
            val rowUri = CalendarContract.ExtendedProperties.CONTENT_URI.asSyncAdapter(account)
            // Batch operations apply in list order, so the delete clears any rows with this name
            // before the insert. For example, if "color"="red" exists and the upsert is
            // "color"="blue", the red row is removed and only the blue row remains.
            val operations = arrayListOf(
                flagEventOperation(eventId),
                ContentProviderOperation.newDelete(rowUri)
                    .withSelection(SELECTION_BY_NAME, selectionArgsByName(eventId, input.name))
                    .build(),
                ContentProviderOperation.newInsert(rowUri)
                    .withValues(input.toContentValues(eventId))
                    .build(),
            )
            val results = contentResolver.safeApplyBatch(operations)
            // The last result belongs to the insert, and its uri is the new row's URI. A URI
            // ending in /42 yields ID 42.
            val insertedUri = results.last().uri

            // If the URI is null or its last segment is not numeric, the call throws.
            val insertedId = insertedUri?.lastPathSegment?.toLongOrNull()
                ?: error("Couldn't decode extended property ID from inserted content URI")
            ExtendedPropertyId(insertedId)
        }

    /**
     * Deletes every row with [name] on the event. Returns `true` if at least one row was removed.
     * Also flags the parent event with `hasExtendedProperties = 1`, as [upsert] does.
     */
    suspend fun deleteByName(eventId: Long, account: CalendarAccount, name: String): Boolean =
        withContext(Dispatchers.IO) {
            val rowUri = CalendarContract.ExtendedProperties.CONTENT_URI.asSyncAdapter(account)
            // The flag update runs even when no row matches the name.
            val operations = arrayListOf(
                flagEventOperation(eventId),
                ContentProviderOperation.newDelete(rowUri)
                    .withSelection(SELECTION_BY_NAME, selectionArgsByName(eventId, name))
                    .build(),
            )
            val results = contentResolver.safeApplyBatch(operations)
            // count is the delete's row count, and null is treated as 0. Two duplicate rows with
            // the name give count 2, which returns true.
            val deleted = results.last().count
            return@withContext (deleted ?: 0) > 0
        }

    private fun flagEventOperation(eventId: Long): ContentProviderOperation {
        // The update targets the plain Events URI, not the sync-adapter form used for property
        // rows.
        val eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
        return ContentProviderOperation.newUpdate(eventUri)
            .withValue(CalendarContract.Events.HAS_EXTENDED_PROPERTIES, 1)
            .build()
    }

    private fun selectionArgsByName(eventId: Long, name: String): Array<String> =
        arrayOf(eventId.toString(), name)

    private fun ExtendedPropertyInput.toContentValues(eventId: Long): ContentValues =
        ContentValues().apply {
            // The event ID is written here, so it links the inserted row to its event.
            put(CalendarContract.ExtendedProperties.EVENT_ID, eventId)
            put(CalendarContract.ExtendedProperties.NAME, name)
            put(CalendarContract.ExtendedProperties.VALUE, value)
        }
}
