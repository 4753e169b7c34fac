package expo.modules.calendar.next.domain.model.calendar

/** The account that owns a calendar; sync-adapter writes are made in its name. */
data class CalendarAccount(
    val name: String,
    val type: String,
)
