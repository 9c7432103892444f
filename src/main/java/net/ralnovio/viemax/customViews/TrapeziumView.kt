/*
 * A view that sets a new Trapezium drawable as its background when constructed.
 */
package net.ralnovio.viemax.customViews

import android.content.Context
import android.util.AttributeSet
import android.view.View

class TrapeziumView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {

    init {
        background = Trapezium()
    }

}
