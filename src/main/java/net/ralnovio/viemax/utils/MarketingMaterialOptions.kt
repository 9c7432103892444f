/*
 * Maps each marketing material kind to its integer type code.
 */
package net.ralnovio.viemax.utils

enum class MarketingMaterialOptions(val type: Int) {
    PDF(1),
    PPT(2),
    VIDEO(3)
}
