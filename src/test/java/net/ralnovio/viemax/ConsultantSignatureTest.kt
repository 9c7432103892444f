/*
 * Runs the consultant path end to end. openPad signs in, marks the session as coming from login,
 * grants storage and camera permissions, agrees on the terms screen and builds the signature pad
 * from the intent that screen started. sign draws one stroke and submits it. The tests then check
 * what reaches the server's user record, the saved PNG file, the two stored preference flags and
 * the next screen. The base class gives each test a fresh server, so users[0] is the seeded
 * associate with no signature yet.
 */
package net.ralnovio.viemax

import android.Manifest
import android.support.v7.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_consultant_tn_c.*
import kotlinx.android.synthetic.main.activity_digital_signature.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

// Consultant terms and signature: ConsultantTnCActivity agree, DigitalSignatureActivity, save-signature.
@RunWith(RobolectricTestRunner::class)
class ConsultantSignatureTest : AppTest() {

    /** Signs in as LoginActivity leaves it ("FromLogin"), agrees to the terms and opens the pad. */
    private fun openPad(): DigitalSignatureActivity {
        signIn()
        prefs.edit().putBoolean("FromLogin", true).commit()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val terms = start(ConsultantTnCActivity::class.java).get()
        assertEquals("Terms and conditions", terms.tvSubTitle.text.toString())
        assertTrue(terms.tvContent.text.contains("true details"))
        assertEquals(View.VISIBLE, terms.btn_agree.visibility)
        terms.btn_agree.performClick()
        // The pad is built from the intent the agree button started, so any extras the terms
        // screen adds reach it.
        return start(DigitalSignatureActivity::class.java, nextStarted(terms)).get()
    }

    private fun sign(pad: DigitalSignatureActivity) {
        // One diagonal stroke, with x and y equal at each step: down at 20, move to 80, up at 140.
        // Event and down times are 0 and metaState is 0, so nothing but the points matters.
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to 20f, MotionEvent.ACTION_MOVE to 80f, MotionEvent.ACTION_UP to 140f))
            pad.signature_view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at, at, 0))
        pad.btn_submit.performClick()
    }

    @Test
    fun signedTermsLeadToTheMerchantListFromNowOn() {
        val pad = openPad()
        assertEquals("Confirm", pad.btn_submit.text.toString())
        // A confirm before any stroke must only show a toast and must send nothing, as the null
        // signature on the server shows.
        pad.btn_submit.performClick()
        assertEquals("Create your signature", ShadowToast.getTextOfLatestToast())
        assertNull(api.users[0].signature)
        sign(pad)
        waitUntil("the signature is stored") { api.users[0].signature != null }
        assertTrue(api.users[0].signature!!.startsWith("data:image/png;base64,"))
        assertTrue(File(pad.filesDir, "saveSign/sign.png").length() > 0)
        waitUntil("the success dialog shows") {
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(R.id.alertTitle)?.text?.toString() == "Login successful"
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Both flags must be set, because a later LaunchScreen reads the login flag to skip the
        // sign-in, as the last lines check.
        assertTrue(prefs.getBoolean("DigitalSignature", false) && prefs.getBoolean("login", false))
        assertEquals(MerchantListingActivity::class.java.name, nextStarted(pad).component!!.className)
        val launch = start(LaunchScreen::class.java).get()
        assertEquals(MerchantListingActivity::class.java.name, nextStarted(launch).component!!.className)
    }

    @Test
    fun refusedSignatureKeepsTheUserOnThePad() {
        val pad = openPad()
        // The server does not accept this token, so save-signature is refused and the failure
        // branch runs.
        prefs.edit().putString("AccessToken", "expired").commit()
        sign(pad)
        waitUntil("the refusal shows") { ShadowToast.getTextOfLatestToast() == "Could not save the signature" }
        assertNull(api.users[0].signature)
        // Neither flag may be set after a refusal, or the next launch would go past the pad
        // without a signature.
        assertFalse(prefs.getBoolean("DigitalSignature", false) || prefs.getBoolean("login", false))
    }
}
