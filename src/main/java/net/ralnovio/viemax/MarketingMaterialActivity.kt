/*
 * Shows one kind of marketing material (PDF, presentation or video), picked by an integer extra,
 * as a single-column list. On create it reads the kind, sets the action bar title and back button,
 * and starts a network fetch that runs on an IO thread and reports back on the main thread. A
 * successful response stores all three arrays in fields, but only the array for the chosen kind is
 * given to a list adapter. Item clicks come back through the listener callback, which indexes
 * those same stored arrays, so clicks only happen once a fetch has filled them.
 */
package net.ralnovio.viemax

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.JsonArray

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_marketing_material.*

import net.ralnovio.viemax.adapters.ListingAdapter
import net.ralnovio.viemax.apiCall.OtherAPICalls
import net.ralnovio.viemax.dataClasses.GetMarketingMaterial
import net.ralnovio.viemax.utils.MarketingMaterialOptions
import net.ralnovio.viemax.utils.UtilClasses

class MarketingMaterialActivity : AppCompatActivity(), OnMaterialItemClickListener {
    private var pdfList: JsonArray = JsonArray()
    private var pptList: JsonArray = JsonArray()
    private var videoList: JsonArray = JsonArray()
    /**
     * Defaults to 0 when the extra is missing; a value that matches no option gives the fallback
     * title and no adapter at all.
     */
    private var itemType: Int = 0

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_marketing_material)
        initializeMMViews()
    }

    private fun initializeMMViews() {
        itemType = intent.getIntExtra("marketingMaterialTypeKey", 0)
        // The fetch starts before the layout manager is set below, which is fine because observeOn
        // posts the result to the main thread after this method returns.
        getMMaterialList()
        tvTitle.findViewById<TextView>(R.id.actionbar_title).text = getMaterialTitle()
        tvTitle.findViewById<TextView>(R.id.actionbar_title).textSize = 20f
        tvTitle.findViewById<ImageButton>(R.id.actionbar_back_icon).visibility = View.VISIBLE
        tvTitle.findViewById<ImageButton>(R.id.actionbar_back_icon).setOnClickListener {
            onBackPressed()
        }

        rv_home.layoutManager = GridLayoutManager(this, 1)
    }

    private fun getMaterialTitle(): String {
        return if (itemType == MarketingMaterialOptions.PPT.type)
            getString(R.string.viemax_presentation)
        else if (itemType == MarketingMaterialOptions.VIDEO.type)
            getString(R.string.viemax_videos_text)
        else if (itemType == MarketingMaterialOptions.PDF.type)
            getString(R.string.viemax_pdf_text)
        else
            getString(R.string.learn)
    }

    private fun getMMaterialList() {
        // With no network, the snackbar's retry action calls this method again, so each retry
        // repeats the network check before fetching.
        if (!UtilClasses.isNetworkAvailable(this)) {
            UtilClasses.showSnackbar(this, cl_marketing, getString(R.string.noNetworkErrorMsg), getString(R.string.retryMsg)) {
                getMMaterialList()
            }
            return
        }
        // Without a stored token the method returns quietly before any dialog is shown, leaving
        // the list empty.
        val accessToken =
            PreferenceManager.getDefaultSharedPreferences(this).getString("AccessToken", null)
                ?: return
        val progressDialog = UtilClasses.showCustomProgressDialog(this)
        progressDialog.show()

        // The try only covers exceptions thrown while building and subscribing the request;
        // failures of the request itself reach the error Consumer instead.
        try {
            OtherAPICalls().getAPIService().getMarketingMaterial(accessToken)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer { response ->
                    UtilClasses.dismissCustomProgressDialog(progressDialog)
                    // When success is false the dialog is dismissed but nothing is shown or
                    // stored.
                    if (response.success) {
                        onSuccessAPIResponse(response)
                    }
                }, Consumer { error ->
                    UtilClasses.dismissCustomProgressDialog(progressDialog)
                    UtilClasses.showFailureAlertDialog(this, "Error", error.localizedMessage)
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * All three arrays are replaced on every successful response, so later clicks index the newest
     * data.
     */
    private fun onSuccessAPIResponse(response: GetMarketingMaterial) {
        pdfList = response.marketing_material.pdf
        pptList = response.marketing_material.ppt
        videoList = response.marketing_material.video

        if (itemType == MarketingMaterialOptions.PDF.type) {
            rv_home.adapter = ListingAdapter(this, pdfList, MarketingMaterialOptions.PDF.type)
        } else if (itemType == MarketingMaterialOptions.PPT.type) {
            rv_home.adapter = ListingAdapter(this, pptList, MarketingMaterialOptions.PPT.type)
        } else if (itemType == MarketingMaterialOptions.VIDEO.type) {
            rv_home.adapter = ListingAdapter(this, videoList, MarketingMaterialOptions.VIDEO.type)
        }
    }

    /**
     * The position is used directly as an index into the array for the given type, which is the
     * array that the type's adapter was built from.
     */
    override fun onMaterialItemClick(type: Int, position: Int, mContext: Context?) {
        Toast.makeText(mContext, "Click on $position", Toast.LENGTH_SHORT).show()

        // The item at position is sent as JSON under "MMSelectedData"; a video item opens the
        // player on its "file_path". If type matches no option, the activity still starts without
        // that extra.
        val iPPTNPDFActivity = Intent(mContext, PPTNPDFActivity::class.java)
        if (type == MarketingMaterialOptions.PDF.type) {
            iPPTNPDFActivity.putExtra("MMSelectedData", Gson().toJson(pdfList[position]))
        } else if (type == MarketingMaterialOptions.PPT.type) {
            iPPTNPDFActivity.putExtra("MMSelectedData", Gson().toJson(pptList[position]))
        } else if (type == MarketingMaterialOptions.VIDEO.type) {
            // The video is opened directly with the item's file_path string, without going through
            // the PDF/presentation activity.
            mContext?.startActivity(Intent(mContext, YoutubeNVideoActivity::class.java).putExtra("videoUrl",
                    videoList[position].asJsonObject.get("file_path").asString))
            return
        }
        mContext?.startActivity(iPPTNPDFActivity)
    }

}
