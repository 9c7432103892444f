package net.ralnovio.viemax.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.preference.PreferenceManager
import android.provider.Settings
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.support.v7.app.AlertDialog
import android.util.SparseArray
import android.view.View
import android.view.inputmethod.InputMethodManager

import net.ralnovio.viemax.R
import net.ralnovio.viemax.dataClasses.SpinnerData

class UtilClasses {

    fun setCharAtCapital(text: String): String {
        return text.replaceFirstChar { it.uppercaseChar() }
    }

    /**
     * Code points above 0xFFFF (most emoji) need a surrogate pair, so the String is built from chars.
     */
    fun getEmojiByUnicode(unicode: Int): String {
        return String(Character.toChars(unicode))
    }

    fun checkWriteExternalPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * Opens this app's page in the system settings, where denied permissions can be granted.
     */
    fun openPermissionSettings(context: Context?) {
        context?.let {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", it.packageName, null))
            it.startActivity(intent)
        }
    }

    companion object {

        fun isNetworkAvailable(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            return networkInfo != null && networkInfo.isConnected
        }

        /**
         * The button runs method. A view not yet attached (e.g. a fragment's view during
         * onCreateView) has no parent to show in, so the activity's content is used instead.
         */
        fun showSnackbar(context: Context, view: View, snackbarText: String, btnText: String, method: () -> Unit = {}) {
            var anchor = view
            if (!ViewCompat.isAttachedToWindow(view) && context is Activity) {
                anchor = context.findViewById(android.R.id.content)
            }
            Snackbar.make(anchor, snackbarText, Snackbar.LENGTH_LONG)
                    .setAction(btnText) { method() }
                    .show()
        }

        /**
         * Returned without showing; callers show and dismiss the same dialog as often as needed.
         */
        fun showCustomProgressDialog(context: Context): AlertDialog {
            return AlertDialog.Builder(context)
                    .setView(R.layout.custom_progress_dialog)
                    .setCancelable(false)
                    .create()
        }

        fun dismissCustomProgressDialog(dialog: AlertDialog) {
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        }

        fun hideSoftKeyboard(context: Context, view: View?) {
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
        }

        fun showFailureAlertDialog(context: Context, title: String, message: String?) {
            AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
        }

        fun showSuccessAlertDialog(context: Context, title: String, message: String): AlertDialog {
            return AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .show()
        }

        /**
         * The positive button runs positiveAction; the negative one only closes the dialog.
         */
        fun customDialogWithButtons(context: Context, title: String, message: String, positiveText: String,
                                    positiveAction: () -> Unit, negativeText: String) {
            AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positiveText) { _, _ -> positiveAction() }
                    .setNegativeButton(negativeText) { dialog, _ -> dialog.dismiss() }
                    .show()
        }

        /**
         * Asks for the storage and camera permissions not granted yet; the answer comes to the
         * activity's onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
         */
        fun setupPermissions(context: Context, activity: Activity) {
            val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                    .filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
            if (permissions.isNotEmpty()) {
                ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), UtilVariables.PERMISSION_REQUEST_CODE)
            }
        }

        fun removeSpecificSharedPreference(context: Context, key: String) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply()
        }

        /**
         * Lists data.second (names, parallel to the ids in data.first). The choice is put into
         * selectedMap keyed by list position, then onSelected runs: isSingle keeps exactly the one
         * tapped entry, otherwise every checked entry is kept when OK is pressed.
         */
        fun showSingleSelectionSpinner(context: Context?, data: Pair<ArrayList<Int>, ArrayList<String>?>,
                                       selectedMap: SparseArray<SpinnerData>, onSelected: () -> Unit, isSingle: Boolean) {
            if (context == null || data.second == null) return
            val ids = data.first
            val names = data.second!!
            val items = names.toTypedArray<CharSequence>()
            val builder = AlertDialog.Builder(context)
            if (isSingle) {
                builder.setSingleChoiceItems(items, -1) { dialog, which ->
                    selectedMap.clear()
                    selectedMap.put(which, SpinnerData(ids[which], names[which]))
                    dialog.dismiss()
                    onSelected()
                }
            } else {
                val checked = BooleanArray(items.size)
                builder.setMultiChoiceItems(items, checked) { _, which, isChecked -> checked[which] = isChecked }
                builder.setPositiveButton(android.R.string.ok) { _, _ ->
                    selectedMap.clear()
                    for (index in items.indices) {
                        if (checked[index]) selectedMap.put(index, SpinnerData(ids[index], names[index]))
                    }
                    onSelected()
                }
            }
            builder.show()
        }
    }
}
