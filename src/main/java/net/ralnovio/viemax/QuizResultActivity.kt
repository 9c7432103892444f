/*
 * Shows the result of a quiz that was saved to shared preferences and acts on it. onCreate first
 * loads the score, attempt count and result, then checkQuizAttempt sorts them into pass, retry or
 * final fail, filling the text fields and flags that initDefaultValues and the button listener
 * read, so that call order must stay as it is. On pass the button sends the user's saved addresses
 * to an upgrade API and, once the server reports success, moves on to the consultant terms screen.
 * On a retryable fail it reopens QuizActivity, and on a final fail it ends the process.
 */
package net.ralnovio.viemax

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View

import com.google.gson.Gson
import com.google.gson.JsonObject

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_quiz_result.*

import net.ralnovio.viemax.apiCall.LoginAPICalls
import net.ralnovio.viemax.dataClasses.QuizList
import net.ralnovio.viemax.utils.UtilClasses
import net.ralnovio.viemax.utils.UtilVariables

import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size

class QuizResultActivity : AppCompatActivity() {

    private var quizTitle: String = ""
    private var quizResult: String = ""
    private var attempt = 0
    private var marks = 0
    private var quizMsg: String = ""
    private var btnTextTitle: String = ""
    /**
     * The listener checks these flags in order. A final fail sets both isExitApp and isFailQuiz,
     * so exit wins. If none is set, the button does nothing.
     */
    private var isExitApp: Boolean = false
    private var isPassQuiz: Boolean = false
    private var isFailQuiz: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quiz_result)
        getQuizDetails()
        getQuizResult()
    }

    // Show the result and start the confetti
    private fun getQuizResult() {
        checkQuizAttempt()
        initDefaultValues()
        // The confetti streams for 5 seconds from a band above the top edge, from x=50 to the
        // screen width plus 50. In the fail branches the view has already been set to GONE, so it
        // is not seen.
        viewKonfetti.build()
                .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA)
            .setDirection(0.0, 359.0)
                .setSpeed(1f, 5f)
            .setFadeOutEnabled(true)
                .setTimeToLive(5000L)
                .addShapes(Shape.RECT, Shape.CIRCLE)
                .addSizes(Size(12))
            .setPosition(50f, resources.displayMetrics.widthPixels + 50f, 50f, -50f)
            .streamFor(300, 5000L)
        buttonClickListener()
    }

    // Check result of test and take action on the basis of result
    private fun buttonClickListener() {
        btn_result.setOnClickListener {
            if (isExitApp) {
                // This ends the whole app process, not just this activity.
                android.os.Process.killProcess(android.os.Process.myPid())
                System.exit(0)
            } else if (isPassQuiz) {
                callUserUpgradeAPI()
            } else if (isFailQuiz) {
                // Go to quiz activity to take test once more
                val intent = Intent(this, QuizActivity::class.java)
                // The current attempt count is passed on unchanged. QuizActivity is left to track
                // the next attempt.
                intent.putExtra(UtilVariables.spQuizAttemptQCountKey, attempt)
                startActivity(intent)
                finish()
            }
        }
    }

    // User upgrade API call after PASS result
    private fun callUserUpgradeAPI() {
        if (UtilClasses.isNetworkAvailable(this)) {
            try {
                // The stored token is sent as a bearer authorization header.
                val headerToken = "Bearer ${PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("TokenKey", getString(R.string.empty))}"
                val userDetails = PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("UserDetails", getString(R.string.empty))
                // Any missing or non-object address field throws here. The catch below only prints
                // the stack trace, so the user sees no message.
                val userJsonDetails = Gson().fromJson<JsonObject>(userDetails, JsonObject::class.java)
                val userShippingAddress = userJsonDetails.get("shipping_address").asJsonObject
                val userBillingAddress = userJsonDetails.get("billing_address").asJsonObject

                val bodyUserUpgrade = JsonObject()
                bodyUserUpgrade.addProperty("shipping_address", userShippingAddress.get("address").asString)
                bodyUserUpgrade.addProperty("shipping_city", userShippingAddress.get("city").asString)
                bodyUserUpgrade.addProperty("shipping_state", userShippingAddress.get("state").asString)
                bodyUserUpgrade.addProperty("shipping_zip", userShippingAddress.get("zip").asString)
                bodyUserUpgrade.addProperty("shipping_country", userShippingAddress.get("country").asString)
                bodyUserUpgrade.addProperty("phone", userShippingAddress.get("phone").asString)
                bodyUserUpgrade.addProperty("billing_address", userBillingAddress.get("address").asString)
                bodyUserUpgrade.addProperty("billing_city", userBillingAddress.get("city").asString)
                bodyUserUpgrade.addProperty("billing_state", userBillingAddress.get("state").asString)
                bodyUserUpgrade.addProperty("billing_zip", userBillingAddress.get("zip").asString)
                bodyUserUpgrade.addProperty("billing_country", userBillingAddress.get("country").asString)
                bodyUserUpgrade.addProperty("membership_level", UtilVariables.userMembershipLevel)
                bodyUserUpgrade.addProperty("user_role", "consultant_user")

                // The request runs on the IO scheduler and its callbacks run on the main thread,
                // since both of them update the UI.
                LoginAPICalls().getAPIService().userUpgrade(headerToken, bodyUserUpgrade)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({        //OnSuccess
                            userUpgradeAPIResponse(it)
                        }, {                //OnError
                            Log.d("Upgrade fail", it.toString())
                            UtilClasses.showFailureAlertDialog(this, "Error!!",
                                    getString(R.string.internalErrorMsg))
                        })

            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            // With no network, a snackbar offers a retry that runs this whole method again.
            UtilClasses.showSnackbar(this, cl_quizResult,
                    getString(R.string.noNetworkErrorMsg),
                    getString(R.string.retryMsg)) { callUserUpgradeAPI() }
        }
    }

    // Handle the response of the user upgrade API.
    private fun userUpgradeAPIResponse(response: JsonObject) {
        try {
            if (response.has("success")) {
                val success = response.get("success")
                // The call counts as successful only when "success" is a non-empty JSON object. If
                // "success" is not an object, asJsonObject throws, and the catch below only logs
                // it.
                if (success.asJsonObject.size() > 0) {
                    Log.d("Upgrade OnSuccess", response.toString())
                    callIntentHomeScreen()
                } else {      //Get intermediate error
                    UtilClasses.showSnackbar(this, cl_quizResult,
                            "Failed to update result",
                            getString(R.string.retryMsg)) { callUserUpgradeAPI() }
                }
            } else {      //Get intermediate error
                UtilClasses.showSnackbar(this, cl_quizResult,
                        "Failed to update result",
                        getString(R.string.retryMsg)) { callUserUpgradeAPI() }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Save the UserUpgrade flag and open the consultant terms screen
    private fun callIntentHomeScreen() {
        // The UserUpgrade flag is written with apply, which saves it asynchronously, before the
        // next screen opens. finish removes this result screen from the back stack.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("UserUpgrade", true).apply()
        startActivity(Intent(this, ConsultantTnCActivity::class.java))
        finish()
    }

    // Set default values with the basis of quiz result PASS or FAIL.
    private fun initDefaultValues() {
        tv_resultTitle.text = quizTitle
        // For example, marks 85 gives " 85%" followed by the score text resource.
        tv_result_score.text = " $marks%${getString(R.string.quizScoreText)}"
        tv_result_msg.text = quizMsg
        btn_result.text = btnTextTitle
    }

    // Check quiz attempt and other stuff with the basis of quiz attempt and result.
    private fun checkQuizAttempt() {
        // Pass is shown whenever marks are at least 80, or the stored result equals the pass
        // string, whatever the attempt count. For example, marks 40 with a pass result still
        // passes. If marks are under 80 and the result is empty, or is neither pass nor fail,
        // neither inner branch runs. The fields then stay empty and no flag is set.
        if (marks < 80 && (quizResult.isEmpty() || quizResult != getString(R.string.quizStatusPass))) {
            // For example, a fail result with attempt 1 shows the retry screen with the button
            // text "Take 2 attempt".
            if (attempt < 3 && (quizResult.isNotEmpty() && quizResult == getString(R.string.quizStatusFail))) {

                quizTitle = getString(R.string.quizFailTitleText)
                quizMsg = getString(R.string.quizFailMsgText)
                btnTextTitle = "Take ${(attempt + 1)} attempt"

                viewKonfetti.visibility = View.GONE
                val smiley = UtilClasses().getEmojiByUnicode(0x1F614)
                tv_status.text = "FAIL$smiley"
                tv_status.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light))
                isFailQuiz = true
            } else if (attempt == 3 && (quizResult.isNotEmpty() && quizResult == getString(R.string.quizStatusFail))) {
                /*Final Fail*/
                tv_failSupport.visibility = View.VISIBLE
                quizTitle = getString(R.string.quizfinalfailTitle)
                quizMsg = getString(R.string.quizfinalfailMsgText)
                btnTextTitle = getString(R.string.exit)
                isExitApp = true
                viewKonfetti.visibility = View.GONE
                // The score card is hidden here, and the exit flag makes the button end the app.
                cvScore.visibility = View.GONE
                val smiley = UtilClasses().getEmojiByUnicode(0x1F614)
                tv_status.text = "FAIL$smiley"
                tv_status.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light))
                isFailQuiz = true
            }
        } else {
            quizTitle = getString(R.string.congratsText)
            quizMsg = getString(R.string.quizPassMsgText)
            btnTextTitle = getString(R.string.getStartedBtnText)
            // Only the pass branch sets the confetti view visible. The fail branches hide it.
            viewKonfetti.visibility = View.VISIBLE
            val smiley = UtilClasses().getEmojiByUnicode(0x1F60A)
            tv_status.text = "PASS$smiley"
            tv_status.setTextColor(ContextCompat.getColor(this, R.color.ralnovioGreen))
            isPassQuiz = true
        }
    }

    //Get quiz details from shared preferences.
    private fun getQuizDetails() {
        // An empty default is used when "QuizDetails" was never saved; the defaults then stay.
        val quizDetailsJson = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("QuizDetails", "")
        if (!quizDetailsJson.isNullOrEmpty()) {
            // The marks come from their own preference key, defaulting to 0, and not from the quiz
            // JSON. They are only read when the quiz details exist.
            val quizMarks = PreferenceManager.getDefaultSharedPreferences(this)
                    .getInt(UtilVariables.spQuizObtainedMarksKey, 0)
            // The stored result and attempt fields of QuizList drive the classification in
            // checkQuizAttempt.
            val quizData = Gson().fromJson(quizDetailsJson, QuizList::class.java)
            quizResult = quizData.result
            attempt = quizData.attempt
            marks = quizMarks
        }
    }

}
