/*
 * Splash screen that waits a fixed delay and then routes on the "login" boolean in default shared
 * preferences. True opens MerchantListingActivity; false or absent opens LoginActivity. The timer
 * is created in onCreate and cancelled in onDestroy.
 */
package net.ralnovio.viemax

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity

import java.util.Timer
import java.util.TimerTask

class LaunchScreen : AppCompatActivity() {

    private val delay: Long = 3000L
    private var timer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch_screen)

        callNextScreen()
    }

    private fun callNextScreen() {
        val timerName = "SettingUp"
        // The task runs once after 3000 ms on the timer's own non-daemon thread, not the UI
        // thread. onDestroy cancels it, so a screen closed earlier opens nothing.
        timer = Timer(timerName, false)
        timer?.schedule(object : TimerTask() {

            override fun run() {
                val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this@LaunchScreen)
                // A missing key reads as false, so a device with nothing stored goes to
                // LoginActivity.
                val loginStatus = defaultPrefs.getBoolean("login", false)

                val nextScreen: Intent
                if (loginStatus) {
                    nextScreen = Intent(this@LaunchScreen, MerchantListingActivity::class.java)
                } else {
                    nextScreen = Intent(this@LaunchScreen, LoginActivity::class.java)
                }
                startActivity(nextScreen)
                // Finishing removes the splash from the back stack, so back from the next screen
                // does not return here.
                finish()
            }
        }, delay)
    }

    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }

}
