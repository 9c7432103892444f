/*
 * Forces a bottom navigation bar to show a label under every item. It treats the bar's first child
 * as the menu view, sets the labelled mode and rebuilds the menu so the change takes effect. Only
 * the two reflection exceptions are caught and logged; any other failure reaches the caller.
 */
package net.ralnovio.viemax

import android.annotation.SuppressLint
import android.support.design.bottomnavigation.LabelVisibilityMode
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.util.Log

 object BottomNavigationViewHelper {
    @SuppressLint("RestrictedApi")
   fun disableShiftMode(view: BottomNavigationView) {
        val menuView = view.getChildAt(0) as BottomNavigationMenuView
        try {
            // always show item labels, then rebuild the menu so the change is applied
            menuView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED)
            menuView.buildMenuView()
        } catch (e: NoSuchFieldException) {
            Log.e("BNVHelper", "Unable to get shift mode field", e)
        } catch (e: IllegalAccessException) {
            Log.e("BNVHelper", "Unable to change value of shift mode", e)
        }

    }
}
