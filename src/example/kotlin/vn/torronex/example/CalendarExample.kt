/*
 * Runs the extended property repository against a calendar ContentProvider registered under
 * com.android.calendar: it upserts each name=value argument for the event in the account's name,
 * prints the event's rows, deletes the first name and prints the rows again.
 */
package vn.torronex.example

import com.android.providers.calendar.CalendarProvider
import expo.modules.calendar.next.domain.dto.extendedproperty.ExtendedPropertyInput
import expo.modules.calendar.next.domain.model.calendar.CalendarAccount
import expo.modules.calendar.next.domain.repositories.extendedproperty.ExtendedPropertyRepository
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The repository on the calendar provider stand-in.
 * Arguments: <eventId> <accountName> <accountType> <name=value>...
 */
@RunWith(RobolectricTestRunner::class)
class CalendarExample {
  @Test
  fun run() = runBlocking {
    val args = exampleArgs()
    Robolectric.setupContentProvider(CalendarProvider::class.java, "com.android.calendar")
    val repository = ExtendedPropertyRepository(RuntimeEnvironment.getApplication().contentResolver)
    val eventId = args[0].toLong()
    val account = CalendarAccount(args[1], args[2])
    // Splitting at the first '=' only keeps later ones in the value, so a=b=c gives name a and
    // value b=c; an argument with no '=' fails the destructuring.
    val inputs = args.drop(3).map { it.split("=", limit = 2).let { (name, value) -> ExtendedPropertyInput(name, value) } }
    inputs.forEach { println("upsert ${it.name}: ${repository.upsert(eventId, account, it)}") }
    println(repository.findAllByEventId(eventId))
    // Needs at least one name=value argument.
    println("deleteByName ${inputs[0].name}: ${repository.deleteByName(eventId, account, inputs[0].name)}")
    println(repository.findAllByEventId(eventId))
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) = runExample(CalendarExample::class.java, args)
  }
}
