/*
 * Shows a list of groups, each row with its name, creation time formatted by
 * Formatter.DATE_FORMAT_YMDHMS, and a picked or empty check image. GroupViewHolder fills each
 * inflated row from the GroupViewBean at that position in datas. A Boolean payload changes only
 * the check image and leaves the text alone. Row taps go to the inherited onItemClickListener, if
 * one is set.
 */
package com.wellevia.rhythmlight.ui.timing

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.util.Formatter
import com.wellevia.rhythmlight.widget.JoshuaRecycerViewHolder
import com.wellevia.rhythmlight.widget.JoshuaRecyclerViewAdapter
import java.util.Date

/**
 * datas is read on every count and bind, so a replaced list shows up on the next of those calls.
 */
class GroupAdapter(private val context: Context, var datas: List<GroupViewBean>) : JoshuaRecyclerViewAdapter<GroupAdapter.GroupViewHolder, GroupViewBean>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupAdapter.GroupViewHolder {
        val contentView = inflater.inflate(R.layout.item_group_target, parent, false)
        return GroupViewHolder(contentView)
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int, payloads: MutableList<Any>) {
        // An empty payload list means a full rebind. Otherwise only the first payload is checked,
        // and a first payload that is not a Boolean leaves the row unchanged.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            if (payloads[0] is Boolean) {
                holder.btn_check_group.setImageResource(if (payloads[0] as Boolean) R.drawable.ic_light_on else R.drawable.ic_light_off)
            }
        }
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        holder.bindData(datas[position], position)
    }

    override fun getItemCount(): Int {
        return datas.size
    }

    inner class GroupViewHolder(itemView: View) : JoshuaRecycerViewHolder<GroupViewBean>(itemView) {
        internal var txt_group_name: TextView = itemView.findViewById(R.id.txt_group_name)
        private var txt_group_create_time: TextView = itemView.findViewById(R.id.txt_group_create_time)
        internal var btn_check_group: ImageView = itemView.findViewById(R.id.btn_check_group)

        override fun bindData(data: GroupViewBean, position: Int) {
            txt_group_name.text = data.group.name
            txt_group_create_time.text = Formatter.DATE_FORMAT_YMDHMS.format(Date(data.group.createTime))
            btn_check_group.setImageResource(if (data.isPicked) R.drawable.ic_pick_checked else R.drawable.ic_pick_empty)
            // The listener is replaced on every bind, so it reports the position and bean from the
            // latest bind of this holder.
            this.itemView.setOnClickListener {
                onItemClickListener?.onItemClick(it, position, data)
            }
        }
    }
}
