/*
 * Drives the sign-in screens under Robolectric against AppTest's API by filling EditTexts, sending
 * the keyboard's done action or clicking, and then following the intent each screen started
 * through opened(). The seeded user 123456 starts with no password and with access code 20481632.
 * For that reason, tests that need the password login set user.password before acceptedUid(),
 * because the id check reports whether a password exists. Server answers arrive later, so outcomes
 * that depend on a call are polled with waitUntil. Checks that are made locally are asserted at
 * once.
 */
package net.ralnovio.viemax

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TextInputLayout
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

// The sign-in jobs: login intro, user id, set password, password login and forgot password.
@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {
    /**
     * A getter, so each read finds the stub's current user object rather than a copy taken at
     * construction.
     */
    private val user get() = api.users.first { it.uid == "123456" }

    /**
     * Fails the test with a NullPointerException if the id is not in the layout, instead of
     * passing null along.
     */
    private fun <V : View> Activity.v(id: Int): V = findViewById<V>(id)!!
    /**
     * Null when the layout shows no error, which lets asserts compare directly with a string
     * resource.
     */
    private fun Activity.error(id: Int) = v<TextInputLayout>(id).error?.toString()
    private fun Activity.text(id: Int) = getString(id)

    /**
     * Asserts that from started an activity of the given type, then starts that type with the same
     * intent, so whatever the intent carries reaches the new screen.
     */
    private fun <T : Activity> opened(from: Activity, type: Class<T>): T {
        val intent = nextStarted(from)
        assertEquals(type.name, intent.component!!.className)
        return start(type, intent).get()
    }

    /**
     * Opens a fresh ValidateUIDActivity each time and submits through the done action, not a
     * button; callers wait for the outcome themselves.
     */
    private fun enterUid(uid: String): ValidateUIDActivity {
        val screen = start(ValidateUIDActivity::class.java).get()
        screen.v<EditText>(R.id.et_email).setText(uid)
        screen.v<EditText>(R.id.et_email).onEditorAction(EditorInfo.IME_ACTION_DONE)
        return screen
    }

    /** Accepts the seeded id and follows the login button to the screen it opens. */
    private fun <T : Activity> acceptedUid(next: Class<T>): T {
        val screen = enterUid("123456")
        // The button stays hidden until an id is accepted (see the unknown-id case), so the click
        // must wait for it.
        waitUntil("the login button shows") { screen.v<View>(R.id.btn_login).visibility == View.VISIBLE }
        screen.v<View>(R.id.btn_login).performClick()
        return opened(screen, next)
    }

    private fun setPassword(screen: SetPasswordActivity, code: String, password: String, confirmation: String) {
        screen.v<EditText>(R.id.et_code).setText(code)
        screen.v<EditText>(R.id.et_password).setText(password)
        screen.v<EditText>(R.id.et_cpassword).setText(confirmation)
        screen.v<View>(R.id.btn_submit).performClick()
    }

    private fun logIn(screen: LoginWithPasswordActivity, password: String) {
        screen.v<EditText>(R.id.et_password).setText(password)
        screen.v<View>(R.id.btn_login).performClick()
    }

    @Test
    fun loginIntroAnimatesToEndAndOpensUserIdScreen() {
        // The launch screen's first start is the login intro.
        val intro = opened(start(LaunchScreen::class.java).get(), LoginActivity::class.java)
        val button = intro.v<View>(R.id.btnLogin)
        // Passes once the button's bottom is tied to the parent's bottom, the constraint that
        // end_login gives it.
        waitUntil("btnLogin moves to its end_login place") {
            (button.layoutParams as ConstraintLayout.LayoutParams).bottomToBottom == ConstraintLayout.LayoutParams.PARENT_ID
        }
        button.performClick()
        opened(intro, ValidateUIDActivity::class.java)
    }

    @Test
    fun knownUserIdShowsTickAndOpensSetPasswordOrPasswordLogin() {
        val screen = enterUid("123456")
        waitUntil("the tick shows") { screen.v<View>(R.id.iv_right).visibility == View.VISIBLE }
        assertEquals(View.GONE, screen.v<View>(R.id.iv_cross).visibility)
        assertEquals("123456", prefs.getString("UserId", null))
        screen.v<View>(R.id.btn_login).performClick()
        opened(screen, SetPasswordActivity::class.java)

        // Once a password exists, the id check reports one, so the same id now leads to the
        // password login instead.
        user.password = "Secret#123"
        acceptedUid(LoginWithPasswordActivity::class.java)
    }

    @Test
    fun emptyShortOrUnknownUserIdIsRefused() {
        val empty = enterUid("")
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle() // a call would have answered by now
        // The empty id gets its message, and the cross stays hidden because no answer was ever
        // shown.
        assertEquals(empty.text(R.string.emptyEmailErrorMsg), empty.error(R.id.input_email))
        assertEquals(View.GONE, empty.v<View>(R.id.iv_cross).visibility)

        val short = enterUid("12345")
        // Five digits are refused with no wait, so this length check happens on the screen itself.
        assertEquals(short.text(R.string.editTextNumberErrorMsg), short.error(R.id.input_email))

        // A six-digit id that the stub does not know gets a 404, whose message becomes the field
        // error.
        val unknown = enterUid("999999")
        waitUntil("the cross shows") { unknown.v<View>(R.id.iv_cross).visibility == View.VISIBLE }
        assertEquals("User id 999999 is not registered", unknown.error(R.id.input_email))
        assertEquals(View.GONE, unknown.v<View>(R.id.btn_login).visibility)
    }

    @Test
    fun userIdCheckEndsWhenTheServerFailsAndRetries() {
        lateinit var screen: ValidateUIDActivity
        // Inside down the API is unreachable at the given port, as the no-network message shows.
        down { port ->
            screen = enterUid("123456")
            waitUntil("the no-network message") { screen.shows(screen.text(R.string.noNetworkErrorMsg)) }
            assertEquals(View.GONE, screen.v<View>(R.id.progressBLogin).visibility)
            // A gateway that answers with an error and no body.
            val gateway = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            // A length of -1 tells HttpServer to send no body, so the client sees a 502 with
            // nothing to parse.
            gateway.createContext("/") { it.sendResponseHeaders(502, -1); it.close() }
            gateway.start()
            val failed = enterUid("123456")
            // An error status from a reachable server ends in the cross, not the no-network
            // message.
            waitUntil("the cross shows") { failed.v<View>(R.id.iv_cross).visibility == View.VISIBLE }
            assertEquals(View.GONE, failed.v<View>(R.id.progressBLogin).visibility)
            // Stopped before the block ends, so the port is free for the real API again.
            gateway.stop(0)
        }
        // Taps the retry on the first screen after down has ended, so the retried call reaches the
        // API and shows the tick.
        screen.tap(screen.text(R.string.retryMsg))
        waitUntil("the retried check shows the tick") { screen.v<View>(R.id.iv_right).visibility == View.VISIBLE }
    }

    @Test
    fun accessCodeSetsPasswordAndOpensPasswordLogin() {
        val screen = acceptedUid(SetPasswordActivity::class.java)
        // 20481632 is the seeded access code; after saving, the stub clears it, so it works only
        // once.
        setPassword(screen, "20481632", "Secret#123", "Secret#123")
        opened(screen, LoginWithPasswordActivity::class.java)
        assertEquals("Secret#123", user.password)
        assertNull(user.accessCode)
        assertEquals("Password saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun setPasswordRefusesBadFieldsAndWrongCode() {
        val screen = acceptedUid(SetPasswordActivity::class.java)
        // A four-digit code, a password the rules reject and a confirmation that differs each put
        // an error on their own field.
        setPassword(screen, "2048", "Secret1", "Secret#12")
        assertEquals(screen.text(R.string.editTextCodeNumberErrorMsg), screen.error(R.id.input_code))
        assertEquals(screen.text(R.string.passwordError), screen.error(R.id.input_password))
        assertEquals(screen.text(R.string.confirmPasswordErrorMsg), screen.error(R.id.input_cpassword))

        // Each one lacks something Secret#123 has: Secretpassword has no digit or symbol,
        // secret#123 no capital, and Secret1234 no symbol. The password is also the assert
        // message, so a failure names it.
        listOf("Secretpassword", "secret#123", "Secret1234").forEach { password ->
            setPassword(screen, "20481632", password, password)
            assertEquals(password, screen.text(R.string.passwordError), screen.error(R.id.input_password))
        }

        // A well-formed but wrong code gets past the local checks and is refused by the stub. The
        // error lands on the confirmation field, and the user keeps the old code and no password.
        setPassword(screen, "11111111", "Secret#123", "Secret#123")
        waitUntil("the invalid code shows") { screen.error(R.id.input_cpassword) == screen.text(R.string.invalidAccessCode) }
        assertNull(user.password)
        assertEquals("20481632", user.accessCode)
    }

    @Test
    fun rightPasswordStoresTokensAndOpensRouteWithClearedTask() {
        user.password = "Secret#123"
        val screen = acceptedUid(LoginWithPasswordActivity::class.java)
        logIn(screen, "Secret#123")
        val route = nextStarted(screen)
        assertEquals(RouteActivity::class.java.name, route.component!!.className)
        // Masks the flags so that only CLEAR_TASK is checked, and other flags may be set alongside
        // it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, route.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // These are the tokens the stub generated on this login, so a match shows they were stored
        // from the response.
        assertEquals(user.token, prefs.getString("TokenKey", null))
        assertEquals(user.accessToken, prefs.getString("AccessToken", null))
    }

    @Test
    fun emptyOrWrongPasswordIsRefused() {
        user.password = "Secret#123"
        val screen = acceptedUid(LoginWithPasswordActivity::class.java)
        logIn(screen, "")
        // Refused with no wait, so an empty password never reaches the server.
        assertEquals("Enter password", screen.error(R.id.input_password))

        logIn(screen, "Wrong#123")
        waitUntil("the login failure shows") { screen.error(R.id.input_password) == screen.text(R.string.loginFailErrorMsg) }
        // A refused login stores no token.
        assertNull(prefs.getString("TokenKey", null))
    }

    @Test
    fun forgotPasswordIssuesCodeThatSetsNewPasswordForLogin() {
        user.password = "Old#12345"
        val login = acceptedUid(LoginWithPasswordActivity::class.java)
        login.v<View>(R.id.tv_forgot_password).performClick()
        val reset = opened(login, SetPasswordActivity::class.java)
        // The stub draws new codes until none matches any user's current code, including this
        // user's seeded 20481632, so the inequality always holds.
        val code = user.accessCode!!
        assertNotEquals("20481632", code)

        // The fresh code works like the seeded one: it saves the new password and leads back to
        // the password login, which then accepts it.
        setPassword(reset, code, "New#12345", "New#12345")
        val again = opened(reset, LoginWithPasswordActivity::class.java)
        assertEquals("New#12345", user.password)
        logIn(again, "New#12345")
        assertEquals(RouteActivity::class.java.name, nextStarted(again).component!!.className)
    }
}
