/*
 * Shows two lists in one layout: a horizontal strip backed by an offer adapter and a two-column
 * grid backed by an explore adapter. Both adapters are built when the fragment attaches, so they
 * already exist when onCreateView wires them to their recycler views.
 */
package net.ralnovio.viemax.fragments

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import net.ralnovio.viemax.R
import net.ralnovio.viemax.adapters.ExploreAdapter
import net.ralnovio.viemax.adapters.OfferAdapter

class ExploreFragment: Fragment() {
    lateinit var offerAdapter : OfferAdapter
    lateinit var exploreAdapter: ExploreAdapter

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Built here rather than in onCreateView, so the same adapters are reused if the view is
        // recreated while the fragment stays attached.
        offerAdapter = OfferAdapter(context)
        exploreAdapter = ExploreAdapter(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_explore, container, false)

        view.findViewById<RecyclerView>(R.id.recyclerView_offers).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        view.findViewById<RecyclerView>(R.id.recyclerView_offers).adapter = offerAdapter

        // Two columns; with no span lookup set, each item takes one column.
        view.findViewById<RecyclerView>(R.id.recyclerView_explore).layoutManager = GridLayoutManager(context, 2)
        view.findViewById<RecyclerView>(R.id.recyclerView_explore).adapter = exploreAdapter

        return view
    }
}
