/*
 * Shows a list of MusicBean entries as rows inflated from item_music, each labelled with the file
 * name and highlighted when the entry is selected. A full bind goes through
 * MusicViewHolder.bindData, which also sends row clicks to the base adapter's onItemClickListener
 * with the row's position and bean. A bind with a payload only swaps the background, so a
 * selection change can skip rebinding the text.
 */
package com.wellevia.rhythmlight.ui.music

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.widget.JoshuaRecycerViewHolder
import com.wellevia.rhythmlight.widget.JoshuaRecyclerViewAdapter
import java.io.File

class MusicAdapter(
    val context: Context,
    val datas:List<MusicBean>
): JoshuaRecyclerViewAdapter<MusicAdapter.MusicViewHolder, MusicBean>() {

    private val inflater = LayoutInflater.from(context)

    inner class MusicViewHolder(itemView: View): JoshuaRecycerViewHolder<MusicBean>(itemView){
        var container_music_item = itemView.findViewById<ViewGroup>(R.id.container_music_item)
        private var txt_item_music_name = itemView.findViewById<TextView>(R.id.txt_item_music_name)
        private var txt_item_music_info = itemView.findViewById<TextView>(R.id.txt_item_music_info)
        private var txt_item_music_time = itemView.findViewById<TextView>(R.id.txt_item_music_time)

        override fun bindData(data: MusicBean, position: Int) {
            container_music_item.setOnClickListener{
                // The listener is looked up when the click happens, so a listener set after
                // binding still receives clicks.
                onItemClickListener?.onItemClick(it,position,data)
            }
            // Selection comes from the bean's isSelected flag, and the transparent branch clears a
            // highlight left by the row's previous item when the row is recycled.
            container_music_item.setBackgroundResource(if(data.isSelected) R.drawable.ic_music_selected else android.R.color.transparent)
            // Only the last path segment is shown, so a filePath of music/a.mp3 is shown as a.mp3.
            txt_item_music_name.text = File(data.filePath).name
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MusicViewHolder {
        val view = inflater.inflate(R.layout.item_music,parent,false)
        return MusicViewHolder(view)
    }

    override fun onBindViewHolder(holder: MusicViewHolder, position: Int, payloads: MutableList<Any>) {
        if(payloads.isEmpty()){
            onBindViewHolder(holder, position)
        }else{
            // Partial updates expect the first payload to be the Boolean selection state, and any
            // further payloads are not read.
            val selected = payloads[0] as Boolean
            holder.container_music_item.setBackgroundResource(if(selected) R.drawable.ic_music_selected else android.R.color.transparent)
        }
    }

    override fun onBindViewHolder(holder: MusicViewHolder, position: Int) {
        holder.bindData(datas[position],position)
    }

    override fun getItemCount(): Int {
        return datas.size
    }

}
