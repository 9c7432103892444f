package net.ralnovio.viemax.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import net.ralnovio.viemax.R

/**
 * Last step of adding a merchant: shows the terms, which the activity's button accepts.
 */
class TermsNconditionFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_terms_ncondition, container, false)
        // The terms text is HTML markup.
        view.findViewById<TextView>(R.id.tv_terms_content).text = Html.fromHtml(getString(R.string.terms_conditions_detail_text))
        return view
    }
}
