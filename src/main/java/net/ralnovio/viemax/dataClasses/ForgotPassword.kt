/*
 * Carries a success flag, a code string and a password_exists flag.
 */
package net.ralnovio.viemax.dataClasses

data class ForgotPassword (val success: Boolean,
                           val code: String,
                           val password_exists: Boolean)
