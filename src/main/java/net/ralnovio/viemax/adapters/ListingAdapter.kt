package net.ralnovio.viemax.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.gson.JsonArray

import net.ralnovio.viemax.OnMaterialItemClickListener
import net.ralnovio.viemax.R

/**
 * One row per marketing-material item of one type, showing its "name". The context must implement
 * OnMaterialItemClickListener, which gets the type and position of a tapped row.
 */
class ListingAdapter(val context: Context, val list: JsonArray, val type: Int) : RecyclerView.Adapter<ListingAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.listing_adapter, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return list.size()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tv_material_name).text = list[position].asJsonObject["name"].asString

        holder.itemView.setOnClickListener {
            (context as OnMaterialItemClickListener).onMaterialItemClick(type, holder.adapterPosition, context)
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
