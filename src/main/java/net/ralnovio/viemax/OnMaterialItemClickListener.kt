/*
 * Callback reporting a clicked material item's type, position and nullable context.
 */
package net.ralnovio.viemax

import android.content.Context

interface OnMaterialItemClickListener {
    fun onMaterialItemClick(type: Int, position: Int, context: Context?)
}
