/*
 * Checks a user id typed into the email field, first locally and then against the server, and on
 * success stores it and sends the user on to a password screen. Typing shows the spinner and hides
 * the tick, cross and login button. Pressing Enter or Done hides the keyboard, validates the text
 * and, when a network is available, sends it off asynchronously. The reply sets isPasswordExist
 * and reveals the button, so onClick can only route to a screen after a successful check.
 */
package net.ralnovio.viemax

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_login_main.*
import net.ralnovio.viemax.apiCall.LoginAPICalls
import net.ralnovio.viemax.dataClasses.LoginValidUser
import net.ralnovio.viemax.utils.UtilClasses
import net.ralnovio.viemax.utils.UtilVariables
import net.ralnovio.viemax.validation.InputValidations
import org.json.JSONObject
import java.util.regex.Pattern
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ValidateUIDActivity : AppCompatActivity(), View.OnClickListener {

    lateinit private var etInputValidations: InputValidations
    /**
     * Set from the server reply; while false the login button opens SetPasswordActivity instead of
     * LoginWithPasswordActivity.
     */
    private var isPasswordExist = false
    private var userMailCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_main)

        // Hiding the spinner and icons first gives a neutral screen before any listener can change
        // them.
        initialVariables()
        editTextClickListeners()
    }


    private fun initialVariables() {
        btn_login.setOnClickListener(this)
        iv_backImage.setOnClickListener(this)

        progressBLogin.visibility = View.GONE
        iv_cross.visibility = View.GONE
        iv_right.visibility = View.GONE
    }

    private fun editTextClickListeners() {
        etInputValidations = InputValidations(this)
        // Only the Enter key or the Done action is consumed (returns true); any other action
        // returns false, so the default editor handling still runs.
        et_email.setOnEditorActionListener { v, actionId, event ->
            val email = et_email.text?.trim().toString()
            if ((event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                UtilClasses.hideSoftKeyboard(this,et_email)
                if (checkEditTextValidation(email)) {
                    callUserValidateAPI()
                }
                return@setOnEditorActionListener true
            }
            false
        }
        editTextChangeListener()
    }


    private fun editTextChangeListener() {
        et_email.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Any edit hides the login button, so the button stays hidden until a fresh server
                // check succeeds.
                progressBLogin.visibility = View.VISIBLE
                iv_cross.visibility = View.GONE
                iv_right.visibility = View.GONE
                btn_login.visibility = View.GONE
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }


        })
    }

    private fun checkEditTextValidation(emailText: String): Boolean {
        // Traced cases: "" gives the empty-field error; "abc" has no digit and gets the same
        // error; "abc1" contains a digit, so the field's own number check decides.
        val regEx = "^[0-9]+$"
        var isValid = false
        if (emailText.isEmpty()) {
            input_email.error = getString(R.string.emptyEmailErrorMsg)
        } else if (emailText.contains(Regex("[0-9]+")) || Pattern.compile(regEx).matcher(emailText).matches()) {
            input_email.isErrorEnabled = false
            isValid = etInputValidations.inputEditTextNumber(this, et_email, input_email, "User Id")
        } else {
            input_email.error = getString(R.string.emptyEmailErrorMsg)
        }
        // Hides the spinner that the text watcher showed, because no request will follow.
        if (!isValid) {
            progressBLogin.visibility = View.GONE
        }
        return isValid
    }

    private fun callUserValidateAPI() {
        val emailText = et_email.text?.trim().toString()
        // Without a network, the snackbar's retry action calls this method again, and it rereads
        // the field's current text.
        if (UtilClasses.isNetworkAvailable(this@ValidateUIDActivity)) {
            checkUserValidRetrofitAPICall(emailText)
        } else {
            UtilClasses.showSnackbar(this@ValidateUIDActivity, cl_loginScreen, getString(R.string.noNetworkErrorMsg),
                    getString(R.string.retryMsg), ::callUserValidateAPI)

        }
    }


    /**
     * finish() takes this screen off the back stack, so going back from the next screen does not
     * return here.
     */
    private fun validateEditTextFields() {
        if (isPasswordExist) {
            val intent = Intent(this, LoginWithPasswordActivity::class.java)
            startActivity(intent)
            finish()
        } else {
            val intent = Intent(this, SetPasswordActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    private fun checkUserValidRetrofitAPICall(emailText: String) {
        val jsonObject = JsonObject()
        // The request body is the JSON object {"uid": <trimmed text>}.
        jsonObject.addProperty("uid", emailText)
        val checkAPICall = LoginAPICalls().getAPIService().checkValidUser(jsonObject)
        try {
            // Retrofit on Android delivers these callbacks on the main thread, which lets them
            // update the views directly.
            checkAPICall.enqueue(object : Callback<LoginValidUser> {
                override fun onFailure(call: Call<LoginValidUser>?, t: Throwable?) {
                    Log.d("onFailure", t.toString())
                    // A transport failure gets no server message, so it only stops the spinner and
                    // offers a retry.
                    progressBLogin.visibility = View.GONE
                    UtilClasses.showSnackbar(this@ValidateUIDActivity, cl_loginScreen, getString(R.string.noNetworkErrorMsg),
                            getString(R.string.retryMsg), ::callUserValidateAPI)
                }

                override fun onResponse(call: Call<LoginValidUser>?, response: Response<LoginValidUser>?) {
                    // Every HTTP reply, including error status codes, arrives here; onFailure is
                    // only for requests that got no reply.
                    userValidateAPISuccessResponse(response)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun userValidateAPISuccessResponse(response: Response<LoginValidUser>?) {
        try {
            // A null body, or an error body that is not JSON with a "message" key, throws and
            // lands in the catch below, which shows the cross.
            if (response != null && response.code() == UtilVariables.apiResponseSuccessCode) {

                val userLoginValidResponse: LoginValidUser = response.body()!!
                // The stored flag later picks the screen that the login button opens.
                isPasswordExist = userLoginValidResponse.password_exists
                userMailCode = userLoginValidResponse.code

                // The id is kept both in a shared variable and in default preferences under
                // "UserId", so later screens can read it.
                UtilVariables.userId = et_email.text.toString()
                saveUserIDToSharedPreference(et_email.text.toString())
                progressBLogin.visibility = View.GONE
                iv_cross.visibility = View.GONE
                iv_right.visibility = View.VISIBLE
                input_email.isErrorEnabled = false
                // Disabling the field stops further edits from clearing the checked id.
                input_email.isEnabled = false
                btn_login.visibility = View.VISIBLE
            } else {
                val errorMsg: String = response?.errorBody()?.string()!!
                val obj = JSONObject(errorMsg)
                val message: String = obj.getString("message")
                // The server's own message is shown as the field error.
                input_email.error = message
                progressBLogin.visibility = View.GONE
                iv_cross.visibility = View.VISIBLE
                iv_right.visibility = View.GONE
                btn_login.visibility = View.GONE
            }
        } catch (e: Exception) {
            // Any exception leaves the login button hidden, as the text watcher set it, and shows
            // the cross.
            e.printStackTrace()
            progressBLogin.visibility = View.GONE
            iv_cross.visibility = View.VISIBLE
        }
    }

    private fun saveUserIDToSharedPreference(userId: String) {
        var preferenceManager = PreferenceManager.getDefaultSharedPreferences(this)
        var editor = preferenceManager.edit()
        editor.putString("UserId", userId)
        // apply() writes to disk asynchronously, without blocking the UI thread.
        editor.apply()
    }

    override fun onClick(v: View?) {
        // A null view matches no branch, so nothing happens.
        when (v?.id) {
            R.id.btn_login -> {
                validateEditTextFields()
            }
            R.id.cl_loginScreen -> {
                UtilClasses.hideSoftKeyboard(this,cl_loginScreen)
            }
            R.id.iv_backImage -> {
                finish()
            }
        }
    }
}
