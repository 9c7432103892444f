package net.ralnovio.viemax

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.URI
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

    /** The text views in [view]'s tree, a shown snackbar's text and action included. */
    fun texts(view: View): List<TextView> = (view as? ViewGroup)?.let { group ->
        (0 until group.childCount).flatMap { texts(group.getChildAt(it)) } } ?: listOfNotNull(view as? TextView)

    fun Activity.shows(text: String) = texts(window.decorView).any { it.text.toString() == text }

    fun Activity.tap(text: String) = texts(window.decorView).first { it.text.toString() == text }.performClick()

    /** Stops the stand-in for [block], which gets its port, and starts it again on that port. */
    fun down(block: (port: Int) -> Unit) {
        val port = URI(api.url).port
        api.stop()
        block(port)
        api.start(port)
    }

    /** Runs [block] with no active network, as the app sees it. */
    fun offline(block: () -> Unit) {
        val network = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val active = network.activeNetworkInfo
        shadowOf(network).setActiveNetworkInfo(null)
        block()
        shadowOf(network).setActiveNetworkInfo(active)
    }

    /** Signs the seeded associate in on the stand-in and stores what LoginWithPasswordActivity stores. */
    fun signIn(uid: String = "123456") {
        val user = api.users.first { it.uid == uid }
        user.password = "Secret#123"; user.token = "token-$uid"; user.accessToken = "access-$uid"
        prefs.edit().putString("UserId", uid).putString("TokenKey", user.token)
            .putString("AccessToken", user.accessToken).commit()
    }
}
