/*
 * Collects a merchant's business details for one step of a multi-step form: names, contact data,
 * an address with linked country, state and city pickers, a registration image, and whether the
 * business has other locations. The country list is read from a JSON string cached in shared
 * preferences. Choosing a country requests its states, and choosing a state requests its cities;
 * each response refills a SparseArray keyed by position, which the field click handler turns into
 * matching id and name lists for the picker. The image comes from the gallery or the camera and is
 * kept as a base64 data URI. Next validates every field and uploads the image; only after a
 * successful upload are the details validated again, stored as JSON in preferences, and the work
 * details step shown.
 */
package net.ralnovio.viemax.fragments

import android.content.Intent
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
import android.widget.RadioGroup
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
import net.ralnovio.viemax.dataClasses.SpinnerData
import net.ralnovio.viemax.dataClasses.StateList
import net.ralnovio.viemax.utils.UtilClasses
import net.ralnovio.viemax.utils.UtilVariables
import net.ralnovio.viemax.validation.InputValidations

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A simple [Fragment] subclass.
 */
class BusinessDetailsFragment : Fragment(), TextWatcher, View.OnClickListener {
    /**
     * Root view kept from onCreateView. Code that runs before onCreateView returns, such as
     * getCountryData, must use this field, because Fragment.view is still null at that point.
     */
    lateinit var inflateView: View
    /**
     * Shared by the state, city and upload requests. uploadImage replaces it with a new dialog on
     * each run, so any later show or dismiss acts on that newest dialog.
     */
    private lateinit var progressDialog: AlertDialog
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, so a gallery
     * pick (1) can be told apart from a camera capture (2).
     */
    private val galleryIResult = 1
    private val cameraIResult = 2
    /**
     * Holds the chosen image as data:image/<ext>;base64,<data>. It stays empty until an image is
     * chosen, and validation fails while it is empty.
     */
    private var imageBlobPath = ""
    /**
     * 99 means no radio button has been chosen yet, and validation fails on it. The radio listener
     * sets 1 for the yes button and 0 for any other button.
     */
    private var locationId = 99
    /**
     * Last parsed list for each level. The matching Map keys its entries by array position 0..n-1,
     * not by id, so the id lives only inside each SpinnerData.
     */
    private var countryJsonArray = JsonArray()
    private var countryMap = SparseArray<SpinnerData>()
    /**
     * Id of the chosen country, or 0 while none is chosen; it is sent as corporate_country. The
     * state and city ids below work the same way.
     */
    private var countrySelectedId = 0
    /**
     * Handed to the selection dialog helper and read back by spinnerSelectedList to fill the field
     * text and the selected id.
     */
    private var countrySelectedMap = SparseArray<SpinnerData>()
    private var stateJsonArray = JsonArray()
    private var stateMap = SparseArray<SpinnerData>()
    private var stateSelectedId = 0
    private var stateSelectedMap = SparseArray<SpinnerData>()
    private var cityJsonArray = JsonArray()
    private var cityMap = SparseArray<SpinnerData>()
    private var citySelectedId = 0
    private var citySelectedMap = SparseArray<SpinnerData>()


    /**
     * called on fragment view creation
     * @param inflater is a mediator for inflate view
     * @param container parent view group of the fragment
     * @param savedInstanceState is a default parameter. not used now
     * @return inflateView of inflater
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        inflateView = inflater.inflate(R.layout.fragment_business_details, container, false)
        // context!! throws unless the fragment is attached. The dialog is created here and shown
        // later by each request.
        progressDialog = UtilClasses.showCustomProgressDialog(context!!)
        // setup other stuffs
        initializeVariables()
        return inflateView
    }

    /**
     * initialize necessary variables. Also initialize event code
     */
    private fun initializeVariables() {
        // Runs first, so the country list is loaded and the three address fields have their click
        // listeners before the user can tap anything.
        getCountryData()
        // The gallery/camera chooser opens only when write-storage permission is held. Otherwise a
        // snackbar offers an Allow action that opens the settings page through callPermission.
        inflateView.findViewById<LinearLayout>(R.id.ll_imageUpload).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (UtilClasses().checkWriteExternalPermission(context!!)) {
                    showImageChooser()
                } else {
                    UtilClasses.showSnackbar(
                            context!!,
                            this@BusinessDetailsFragment.view!!.findViewById<ConstraintLayout>(R.id.cl_business_detail),
                            getString(R.string.permissionErrorMsg),
                            getString(R.string.allowMsg),
                            this@BusinessDetailsFragment::callPermission
                    )
                }
            }
        })

        // Next starts the chain uploadImage, then uploadImageSuccessResponse, then
        // saveBusinessDetails, so the details are stored only after the upload reports success.
        inflateView.findViewById<Button>(R.id.btn_next).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                uploadImage()
            }
        })

        inflateView.findViewById<RadioGroup>(R.id.radioLocationGroup).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // when on R.id.radioYes compares it against checkedId. The yes button gives 1 and
                // any other checked id gives 0, and either value replaces the 99 sentinel.
                locationId = when (R.id.radioYes) {
                    checkedId -> 1
                    else -> 0
                }
            }
        })
    }

    /**
     * Call setting page if not granted permission
     */
    internal fun callPermission() {
        // Passed as a function reference to the snackbar's Allow action when storage permission is
        // missing.
        UtilClasses().openPermissionSettings(context)
    }

    /**
     * Makes this fragment the click listener of the three address fields. It is called again after
     * each state or city response, and each call replaces the earlier listener on the same view.
     */
    private fun getSpinnerAdapter() {
        inflateView.findViewById<TextInputEditText>(R.id.et_bCountry).setOnClickListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_bState).setOnClickListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_bCity).setOnClickListener(this)

    }

    /**
     * Each address field opens its picker with a fresh id and name snapshot of the current list.
     * Clicks from any other view id are ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.et_bCountry -> {
                showCountryAlertDialog(splitSpinnerMap(countryMap))
            }

            R.id.et_bState -> {
                showStateAlertDialog(splitSpinnerMap(stateMap))
            }

            R.id.et_bCity -> {
                showCityAlertDialog(splitSpinnerMap(cityMap))
            }
        }
    }

    /**
     * An empty country list, for example when nothing is cached, only shows a snackbar. Otherwise
     * the state and city text and their selection maps are cleared first, so choices made under
     * the previous country are removed from the fields and from the maps.
     */
    private fun showCountryAlertDialog(countryData: Pair<ArrayList<Int>, ArrayList<String>?>) {
        if (countryData.second!!.size > 0) {
            if (inflateView.findViewById<TextInputEditText>(R.id.et_bState).text != null &&
                    inflateView.findViewById<TextInputEditText>(R.id.et_bState).text!!.length > 0)
                inflateView.findViewById<TextInputEditText>(R.id.et_bState).text!!.clear()

            if (inflateView.findViewById<TextInputEditText>(R.id.et_bCity).text != null &&
                    inflateView.findViewById<TextInputEditText>(R.id.et_bCity).text!!.length > 0)
                inflateView.findViewById<TextInputEditText>(R.id.et_bCity).text!!.clear()

            stateSelectedMap = SparseArray()
            citySelectedMap = SparseArray()

            // After a choice, the callback writes the country name into the field, keeps its id,
            // and requests that country's states. The state list refills when the response
            // arrives.
            UtilClasses.showSingleSelectionSpinner(context, countryData, countrySelectedMap, {
                countrySelectedId = inflateView.findViewById<TextInputEditText>(R.id.et_bCountry)
                        .spinnerSelectedList(countrySelectedMap)
                callStateAPI(countrySelectedId)
            }, true)
        } else {
            showSnackBar("Country is not available")
        }
    }


    /**
     * An empty state list, for example when the field is tapped before the state response has
     * arrived, starts a new request for the current country. If no country is chosen,
     * spinnerSelectedList returns 0, so states are requested for id 0. The "not available"
     * snackbar below is still shown, and the user taps again once stateMap has filled.
     */
    private fun showStateAlertDialog(listData: Pair<ArrayList<Int>, ArrayList<String>?>) {
        if (listData.second!!.size <= 0) {
            countrySelectedId = inflateView.findViewById<TextInputEditText>(R.id.et_bCountry)
                    .spinnerSelectedList(countrySelectedMap)
            callStateAPI(countrySelectedId)
        }

        // City text is cleared on every tap of the state field, before the dialog opens, even if
        // the user then closes it without a new choice.
        if (inflateView.findViewById<TextInputEditText>(R.id.et_bCity).text != null &&
                inflateView.findViewById<TextInputEditText>(R.id.et_bCity).text!!.length > 0)
            inflateView.findViewById<TextInputEditText>(R.id.et_bCity).text!!.clear()

        if (listData.second!!.size > 0) {
            UtilClasses.showSingleSelectionSpinner(context, listData, stateSelectedMap, {
                stateSelectedId = inflateView.findViewById<TextInputEditText>(R.id.et_bState)
                        .spinnerSelectedList(stateSelectedMap)
                callCityAPI(stateSelectedId)
            }, true)
        } else {
            showSnackBar("State list is not available")
        }
    }

    /**
     * Works like the state picker, except that a new city request is made only when a state is
     * recorded in stateSelectedMap; otherwise the user is asked to select a state. In both empty
     * cases the "City list is not available" snackbar is also requested.
     */
    private fun showCityAlertDialog(listData: Pair<ArrayList<Int>, ArrayList<String>?>) {

        if (listData.second!!.size <= 0) {
            if (stateSelectedMap.size() > 0) {
                stateSelectedId = inflateView.findViewById<TextInputEditText>(R.id.et_bState)
                        .spinnerSelectedList(stateSelectedMap)
                callCityAPI(stateSelectedId)
            } else {
                showSnackBar("Select state first")
            }
        }

        if (listData.second!!.size > 0) {
            UtilClasses.showSingleSelectionSpinner(context, listData, citySelectedMap, {
                citySelectedId = inflateView.findViewById<TextInputEditText>(R.id.et_bCity)
                        .spinnerSelectedList(citySelectedMap)
            }, true)
        } else {
            showSnackBar("City list is not available")
        }
    }


    /**
     * Writes the chosen names into the field and returns the first chosen id. When nothing is
     * chosen it returns 0 and leaves the text unchanged. Example: names [Alpha] give the text
     * "[Alpha]", and the regex removes every opening and closing bracket-like character, leaving
     * "Alpha"; a name such as "Alpha (B)" becomes "Alpha B".
     */
    private fun TextInputEditText.spinnerSelectedList(selectedMap: SparseArray<SpinnerData>): Int {
        var selectedId = 0
        if (selectedMap.size() > 0) {
            setText(
                    splitSpinnerMap(selectedMap).second
                            .toString()
                            .replace("[\\p{Ps}\\p{Pe}]".toRegex(), "")
            )
            selectedId = splitSpinnerMap(selectedMap).first[0]
        }
        return selectedId
    }

    /**
     * Show image choosing options
     */
    private fun showImageChooser() {
        // The item order matters: index 0 opens the gallery and index 1 opens the camera, matching
        // the when below.
        val pictureDialog = android.app.AlertDialog.Builder(context)
        pictureDialog.setTitle("Choose image from")
        val pictureDialogItem = arrayOf("Select photo from gallery", "Capture photo from camera")
        pictureDialog.setItems(pictureDialogItem) { dialog, which ->
            when (which) {
                0 -> choosePhotoFromGallery()
                1 -> takePhotoFromCamera()
            }
        }
        pictureDialog.show()
    }

    private fun takePhotoFromCamera() {
        // With no output URI extra, the camera app returns only a small bitmap under the "data"
        // extra, which onActivityResult reads.
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(cameraIntent, cameraIResult)
    }

    private fun choosePhotoFromGallery() {
        // Picks from external image storage; the chosen content URI comes back in data.data.
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(galleryIntent, galleryIResult)
    }

    // get image from gallery or camera
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not checked. The gallery branch does nothing when data is null, and the
        // camera branch needs non-null extras.
        if (requestCode == galleryIResult) {
            if (data != null) {
                val contentURI = data.data
                try {
                    // Loads the full-size image from the URI. getBlobImage then encodes it and
                    // reads the same URI for the extension, before the preview and label are
                    // updated. An IOException shows a toast and leaves the earlier image and blob
                    // in place.
                    val bitmap = MediaStore.Images.Media.getBitmap(context?.contentResolver, contentURI)
                    getBlobImage(bitmap, contentURI)
                    view!!.findViewById<ImageView>(R.id.iv_pdf).setImageBitmap(bitmap)
                    val textView = view!!.findViewById<TextView>(R.id.tv_image_text)
                    textView.text = getString(R.string.merchant_change_upload_image)
                } catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(context, "Failed! to upload image", Toast.LENGTH_SHORT).show()
                }
            }
        } else if (requestCode == cameraIResult && data?.extras != null) {
            try {
                // Reads the thumbnail bitmap the camera app placed under the "data" extra.
                val thumbnail: Bitmap = data!!.extras!!.get("data") as Bitmap
                view!!.findViewById<ImageView>(R.id.iv_pdf).setImageBitmap(thumbnail)
                val bytes = ByteArrayOutputStream()
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
                // Saves the thumbnail to the media store so that there is a content URI for
                // getBlobImage to read an extension from.
                val path = Uri.parse(MediaStore.Images.Media.insertImage(context?.contentResolver, thumbnail, "Title", null))
                val textView = view!!.findViewById<TextView>(R.id.tv_image_text)
                textView.text = getString(R.string.merchant_change_upload_image)
                getBlobImage(thumbnail, path)
                Toast.makeText(context, "Image Saved!", Toast.LENGTH_SHORT).show()
            } catch (e: IOException) {
                e.printStackTrace()
                Toast.makeText(context, "Failed! to upload image", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * get image base 64 blob path
     * @param image obtain image for conversion
     * @param containtUri image uri used to obtain the file extension
     */
    private fun getBlobImage(image: Bitmap, containtUri: Uri?) {
        // The bytes are re-encoded as JPEG at quality 100 whatever the source was, and
        // Base64.DEFAULT inserts line breaks into the text. The extension from getRealPathFromURI
        // names the type; for example, a path ending .png yields data:image/png;base64, followed
        // by the data.
        val bytes = ByteArrayOutputStream()
        image.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val encoded = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)
        val extension = File(getRealPathFromURI(containtUri)).toString()
        imageBlobPath = "data:image/$extension;base64,$encoded"
    }

    /**
     * obtain image file extension
     * @param contentURI image uri
     */
    private fun getRealPathFromURI(contentURI: Uri?): String {
        // Reads the file path from the DATA column of the first row, or uses the URI's own path
        // when the query returns no cursor, then returns the text after the last dot. Example:
        // /x/IMG_1.jpg gives jpg. A path with no dot returns the whole path, because lastIndexOf
        // gives -1 and substring(0) keeps everything.
        val result: String

        val cursor = context?.contentResolver?.query(contentURI, null, null, null, null)
        if (cursor == null) {
            result = contentURI?.path!!
            return result.substring(result.lastIndexOf(".") + 1)
        } else {
            cursor.moveToFirst()
            val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            result = cursor.getString(idx)
            cursor.close()
            return result.substring(result.lastIndexOf(".") + 1)
        }
    }


    /**
     * Split hash map and takes id and name and create a list
     * @param mapData hash map containing required data
     */
    private fun splitSpinnerMap(mapData: SparseArray<SpinnerData>):
            Pair<ArrayList<Int>, ArrayList<String>?> {
        // SparseArray iterates in ascending key order, and the list builders use keys 0..n-1. Both
        // lists therefore follow the original JSON order, and index i of the id list matches index
        // i of the name list. An empty map gives two empty lists, which the pickers treat as "not
        // available".
        val listId = ArrayList<Int>()
        val listName = ArrayList<String>()
        for (i in 0 until mapData.size()) {
            val data = mapData.valueAt(i)
            listId.add(data.id)
            listName.add(data.name)
        }
        return Pair(listId, listName)
    }

    /**
     * Load country data saved in the shared preference and reset state and city selections
     */
    private fun getCountryData() {
        // The country list is read from the cache under "CountryData" rather than fetched. When
        // the stored text is empty, countryMap stays cleared and a tap on the country field shows
        // "Country is not available".
        val contryStr = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("CountryData", getString(R.string.empty))!!

        // Clears the state and city text, all three lists, and the state and city selections.
        // countrySelectedMap and the selected ids keep their values.
        if (inflateView.findViewById<TextInputEditText>(R.id.et_bState).text != null &&
                inflateView.findViewById<TextInputEditText>(R.id.et_bState).text!!.length > 0)
            inflateView.findViewById<TextInputEditText>(R.id.et_bState).text!!.clear()

        if (inflateView.findViewById<TextInputEditText>(R.id.et_bCity).text != null &&
                inflateView.findViewById<TextInputEditText>(R.id.et_bCity).text!!.length > 0)
            inflateView.findViewById<TextInputEditText>(R.id.et_bCity).text!!.clear()

        countryMap.clear()
        stateMap.clear()
        cityMap.clear()

        stateSelectedMap = SparseArray()
        citySelectedMap = SparseArray()

        if (contryStr.isNotEmpty()) {
            // The cached text is parsed as a JSON array of objects with id and name, then keyed by
            // position.
            countryJsonArray = Gson().fromJson(contryStr, JsonArray::class.java)
            countryMap = convertArrayToSparse(countryJsonArray)
        }
        // Binds the address field listeners, which read these lists when a field is tapped.
        getSpinnerAdapter()
    }

    /**
     * convert given json array to a sparse array
     * @param strJsonArray data to convert
     */
    private fun convertArrayToSparse(strJsonArray: JsonArray): SparseArray<SpinnerData> {
        // Example: [{"id":"7","name":"A"},{"id":3,"name":"B"}] gives key 0 with (7, A) and key 1
        // with (3, B). asString accepts both string and number ids before toInt.
        val sparseArrray = SparseArray<SpinnerData>()
        for (i in 0 until strJsonArray.size()) {
            val jsonObject = strJsonArray.get(i).asJsonObject
            // Every entry must have "id" and "name". A missing key throws on !!, and a non-numeric
            // id throws in toInt.
            // The key is the position in the JSON array, not the id. The id is kept inside
            // SpinnerData. Keys 0..n-1 make splitSpinnerMap return entries in array order.
            sparseArrray.put(i, SpinnerData(jsonObject["id"]!!.asString.toInt(), jsonObject["name"]!!.asString))
        }
        return sparseArrray
    }

    /**
     * Request the state list of the given country asynchronously
     */
    private fun callStateAPI(countryId: Int) {
        // Does nothing once the fragment is detached. Without a network, a snackbar offers Retry,
        // which calls this method again with the same countryId. With a network, the progress
        // dialog is shown and the request runs in the background.
        if (context != null) {
            if (!UtilClasses.isNetworkAvailable(context!!)) {
                UtilClasses.showSnackbar(
                        context!!,
                        inflateView,
                        getString(R.string.noNetworkErrorMsg),
                        getString(R.string.retryMsg),
                        { callStateAPI(countryId) }
                )
            } else {
                progressDialog.show()
                // The access token stored in preferences goes with every state request.
                val accessToken = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("AccessToken", getString(R.string.empty))
                val regiCall = OtherAPICalls().getAPIService().getStateList(accessToken, countryId)
                try {
                    // On Android, Retrofit delivers these callbacks on the main thread, so they
                    // may update views. A failure only logs and hides the dialog, leaving the old
                    // state list in place.
                    regiCall.enqueue(object : Callback<StateList> {
                        override fun onFailure(call: Call<StateList>?, t: Throwable?) {
                            Log.d("onFailure", t.toString())
                            UtilClasses.dismissCustomProgressDialog(progressDialog)
                        }

                        override fun onResponse(
                                call: Call<StateList>?,
                                response: Response<StateList>?
                        ) {
                            Log.d("onResponse", response.toString())
                            stateAPIResponse(response)
                        }
                    })
                } catch (e: Exception) {
                    // Catches exceptions thrown while enqueueing; errors after that arrive in
                    // onFailure.
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Fill the state list from the response
     * @param response response of the state list api call
     */
    private fun stateAPIResponse(response: Response<StateList>?) {
        // Dismisses first, so the dialog closes on every response. Only the success code changes
        // the lists; any other code leaves them as they are and shows nothing. A body with success
        // false or no states empties both the state and city lists and reports it.
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        if (response?.code() == UtilVariables.apiResponseSuccessCode) {
            val stateList = response.body()!!
            stateMap.clear()
            cityMap.clear()
            if (stateList.success && stateList.states != null) {
                // states is turned into text and parsed again, so the loop reads plain JSON
                // objects that must carry id and name. They are keyed 0..n-1 like the country
                // list.
                stateJsonArray = JsonParser().parse(stateList.states.toString()).asJsonArray
                for (i in 0 until stateJsonArray.size()) {
                    val jsonObject = stateJsonArray[i].asJsonObject
                    stateMap.put(i, SpinnerData(jsonObject["id"]!!.asString.toInt(), jsonObject["name"]!!.asString))
                }
            } else {
                showSnackBar("States are not available")
            }
        }
        // Rebinds the field click listeners after every response.
        getSpinnerAdapter()
    }

    /**
     * Request the city list of the given state asynchronously
     */
    private fun callCityAPI(stateId: Int) {
        // Same flow as callStateAPI, using the state id; Retry repeats the request for that same
        // id.
        if (context != null) {
            if (!UtilClasses.isNetworkAvailable(context!!)) {
                UtilClasses.showSnackbar(
                        context!!,
                        inflateView,
                        getString(R.string.noNetworkErrorMsg),
                        getString(R.string.retryMsg),
                        { callCityAPI(stateId) }
                )
            } else {
                progressDialog.show()
                val accessToken = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("AccessToken", getString(R.string.empty))
                val regiCall = OtherAPICalls().getAPIService().getCityList(accessToken, stateId)
                try {
                    regiCall.enqueue(object : Callback<CityList> {
                        override fun onFailure(call: Call<CityList>?, t: Throwable?) {
                            Log.d("onFailure", t.toString())
                            UtilClasses.dismissCustomProgressDialog(progressDialog)
                        }

                        override fun onResponse(
                                call: Call<CityList>?,
                                response: Response<CityList>?
                        ) {
                            Log.d("onResponse", response.toString())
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
     * Fill the city list from the response
     * @param response response of the city list api call
     */
    private fun cityAPIResponse(response: Response<CityList>?) {
        // Works like stateAPIResponse, but clears only the city list, so the chosen state and its
        // list stay as they are.
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        if (response?.code() == UtilVariables.apiResponseSuccessCode) {
            val cityList = response.body()!!
            cityMap.clear()
            if (cityList.success && cityList.cities != null) {
                cityJsonArray = JsonParser().parse(cityList.cities.toString()).asJsonArray
                for (i in 0 until cityJsonArray.size()) {
                    val jsonObject = cityJsonArray[i].asJsonObject
                    cityMap.put(i, SpinnerData(jsonObject["id"]!!.asString.toInt(), jsonObject["name"]!!.asString))
                }
            } else {
                showSnackBar("Cities are not available")
            }
        }
        getSpinnerAdapter()
    }

    /**
     * Shows nothing when detached. It needs the fragment view, since view!! throws once the view
     * is gone. The OK action runs an empty lambda.
     */
    private fun showSnackBar(message: String) {
        if (context != null) {
            UtilClasses.showSnackbar(
                    context!!, view!!.findViewById<ConstraintLayout>(R.id.cl_business_detail),
                    message, getString(android.R.string.ok),
                    {}
            )
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    /**
     * enable hints of all input layouts
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Turns on the floating hints of all twelve input layouts whenever this is called; the
        // fragment view must exist.
        view!!.findViewById<TextInputLayout>(R.id.input_lbname).isHintEnabled = true
        view!!.findViewById<TextInputLayout>(R.id.input_regiNumber).isHintEnabled = true
        view!!.findViewById<TextInputLayout>(R.id.input_obName).isHintEnabled = true
        view!!.findViewById<TextInputLayout>(R.id.input_pcName).isHintEnabled = true
        view!!.findViewById<TextInputLayout>(R.id.input_bTitle).isHintEnabled = true
        view!!.findViewById<TextInputLayout>(R.id.input_bPhone).isHintEnabled = true
        view!!.findViewById<TextInputLayout>(R.id.input_bEmail).isHintEnabled = true
        view!!.findViewById<TextInputLayout>(R.id.input_bAddress).isHintEnabled = true
        view!!.findViewById<TextInputLayout>(R.id.input_bCountry).isHintEnabled = true
        view!!.findViewById<TextInputLayout>(R.id.input_bState).isHintEnabled = true
        view!!.findViewById<TextInputLayout>(R.id.input_bCity).isHintEnabled = true
        view!!.findViewById<TextInputLayout>(R.id.input_zip).isHintEnabled = true
    }

    override fun afterTextChanged(s: Editable?) {
    }

    /**
     * validate input data
     * @return true when all inputs are valid
     */
    private fun validation(): Boolean {
        // Each check call sits to the left of && inputStatus, so every check runs and shows its
        // own error even after an earlier check has failed. Example: an invalid legal name sets
        // false, yet the registration number check still runs, and false stays false through every
        // later &&.
        var inputStatus: Boolean
        val inputValidations = InputValidations(context!!)
        inputStatus = inputValidations.inputEditNameTextField(
                view!!.findViewById<TextInputEditText>(R.id.et_lbname),
                view!!.findViewById<TextInputLayout>(R.id.input_lbname),
                "Enter legal business name"
        )
        inputStatus = inputValidations.inputEditTextRegNumber(
                view!!.findViewById<TextInputEditText>(R.id.et_regiNumber),
                view!!.findViewById<TextInputLayout>(R.id.input_regiNumber),
                "registration number"
        ) && inputStatus
        inputStatus = inputValidations.inputEditNameTextField(
                view!!.findViewById<TextInputEditText>(R.id.et_obName),
                view!!.findViewById<TextInputLayout>(R.id.input_obName),
                "Enter business name"
        ) && inputStatus
        inputStatus = inputValidations.inputEditNameTextField(
                view!!.findViewById<TextInputEditText>(R.id.et_pcName),
                view!!.findViewById<TextInputLayout>(R.id.input_pcName),
                " contact name"
        ) && inputStatus
        inputStatus = inputValidations.inputEditNameTextField(
                view!!.findViewById<TextInputEditText>(R.id.et_bTitle),
                view!!.findViewById<TextInputLayout>(R.id.input_bTitle),
                " title"
        ) && inputStatus
        inputStatus = inputValidations.inputEditTextPhone(
                view!!.findViewById<TextInputEditText>(R.id.et_bPhone),
                view!!.findViewById<TextInputLayout>(R.id.input_bPhone)
        ) && inputStatus
        // The email field is not checked here; saveBusinessDetails takes the email from
        // preferences instead.
        inputStatus = inputValidations.inputEditTextAddress(
                view!!.findViewById<TextInputEditText>(R.id.et_bAddress),
                view!!.findViewById<TextInputLayout>(R.id.input_bAddress)
        ) && inputStatus

        // Country, state and city are only checked for non-empty text, which spinnerSelectedList
        // fills when a choice is made.
        inputStatus = inputValidations.inputEditTextEmptyField(
                view!!.findViewById<TextInputEditText>(R.id.et_bCountry),
                view!!.findViewById<TextInputLayout>(R.id.input_bCountry),
                getString(R.string.merchant_country_hint).toLowerCase()
        ) && inputStatus

        inputStatus = inputValidations.inputEditTextEmptyField(
                view!!.findViewById<TextInputEditText>(R.id.et_bState),
                view!!.findViewById<TextInputLayout>(R.id.input_bState),
                getString(R.string.merchant_state_hint).toLowerCase()
        ) && inputStatus

        inputStatus = inputValidations.inputEditTextEmptyField(
                view!!.findViewById<TextInputEditText>(R.id.et_bCity),
                view!!.findViewById<TextInputLayout>(R.id.input_bCity),
                getString(R.string.merchant_city_hint).toLowerCase()
        ) && inputStatus

        inputStatus = inputValidations.inputEditZipEmptyField(
                view!!.findViewById<TextInputEditText>(R.id.et_zip),
                view!!.findViewById<TextInputLayout>(R.id.input_zip),
                getString(R.string.merchant_zip_hint).toLowerCase()
        ) && inputStatus
        // The image and location are checked last. Each missing one forces false and requests its
        // own snackbar.
        if (imageBlobPath.isEmpty()) {
            inputStatus = false
            showSnackBar("Upload image ")
        }
        if (locationId == 99) {
            inputStatus = false
            showSnackBar("Select location")
        }
        return inputStatus
    }

    /**
     * called after the image upload succeeds.
     * saves the entered data and moves to the work details page
     */
    private fun saveBusinessDetails() {
        // checking if all the parameters are valid or not
        if (validation()) {
            // Runs only after a successful upload, and validation runs again here; if it fails, no
            // details are stored and the step does not change. The email is read from preferences
            // under merchantEmailKey and lowercased.
            val email = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("merchantEmailKey", getString(R.string.empty))

            // creating json object
            val businessDetailObj = JsonObject()

            // adding required parameters in the object
            businessDetailObj.addProperty(
                    "legal_business_name", view!!.findViewById<TextInputEditText>(R.id.et_lbname)
                    .text.toString()
            )
            businessDetailObj.addProperty(
                    "business_registration_number",
                    view!!.findViewById<TextInputEditText>(R.id.et_regiNumber).text.toString()
            )
            businessDetailObj.addProperty(
                    "operating_business_name", view!!.findViewById<TextInputEditText>(R.id.et_obName)
                    .text.toString()
            )
            businessDetailObj.addProperty(
                    "primary_contact_name", view!!.findViewById<TextInputEditText>(R.id.et_pcName)
                    .text.toString()
            )
            businessDetailObj.addProperty(
                    "title", view!!.findViewById<TextInputEditText>(R.id.et_bTitle).text.toString()
            )
            businessDetailObj.addProperty(
                    "primary_contact_number", view!!.findViewById<TextInputEditText>(R.id.et_bPhone)
                    .text.toString()
            )
            businessDetailObj.addProperty(
                    "corporate_email", email.toLowerCase()
            )
            businessDetailObj.addProperty(
                    "corporate_address", view!!.findViewById<TextInputEditText>(R.id.et_bAddress)
                    .text.toString()
            )
            // The three address values are the ids kept from the pickers, with 0 for any level
            // never chosen, and they are stored as JSON numbers.
            businessDetailObj.addProperty(
                    "corporate_country", countrySelectedId
            )
            businessDetailObj.addProperty(
                    "corporate_state", stateSelectedId
            )
            businessDetailObj.addProperty(
                    "corporate_city", citySelectedId
            )
            businessDetailObj.addProperty(
                    "corporate_zip", view!!.findViewById<TextInputEditText>(R.id.et_zip).text.toString()
            )
            // The whole base64 data URI is stored here too, next to the uploaded file path saved
            // under business_file.
            businessDetailObj.addProperty(
                    "business_registration_file", imageBlobPath
            )
            // 1 or 0 from the radio group; validation has already rejected the 99 sentinel.
            businessDetailObj.addProperty(
                    "is_other_business_locations_available", locationId
            )

            // output of the object
            val json = Gson().toJson(businessDetailObj)

            // saving values to shared preference
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(UtilVariables.spMerchantBDetailsKey, json).apply()

            // dismissing progress dialog
            UtilClasses.dismissCustomProgressDialog(progressDialog)

            // moving page to work details
            AddMerchantActivity.currentStep = 2
            // The activity-wide currentStep is set to 2 before the step indicator moves, so the
            // counter and the indicator agree.
            activity?.findViewById<StepView>(R.id.stepView)
                    ?.go(AddMerchantActivity.currentStep, true)
            // Replaces this fragment in the activity's frame and adds the change to the back
            // stack, so Back returns to this page.
            fragmentManager?.beginTransaction()?.replace(
                    R.id.frame_add_new_merchant, AddNewMerchantWorkDetailFragment()
            )
                    ?.addToBackStack(null)
                    ?.commit()
        }
    }

    /**
     * When the next button is clicked validates the input and uploads the image
     */
    private fun uploadImage() {
        // checking for valid data
        if (validation()) {
            // Token and email come from preferences. The payload marks the file as business_file
            // and carries the whole data URI in image.
            val accessToken = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("AccessToken", context?.getString(R.string.empty))
            val email = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("merchantEmailKey", context?.getString(R.string.empty))

            // creating json object
            val uploadDataObj = JsonObject()

            // adding required parameters in the object
            uploadDataObj.addProperty("accessToken", accessToken)
            uploadDataObj.addProperty("email", email)
            uploadDataObj.addProperty("type", "business_file")
            uploadDataObj.addProperty("image", imageBlobPath)

            // show spinner
            if (context != null) {
                // A new dialog replaces the field on each run, so the later dismiss calls and any
                // state or city request use this one.
                progressDialog = UtilClasses.showCustomProgressDialog(context!!)
                progressDialog.show()
            }

            // run api
            try {
                // subscribeOn runs the call on the IO scheduler, and observeOn delivers the result
                // and the error on the main thread, so both handlers can touch views. Each handler
                // dismisses the dialog before it branches.
                OtherAPICalls().getAPIService().uploadFiles(uploadDataObj)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                { result ->
                                    UtilClasses.dismissCustomProgressDialog(progressDialog)
                                    // A success flag of true continues to saving. A false flag
                                    // shows the server's error_msg in a failure dialog and
                                    // switches the image label to the error text.
                                    if (result.get("success").asBoolean) {
                                        uploadImageSuccessResponse(result)
                                    } else {
                                        if (context != null) {
                                            view!!.findViewById<TextView>(R.id.tv_image_text)?.text =
                                                    getString(R.string.merchant_upload_image_error_text)
                                            UtilClasses.showFailureAlertDialog(
                                                    context!!, "Error!!", result.get("error_msg").asString
                                            )

                                        }
                                    }
                                },
                                { e ->
                                    UtilClasses.dismissCustomProgressDialog(progressDialog)
                                    // Network or parsing errors show a generic server error and
                                    // the same error label, and nothing is stored.
                                    if (context != null) {
                                        view!!.findViewById<TextView>(R.id.tv_image_text)?.text =
                                                getString(R.string.merchant_upload_image_error_text)
                                        UtilClasses.showFailureAlertDialog(
                                                context!!, "Error!!", "Internal server error!!"
                                        )

                                    }
                                }
                        )
            } catch (e: Exception) {
                // Catches exceptions thrown while the request is built or subscribed; errors after
                // that reach the error handler above.
                e.printStackTrace()
            }
        }
    }

    /**
     * save the uploaded file path and continue with the business details
     * @param response successful upload response
     */
    private fun uploadImageSuccessResponse(response: JsonObject) {
        // gson.toJson of a string produces quoted JSON text, so the stored business_file value
        // includes the quote characters; for example, path a.jpg is saved as "a.jpg" with quotes.
        // Saving the details follows right after.
        val sharedPreferenceEditor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        val gson = Gson()

        // saving values to shared preference
        sharedPreferenceEditor.putString("business_file", gson.toJson(response.get("path").asString)).apply()
        Log.d("business Photo response", response.get("path").asString)
        // moving page to work details
        saveBusinessDetails()
    }
}
