/*
 * Holds a success flag, error text, attempt count, result string and questions kept as a raw Gson
 * JsonArray.
 */
package net.ralnovio.viemax.dataClasses

import com.google.gson.JsonArray

data class QuizList(
    val success: Boolean,
    val error_msg: String,
    val question_list: JsonArray,
    val attempt: Int,
    val result: String
)
