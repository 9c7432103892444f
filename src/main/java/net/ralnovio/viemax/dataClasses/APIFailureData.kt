/*
 * Single-field value class holding a message string; equality compares that string.
 */
package net.ralnovio.viemax.dataClasses

data class APIFailureData(val message: String)
