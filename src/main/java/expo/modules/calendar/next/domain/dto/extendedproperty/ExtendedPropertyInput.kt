/*
 * Name and value of an extended property to write; the value may be null.
 */
package expo.modules.calendar.next.domain.dto.extendedproperty

data class ExtendedPropertyInput(
    val name: String,
    val value: String?,
)
