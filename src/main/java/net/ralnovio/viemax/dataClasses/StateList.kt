/*
 * Holds a success flag, error text and states left as an untyped Gson JsonArray.
 */
package net.ralnovio.viemax.dataClasses

import com.google.gson.JsonArray

data class StateList(
    val success: Boolean,
    val error_msg: String,
    val states: JsonArray
)
