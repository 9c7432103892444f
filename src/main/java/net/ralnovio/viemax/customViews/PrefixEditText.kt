package net.ralnovio.viemax.customViews

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.util.AttributeSet

/**
 * Edit text of the daily points fields, built from XML. The "%" is appended by the caller on save.
 */
class PrefixEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs)
