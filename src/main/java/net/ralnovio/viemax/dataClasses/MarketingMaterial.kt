/*
 * Groups three raw Gson JsonArray lists, named video, pdf and ppt, with no typed element model.
 */
package net.ralnovio.viemax.dataClasses

import com.google.gson.JsonArray

data class MarketingMaterial (
    val video: JsonArray,

    val pdf: JsonArray,

    val ppt: JsonArray
)
