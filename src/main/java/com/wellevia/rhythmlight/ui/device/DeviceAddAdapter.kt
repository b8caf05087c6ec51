/*
 * Shows the devices held in an ArrayMap as pickable rows with name, address and a pick icon. Rows
 * follow the map's index order and never show the map's keys. A full bind goes through
 * DeviceAddViewHolder.bindData, while a Boolean payload changes only the pick icon and a String
 * payload changes only the name. A click anywhere on a row reports the row's position and bean to
 * onItemClickListener.
 */
package com.wellevia.rhythmlight.ui.device

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.ArrayMap
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.widget.JoshuaRecycerViewHolder
import com.wellevia.rhythmlight.widget.JoshuaRecyclerViewAdapter

class DeviceAddAdapter(
    private val context: Context,
    var datas: ArrayMap<String, DeviceViewBean>
) : JoshuaRecyclerViewAdapter<DeviceAddAdapter.DeviceAddViewHolder, DeviceViewBean>() {
    private val inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceAddViewHolder {
        return DeviceAddViewHolder(inflater.inflate(R.layout.item_device_add, parent, false))
    }

    // Partial update: a Boolean payload sets the pick icon, a String payload sets the name
    override fun onBindViewHolder(holder: DeviceAddViewHolder, position: Int, payloads: MutableList<Any>) {
        // Only the first payload is read, and a payload of any other type changes nothing.
        if(payloads.isEmpty()){
            onBindViewHolder(holder, position)
        }else{
            if(payloads[0] is Boolean){
                holder.btn_check_device.setImageResource(if(payloads[0] as Boolean) R.drawable.ic_pick_checked else R.drawable.ic_pick_empty)
            }else if(payloads[0] is String){
                holder.txt_device_name.text = payloads[0] as String
            }
        }
    }

    override fun onBindViewHolder(holder: DeviceAddViewHolder, position: Int) {
        // valueAt follows ArrayMap's index order, which is sorted by key hash rather than
        // insertion order, so a position is only stable while the keys stay the same.
        holder.bindData(datas.valueAt(position), position)
    }

    override fun getItemCount(): Int = datas.size

    inner class DeviceAddViewHolder(itemView: View) : JoshuaRecycerViewHolder<DeviceViewBean>(itemView){
        internal var txt_device_name = itemView.findViewById<TextView>(R.id.txt_device_name)
        private var txt_device_mac = itemView.findViewById<TextView>(R.id.txt_device_mac)
        internal var btn_check_device = itemView.findViewById<ImageView>(R.id.btn_check_device)

        override fun bindData(data: DeviceViewBean, position: Int) {
            txt_device_name.text = data.device.name ?: context.getString(R.string.untitled)
            txt_device_mac.text = data.device.addr
            // A Boolean payload updates only the icon, so isPicked has to be changed too, or the
            // next full bind puts the old icon back.
            btn_check_device.setImageResource(if(data.isPicked) R.drawable.ic_pick_checked else R.drawable.ic_pick_empty)
            // The whole row is the click target, and the captured position is the one from this
            // bind.
            itemView.setOnClickListener {
                onItemClickListener?.onItemClick(it, position, data)
            }
        }
    }
}
