/*
 * Tests the extended property repository against the in-memory calendar provider. Each test
 * instance registers the provider afresh and inserts one event, whose ID is event; rows are also
 * written directly with row, and flag reads the event's hasExtendedProperties column to check what
 * upsert and deleteByName leave behind.
 */
package expo.modules.calendar.next

import android.content.ContentValues
import android.database.MatrixCursor
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.ExtendedProperties
import com.android.providers.calendar.CalendarProvider
import expo.modules.calendar.next.domain.dto.extendedproperty.ExtendedPropertyInput
import expo.modules.calendar.next.domain.model.calendar.CalendarAccount
import expo.modules.calendar.next.domain.model.extendedproperty.ExtendedPropertyEntity
import expo.modules.calendar.next.domain.repositories.extendedproperty.ExtendedPropertyRepository
import expo.modules.calendar.next.domain.repositories.extendedproperty.toExtendedPropertyEntity
import expo.modules.calendar.next.domain.wrappers.ExtendedPropertyId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExtendedPropertyRepositoryTest {
  private val resolver = RuntimeEnvironment.getApplication().contentResolver
  private val account = CalendarAccount("me@example.com", "com.example")
  private val repository = ExtendedPropertyRepository(resolver)
  /**
   * The provider must be registered before the insert, so its setup runs first inside the
   * initializer and its result is dropped.
   */
  private val event = Robolectric.setupContentProvider(CalendarProvider::class.java, "com.android.calendar")
    .let { resolver.insert(Events.CONTENT_URI, ContentValues().apply { put(Events.TITLE, "Họp") })!!.lastPathSegment!!.toLong() }

  /**
   * Only one event row exists, so the first row is the test's event.
   */
  private fun flag() = resolver.query(Events.CONTENT_URI, arrayOf(Events.HAS_EXTENDED_PROPERTIES), null, null, null)!!
    .use { it.moveToFirst(); it.getInt(0) }

  private fun row(eventId: Long, name: String, value: String) = resolver.insert(
    ExtendedProperties.CONTENT_URI,
    ContentValues().apply { put(ExtendedProperties.EVENT_ID, eventId); put(ExtendedProperties.NAME, name); put(ExtendedProperties.VALUE, value) }
  )!!.lastPathSegment!!.toLong()

  @Test
  fun findAllByEventIdGivesThatEventsRowsOnly() = runBlocking {
    val color = row(event, "color", "blue")
    // A property for an event with no events row; the table has no foreign key, so the insert
    // succeeds, and the row must not show up for event.
    row(event + 1, "color", "red")
    val note = row(event, "note", "hai")
    assertEquals(
      listOf(ExtendedPropertyEntity(ExtendedPropertyId(color), event, "color", "blue"), ExtendedPropertyEntity(ExtendedPropertyId(note), event, "note", "hai")),
      repository.findAllByEventId(event)
    )
    // An event with no rows gives an empty list, not null.
    assertEquals(emptyList<ExtendedPropertyEntity>(), repository.findAllByEventId(event + 2))
  }

  @Test
  fun upsertReplacesTheRowOfThatNameAndFlagsTheEvent() = runBlocking {
    repository.upsert(event, account, ExtendedPropertyInput("color", "blue"))
    val id = repository.upsert(event, account, ExtendedPropertyInput("color", "red"))
    // The second upsert of the same name leaves one row, carrying the new value and the ID that
    // call returned.
    assertEquals(listOf(ExtendedPropertyEntity(id, event, "color", "red")), repository.findAllByEventId(event))
    assertEquals(1, flag())
  }

  @Test
  fun deleteByNameTellsWhetherRowsWentAndKeepsTheFlag() = runBlocking {
    repository.upsert(event, account, ExtendedPropertyInput("color", "blue"))
    assertTrue(repository.deleteByName(event, account, "color"))
    // Nothing matches on the second call, so it reports false.
    assertFalse(repository.deleteByName(event, account, "color"))
    assertEquals(emptyList<ExtendedPropertyEntity>(), repository.findAllByEventId(event))
    // Deleting the last property leaves the event's flag at 1.
    assertEquals(1, flag())
  }

  @Test
  fun rowWithoutIdThrowsWhileNullNameAndValueAreKept() {
    // Rows follow the column order id, name, value: the first has only an ID, the second has no
    // ID.
    val cursor = MatrixCursor(ExtendedPropertyRepository.FULL_PROJECTION).apply { addRow(arrayOf(5L, null, null)); addRow(arrayOf(null, "a", "b")) }
    cursor.moveToNext()
    // The event ID comes from the argument, 9, not from the cursor.
    assertEquals(ExtendedPropertyEntity(ExtendedPropertyId(5), 9, null, null), cursor.toExtendedPropertyEntity(9))
    cursor.moveToNext()
    assertThrows(IllegalStateException::class.java) { cursor.toExtendedPropertyEntity(9) }
  }
}
