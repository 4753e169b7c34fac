/*
 * Converts the cursor's current row into an ExtendedPropertyEntity. The event ID comes from the
 * caller rather than from the row.
 */
package expo.modules.calendar.next.domain.repositories.extendedproperty

import android.database.Cursor
import android.provider.CalendarContract
import expo.modules.calendar.next.domain.model.extendedproperty.ExtendedPropertyEntity
import expo.modules.calendar.next.domain.repositories.getOptionalLong
import expo.modules.calendar.next.domain.repositories.getOptionalString
import expo.modules.calendar.next.domain.wrappers.ExtendedPropertyId

/**
 * The cursor must sit on a row whose projection includes _ID, NAME and VALUE. A null _ID throws
 * IllegalStateException through error, while a null name or value is kept as null.
 */
internal fun Cursor.toExtendedPropertyEntity(eventId: Long): ExtendedPropertyEntity =
    ExtendedPropertyEntity(
        id = ExtendedPropertyId(getOptionalLong(CalendarContract.ExtendedProperties._ID) ?: error("extended property ID must not be null")),
        eventId = eventId,
        name = getOptionalString(CalendarContract.ExtendedProperties.NAME),
        value = getOptionalString(CalendarContract.ExtendedProperties.VALUE),
    )
