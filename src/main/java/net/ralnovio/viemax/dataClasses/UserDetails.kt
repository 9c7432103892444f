/*
 * Holds a success flag, a message and user fields kept as an untyped Gson JsonObject.
 */
package net.ralnovio.viemax.dataClasses

import com.google.gson.JsonObject

data class UserDetails(
    val success: Boolean,
    val message: String,
    val user: JsonObject
)
