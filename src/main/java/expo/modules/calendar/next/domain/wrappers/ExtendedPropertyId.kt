package expo.modules.calendar.next.domain.wrappers

/** The row ID of an extended property in the calendar provider. */
@JvmInline
value class ExtendedPropertyId(val value: Long)
