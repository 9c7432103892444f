package net.ralnovio.viemax

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import net.ralnovio.viemax.stub.ApiStub
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Base of the job tests: the API stand-in on a free loopback port, the app's two base URLs pointed
// at it, and waiting for the app's asynchronous calls by idling the main looper.
abstract class AppTest {
    lateinit var api: ApiStub

    @Before
    fun startApi() {
        // Retrofit delivers Callbacks on the main thread only when it sees Android's VM name.
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        Class.forName("retrofit2.Platform", true, javaClass.classLoader)
        System.setProperty("java.vm.name", vm)
        api = ApiStub().start()
        System.setProperty("api.one.url", api.url)
        System.setProperty("api.two.url", api.url)
    }

    @After
    fun stopApi() = api.stop()

    val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    fun waitUntil(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
        assertTrue(what, done())
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup()

    /** Waits for [from] to start an activity and returns that intent. */
    fun nextStarted(from: Activity): Intent {
        var next: Intent? = null
        waitUntil("an activity is started from ${from.javaClass.simpleName}") {
            next = next ?: shadowOf(from).nextStartedActivity; next != null
        }
        return next!!
    }

    /** Signs the seeded associate in on the stand-in and stores what LoginWithPasswordActivity stores. */
    fun signIn(uid: String = "123456") {
        val user = api.users.first { it.uid == uid }
        user.password = "Secret#123"; user.token = "token-$uid"; user.accessToken = "access-$uid"
        prefs.edit().putString("UserId", uid).putString("TokenKey", user.token)
            .putString("AccessToken", user.accessToken).commit()
    }
}
