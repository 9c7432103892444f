/*
 * Supplies a ListView with one bordered text row per string in the quiz options JSON array.
 * getView inflates a new answer_listview_item view on every call and sets its text to black. It
 * gives the answer text a border background and writes the option's string. The QuizActivity
 * serves only as the Context for loading the drawable and the color.
 */
package net.ralnovio.viemax.adapters

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.google.gson.JsonArray

import net.ralnovio.viemax.QuizActivity
import net.ralnovio.viemax.R

class AnswersAdapter(val quizActivity: QuizActivity, val options: JsonArray) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val layoutInflater = LayoutInflater.from(parent?.context)
        val view = layoutInflater.inflate(R.layout.answer_listview_item, parent, false)
        var listItemText: TextView?
        view.findViewById<TextView>(R.id.tv_answer).setTextColor(android.graphics.Color.BLACK)
        // The casts require ans_text_change_border to be a layer-list holding a GradientDrawable
        // layer with id shape. That layer's stroke is set to 5 pixels in colorPrimary before the
        // drawable becomes the background.
        var mLayerDrawable = ContextCompat.getDrawable(quizActivity, R.drawable.ans_text_change_border) as LayerDrawable
        var gradientDrawable = mLayerDrawable.findDrawableByLayerId(R.id.shape) as GradientDrawable
        gradientDrawable.setStroke(5, ContextCompat.getColor(quizActivity, R.color.colorPrimary))

        listItemText = view.findViewById(R.id.tv_answer)
        listItemText?.background = mLayerDrawable
        val option = options[position]
        view.findViewById<TextView>(R.id.tv_answer).text = option.asString

        return view
    }

    /**
     * The item is the position itself, not the option text, and getItemId returns the same number.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    override fun getCount(): Int {
        return options.size()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
