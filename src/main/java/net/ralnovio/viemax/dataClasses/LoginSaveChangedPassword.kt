/*
 * Holds only a success flag and a message, with data-class equality and copy.
 */
package net.ralnovio.viemax.dataClasses

data class LoginSaveChangedPassword (
    val success: Boolean,
    val message: String
)
