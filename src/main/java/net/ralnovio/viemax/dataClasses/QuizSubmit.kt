/*
 * Carries only a success flag and an error message, with no payload.
 */
package net.ralnovio.viemax.dataClasses

data class QuizSubmit(
    val success: Boolean,
    val error_msg: String
)
