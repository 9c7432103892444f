/*
 * Lets the user set a new password by entering an access code, a password and a confirmation, then
 * sends them to the server. Each of the three fields is checked again on every keystroke through a
 * shared text watcher. Pressing submit runs all the checks, then tests for a network connection,
 * then sends the request. A successful reply leads to the password login screen and closes this
 * one. The progress dialog is shared state: it is created before each request and dismissed on
 * failure, on any response and in onPause.
 */
package net.ralnovio.viemax

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Toast

import com.google.gson.JsonObject

import kotlinx.android.synthetic.main.activity_set_password.*

import net.ralnovio.viemax.apiCall.LoginAPICalls
import net.ralnovio.viemax.dataClasses.LoginSaveChangedPassword
import net.ralnovio.viemax.utils.UtilClasses
import net.ralnovio.viemax.utils.UtilVariables
import net.ralnovio.viemax.validation.InputValidations

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SetPasswordActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_password)
        initializeOnClickListener()
    }

    /**
     * Always assigned in initializeOnClickListener, so it is set before onPause or a response can
     * dismiss it, and it is replaced on each submit.
     */
    private lateinit var progressDialog: AlertDialog

    private fun initializeOnClickListener() {
        progressDialog = UtilClasses.showCustomProgressDialog(this)
        iv_backImage.setOnClickListener(this)
        cl_setPasswordScreen.setOnClickListener(this)
        btn_submit.setOnClickListener(this)
        // On text change listener setup called.
        et_code.addTextChangedListener(textWatcher)
        et_password.addTextChangedListener(textWatcher)
        et_cpassword.addTextChangedListener(textWatcher)
    }

    /**
     * Reached from the submit button and from the retry action of either snackbar, so a retry
     * re-reads and rechecks the fields as they are now.
     */
    private fun validateFields() {
        val inputValidations = InputValidations(this)
        // All three validations run so that every field shows its error.
        if (inputValidations.inputEditAccessCodeTextNumber(
                        this,
                        et_code,
                        input_code,
                        getString(R.string.et_access_code_hint)
                )
                and inputValidations.inputEditTextPassword(
                        et_password,
                        input_password,
                        getString(R.string.passwordError)
                )
                and inputValidations.inputEditTextConfirmPassword(
                        this,
                        "" + et_password.text, "" + et_cpassword.text, input_cpassword
                )
        ) {
            // Validating fields all are passed then only contacting the server.

            if (!UtilClasses.isNetworkAvailable(this)) {
                //if user does not have internet connection, message to user
                UtilClasses.showSnackbar(this, cl_setPasswordScreen, getString(
                        R.string.noNetworkErrorMsg),
                        getString(R.string.retryMsg), ::validateFields)
            } else {
                // If net work available.
                progressDialog = UtilClasses.showCustomProgressDialog(this)
                callSetPasswordAPI()
            }
        }
    }

    /**
     * Dismissing here means no progress dialog is left showing once the screen stops being in the
     * foreground, even if the request is still running.
     */
    override fun onPause() {
        super.onPause()
        UtilClasses.dismissCustomProgressDialog(progressDialog)
    }

    /**
     * Property initializers run when the activity is constructed, before onCreate, so this watcher
     * exists by the time initializeOnClickListener registers it on the fields.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val inputValidations = InputValidations(this@SetPasswordActivity)
            // The changed field is the one whose text is s itself; only that field is revalidated.
            if (et_code.text === s) {
                inputValidations.inputEditAccessCodeTextNumber(
                        this@SetPasswordActivity,
                        et_code,
                        input_code,
                        getString(R.string.et_access_code_hint)
                )
            } else if (et_password.text === s) {
                inputValidations.inputEditTextPassword(
                        et_password,
                        input_password,
                        getString(R.string.passwordError)
                )
            } else if (et_cpassword.text === s) {
                // The confirmation check needs both texts, but it runs only when the confirmation
                // field itself changes, not when the password field changes.
                inputValidations.inputEditTextConfirmPassword(
                        this@SetPasswordActivity, "" + et_password.text,
                        "" + et_cpassword.text, input_cpassword
                )
            }
        }

        override fun afterTextChanged(s: Editable?) {
        }

    }

    override fun onClick(v: View?) {

        // A null view gives a null id, which matches no branch, so nothing happens.
        when (v?.id) {

            //When back button or back arrow clicked.
            R.id.iv_backImage -> {
                onBackPressed()
            }

            // Hide the key board when user click on screen.
            R.id.cl_setPasswordScreen -> {
                UtilClasses.hideSoftKeyboard(this, cl_setPasswordScreen)
            }

            R.id.btn_submit -> {
                validateFields()
            }
        }
    }

    private fun callSetPasswordAPI() {
        val userAccessCode = et_code.text.toString().trim()
        // Both values are trimmed, so spaces at either end are never sent, even though the
        // validators saw the untrimmed text.
        val userPassword = et_password.text.toString().trim()
        val jsonObject = JsonObject().apply {
            // The access code is sent under the key token, which is why server errors that mention
            // token are shown as an invalid access code below.
            addProperty("token", userAccessCode)
            addProperty("password", userPassword)
        }
        val call = LoginAPICalls().getAPIService().saveChangedPassword(jsonObject)
        try {
            call.enqueue(object : Callback<LoginSaveChangedPassword> {
                // A network failure closes the dialog and offers to send again.
                override fun onFailure(call: Call<LoginSaveChangedPassword>?, t: Throwable?) {
                    Log.d("onFailure", "$t")
                    UtilClasses.dismissCustomProgressDialog(progressDialog)
                    UtilClasses.showSnackbar(this@SetPasswordActivity, cl_setPasswordScreen, getString(R.string.noNetworkErrorMsg),
                            getString(R.string.retryMsg), ::validateFields)
                }

                override fun onResponse(call: Call<LoginSaveChangedPassword>?, response: Response<LoginSaveChangedPassword>?) {
                    Log.d("onResponse", "$response")
                    // Every HTTP reply comes here, including error statuses; only onFailure
                    // handles transport errors.
                    setPasswordAPIResponse(response)
                }

            })
        } catch (e: Exception) {

            e.printStackTrace()
        }
    }

    private fun setPasswordAPIResponse(response: Response<LoginSaveChangedPassword>?) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        try {
            // Only the one status code in UtilVariables counts as success; any other code, or a
            // null response, goes to the error branch.
            if (response != null && response.code() == UtilVariables.apiResponseSuccessCode) {
                val data = response.body() as LoginSaveChangedPassword
                //Reset input_cpassword error message.
                input_cpassword.isErrorEnabled = false
                Toast.makeText(this, data.message, Toast.LENGTH_SHORT).show()
                val intent = Intent(this, LoginWithPasswordActivity::class.java)
                startActivity(intent)
                // Finishing removes this screen from the back stack, so going back from the login
                // screen does not return here.
                finish()
            } else {
                val errorResponse = response?.errorBody()?.string()
                // The error body is read as JSON with a message field. A missing body or non-JSON
                // text throws, which the outer catch only prints, so the user then sees no error.
                var message = JSONObject(errorResponse).getString("message")
                if (message.contains("token")) {
                    message = getString(R.string.invalidAccessCode)
                }
                // All server errors appear under the confirm-password field, whichever field they
                // relate to. For example, a message containing token becomes the invalid access
                // code text.
                input_cpassword?.error = message
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
