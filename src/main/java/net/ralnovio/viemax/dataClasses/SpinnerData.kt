/*
 * Pairs an integer id with a name; data-class equality compares both fields.
 */
package net.ralnovio.viemax.dataClasses

data class SpinnerData(
    val id: Int,
    val name: String
)
