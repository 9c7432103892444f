/*
 * Runs RouteActivity under Robolectric against the API from AppTest after signIn(), and checks
 * which activity it starts next and what it saves in shared preferences. route() starts a fresh
 * RouteActivity and hands back the intent it launched. quizStatePicksTheScreen changes the first
 * seeded user's quiz state and the DigitalSignature preference between calls, so each route sees
 * new state. The failure test starts the route inside down { } and waits there for the error, then
 * taps Retry once the block has returned.
 */
package net.ralnovio.viemax

import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_start_quiz.*
import net.ralnovio.viemax.dataClasses.QuizList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Routing after login: user-details checks the role, then get-quiz-question picks the next screen.
@RunWith(RobolectricTestRunner::class)
class RouteTest : AppTest() {

    /**
     * A new activity on each call, so each call reads the server and preference state as it stands
     * at that moment.
     */
    private fun route(): Intent = nextStarted(start(RouteActivity::class.java).get())

    @Test
    fun associateWithoutResultGoesToTheQuiz() {
        signIn()
        assertEquals(StartQuizActivity::class.java.name, route().component!!.className)
        assertEquals("associate_user", Gson().fromJson(prefs.getString("UserDetails", null), JsonObject::class.java)["user_role"].asString)
        val quiz = Gson().fromJson(prefs.getString("QuizDetails", null), QuizList::class.java)
        // The seed gives 20 questions, and a user who has never taken the quiz has attempt 0.
        assertEquals(20, quiz.question_list.size())
        assertEquals(0, quiz.attempt)
    }

    @Test
    fun quizStatePicksTheScreen() {
        signIn()
        val user = api.users[0]
        // Writes straight onto the stub's user object and commits the flag synchronously, so the
        // next route() already sees both.
        fun routeWith(attempts: Int, result: String, signed: Boolean = false): Intent {
            user.quizAttempts = attempts; user.quizResult = result
            prefs.edit().putBoolean("DigitalSignature", signed).commit()
            return route()
        }
        // Two failed attempts still allow a retry, and the quiz screen counts 1 attempt left from
        // that intent.
        val retry = routeWith(2, "Fail")
        assertEquals(StartQuizActivity::class.java.name, retry.component!!.className)
        assertEquals("Attempts remaining: 1", start(StartQuizActivity::class.java, retry).get().tv_attempt.text.toString())
        // A third failure leaves no attempt, so the result screen opens instead of the quiz.
        assertEquals(QuizResultActivity::class.java.name, routeWith(3, "Fail").component!!.className)
        // A pass without the signature flag opens the terms screen, and with the flag it opens the
        // merchant list.
        assertEquals(ConsultantTnCActivity::class.java.name, routeWith(1, "Pass").component!!.className)
        assertEquals(MerchantListingActivity::class.java.name, routeWith(1, "Pass", true).component!!.className)
    }

    @Test
    fun failedUserDetailsOfferRetry() {
        signIn()
        lateinit var route: RouteActivity
        down {
            route = start(RouteActivity::class.java).get()
            waitUntil("the failure shows") { route.shows("Fail to fetch user details") }
        }
        route.tap("Retry")
        assertEquals(StartQuizActivity::class.java.name, nextStarted(route).component!!.className)
    }

    @Test
    fun otherRoleGetsTheDialogThatClosesTheApp() {
        signIn()
        api.users[0].userRole = "consultant_user"
        val route = start(RouteActivity::class.java).get()
        waitUntil("the role dialog shows") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("This app is for sales associates only.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // OK kills the process, which would end the test run too, so it is only looked at.
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        // The dialog is the only outcome, since no screen was started behind it.
        assertNull(shadowOf(route).nextStartedActivity)
    }
}
