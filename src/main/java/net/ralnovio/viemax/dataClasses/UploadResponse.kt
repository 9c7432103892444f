/*
 * Holds a success flag, error text, a type string and paths as a raw Gson JsonArray.
 */
package net.ralnovio.viemax.dataClasses

import com.google.gson.JsonArray

data class UploadResponse(
    val success: Boolean,
    val error_msg: String,
    val type: String,
    val path: JsonArray
)
