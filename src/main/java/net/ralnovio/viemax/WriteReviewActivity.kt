/*
 * Collects a star rating and text review for one merchant and posts them to the server. The
 * merchant arrives as a JSON string in the "name" intent extra; its "store_name" fills the header
 * and its "id" goes into the request. onCreate sets up the header, the progress dialog and the
 * merchant object first. After that, the send button, when online, shows the dialog and calls
 * submitReviewAPI. That call reads the stored access token and user details, sends everything
 * through addReview, and passes the result to one of two handlers, and both handlers dismiss the
 * dialog.
 */
package net.ralnovio.viemax

import android.os.Bundle
import android.preference.PreferenceManager
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.JsonObject

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import net.ralnovio.viemax.apiCall.OtherAPICalls
import net.ralnovio.viemax.utils.UtilClasses

class WriteReviewActivity : AppCompatActivity() {

    /**
     * Created in initializeActionBar, shown on send, and dismissed by both response handlers and
     * by onPause.
     */
    private lateinit var progressDialog : AlertDialog
     /**
      * Parsed once from the intent; it must hold "store_name" for the header and "id" for the
      * request.
      */
     private lateinit var merchantDetails : JsonObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.custom_alert_review_rating)
        // Must run before any send, since it assigns both lateinit fields that submitReviewAPI and
        // the click handler use.
        initializeActionBar()
        setRatingBar()
    }

    private fun initializeActionBar() {
        progressDialog  = UtilClasses.showCustomProgressDialog(this)
        val merchantGson = intent.getStringExtra("name")
        // The "name" extra carries the whole merchant as JSON, not just its name.
        merchantDetails = Gson().fromJson(merchantGson,JsonObject::class.java)
        findViewById<AppCompatImageView>(R.id.actionbar_left_icon).setBackgroundResource(R.drawable.icon_back_white)
        findViewById<AppCompatImageView>(R.id.actionbar_left_icon).setOnClickListener {
            onBackPressed() }

        val placeName: String? = merchantDetails.get("store_name").asString
        findViewById<AppCompatTextView>(R.id.actionbar_viemax_white_logo).visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.actionbar_noti_icon).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.actionbar_gradient_title).visibility = View.VISIBLE
        findViewById<TextView>(R.id.actionbar_gradient_title).text = placeName ?: ""
        findViewById<TextView>(R.id.tv_rateTitle).setText("Did you like $placeName?")
    }

    override fun onPause() {
        super.onPause()
        UtilClasses.dismissCustomProgressDialog(progressDialog)
    }

    fun setRatingBar(){
        findViewById<Button>(R.id.btn_send).setOnClickListener {
            // When offline, the snackbar's retry only calls setRatingBar again to re-register the
            // listeners, so nothing is sent until send is tapped again.
            if (UtilClasses.isNetworkAvailable(this)) {
                progressDialog.show()
                submitReviewAPI()
            } else{
               UtilClasses.showSnackbar(this, findViewById(android.R.id.content),
                       getString(R.string.noNetworkErrorMsg), getString(R.string.retryMsg)) { setRatingBar() }
            }
        }
        // The rating is truncated to an Int to pick the label, so 3.5 stars gives 3 and shows
        // "Good". A rating of 0 matches no branch and leaves the label unchanged.
        findViewById<RatingBar>(R.id.ratingBar).onRatingBarChangeListener =
                RatingBar.OnRatingBarChangeListener { ratingBar, fl, b ->
            val textTypes = arrayOf("Very bad",
                    "Need some improvement",
                    "Good",
                    "Great stuff!",
                    "Awesome. I love it!")
            when (ratingBar?.rating?.toInt()) {
                1 -> findViewById<TextView>(R.id.tv_note).text = textTypes[0]
                2 -> findViewById<TextView>(R.id.tv_note).text = textTypes[1]
                3 -> findViewById<TextView>(R.id.tv_note).text = textTypes[2]
                4 -> findViewById<TextView>(R.id.tv_note).text = textTypes[3]
                5 -> findViewById<TextView>(R.id.tv_note).text = textTypes[4]
            }

            }
    }

    private fun submitReviewAPI() {
        try {
            val merchant_id = merchantDetails.get("id").asInt
            val access_token = PreferenceManager.getDefaultSharedPreferences(this@WriteReviewActivity).getString("AccessToken", getString(R.string.empty))
            val userDetails = PreferenceManager.getDefaultSharedPreferences(this@WriteReviewActivity).getString("UserDetails", getString(R.string.empty))
            // user_id stays null if parsing yields no object, and addProperty then stores a JSON
            // null for it.
            var userDetailsInJson: JsonObject? = Gson().fromJson(userDetails, JsonObject::class.java)
            val user_id = userDetailsInJson?.let { it.get("id").asInt }

            // Fractional ratings are truncated before sending, so 4.5 stars is sent as 4.
            val ratingBar = findViewById<RatingBar>(R.id.ratingBar).rating.toInt()
            val reviewText = findViewById<TextInputEditText>(R.id.edit_reviewText).text?.trim().toString()
            val jsonObject = JsonObject().apply {
                addProperty("access_token", access_token)
                addProperty("user_id", user_id)
                addProperty("merchant_id", merchant_id)
                addProperty("rating", ratingBar)
                addProperty("review", reviewText)
            }
            // The request runs on the IO scheduler and its result is delivered on the main thread,
            // so both handlers can touch views and show toasts.
            OtherAPICalls().getAPIService().addReview(jsonObject).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ parseSuccessResponse(it) }, { parseFailResponse(it) })
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Only dismisses the dialog and logs the error, so the user sees no message.
     */
    private fun parseFailResponse(responseFail: Throwable?) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        Log.d("SendReviewFail", responseFail.toString())
    }

    private fun parseSuccessResponse(responseSuccess: JsonObject?) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        // Success requires a "success" key that is present and true; any other reply shows the
        // server's "error_msg" element as the toast text.
        if (responseSuccess?.get("success") != null && responseSuccess.get("success").asBoolean) {
            Toast.makeText(this, "Review submitted successfully", Toast.LENGTH_SHORT).show()
            // Closes the form and returns to the previous screen after a successful submit.
            onBackPressed()
        } else {
            Toast.makeText(this, "${responseSuccess?.get("error_msg")}",Toast.LENGTH_SHORT ).show()
        }
    }
}
