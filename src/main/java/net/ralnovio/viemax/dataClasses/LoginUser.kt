/*
 * Unlike its sibling classes, success here is a Gson JsonObject rather than a Boolean, alongside a
 * message.
 */
package net.ralnovio.viemax.dataClasses

import com.google.gson.JsonObject

data class LoginUser(
    val success: JsonObject,
    val message: String
)
