/*
 * Success flag and error_msg, with cities kept as a raw Gson JsonArray.
 */
package net.ralnovio.viemax.dataClasses

import com.google.gson.JsonArray

data class CityList (val success: Boolean,
                     val error_msg: String,
                     val cities: JsonArray)
