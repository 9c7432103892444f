/*
 * Collects a merchant's weekly working hours and per-day point values as one step of a multi-step
 * add-merchant flow. onCreateView inflates the layout and registers this fragment as the listener
 * for every time field, the next button and the seven day checkboxes. Tapping a time field opens a
 * 12-hour picker that writes a label such as "9:05 AM" back into it. Toggling a checkbox shows or
 * hides that day's time row and flips its open flag. Pressing next validates, builds a JSON object
 * holding "points_allocation" and "working_hours", stores it in default shared preferences, moves
 * the step indicator to 3 and swaps in the terms fragment. The open flags are the state that
 * checkbox handling, validation and saving all read.
 */
package net.ralnovio.viemax.fragments

import android.app.TimePickerDialog
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.shuhart.stepview.StepView
import java.util.Calendar
import kotlinx.android.synthetic.main.fragment_add_new_merchand_work_detail.*
import kotlinx.android.synthetic.main.fragment_add_new_merchand_work_detail.view.*
import net.ralnovio.viemax.AddMerchantActivity
import net.ralnovio.viemax.R
import net.ralnovio.viemax.utils.UtilClasses
import net.ralnovio.viemax.utils.UtilVariables
import net.ralnovio.viemax.validation.InputValidations

class AddNewMerchantWorkDetailFragment : Fragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {


    /**
     * Assigned in onCreateView before any listener is registered; every handler reads views
     * through it, so touching it before onCreateView throws UninitializedPropertyAccessException.
     */
    private lateinit var inflateView: View
    /**
     * Appended to each point value when saving, so an entry of "10" is stored as "10%".
     */
    private val postFix = "%"
    /**
     * The isXOpen flags start true. They follow the matching day checkbox: true means the day's
     * time row is shown, its hours are validated, and its times are saved. False means the day is
     * saved as "closed".
     */
    private var isMondayOpen = true
    private var isTuesdayOpen = true
    private var isWednesdayOpen = true
    private var isThursdayOpen = true
    private var isFridayOpen = true
    private var isSaturdayOpen = true
    private var isSundayOpen = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        inflateView = inflater.inflate(R.layout.fragment_add_new_merchand_work_detail, container, false)
        // Must run after the inflate above, since it reads the views through inflateView.
        initTimeTextViews()
        return inflateView
    }

    /**
     * init Time picker view
     */
    private fun initTimeTextViews() {
        // The fourteen time fields and the next button all share onClick, which dispatches on view
        // id; the seven checkboxes share onCheckedChanged.
        inflateView.et_monOpen.setOnClickListener(this)
        inflateView.et_monClose.setOnClickListener(this)
        inflateView.et_tueOpen.setOnClickListener(this)
        inflateView.et_tueClose.setOnClickListener(this)
        inflateView.et_wedOpen.setOnClickListener(this)
        inflateView.et_wedClose.setOnClickListener(this)
        inflateView.et_thurOpen.setOnClickListener(this)
        inflateView.et_thurClose.setOnClickListener(this)
        inflateView.et_friOpen.setOnClickListener(this)
        inflateView.et_friClose.setOnClickListener(this)
        inflateView.et_satOpen.setOnClickListener(this)
        inflateView.et_satClose.setOnClickListener(this)
        inflateView.et_sunOpen.setOnClickListener(this)
        inflateView.et_sunClose.setOnClickListener(this)
        inflateView.btn_next.setOnClickListener(this)
        inflateView.cb_monday.setOnCheckedChangeListener(this)
        inflateView.cb_tuesday.setOnCheckedChangeListener(this)
        inflateView.cb_wednesday.setOnCheckedChangeListener(this)
        inflateView.cb_thursday.setOnCheckedChangeListener(this)
        inflateView.cb_friday.setOnCheckedChangeListener(this)
        inflateView.cb_saturday.setOnCheckedChangeListener(this)
        inflateView.cb_sunday.setOnCheckedChangeListener(this)
    }

    /**
     * Initialize time picker
     *
     * @param textView: textView on which time to be set
     */
    private fun initTimePicker(textView: TextInputEditText) {
        // A new Calendar is made on each call, so the picker always opens at the current time, not
        // at a time chosen earlier for the same field.
        val instance = Calendar.getInstance()
        val timePickerListener = TimePickerDialog.OnTimeSetListener { _, hour, minute ->
            instance.set(Calendar.HOUR_OF_DAY, hour)
            instance.set(Calendar.MINUTE, minute)
            // Converts the 24-hour value to 12-hour form: 0 becomes 12 AM, 12 stays 12 PM, 13 to
            // 23 lose 12 and are PM, and 1 to 11 are AM. For example 15:07 gives "3:07 PM" and
            // 0:30 gives "12:30 AM".
            var modifiedHour = hour
            val amPM = when {
                modifiedHour > 12 -> {
                    modifiedHour -= 12
                    "PM"
                }
                modifiedHour == 0 -> {
                    modifiedHour += 12
                    "AM"
                }
                modifiedHour == 12 -> "PM"
                else -> "AM"
            }
            // Minutes below 10 get a leading zero, so 5 becomes "05"; hours are never padded,
            // giving "9:05 AM" rather than "09:05 AM".
            val modifiedMinute = if (minute < 10) "0$minute" else minute.toString()
            val timeLabel = "${modifiedHour}:${modifiedMinute} $amPM"
            textView.setText(timeLabel)
        }
        // The last argument false makes the dialog use 12-hour mode, matching the AM/PM label
        // written by the listener.
        TimePickerDialog(context, timePickerListener,
                instance.get(Calendar.HOUR_OF_DAY),
                instance.get(Calendar.MINUTE),
                false).show()
    }

    /**
     * A null view or an id not listed here does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.et_monOpen -> initTimePicker(inflateView.et_monOpen)
            R.id.et_monClose -> initTimePicker(inflateView.et_monClose)
            R.id.et_tueOpen -> initTimePicker(inflateView.et_tueOpen)
            R.id.et_tueClose -> initTimePicker(inflateView.et_tueClose)
            R.id.et_wedOpen -> initTimePicker(inflateView.et_wedOpen)
            R.id.et_wedClose -> initTimePicker(inflateView.et_wedClose)
            R.id.et_thurOpen -> initTimePicker(inflateView.et_thurOpen)
            R.id.et_thurClose -> initTimePicker(inflateView.et_thurClose)
            R.id.et_friOpen -> initTimePicker(inflateView.et_friOpen)
            R.id.et_friClose -> initTimePicker(inflateView.et_friClose)
            R.id.et_satOpen -> initTimePicker(inflateView.et_satOpen)
            R.id.et_satClose -> initTimePicker(inflateView.et_satClose)
            R.id.et_sunOpen -> initTimePicker(inflateView.et_sunOpen)
            R.id.et_sunClose -> initTimePicker(inflateView.et_sunClose)
            R.id.btn_next -> saveMerchantWorkDetails()
        }
    }


    /**
     * Checking a box shows the day's row and marks the day open. Unchecking uses GONE, so the row
     * takes no space, and marks it closed. The flag decides both validation and whether the day is
     * saved as "closed". Ids not listed here are ignored.
     */
    override fun onCheckedChanged(checkView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            when (checkView?.id) {
                R.id.cb_monday -> {
                    inflateView.ll_cb_monday.visibility = View.VISIBLE
                    isMondayOpen = true
                }
                R.id.cb_tuesday -> {
                    inflateView.ll_cb_tuesday.visibility = View.VISIBLE
                    isTuesdayOpen = true
                }
                R.id.cb_wednesday -> {
                    inflateView.ll_cb_wednesday.visibility = View.VISIBLE
                    isWednesdayOpen = true
                }
                R.id.cb_thursday -> {
                    inflateView.ll_cb_thursday.visibility = View.VISIBLE
                    isThursdayOpen = true
                }
                R.id.cb_friday -> {
                    inflateView.ll_cb_friday.visibility = View.VISIBLE
                    isFridayOpen = true
                }
                R.id.cb_saturday -> {
                    inflateView.ll_cb_saturday.visibility = View.VISIBLE
                    isSaturdayOpen = true
                }
                R.id.cb_sunday -> {
                    inflateView.ll_cb_sunday.visibility = View.VISIBLE
                    isSundayOpen = true
                }
            }
        } else {
            when (checkView?.id) {
                R.id.cb_monday -> {
                    inflateView.ll_cb_monday.visibility = View.GONE
                    isMondayOpen = false
                }
                R.id.cb_tuesday -> {
                    inflateView.ll_cb_tuesday.visibility = View.GONE
                    isTuesdayOpen = false
                }
                R.id.cb_wednesday -> {
                    inflateView.ll_cb_wednesday.visibility = View.GONE
                    isWednesdayOpen = false
                }
                R.id.cb_thursday -> {
                    inflateView.ll_cb_thursday.visibility = View.GONE
                    isThursdayOpen = false
                }
                R.id.cb_friday -> {
                    inflateView.ll_cb_friday.visibility = View.GONE
                    isFridayOpen = false
                }
                R.id.cb_saturday -> {
                    inflateView.ll_cb_saturday.visibility = View.GONE
                    isSaturdayOpen = false
                }
                R.id.cb_sunday -> {
                    inflateView.ll_cb_sunday.visibility = View.GONE
                    isSundayOpen = false
                }
            }
        }
    }

    /**
     * To validate input - working hours, points, etc.
     */
    private fun validateFields(): Boolean {
        // context!! throws if the fragment is not attached. Each check is stored in its own val
        // before combining, so every point field and every day is checked even after an earlier
        // one fails.
        val validations = InputValidations(context!!)
        val isMondayPointValidate = validations.editTextPointValidation(context!!, et_monday)
        val isTuesdayPointValidate = validations.editTextPointValidation(context!!, et_tuesday)
        val isWednesdayPointValidate = validations.editTextPointValidation(context!!, et_wednesday)
        val isThursdayPointValidate = validations.editTextPointValidation(context!!, et_thursday)
        val isFridayPointValidate = validations.editTextPointValidation(context!!, et_friday)
        val isSaturdayPointValidate = validations.editTextPointValidation(context!!, et_saturday)
        val isSundayPointValidate = validations.editTextPointValidation(context!!, et_sunday)

        // workingHrsValidation returns false for a closed day, so isValidX is true only for an
        // open day whose open and close fields both pass.
        val isValidMonday = workingHrsValidation(validations, isMondayOpen, et_monOpen, et_monClose, input_monOpen, input_monClose)
        val isValidTuesday = workingHrsValidation(validations, isTuesdayOpen, et_tueOpen, et_tueClose, input_tueOpen, input_tueClose)
        val isValidWednesday = workingHrsValidation(validations, isWednesdayOpen, et_wedOpen, et_wedClose, input_wedOpen, input_wedClose)
        val isValidThursday = workingHrsValidation(validations, isThursdayOpen, et_thurOpen, et_thurClose, input_thurOpen, input_thurClose)
        val isValidFriday = workingHrsValidation(validations, isFridayOpen, et_friOpen, et_friClose, input_friOpen, input_friClose)
        val isValidSaturday = workingHrsValidation(validations, isSaturdayOpen, et_satOpen, et_satClose, input_satOpen, input_satClose)
        val isValidSunday = workingHrsValidation(validations, isSundayOpen, et_sunOpen, et_sunClose, input_sunOpen, input_sunClose)

        // Passing needs at least one open day with both times filled, and both times on every open
        // day. If no day qualifies, for example when every day is unchecked, the user is asked for
        // working hours and the point results are ignored.
        if (isValidMonday || isValidTuesday || isValidWednesday || isValidThursday || isValidFriday || isValidSaturday || isValidSunday)
            // Comparing isValidX with isXOpen passes a closed day (false == false) and passes an
            // open day only when valid (true == true). Example: Monday open with both times,
            // Tuesday unchecked, the rest open with times, and all points valid gives true. If
            // Monday's close time were empty, isValidMonday would be false while isMondayOpen is
            // true, so the result is false.
            return isMondayPointValidate && isTuesdayPointValidate && isWednesdayPointValidate && isThursdayPointValidate && isFridayPointValidate && isSaturdayPointValidate && isSundayPointValidate &&
                    isValidMonday == isMondayOpen && isValidTuesday == isTuesdayOpen && isValidWednesday == isWednesdayOpen && isValidThursday == isThursdayOpen &&
                    isValidFriday == isFridayOpen && isValidSaturday == isSaturdayOpen && isValidSunday == isSundayOpen
        else {
            showSnackBar("Enter working hours")
            return false
        }
    }


    /**
     * validation against working hours
     *
     * @param isDay: true if open on day, else false
     * @param openEditText: start time editText
     * @param closeEditText: end time editText
     * @param openInputLayout: start time input layout, to set error if
     * @param closeInputLayout: end time input layout, to set errro if
     *
     * @return true is working hours entered correctly else false
     */
    private fun workingHrsValidation(inputValidation: InputValidations, isDay: Boolean,
                                     openEditText: TextInputEditText, closeEditText: TextInputEditText,
                                     openInputLayout: TextInputLayout, closeInputLayout: TextInputLayout): Boolean {
        // Starting at false lets a closed day return false without running the empty checks, so no
        // error is set on the fields of a hidden row.
        var isAllValidationTrue = false
        if (isDay) {
            // Both checks are stored before being combined, so when both fields are empty each
            // layout gets its own error instead of only the first.
            val isValidateOpenField = inputValidation.editTextEmptyValidation(context!!, openEditText, openInputLayout)
            val isValidCloseField = inputValidation.editTextEmptyValidation(context!!, closeEditText, closeInputLayout)
            isAllValidationTrue = isValidateOpenField && isValidCloseField
        }
        return isAllValidationTrue
    }

    /**
     * Save all form fields value to shared preferences
     */
    private fun saveMerchantWorkDetails() {
        // Nothing is built, saved or navigated when validation fails; validateFields has already
        // shown its message.
        if (validateFields()) {
            // Each pair holds a start_time/end_time object and the open flag. For a closed day the
            // object is empty and is replaced below by the string "closed".
            val monDayJson = getJsonTimeObject(et_monOpen, et_monClose, "Monday", isMondayOpen)
            val tuesdayJson = getJsonTimeObject(et_tueOpen, et_tueClose, "Tuesday", isTuesdayOpen)
            val wednesdayJson = getJsonTimeObject(et_wedOpen, et_wedClose, "Wednesday", isWednesdayOpen)
            val thursdayJson = getJsonTimeObject(et_thurOpen, et_thurClose, "Thursday", isThursdayOpen)
            val fridayJson = getJsonTimeObject(et_friOpen, et_friClose, "Friday", isFridayOpen)
            val saturdayJson = getJsonTimeObject(et_satOpen, et_satClose, "Saturday", isSaturdayOpen)
            val sundayJson = getJsonTimeObject(et_sunOpen, et_sunClose, "Sunday", isSundayOpen)

            // Result example: {"Monday":{"start_time":"9:00 AM","end_time":"6:00
            // PM"},"Tuesday":"closed",...}, with all seven days always present in Monday to Sunday
            // order.
            val workingHoursObject = JsonObject()
            if (monDayJson.second) workingHoursObject.add("Monday", monDayJson.first)
            else workingHoursObject.addProperty("Monday", "closed")
            if (tuesdayJson.second) workingHoursObject.add("Tuesday", tuesdayJson.first)
            else workingHoursObject.addProperty("Tuesday", "closed")
            if (wednesdayJson.second) workingHoursObject.add("Wednesday", wednesdayJson.first)
            else workingHoursObject.addProperty("Wednesday", "closed")
            if (thursdayJson.second) workingHoursObject.add("Thursday", thursdayJson.first)
            else workingHoursObject.addProperty("Thursday", "closed")
            if (fridayJson.second) workingHoursObject.add("Friday", fridayJson.first)
            else workingHoursObject.addProperty("Friday", "closed")
            if (saturdayJson.second) workingHoursObject.add("Saturday", saturdayJson.first)
            else workingHoursObject.addProperty("Saturday", "closed")
            if (sundayJson.second) workingHoursObject.add("Sunday", sundayJson.first)
            else workingHoursObject.addProperty("Sunday", "closed")

            // Point values are read as raw text; the percent sign is added only when they are
            // stored.
            val monday = et_monday.text.toString()
            val tuesday = et_tuesday.text.toString()
            val wednesday = et_wednesday.text.toString()
            val thursday = et_thursday.text.toString()
            val friday = et_friday.text.toString()
            val saturday = et_saturday.text.toString()
            val sunday = et_sunday.text.toString()

            // All seven point fields must be non-empty, closed days included. If any is empty the
            // snackbar is shown and nothing is saved, though the working-hours object was already
            // built.
            if (monday.isNotEmpty() && tuesday.isNotEmpty() && wednesday.isNotEmpty() && thursday.isNotEmpty() && friday.isNotEmpty() && saturday.isNotEmpty() && sunday.isNotEmpty()) {
                val pointsAllocJson = JsonObject()
                pointsAllocJson.addProperty("Monday", monday + postFix)
                pointsAllocJson.addProperty("Tuesday", tuesday + postFix)
                pointsAllocJson.addProperty("Wednesday", wednesday + postFix)
                pointsAllocJson.addProperty("Thursday", thursday + postFix)
                pointsAllocJson.addProperty("Friday", friday + postFix)
                pointsAllocJson.addProperty("Saturday", saturday + postFix)
                pointsAllocJson.addProperty("Sunday", sunday + postFix)

                val merchantWorkingObject = JsonObject()
                merchantWorkingObject.add("points_allocation", pointsAllocJson)
                merchantWorkingObject.add("working_hours", workingHoursObject)

                saveDataToSharedPreference(merchantWorkingObject)

                // The companion step is set before go so the indicator and the stored step agree;
                // the second argument of go animates the move.
                AddMerchantActivity.currentStep = 3
                activity?.findViewById<StepView>(R.id.stepView)?.go(AddMerchantActivity.currentStep, true)
                // addToBackStack(null) lets Back return to this form. If fragmentManager is null
                // the chain stops silently after the data has been saved.
                fragmentManager?.beginTransaction()?.replace(R.id.frame_add_new_merchant, TermsNconditionFragment())?.addToBackStack(null)?.commit()
            } else {
                showSnackBar("Fill all above fields")
            }
        }
    }

    /**
     * Overwrites any earlier value under the same key. apply() commits in the background, so the
     * call returns before the write reaches disk.
     */
    private fun saveDataToSharedPreference(jsonObject: JsonObject) {
        val editorShared = PreferenceManager.getDefaultSharedPreferences(context).edit()
        // Gson turns the JsonObject tree into a compact JSON string, which is the form stored in
        // preferences.
        val json = Gson().toJson(jsonObject)
        editorShared.putString(UtilVariables.spMerchantWorkDetailsKey, json).apply()
    }

    /**
     * @param etOpen: start time editText
     * @param etClose: end time editText
     * @param day: day into consideration
     * @param isDay: true if open
     *
     * @return Pair of JsonObject and boolean type, false if day closed else true
     */
    private fun getJsonTimeObject(etOpen: TextInputEditText, etClose: TextInputEditText, day: String, isDay: Boolean): Pair<JsonObject, Boolean> {
        val timeJsonObject = JsonObject()
        val dayObject = JsonObject()
        // isOpen only mirrors isDay. Callers use it to choose between the time object and the
        // string "closed".
        var isOpen = false
        if (isDay) {
            val openingTime = etOpen.text.toString()
            val closingTime = etClose.text.toString()
            // Times are stored exactly as the picker wrote them, for example "9:05 AM", with no
            // conversion back to 24-hour form.
            timeJsonObject.addProperty("start_time", openingTime)
            timeJsonObject.addProperty("end_time", closingTime)
            dayObject.add(day, timeJsonObject)
            isOpen = true
        }
        return Pair(timeJsonObject, isOpen)
    }

    /**
     * Show snack bar to the screen
     *
     * @param message: message to showSnackBar
     */
    private fun showSnackBar(message: String) {
        // Nothing is shown when the fragment has no context. The !! throws if the fragment's view
        // or its cl_mwork_detail layout is missing. The OK label is passed together with an empty
        // lambda.
        context?.let { UtilClasses.showSnackbar(it, view?.cl_mwork_detail!!, message, getString(android.R.string.ok)) { } }
    }
}
