/*
 * Renders MsGroup rows in a RecyclerView, each showing name, creation time and a light switch icon
 * and, when the group is expanded, one nested row per device. A full bind goes through the
 * holder's bindData. A partial update carrying a Boolean or String payload only refreshes the
 * switch icon or the name. Each button forwards its view, the bound position and the group to
 * onItemClickListener. Device delete buttons instead use the sub-item callback.
 */
package com.wellevia.rhythmlight.ui.device

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.util.Formatter
import com.wellevia.rhythmlight.widget.JoshuaRecycerViewHolder
import com.wellevia.rhythmlight.widget.JoshuaRecyclerViewAdapter
import com.wellevia.rhythmlight.widget.OnSubItemClickListener
import java.util.Date

/**
 * datas is read directly by getItemCount and every bind, so any replacement must be followed by a
 * matching notify call for positions to stay consistent.
 */
class GroupAdapter(private val context: Context, var datas: List<MsGroup>) :
        JoshuaRecyclerViewAdapter<GroupAdapter.GroupViewHolder, MsGroup>() {


    /**
     * Created once from the adapter's context and also used by the holders to inflate nested
     * device rows.
     */
    private val inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val itemView = inflater.inflate(R.layout.item_group, parent, false)
        return GroupViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int, payloads: MutableList<Any?>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            // Only the first payload is read and later ones in the batch are dropped. For example,
            // payload true swaps in ic_light_on, while a payload of any other type leaves the row
            // unchanged.
            val payload = payloads[0]
            if (payload is Boolean) {
                holder.btn_switch.setImageResource(if (payload) R.drawable.ic_light_on else R.drawable.ic_light_off)
            } else if (payload is String) {
                holder.txt_group_name.text = payload
            }
        }
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        holder.bindData(datas[position], position)
    }

    override fun getItemCount(): Int {
        return datas.size
    }

    /**
     * Inner so it can reach the adapter's inflater when building device rows.
     */
    inner class GroupViewHolder(itemView: View) :
            JoshuaRecycerViewHolder<MsGroup>(itemView) {

        /**
         * Fields left internal are reached from outside bindData, as btn_switch and txt_group_name
         * are by the payload bind.
         */
        internal var container_group_info = itemView.findViewById<ViewGroup>(R.id.container_group_info)

        internal var btn_group_expand = itemView.findViewById<ImageButton>(R.id.btn_group_expand)
        internal var txt_group_name = itemView.findViewById<TextView>(R.id.txt_group_name)
        private var txt_group_create_time = itemView.findViewById<TextView>(R.id.txt_group_create_time)
        internal var btn_switch = itemView.findViewById<ImageButton>(R.id.btn_switch)
        private var btn_rename = itemView.findViewById<ImageButton>(R.id.btn_rename)
        private var btn_add_device = itemView.findViewById<ImageButton>(R.id.btn_add_device)
        private var btn_delete = itemView.findViewById<ImageButton>(R.id.btn_delete)

        internal var container_group_devices = itemView.findViewById<ViewGroup>(R.id.container_group_devices)

        /**
         * The listeners capture this bind's position and data, so a click reports those values
         * until the row is bound again.
         */
        override fun bindData(data: MsGroup, position: Int) {
            txt_group_name.text = data.name
            txt_group_create_time.text = Formatter.DATE_FORMAT_YMDHMS.format(Date(data.createTime))

            // All five click targets send the same callback, so the listener has to tell them
            // apart by the view it receives.
            btn_switch.setOnClickListener { v ->
                onItemClickListener?.onItemClick(v,position,data)
            }
            btn_switch.setImageResource(if (data.switch) R.drawable.ic_light_on else R.drawable.ic_light_off)
            btn_add_device.setOnClickListener { v-> onItemClickListener?.onItemClick(v,position,data) }
            btn_rename.setOnClickListener { v-> onItemClickListener?.onItemClick(v,position,data) }
            btn_delete.setOnClickListener { v-> onItemClickListener?.onItemClick(v,position,data) }
            container_group_info.setOnClickListener { v ->
                onItemClickListener?.onItemClick(v,position,data)
            }

            // Old device rows are removed before new ones are added because holders are recycled.
            // A holder that showed 3 devices and is rebound to a group with 2 ends with exactly 2.
            if (data.expand) {
                btn_group_expand.setImageResource(R.drawable.ic_expanded)
                if (container_group_devices.childCount > 0) {
                    container_group_devices.removeAllViews()
                }
                // A null device list leaves an expanded group with no nested rows.
                data.devices?.forEach { device ->
                    val view = inflater.inflate(R.layout.item_group_device,container_group_devices, false)
                    // A null device name falls back to the untitled string, while the address is
                    // shown as given.
                    view.findViewById<TextView>(R.id.txt_device_name).text = device.name ?: view.context.getString(R.string.untitled)
                    view.findViewById<TextView>(R.id.txt_device_mac).text = device.addr
                    val btn_delete:ImageButton = view.findViewById(R.id.btn_group_device_delete)
                    // The sub-item callback requires the listener to implement
                    // OnSubItemClickListener, and it passes the button id rather than the view.
                    btn_delete.setOnClickListener { v -> (onItemClickListener as OnSubItemClickListener<MsGroup,MsDevice>).onSubItemClick(v.id,position,data,device) }
                    container_group_devices.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT))
                }
            } else {
                btn_group_expand.setImageResource(R.drawable.ic_arrow_right)
                if (container_group_devices.childCount > 0) {
                    container_group_devices.removeAllViews()
                }
            }
        }

    }


}
