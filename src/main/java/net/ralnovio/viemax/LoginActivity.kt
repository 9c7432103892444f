/*
 * Start screen that shows the start_login layout and, after a 1000 ms delay, animates its root
 * ConstraintLayout into the constraints of end_login. It also records in preferences that the user
 * came through this screen. The login button opens ValidateUIDActivity without finishing this one,
 * so back returns here.
 */
package net.ralnovio.viemax

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.constraint.ConstraintSet
import android.support.v7.app.AppCompatActivity
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.view.View
import android.view.animation.AnticipateOvershootInterpolator

import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.start_login.*

import net.ralnovio.viemax.utils.UtilVariables

class LoginActivity : AppCompatActivity() {

    private val delayDuration: Long = 1000L
    private val animationDelayDuration: Long = 1200L
    private val timerName = "SettingUp"
    private var timer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.start_login)

        // The delay lets the start layout show for 1000 ms before the components animate in;
        // onDestroy cancels it.
        timer = Timer(timerName, false)
        timer?.schedule(object : TimerTask() {
            override fun run() {
                // The TimerTask runs on the timer's own thread, and views may only be changed on
                // the UI thread, so the animation is posted there.
                runOnUiThread { showComponents() }
            }
        }, delayDuration)

        // Sets the UtilVariables.isFromLogin flag to true every time this screen is created; apply
        // writes it asynchronously.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit().putBoolean(UtilVariables.isFromLogin, true).apply()

        // Open NextActivity
        btnLogin.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@LoginActivity, ValidateUIDActivity::class.java)
                startActivity(intent)
            }
        })
    }

    fun showComponents() {
        val constraintSet = ConstraintSet()
        // Only the constraints of end_login are read. applyTo moves the existing children of
        // loginStart by matching view ids, so both layouts need the same ids.
        constraintSet.clone(this@LoginActivity, R.layout.end_login)
        val transition = ChangeBounds()
        // A tension of 1.0 makes views pull back slightly, then overshoot the end before settling,
        // over the 1200 ms duration.
        transition.interpolator = AnticipateOvershootInterpolator(1.0f)
        transition.duration = animationDelayDuration
        TransitionManager.beginDelayedTransition(loginStart, transition)
        constraintSet.applyTo(loginStart)
    }

    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }
}
