/*
 * Binds each element of a Gson JSON array of review objects to a row inflated from
 * review_rating_adapter, so the row count is the array size. onBindViewHolder reads the object at
 * the row's position. It shows an optional capitalized reviewer name and the capitalized review
 * text, and paints the rating as a colored badge.
 */
package net.ralnovio.viemax.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.gson.JsonArray

import net.ralnovio.viemax.R
import net.ralnovio.viemax.utils.UtilClasses

class AllReviewAdapter(val context: Context?, val reviewList: JsonArray) : RecyclerView.Adapter<AllReviewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.review_rating_adapter, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return reviewList.size()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val reviewDetail = reviewList[position]
        val reviewDetails = reviewDetail.asJsonObject

        // Visibility is set in both branches because RecyclerView reuses holders. Without the
        // else, a row with no first_name would keep a name shown by an earlier row. The review and
        // rating keys have no such guard and must be present.
        if (reviewDetails.has("first_name")) {
            val firstName = reviewDetails["first_name"].asString
            holder.itemView.findViewById<TextView>(R.id.tv_reviewName).text = UtilClasses().setCharAtCapital(firstName)
            holder.itemView.findViewById<TextView>(R.id.tv_reviewName).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_reviewName).visibility = View.GONE
        }
        val userReview = reviewDetails["review"].asString ?: ""
        holder.itemView.findViewById<TextView>(R.id.tv_reviewDetails).text = UtilClasses().setCharAtCapital(userReview)
        val rating = reviewDetails["rating"].asInt

        val color: Int
        // Ratings of 3 or less get the green background and anything above gets orange, so 3 is
        // green and 4 is orange.
        if (rating <= 3)
            color = R.color.ralnovioGreen
        else
            color = R.color.ralnovioOrange

        holder.itemView.findViewById<TextView>(R.id.tv_average).setBackgroundResource(color)
        holder.itemView.findViewById<TextView>(R.id.tv_average).text = "$rating"
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
