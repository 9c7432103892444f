/*
 * Shows every review for the id passed in the intent, fetched with the access token saved in the
 * default shared preferences. A progress dialog is shown before the request and dismissed by both
 * the success and the failure handler. The request runs on the io scheduler and its result is
 * delivered on the main thread, so the handlers can update views directly.
 */
package net.ralnovio.viemax

import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.View
import android.widget.Toast

import com.google.gson.JsonObject

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_all_review.*

import net.ralnovio.viemax.adapters.AllReviewAdapter
import net.ralnovio.viemax.apiCall.OtherAPICalls
import net.ralnovio.viemax.utils.UtilClasses

class AllReviewActivity : AppCompatActivity() {

    private lateinit var progressDialog: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_review)
        initializeActionBar()
        getAllReviewData()
    }

    private fun initializeActionBar() {
        // Created here, before getAllReviewData runs in onCreate; both result handlers dismiss it,
        // and an uninitialised lateinit would throw.
        progressDialog = UtilClasses.showCustomProgressDialog(this)
        actionbar_left_icon.setBackgroundResource(R.drawable.icon_back_white)
        actionbar_left_icon.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onBackPressed()
                }
            }
        )
        actionbar_viemax_white_logo.visibility = View.GONE
        actionbar_noti_icon.visibility = View.INVISIBLE
        actionbar_gradient_title.visibility = View.VISIBLE
        actionbar_gradient_title.text = "All Review".toUpperCase()
    }

    private fun getAllReviewData() {
        // A missing extra gives id 0, which is still sent to the server.
        val id = intent.getIntExtra("id", 0)
        val accessToken = PreferenceManager.getDefaultSharedPreferences(this)
            .getString("AccessToken", getString(R.string.empty))

        val apiCall = OtherAPICalls().getAPIService()
        apiCall.getAllReview(accessToken,id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<JsonObject> {
                override fun accept(t: JsonObject?) {
                    parseSuccessResponse(t)
                }
            }, object : Consumer<Throwable> {
                override fun accept(t: Throwable?) {
                    parseFailResponse(t)
                }
            })
    }

    private fun parseFailResponse(responseFail: Throwable?) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        Log.d("SendReviewFail","" + responseFail)
    }

    private fun parseSuccessResponse(responseSuccess: JsonObject?) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        // The result counts as a success only when a "success" field exists and is true. Any other
        // response, including a null one, shows the error_msg field in a toast.
        if (responseSuccess != null && responseSuccess.get("success") != null
            && responseSuccess.get("success").getAsBoolean()) {
            val reviewArray = responseSuccess.get("reviews").asJsonArray
            // An empty reviews array hides the list and shows the no-review text instead.
            if(reviewArray.size() > 0) {
                recyclerView_reviews.visibility = View.VISIBLE
                tv_noreview.visibility = View.GONE
                recyclerView_reviews.layoutManager = LinearLayoutManager(this)
                recyclerView_reviews.adapter = AllReviewAdapter(this,reviewArray)
            } else {
                recyclerView_reviews.visibility = View.GONE
                tv_noreview.visibility = View.VISIBLE
            }
        } else {
            Toast.makeText(this,"${responseSuccess?.get("error_msg")}",Toast.LENGTH_SHORT).show()
        }
    }
}
