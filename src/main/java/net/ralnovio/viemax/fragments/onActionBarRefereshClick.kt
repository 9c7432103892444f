package net.ralnovio.viemax.fragments

/**
 * Implemented by a fragment whose content the action bar's refresh icon reloads.
 */
interface onActionBarRefereshClick {
    fun onRefresh()
}
