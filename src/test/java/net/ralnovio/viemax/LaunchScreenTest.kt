/*
 * Covers LaunchScreen's delayed routing. Each test builds the screen through the base class, and
 * nextStarted idles the main looper until the delayed start posts. Here the login preference alone
 * chooses the target.
 */
package net.ralnovio.viemax

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The start job: LaunchScreen waits 3 s, then opens the sign-in or, once signed, the merchant list.
@RunWith(RobolectricTestRunner::class)
class LaunchScreenTest : AppTest() {

    @Test
    fun firstStartOpensLogin() {
        val launch = start(LaunchScreen::class.java).get()
        assertEquals(LoginActivity::class.java.name, nextStarted(launch).component!!.className)
    }

    @Test
    fun signedStartOpensMerchantList() {
        prefs.edit().putBoolean("login", true).commit()
        val launch = start(LaunchScreen::class.java).get()
        assertEquals(MerchantListingActivity::class.java.name, nextStarted(launch).component!!.className)
    }

    @Test
    fun launchClosedBeforeTheDelayOpensNothing() {
        val launch = start(LaunchScreen::class.java)
        launch.pause().stop().destroy()
        // Sleeping past the 3 s delay and then idling runs anything still posted. A null next
        // intent therefore means the destroyed screen started nothing.
        Thread.sleep(3500); shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(launch.get()).nextStartedActivity)
    }
}
