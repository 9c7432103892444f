/*
 * Pairs a success flag and error message with merchant entries kept as an untyped Gson JsonArray.
 */
package net.ralnovio.viemax.dataClasses

import com.google.gson.JsonArray

data class GetMerchantList (
    val success: Boolean,

    val error_msg: String,

    val merchant_list: JsonArray
)
