/*
 * Same shape as MerchantCategory, but its list field is named sub_category_list instead.
 */
package net.ralnovio.viemax.dataClasses

import com.google.gson.JsonArray

data class MerchantSubcategory (
    val success: Boolean,

    val error_msg: String,

    val sub_category_list: JsonArray
)
