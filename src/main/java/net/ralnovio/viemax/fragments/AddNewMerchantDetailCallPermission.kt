/*
 * Forwards each invocation, as a plain function, to the fragment's callPermission.
 */
package net.ralnovio.viemax.fragments

internal class AddNewMerchantDetailCallPermission(private val fragment: AddNewMerchantDetailFragment) : () -> Unit {
    override fun invoke() {
        fragment.callPermission()
    }
}
