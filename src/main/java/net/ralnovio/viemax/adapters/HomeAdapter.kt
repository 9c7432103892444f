/*
 * Turns a Gson JSON array of merchant objects into cards from fragment_home_item, one per element.
 * onBindViewHolder fills the capitalized title and city, then hands off to three helpers: the
 * thumbnail to showPicassoImage, the date to convertDate, and the status label, color and icon to
 * getMerchantStatus. Tapping a card opens MerchantDetailActivity when a network is available and
 * otherwise shows a snackbar. The status and click handling do nothing when the nullable context
 * is null.
 */
package net.ralnovio.viemax.adapters

import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat

import net.ralnovio.viemax.MerchantDetailActivity
import net.ralnovio.viemax.R
import net.ralnovio.viemax.utils.UtilClasses
import net.ralnovio.viemax.utils.UtilVariables

class HomeAdapter(val context: Context?, val merchantData: JsonArray) : RecyclerView.Adapter<HomeAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_home_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return merchantData.size()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val merchantDetail = merchantData[position]
        val merchantDetails = merchantDetail.asJsonObject

        // The store_name, status, is_active, city, id and created_at keys are read without checks,
        // so each must be present. Only the image paths tolerate absence or JSON null.
        val merchantTitle = merchantDetails["store_name"].asString ?: ""
        holder.itemView.findViewById<AppCompatTextView>(R.id.tv_card_home_title).text = UtilClasses().setCharAtCapital(merchantTitle)

        showPicassoImage(merchantDetails, holder.itemView.findViewById(R.id.iv_card_home))

        val createdDate = convertDate(merchantDetails)

        holder.itemView.findViewById<TextView>(R.id.tv_card_home_date).text = createdDate

        val statusId = merchantDetails["status"].asInt
        val activeId = merchantDetails["is_active"].asInt

        getMerchantStatus(statusId, holder.itemView, activeId)

        val cityName = merchantDetails["city"].asString ?: ""
        holder.itemView.findViewById<AppCompatTextView>(R.id.tv_card_home_city).text = UtilClasses().setCharAtCapital(cityName)

        val merchantId = merchantDetails["id"].asInt

        // The title and id are captured per bind, and the network check runs at tap time. The
        // extras name and MerchantId carry the store name and the integer id.
        holder.itemView.setOnClickListener {
            if (context != null) {
                if (UtilClasses.isNetworkAvailable(context))
                    context.startActivity(Intent(this.context, MerchantDetailActivity::class.java).putExtra("name", merchantTitle).putExtra("MerchantId", merchantId))
                else {
                    UtilClasses.showSnackbar(
                            this.context,
                            holder.itemView, context.getString(R.string.noNetworkErrorMsg),
                            context.getString(R.string.retryMsg)
                    ) {

                    }
                }
            }
        }

    }

    /**
     * Reformats a "yyyy-MM-dd HH:mm:ss" created_at value as an abbreviated month and two-digit
     * day. The month name follows the default locale. Any other layout makes parse throw
     * ParseException, which nothing here catches.
     */
    private fun convertDate(merchantDetails: JsonObject): String {
        val date = merchantDetails["created_at"].asString
        val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val outputFormat = SimpleDateFormat("MMM dd")
        val inputDate = inputFormat.parse(date)
        return outputFormat.format(inputDate)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    // Only approved (inactive or active) merchants get the approved image; every other status keeps the pending one.
    private fun getMerchantStatus(statusId: Int, itemView: View, activeId: Int) {
        /**
         * Status is checked first, and is_active matters only for approved merchants. Approved
         * with statusIsApprove or statusActive gives a green label with image_approved. Every
         * other case is orange with image_pending, including approved with any other is_active
         * value. An unknown is_active value gets an empty label.
         */
        var statusDisplay: String
        val statusColor: Int
        val statusImage: Int

        if (context != null) {
            if (statusId == UtilVariables.statusPending) {
                statusDisplay = context.getString(R.string.statusPending)
                statusColor = R.color.ralnovioOrange
                statusImage = R.drawable.image_pending
            } else if (statusId == UtilVariables.statusApproved) {
                when (activeId) {
                    UtilVariables.statusIsApprove -> {
                        statusDisplay = context.getString(R.string.statusApproved)
                        statusColor = R.color.ralnovioGreen
                        statusImage = R.drawable.image_approved
                    }
                    UtilVariables.statusActive -> {
                        statusDisplay = context.getString(R.string.statusActive)
                        statusColor = R.color.ralnovioGreen
                        statusImage = R.drawable.image_approved
                    }
                    UtilVariables.statusInActive -> {
                        statusDisplay = context.getString(R.string.statusInactive)
                        statusColor = R.color.ralnovioOrange
                        statusImage = R.drawable.image_pending
                    }
                    else -> {
                        statusDisplay = ""
                        statusColor = R.color.ralnovioOrange
                        statusImage = R.drawable.image_pending
                    }
                }

            } else if (statusId == UtilVariables.statusRejected) {
                statusDisplay = context.getString(R.string.statusRejected)

                statusColor = R.color.ralnovioOrange
                statusImage = R.drawable.image_pending

            } else {
                statusDisplay = context.getString(R.string.empty)
                statusColor = R.color.ralnovioOrange
                statusImage = R.drawable.image_pending
            }

            // With a null context nothing is set, so a recycled row keeps its previous status. The
            // label is uppercased in the default locale.
            itemView.findViewById<TextView>(R.id.tv_card_home_status).text = statusDisplay.toUpperCase()
            itemView.findViewById<TextView>(R.id.tv_card_home_status).setTextColor(ContextCompat.getColor(context, statusColor))
            itemView.findViewById<ImageView>(R.id.iv_card_home_status).setImageResource(statusImage)
        }
    }

    private fun showPicassoImage(merchantDetails: JsonObject?, imageView: ImageView) {
        // Prefers a non-empty thumb_path, treating an absent key or JSON null as missing, and
        // otherwise falls back to main_path. With a context, a missing path becomes the
        // R.string.empty string. Exceptions such as asString on a non-primitive value are printed
        // and swallowed, so the rest of the card still binds.
        try {
            var imageUrl = merchantDetails?.get("thumb_path")?.takeUnless { it.isJsonNull }?.asString
            if (imageUrl == null && context != null) {
                imageUrl = context.getString(R.string.empty)
            }
            if (!imageUrl.isNullOrEmpty()) {
                Picasso.get().load(imageUrl).into(imageView)
            } else {
                val image = merchantDetails?.get("main_path")?.takeUnless { it.isJsonNull }?.asString ?: (if (context != null) {
                    context.getString(R.string.empty)
                }
                else
                    null)
                Picasso.get().load(image).into(imageView)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
