package net.ralnovio.viemax.fragments

import android.app.Activity
import android.app.Fragment
import android.os.Bundle
import android.support.v4.widget.DrawerLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import net.ralnovio.viemax.R

/**
 * Drawer menu of MerchantListingActivity. Rows report positions 1..6: PDF, presentation and videos
 * (the marketing material types), about us, terms of use and log out.
 */
class NavigationDrawerFragment : Fragment() {

    private var mCallbacks: NavigationDrawerCallbacks? = null
    private var mDrawerLayout: DrawerLayout? = null
    private var mFragmentContainerView: View? = null

    interface NavigationDrawerCallbacks {
        fun onNavigationDrawerItemSelected(position: Int)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // The host activity must implement the callbacks.
        mCallbacks = activity as NavigationDrawerCallbacks
    }

    override fun onDetach() {
        super.onDetach()
        mCallbacks = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val drawerListView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false) as ListView
        val rows = arrayOf(getString(R.string.viemax_pdf_text), getString(R.string.viemax_presentation),
                getString(R.string.viemax_videos_text), getString(R.string.about_us_text),
                getString(R.string.terms_amp_condition_text), getString(R.string.log_out_text))
        drawerListView.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, rows)
        drawerListView.setOnItemClickListener { _, _, position, _ -> selectItem(position + 1) }
        return drawerListView
    }

    /**
     * Keeps the drawer that holds this fragment, so a row choice can close it.
     */
    fun setUp(fragmentId: Int, drawerLayout: DrawerLayout) {
        mFragmentContainerView = activity.findViewById(fragmentId)
        mDrawerLayout = drawerLayout
    }

    private fun selectItem(position: Int) {
        mFragmentContainerView?.let { mDrawerLayout?.closeDrawer(it) }
        mCallbacks?.onNavigationDrawerItemSelected(position)
    }
}
