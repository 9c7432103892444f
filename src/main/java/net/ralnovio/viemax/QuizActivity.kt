/*
 * Runs a stored quiz one question at a time, grades each answer locally, submits the grades to the
 * server and opens the result screen. Setup loads the question array from preferences. onItemClick
 * collects the chosen options in tempArrayList, and the next button calls submitQuiz, which grades
 * the current question into the right or wrong id lists, then either shows the next question or
 * builds and sends the request. A successful response replaces the stored quiz and starts
 * QuizResultActivity. currentQuestion, tempArrayList and the two id lists carry state between
 * these steps.
 */
package net.ralnovio.viemax

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.method.ScrollingMovementMethod
import android.transition.TransitionManager
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_quiz.*

import net.ralnovio.viemax.adapters.AnswersAdapter
import net.ralnovio.viemax.apiCall.OtherAPICalls
import net.ralnovio.viemax.customViews.ProgressTransition
import net.ralnovio.viemax.dataClasses.QuizList
import net.ralnovio.viemax.utils.UtilClasses
import net.ralnovio.viemax.utils.UtilVariables

class QuizActivity : AppCompatActivity(), AdapterView.OnItemClickListener {


    /**
     * Zero-based index into quizJsonData of the question on screen; it only moves forward.
     */
    private var currentQuestion = 0
    /**
     * Values chosen for the current question; it is cleared whenever a new question is shown.
     */
    private var tempArrayList = arrayListOf<Int>()
    /**
     * Ids of questions graded correct and wrong; each id sits in at most one list because
     * checkAnswer removes it from both before re-adding it.
     */
    private var rightAnsSArrayList = arrayListOf<Int>()
    private var wrongAnsSArrayList = arrayListOf<Int>()
    private lateinit var quizJsonData: JsonArray
    /**
     * Stays 0 until a successful response sets it, and is sent as attempt_count.
     */
    private var quizAttemptCount = 0
    private var questionAttemptCount = 0
    /**
     * Set by calculatePercentage just before sending; saveDataIntoSharedPref reads it after the
     * response arrives.
     */
    private var marksObtained = 0
    /**
     * Scale of the progress bar. Each graded question adds totalCount / question count with
     * integer division, so 3 questions add 333 each and end at 999.
     */
    private val totalCount = 1000
    private val quizJsonFile = "quiz.json"
    private val btnText = "SUBMIT QUIZ"
    private val toastMsg = "Please select atleast one answer"
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var progressDialog: AlertDialog
    private var currentProgressCount = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quiz)
        initialize()
    }

    private fun initialize() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        progressDialog = UtilClasses.showCustomProgressDialog(this)
        lv_ansList.onItemClickListener = this
        getQuizDetails()
        btn_next.setOnClickListener {
            submitQuiz()
        }
    }

    // Loading the quiz stored in shared preferences
    private fun getQuizDetails() {
        // Precondition: a quiz must already be stored under QuizDetails before this screen opens.
        val quizJson: String = PreferenceManager.getDefaultSharedPreferences(this).getString("QuizDetails", null)
        val item = Gson().fromJson(quizJson, QuizList::class.java).question_list
        quizJsonData = item.asJsonArray
        // An empty question list closes the screen instead of showing a question.
        if (quizJsonData.size() > 0) {
            initializeFirstQuiz()
        } else {
            Toast.makeText(this, "Quiz is not available, Try again", Toast.LENGTH_SHORT).show()
            this.finish()
        }
    }

    private fun initializeFirstQuiz() {
        tv_question.movementMethod = ScrollingMovementMethod()
        // Questions are labelled from 1, so index 0 shows as "Q1. ".
        tv_question.text = "Q" + (
                currentQuestion + 1).toString() + ". " +
                quizJsonData.get(currentQuestion).asJsonObject.get("question").asString
        val options = quizJsonData.get(currentQuestion).asJsonObject.get("options").asJsonArray
        lv_ansList.adapter =AnswersAdapter(this,options)
    }

    override fun onPause() {
        super.onPause()
        // Hides the progress dialog when the screen leaves the foreground, so it is not left
        // showing over another screen.
        UtilClasses.dismissCustomProgressDialog(progressDialog)
    }

    private fun sendQuizAnsAPI(ansObj: JsonObject) {
        progressDialog.show()
        try {
            // The request runs on the IO scheduler and its result is delivered on the main thread,
            // so both handlers can touch views. The catch only sees errors thrown while building
            // the call; request failures go to quizListAPIFail.
            OtherAPICalls().getAPIService().sendQuizAns(ansObj)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { ansResponse -> quizListAPIResponse(ansResponse) },
                            { e -> quizListAPIFail(e) }
                    )
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }

    private fun quizListAPIFail(error: Throwable?) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        // The retry action rebuilds and resends the whole request from the current lists.
        UtilClasses.showSnackbar(this, cl_quizActivity, "Fail to submit quiz.", getString(R.string.retryMsg)){
            moveToNextActivity()
        }
        Log.d("onQuizResponse", "${error?.message}")
    }

    private fun quizListAPIResponse(ansResponse: QuizList) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        // Only a success leaves the screen. On failure the user stays on the last question with a
        // toast.
        if (ansResponse.success) {
            quizJsonData = ansResponse.question_list.asJsonArray
            quizAttemptCount = ansResponse.attempt
            saveDataIntoSharedPref(ansResponse)
        }else{
            Toast.makeText(this@QuizActivity, "Fail Quiz", Toast.LENGTH_SHORT).show()
        }
    }


    private fun submitQuiz() {
        if (tempArrayList.size == 0) {
            Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show()
        } else {
            // Stops adding once the bar is full; the clamp below still keeps the value within
            // 0..totalCount.
            if (currentProgressCount < totalCount) {
                currentProgressCount += totalCount / quizJsonData.size()
            }
            TransitionManager.beginDelayedTransition(ll_transition, ProgressTransition())
            progressBar.progress = Math.max(0, Math.min(totalCount, currentProgressCount))

            // Grading must happen before moving on, because checkAnswer reads the question at
            // currentQuestion.
            checkAnswer(currentQuestion, tempArrayList)

            // After the last question currentQuestion is not advanced, so pressing the button
            // again re-grades that question and resends.
            if (currentQuestion < quizJsonData.size() - 1)
                moveToNextQuestion()
            else {
                moveToNextActivity()
            }
        }


    }

    private fun moveToNextActivity() {
        if (!UtilClasses.isNetworkAvailable(this))
            UtilClasses.showSnackbar(this, cl_quizActivity, getString(R.string.noNetworkErrorMsg), getString(R.string.retryMsg)){
                moveToNextActivity()
            }
        else {
            val accessToken: String = PreferenceManager.getDefaultSharedPreferences(this).getString("AccessToken", null)
            val uId: String = PreferenceManager.getDefaultSharedPreferences(this).getString("UserId", null)

            val ansRequestObj = JsonObject()
            val ansList = Gson().toJsonTree(rightAnsSArrayList).asJsonArray
            val wrongAnsList = Gson().toJsonTree(wrongAnsSArrayList).asJsonArray
            ansRequestObj.addProperty("accessToken", accessToken)
            ansRequestObj.addProperty("uid", uId)
            ansRequestObj.addProperty("attempt_count", quizAttemptCount)
            ansRequestObj.add("correct_question", ansList)
            ansRequestObj.add("wrong_question", wrongAnsList)
            val result = getString(R.string.quizStatusFail)
            // The pass line is 80. With 5 questions and 1 wrong the mark is 80 and the quiz
            // passes.
            marksObtained = calculatePercentage()
            ansRequestObj.addProperty("result", if (marksObtained >= 80) getString(R.string.quizStatusPass) else result)
            sendQuizAnsAPI(ansRequestObj)
        }
    }

    private fun calculatePercentage(): Int {
        // Every question not in the wrong list counts as right, and toInt truncates. With 3
        // questions and 1 wrong, 66.67 becomes 66.
        val marks = ((quizJsonData.size() - wrongAnsSArrayList.size) * 100.0 / quizJsonData.size()).toInt()
        Log.d("perc",marks.toString())
        return marks
    }

    private fun moveToNextQuestion() {
        currentQuestion++
        tv_question.text = "Q" + (
                currentQuestion + 1).toString() + ". " + quizJsonData.get(currentQuestion).asJsonObject.get("question").asString
        val options = quizJsonData.get(currentQuestion).asJsonObject.get("options").asJsonArray
        lv_ansList.adapter = AnswersAdapter(this, options)
        // Drops the previous question's choices so they are not graded against the new one;
        // invalidateViews redraws the rows.
        tempArrayList.clear()
        lv_ansList.invalidateViews()

        // On Last question
        if (currentQuestion == quizJsonData.size() - 1) {
            btn_next.text = btnText
        }

    }

    private fun saveDataIntoSharedPref(ansResponse: QuizList) {
        // Replaces the stored quiz with the server's response and stores the mark; apply() writes
        // the preferences asynchronously.
        UtilClasses.removeSpecificSharedPreference(this, "QuizDetails")
        sharedPreferences.edit().apply {
            putString("QuizDetails", Gson().toJson(ansResponse))
            putInt(UtilVariables.spQuizObtainedMarksKey, marksObtained)
        }.apply()

       val intent:Intent = Intent(this@QuizActivity, QuizResultActivity::class.java)
        // The mark is also passed directly to the result screen as an extra.
        intent.putExtra(UtilVariables.spQuizObtainedMarksKey,marksObtained)
        startActivity(intent)
        finish()
    }

    private fun checkAnswer(currentQuestionPosition: Int, selectedAnsList: ArrayList<Int>) {
        val ans = quizJsonData.get(currentQuestionPosition).asJsonObject
                .get("answers").asJsonArray
        val rightAns = arrayListOf<Int>()
        for (i in 0 until ans.size()) {
            rightAns.add(ans.get(i).asInt)
        }
        // Sorting in place makes the order of taps irrelevant. A selection of [3, 1] becomes [1,
        // 3] and matches an answers array stored as [1, 3]; the comparison is element by element
        // in order.
        selectedAnsList.sort()
        // A question graded again (the last one, when submitting is retried) keeps only its new
        // grade.
        val questionId = quizJsonData.get(currentQuestionPosition).asJsonObject.get("id").asInt
        rightAnsSArrayList.remove(questionId)
        wrongAnsSArrayList.remove(questionId)
        // A question counts as right only when the selected set exactly matches the answers, so
        // any missing or extra choice makes it wrong.
        if (rightAns.equals(selectedAnsList))
            rightAnsSArrayList.add(quizJsonData.get(currentQuestionPosition).asJsonObject.get("id").asInt)
        else wrongAnsSArrayList.add(quizJsonData.get(currentQuestionPosition).asJsonObject.get("id").asInt)
        Log.d("Right", rightAnsSArrayList.toString())
        Log.d("Wrong", wrongAnsSArrayList.toString())
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The value the adapter returns for this row is what gets stored, and checkAnswer later
        // compares it with the numbers in the answers array.
        val itemPos = lv_ansList?.getItemAtPosition(position)

        val isSelected = tempArrayList.contains(itemPos)
        var background: GradientDrawable
        var listview: View?
        val rightAns = quizJsonData.get(currentQuestion).asJsonObject.get("answers").asJsonArray
        val options = quizJsonData.get(currentQuestion).asJsonObject.get("options").asJsonArray

        // The border drawable's "shape" layer gets its stroke recolored to mark a row as selected
        // (orange) or not (primary color).
        val textViewBackground = ContextCompat.getDrawable(this, R.drawable.ans_text_change_border) as LayerDrawable
        background = textViewBackground.findDrawableByLayerId(R.id.shape) as GradientDrawable

        // The number of correct answers picks the mode: more than one lets the user toggle several
        // options, while exactly one behaves like a single choice.
        if (rightAns.size() > 1) { // Multiple Answer Selection
            if (isSelected) {
                tempArrayList.remove(itemPos)
                // Reverting Previously selected answer back to normal
                listview = view
                listview?.findViewById<TextView>(R.id.tv_answer)?.setTextColor(Color.BLACK)
                background.setStroke(5, ContextCompat.getColor(this, R.color.colorPrimary));
            } else {
                tempArrayList.add(itemPos as Int)
                // Updating the current selected answer
                listview = view
                listview?.findViewById<TextView>(R.id.tv_answer)?.setTextColor(resources.getColor(R.color.ralnovioOrange))
                background.setStroke(5, ContextCompat.getColor(this, R.color.ralnovioOrange));
            }
            listview?.findViewById<TextView>(R.id.tv_answer)?.setBackground(textViewBackground)
        } else {  // Single Answer Selection
            // Tapping the chosen option again clears the choice; tapping another replaces it.
            if (isSelected) {
                tempArrayList.clear()
            } else {
                tempArrayList.clear()
                tempArrayList.add(itemPos as Int)
            }

            // Repaints every row by child index so the previous choice is unmarked. Indices with
            // no child view return null, which the safe calls skip.
            for (i in 0..options.size()) {
                listview = parent?.getChildAt(i)
                if (tempArrayList.contains(i)) {
                    // Updating the current selected answer
                    listview?.findViewById<TextView>(R.id.tv_answer)?.setTextColor(resources.getColor(R.color.ralnovioOrange))
                    background.setStroke(5, ContextCompat.getColor(this, R.color.ralnovioOrange));
                    listview?.findViewById<TextView>(R.id.tv_answer)?.setBackgroundDrawable(getDrawable(R.drawable.ans_text_change_border));
                } else {
                    listview?.findViewById<TextView>(R.id.tv_answer)?.setTextColor(Color.BLACK)
                    background.setStroke(5, ContextCompat.getColor(this, R.color.colorPrimary));
                    listview?.findViewById<TextView>(R.id.tv_answer)?.setBackground(textViewBackground)
                }
            }
        }
    }

    override fun onBackPressed() {
        // Leaving needs confirmation in a dialog. Confirming runs the normal back handling and
        // finishes the screen, while cancel keeps the quiz and its progress.
        UtilClasses.customDialogWithButtons(this,getString(R.string.quit),getString(R.string.quit_quiz_msg),getString(R.string.quit),{super.onBackPressed()
            finish()},getString(android.R.string.cancel))
    }

}
