/*
 * Bundles a success flag, an error message and a nested MarketingMaterial value.
 */
package net.ralnovio.viemax.dataClasses

data class GetMarketingMaterial (
    val success: Boolean,

    val error_msg: String,

    val marketing_material: MarketingMaterial
)
