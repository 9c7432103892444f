/*
 * Shows a fixed list of shopping categories, each row an icon and a label inflated from
 * explore_adapter. The icons and labels come from two parallel in-code arrays. Nothing is loaded
 * from data, so the same 18 entries always appear. Tapping any of them only shows a short "Coming
 * soon..." toast.
 */
package net.ralnovio.viemax.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import net.ralnovio.viemax.R

class ExploreAdapter(val context: Context) : RecyclerView.Adapter<ExploreAdapter.ViewHolder>() {

    /**
     * Labels pair with categoryIcon by index, so the first label goes with the first icon. Both
     * arrays hold 18 entries and must keep the same length and order when a category is added or
     * removed.
     */
    val categoryList = arrayOf("Books, Games, Music & Toys", "Clothes & Fashion", "Computer, Electronics & Software",
            "Consultancy & Service", "Department Stores", "Event, Tickets & Entertainment", "Gifts & Flowers",
            "Groceries & Supermarkets", "Health & Beauty", "Home & Garden", "Leisure", "Luxury", "Office & Business",
            "Pet Food & Supplies", "Restaurants, Bars & Dinning", "Sport & Fitness", "Telecoms, Mobile & Internet",
            "Transportation & Related Services")
    val categoryIcon = arrayOf(R.drawable.books_games, R.drawable.clothes_fashion, R.drawable.computer_electronics,
            R.drawable.consultancy_service, R.drawable.department_stores, R.drawable.event_entertainment,
            R.drawable.gifts_flowers, R.drawable.groceries, R.drawable.health, R.drawable.home_garden,
            R.drawable.leisure, R.drawable.luxury, R.drawable.office_business, R.drawable.supplies,
            R.drawable.restaurants_bars, R.drawable.sport, R.drawable.telecoms, R.drawable.transportation)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.explore_adapter, parent, false)
        return ViewHolder(itemView)
    }

    /**
     * The count comes from categoryIcon alone, so a shorter categoryList would make
     * onBindViewHolder throw ArrayIndexOutOfBoundsException.
     */
    override fun getItemCount(): Int {
        return categoryIcon.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<ImageView>(R.id.iv_category).setImageResource(categoryIcon[position])
        holder.itemView.findViewById<TextView>(R.id.tv_exploreShopName).text = categoryList[position]

        // The listener is reattached on every bind, replacing the one set for the row's previous
        // position.
        holder.itemView.setOnClickListener {
            Toast.makeText(context, "Coming soon...", Toast.LENGTH_SHORT).show()
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
