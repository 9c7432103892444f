/*
 * Holds only a success flag and error_msg; no signature data is carried.
 */
package net.ralnovio.viemax.dataClasses

data class DigitalSignature(val success: Boolean,
                            val error_msg: String)
