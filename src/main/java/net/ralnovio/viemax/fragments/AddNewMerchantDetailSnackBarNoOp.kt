/*
 * A shared no-argument callback that does nothing when invoked.
 */
package net.ralnovio.viemax.fragments

internal object AddNewMerchantDetailSnackBarNoOp : () -> Unit {
    override fun invoke() {
        //no op
    }
}
