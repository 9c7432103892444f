/*
 * Carries a success flag, a code string, whether a password exists, and a message.
 */
package net.ralnovio.viemax.dataClasses

data class LoginValidUser(
    val success: Boolean,
    val code: String,
    val password_exists: Boolean,
    val message: String
)
