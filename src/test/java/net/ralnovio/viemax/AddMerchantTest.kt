/*
 * Drives the merchant registration screens under Robolectric: each test starts an activity, types
 * into fields, answers the dialogs the screens open, and checks the field errors, the stored
 * preferences and what the api object recorded. openSteps signs in and seeds the checked email.
 * fillDetails, fillBusiness and fillWork each complete one step and wait for the next fragment, so
 * they must run in that order on one screen. choose, photo and pickTime answer the list, image and
 * time dialogs, and click and choose both wait through settle until no dialog is showing.
 */
package net.ralnovio.viemax

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.gson.JsonParser
import com.kyanogen.signatureview.SignatureView
import com.squareup.picasso.PicassoProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import net.ralnovio.viemax.customViews.PrefixEditText
import net.ralnovio.viemax.fragments.AddNewMerchantDetailFragment
import net.ralnovio.viemax.fragments.AddNewMerchantWorkDetailFragment
import net.ralnovio.viemax.fragments.BusinessDetailsFragment
import net.ralnovio.viemax.fragments.TermsNconditionFragment
import net.ralnovio.viemax.validation.InputValidations
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// Registering a merchant: the email check, the four steps of AddMerchantActivity and the merchant's
// signature, against the API stand-in.
@RunWith(RobolectricTestRunner::class)
class AddMerchantTest : AppTest() {
    /**
     * The checked email in every test, compared against the uploads, the stored details and the
     * registered merchant.
     */
    private val newEmail = "hello@greenleaf.example.com"

    @Test
    fun emailCheckRefusesBadAndTakenEmailsThenOpensTheSteps() {
        val screen = start(ValidateEmailActivity::class.java).get()
        val field = screen.findViewById<EditText>(R.id.et_email)
        val layout = screen.findViewById<TextInputLayout>(R.id.input_email)
        // Submitting goes through the keyboard's done action rather than a button, so the field's
        // editor action is what gets exercised.
        fun submit(email: String) { field.setText(email); field.onEditorAction(EditorInfo.IME_ACTION_DONE) }
        fun shown(id: Int) = screen.findViewById<View>(id).visibility == View.VISIBLE

        // The empty and malformed emails are asserted right away without waiting. Only the taken
        // email needs waitUntil, because its answer arrives later.
        submit("")
        assertEquals(screen.getString(R.string.emptyEmailErrorMsg), layout.error)
        submit("hello@greenleaf")
        assertEquals(screen.getString(R.string.emailError), layout.error)
        submit("Alex.Morgan@example.com")
        waitUntil("the taken email is refused") { shown(R.id.iv_cross) }
        assertEquals(screen.getString(R.string.error_duplicate_user), layout.error)
        // A refused email leaves both the login button and the tick hidden.
        assertTrue(!shown(R.id.btn_login) && !shown(R.id.iv_right))

        submit(newEmail)
        waitUntil("the new email is accepted") { shown(R.id.btn_login) }
        assertTrue(shown(R.id.iv_right) && !shown(R.id.iv_cross))
        // The accepted email is saved under merchantEmailKey and is also handed to
        // AddMerchantActivity as an extra with the same key.
        assertEquals(newEmail, prefs.getString("merchantEmailKey", null))
        screen.findViewById<View>(R.id.btn_login).performClick()
        val next = nextStarted(screen)
        assertEquals(AddMerchantActivity::class.java.name, next.component!!.className)
        assertEquals(newEmail, next.getStringExtra("merchantEmailKey"))
    }

    @Test
    fun merchantDetailStepMarksFieldsThenUploadsThePhotoAndStoresTheDetails() {
        val screen = openSteps()
        val step = screen.step()
        // Next on an empty form must mark each required field and upload nothing.
        step.click(R.id.btn_next)
        assertEquals("Enter store name", step.error(R.id.input_store_name))
        assertEquals("Enter category", step.error(R.id.input_category))
        assertEquals("Enter contact number", step.error(R.id.input_mcontact))
        assertEquals("Enter zip code", step.error(R.id.input_zip))
        assertTrue(api.uploads.isEmpty())

        fillDetails(screen)
        val details = stored("MerchantJson")
        assertEquals("Green Leaf", details["store_name"].asString)
        // Worked ids from fillDetails: subcategory rows 0 and 1 give [3,4], category row 1 gives
        // 2, and the country, state and city rows 0, 0 and 1 give 1, 1 and 2.
        assertEquals("[3,4]", details["representative_id"].toString())
        assertEquals(listOf(2, 1, 1, 2), listOf("category_id", "country", "state", "city").map { details[it].asInt })
        assertEquals("photo", api.uploads.single().type)
        assertEquals(newEmail, api.uploads.single().email)
        // The stored photo preference holds the uploaded path in JSON string form, with the
        // quotes.
        assertEquals("\"${api.uploads.single().path}\"", prefs.getString("photo", null))
    }

    @Test
    fun detailStepFreesItsFieldsWhenTheListsCannotBeLoaded() {
        signIn()
        down {
            val screen = start(AddMerchantActivity::class.java).get()
            // Waits for the progress dialog to close, so that the failed list requests have
            // answered before the field is tapped.
            settle()
            screen.step().view!!.findViewById<View>(R.id.et_category).performClick()
            waitUntil("the empty category list is told") { screen.shows("Category is not available") }
        }
    }

    @Test
    fun businessStepMarksFieldsThenUploadsTheDocumentAndStoresTheDetails() {
        val screen = openSteps()
        // Next from an untouched detail step still reaches the business step, so this test can
        // check the later step without filling the earlier one.
        screen.next()
        waitUntil("the business step shows") { screen.step() is BusinessDetailsFragment }
        val step = screen.step()
        step.click(R.id.btn_next)
        assertEquals("Enter legal business name", step.error(R.id.input_lbname))
        assertEquals("Enter contact number", step.error(R.id.input_bPhone))
        assertEquals("Enter country", step.error(R.id.input_bCountry))

        fillBusiness(screen)
        val business = stored("MBusinessDetails")
        assertEquals("Green Leaf Ltd", business["legal_business_name"].asString)
        assertEquals(newEmail, business["corporate_email"].asString)
        // From fillBusiness, country row 1, state row 0 and city row 0 give ids 2, 3 and 4, and
        // the Yes radio stores 1 for other business locations.
        assertEquals(listOf(2, 3, 4, 1), listOf("corporate_country", "corporate_state", "corporate_city",
            "is_other_business_locations_available").map { business[it].asInt })
        // single() also proves that only this step's document was uploaded, since the detail
        // step's photo was skipped.
        assertEquals("business_file", api.uploads.single().type)
        assertEquals("\"${api.uploads.single().path}\"", prefs.getString("business_file", null))
    }

    @Test
    fun workStepMarksHoursAndPointsThenShowsTheTermsWhoseAgreementOpensTheSignature() {
        val screen = openSteps()
        repeat(2) { screen.next() }
        waitUntil("the working-hours step shows") { screen.step() is AddNewMerchantWorkDetailFragment }
        val step = screen.step()
        // 14 is below the points limit, and Monday is open with no hours, so one Next shows both
        // errors.
        step.type(R.id.et_monday to "14")
        step.click(R.id.btn_next)
        assertEquals(screen.getString(R.string.workErrorMessage), step.error(R.id.input_monOpen))
        assertEquals(screen.getString(R.string.pointsLimitError), step.view!!.findViewById<EditText>(R.id.et_monday).error)
        points.forEach { step.type(it to "20") }
        step.pickTime(R.id.et_monOpen, 9, 5); step.pickTime(R.id.et_monClose, 18, 30)
        step.click(R.id.btn_next) // Tuesday is still open, with no hours
        assertEquals(screen.getString(R.string.workErrorMessage), step.error(R.id.input_tueOpen))
        assertFalse(prefs.contains("MWorkDetails"))

        fillWork(screen)
        val work = stored("MWorkDetails")
        // Points are stored with a percent sign appended, so a typed 20 becomes 20%.
        assertEquals("\"20%\"", work["points_allocation"].asJsonObject["Sunday"].toString())
        // Unchecked days are stored as closed. The picked 9, 5 becomes 9:05 AM with no leading
        // zero on the hour, and 18, 30 becomes 6:30 PM. Only the text before Wednesday is
        // compared.
        assertEquals("""{"Monday":{"start_time":"9:05 AM","end_time":"6:30 PM"},"Tuesday":"closed",""",
            work["working_hours"].toString().substringBefore("\"Wed"))

        screen.next()
        // On the terms step Next acts as the agreement and opens the signature screen.
        assertEquals(DigitalSignatureActivity::class.java.name, nextStarted(screen).component!!.className)
    }

    @Test
    fun signedRegistrationIsStoredAsPendingAndListed() {
        val screen = openSteps()
        fillDetails(screen)
        fillBusiness(screen)
        fillWork(screen)
        screen.next()
        // The signature screen starts with the same intent the steps sent, so it gets whatever
        // extras they put there.
        val sign = start(DigitalSignatureActivity::class.java, nextStarted(screen)).get()
        val submit = sign.findViewById<Button>(R.id.btn_submit)
        submit.performClick()
        // Submitting before anything is drawn is refused with a toast.
        assertEquals("Create your signature", ShadowToast.getTextOfLatestToast())
        // mapOf keeps insertion order, so the events arrive as down, move and up, drawing one
        // stroke from 10,10 to 90,90 with a single timestamp.
        val t = SystemClock.uptimeMillis()
        mapOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 90f).forEach { (action, at) ->
            sign.findViewById<SignatureView>(R.id.signature_view).dispatchTouchEvent(MotionEvent.obtain(t, t, action, at, at, 0))
        }
        submit.performClick()

        // A count of 2 takes in the merchant the listing already shows at position 0, ahead of the
        // new one.
        waitUntil("the merchant is registered") { api.merchants.size == 2 }
        val merchant = api.merchants.last()
        assertEquals("123456", merchant["representative_id"].asString)
        // Status 0 is what the listing card later shows as PENDING.
        assertEquals(0, merchant["status"].asInt)
        assertEquals(newEmail, merchant["corporate_email"].asString)
        // The subcategory picks arrive as sub_category_id, the same [3,4] the detail step stored
        // under representative_id.
        assertEquals("[3,4]", merchant["sub_category_id"].toString())
        // Uploads happen in step order, and each uploaded path lands in the matching merchant
        // field.
        assertEquals(listOf("photo", "business_file", "signature"), api.uploads.map { it.type })
        assertEquals(api.uploads.map { it.path }, listOf("image", "business_registration_file", "signature").map { merchant[it].asString })
        waitUntil("the success dialog shows") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(sign.getString(R.string.registration_successful_msg),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())

        val list = nextStarted(sign)
        assertEquals(MerchantListingActivity::class.java.name, list.component!!.className)
        // Picasso gets its context from this provider, so it must be registered before the listing
        // loads card images.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val listing = start(MerchantListingActivity::class.java, list).get()
        val rows = listing.findViewById<RecyclerView>(R.id.rv_home)
        waitUntil("both merchants are listed") { rows.adapter?.itemCount == 2 }
        // The list is measured and laid out by hand at 1080 square, because view holders exist
        // only after a layout pass.
        val size = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY)
        rows.measure(size, size); rows.layout(0, 0, 1080, 1080)
        // Position 1 is the new merchant, listed after the one already present.
        val card = rows.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Green Leaf", card.findViewById<TextView>(R.id.tv_card_home_title).text.toString())
        assertEquals("PENDING", card.findViewById<TextView>(R.id.tv_card_home_status).text.toString())

        // A second registration starts again at the first step.
        val again = start(AddMerchantActivity::class.java).get()
        again.next()
        waitUntil("the business step shows") { again.step() is BusinessDetailsFragment }
    }

    @Test
    fun backReturnsToThePreviousStep() {
        val screen = openSteps()
        val next = screen.findViewById<Button>(R.id.btn_next)
        // Three Next clicks walk an empty form through all four steps.
        listOf(BusinessDetailsFragment::class.java, AddNewMerchantWorkDetailFragment::class.java, TermsNconditionFragment::class.java).forEach { type ->
            next.performClick()
            waitUntil("${type.simpleName} shows") { type.isInstance(screen.step()) }
        }
        // On the terms step the button shows the agreement text.
        assertEquals(screen.getString(R.string.terms_condition_iagree_button_text), next.text.toString())
        // Back and the action bar's back icon each go back one step, and the button's text returns
        // to Next once the terms step is left.
        screen.onBackPressed()
        assertTrue(screen.step() is AddNewMerchantWorkDetailFragment)
        assertEquals(screen.getString(R.string.next_text), next.text.toString())
        screen.findViewById<View>(R.id.actionbar_back_icon).performClick()
        assertTrue(screen.step() is BusinessDetailsFragment)
        next.performClick()
        waitUntil("Next goes on from the step shown") { screen.step() is AddNewMerchantWorkDetailFragment }
        screen.onBackPressed(); screen.onBackPressed()
        // Back finishes the activity only from the first step.
        assertTrue(screen.step() is AddNewMerchantDetailFragment && !screen.isFinishing)
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun fieldRulesOfTheSteps() {
        val screen = start(ValidateEmailActivity::class.java).get()
        val field = screen.findViewById<TextInputEditText>(R.id.et_email)
        val layout = screen.findViewById<TextInputLayout>(R.id.input_email)
        // Each rule returns true when the value passes and otherwise sets the layout's error;
        // errorOf turns that into the error text or null.
        val rules = InputValidations(screen)
        fun s(id: Int) = screen.getString(id)
        fun errorOf(value: String, rule: () -> Boolean): String? {
            // The error is cleared before each rule, so that a passing case cannot carry over the
            // previous case's message.
            field.setText(value); layout.error = null
            return if (rule()) null else layout.error.toString()
        }
        val contact = { rules.inputEditTextStoreContact(field, layout) }
        val zip = { rules.inputEditZipEmptyField(field, layout, "zip") }
        val name = { rules.inputEditNameTextField(field, layout, "Enter name") }
        val merchantName = { rules.inputEditMerchantNameTextField(field, layout, "Enter merchant name") }
        // A doubled space in a name gives the letters-only error and the no-spaces error, joined
        // by or.
        val letters = s(R.string.characterError) + " or " + s(R.string.removeSpaceError)
        // Worked cases: a store contact passes at 20 digits and fails at 7 or with a doubled
        // space, a phone fails at 16 digits, a zip passes at 4 digits and fails at 3, a name fails
        // at 31 letters, and a merchant name passes at 20 and fails at 21. The value goes as the
        // assertion message, so a failing case names itself.
        listOf(Triple(contact, "1".repeat(20), null), Triple(contact, "1".repeat(7), s(R.string.editTextContactValidationError)),
            Triple(contact, "1234  5678", s(R.string.remove_space)),
            Triple({ rules.inputEditTextPhone(field, layout) }, "1".repeat(16), s(R.string.editTextPhoneValidationError)),
            Triple(zip, "1234", null), Triple(zip, "123", s(R.string.editTextZipValidationError)),
            Triple(name, "Ann Lee", null), Triple(name, "", "Enter name"), Triple(name, "Ann  Lee", letters),
            Triple(name, "A".repeat(31), s(R.string.characterLengthError)),
            Triple(merchantName, "A".repeat(20), null), Triple(merchantName, "A".repeat(21), s(R.string.merchantCharacterLengthError))
        ).forEach { (rule, value, error) -> assertEquals(value, error, errorOf(value, rule)) }

        val points = PrefixEditText(screen, null)
        // Point values: 15 passes, 14 gets the limit error, 9 gets the numbers-only error and an
        // empty value gets its own message.
        mapOf("15" to null, "14" to s(R.string.pointsLimitError), "9" to s(R.string.editTextOnlyNumberErrorMsg),
            "" to s(R.string.pointsErrorMessage)).forEach { (value, error) ->
            points.setText(value); points.error = null
            assertEquals(value, error, if (rules.editTextPointValidation(screen, points)) null else points.error?.toString())
        }
    }

    // Opens the steps as ValidateEmailActivity leaves them, signed in with the checked email stored.
    private fun openSteps(): AddMerchantActivity {
        signIn()
        prefs.edit().putString("merchantEmailKey", newEmail).commit()
        // With all three permissions granted, setupPermissions finds nothing to request, so no
        // permission prompt interrupts the steps.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val screen = start(AddMerchantActivity::class.java).get()
        // CountryData appearing in the preferences is taken as the sign that the country list has
        // loaded.
        waitUntil("the countries are loaded") { prefs.contains("CountryData") }
        return screen
    }

    private fun fillDetails(screen: AddMerchantActivity) {
        val step = screen.step()
        step.type(R.id.et_store_name to "Green Leaf", R.id.et_mname to "Maya Stone", R.id.et_mcontact to "4165550199",
            R.id.et_maddress to "8 Elm Street", R.id.et_zip to "5003")
        step.choose(R.id.et_category, 1)
        // Picking two rows uses a multi-choice list, which choose confirms with OK.
        step.choose(R.id.et_subcategory, 0, 1)
        step.choose(R.id.et_country, 0); step.choose(R.id.et_state, 0); step.choose(R.id.et_city, 1)
        step.photo(screen, R.id.ll_imageUpload)
        step.click(R.id.btn_next)
        waitUntil("the business step shows") { screen.step() is BusinessDetailsFragment }
    }

    private fun fillBusiness(screen: AddMerchantActivity) {
        val step = screen.step()
        step.type(R.id.et_lbname to "Green Leaf Ltd", R.id.et_regiNumber to "RB1234", R.id.et_obName to "Green Leaf",
            R.id.et_pcName to "Maya Stone", R.id.et_bTitle to "Owner", R.id.et_bPhone to "4165550100",
            R.id.et_bAddress to "1 Main Street", R.id.et_zip to "80331")
        step.choose(R.id.et_bCountry, 1); step.choose(R.id.et_bState, 0); step.choose(R.id.et_bCity, 0)
        step.click(R.id.radioYes)
        step.photo(screen, R.id.ll_imageUpload)
        step.click(R.id.btn_next)
        waitUntil("the working-hours step shows") { screen.step() is AddNewMerchantWorkDetailFragment }
    }

    private fun fillWork(screen: AddMerchantActivity) {
        val step = screen.step()
        // Monday stays checked, so it is the only day that needs hours; the other six are
        // unchecked and stored as closed.
        listOf(R.id.cb_tuesday, R.id.cb_wednesday, R.id.cb_thursday, R.id.cb_friday, R.id.cb_saturday, R.id.cb_sunday)
            .forEach { step.view!!.findViewById<CheckBox>(it).isChecked = false }
        points.forEach { step.type(it to "20") }
        step.pickTime(R.id.et_monOpen, 9, 5); step.pickTime(R.id.et_monClose, 18, 30)
        step.click(R.id.btn_next)
        waitUntil("the terms step shows") { screen.step() is TermsNconditionFragment }
    }

    private val points = listOf(R.id.et_monday, R.id.et_tuesday, R.id.et_wednesday, R.id.et_thursday, R.id.et_friday, R.id.et_saturday, R.id.et_sunday)

    private fun Activity.next() = findViewById<View>(R.id.btn_next).performClick()

    /**
     * Done once the latest dialog is no longer showing, which covers the progress dialog closing
     * after a request.
     */
    private fun settle() = waitUntil("requests are answered") { ShadowDialog.getLatestDialog()?.isShowing != true }

    /**
     * Parses a stored preference as a JSON object; a missing key makes the test fail here.
     */
    private fun stored(key: String) = JsonParser().parse(prefs.getString(key, null)).asJsonObject

    private fun AddMerchantActivity.step(): Fragment = supportFragmentManager.findFragmentById(R.id.frame_add_new_merchant)!!

    private fun Fragment.error(id: Int) = view!!.findViewById<TextInputLayout>(id).error?.toString()

    private fun Fragment.type(vararg values: Pair<Int, String>) = values.forEach { (id, text) -> view!!.findViewById<EditText>(id).setText(text) }

    private fun Fragment.click(id: Int) {
        view!!.findViewById<View>(id).performClick()
        settle()
    }

    /**
     * Returns the list of a support or framework AlertDialog, and null for any other dialog.
     */
    private fun Dialog.list(): ListView? = (this as? AlertDialog)?.listView ?: (this as? android.app.AlertDialog)?.listView

    // Taps a picker field until its list shows (its list may still be loading), then picks the rows.
    private fun Fragment.choose(field: Int, vararg rows: Int) {
        var dialog: Dialog? = null
        // The field is tapped again only while no dialog is showing, so an open progress dialog is
        // waited out. A dialog counts only once it has a list.
        waitUntil("a list for ${resources.getResourceEntryName(field)}") {
            if (ShadowDialog.getLatestDialog()?.isShowing != true) {
                view!!.findViewById<View>(field).performClick()
                dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.list() != null }
            }
            dialog != null
        }
        // Rows are clicked in order. A single-choice list dismisses itself on its row click, while
        // a multi-choice list stays open until OK is pressed.
        rows.forEach { dialog!!.list()!!.performItemClick(null, it, 0) }
        if (dialog!!.isShowing) (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    // Picks a picture through the image chooser's gallery row, the gallery answering with its uri.
    private fun Fragment.photo(screen: Activity, chooser: Int) {
        view!!.findViewById<View>(chooser).performClick()
        ShadowDialog.getLatestDialog().list()!!.performItemClick(null, 0, 0)
        val gallery = shadowOf(screen).nextStartedActivity
        // The uri ends in the fragment's class name, so each step's picture has its own address.
        val picture = Uri.parse("content://gallery.example/pictures/${javaClass.simpleName}")
        // A real 40 by 30 JPEG is served, so decoding the picked image succeeds.
        val bytes = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(screen.contentResolver).registerInputStream(picture, ByteArrayInputStream(bytes.toByteArray()))
        // The cursor answers a query on the uri with one row, and every column of it is the file
        // path.
        shadowOf(screen.contentResolver).setCursor(picture, object : BaseCursor() {
            override fun moveToFirst() = true
            override fun getColumnIndex(columnName: String) = 0
            override fun getString(columnIndex: Int) = "/storage/emulated/0/DCIM/leaf.jpg"
            override fun close() {}
        })
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(picture))
        // Idling the main looper lets the result be delivered and handled before the caller goes
        // on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Fragment.pickTime(field: Int, hour: Int, minute: Int) {
        view!!.findViewById<View>(field).performClick()
        // The latest dialog must be a TimePickerDialog; updateTime sets the 24-hour time that its
        // OK button then reports.
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(hour, minute)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
}
