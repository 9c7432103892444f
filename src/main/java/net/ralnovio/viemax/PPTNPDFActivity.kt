/*
 * Shows a document from a remote file path inside a WebView, through the Google Drive viewer.
 * onCreate sets the order: it sets up the action bar, then parses the intent's JSON into
 * presentationData, and then showWebView reads "file_path" from that data and loads the viewer
 * URL. The parse must therefore run before the load. With no network, a snackbar offers a retry
 * that calls showWebView again. The inner client keeps all navigation inside the WebView and shows
 * one progress dialog from page start to page finish.
 */
package net.ralnovio.viemax

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TextView

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.net.URLEncoder

import net.ralnovio.viemax.utils.UtilClasses

class PPTNPDFActivity : AppCompatActivity() {

    private lateinit var progressDialog: AlertDialog
    private lateinit var webUrl: String
    /**
     * Starts empty and is replaced in getDataFromIntent. Both showWebView and the title read from
     * it, and they expect the keys "name" and "file_path".
     */
    private var presentationData: JsonObject = JsonObject()
    private val drivePath = "https://drive.google.com/viewerng/viewer?url="

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pptnpdf)
        initActionBar()
        getDataFromIntent()
        showWebView()
    }

    private fun initActionBar() {
        findViewById<ImageButton>(R.id.actionbar_back_icon).visibility = View.VISIBLE
        findViewById<TextView>(R.id.actionbar_title).visibility = View.VISIBLE

        findViewById<ImageButton>(R.id.actionbar_back_icon).setOnClickListener {
            onBackPressed()
        }
    }

    private fun showWebView() {
        // The network check runs on each retry, so a retry that is tapped while still offline
        // shows the snackbar again.
        if (UtilClasses.isNetworkAvailable(this)) {
            val file_path: JsonElement = presentationData.get("file_path")
            // The file path is URL-encoded into the viewer's "url=" parameter.
            webUrl = "$drivePath${URLEncoder.encode(file_path.asString, "UTF-8")}"
            findViewById<WebView>(R.id.webview_microsoft).webViewClient = WebviewClient()
            findViewById<WebView>(R.id.webview_microsoft).settings.javaScriptEnabled = true
            findViewById<WebView>(R.id.webview_microsoft).settings.allowFileAccess = false
            findViewById<WebView>(R.id.webview_microsoft).settings.allowContentAccess = false
            findViewById<WebView>(R.id.webview_microsoft).settings.useWideViewPort = true
            findViewById<WebView>(R.id.webview_microsoft).settings.loadWithOverviewMode = true
            findViewById<WebView>(R.id.webview_microsoft).settings.displayZoomControls = false
            findViewById<WebView>(R.id.webview_microsoft).settings.builtInZoomControls = true
            findViewById<WebView>(R.id.webview_microsoft).loadUrl(webUrl)
        } else {
            UtilClasses.showSnackbar(
                    this, findViewById(android.R.id.content),
                    getString(R.string.noNetworkErrorMsg),
                    getString(R.string.retryMsg),
                    this::showWebView
            )
        }
    }

    private fun getDataFromIntent() {
        val selectedData: String? = intent.getStringExtra("MMSelectedData")
        // Gson turns the extra string into a JsonObject, which is kept for showWebView to read
        // later.
        presentationData = Gson().fromJson(selectedData, JsonObject::class.java)
        val assetName: JsonElement = presentationData.get("name")
        val name: String? = assetName.asString
        // The name is upper-cased with the default locale before it is shown as the title.
        findViewById<TextView>(R.id.actionbar_title).text = name?.toUpperCase()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super.onBackPressed, so the cache, history and child views are cleared as the
        // activity leaves.
        findViewById<WebView>(R.id.webview_microsoft).clearView()
        findViewById<WebView>(R.id.webview_microsoft).clearCache(true)
        findViewById<WebView>(R.id.webview_microsoft).clearHistory()
        findViewById<WebView>(R.id.webview_microsoft).removeAllViews()
    }

    inner class WebviewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // Each link loads in this same WebView. Returning true tells the WebView that this
            // client has handled the load.
            view?.loadUrl(url)
            return true
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // One dialog serves every page start, so onPageFinished dismisses it even after a
            // redirect started the page twice.
            if (!::progressDialog.isInitialized) progressDialog = UtilClasses.showCustomProgressDialog(this@PPTNPDFActivity)
            // The isShowing check stops a repeated page start from calling show on a dialog that
            // is already visible.
            if (!progressDialog.isShowing) {
                progressDialog.show()
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Relies on onPageStarted having created the dialog before any page finishes.
            UtilClasses.dismissCustomProgressDialog(progressDialog)
        }
    }
}
