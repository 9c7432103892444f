package net.ralnovio.viemax

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Process
import android.preference.PreferenceManager
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.JsonObject

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import net.ralnovio.viemax.apiCall.LoginAPICalls
import net.ralnovio.viemax.apiCall.OtherAPICalls
import net.ralnovio.viemax.dataClasses.QuizList
import net.ralnovio.viemax.dataClasses.UserDetails
import net.ralnovio.viemax.utils.UtilClasses

/**
 * Routing screen: loads the user's details, accepts only the associate role, then reads the quiz
 * state to choose which screen opens next.
 */
class RouteActivity : AppCompatActivity() {




    private lateinit var sharedPreference: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rought)

        sharedPreference = PreferenceManager.getDefaultSharedPreferences(this)

        //call the method to check network and call user detail api
        checkNetworkNCallAPI()
    }





    /**
     * method to check network and call user detail api
     */
    private fun checkNetworkNCallAPI() {

        // The retry action passes this same method, so every tap checks the network again until a
        // connection exists.
        if (!UtilClasses.isNetworkAvailable(this@RouteActivity)){

            //Snackbar with retry is shown when there is no internet connection
            UtilClasses.showSnackbar(this@RouteActivity,findViewById<ConstraintLayout>(R.id.cl_route),
                getString(R.string.noNetworkErrorMsg),getString(R.string.retryMsg),
                this::checkNetworkNCallAPI)

        }else{

            //call the API to fetch user details
            getUserDetailAPI()


        }
    }



    /**
     *  Call the user detail api and check the user role
     */
    private fun getUserDetailAPI() {

        //STEP1: CREATE API CALL OBJECT
        val getLoginObj = LoginAPICalls()
        //STEP2: CREATE OBSERVABLE
        val call = getLoginObj.getAPIService().userDetails("Bearer "+ PreferenceManager.getDefaultSharedPreferences(this).getString("TokenKey",getString(R.string.empty)))
        //STEP3: HIT THE API
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { result ->
                saveUserDetails(result)

            }, Consumer { error ->
                Log.d("onUserUFailure", "${error.message}")
                UtilClasses.showSnackbar(this@RouteActivity, findViewById<ConstraintLayout>(R.id.cl_route),
                    "Fail to fetch user details", getString(R.string.retryMsg), this::checkNetworkNCallAPI)
            })

    }



    private fun saveUserDetails(userDetails: UserDetails?) {

        try {
            if (userDetails!=null && userDetails.success){
                var userDetailObj = userDetails.user
                // The user JSON is stored before the role check, so it is saved even when the role
                // is rejected.
                storeUserDataToSharePref(userDetailObj)
                // If user_role is absent, get returns null and this call throws; the catch below
                // only prints the trace, so no screen opens.
                val roleString = userDetailObj.get("user_role").asString?:getString(R.string.empty)


                // Only "associate_user" may continue; every other role sees a dialog whose OK
                // button ends the app.
                when(roleString){
                    "associate_user" ->{
                        callGetQuizAPI()
                    }
                    else -> {

                        UtilClasses.customDialogWithButtons(this,
                            getString(R.string.quizfinalfailTitle),
                            getString(R.string.invalidRoleErrorMsg),
                            getString(R.string.alertOk),
                            this::alertPositiveBtnClick,
                            getString(android.R.string.cancel))



                    }
                }

            }else{
                Toast.makeText(this@RouteActivity,"Fail to fetch user details ",Toast.LENGTH_SHORT).show()
            }

        }catch (e: Exception){
            e.printStackTrace()
        }

    }

    /**
     * Close the app when the user role is not allowed
     */
    private fun alertPositiveBtnClick() {
        // This kills the whole process rather than just finishing this screen, so no back stack
        // remains.
        Process.killProcess(Process.myPid())
        System.exit(0)
    }


    /**
     * network check and call Get Quiz List API
     */

    private fun callGetQuizAPI() {

        if (!UtilClasses.isNetworkAvailable(this@RouteActivity)){

            //Snackbar with retry is shown when there is no internet connection
            UtilClasses.showSnackbar(this@RouteActivity,findViewById<ConstraintLayout>(R.id.cl_route),
                getString(R.string.noNetworkErrorMsg),getString(R.string.retryMsg),
                this::callGetQuizAPI)

        }else{

            //call the API to get the quiz list
            val token = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("AccessToken",null)

            // UserId must be stored as a decimal string, because parseInt below throws on null or
            // non-numeric text.
            val userId = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("UserId",null)


            //STEP1: CREATE API CALL OBJECT
            val getQuizlistObj = OtherAPICalls()
            //STEP2: CREATE OBSERVABLE
            val call = getQuizlistObj.getAPIService().getQuizList(token, Integer.parseInt(userId))
            //STEP3: SUBSCRIBE AND HIT THE API
            call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { result ->
                    quizResponseDetails(result)

                }, Consumer { error ->
                    Log.d("onQuizFailure", "${error.message}")
                    UtilClasses.showSnackbar(this@RouteActivity, findViewById<ConstraintLayout>(R.id.cl_route),
                        "Fail to fetch quiz details", getString(R.string.retryMsg), this::callGetQuizAPI)
                })


        }
    }


    /**
     * get the quiz result
     */


    private fun quizResponseDetails(quizListResponse: QuizList) {

        try {


            val isDigitalSignDone = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("DigitalSignature",false)
            val isUserUpgraded = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("UserUpgrade",false)
            val quizResultPass = getString(R.string.quizStatusPass)
            val quizResultFail = getString(R.string.quizStatusFail)




            val quizAccessAttempt = quizListResponse.attempt
            val quizResult = quizListResponse.result


            // The quiz response is saved before branching so whichever screen opens next can read
            // "QuizDetails".
            saveQuizDetailToSharedPreference(quizListResponse)

            // The checks run in order. With no result yet the quiz starts. Two attempts and a fail
            // also restart the quiz, while three attempts and a fail open the result screen. Any
            // other combination opens nothing.
            if (quizResult == null) {
                //Call quiz start Activity
                callQuizActivity()
            }else if (quizAccessAttempt < 3 && quizResult != quizResultPass) {
                //Call quiz start Activity
                callQuizActivity()
            } else if (quizResult == quizResultFail && quizAccessAttempt == 3){

                //call the quiz result screen
                startActivity(Intent(this@RouteActivity, QuizResultActivity::class.java))
                finish()
            }else if (quizResult == quizResultPass){

                // A passed user goes to the merchant list only after the digital signature is
                // done, and to the T&C screen otherwise.
                if (isDigitalSignDone){
                    //call Merchant List Activity
                    startActivity(Intent(this, MerchantListingActivity::class.java))
                    finish()
                }else{
                    //call the consultant Tnc Activity
                    startActivity(Intent(this, ConsultantTnCActivity::class.java))
                    finish()
                }
            }



        }catch (e: Exception){
            e.printStackTrace()
        }

    }

    /**
     * call quiz activity
     */
    private fun callQuizActivity() {
        startActivity(Intent(this@RouteActivity, StartQuizActivity::class.java))
        // finish removes this routing screen, so Back does not return to it.
        finish()
    }


    /**
     * Function to store user Quiz Details to Shared Preference
     * @param quizListResponse  List of Quiz Question and associated params
     */
    private fun saveQuizDetailToSharedPreference(quizListResponse: QuizList) {

        UtilClasses.removeSpecificSharedPreference(this@RouteActivity,"QuizDetails")
        val editor = sharedPreference.edit()
        // The whole response is stored as one Gson JSON string. apply writes to disk in the
        // background, but later reads of these preferences see the new value at once.
        editor.putString("QuizDetails",Gson().toJson(quizListResponse))
        editor.apply()
    }





    /**
     * Store user details to shared preferences
     * @param[userDetailInfo] user details
     */
    private fun storeUserDataToSharePref(userDetailInfo: JsonObject) {
        val editor = sharedPreference.edit()
        editor.putString("UserDetails",Gson().toJson(userDetailInfo))
        editor.apply()
    }


}
