/*
 * Password step of login for the user id held in UtilVariables.userId. The login button validates
 * the password field and checks the network, offering a retry snackbar that reruns the same check.
 * It then shows the progress dialog and posts uid, password and app_login through a Retrofit
 * callback. On the success code, token and accessToken are parsed from the response's success
 * field, stored in default preferences, and the task restarts at RouteActivity. Forgot-password
 * goes through RxJava with the "UserId" preference and opens SetPasswordActivity when the server
 * reports success.
 */
package net.ralnovio.viemax

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Toast

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_login_with_password.*

import net.ralnovio.viemax.apiCall.LoginAPICalls
import net.ralnovio.viemax.dataClasses.ForgotPassword
import net.ralnovio.viemax.dataClasses.LoginUser
import net.ralnovio.viemax.utils.UtilClasses
import net.ralnovio.viemax.utils.UtilVariables
import net.ralnovio.viemax.validation.InputValidations

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginWithPasswordActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Assigned in initializeOnClickListener, which onCreate calls before any click can reach
     * show().
     */
    private lateinit var progressDialog: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_with_password)
        initializeOnClickListener()
    }

    private fun initializeOnClickListener() {
        iv_backImage.setOnClickListener(this)
        btn_login.setOnClickListener(this)
        cl_loginScreen.setOnClickListener(this)
        tv_forgot_password.setOnClickListener(this)
        // Only prefills the field. The login request sends UtilVariables.userId, not this field's
        // text, so editing it does not change what is sent.
        et_code.setText(UtilVariables.userId)

        // Initiate progress dialog
        progressDialog = UtilClasses.showCustomProgressDialog(this)

        // Validation
        et_password.addTextChangedListener(object : TextWatcher {
            // Reruns the empty-field check on every keystroke so the error on input_password
            // updates as the user types.
            override fun onTextChanged(passwordText: CharSequence?, start: Int, before: Int, count: Int) {
                val inputValidations = InputValidations(this@LoginWithPasswordActivity)
                inputValidations.inputEditTextEmptyField(et_password, input_password, "password")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    private fun validatePassword() {
        val inputValidations = InputValidations(this@LoginWithPasswordActivity)

        // Continues only when the check returns true. The retry action passes this method itself,
        // so a retry repeats both the validation and the network check.
        if (inputValidations.inputEditTextEmptyField(et_password, input_password, "password")) {
            if (!UtilClasses.isNetworkAvailable(this@LoginWithPasswordActivity)) {
                UtilClasses.showSnackbar(context = this@LoginWithPasswordActivity
                        , view = cl_loginScreen, snackbarText = getString(R.string.noNetworkErrorMsg)
                        , btnText = getString(R.string.retryMsg),
                        method = ::validatePassword)
            } else {
                progressDialog.show()
                callLoginAPI()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Keeps the dialog from staying up while the activity is in the background. Callbacks that
        // arrive later call the same dismiss.
        UtilClasses.dismissCustomProgressDialog(progressDialog)
    }

    private fun callLoginAPI() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("uid", UtilVariables.userId)
        jsonObject.addProperty("password", et_password.text.toString())
        jsonObject.addProperty("app_login", true)

        val call = LoginAPICalls().getAPIService().userLogin(jsonObject)
        try {
            // enqueue runs the request off the main thread, and Retrofit on Android delivers
            // callbacks on the main thread, so loginAPIResponse can touch views.
            call.enqueue(object : Callback<LoginUser> {
                override fun onFailure(call: Call<LoginUser>?, t: Throwable?) {
                    Log.d("onFailure", t.toString())
                    UtilClasses.dismissCustomProgressDialog(progressDialog)
                }

                override fun onResponse(call: Call<LoginUser>?, response: Response<LoginUser>?) {
                    Log.d("onResponse", response.toString())
                    loginAPIResponse(response)
                }
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun loginAPIResponse(response: Response<LoginUser>?) {
        try {
            UtilClasses.dismissCustomProgressDialog(progressDialog)
            // Only the exact success code counts. A null response or any other status shows the
            // login-failure error on the password field.
            if (response != null && response.code() == UtilVariables.apiResponseSuccessCode) {
                val loginUser = response.body() as LoginUser
                input_password.isErrorEnabled = false

                val jsonParser = JsonParser()
                // success is turned into a string and parsed again, so it must serialize to a JSON
                // object with string fields token and accessToken. A missing key throws at
                // asString. The catch below swallows it, so nothing is stored, no navigation
                // happens, and the dialog is already closed.
                val jsonElement = jsonParser.parse(loginUser.success.toString())
                val msgObject = jsonElement.asJsonObject
                val token = msgObject.get("token").asString
                val accessToken = msgObject.get("accessToken").asString
                storeTokenToSharedPref(token, accessToken)
                Toast.makeText(this, getString(R.string.loginSuccessToastMsg), Toast.LENGTH_SHORT).show()
                callActivity()
            } else {
                input_password.error = getString(R.string.loginFailErrorMsg)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun callActivity() {
        val intent = Intent(this, RouteActivity::class.java)
        // Together the flags clear the current task, so RouteActivity becomes its root and back
        // cannot return to the login screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    private fun storeTokenToSharedPref(token: String, accessToken: String) {
        val editor: SharedPreferences.Editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        // Code that reads these tokens must use the exact keys "TokenKey" and "AccessToken".
        editor.putString("TokenKey", token)
        editor.putString("AccessToken", accessToken)
        editor.apply()
    }

    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.btn_login -> {
                validatePassword()
            }
            R.id.iv_backImage -> {
                onBackPressed()
            }

            R.id.cl_loginScreen -> {
                // Tapping the background of the screen hides the soft keyboard.
                UtilClasses.hideSoftKeyboard(this, p0)
            }

            R.id.tv_forgot_password -> {
                checkNetworkForgotPassword()
            }
        }
    }

    private fun checkNetworkForgotPassword() {
        if (!UtilClasses.isNetworkAvailable(this)) {
            UtilClasses.showSnackbar(this@LoginWithPasswordActivity, cl_loginScreen
                    , getString(R.string.noNetworkErrorMsg)
                    , getString(R.string.retryMsg)
                    , ::checkNetworkForgotPassword
            )
        } else {
            callForgotPasswordAPI()
        }
    }

    private fun callForgotPasswordAPI() {
        progressDialog.show()
        // The dialog is shown before the id is read. This flow uses the stored "UserId"
        // preference, not UtilVariables.userId as login does.
        val userId: String = PreferenceManager.getDefaultSharedPreferences(this).getString("UserId", null)
        val jsonObject = JsonObject()
        jsonObject.addProperty("uid", userId)

        val apiService = LoginAPICalls().getAPIService()
        try {
            // subscribeOn(io) runs the request on a background thread. observeOn(mainThread)
            // delivers both consumers on the UI thread, so they can dismiss the dialog and start
            // activities.
            apiService.forgotPassword(jsonObject)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { result -> fpResponseSuccess(result) },
                            Consumer { throwable -> fpResponseFailure(throwable) })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun fpResponseFailure(throwable: Throwable) {
        Log.d("fpOnFailure", throwable.toString())
        UtilClasses.dismissCustomProgressDialog(progressDialog)
    }

    private fun fpResponseSuccess(fpResponse: ForgotPassword) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        // When success is false, the dialog closes and the user stays on this screen with no
        // message.
        if (fpResponse.success) {
            val intent = Intent(this, SetPasswordActivity::class.java)
            startActivity(intent)
        }
    }

}
