package net.ralnovio.viemax

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import com.google.gson.JsonObject

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.regex.Pattern

import kotlinx.android.synthetic.main.activity_validate_email.*

import net.ralnovio.viemax.apiCall.LoginAPICalls
import net.ralnovio.viemax.utils.UtilClasses
import net.ralnovio.viemax.validation.InputValidations

class ValidateEmailActivity : AppCompatActivity(), View.OnClickListener {

    // Class variable declaration
    private lateinit var etInputValidations: InputValidations

    /**
     *
     * onCreate method override to create the activity
     * @param savedInstanceState Bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_validate_email)

        // Method call
        initialVariables()
        // This must run after setContentView, because the synthetic view references resolve
        // against that layout.
        editTextClickListeners(this)
    }

    /**
     *
     * private method to initialize variables
     */
    private fun initialVariables() {
        // Binding views & click listeners
        btn_login.setOnClickListener(this)
        iv_backImage.setOnClickListener(this)

        // Hide the progress bar on ui
        progressBLogin.visibility = View.GONE

        // Hide the cross/right drawable images
        iv_cross.visibility = View.GONE
        iv_right.visibility = View.GONE
    }

    /**
     *
     * private method editText click listeners
     * @param context class reference
     */
    private fun editTextClickListeners(context: Context) {
        // This is created before any editor action can reach checkEditTextValidation, which uses
        // it.
        etInputValidations = InputValidations(context)

        // On done editor click
        et_email.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(text: TextView?, actionType: Int, event: KeyEvent?): Boolean {

                val emailText = et_email.text?.trim().toString().toLowerCase()

                // Soft keyboard actions usually arrive with a null event, so the action type is
                // checked as well as the Enter key.
                return if (event?.keyCode == KeyEvent.KEYCODE_ENTER || actionType == EditorInfo.IME_ACTION_DONE) {
                    UtilClasses.hideSoftKeyboard(this@ValidateEmailActivity, et_email)
                    checkEditTextValidation(emailText)
                    true
                } else {
                    false
                }
            }
        })

        editTextChangeListener()
    }

    /**
     *
     * private method editText text change listerner
     */
    private fun editTextChangeListener() {

        et_email.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(st: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Any edit hides the previous result and the login button until the input is checked
            // again. The progress bar stays visible until validation fails or a response arrives.
            override fun onTextChanged(st: CharSequence?, start: Int, before: Int, count: Int) {
                // Hide or show cross/right drawable images
                progressBLogin.visibility = View.VISIBLE
                iv_cross.visibility = View.GONE
                iv_right.visibility = View.GONE
                btn_login.visibility = View.GONE
            }

            override fun afterTextChanged(p0: Editable?) {

            }
        })
    }

    /**
     *
     * private method to check editText validation
     * @param emailText String
     */
    private fun checkEditTextValidation(emailText: String) {

        // Validate the login email text fields
        val isValidEmail: Boolean

        if (emailText.isEmpty()) {
            input_email.error = getString(R.string.emptyEmailErrorMsg)
            isValidEmail = false

        }else if (emailText.contains("@") || Pattern.compile("^[A-Za-z]+$").matcher(emailText).matches()) {
            isValidEmail = etInputValidations.inoutEditTextEmail(et_email, input_email, getString(R.string.emailError))

        }else if(emailText.contains(Regex("[0-9]+")) || Pattern.compile("^[0-9]+$").matcher(emailText).matches()){
            input_email.isErrorEnabled = false
            isValidEmail = etInputValidations.inputEditTextNumber(this, et_email, input_email, "User Id")

        }else{
            // Input with no "@" and no digit that is not only letters, such as "ab.c", is rejected
            // with the empty-email message.
            isValidEmail = false
            input_email.error = getString(R.string.emptyEmailErrorMsg)
        }


        // Check for valid inputs
        if (isValidEmail) {
            checkUserValidRetrofitAPICall()

        }else{
            progressBLogin.visibility = View.GONE
        }
    }

    /**
     *
     * private method to open the add merchant screen with the entered email
     */
    private fun validateEditTextFields() {

        // The extra carries the field text as typed, not the trimmed lowercase form saved in
        // preferences.
        val intent = Intent(this, AddMerchantActivity::class.java)

        // Passing the information to the next activity via bundle
        intent.putExtra("merchantEmailKey", et_email.text.toString())
        startActivity(intent)

        // Finish the current activity
        finish()
    }

    /**
     *
     * private method to check if the entered user already exists
     * call the API when the network is available
     */
    private fun checkUserValidRetrofitAPICall() {

        val context: Context = this

        // Check for internet connection
        if (UtilClasses.isNetworkAvailable(context)) {

            val emailText = et_email.text?.trim().toString().toLowerCase()

            // API call to check if the user exists
            val checkValidUserAPI = LoginAPICalls().getAPIService()
            // The email is already trimmed and lowercased here. The request runs on the io
            // scheduler, and both callbacks run on the main thread because they change views.
            checkValidUserAPI.checkUserExist(emailText.trim())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ successResponse ->
                    onResponseSuccess(successResponse,emailText)
                }, { error ->
                    onResponseFailure(emailText)
                })

        }else{
            // Show internet not available error msg to users
            UtilClasses.showSnackbar(context, cl_loginScreen, getString(R.string.noNetworkErrorMsg), getString(R.string.retryMsg)) {
                // Each retry checks the network again before calling the API.
                checkUserValidRetrofitAPICall()
            }
        }
    }

    /**
     * Any request error ends up here, just like a "success" of false. The email is saved and the
     * login button is shown.
     */
    private fun onResponseFailure(emailText: String) {
        saveEmailInSharedPreference(emailText)

        // User not found: show the right image and the login button
        progressBLogin.visibility = View.GONE
        iv_cross.visibility = View.GONE
        iv_right.visibility = View.VISIBLE
        input_email.isErrorEnabled = false
        btn_login.visibility = View.VISIBLE
        // Locking the field keeps the checked and saved email from being edited before login.
        input_email.isEnabled = false
    }

    /**
     *
     * private method when response is successful
     * @param successResponse JsonObject
     */
    private fun onResponseSuccess(successResponse: JsonObject, emailText: String) {

        // Check if the user already exists
        if (successResponse.has("success")) {
            // Nothing changes if the "success" key is missing, so the progress bar shown while
            // typing stays visible.
            val userExists = successResponse.get("success").asBoolean

            // User doesn't exist yet, so allow to continue
            if (!userExists) {
                onResponseFailure(emailText)

            }else{

                // Duplicate user: show error and cross image
                input_email.error = getString(R.string.error_duplicate_user)
                progressBLogin.visibility = View.GONE
                iv_cross.visibility = View.VISIBLE
                iv_right.visibility = View.GONE
                btn_login.visibility = View.GONE
            }
        }
    }

    private fun saveEmailInSharedPreference(emailText: String) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // This uses the same key as the intent extra passed to the merchant screen. apply() writes
        // in the background.
        preferences.edit().putString("merchantEmailKey", emailText).apply()
    }

    /**
     *
     * View.onClickListener to handle the back and login buttons
     * @param v Any view element that is clickable/visible
     */
    override fun onClick(v: View?) {
        when(v?.id) {

            // Back button
            R.id.iv_backImage -> {
                finish()
            }

            // Login button
            R.id.btn_login -> {
                validateEditTextFields()
            }
        }
    }
}
