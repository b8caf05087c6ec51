/*
 * Renders each DeviceViewBean of a string-keyed ArrayMap as a RecyclerView row. Each row shows the
 * device name (or the untitled string), its address and an icon for its picked state. Rows are
 * read by map index with valueAt, and the map is shared by reference, so whoever changes it must
 * call a notify method afterwards. A row click passes the view, position and bean to the item
 * click listener. A bind with a Boolean payload only swaps the icon between light on and light
 * off, leaving the text as it was.
 */
package com.wellevia.rhythmlight.ui.timing

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.ArrayMap
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.ui.device.DeviceViewBean
import com.wellevia.rhythmlight.widget.JoshuaRecycerViewHolder
import com.wellevia.rhythmlight.widget.JoshuaRecyclerViewAdapter

class DeviceAdapter(private val context: Context, var datas: ArrayMap<String, DeviceViewBean>)
    : JoshuaRecyclerViewAdapter<DeviceAdapter.DeviceViewHolder, DeviceViewBean>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = inflater.inflate(R.layout.item_device_target, parent, false)

        return DeviceViewHolder(view)
    }

    /**
     * A non-empty payload list means a partial update: only the first payload is checked, and a
     * non-Boolean one leaves the row unchanged.
     */
    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            if (payloads[0] is Boolean) {
                holder.btn_check_device!!.setImageResource(if (payloads[0] as Boolean) R.drawable.ic_light_on else R.drawable.ic_light_off)
            }
        }
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        // Positions are ArrayMap indices, which follow the map's key-hash order, not the order
        // devices were added.
        val data = datas.valueAt(position)
        holder.bindData(data, position)
    }

    override fun getItemCount(): Int {
        return datas.size
    }

    inner class DeviceViewHolder(itemView: View) : JoshuaRecycerViewHolder<DeviceViewBean>(itemView) {
        private var txt_device_mac: TextView? = null
        internal var txt_device_name: TextView? = null
        /**
         * Internal rather than private so the adapter's payload bind can change the icon directly.
         */
        internal var btn_check_device: ImageView? = null

        init {
            txt_device_mac = itemView.findViewById(R.id.txt_device_mac)
            txt_device_name = itemView.findViewById(R.id.txt_device_name)
            btn_check_device = itemView.findViewById(R.id.btn_check_device)
        }

        override fun bindData(data: DeviceViewBean, position: Int) {
            txt_device_name!!.text = data.device.name?:context.getString(R.string.untitled)
            txt_device_mac!!.text = data.device.addr
            btn_check_device!!.setImageResource(if (data.isPicked) R.drawable.ic_pick_checked else R.drawable.ic_pick_empty)

            // Position and bean are captured at bind time, but the listener is fetched on each
            // click, so a listener set after binding still receives clicks.
            itemView.setOnClickListener { view ->
                if (getOnItemClickListener() != null) {
                    getOnItemClickListener()!!.onItemClick(view, position, data)
                }
            }
        }
    }
}
