/*
 * Value class with one success flag; equals and copy are generated.
 */
package net.ralnovio.viemax.dataClasses

data class APISuccessData(val success: Boolean)
