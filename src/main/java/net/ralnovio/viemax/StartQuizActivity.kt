package net.ralnovio.viemax

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewAnimationUtils

import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_start_quiz.*

import net.ralnovio.viemax.dataClasses.QuizList

/**
 * StartQuizActivity shows the remaining quiz attempts
 * and starts [QuizActivity] when [btnStartQuiz] is clicked.
 */

class StartQuizActivity : AppCompatActivity() {

    // Duration for the circular animation.
    private val revealDuration: Long = 1500

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_quiz)
        buttonOnClickListeners()
    }

    /**
     * Method used to invoke listeners which will perform operation when the specific button is clicked
     */
    private fun buttonOnClickListeners() {
        // Attempt Message.
        val attemptCount = getAttemptCount()
        tv_attempt.text = getString(R.string.attemptMsg, attemptCount)

        // Start Quiz Button.
        btnStartQuiz.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                revealShow()
            }
        })
        iv_backImage.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Called after clicking/tapping [btnStartQuiz]:
     * creates a circular reveal of the screen and starts [QuizActivity].
     */
    private fun revealShow() {
        //getting the x and y values for starting revealing under that view (button)
        val finalRadius = Math.hypot(cl_startquiz.width.toDouble(), cl_startquiz.height.toDouble()).toInt()
        val startX = (btnStartQuiz.x + (btnStartQuiz.width / 2)).toInt()
        // Starts at the button's horizontal centre and 240 px above its bottom edge.
        val startY = (btnStartQuiz.y + (btnStartQuiz.height) - 240).toInt()

        //check build version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //start the activity with revealing effect
            val anim = ViewAnimationUtils.createCircularReveal(cl_startquiz, startX, startY, 0f, finalRadius.toFloat())
            // The quiz is started before the animation and this screen finishes right after
            // starting it.
            startActivity(Intent(this@StartQuizActivity, QuizActivity::class.java))
            anim?.duration = revealDuration
            anim?.start()
            finish()
        } else {
            startActivity(Intent(this@StartQuizActivity, QuizActivity::class.java))
            finish()
        }
    }

    /**
     * Getting remaining attempt count from the attempt value stored in preferences.
     */
    private fun getAttemptCount(): Int {
        val sharedPreference = PreferenceManager.getDefaultSharedPreferences(this)
        val gson = Gson()
        var attemptCount = 0
        // Expects "QuizDetails" to hold saved QuizList JSON; with no stored value Gson returns
        // null and reading attempt fails.
        val quizList = gson.fromJson(sharedPreference.getString("QuizDetails", null),
                QuizList::class.java)
        // Attempts used 0, 1 and 2 give 3, 2 and 1 remaining; any other value gives 0.
        when (quizList.attempt) {
            0 -> attemptCount = 3
            1 -> attemptCount = 2
            2 -> attemptCount = 1
        }
        return attemptCount
    }
}
