/*
 * Binds a fixed list of test results to result cards. Each card shows the formatted BAC value, a
 * colored badge, the timestamp and the device serial. The list is taken once at construction and
 * never changes, so new data needs a new adapter. Both the card and its details button open
 * ResultDetailActivity with the result id and the isCloudResults flag as extras. Tapping the card
 * also calls the optional onItemClick first.
 */
package io.renrador.bacmeter.ui.results

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import io.renrador.bacmeter.R
import io.renrador.bacmeter.data.model.BacTestResult
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * isCloudResults is forwarded unchanged to every detail screen this adapter opens, under the
 * is_cloud_result extra.
 */
class ResultsAdapter(
    private val results: List<BacTestResult>,
    private val onItemClick: ((BacTestResult) -> Unit)? = null,
    private val isCloudResults: Boolean = false
) : RecyclerView.Adapter<ResultsAdapter.ResultViewHolder>() {

    /**
     * Looks up the card's child views once per holder, so binding only has to set their contents.
     */
    class ResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val bacValueText: TextView = itemView.findViewById(R.id.text_bac_value)
        val bacBadge: MaterialCardView = itemView.findViewById(R.id.bac_badge)
        val dateText: TextView = itemView.findViewById(R.id.text_date)
        val serialText: TextView = itemView.findViewById(R.id.text_serial)
        val viewDetailsButton: MaterialButton = itemView.findViewById(R.id.btn_view_details)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_test_result, parent, false)
        return ResultViewHolder(view)
    }

    override fun getItemCount(): Int = results.size

    override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
        val result = results[position]

        holder.bacValueText.text = result.getFormattedBacValue()

        // Set BAC badge color based on result
        holder.bacBadge.setCardBackgroundColor(
            when {
                // Exactly 0 gives green and anything below 0.1 gives orange, so 0.05f is orange. A
                // value of 0.1f or above falls through to red.
                result.bacValue == 0f -> ContextCompat.getColor(holder.itemView.context, android.R.color.holo_green_dark)
                result.bacValue < 0.1f -> ContextCompat.getColor(holder.itemView.context, android.R.color.holo_orange_dark)
                else -> ContextCompat.getColor(holder.itemView.context, android.R.color.holo_red_dark)
            }
        )

        // Format the date
        val dateFormat = SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault())
        // A new SimpleDateFormat is created on each bind and formats the timestamp in the device's
        // default locale and time zone.
        holder.dateText.text = dateFormat.format(result.timestamp)

        // Show device serial if available
        holder.serialText.text = if (result.deviceSerialNumber != null) {
            "Device: ${result.deviceSerialNumber}"
        } else {
            "Device: Unknown"
        }

        // Handle View Details button click
        holder.viewDetailsButton.setOnClickListener {
            // The button starts the same activity with the same extras as a tap on the card, but
            // it does not invoke onItemClick.
            android.util.Log.d("ResultsAdapter", "View details clicked for result: ${result.id}")
            val intent = android.content.Intent(holder.itemView.context, ResultDetailActivity::class.java)
            intent.putExtra("result_id", result.id)
            intent.putExtra("is_cloud_result", isCloudResults)
            android.util.Log.d("ResultsAdapter", "View details button: Opening detail for result: ${result.id}, isCloudResult: $isCloudResults")
            holder.itemView.context.startActivity(intent)
        }

        // Handle regular item click
        holder.itemView.setOnClickListener {
            android.util.Log.d("ResultsAdapter", "Item clicked: ${result.id}")
            // The callback runs before the activity starts; with no callback, the detail screen
            // still opens.
            onItemClick?.invoke(result)

            val intent = android.content.Intent(holder.itemView.context, ResultDetailActivity::class.java)
            intent.putExtra("result_id", result.id)
            intent.putExtra("is_cloud_result", isCloudResults)
            android.util.Log.d("ResultsAdapter", "Item click: Opening detail for result: ${result.id}, isCloudResult: $isCloudResults")
            holder.itemView.context.startActivity(intent)
        }
    }
}
