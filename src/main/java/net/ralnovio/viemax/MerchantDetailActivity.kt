/*
 * Loads one merchant from the server and fills the detail screen with it. onCreate reads the id
 * extra, then sets up the action bar, which also builds the progress dialog, and only then calls
 * getMerchantDetails: that order matters, because progressDialog is still uninitialised before
 * initializeActionBar runs and showing it would throw. The request answers on the main thread
 * through parseSuccessResponse or parseFailResponse, and each of them dismisses the dialog before
 * anything else. showMerchant copies the fields through getValue and sets the two review buttons'
 * listeners.
 */
package net.ralnovio.viemax

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.google.gson.JsonObject
import com.squareup.picasso.Picasso

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_merchant_detail.*

import net.ralnovio.viemax.apiCall.OtherAPICalls
import net.ralnovio.viemax.utils.UtilClasses
import net.ralnovio.viemax.utils.UtilVariables

/**
 * Shows one merchant, started with its store title ("name") and id ("MerchantId"). The server
 * answers get-merchant-details with the merchant as the value of "success", or with
 * {"success": false, "error_msg": "..."}.
 */
class MerchantDetailActivity : AppCompatActivity() {

    private lateinit var progressDialog: AlertDialog
    /**
     * Stays 0 when the MerchantId extra is absent, and the request is then sent with id 0.
     */
    private var merchantId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merchant_detail)
        merchantId = intent.getIntExtra("MerchantId", 0)
        initializeActionBar()
        getMerchantDetails()
    }

    private fun initializeActionBar() {
        // Built here without being shown; getMerchantDetails shows it, and both result handlers
        // dismiss it.
        progressDialog = UtilClasses.showCustomProgressDialog(this)
        // The bar comes from an <include>, whose views have no synthetic properties.
        findViewById<AppCompatImageView>(R.id.actionbar_left_icon).setBackgroundResource(R.drawable.icon_back_white)
        findViewById<AppCompatImageView>(R.id.actionbar_left_icon).setOnClickListener { onBackPressed() }
        findViewById<AppCompatTextView>(R.id.actionbar_viemax_white_logo).visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.actionbar_noti_icon).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.actionbar_gradient_title).visibility = View.VISIBLE
        findViewById<TextView>(R.id.actionbar_gradient_title).text = intent.getStringExtra("name") ?: ""
    }

    private fun getMerchantDetails() {
        // When no token is stored, the R.string.empty text is used instead and passed on to the
        // request.
        val accessToken = PreferenceManager.getDefaultSharedPreferences(this)
            .getString("AccessToken", getString(R.string.empty))
        progressDialog.show()
        // subscribeOn runs the network call on an io thread, and observeOn brings both callbacks
        // back to the main thread, because they touch the dialog and the views.
        OtherAPICalls().getAPIService().getMerchantDetails(accessToken, merchantId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ parseSuccessResponse(it) }, { parseFailResponse(it) })
    }

    private fun parseFailResponse(responseFail: Throwable) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        Log.d("MerchantDetailFail", responseFail.toString())
        // localizedMessage may be null, and showFailureAlertDialog accepts a nullable message.
        UtilClasses.showFailureAlertDialog(this, "Error", responseFail.localizedMessage)
    }

    private fun parseSuccessResponse(responseSuccess: JsonObject) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        val merchant = responseSuccess.get("success")
        // Only a JSON object under success shows the screen. success set to false, a missing key
        // or any other value falls through to the toast with the error_msg element.
        if (merchant != null && merchant.isJsonObject) {
            showMerchant(merchant.asJsonObject)
        } else {
            Toast.makeText(this, "${responseSuccess.get("error_msg")}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showMerchant(merchant: JsonObject) {
        // The store name and the city get their first character upper-cased, so a city of toronto
        // shows as Toronto.
        tv_store_name.text = UtilClasses().setCharAtCapital(getValue(merchant, UtilVariables.storeName))
        tv_merchant_name.text = getValue(merchant, UtilVariables.name)
        tv_merchant_city.text = UtilClasses().setCharAtCapital(getValue(merchant, UtilVariables.city))
        tv_merchant_website.text = getValue(merchant, UtilVariables.website_url)
        tv_merchant_about.text = getValue(merchant, UtilVariables.about_us)
        val imageUrl = getValue(merchant, UtilVariables.thumb_path)
        // Picasso is asked to load only when a thumb path exists, because its load call throws on
        // an empty path string.
        if (imageUrl.isNotEmpty()) {
            Picasso.get().load(imageUrl).into(iv_merchant)
        }

        // The review screens need the merchant: its id for the list, the whole JSON for writing.
        btn_reviews.setOnClickListener {
            // The list screen gets the merchantId read from the intent, not an id taken from the
            // merchant JSON.
            startActivity(Intent(this, AllReviewActivity::class.java).putExtra(UtilVariables.id, merchantId))
        }
        btn_write_review.setOnClickListener {
            startActivity(Intent(this, WriteReviewActivity::class.java).putExtra("name", merchant.toString()))
        }
    }

    // A missing or null field gives an empty text.
    private fun getValue(merchant: JsonObject, key: String): String {
        val value = merchant.get(key)
        // A number comes back as its text, so 42 gives "42". An object value would make asString
        // throw.
        return if (value == null || value.isJsonNull) "" else value.asString
    }
}
