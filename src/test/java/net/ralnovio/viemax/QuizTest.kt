/*
 * Runs the quiz from the signed-in route to the result screen. openQuiz signs in, follows
 * RouteActivity to StartQuizActivity and starts QuizActivity. answer reads each question and its
 * right indices from the server, checks the shown question and picks either the right options or
 * one wrong option. The result intent that answer returns is then used to build
 * QuizResultActivity. The quiz marks are percentages of the question count, so the wrong count
 * sets the score. For example, 4 wrong out of 20 gives 80.
 */
package net.ralnovio.viemax

import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_quiz.*
import kotlinx.android.synthetic.main.activity_quiz_result.*
import kotlinx.android.synthetic.main.activity_start_quiz.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// The quiz (StartQuizActivity, QuizActivity, update-quiz-data) and its result (QuizResultActivity).
@RunWith(RobolectricTestRunner::class)
class QuizTest : AppTest() {

    /**
     * The seeded associate. The server updates its attempts, result, role and address as the quiz
     * is submitted and the user is upgraded.
     */
    private val user get() = api.users[0]

    /** Signs in and goes the app's way, RouteActivity then StartQuizActivity, into the quiz. */
    private fun openQuiz(): QuizActivity {
        signIn()
        // A freshly signed-in associate is routed to the start screen with all 3 attempts left.
        val startQuiz = start(StartQuizActivity::class.java, nextStarted(start(RouteActivity::class.java).get())).get()
        assertEquals("Attempts remaining: 3", startQuiz.tv_attempt.text.toString())
        startQuiz.btnStartQuiz.performClick()
        return start(QuizActivity::class.java, nextStarted(startQuiz)).get()
    }

    /**
     * The option's row is taken with getChildAt, so options 0 to 3 must all be laid out as
     * children.
     */
    private fun pick(quiz: QuizActivity, option: Int) =
        quiz.lv_ansList.run { performItemClick(getChildAt(option), option, option.toLong()) }

    /** Answers the questions from [from] until [to], the first [wrong] of all wrongly; returns what the quiz starts after the last. */
    private fun answer(quiz: QuizActivity, wrong: Int = 0, from: Int = 0, to: Int = api.questions.size): Intent? {
        for (i in from until to) {
            val question = api.questions[i]
            val right = question["answers"].asJsonArray.map { it.asInt }
            assertEquals("Q${i + 1}. ${question["question"].asString}", quiz.tv_question.text.toString())
            (if (i < wrong) listOf((0..3).first { it !in right }) else right).forEach { pick(quiz, it) }
            quiz.btn_next.performClick()
        }
        // Only after the last question does the quiz start the result screen. A partial run
        // returns null and leaves the quiz open.
        return if (to == api.questions.size) nextStarted(quiz) else null
    }

    private fun quitDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun quizShowsTheQuestionsAndSendsTheAnswers() {
        val quiz = openQuiz()
        quiz.onBackPressed()
        assertEquals("Do you want to quit the quiz?", quitDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        quitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil("the quit dialog closes") { !quitDialog().isShowing }
        assertFalse(quiz.isFinishing)
        quiz.btn_next.performClick()
        assertEquals("Please select atleast one answer", ShadowToast.getTextOfLatestToast())
        pick(quiz, 0); pick(quiz, 1) // one answer: the second choice replaces the first
        quiz.btn_next.performClick()
        // With 20 questions the bar runs to 1000 and moves 50 for each answer, so 50 means the
        // first question was accepted.
        waitUntil("the progress bar advances") { quiz.progressBar.progress == 50 }
        (0..3).forEach { pick(quiz, it) }; pick(quiz, 1) // several answers: 1 is taken off again
        quiz.btn_next.performClick()
        // Questions 3 to 20 are answered correctly. The first two were also right, so the marks
        // come to 100.
        val result = answer(quiz, from = 2)!!
        assertEquals("SUBMIT QUIZ", quiz.btn_next.text.toString())
        waitUntil("the progress bar is full") { quiz.progressBar.progress == 1000 }
        assertEquals(QuizResultActivity::class.java.name, result.component!!.className)
        assertEquals(100, result.getIntExtra("Marks", 0))
        assertEquals(1, user.quizAttempts)
        assertEquals("Pass", user.quizResult)
    }

    @Test
    fun marksCountEachQuestionOnceOutOfTheQuizLength() {
        // Removes questions 11 to 20, which leaves 10, so each question is worth 10 marks.
        api.questions.subList(10, 20).clear()
        val quiz = openQuiz()
        // Question 1 is answered wrong and questions 2 to 9 right. Question 10 then gets a wrong
        // pick, which makes 8 of 10 right.
        answer(quiz, wrong = 1, to = 9)
        pick(quiz, (0..3).first { it !in api.questions[9]["answers"].asJsonArray.map { a -> a.asInt } })
        offline { quiz.btn_next.performClick() } // submitted again after the no-network message
        // The second submit must count question 10 only once after the offline try, so the marks
        // stay 80.
        quiz.btn_next.performClick()
        val result = nextStarted(quiz)
        assertEquals(80, result.getIntExtra("Marks", 0))
        assertEquals("Pass", user.quizResult)
    }

    @Test
    fun resultScreenOpensWithoutASavedQuiz() {
        // The result screen opens with no intent and no saved quiz, and its button text is left
        // empty.
        assertEquals("", start(QuizResultActivity::class.java).get().btn_result.text.toString())
    }

    @Test
    fun passAtEightyPercentUpgradesToConsultant() {
        // 4 wrong of 20 gives 16 right, which is 80%. This is the lowest score that passes.
        val result = start(QuizResultActivity::class.java, answer(openQuiz(), wrong = 4)).get()
        assertEquals("Pass", user.quizResult)
        assertTrue(result.tv_status.text.startsWith("PASS"))
        assertEquals(" 80% score", result.tv_result_score.text.toString())
        assertTrue(result.viewKonfetti.visibility == View.VISIBLE && result.viewKonfetti.isActive())
        result.btn_result.performClick()
        assertEquals(ConsultantTnCActivity::class.java.name, nextStarted(result).component!!.className)
        assertTrue(prefs.getBoolean("UserUpgrade", false))
        assertEquals("consultant_user", user.userRole)
        // After the upgrade the server's record holds the consultant role and a billing address
        // with its city.
        assertEquals("Toronto", user.billingAddress["city"].asString)
    }

    @Test
    fun failsOfferRetriesUntilTheThirdEndsTheQuiz() {
        // 5 wrong of 20 gives 15 right, which is 75% and a fail.
        var result = start(QuizResultActivity::class.java, answer(openQuiz(), wrong = 5)).get()
        assertEquals("Fail", user.quizResult)
        assertTrue(result.tv_status.text.startsWith("FAIL"))
        assertEquals(" 75% score", result.tv_result_score.text.toString())
        assertEquals(View.GONE, result.viewKonfetti.visibility)
        assertEquals("Take 2 attempt", result.btn_result.text.toString())
        result.btn_result.performClick()
        val retry = nextStarted(result)
        assertEquals(QuizActivity::class.java.name, retry.component!!.className)
        // Leaving a retry through the quit dialog does not count as an attempt, so the count stays
        // at 1.
        val quitting = start(QuizActivity::class.java, retry).get()
        quitting.onBackPressed()
        quitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the quiz closes") { quitting.isFinishing }
        assertEquals(1, user.quizAttempts)

        // All 20 are answered wrong, which scores 0 on the second attempt. The button then offers
        // the third.
        result = start(QuizResultActivity::class.java, answer(start(QuizActivity::class.java, retry).get(), wrong = 20)).get()
        assertEquals("Take 3 attempt", result.btn_result.text.toString())
        result.btn_result.performClick()
        // The third failed attempt uses up all three. The screen shows the support message and
        // hides the score card.
        result = start(QuizResultActivity::class.java, answer(start(QuizActivity::class.java, nextStarted(result)).get(), wrong = 20)).get()
        assertEquals(3, user.quizAttempts)
        assertEquals("You have no attempts left. Please contact support.", result.tv_result_msg.text.toString())
        assertEquals(View.VISIBLE, result.tv_failSupport.visibility)
        assertEquals(View.GONE, result.cvScore.visibility)
        // Exit kills the process, which would end the test run too, so it is only looked at.
        assertEquals("Exit", result.btn_result.text.toString())
    }
}
