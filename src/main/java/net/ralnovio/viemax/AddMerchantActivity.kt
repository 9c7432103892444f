/*
 * Runs a merchant sign-up wizard that shows one step at a time, swapping a fragment into a single
 * container while stepView marks progress. The shared currentStep counter drives the flow. The
 * next button raises it and loads the matching fragment through callFragment. Back press lowers it
 * and pops the fragment back stack. Passing the last step opens DigitalSignatureActivity and
 * closes this screen. Permissions are requested in onCreate, and their results come back through
 * onRequestPermissionsResult.
 */
package net.ralnovio.viemax

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator

import kotlinx.android.synthetic.main.activity_add_merchant.*

import net.ralnovio.viemax.fragments.AddNewMerchantDetailFragment
import net.ralnovio.viemax.fragments.AddNewMerchantWorkDetailFragment
import net.ralnovio.viemax.fragments.BusinessDetailsFragment
import net.ralnovio.viemax.fragments.TermsNconditionFragment
import net.ralnovio.viemax.utils.UtilClasses
import net.ralnovio.viemax.utils.UtilVariables

class AddMerchantActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Centre of the circular reveal, read from the intent by floatRevealInit; unRevealActivity
     * reuses it so the closing circle shrinks toward the point it grew from.
     */
    private var revealXValue = 0
    private var revealYValue = 0
    private val revealAnimduration: Long = 1000
    /**
     * Intent extra keys that a caller must use to pass the reveal centre.
     */
    val revealX = "RevealX"
    val revealY = "RevealY"

    private val PERMISSION_REQUEST_CODE = UtilVariables.PERMISSION_REQUEST_CODE

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_merchant)

        currentStep = 0
        setUpActionBar()
        UtilClasses.setupPermissions(this, this)
        // Step 0 is loaded here directly rather than through callFragment, and its transaction is
        // also added to the back stack, so a back stack count of 1 later means only the first step
        // is showing.
        loadFragment(AddNewMerchantDetailFragment())
        btn_next.setOnClickListener(this)
    }

    private fun floatRevealInit() {
        revealXValue = intent.getIntExtra(revealX, 0)
        revealYValue = intent.getIntExtra(revealY, 0)

        // Waits for the first layout pass, because the view's width and height are still zero
        // before it and the reveal radius would be zero. The listener removes itself so the reveal
        // runs only once.
        val viewTreeObserver = cl_add_merchant.viewTreeObserver
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    revealActivity(revealXValue,revealYValue)
                    cl_add_merchant.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }

            })
        }
    }

    private fun setUpActionBar() {
        actionbar_title.text = getString(R.string.add_new_merchant_title)
        actionbar_back_icon.visibility = View.VISIBLE
        actionbar_back_icon.setOnClickListener(this)
    }

    private fun revealActivity(x: Int, y: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The radius is the view's diagonal, which reaches every corner from any centre inside
            // the view; for example, a 1080 by 1920 view gives about 2203.
            val finalRadius = Math.hypot(cl_add_merchant.width.toDouble(),cl_add_merchant.height.toDouble())

            val circularReveal = ViewAnimationUtils.createCircularReveal(cl_add_merchant, x, y, 0f, finalRadius.toFloat())
            circularReveal.duration = revealAnimduration
            circularReveal.interpolator = AccelerateInterpolator()
            circularReveal.start()
        } else {
            // Below Lollipop there is no circular reveal, so the activity closes instead of
            // animating.
            finish()
        }
    }

    private fun unRevealActivity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val finalRadius = Math.hypot(cl_add_merchant.width.toDouble(),cl_add_merchant.height.toDouble())

            val circularReveal = ViewAnimationUtils.createCircularReveal(cl_add_merchant, revealXValue, revealYValue, finalRadius.toFloat(), 0f)
            circularReveal.duration = revealAnimduration
            // Finishing waits for the animation to end; finishing straight away would remove the
            // screen before the shrink is seen.
            circularReveal.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    finish()
                }

            })
            circularReveal.start()
        } else {
            finish()
        }
    }

    companion object {
        /**
         * Lives in the companion object, so it is shared by every instance and keeps its value
         * after this activity finishes. onCreate resets it, as each opening starts at step 0.
         */
        var currentStep: Int = 0
    }

    /**
     * The parameter hides the companion field; onClick passes the value it has just raised. Values
     * outside 0 to 3 match no branch, so nothing is loaded and the button text stays as it was.
     */
    private fun callFragment(currentStep: Int) {

        when (currentStep) {
            0 -> {
               loadFragment(AddNewMerchantDetailFragment())
                btn_next.setText(getString(R.string.next_text))
            }

            1 -> {
                loadFragment(BusinessDetailsFragment())
                btn_next.setText(getString(R.string.next_text))
            }

            2 -> {
                loadFragment(AddNewMerchantWorkDetailFragment())
                btn_next.setText(getString(R.string.next_text))
            }

            3 -> {
                loadFragment(TermsNconditionFragment())
                // Only the last step changes the button to the agree text; the other branches and
                // onBackPressed set it back to the next text.
                btn_next.setText(getString(R.string.terms_condition_iagree_button_text))
            }

        }

    }

    private fun loadFragment(fragment: Fragment?) {

        // load fragment
        if (fragment != null) {
            // Each step replaces the previous fragment and adds a back stack entry, so the system
            // back press pops to the previous step's fragment. For example, at step 2 there are
            // three entries.
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.frame_add_new_merchant, fragment)
                    .addToBackStack(null)
                    .commit()
        }
    }


    /**
     * The count is read before any pop. currentStep never drops below 0. When only the first
     * step's entry remains, the activity finishes rather than popping, which would leave the
     * container empty. For example, at step 2 with three entries, back sets currentStep to 1 and
     * super pops to BusinessDetailsFragment.
     */
    override fun onBackPressed() {
        val fm = supportFragmentManager
        val backStackCount = fm.backStackEntryCount
        if (currentStep > 0) {
            currentStep -= 1
        }

        stepView.done(false)
        // Going back from the terms step would otherwise leave the agree text on the button.
        btn_next.setText(getString(R.string.next_text))
        stepView.go(currentStep, true)

        if (fragmentManager != null && backStackCount == 1) {
            finish()
        } else {
            super.onBackPressed()
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onClick(v: View?) {
        when (v?.id) {

            R.id.btn_next -> {

                // If stepCount is 4, presses at steps 0 to 2 advance the wizard. A press at step 3
                // marks the indicator done, opens the signature screen, and finishes so back
                // cannot return to the wizard.
                if (currentStep < stepView.stepCount - 1) {
                    currentStep++
                    stepView.go(currentStep, true)
                  callFragment(currentStep)

                } else {
                    stepView.done(true)
                   startActivity(Intent(this,DigitalSignatureActivity::class.java))
                    finish()


                }

            }

            R.id.actionbar_back_icon -> {
                onBackPressed()
            }

        }
    }

    /**
     * Only the first denied permission is handled, because the loop returns on it. The dialog
     * appears only when the system says a rationale should be shown, and its Allow button asks for
     * the permissions again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            for (i in grantResults.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        AlertDialog.Builder(this)
                            .setMessage("Your error message here")
                            .setPositiveButton("Allow",
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface?, which: Int) {
                                        UtilClasses.setupPermissions(this@AddMerchantActivity, this@AddMerchantActivity)
                                    }

                                })
                            .setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, _ ->
                                dialog.dismiss()
                            })
                            .create()
                            .show()
                    }
                    return
                }
            }
        }
    }
}
