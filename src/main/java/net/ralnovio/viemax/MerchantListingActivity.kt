/*
 * Hosts a bottom navigation bar that swaps the Home and Explore fragments into frame_container,
 * and a side drawer whose selections come back through PlaceholderFragment. onCreate builds the
 * views, resets the isFromLogin preference, selects Home on the bottom bar, sets up the drawer and
 * then attaches click listeners. When a drawer item is picked, a PlaceholderFragment carrying its
 * position replaces container. Its onAttach calls onSectionAttached, which closes the drawer and
 * opens the logout dialog, a static text screen or the marketing material screen. One HomeFragment
 * instance is shared between the bottom bar and the notification icon's refresh.
 */
package net.ralnovio.viemax

import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.annotation.RequiresApi
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import net.ralnovio.viemax.fragments.ExploreFragment
import net.ralnovio.viemax.fragments.HomeFragment
import net.ralnovio.viemax.fragments.NavigationDrawerFragment
import net.ralnovio.viemax.utils.MarketingMaterialOptions
import net.ralnovio.viemax.utils.UtilClasses
import net.ralnovio.viemax.utils.UtilVariables

class MerchantListingActivity : AppCompatActivity(), NavigationDrawerFragment.NavigationDrawerCallbacks {

    private var mNavigationDrawerFragment: NavigationDrawerFragment? = null
    private var mTitle: CharSequence? = null
    /**
     * Created once with the activity and reused on every Home selection, so the refresh from the
     * notification icon reaches the same fragment the bottom bar puts on screen.
     */
    private var homeFragment: HomeFragment = HomeFragment()

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_merchand_listing)

        val textview_title = findViewById<TextView>(R.id.actionbar_gradient_title)
        textview_title.visibility = View.GONE

        val textview_viemax_white_logo = findViewById<AppCompatTextView>(R.id.actionbar_viemax_white_logo)
        textview_viemax_white_logo.visibility = View.VISIBLE

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Sets isFromLogin to false each time this screen is created, whatever the previous value
        // was.
        preferences.edit().putBoolean(UtilVariables.isFromLogin, false).apply()

        val imageView_notification_icon = findViewById<AppCompatImageView>(R.id.actionbar_noti_icon)
        imageView_notification_icon.setOnClickListener {
            homeFragment.onRefresh()
        }

        // setUpNavigation runs first because setting selectedItemId there goes through
        // mOnNavigationItemSelectedListener, which loads homeFragment as the starting content.
        setUpNavigation()
        setUpNavigationDrawer()
        onClickListeners()
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun onClickListeners() {
        val navigationDrawer = findViewById<AppCompatImageView>(R.id.actionbar_left_icon)
        navigationDrawer.setOnClickListener {
            val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
            drawer.openDrawer(GravityCompat.START)
        }

        val btn_float_btn_plus = findViewById<FloatingActionButton>(R.id.float_btn_plus)
        btn_float_btn_plus.setOnClickListener { view ->
            // reveal the floating action button
            floatButtonRevealAnimation(view)
        }

    }

    private fun setUpNavigationDrawer() {
        mTitle = title

        // Set up the drawer.
        mNavigationDrawerFragment = fragmentManager.findFragmentById(R.id.navigation_drawer) as NavigationDrawerFragment
        // The cast with !! throws if the layout has no NavigationDrawerFragment at
        // navigation_drawer. The framework fragmentManager is used because this drawer fragment
        // and PlaceholderFragment are android.app fragments, not support ones.
        mNavigationDrawerFragment!!.setUp(R.id.navigation_drawer, findViewById<View>(R.id.drawer_layout) as DrawerLayout)
    }

    private fun setUpNavigation() {

        var view = findViewById<BottomNavigationView>(R.id.navigation)
        view.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        view = findViewById(R.id.navigation)
        // A null tint list keeps each icon's own colours instead of recolouring them by selected
        // state.
        view.itemIconTintList = null

        view = findViewById(R.id.navigation)
        BottomNavigationViewHelper.disableShiftMode(view)

        //Set selected screen as Home default.
        view = findViewById(R.id.navigation)
        view.selectedItemId = R.id.navigation_home
    }

    override fun onBackPressed() {
        // Back does not leave at once: a confirmation dialog is shown, and only its quit action
        // calls super.onBackPressed and then finish. The cancel label has no action attached here.
        UtilClasses.customDialogWithButtons(this, getString(R.string.exit),
                getString(R.string.close_app_msg),
                getString(R.string.quit),
                {
                    super.onBackPressed()
                    finish()
                },
                getString(android.R.string.cancel))
    }

    /**
     * Sets every bottom-bar icon to 45dp square, converted by screen density; at density 2.0 that
     * is 90 px. The menu view is taken to be the bar's first child.
     */
    private fun navigationBottomBarIconSize() {

        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.navigation)
        val menuView = bottomNavigationView.getChildAt(0) as BottomNavigationMenuView

        val menuViewSize = menuView.childCount
        for (i in 0 until menuViewSize) {
            val icon = menuView.getChildAt(i).findViewById<View>(R.id.icon)
            val layoutParams = icon.layoutParams
            layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45F, resources.displayMetrics).toInt()
            layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45F, resources.displayMetrics).toInt()
            icon.layoutParams = layoutParams
        }
    }

    /**
     * Lets the window draw under the system bars and makes the navigation bar translucent; the
     * KITKAT check still passes on every version the LOLLIPOP annotation targets.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun setStatusBarGradient(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        }
    }

    /**
     * The transaction is not added to the back stack, so Back reaches onBackPressed instead of
     * undoing a fragment switch. Returning true tells the bottom bar to mark the item as selected.
     */
    private fun loadFragment(fragment: Fragment): Boolean {

        //switching fragment
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.frame_container, fragment)
                .commit()
        return true
    }

    /**
     * Wallet, profile and setting return true, so they are highlighted but leave the content
     * unchanged. Any other id falls through to false and the selection stays as it was.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                return@OnNavigationItemSelectedListener loadFragment(homeFragment)
            }
            R.id.navigation_explore -> {
                return@OnNavigationItemSelectedListener loadFragment(ExploreFragment())
            }

            R.id.navigation_wallet -> return@OnNavigationItemSelectedListener true
            R.id.navigation_profile -> return@OnNavigationItemSelectedListener true
            R.id.navigation_setting -> return@OnNavigationItemSelectedListener true
        }
        false
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun floatButtonRevealAnimation(view: View) {
        //get the center for the clipping circle
        val cx = view.x + view.width / 2
        val cy = view.y + view.height / 2

        // open the email validation screen with the reveal center
        val option = ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, "transition")
        val intent = Intent(this, ValidateEmailActivity::class.java)
        // The reveal centre travels as float extras under RevealX and RevealY.
        intent.putExtra("RevealX", cx)
        intent.putExtra("RevealY", cy)
        startActivity(intent, option.toBundle())
    }

    /**
     * The drawer passes the chosen position. Putting a PlaceholderFragment into container triggers
     * its onAttach, which hands the position to onSectionAttached.
     */
    override fun onNavigationDrawerItemSelected(position: Int) {

        // update the main content by replacing fragments
        fragmentManager.beginTransaction()
                .replace(R.id.container, PlaceholderFragment.newInstance(position))
                .commit()
    }

    /**
     * number is the drawer position. An open drawer is closed first. A number that matches none of
     * the constants only closes the drawer.
     */
    fun onSectionAttached(number: Int) {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer != null)
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START)
            }

        if (number == UtilVariables.drawerLogOut) {
            showLogOutAlert()
        } else if (number == UtilVariables.drawerTermsOfUse) {
            showStaticScreen(UtilVariables.drawerTermsOfUse)
        } else if (number == UtilVariables.drawerAboutUs) {
            showStaticScreen(UtilVariables.drawerAboutUs)
        } else if (number == MarketingMaterialOptions.VIDEO.type || number == MarketingMaterialOptions.PDF.type || number == MarketingMaterialOptions.PPT.type) {
            val intent = Intent(this, MarketingMaterialActivity::class.java)
            intent.putExtra("marketingMaterialTypeKey", number)
            startActivity(intent)
        }
    }

    /**
     * Both static pages share one activity, which gets its title and body text through titleKey
     * and contentKey. Any other destination starts nothing.
     */
    private fun showStaticScreen(destination: Int) {
        val intent = Intent(this, ConsultantTnCActivity::class.java)

        if (destination == UtilVariables.drawerTermsOfUse) {
            intent.putExtra("titleKey", getString(R.string.terms_amp_condition_text))
            intent.putExtra("contentKey", getString(R.string.terms_conditions_detail_text))
            startActivity(intent)

        } else if (destination == UtilVariables.drawerAboutUs) {
            intent.putExtra("titleKey", getString(R.string.about_us_text))
            intent.putExtra("contentKey", getString(R.string.about_us_detail))
            startActivity(intent)
        }
    }

    private fun showLogOutAlert() {
        val builder = AlertDialog.Builder(this)
        val customLayout = LayoutInflater.from(this).inflate(R.layout.custom_alert_logout, null)
        val alertDialog = builder.create()
        // The transparent window background lets the custom layout's own shape show. create() has
        // already made the dialog window that !! relies on.
        alertDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        alertDialog.setView(customLayout)
        // Tapping outside does not close the dialog, so it ends only through its two buttons.
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()

        customLayout.findViewById<Button>(R.id.btn_cancel).setOnClickListener { alertDialog.dismiss() }

        customLayout.findViewById<Button>(R.id.btn_logout).setOnClickListener {
            //Clear existing data
            PreferenceManager.getDefaultSharedPreferences(this@MerchantListingActivity).edit().clear().apply()
            alertDialog.dismiss()
            startActivity(Intent(this@MerchantListingActivity, LoginActivity::class.java))
            finish()
        }
    }

    class PlaceholderFragment : android.app.Fragment() {

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.fragment_nav_drawer, container, false)
        }

        override fun onAttach(activity: Activity) {
            super.onAttach(activity)
            (activity as MerchantListingActivity).onSectionAttached(arguments
                    .getInt(ARG_SECTION_NUMBER))
        }

        companion object {

            private val ARG_SECTION_NUMBER = "section_number"

            /**
             * The section number is kept in the arguments bundle, so onAttach can read it back
             * when the fragment attaches.
             */
            fun newInstance(sectionNumber: Int): PlaceholderFragment {
                val fragment = PlaceholderFragment()
                val args = Bundle()
                args.putInt(ARG_SECTION_NUMBER, sectionNumber)
                fragment.arguments = args
                return fragment
            }
        }
    }
}
