/*
 * Shows a list of MsDevice entries as rows with name, address, a light switch button and a rename
 * button. A full bind goes through DeviceViewHolder.bindData, while a bind with a payload changes
 * only the switch icon or the name and leaves the rest of the row as it was. Both buttons report
 * to the same onItemClickListener with the row position and device, so the listener has to tell
 * them apart by the clicked view. Assigning a new list to datas does not notify the adapter by
 * itself.
 */
package com.wellevia.rhythmlight.ui.device

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.widget.JoshuaRecycerViewHolder
import com.wellevia.rhythmlight.widget.JoshuaRecyclerViewAdapter

class DeviceAdapter(
    private val context: Context,
    var datas: List<MsDevice>
) : JoshuaRecyclerViewAdapter<DeviceAdapter.DeviceViewHolder, MsDevice>() {
    private val inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        return DeviceViewHolder(inflater.inflate(R.layout.item_device, parent, false))
    }

    // Partial update: a Boolean payload sets the switch icon, a String payload sets the name
    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int, payloads: MutableList<Any>) {
        // An empty payload list means a full rebind. Only the first payload is read, and a payload
        // that is neither Boolean nor String leaves the row unchanged.
        if(payloads.isEmpty()){
            onBindViewHolder(holder, position)
        }else{
            if(payloads[0] is Boolean){
                holder.btn_switch.setImageResource(if(payloads[0] as Boolean) R.drawable.ic_light_on else R.drawable.ic_light_off)
            }else if(payloads[0] is String){
                holder.txt_device_name.text = payloads[0] as String
            }
        }
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        // Indexes datas directly, so datas must not shrink before the adapter is notified.
        holder.bindData(datas[position], position)
    }

    override fun getItemCount(): Int = datas.size

    inner class DeviceViewHolder(itemView: View) : JoshuaRecycerViewHolder<MsDevice>(itemView){
        internal var txt_device_name = itemView.findViewById<TextView>(R.id.txt_device_name)
        private var txt_device_mac = itemView.findViewById<TextView>(R.id.txt_device_mac)
        internal var btn_switch = itemView.findViewById<ImageButton>(R.id.btn_switch)
        private var btn_rename = itemView.findViewById<ImageButton>(R.id.btn_rename)

        override fun bindData(data: MsDevice, position: Int) {
            // A device with no stored name shows the untitled string.
            txt_device_name.text = data.name ?: context.getString(R.string.untitled)
            txt_device_mac.text = data.addr
            // Listeners are set again on each bind and capture this bind's position, which stays
            // stale if the row moves without a rebind.
            btn_switch.setOnClickListener {
                // The rename button below sends the same call, so only the view passed as it tells
                // the two actions apart.
                onItemClickListener?.onItemClick(it, position, data)
            }
            btn_switch.setImageResource(if(data.switch) R.drawable.ic_light_on else R.drawable.ic_light_off)
            btn_rename.setOnClickListener {
                onItemClickListener?.onItemClick(it, position, data)
            }
        }
    }
}
