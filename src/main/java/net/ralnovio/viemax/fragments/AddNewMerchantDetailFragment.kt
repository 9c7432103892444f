/*
 * Collects the first step of adding a merchant: names, contact, address, website, zip, a photo,
 * and linked category/subcategory and country/state/city choices. On view creation it fetches
 * categories and countries. Each response refills a SparseArray that the matching field's click
 * handler turns into a selection dialog, and each pick records an id and fetches the next level
 * (category to subcategory, country to state to city). A gallery or camera picture becomes a
 * base64 data URL. Next validates every field, uploads that image, and only after a successful
 * upload stores the details as JSON in shared preferences and moves on to BusinessDetailsFragment.
 */
package net.ralnovio.viemax.fragments

import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.CardView
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.shuhart.stepview.StepView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

import net.ralnovio.viemax.AddMerchantActivity
import net.ralnovio.viemax.R
import net.ralnovio.viemax.apiCall.OtherAPICalls
import net.ralnovio.viemax.dataClasses.CityList
import net.ralnovio.viemax.dataClasses.CountryList
import net.ralnovio.viemax.dataClasses.MerchantCategory
import net.ralnovio.viemax.dataClasses.MerchantSubcategory
import net.ralnovio.viemax.dataClasses.SpinnerData
import net.ralnovio.viemax.dataClasses.StateList
import net.ralnovio.viemax.utils.UtilClasses
import net.ralnovio.viemax.utils.UtilVariables
import net.ralnovio.viemax.validation.InputValidations

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as its own text watcher for the input fields and as the click listener for the five choice
 * fields.
 */
class AddNewMerchantDetailFragment : Fragment(), TextWatcher, View.OnClickListener {

    /**
     * Fragment references
     */
    private lateinit var inflateView: View
    /**
     * Built in onCreateView and built again in uploadImage. Every network call in this fragment
     * shows and dismisses whichever dialog this field holds at that moment.
     */
    private lateinit var progressDialog: AlertDialog

    /**
     * Image references
     */
    private val galleryIResult = 1
    /**
     * Request codes passed to startActivityForResult; onActivityResult compares against them to
     * tell a gallery pick from a camera shot.
     */
    private val cameraIResult = 2
    /**
     * Holds a base64 data URL, not a file path. It stays empty until an image is picked, and
     * validation fails while it is empty.
     */
    private var imageBlobPath = ""

    /**
     * Category, Country and City references
     */

    private var categorySelectedId = 0
    /**
     * Each of these ids stays 0 until its dialog callback runs, because spinnerSelectedList
     * returns 0 when nothing is selected. The ids are what saveMerchantDetails writes, and what
     * the next-level requests are sent with.
     */
    private var subCategorySelectedId = 0
    private var countrySelectedId = 0
    private var stateSelectedId = 0
    private var citySelectedId = 0

    /**
     * Keeps the last parsed server array; the maps below hold what the dialogs actually show.
     */
    private var categoryJsonArray = JsonArray()
    /**
     * Keyed by the entry's position in the server list, so key order matches server order. The
     * paired selected map is handed to UtilClasses.showSingleSelectionSpinner, and
     * spinnerSelectedList reads the chosen entry from it.
     */
    private var catMap: SparseArray<SpinnerData> = SparseArray()
    private var catSelectedMap: SparseArray<SpinnerData> = SparseArray()

    private var subCategoryJsonArray = JsonArray()
    /**
     * Cleared whenever categories are reloaded, so subcategories from an earlier category list are
     * not offered again.
     */
    private var subCatMap: SparseArray<SpinnerData> = SparseArray()
    private var subSelectedMap: SparseArray<SpinnerData> = SparseArray()

    private var countryJsonArray = JsonArray()
    private var countryMap: SparseArray<SpinnerData> = SparseArray()
    /**
     * The state and city selected maps are swapped for new empty arrays every time the country
     * dialog opens.
     */
    private var countrySelectedMap: SparseArray<SpinnerData> = SparseArray()

    private var stateJsonArray = JsonArray()
    private var stateMap: SparseArray<SpinnerData> = SparseArray()
    private var stateSelectedMap: SparseArray<SpinnerData> = SparseArray()

    private var cityJsonArray = JsonArray()
    private var cityMap: SparseArray<SpinnerData> = SparseArray()
    private var citySelectedMap: SparseArray<SpinnerData> = SparseArray()

    /**
     * Fragment lifecycle methods
     */

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {


        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        inflateView = inflater.inflate(R.layout.fragment_add_new_merchant_detail, container, false)
        // Requires the fragment to be attached, since context is force-unwrapped.
        progressDialog = UtilClasses.showCustomProgressDialog(context!!)
        // Keeps this instance, and with it the loaded lists, chosen ids and image data, across
        // configuration changes instead of recreating the fragment.
        retainInstance = true

        /**
         * Hide keyboard on outside click
         */
        initializeOnclickListener(container)

        /**
         * getting categories api call
         */
        getCategoryDataAPI()
        // Both requests are enqueued at once and run in parallel. Whichever callback runs first
        // dismisses the shared progress dialog.
        getCountryDataAPI()

        /**
         * Add text change listener on text fields
         */
        initializeAddTextChangeListener()

        return inflateView
    }

    /**
     *  Initialize text change listener
     */

    private fun initializeAddTextChangeListener() {
        // Every edit in any of these fields reaches onTextChanged. Which field changed is not
        // passed on, so the same hints are enabled whatever was typed.
        inflateView.findViewById<TextInputEditText>(R.id.et_store_name).addTextChangedListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_mname).addTextChangedListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_category).addTextChangedListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_subcategory).addTextChangedListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_country).addTextChangedListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_state).addTextChangedListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_city).addTextChangedListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_mcontact).addTextChangedListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_maddress).addTextChangedListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_mweb).addTextChangedListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_zip).addTextChangedListener(this)
    }

    /**
     * The container is force-unwrapped inside the click handler, so this needs a non-null
     * container from onCreateView.
     */
    private fun initializeOnclickListener(container: ViewGroup?) {
        inflateView.findViewById<CardView>(R.id.card_merchant_detail).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View) {
                // Uses the fragment's view rather than inflateView. By the time a click can
                // happen, onCreateView has returned and the view is set.
                UtilClasses.hideSoftKeyboard(container!!.context, view!!.findViewById(R.id.cl_merchant_detail))
            }

        })


        /**
         * Set image on image view
         */
        inflateView.findViewById<LinearLayout>(R.id.ll_imageUpload).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The picker opens only with write-storage permission. Otherwise a snackbar offers
                // an action that opens the app's permission settings.
                if (UtilClasses().checkWriteExternalPermission(context!!)) {
                    showImageDialog()
                } else {
                    UtilClasses.showSnackbar(context!!, view!!.findViewById(R.id.cl_merchant_detail), getString(R.string.permissionErrorMsg),
                            getString(R.string.allowMsg)) {
                        callPermission()
                    }
                }

            }
        })

        /**
         * set next button onclick
         */
        inflateView.findViewById<Button>(R.id.btn_next).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View) {

                // Next does not save directly. uploadImage validates first, and the details are
                // saved only after the server confirms the upload.
                uploadImage()
            }
        })
    }

    fun callPermission() {
        UtilClasses().openPermissionSettings(context)
    }

    /**
     * Only attaches this fragment as click listener to the five choice fields. It runs after every
     * list response, and setting the same listener again simply replaces it. Until the first
     * response arrives, tapping these fields does nothing.
     */
    private fun getSpinnerAdapter() {
        inflateView.findViewById<TextInputEditText>(R.id.et_category).setOnClickListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_subcategory).setOnClickListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_country).setOnClickListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_state).setOnClickListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_city).setOnClickListener(this)
    }

    /**
     * Each choice field turns its current map into id and name lists and opens the matching
     * dialog. Other views never reach this listener.
     */
    override fun onClick(view: View?) {
        when (view?.id) {

            R.id.et_category ->
                showCategoryAlertDialog(splitSpinnerMap(catMap))

            R.id.et_subcategory ->
                showSubCategoryAlertDialog(splitSpinnerMap(subCatMap))

            R.id.et_country ->
                showCountryAlertDialog(splitSpinnerMap(countryMap))
            R.id.et_state ->
                showStateAlertDialog(splitSpinnerMap(stateMap))
            R.id.et_city ->
                showCityAlertDialog(splitSpinnerMap(cityMap))
        }

    }

    /**
     * Item 0 opens the gallery and item 1 the camera, following the order of the items array.
     */
    private fun showImageDialog() {
        val items = arrayOf<CharSequence>(getString(R.string.ImagePickerGalleryText), getString(R.string.ImagePickerCameraText))
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle(getString(R.string.ImagePickerTitle))
        builder.setItems(items) { dialog, item ->
            when (item) {
                0 -> choosePhotoFromGallery()
                1 -> takePhotoFromCamera()
            }
        }
        builder.show()
    }

    /**
     * Get Categories List API Call
     */

    private fun getCategoryDataAPI() {

        // Snackbars in this call are anchored to the root constraint layout of the inflated view.
        val snackView = inflateView.findViewById<ConstraintLayout>(R.id.cl_merchant_detail)

        context?.let {

            // When offline, the snackbar's retry action calls this method again, so a retry
            // rechecks the network before requesting.
            if (!UtilClasses.isNetworkAvailable(it)) {
                UtilClasses.showSnackbar(it, snackView, getString(R.string.noNetworkErrorMsg), getString(R.string.retryMsg)) {
                    getCategoryDataAPI()
                }
                return
            } else {
                progressDialog.show()
                // Without a stored access token, no request is made.
                val apiToken = PreferenceManager.getDefaultSharedPreferences(it).getString("AccessToken", null)

                if (apiToken == null) {
                    return
                }
                /**
                 * Call api class
                 */

                val apiCall = OtherAPICalls().getAPIService().getMerchantCategories(apiToken)

                // The try only guards building and enqueuing the call. The callbacks run later,
                // outside it.
                try {

                    apiCall.enqueue(object : Callback<MerchantCategory> {
                        override fun onFailure(call: Call<MerchantCategory>?, t: Throwable?) {
                            Log.d("onFailure", t.toString())
                            // A failure passes null, so categoryAPIResponse still dismisses the
                            // dialog and attaches the field listeners. The category dialog then
                            // reports nothing available.
                            categoryAPIResponse(null)
                        }

                        override fun onResponse(call: Call<MerchantCategory>?, response: Response<MerchantCategory>?) {
                            Log.d("onResponse", response.toString())
                            categoryAPIResponse(response)
                        }
                    })
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    private fun getCountryDataAPI() {
        context?.let {

            if (!UtilClasses.isNetworkAvailable(it)) {
                // Same flow as the category request, but the country list is also saved to
                // preferences once parsed.
                UtilClasses.showSnackbar(it, inflateView, getString(R.string.noNetworkErrorMsg), getString(R.string.retryMsg)) {
                    getCountryDataAPI()
                }
                return
            } else {
                progressDialog.show()
                val apiToken = PreferenceManager.getDefaultSharedPreferences(it).getString("AccessToken", null)

                if (apiToken == null) {
                    return
                }
                /**
                 * Call api class
                 */

                val apiCall = OtherAPICalls().getAPIService().getCountryList(apiToken)

                try {

                    apiCall.enqueue(object : Callback<CountryList> {
                        override fun onFailure(call: Call<CountryList>?, t: Throwable?) {
                            Log.d("onFailure", t.toString())
                            // Null takes the same path as a non-success response: the dialog is
                            // dismissed and the listeners attached, with the country map left as
                            // it was.
                            countryAPIResponse(null)
                        }

                        override fun onResponse(call: Call<CountryList>?, response: Response<CountryList>?) {
                            Log.d("onResponse", response.toString())
                            countryAPIResponse(response)
                        }
                    })
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Call back methods
     */
    private fun categoryAPIResponse(response: Response<MerchantCategory>?) {
        // Dismissing first means every path through this callback ends the progress dialog.
        UtilClasses.dismissCustomProgressDialog(progressDialog)

        // Only a response whose code equals UtilVariables.apiResponseSuccessCode is read. Any
        // other code leaves both maps untouched.
        if (response != null && response.code() == UtilVariables.apiResponseSuccessCode) {
            val responseBody = response.body() as MerchantCategory
            catMap.clear()
            subCatMap.clear()
            if (responseBody.success && responseBody.category_list != null) {
                // The list is turned into text and parsed again as a Gson JsonArray, so each entry
                // can be read as a JsonObject with id and name.
                categoryJsonArray = JsonParser().parse(responseBody.category_list.toString()).asJsonArray
                for (index in 0 until categoryJsonArray.size()) {

                    val eachCategoryObject = categoryJsonArray[index].asJsonObject
                    val categoryId = eachCategoryObject.get("id").asString
                    val categoryName = eachCategoryObject.get("name").asString

                    // The id arrives as a string and is converted with toInt; a non-numeric id
                    // throws NumberFormatException. For example, entry 0 {"id":"7","name":"Food"}
                    // becomes catMap[0] = SpinnerData(7, "Food").
                    catMap.put(index, SpinnerData(categoryId.toInt(), categoryName))
                }
            } else {

                showSnackBar("Categories are not available")
            }
        }
        // Runs on success, failure and null alike, so the choice fields become tappable either
        // way.
        getSpinnerAdapter()
    }

    private fun countryAPIResponse(response: Response<CountryList>?) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)

        if (response != null && response.code() == UtilVariables.apiResponseSuccessCode) {
            val responseBody = response.body() as CountryList
            // States and cities depend on the chosen country, so clearing countries also clears
            // both dependent lists.
            countryMap.clear()
            stateMap.clear()
            cityMap.clear()
            if (responseBody.success && responseBody.countries != null) {
                countryJsonArray = JsonParser().parse(responseBody.countries.toString()).asJsonArray
                for (index in 0 until countryJsonArray.size()) {

                    val eachCountryObject = countryJsonArray[index].asJsonObject
                    val countryId = eachCountryObject.get("id").asString
                    val countryName = eachCountryObject.get("name").asString

                    countryMap.put(index, SpinnerData(countryId.toInt(), countryName))
                }
                // The raw country array is stored as JSON text under the key CountryData.
                saveDataToSharedPreference("CountryData", countryJsonArray)
            } else {

                showSnackBar("Countries are not available")
            }
        }
        getSpinnerAdapter()
    }

    /**
     * Save data to shared preference
     */
    private fun saveDataToSharedPreference(serverDataKey: String, localData: JsonArray) {
        // apply() writes the edit to disk in the background and does not report failure.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context).edit()

        prefs.putString(serverDataKey, Gson().toJson(localData))


        prefs.apply()
    }


    /**
     * Spinner data
     */
    private fun splitSpinnerMap(mapData: SparseArray<SpinnerData>): Pair<ArrayList<Int>, ArrayList<String>> {
        val listIds = ArrayList<Int>()
        val listNames = ArrayList<String>()
        if (mapData.size() > 0) {
            for (index in 0 until mapData.size()) {
                val spinnerData = mapData.get(mapData.keyAt(index))
                listIds.add(spinnerData.id)
                listNames.add(spinnerData.name)
            }
        }
        return Pair(listIds, listNames)
    }


    /**
     * Image section
     */

    private fun takePhotoFromCamera() {
        // No output file is set, so the camera app returns a small bitmap in the result extras
        // under "data".
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(intent, cameraIResult)
    }

    private fun choosePhotoFromGallery() {
        // Picks from external image storage; the chosen item's content URI comes back as the
        // result's data.
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(galleryIntent, galleryIResult)
    }

    /**
     * resultCode is not checked; only a non-null data intent is processed. For both sources the
     * order is: decode the bitmap, build the data URL, show the preview, then change the prompt
     * text.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        var containtUri: Uri

        if (requestCode == galleryIResult) {
            if (data != null) {
                containtUri = data.data
                try {
                    // Loads the full image from the content URI; an unreadable URI ends in the
                    // IOException branch and a Failed toast.
                    val bitmap = MediaStore.Images.Media.getBitmap(context?.contentResolver, containtUri)
                    getBlobImage(bitmap, containtUri)

                    view!!.findViewById<ImageView>(R.id.iv_mprofile).setImageBitmap(bitmap)
                    val tvImageViewText = view!!.findViewById<TextView>(R.id.tv_image_text)

                    tvImageViewText.text = getString(R.string.merchant_change_upload_image)

                } catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(context, "Failed!", Toast.LENGTH_SHORT).show()
                }

            }

        } else if (requestCode == cameraIResult) {
            if (data != null) {

                try {

                    // Reads the thumbnail bitmap the camera app put in the "data" extra.
                    val bitmap = data.extras?.get("data") as Bitmap

                    view!!.findViewById<ImageView>(R.id.iv_mprofile).setImageBitmap(bitmap)


                    val bytes = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
                    // Saves the photo to the device gallery. The returned content URI string is
                    // parsed, so the extension lookup in getBlobImage can query it like a gallery
                    // pick.
                    val path = MediaStore.Images.Media.insertImage(context?.contentResolver, bitmap, "Title", null)


                    containtUri = Uri.parse(path)

                    val tvImageViewText = view!!.findViewById<TextView>(R.id.tv_image_text)

                    tvImageViewText.text = getString(R.string.merchant_change_upload_image)
                    getBlobImage(bitmap, containtUri)
                    Toast.makeText(context, "Image Saved!", Toast.LENGTH_SHORT).show()
                } catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(context, "Failed!", Toast.LENGTH_SHORT).show()
                }

            }
        }


    }

    /**
     * The bitmap is always compressed as JPEG at quality 100, whatever the source format.
     * Base64.DEFAULT wraps the output with line breaks. For a file ending in .png, the result
     * reads "data:image/png;base64," followed by the encoded bytes.
     */
    private fun getBlobImage(bitmap: Bitmap, containtUri: Uri) {

        // compress the bitmap to JPEG bytes
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        val byteArray = stream.toByteArray()

        val blobImage = Base64.encodeToString(byteArray, Base64.DEFAULT)

        // convert to base64 data url
        val base64Url = "data:image/" + File(getRealPathFromURI(containtUri)) + ";base64," + blobImage

        imageBlobPath = base64Url //base64 image url sent to server as file path

    }

    /**
     * Returns only the text after the last dot, not a full path. For
     * "/storage/emulated/0/DCIM/IMG_1.jpg" it returns "jpg". If there is no dot, lastIndexOf gives
     * -1 and the index becomes 0, so the whole string is returned.
     */
    private fun getRealPathFromURI(contentURI: Uri): String {
        val result: String

        val cursor: Cursor? = context?.contentResolver?.query(contentURI, null, null, null, null)
        if (cursor == null) {
            // When the resolver cannot query the URI, the extension is taken from the URI's own
            // path.
            val path = contentURI.path!!
            val index = path.lastIndexOf(".") + 1
            result = path.substring(index)
        } else {
            // Reads the first row's DATA column, which holds the file system path of a media store
            // image.
            cursor.moveToFirst()
            val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            val filePath = cursor.getString(idx)
            cursor.close()

            val index = filePath.lastIndexOf(".") + 1
            return filePath.substring(index) //returns the file extension - e.g. png, jpg, etc
        }
        return result
    }

    /**
     * Category spinner
     */

    private fun callSubcategoryAPI(categoryId: Int) {
        context?.let {
            if (!UtilClasses.isNetworkAvailable(it)) {
                UtilClasses.showSnackbar(it, inflateView, getString(R.string.noNetworkErrorMsg), getString(R.string.retryMsg)) {
                }
                return
            } else {
                progressDialog.show()
                val apiToken = PreferenceManager.getDefaultSharedPreferences(it).getString("AccessToken", null)

                if (apiToken == null) {
                    return
                }
                /**
                 * Call api class
                 */

                val apiCall = OtherAPICalls().getAPIService().getMerchantSubcategory(apiToken, categoryId)

                try {

                    apiCall.enqueue(object : Callback<MerchantSubcategory> {
                        override fun onFailure(call: Call<MerchantSubcategory>?, t: Throwable?) {
                            Log.d("onFailure", t.toString())
                            // Failure only dismisses the dialog; subCatMap keeps whatever it held.
                            UtilClasses.dismissCustomProgressDialog(progressDialog)
                        }

                        override fun onResponse(call: Call<MerchantSubcategory>?, response: Response<MerchantSubcategory>?) {

                            Log.d("onResponse", response.toString())
                            subCategoryAPIResponse(response)
                        }
                    })
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * When offline, the retry action only reattaches the field listeners. Tapping the state field
     * with an empty list then calls this method again through showStateAlertDialog.
     */
    private fun callStateAPI(countryId: Int) {
        context?.let {
            if (!UtilClasses.isNetworkAvailable(it)) {
                UtilClasses.showSnackbar(it, inflateView, getString(R.string.noNetworkErrorMsg), getString(R.string.retryMsg)) {
                    getSpinnerAdapter()
                }
                return
            } else {
                progressDialog.show()
                val apiToken = PreferenceManager.getDefaultSharedPreferences(it).getString("AccessToken", null)

                if (apiToken == null) {
                    return
                }
                /**
                 * Call api class
                 */

                val apiCall = OtherAPICalls().getAPIService().getStateList(apiToken, countryId)

                try {

                    apiCall.enqueue(object : Callback<StateList> {
                        override fun onFailure(call: Call<StateList>?, t: Throwable?) {
                            Log.d("onFailure", t.toString())
                            UtilClasses.dismissCustomProgressDialog(progressDialog)
                        }

                        override fun onResponse(call: Call<StateList>?, response: Response<StateList>?) {
                            Log.d("onResponse", response.toString())
                            // The dialog is dismissed here because stateAPIResponse, unlike the
                            // category and country handlers, does not dismiss it itself.
                            UtilClasses.dismissCustomProgressDialog(progressDialog)
                            stateAPIResponse(response)
                        }
                    })
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * A new state list clears cityMap too, because cities belong to the previous state.
     */
    private fun stateAPIResponse(response: Response<StateList>?) {

        if (response != null && response.code() == UtilVariables.apiResponseSuccessCode) {
            val responseBody = response.body() as StateList
            stateMap.clear()
            cityMap.clear()
            if (responseBody.success && responseBody.states != null) {
                stateJsonArray = JsonParser().parse(responseBody.states.toString()).asJsonArray
                for (index in 0 until stateJsonArray.size()) {

                    val eachStateObject = stateJsonArray[index].asJsonObject
                    val stateId = eachStateObject.get("id").asString
                    val stateName = eachStateObject.get("name").asString

                    // Same shape as the category parse: string id converted to Int, keyed by
                    // position.
                    stateMap.put(index, SpinnerData(stateId.toInt(), stateName))
                }
            } else {

                showSnackBar("States are not available")
            }
        }
        getSpinnerAdapter()
    }

    /**
     * Same offline and token handling as callStateAPI. A successful reply fills cityMap through
     * cityAPIResponse.
     */
    private fun callCityAPI(stateId: Int) {
        context?.let {
            if (!UtilClasses.isNetworkAvailable(it)) {
                UtilClasses.showSnackbar(it, inflateView, getString(R.string.noNetworkErrorMsg), getString(R.string.retryMsg)) {
                    getSpinnerAdapter()
                }
                return
            } else {
                progressDialog.show()
                val apiToken = PreferenceManager.getDefaultSharedPreferences(it).getString("AccessToken", null)

                if (apiToken == null) {
                    return
                }
                /**
                 * Call api class
                 */

                val apiCall = OtherAPICalls().getAPIService().getCityList(apiToken, stateId)

                try {

                    apiCall.enqueue(object : Callback<CityList> {
                        override fun onFailure(call: Call<CityList>?, t: Throwable?) {
                            Log.d("onFailure", t.toString())
                            UtilClasses.dismissCustomProgressDialog(progressDialog)
                        }

                        override fun onResponse(call: Call<CityList>?, response: Response<CityList>?) {
                            Log.d("onResponse", response.toString())
                            UtilClasses.dismissCustomProgressDialog(progressDialog)
                            cityAPIResponse(response)
                        }
                    })
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Only cityMap is cleared, since nothing depends on the city level.
     */
    private fun cityAPIResponse(response: Response<CityList>?) {
        if (response != null && response.code() == UtilVariables.apiResponseSuccessCode) {
            val responseBody = response.body() as CityList
            cityMap.clear()
            if (responseBody.success && responseBody.cities != null) {
                cityJsonArray = JsonParser().parse(responseBody.cities.toString()).asJsonArray
                for (index in 0 until cityJsonArray.size()) {

                    val eachCityObject = cityJsonArray[index].asJsonObject
                    val cityId = eachCityObject.get("id").asString
                    val cityName = eachCityObject.get("name").asString

                    cityMap.put(index, SpinnerData(cityId.toInt(), cityName))
                }
            } else {

                showSnackBar("Cities are not available")
            }
        }
        getSpinnerAdapter()
    }

    /**
     * Unlike the state and city calls, this handler dismisses the dialog itself, because its
     * caller does not.
     */
    private fun subCategoryAPIResponse(response: Response<MerchantSubcategory>?) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)

        if (response != null && response.code() == UtilVariables.apiResponseSuccessCode) {
            val responseBody = response.body() as MerchantSubcategory
            subCatMap.clear()
            if (responseBody.success && responseBody.sub_category_list != null) {
                subCategoryJsonArray = JsonParser().parse(responseBody.sub_category_list.toString()).asJsonArray
                for (index in 0 until subCategoryJsonArray.size()) {

                    val eachSubCategoryObject = subCategoryJsonArray[index].asJsonObject
                    val subCategoryId = eachSubCategoryObject.get("id").asString
                    val subCategoryName = eachSubCategoryObject.get("name").asString

                    subCatMap.put(index, SpinnerData(subCategoryId.toInt(), subCategoryName))
                }
            } else {
                showSnackBar("Subcategories are not available")
            }
        }
        getSpinnerAdapter()
    }

    /**
     * Requires the fragment's view to exist, because it is force-unwrapped. Every message offers
     * only an OK action that does nothing more.
     */
    private fun showSnackBar(message: String) {
        context?.let {
            val snackView = view!!.findViewById<ConstraintLayout>(R.id.cl_merchant_detail)
            UtilClasses.showSnackbar(it, snackView, message, getString(android.R.string.ok)) {
            }
        }
    }

    /**
     * Only opens when categories are loaded. The subcategory text is cleared before the dialog, so
     * it is emptied even if the user then cancels.
     */
    private fun showCategoryAlertDialog(categoryData: Pair<ArrayList<Int>, ArrayList<String>>) {

        if (categoryData.second.size <= 0) {
            showSnackBar("Category is not available")
            return
        }

        /**
         * Clear subcategory text when category changed
         */
        if (inflateView.findViewById<TextInputEditText>(R.id.et_subcategory).text?.isNotEmpty() == true) {
            inflateView.findViewById<TextInputEditText>(R.id.et_subcategory).text?.clear()
        }
        UtilClasses.showSingleSelectionSpinner(context, categoryData, catSelectedMap, {

            // Copies the chosen name into the field and keeps its id, then fetches that category's
            // subcategories.
            categorySelectedId = spinnerSelectedList(catSelectedMap, inflateView.findViewById(R.id.et_category))

            callSubcategoryAPI(categorySelectedId)
        }, true)

    }

    /**
     * With an empty list, it fetches subcategories again for the current category, or for id 0 if
     * none is chosen. It then still shows the not-available message, because this call's list was
     * empty. The dialog appears on a later tap, once the response has filled subCatMap.
     */
    private fun showSubCategoryAlertDialog(listData: Pair<ArrayList<Int>, ArrayList<String>>) {

        if (listData.second.size <= 0) {
            categorySelectedId = spinnerSelectedList(catSelectedMap, inflateView.findViewById(R.id.et_category))
            callSubcategoryAPI(categorySelectedId)
        }
        if (listData.second.size > 0) {
            UtilClasses.showSingleSelectionSpinner(context, listData, subSelectedMap, {

                // Only the field text is set here. The chosen subcategory ids are read from
                // subSelectedMap when the details are saved.
                spinnerSelectedList(subSelectedMap, inflateView.findViewById(R.id.et_subcategory))

            }, false)
        } else {
            showSnackBar("Subcategory is not available")
        }
    }

    /**
     * Opening the country dialog empties the state and city texts and resets their selections
     * before anything is picked, so old choices cannot pair with a new country.
     */
    private fun showCountryAlertDialog(countryData: Pair<ArrayList<Int>, ArrayList<String>>) {

        if (countryData.second.size <= 0) {
            showSnackBar("Country is not available")
            return
        }

        /**
         * Clear state and city text when country changed
         */
        if (inflateView.findViewById<TextInputEditText>(R.id.et_state).text?.isNotEmpty() == true) {
            inflateView.findViewById<TextInputEditText>(R.id.et_state).text?.clear()
        }

        if (inflateView.findViewById<TextInputEditText>(R.id.et_city).text?.isNotEmpty() == true) {
            inflateView.findViewById<TextInputEditText>(R.id.et_city).text?.clear()
        }

        stateSelectedMap = SparseArray()
        citySelectedMap = SparseArray()

        UtilClasses.showSingleSelectionSpinner(context, countryData, countrySelectedMap, {

            countrySelectedId = spinnerSelectedList(countrySelectedMap, inflateView.findViewById(R.id.et_country))

            // A new country triggers a state request, and its reply clears both the state and city
            // maps.
            callStateAPI(countrySelectedId)
        }, true)

    }

    /**
     * Mirrors the subcategory dialog. An empty list refetches states for the current country, and
     * a shown list clears the city text first.
     */
    private fun showStateAlertDialog(listData: Pair<ArrayList<Int>, ArrayList<String>>) {


        if (listData.second.size <= 0) {
            countrySelectedId = spinnerSelectedList(countrySelectedMap, inflateView.findViewById(R.id.et_country))
            callStateAPI(countrySelectedId)
        }

        if (inflateView.findViewById<TextInputEditText>(R.id.et_city).text?.isNotEmpty() == true) {
            inflateView.findViewById<TextInputEditText>(R.id.et_city).text?.clear()
        }

        if (listData.second.size > 0) {
            UtilClasses.showSingleSelectionSpinner(context, listData, stateSelectedMap, {

                stateSelectedId = spinnerSelectedList(stateSelectedMap, inflateView.findViewById(R.id.et_state))

                // Choosing a state sets its id and requests that state's cities.
                callCityAPI(stateSelectedId)

            }, true)
        } else {
            showSnackBar("State list is not available")
        }
    }

    /**
     * With no cities loaded, a refetch happens only if a state has been picked; otherwise the user
     * is told to pick a state first.
     */
    private fun showCityAlertDialog(listData: Pair<ArrayList<Int>, ArrayList<String>>) {

        if (listData.second.size <= 0) {

            if (stateSelectedMap.size() > 0) {
                stateSelectedId = spinnerSelectedList(stateSelectedMap, inflateView.findViewById(R.id.et_state))
                callCityAPI(stateSelectedId)
            } else {
                showSnackBar("Select state first")
            }

        }
        if (listData.second.size > 0) {
            UtilClasses.showSingleSelectionSpinner(context, listData, citySelectedMap, {

                citySelectedId = spinnerSelectedList(citySelectedMap, inflateView.findViewById(R.id.et_city))

            }, true)
        } else {
            showSnackBar("City list is not available")
        }
    }

    /**
     * Returns the id of the first selected entry and writes the names into the field. The list's
     * toString gives "[Food]"; the regex strips opening and closing brackets (Unicode Ps and Pe),
     * leaving "Food". An empty map returns 0 and leaves the text unchanged.
     */
    private fun spinnerSelectedList(selectedMap: SparseArray<SpinnerData>, editText: TextInputEditText): Int {
        if (selectedMap.size() > 0) {
            val selectedId = splitSpinnerMap(selectedMap).first[0]
            val string = splitSpinnerMap(selectedMap).second.toString()
            val removeRegex = Regex("[\\p{Ps}\\p{Pe}]")
            editText.setText(removeRegex.replace(string, ""))

            return selectedId
        } else {
            return 0
        }
    }

    /**
     * Validate merchant detail fields
     */

    private fun validation(): Boolean {

        val validations = InputValidations(context!!)

        val nameField = validations.inputEditNameTextField(view!!.findViewById(R.id.et_store_name),
                view!!.findViewById(R.id.input_store_name), "Enter store name")

        val merchantNameField = validations.inputEditMerchantNameTextField(view!!.findViewById(R.id.et_mname),
                view!!.findViewById(R.id.input_mname), "Enter merchant name")

        val categoryField = validations.inputEditTextEmptyField(view!!.findViewById(R.id.et_category),
                view!!.findViewById(R.id.input_category), getString(R.string.merchant_category_hint).toLowerCase())

        val subCategoryField = validations.inputEditTextEmptyField(view!!.findViewById(R.id.et_subcategory),
                view!!.findViewById(R.id.input_subcategory), getString(R.string.merchant_subcategory_hint).toLowerCase())

        val contactField = validations.inputEditTextStoreContact(view!!.findViewById(R.id.et_mcontact),
                view!!.findViewById(R.id.input_mcontact))

        val addressField = validations.inputEditTextAddress(view!!.findViewById(R.id.et_maddress),
                view!!.findViewById(R.id.input_maddress))

        val countryField = validations.inputEditTextEmptyField(view!!.findViewById(R.id.et_country),
                view!!.findViewById(R.id.input_country), getString(R.string.merchant_country_hint).toLowerCase())

        val stateField = validations.inputEditTextEmptyField(view!!.findViewById(R.id.et_state),
                view!!.findViewById(R.id.input_state), getString(R.string.merchant_state_hint).toLowerCase())

        val cityField = validations.inputEditTextEmptyField(view!!.findViewById(R.id.et_city),
                view!!.findViewById(R.id.input_city), getString(R.string.merchant_city_hint).toLowerCase())

        val zipField = validations.inputEditZipEmptyField(view!!.findViewById(R.id.et_zip),
                view!!.findViewById(R.id.input_zip), getString(R.string.merchant_zip_hint).toLowerCase())


        // The image is checked separately and reported by snackbar, since it has no input layout
        // to hold an error.
        var image = false
        if (imageBlobPath.isEmpty()) {
            showSnackBar("Upload image ")
        } else {
            image = true
        }
        return nameField && merchantNameField && categoryField && subCategoryField && contactField && addressField && zipField && countryField && stateField && cityField && image
    }

    /**
     * Text change listener
     */
    override fun afterTextChanged(p0: Editable?) {
    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    }

    /**
     * Any edit in any watched field re-enables the floating hints on these six layouts.
     */
    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        view!!.findViewById<TextInputLayout>(R.id.input_store_name).isHintEnabled = true
        view!!.findViewById<TextInputLayout>(R.id.input_mname).isHintEnabled = true
        view!!.findViewById<TextInputLayout>(R.id.input_subcategory).isHintEnabled = true
        view!!.findViewById<TextInputLayout>(R.id.input_mcontact).isHintEnabled = true
        view!!.findViewById<TextInputLayout>(R.id.input_maddress).isHintEnabled = true
        view!!.findViewById<TextInputLayout>(R.id.input_mweb).isHintEnabled = true
    }

    /**
     * Saving merchant detail to shared preference
     */

    private fun saveMerchantDetails() {
        if (validation()) {

            // All ids in subSelectedMap are collected and stored as the JSON array
            // representative_id.
            val selectedSubcategory = splitSpinnerMap(subSelectedMap).first.toTypedArray()

            val addNewMerchant = JsonObject()
            addNewMerchant.addProperty("store_name", view!!.findViewById<TextInputEditText>(R.id.et_store_name).text.toString().trim())
            addNewMerchant.addProperty("name", view!!.findViewById<TextInputEditText>(R.id.et_mname).text.toString().trim())
            addNewMerchant.addProperty("category_id", categorySelectedId)
            val jsonArray = Gson().toJsonTree(selectedSubcategory)
            addNewMerchant.add("representative_id", jsonArray.asJsonArray)
            addNewMerchant.addProperty("phone_number", view!!.findViewById<TextInputEditText>(R.id.et_mcontact).text.toString())
            addNewMerchant.addProperty("address", view!!.findViewById<TextInputEditText>(R.id.et_maddress).text.toString())
            addNewMerchant.addProperty("country", countrySelectedId)
            addNewMerchant.addProperty("state", stateSelectedId)
            addNewMerchant.addProperty("city", citySelectedId)
            addNewMerchant.addProperty("zip", view!!.findViewById<TextInputEditText>(R.id.et_zip).text.toString())
            // The website is optional; the key is left out entirely when the field is empty.
            if (view!!.findViewById<TextInputEditText>(R.id.et_mweb).text?.isNotEmpty() == true) {
                addNewMerchant.addProperty("website_url", view!!.findViewById<TextInputEditText>(R.id.et_mweb).text.toString())
            }
            // Gson().toJson wraps the data URL as a JSON string literal, quotes included, before
            // it is added as the property value.
            addNewMerchant.addProperty("image", Gson().toJson(imageBlobPath))

            val prefs = PreferenceManager.getDefaultSharedPreferences(context).edit()
            prefs.putString(UtilVariables.spMerchantDetailKey, addNewMerchant.toString()).apply()

            UtilClasses.dismissCustomProgressDialog(progressDialog)

            //assign current step
            AddMerchantActivity.currentStep = 1
            val stepView = activity?.findViewById<StepView>(R.id.stepView)
            stepView?.go(AddMerchantActivity.currentStep, true)

            //load next screen steps
            fragmentManager?.beginTransaction()?.replace(R.id.frame_add_new_merchant,
                    BusinessDetailsFragment())?.addToBackStack(null)?.commit()
        }
    }

    /**
     * Upload merchant image
     */

    private fun uploadImage() {
        if (validation()) {

            val accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("AccessToken",
                    context?.getString(R.string.empty))

            val email = PreferenceManager.getDefaultSharedPreferences(context).getString("merchantEmailKey",
                    context?.getString(R.string.empty))

            val merchantImage = JsonObject()
            merchantImage.addProperty("accessToken", accessToken)
            merchantImage.addProperty("email", email)
            merchantImage.addProperty("type", "photo")
            merchantImage.addProperty("image", imageBlobPath)

            context?.let {
                // A fresh dialog replaces the stored one, so the callbacks below dismiss this new
                // instance.
                progressDialog = UtilClasses.showCustomProgressDialog(it)
                progressDialog.show()
            }

            try {

                // The request runs on the IO scheduler and results are delivered on the main
                // thread, which lets the callbacks update views.
                OtherAPICalls().getAPIService().uploadFiles(merchantImage)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                { response ->

                                    UtilClasses.dismissCustomProgressDialog(progressDialog)
                                    // The JSON "success" flag decides the outcome. On false, the
                                    // server's error_msg is shown and the image prompt switches to
                                    // its error text.
                                    val status = response["success"]
                                    if (status.asBoolean) {
                                        uploadImageSuccessResponse(response)
                                    } else {
                                        context?.let {
                                            view!!.findViewById<TextView>(R.id.tv_image_text)?.text = getString(R.string.merchant_upload_image_error_text)
                                            UtilClasses.showFailureAlertDialog(it, "Error!!", response["error_msg"].asString)
                                        }
                                    }
                                },
                                { throwable ->
                                    UtilClasses.dismissCustomProgressDialog(progressDialog)
                                    // A transport or parsing error shows a generic internal-error
                                    // alert and the same error prompt.
                                    context?.let {
                                        view!!.findViewById<TextView>(R.id.tv_image_text)?.text = getString(R.string.merchant_upload_image_error_text)
                                        UtilClasses.showFailureAlertDialog(it, "Error!!", getString(R.string.internalErrorMsg))
                                    }
                                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Stores the returned path, quoted as a JSON string, under "photo", then continues to
     * saveMerchantDetails.
     */
    private fun uploadImageSuccessResponse(response: JsonObject) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context).edit()
        prefs.putString("photo", Gson().toJson(response.get("path").asString)).apply()

        Log.d("Photo response", response.get("path").asString)

        saveMerchantDetails()
    }
}
