/*
 * Captures a drawn signature, writes it to app storage as a PNG, reads it back as a base64 data
 * URI and sends it through one of three network flows chosen by the submit button's label. The
 * label is set once in onCreate from the isFromLogin preference. In login mode the signature goes
 * to storeDigitalSign. Otherwise uploadFiles stores it and saves the returned path, and then
 * addMerchant posts a request built from merchant details saved in preferences. The signBlob field
 * carries the encoded image from capture to the request methods. The progress dialog is shown
 * before requests and dismissed in the response handlers and in onPause.
 */
package net.ralnovio.viemax

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Timer
import kotlin.concurrent.schedule
import kotlinx.android.synthetic.main.activity_digital_signature.*
import net.ralnovio.viemax.apiCall.OtherAPICalls
import net.ralnovio.viemax.dataClasses.AddMerchant
import net.ralnovio.viemax.dataClasses.DigitalSignature
import net.ralnovio.viemax.utils.UtilClasses
import net.ralnovio.viemax.utils.UtilVariables
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DigitalSignatureActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Built in onCreate before any click can show it. It is shown by getSignatureBitmap and by the
     * "next" branch of onClick, and dismissed by every response handler and by onPause.
     */
    private lateinit var progressDialog: AlertDialog
    private val createSignatureMsg = "Create your signature"
    /**
     * How long, in milliseconds, the success dialog stays up before showSuccessAlertDialog
     * navigates away: 3000 ms is three seconds.
     */
    private val delayAlert = 3000L
    /**
     * Holds the "data:image/png;base64,..." string produced by getSignatureBitmap. It stays empty
     * until a signature has been captured in this activity instance.
     */
    private var signBlob = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_digital_signature)
        setUpActionBar()
        progressDialog = UtilClasses.showCustomProgressDialog(this@DigitalSignatureActivity)
        // Asks for the runtime permissions up front; the outcome arrives in
        // onRequestPermissionsResult below.
        UtilClasses.setupPermissions(
            this@DigitalSignatureActivity,
            this@DigitalSignatureActivity
        )
        buttonsClickListener()
        // Must run before any submit click, because it sets the button label that onClick uses to
        // pick a flow.
        visibleButtonsContainer()
    }

    private fun buttonsClickListener() {
        btn_reset.setOnClickListener(this)
        btn_submit.setOnClickListener(this)
        signature_view.setOnClickListener(this)
    }

    private fun setUpActionBar() {
        actionbar_cross_icon.visibility = View.VISIBLE
        actionbar_title.text = getString(R.string.digital_signature)
        actionbar_cross_icon.setOnClickListener(this)
    }

    private fun prepareSignDirectory(signBitmap: Bitmap) {
        // The directory and file name here must stay identical to the path read in
        // getImageBitmapToBlob, because the two methods exchange the image only through this file.
        val myDir = File(filesDir, "saveSign")
        if (!myDir.exists()) {
            myDir.mkdirs()
        }
        val fname = "sign.png"
        val file = File(myDir, fname)
        // Removing the old file means each capture replaces the previous signature rather than
        // leaving stale data behind.
        if (file.exists()) file.delete()
        try {
            // use closes the stream even when compress or flush throws. PNG is lossless, so the
            // quality value 100 has no effect on the output.
            FileOutputStream(file).use { out ->
                signBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.flush()
            }
        } catch (e: Exception) {
            // The snackbar's action is an empty lambda, so "retry" here only dismisses it. If the
            // write left no decodable file, getImageBitmapToBlob falls back to R.string.empty.
            UtilClasses.showSnackbar(
                this@DigitalSignatureActivity,
                cl_digitalSign,
                "Fail to save signature",
                getString(R.string.retryMsg),
                {})
            e.printStackTrace()
        }
    }

    override fun onClick(p0: View?) {
        // p0 may be null, in which case no branch matches and nothing happens.
        when (p0?.id) {
            R.id.actionbar_cross_icon -> {
                finish()
            }

            R.id.btn_reset -> {
                signature_view.clearCanvas()
            }

            // The submit button's label decides which flow runs
            R.id.btn_submit -> {
                // The label text must equal one of the three string resources exactly. Any other
                // label makes the submit button do nothing.
                if (btn_submit.text == getString(R.string.upload))
                    callDSMerchantAPI()
                else if (btn_submit.text == getString(R.string.next_text)) {
                    // This branch skips getSignatureBitmap, which normally shows the dialog, so it
                    // is shown here. The request is sent with whatever signBlob currently holds.
                    progressDialog.show()
                    addMerchantAPI(signBlob)
                } else if (btn_submit.text == getString(R.string.signature_confirm))
                    callDSLoginAPI()
            }
        }

    }

    private fun callDSMerchantAPI() {
        // When offline, the snackbar's retry action calls this method again, so the network check
        // repeats before any upload.
        if (!UtilClasses.isNetworkAvailable(this@DigitalSignatureActivity)) UtilClasses.showSnackbar(
            this@DigitalSignatureActivity,
            cl_digitalSign,
            getString(R.string.noNetworkErrorMsg),
            getString(R.string.retryMsg),
            {
                callDSMerchantAPI()
            })
        else {
            // Uploads only when getSignatureBitmap returned true, which guarantees signBlob was
            // just refreshed from the current canvas.
            if (getSignatureBitmap()) uploadImage(signBlob)
        }
    }

    private fun callDSLoginAPI() {
        if (!UtilClasses.isNetworkAvailable(this@DigitalSignatureActivity)) UtilClasses.showSnackbar(
            this@DigitalSignatureActivity,
            cl_digitalSign,
            getString(R.string.noNetworkErrorMsg),
            getString(R.string.retryMsg),
            {
                callDSLoginAPI()
            })
        else {
            // Same gate as the merchant flow. If it fails, no progress dialog was shown, so there
            // is nothing to dismiss.
            if (getSignatureBitmap()) callDigitalSignAPI(signBlob)
        }
    }

    /**
     * Returns true only when write permission is granted and the canvas has strokes. In that case
     * it shows the progress dialog, saves the PNG and refreshes signBlob. An empty canvas shows a
     * toast, and a missing permission shows a snackbar that opens the settings screen; both return
     * false.
     */
    private fun getSignatureBitmap(): Boolean {
        if (UtilClasses().checkWriteExternalPermission(this@DigitalSignatureActivity)) {
            if (!signature_view.isBitmapEmpty) {
                progressDialog.show()
                val signatureBitmap = signature_view.signatureBitmap
                prepareSignDirectory(signatureBitmap)
                // The bitmap is written to disk and then read back from that file, so signBlob
                // reflects exactly what was saved.
                signBlob = getImageBitmapToBlob()
                return true
            } else Toast.makeText(
                this@DigitalSignatureActivity,
                createSignatureMsg,
                Toast.LENGTH_SHORT
            )
                .show()
        } else {
            UtilClasses.showSnackbar(
                this@DigitalSignatureActivity,
                cl_digitalSign,
                getString(R.string.permissionErrorMsg),
                getString(R.string.allowMsg),
                {
                    callPermission()
                })
        }
        return false
    }

    private fun callPermission() {
        UtilClasses().openPermissionSettings(this@DigitalSignatureActivity)
    }

    private fun getImageBitmapToBlob(): String {
        val filePath = File(File(filesDir, "saveSign"), "sign.png")

        if (filePath.exists()) {
            try {
                // decodeStream returns null for a file it cannot decode. compress then throws a
                // NullPointerException, which the catch below turns into the empty fallback.
                val bitmap = FileInputStream(filePath).use { BitmapFactory.decodeStream(it) }
                val stream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                val byteArray = stream.toByteArray()
                // Base64.DEFAULT wraps the output with line breaks, so the encoded part of the
                // data URI contains newlines.
                return "data:image/png;base64," + Base64.encodeToString(byteArray, Base64.DEFAULT)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return getString(R.string.empty)
    }

    private fun callDigitalSignAPI(signBlob: String) {
        // The token is null if AccessToken was never saved, and Gson records that as JSON null.
        // uploadImage instead defaults it to R.string.empty.
        val token = PreferenceManager.getDefaultSharedPreferences(this)
            .getString("AccessToken", null)
        val obj = JsonObject()
        obj.addProperty("accessToken", token)
        obj.addProperty("signature", signBlob)

        val call = OtherAPICalls().getAPIService().storeDigitalSign(obj)

        try {
            // Retrofit on Android delivers these callbacks on the main thread, so the dialog and
            // toasts can be touched directly.
            call.enqueue(object : Callback<DigitalSignature> {
                override fun onFailure(call: Call<DigitalSignature>?, t: Throwable?) {
                    Log.d("onFailure", t.toString())
                    UtilClasses.dismissCustomProgressDialog(progressDialog)
                    UtilClasses.showFailureAlertDialog(
                        this@DigitalSignatureActivity,
                        "Error!!",
                        getString(R.string.internalErrorMsg)
                    )
                }

                override fun onResponse(
                    call: Call<DigitalSignature>?,
                    response: Response<DigitalSignature>?
                ) {
                    Log.d("onResponse", response.toString())
                    // signAPIResponse dismisses the progress dialog and chooses between the
                    // success dialog and the failure toast.
                    signAPIResponse(response)
                }

            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun addMerchantAPI(signBlob: String) {
        // The payload is built on the calling thread and outside the try, so errors while reading
        // the stored details propagate from here.
        val mDetails = getMerchantDetails(signBlob)
        try {
            // The request runs on the IO scheduler and both callbacks are delivered on the main
            // thread.
            OtherAPICalls().getAPIService().addMerchant(mDetails)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { result -> addMResponseSuccess(result) },
                    { error -> addMResponseFail(error) }
                )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        // Dismisses the dialog when the activity leaves the foreground. Late responses still call
        // dismiss on it.
        UtilClasses.dismissCustomProgressDialog(progressDialog)
    }

    private fun addMResponseFail(error: Throwable?) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        Log.d("onFailure", error.toString())
        Toast.makeText(this@DigitalSignatureActivity, "Add merchant fail", Toast.LENGTH_SHORT)
            .show()
    }

    private fun addMResponseSuccess(result: AddMerchant?) {
        try {
            UtilClasses.dismissCustomProgressDialog(progressDialog)
            // A null result or null success flag throws here. The catch only prints it, and the
            // dialog has already been dismissed, so no message is shown. An unsuccessful result
            // with an empty error_msg is also silent.
            if (result!!.success!!) {
                showSuccessAlertDialog()
            } else {
                if (result.error_msg.isNotEmpty()) {
                    UtilClasses.showFailureAlertDialog(
                        this@DigitalSignatureActivity,
                        getString(R.string.alert_fail_message), result.error_msg
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Flattens three JSON objects stored in default preferences into one request object: merchant
     * details, business details and work details. It also adds three Gson-encoded strings: photo,
     * business_file and signature. Every key read with asString or asInt must be present, because
     * indexing a missing key yields null and the accessor then throws. The signBlob parameter is
     * not read; the signature value comes from the "signature" preference.
     */
    private fun getMerchantDetails(signBlob: String): JsonObject {
        val merchantDetailsString = PreferenceManager.getDefaultSharedPreferences(
            this@DigitalSignatureActivity
        )
            .getString(UtilVariables.spMerchantDetailKey, getString(R.string.empty))
        val userId = PreferenceManager.getDefaultSharedPreferences(
            this@DigitalSignatureActivity
        )
            .getString("UserId", getString(R.string.empty))
        val merchantDetails = Gson().fromJson(
            merchantDetailsString, JsonObject::class.java
        )
        val data = JsonObject()
        data.addProperty("representative_id", userId)
        data.addProperty("store_name", merchantDetails["store_name"].asString)
        data.addProperty("name", merchantDetails["name"].asString)
        data.addProperty(
            "main_category_id",
            merchantDetails["category_id"].asInt
        )
        // The stored representative_id element is copied as-is under sub_category_id. It keeps its
        // JSON type, and a missing key becomes JSON null rather than throwing.
        data.add("sub_category_id", merchantDetails["representative_id"])
        data.addProperty(
            "phone_number",
            merchantDetails["phone_number"].asString
        )
        data.addProperty("address", merchantDetails["address"].asString)
        data.addProperty("country", merchantDetails["country"].asInt)
        data.addProperty("state", merchantDetails["state"].asInt)
        data.addProperty("city", merchantDetails["city"].asInt)
        data.addProperty("zip", merchantDetails["zip"].asString)
        // website_url is the only optional merchant field, so it alone is guarded by has() and
        // omitted when absent.
        if (merchantDetails.has("website_url")) data.addProperty(
            "website_url",
            merchantDetails["website_url"].asString
        )

        val merchantBDetailsString =
            PreferenceManager.getDefaultSharedPreferences(this@DigitalSignatureActivity)
                .getString(UtilVariables.spMerchantBDetailsKey, getString(R.string.empty))
        val businessDetails = Gson().fromJson(
            merchantBDetailsString, JsonObject::class.java
        )
        data.addProperty(
            "legal_business_name",
            businessDetails["legal_business_name"].asString
        )
        data.addProperty(
            "business_registration_number",
            businessDetails["business_registration_number"].asString
        )
        data.addProperty(
            "operating_business_name",
            businessDetails["operating_business_name"].asString
        )
        data.addProperty(
            "primary_contact_name",
            businessDetails["primary_contact_name"].asString
        )
        data.addProperty(
            "title",
            businessDetails["title"].asString
        )
        data.addProperty(
            "primary_contact_number",
            businessDetails["primary_contact_number"].asString
        )
        data.addProperty(
            "corporate_email",
            businessDetails["corporate_email"].asString
        )
        data.addProperty(
            "corporate_address",
            businessDetails["corporate_address"].asString
        )
        data.addProperty(
            "corporate_country",
            businessDetails["corporate_country"].asInt
        )
        data.addProperty(
            "corporate_state",
            businessDetails["corporate_state"].asInt
        )
        data.addProperty(
            "corporate_city",
            businessDetails["corporate_city"].asInt
        )
        data.addProperty(
            "corporate_zip",
            businessDetails["corporate_zip"].asString
        )
        data.addProperty(
            "is_other_business_locations_available",
            businessDetails["is_other_business_locations_available"].asInt
        )

        val merchantWorkDetails =
            PreferenceManager.getDefaultSharedPreferences(this@DigitalSignatureActivity)
                .getString(UtilVariables.spMerchantWorkDetailsKey, getString(R.string.empty))
        val workDetails = Gson().fromJson(
            merchantWorkDetails, JsonObject::class.java
        )
        // These two are copied as JSON elements, so nested arrays or objects keep their structure
        // instead of being flattened to strings.
        data.add("points_allocation", workDetails["points_allocation"])
        data.add("working_hours", workDetails["working_hours"])

        val businessPhoto =
            PreferenceManager.getDefaultSharedPreferences(this@DigitalSignatureActivity)
                .getString("photo", getString(R.string.empty))
        // These preferences hold JSON-encoded strings, so parsing as String removes the quoting.
        // For example, a stored value "\"a/b.png\"" becomes a/b.png. uploadImage saves the
        // signature path with Gson().toJson, which is the matching encoding.
        data.addProperty("image", Gson().fromJson(businessPhoto, String::class.java))
        val businessFile =
            PreferenceManager.getDefaultSharedPreferences(this@DigitalSignatureActivity)
                .getString("business_file", getString(R.string.empty))
        data.addProperty(
            "business_registration_file",
            Gson().fromJson(businessFile, String::class.java)
        )
        val signatureString =
            PreferenceManager.getDefaultSharedPreferences(this@DigitalSignatureActivity)
                .getString("signature", getString(R.string.empty))
        data.addProperty(
            "signature",
            Gson().fromJson(signatureString, String::class.java)
        )
        return data
    }

    private fun signAPIResponse(response: Response<DigitalSignature>?) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        if (response != null) {
            // Success needs both the HTTP code to equal UtilVariables.apiResponseSuccessCode and
            // the body's success flag. Every other outcome, including a null response, shows the
            // same signFailMessage toast.
            if (response.code() == UtilVariables.apiResponseSuccessCode) {
                if ((response.body() as DigitalSignature).success)
                    showSuccessAlertDialog()
                else
                    Toast.makeText(
                        this@DigitalSignatureActivity,
                        getString(R.string.signFailMessage), Toast.LENGTH_SHORT
                    )
                        .show()
            } else {
                Toast.makeText(
                    this@DigitalSignatureActivity,
                    getString(R.string.signFailMessage), Toast.LENGTH_SHORT
                )
                    .show()
            }
        } else {
            Toast.makeText(
                this@DigitalSignatureActivity,
                getString(R.string.signFailMessage), Toast.LENGTH_SHORT
            )
                .show()
        }
    }

    private fun visibleButtonsContainer() {
        // Login mode switches the label to signature_confirm, which routes submit to
        // callDSLoginAPI. Otherwise the label is left as the layout sets it.
        val isFromLogin = PreferenceManager.getDefaultSharedPreferences(this@DigitalSignatureActivity)
            .getBoolean(UtilVariables.isFromLogin, false)
        val buttonsContainerAnimation =
            AnimationUtils.loadAnimation(this@DigitalSignatureActivity, R.anim.bounce)
        ll_buttons.startAnimation(buttonsContainerAnimation)
        if (isFromLogin) {
            btn_submit.text = getString(R.string.signature_confirm)
        }
    }

    private fun showSuccessAlertDialog() {
        // The isFromLogin preference is read again here to choose the success title. In login mode
        // the signature flags are saved before the dialog appears.
        val sAlertDialog: AlertDialog = if (PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(UtilVariables.isFromLogin, false)
        ) {
            saveSignDataIntoSharedPref()
            UtilClasses.showSuccessAlertDialog(
                this@DigitalSignatureActivity,
                getString(R.string.login_successful_title), getString(R.string.empty)
            )
        } else {
            UtilClasses.showSuccessAlertDialog(
                this@DigitalSignatureActivity,
                getString(R.string.registration_successful_title), getString(R.string.registration_successful_msg)
            )
        }
        // After 3000 ms this runs on the Timer's own thread. It navigates only if the dialog is
        // still showing, so closing the dialog earlier keeps the user on this screen.
        Timer("success", false).schedule(delayAlert) {
            if (sAlertDialog.isShowing) {
                sAlertDialog.dismiss()
                val intent = Intent(this@DigitalSignatureActivity, MerchantListingActivity::class.java)
                // Clearing the task ensures Back from the merchant list does not return to this
                // screen or the steps before it.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Scans the results in order and stops at the first denial. For example, results [GRANTED,
        // DENIED] move i from 0 to 1, then at index 1 may show the rationale dialog for
        // permissions[1] and break. When no rationale should be shown, nothing appears here, and
        // the later permission snackbar sends the user to settings instead.
        when (requestCode) {
            UtilVariables.PERMISSION_REQUEST_CODE -> {
                var i = 0
                while (i < grantResults.size) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        i++
                    } else {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(
                                this@DigitalSignatureActivity,
                                permissions[i]
                            )
                        ) {
                            val builder =
                                android.app.AlertDialog.Builder(this@DigitalSignatureActivity)
                            builder.setMessage("Allow all permissions")
                            // Choosing "Allow" repeats the full permission request, which calls
                            // this method again with new results.
                            builder.setPositiveButton("Allow") { dialog, which ->
                                UtilClasses.setupPermissions(
                                    this@DigitalSignatureActivity,
                                    this@DigitalSignatureActivity
                                )
                            }
                            builder.setNegativeButton("Cancel") { dialog, which -> dialog.dismiss() }
                            builder.create().show()
                        }
                        break
                    }
                }
            }
        }
    }

    /**
     * Sets both the DigitalSignature and login flags to true. apply updates the in-memory
     * preferences at once and writes them to disk in the background.
     */
    private fun saveSignDataIntoSharedPref() {
        val editor = PreferenceManager.getDefaultSharedPreferences(
            this@DigitalSignatureActivity
        ).edit()
        editor.putBoolean("DigitalSignature", true)
        editor.putBoolean("login", true)
        editor.apply()
    }

    /**
     * Sends the signature image with type "signature". On success it stores the returned path and
     * then chains into addMerchantAPI, so the merchant request always follows a successful upload.
     */
    private fun uploadImage(imageBlob: String) {
        val token = PreferenceManager.getDefaultSharedPreferences(
            this@DigitalSignatureActivity
        )
            .getString("AccessToken", getString(R.string.empty))
        val email = PreferenceManager.getDefaultSharedPreferences(
            this@DigitalSignatureActivity
        )
            .getString("merchantEmailKey", getString(R.string.empty))
        val obj = JsonObject()
        obj.addProperty("accessToken", token)
        obj.addProperty("email", email)
        obj.addProperty("type", "signature")
        obj.addProperty("image", imageBlob)
        try {
            OtherAPICalls().getAPIService().uploadFiles(obj)
                .observeOn(
                    AndroidSchedulers.mainThread()
                )
                .subscribeOn(
                    Schedulers.io()
                )
                .subscribe(
                    { jsonObject ->
                        UtilClasses.dismissCustomProgressDialog(progressDialog)
                        if (jsonObject.get("success").asBoolean) {
                            // The path must be saved before addMerchantAPI runs, because
                            // getMerchantDetails reads it from the "signature" preference. apply
                            // makes it readable immediately.
                            val editor = PreferenceManager.
                                getDefaultSharedPreferences(this@DigitalSignatureActivity).edit()
                            editor.putString(
                                "signature", Gson().toJson(jsonObject.get("path").asString)
                            ).apply()
                            Log.d("business Photo response", jsonObject.get("path").asString)
                            addMerchantAPI(signBlob)
                        } else {
                            UtilClasses.showFailureAlertDialog(this@DigitalSignatureActivity, "Error!!", jsonObject.get("error_msg").asString)
                        }
                    },
                    { error ->
                        UtilClasses.dismissCustomProgressDialog(progressDialog)
                        // Network and parse errors both end here with the same generic
                        // internal-error dialog.
                        UtilClasses.showFailureAlertDialog(
                            this@DigitalSignatureActivity, "Error!!",
                            getString(R.string.internalErrorMsg)
                        )
                    })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
