/*
 * Binds a fixed array of three offer titles to tiles inflated from offer_adapter. The item count
 * comes from that array, so each added title adds a tile. A click on any tile only shows a toast
 * in the context given to the constructor.
 */
package net.ralnovio.viemax.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import net.ralnovio.viemax.R

/**
 * The explore tab's row of offers. Offers are not served yet, so every tile shows the same toast.
 */
class OfferAdapter(val context: Context) : RecyclerView.Adapter<OfferAdapter.ViewHolder>() {

    val offerList = arrayOf("Weekly offers", "Double points", "New merchants")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.offer_adapter, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return offerList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position can index offerList directly, because getItemCount returns its size.
        holder.itemView.findViewById<TextView>(R.id.tv_offer).text = offerList[position]

        holder.itemView.setOnClickListener {
            Toast.makeText(context, "Coming soon...", Toast.LENGTH_SHORT).show()
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
