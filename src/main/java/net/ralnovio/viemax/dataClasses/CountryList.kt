/*
 * Same shape as CityList, but the raw JsonArray field is countries.
 */
package net.ralnovio.viemax.dataClasses

import com.google.gson.JsonArray

data class CountryList (val success: Boolean,
                        val error_msg: String,
                        val countries: JsonArray)
