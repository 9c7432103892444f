// Stand-in for the StepView library (com.shuhart.stepview:stepview), which no registry here serves.
// Written from the app's calls: go(step, animate), done(isDone), stepCount; step count from app:sv_stepsNumber.
package com.shuhart.stepview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class StepView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    val stepCount: Int =
        attrs?.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "sv_stepsNumber", 0) ?: 0

    private var currentStep = 0
    private var isDone = false
    private val density = resources.displayMetrics.density
    private val radius = 12 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 2 * density }
    private val reachedColor = Color.parseColor("#07a0c7")
    private val pendingColor = Color.LTGRAY

    /**
     * This stub ignores animate and switches steps at once, unlike StepView, which animates the
     * move to the new step when animate is true.
     */
    fun go(step: Int, animate: Boolean) {
        currentStep = step
        invalidate()
    }

    fun done(isDone: Boolean) {
        this.isDone = isDone
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = (2 * radius + 2 * density).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(
            resolveSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(height, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        if (stepCount <= 0) return
        val left = paddingLeft + radius
        val gap = if (stepCount > 1) (width - paddingRight - radius - left) / (stepCount - 1) else 0f
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        for (i in 0 until stepCount) {
            val cx = left + i * gap
            paint.color = if (isDone || i <= currentStep) reachedColor else pendingColor
            if (i > 0) canvas.drawLine(cx - gap + radius, cy, cx - radius, cy, paint)
            canvas.drawCircle(cx, cy, radius, paint)
        }
    }
}
