/*
 * A stored extended-property row: row ID, owning event, and nullable name and value.
 */
package expo.modules.calendar.next.domain.model.extendedproperty

import expo.modules.calendar.next.domain.wrappers.ExtendedPropertyId

data class ExtendedPropertyEntity(
    val id: ExtendedPropertyId,
    val eventId: Long,
    val name: String?,
    val value: String?,
)
