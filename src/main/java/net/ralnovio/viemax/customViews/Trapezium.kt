/*
 * Fills its bounds with a solid blue shape whose top edge slopes down from the top-left corner to
 * a point on the right side, dropped by the height times the tangent of a fixed degree angle.
 */
package net.ralnovio.viemax.customViews

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable
import kotlin.math.tan

class Trapezium: Drawable() {

    private val offsetAngle: Int = 12
    private val ralnovioBlue = "#07a0c7"
    private val ralnovioGreen = "#83bb26"

    override fun draw(canvas: Canvas?) {

        val width = bounds.width().toFloat()
        val height = bounds.height().toFloat()
        // Converts degrees to radians; with 12 degrees and a height of 100, offset is about 21.3,
        // so the right edge starts at y 21.3.
        val offset = height * tan(offsetAngle * 0.017453292519943295) // formula for offset


        val path = Path()
        path.moveTo(0f, 0f)
        path.lineTo(width, offset.toFloat())
        path.lineTo(width, height)
        path.lineTo(0f, height)
        path.close()

        val paint = Paint()
        paint.shader = gradient
        paint.style = Paint.Style.FILL

        canvas?.drawPath(path, paint)

    }

    private val gradient: SweepGradient
        get() {

            val colorBlue = Color.parseColor(ralnovioBlue)


            val cx = 1f
            val cy = 1f

            // Both colors are the same, so the sweep around (1, 1) yields a uniform fill.
            return SweepGradient(cx, cy, colorBlue, colorBlue)

        }

    override fun setAlpha(alpha: Int) {
        // do nothing
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        // do nothing
    }

    override fun getOpacity(): Int {
        return PixelFormat.OPAQUE
    }
}
