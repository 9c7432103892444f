/*
 * Checks text typed into Android form fields and reports the result both as a Boolean and on
 * screen. Each public method reads one field's text, runs its checks in a fixed order and stops at
 * the first failure. On failure it writes a message onto the field's TextInputLayout, or onto the
 * PrefixEditText itself for points, and in most branches hides the soft keyboard through
 * hideKeyboardFrom. On success it clears the earlier error and returns true. The regex fields are
 * shared by several methods and compiled again on every call, and message text comes from string
 * resources through a Context.
 */
package net.ralnovio.viemax.validation

import android.content.Context
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import net.ralnovio.viemax.R
import net.ralnovio.viemax.customViews.PrefixEditText
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * The constructor's context is used for string resources and for the input method service in
 * hideKeyboardFrom. Methods that take their own context parameter use that one for their messages,
 * but still hide the keyboard through the constructor's context.
 */
class InputValidations(val context: Context) {
    /**
     * Four lookaheads each require one digit, one symbol from the bracketed set, one lowercase
     * letter and one uppercase letter, and .{8,} needs at least eight characters in all. For
     * example, Abcdef1! passes, while abcdef1! fails because it has no uppercase letter.
     */
    private val regexPassword: String =
        "^(?=.*\\d)(?=.*[!@#$%^&*\\-_+\\/'\"?:,(>){<}~])(?=.*[a-z])(?=.*[A-Z]).{8,}$"
    private val regexEmail: String =
        "^\\w+([\\.-]?\\w+)*@[A-Za-z]+([\\.-]?[A-Za-z]+)*(\\.[A-Za-z]{2,3})+\$"
    /**
     * Six to twenty digits and nothing else, so 12345 fails and 123456 passes.
     */
    private val regexOnlyNumber: String = "^\\d{6,20}+\$"
    private val regexAccessCode: String = "^{8}+\$"
    private val regexCharachters: String = "^[A-Za-z]+\$"
    /**
     * Words of letters joined by single spaces. Ann Lee passes, but a leading, trailing or doubled
     * space, or any digit, makes the match fail.
     */
    private val regexCharWithSpace: String = "^[a-zA-Z]+( [a-zA-Z]+)*\$"
    /**
     * At least four digits, with no upper limit.
     */
    private val regexZip: String = "^\\d{4,}\$"
    /**
     * Eight to fifteen digits, while regexSContact below allows up to twenty.
     */
    private val regexPhone: String = "^\\d{8,15}\$"
    private val regexSContact: String = "^\\d{8,20}\$"
    /**
     * Runs of non-whitespace separated by exactly one space. It rejects leading or trailing
     * spaces, double spaces and tabs, but accepts any other characters.
     */
    private val regexSpace = "^\\S+(?: \\S+)*\$"
    /**
     * Exactly two digits, which keeps the later Integer.parseInt in editTextPointValidation within
     * 0..99.
     */
    private val regexNumbers = "^\\d{2}+\$"
    /**
     * Letters and digits only, with no spaces or punctuation.
     */
    private val regexCharDigit: String = "^[a-zA-Z0-9]+\$"
    /**
     * The checks run in this order: empty, then pattern, then length, and the first failure wins.
     * A1 gets the character message rather than the length one, and a 31-letter name passes the
     * pattern but fails the 3..30 range. The errorMessage argument is shown only when the field is
     * empty.
     */
    fun inputEditNameTextField(inputEditText: TextInputEditText, textInputLayout: TextInputLayout,errorMessage:String): Boolean {

        val myInput = inputEditText.text?.toString()
        if (myInput?.length == 0) {
            textInputLayout.setError(errorMessage)
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            return false
        } else if (!Pattern.compile(
                regexCharWithSpace,
                Pattern.CASE_INSENSITIVE
            ).matcher(myInput!!).matches()
        ) {
            textInputLayout.setError(context.getString(R.string.characterError) + " or " + context.getString(R.string.removeSpaceError))
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            return false
        } else if (myInput.length !in 3..30) {
            textInputLayout.setError(context.getString(R.string.characterLengthError))
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            return false
        } else {
            // Turning the error area off removes any message left by an earlier failed call.
            textInputLayout.isErrorEnabled = false
            return true
        }
    }
    /**
     * Follows the same order as inputEditNameTextField, but with a 3..20 length range and its own
     * length message.
     */
    fun inputEditMerchantNameTextField(inputEditText: TextInputEditText, textInputLayout: TextInputLayout,errorMessage:String): Boolean {

        val myInput = inputEditText.text?.toString()
        if (myInput?.length == 0) {
            textInputLayout.setError(errorMessage)
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            return false
        } else if (!Pattern.compile(
                regexCharWithSpace,
                Pattern.CASE_INSENSITIVE
            ).matcher(myInput!!).matches()
        ) {
            textInputLayout.setError(context.getString(R.string.characterError) + " or " + context.getString(R.string.removeSpaceError))
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            return false
        } else if (myInput.length !in 3..20) {
            textInputLayout.setError(context.getString(R.string.merchantCharacterLengthError))
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            return false
        } else {
            textInputLayout.isErrorEnabled = false
            return true
        }
    }
    /**
     * An empty field gets a fixed message. The errorMessage argument is shown only when the text
     * fails Android's Patterns.EMAIL_ADDRESS.
     */
    fun inoutEditTextEmail(
        inputEditText: TextInputEditText,
        textInputLayout: TextInputLayout,
        errorMessage: String
    ): Boolean {

        val myInput = inputEditText.text?.toString()
        val pattern = Patterns.EMAIL_ADDRESS
        return if (myInput?.length == 0) {
            textInputLayout.setError("Enter email address")
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            false
        } else if (!pattern.matcher(myInput!!).matches()) {
            textInputLayout.setError(errorMessage)
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            false
        } else {
            textInputLayout.isErrorEnabled = false
            true
        }
    }

    /**
     * The fieldName argument builds the empty-field message, and the context parameter supplies
     * the format message. Unlike the format branch, the empty branch leaves the keyboard open.
     */
    fun inputEditTextNumber(context: Context, inputEditText: TextInputEditText, textInputLayout: TextInputLayout, fieldName: String): Boolean {
        val myInput = inputEditText.text.toString()
        return if (myInput.isEmpty()) {
            textInputLayout.setError("Enter " + fieldName)
            textInputLayout.isHintEnabled = true
            false
        } else if (!Pattern.compile(
                regexOnlyNumber,
                Pattern.CASE_INSENSITIVE
            ).matcher(myInput).matches()
        ) {
            textInputLayout.setError(context.getString(R.string.editTextNumberErrorMsg))
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            false
        } else {
            textInputLayout.isErrorEnabled = false
            true
        }
    }

    /**
     * Only the length is checked, and the characters can be anything. Any seven characters fail,
     * while abcd1234 passes.
     */
    fun inputEditAccessCodeTextNumber(context: Context, inputEditText: TextInputEditText, textInputLayout: TextInputLayout, fieldName: String): Boolean {
        val myInput = inputEditText.text.toString()
        return if (myInput.isEmpty()) {
            textInputLayout.setError("Enter $fieldName")
            textInputLayout.isHintEnabled = true
            false
        } else if (myInput.length < 8) {
            textInputLayout.setError(context.getString(R.string.editTextCodeNumberErrorMsg))
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            false
        } else {
            textInputLayout.setError("")
            true
        }
    }

    /**
     * The pattern is compiled without CASE_INSENSITIVE, and the separate lowercase and uppercase
     * lookaheads depend on that. An empty field is caught first, so it shows Enter password
     * instead of the caller's message. Neither failure hides the keyboard.
     */
    fun inputEditTextPassword(inputEditText: TextInputEditText, textInputLayout: TextInputLayout, message: String): Boolean {
        val myInput = inputEditText.text.toString()
        val pattern: Pattern = Pattern.compile(regexPassword)
        val matcher: Matcher = pattern.matcher(myInput)
        return if (myInput.isEmpty()) {
            textInputLayout.setError("Enter password")
            textInputLayout.isHintEnabled = true
            false
        } else if (!matcher.matches()) {
            textInputLayout.setError(message)
            textInputLayout.isHintEnabled = true
            false
        } else {
            textInputLayout.setError("")
            true
        }
    }

    /**
     * Compares the two strings exactly, case included. Two empty strings count as matching, so
     * this method alone does not reject an empty password.
     */
    fun inputEditTextConfirmPassword(context: Context, password: String, cPassword: String, textInputLayout: TextInputLayout): Boolean {
        return if (password != cPassword) {
            textInputLayout.setError(context.getString(R.string.confirmPasswordErrorMsg))
            false
        } else {
            textInputLayout.isErrorEnabled = false
            textInputLayout.setError("")
            true
        }
    }

    /**
     * Only checks that the field is not empty. The filedName argument is built into the message,
     * as in Enter plus the name.
     */
    fun inputEditTextEmptyField(inputEditText: TextInputEditText, textInputLayout: TextInputLayout, filedName: String): Boolean {
        val myInput = inputEditText.text.toString()
        return if (myInput.isEmpty()) {
            textInputLayout.setError("Enter " + filedName)
            textInputLayout.isHintEnabled = true
            false
        } else {
            textInputLayout.setError("")
            true
        }
    }

    /**
     * 123 fails the four-digit minimum, and 123456789 passes because there is no maximum.
     */
    fun inputEditZipEmptyField(inputEditText: TextInputEditText, textInputLayout: TextInputLayout, filedName: String): Boolean {
        val myInput = inputEditText.text.toString()
        return if (myInput.isEmpty()) {
            textInputLayout.setError("Enter " + filedName)
            textInputLayout.isHintEnabled = true
            false
        } else if (!Pattern.compile(
                regexZip,
                Pattern.CASE_INSENSITIVE
            ).matcher(myInput).matches()
        ) {
            textInputLayout.setError(context.getString(R.string.editTextZipValidationError))
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            false
        } else {
            textInputLayout.isErrorEnabled = false
            true
        }
    }

    /**
     * The letters-and-digits pattern is checked before the spacing pattern. Input such as AB-12
     * therefore gets the Enter valid message built from fieldName.
     */
    fun inputEditTextRegNumber(inputEditText: TextInputEditText, textInputLayout: TextInputLayout, fieldName: String): Boolean {
        val myInput = inputEditText.text.toString()
        return if (myInput.isEmpty()) {
            textInputLayout.setError("Enter " + fieldName)
            textInputLayout.isHintEnabled = true
            false
        } else if (!Pattern.compile(
                regexCharDigit,
                Pattern.CASE_INSENSITIVE
            ).matcher(myInput).matches()) {
            textInputLayout.setError("Enter valid " + fieldName)
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            false
        } else if(!Pattern.compile(regexSpace).matcher(myInput).matches()){
            textInputLayout.setError(context.getString(R.string.remove_space))
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            false
        } else {
            textInputLayout.isErrorEnabled = false
            true
        }
    }

    /**
     * Spacing is checked before the digit rule, so the message depends on the kind of mistake.
     * 1234  5678, with a doubled space, gets the remove-space message. 1234 5678 passes the
     * spacing check but then fails regexPhone and gets the phone message.
     */
    fun inputEditTextPhone(inputEditText: TextInputEditText, textInputLayout: TextInputLayout): Boolean {
        val myInput = inputEditText.text.toString()
        return if (myInput.isEmpty()) {
            textInputLayout.setError("Enter contact number")
            textInputLayout.isHintEnabled = true
            false
        }
        else if(!Pattern.compile(regexSpace).matcher(myInput).matches()){
            textInputLayout.setError(context.getString(R.string.remove_space))
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            false
        }  else if (!Pattern.compile(
                regexPhone,
                Pattern.CASE_INSENSITIVE
            ).matcher(myInput).matches()
        ) {
            textInputLayout.setError(context.getString(R.string.editTextPhoneValidationError))
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            false
        } else {
            textInputLayout.isErrorEnabled = false
            true
        }
    }

    /**
     * Follows the same order as inputEditTextPhone but uses regexSContact, so numbers of sixteen
     * to twenty digits are accepted here too.
     */
    fun inputEditTextStoreContact(inputEditText: TextInputEditText, textInputLayout: TextInputLayout): Boolean {
        val myInput = inputEditText.text.toString()
        return if (myInput.isEmpty()) {
            textInputLayout.setError("Enter contact number")
            textInputLayout.isHintEnabled = true
            false
        }else if(!Pattern.compile(regexSpace).matcher(myInput).matches()){
            textInputLayout.setError(context.getString(R.string.remove_space))
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            false
        } else if (!Pattern.compile(
                regexSContact,
                Pattern.CASE_INSENSITIVE
            ).matcher(myInput).matches()
        ) {
            textInputLayout.setError(context.getString(R.string.editTextContactValidationError))
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            false
        } else {
            textInputLayout.isErrorEnabled = false
            true
        }
    }

    /**
     * Length is checked before spacing. A two-character input such as a, preceded by a space, gets
     * the length message, while ab with two leading spaces has length four and fails on spacing.
     */
    fun inputEditTextAddress(inputEditText: TextInputEditText, textInputLayout: TextInputLayout): Boolean {
        val myInput = inputEditText.text.toString()
        return if (myInput.isEmpty()) {
            textInputLayout.setError("Enter address")
            textInputLayout.isHintEnabled = true
            false
        } else if (myInput.length < 3) {
            textInputLayout.setError(context.getString(R.string.editTextAddressError))
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            false
        }
        else if(!Pattern.compile(regexSpace).matcher(myInput).matches()){
            textInputLayout.setError(context.getString(R.string.remove_space))
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            false
        }
        else {
            textInputLayout.isErrorEnabled = false
            true
        }
    }

    /**
     * The error goes onto the PrefixEditText itself rather than onto a TextInputLayout, and
     * setting it to null on success clears it. A single digit such as 5 fails the two-digit
     * pattern, 09 parses to 9 and fails the limit, and 20 passes.
     */
    fun editTextPointValidation(context: Context, inputEditText: PrefixEditText): Boolean {
        val myInput = inputEditText.text.toString()
        return if (myInput.isEmpty()) {
            inputEditText.error = context.getString(R.string.pointsErrorMessage)
            false
        } else if (!Pattern.compile(
                regexNumbers,
                Pattern.CASE_INSENSITIVE
            ).matcher(myInput).matches()
        ) {
            inputEditText.error = context.getString(R.string.editTextOnlyNumberErrorMsg)
            hideKeyboardFrom(inputEditText)
            false
        } else if (Integer.parseInt(myInput) < 15) {
            inputEditText.error = context.getString(R.string.pointsLimitError)
            hideKeyboardFrom(inputEditText)
            false
        } else {
            inputEditText.error = null
            true
        }
    }

    /**
     * Only checks that the field is not empty. Its one message comes from workErrorMessage, read
     * through the context parameter.
     */
    fun editTextEmptyValidation(context: Context, inputEditText: TextInputEditText, textInputLayout: TextInputLayout): Boolean {
        val myInput = inputEditText.text.toString()
        return if (myInput.isEmpty()) {
            textInputLayout.error = context.getString(R.string.workErrorMessage)
            false
        } else {
            textInputLayout.isErrorEnabled = false
            true
        }
    }

    /**
     * The field is optional: empty text returns true, clears the error and hides the keyboard.
     * Non-empty text must pass the single-space rule of regexSpace.
     */
    fun editTextReviewValidation(inputEditText: TextInputEditText, textInputLayout: TextInputLayout): Boolean {
        val myInput = inputEditText.text.toString()
        return if (myInput.isEmpty()) {
            hideKeyboardFrom(inputEditText)
            textInputLayout.error = null
            true
        } else if (!Pattern.compile(
                regexSpace,
                Pattern.CASE_INSENSITIVE
            ).matcher(myInput).matches()
        ) {
            textInputLayout.error = context.getString(R.string.remove_space)
            hideKeyboardFrom(inputEditText)
            false
        } else {
            textInputLayout.error = null
            true
        }
    }

    /**
     * Hides the keyboard from the window that holds the view. With HIDE_IMPLICIT_ONLY, the
     * keyboard is not closed if the user opened it explicitly.
     */
    private fun hideKeyboardFrom(view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY or InputMethodManager.HIDE_NOT_ALWAYS)
    }

}
