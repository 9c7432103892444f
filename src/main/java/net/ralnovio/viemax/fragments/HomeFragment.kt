/*
 * Loads a merchant list for the user id stored in default shared preferences and shows it in a
 * two-column grid, or an empty-state text when the list has no items. getMerchantList checks
 * connectivity, opens a progress dialog and subscribes to the request on an IO thread. The result
 * comes back on the main thread to addMResponseSuccess or addMResponseFail, and each of these
 * closes that dialog. onRefresh reloads the list, and onDestroyView disposes the latest request.
 */
package net.ralnovio.viemax.fragments

import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_home.view.*
import net.ralnovio.viemax.R
import net.ralnovio.viemax.adapters.HomeAdapter
import net.ralnovio.viemax.apiCall.OtherAPICalls
import net.ralnovio.viemax.dataClasses.GetMerchantList
import net.ralnovio.viemax.utils.UtilClasses

class HomeFragment : Fragment(), onActionBarRefereshClick {
    private var progressDialog: AlertDialog? = null
    /**
     * Latest request subscription; each load replaces it, and onDestroyView disposes it.
     */
    private var merchantListCall: Disposable? = null

    private lateinit var recyclerView: RecyclerView
    lateinit var viewFragment: View

    override fun onRefresh() {
        getMerchantList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        viewFragment = inflater.inflate(R.layout.fragment_home, container, false)

        // Runs before recyclerView is assigned, which works because results are delivered later
        // through the main-thread scheduler, after this method has returned.
        getMerchantList()


        recyclerView = viewFragment.findViewById(R.id.rv_home)
        recyclerView.layoutManager = GridLayoutManager(context, 2)

        return viewFragment
    }

    private fun getMerchantList() {
        // With no context, as when the fragment is detached, the load is skipped entirely.
        context?.let {
            if (!UtilClasses.isNetworkAvailable(it)) {
                // When offline no request is sent; the snackbar's retry action runs this whole
                // check again.
                UtilClasses.showSnackbar(it, viewFragment, getString(R.string.noNetworkErrorMsg), getString(R.string.retryMsg))
                {
                    getMerchantList()
                }
            } else {
                // A local dialog, passed to whichever callback runs, so each load closes its own
                // dialog.
                val progressDialog: AlertDialog? = context?.let { UtilClasses.showCustomProgressDialog(it) }
                progressDialog?.show()
                val accessToken: String = PreferenceManager.getDefaultSharedPreferences(context).getString("AccessToken", null)
                // The user id is kept as a string and parsed to Int here.
                val userId = PreferenceManager.getDefaultSharedPreferences(context).getString("UserId", null).toInt()
                // Only errors raised while building or subscribing land here; request failures
                // reach the error callback instead.
                try {
                    // Disposed with the view, which also closes this dialog.
                    merchantListCall = OtherAPICalls().getAPIService().getMerchantList(accessToken, userId)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnDispose { progressDialog?.let { UtilClasses.dismissCustomProgressDialog(it) } }
                            .subscribe({ merchantList ->
                                progressDialog?.let {
                                    addMResponseSuccess(merchantList, it)
                                }
                            }, { merchantError ->
                                progressDialog?.let {
                                    addMResponseFail(merchantError, it)
                                }
                            })

                     } catch (e: Exception) {
                    e.printStackTrace()
                    UtilClasses.showSnackbar(context!!, viewFragment.rv_home, "Something went wrong", "Try again")
                    {
                        getMerchantList()
                    }
                }
            }
        }

    }

    /**
     * The dialog is dismissed first in every case; if success is false only a toast appears and
     * the list views keep their previous state.
     */
    internal fun addMResponseSuccess(merchantResponse: GetMerchantList, lProgress: AlertDialog) {
        UtilClasses.dismissCustomProgressDialog(lProgress)
        Log.d("SuccessResponse", merchantResponse.toString())
        if (merchantResponse.success) {
            // For example, zero items hides the grid and shows the empty text, while one or more
            // items does the reverse.
            if (merchantResponse.merchant_list.size() > 0) {
                view!!.findViewById<TextView>(R.id.tv_emptyText).visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
                // A new adapter per response replaces the previous one, so a refresh shows only
                // the latest list.
                val homeAdapter = HomeAdapter(context, merchantResponse.merchant_list)
                recyclerView.adapter = homeAdapter
            } else {
                view!!.findViewById<TextView>(R.id.tv_emptyText).visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            }
        } else {
            Toast.makeText(context, "Something went wrong... Try again.", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * A failed request closes the dialog, logs the error and offers to load the list again.
     */
    internal fun addMResponseFail(error: Throwable, lProgress: AlertDialog) {
        UtilClasses.dismissCustomProgressDialog(lProgress)
        Log.d("merchantOnFail", error.toString())
        // The retry starts a fresh load with a new dialog and subscription.
        UtilClasses.showSnackbar(context!!, viewFragment, "Something went wrong", "Try again") { getMerchantList() }
    }

    override fun onDestroyView() {
        // Disposing before super stops a late response from reaching callbacks that touch this
        // fragment's views.
        merchantListCall?.dispose()
        super.onDestroyView()
    }


}
