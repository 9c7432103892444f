/*
 * Another shared no-argument callback whose invocation has no effect.
 */
package net.ralnovio.viemax.fragments

internal object AddNewMerchantDetailSubcategoryNoOp : () -> Unit {
    override fun invoke() {
        //no op
    }
}
