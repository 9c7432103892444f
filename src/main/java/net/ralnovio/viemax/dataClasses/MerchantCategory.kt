/*
 * Holds a success flag, an error message and a category list kept as a raw Gson JsonArray.
 */
package net.ralnovio.viemax.dataClasses

import com.google.gson.JsonArray

data class MerchantCategory (
    val success: Boolean,

    val error_msg: String,

    val category_list: JsonArray
)
