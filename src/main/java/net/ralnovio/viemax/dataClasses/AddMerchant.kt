/*
 * Pairs a success flag with an error_msg string as plain values.
 */
package net.ralnovio.viemax.dataClasses

data class AddMerchant(val success: Boolean,
                       val error_msg: String)
