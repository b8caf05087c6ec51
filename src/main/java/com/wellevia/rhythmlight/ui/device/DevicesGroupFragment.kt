/*
 * Lists the saved light groups, each of which can be expanded to show its devices, and handles
 * renaming, switching and deleting groups and adding devices to or removing them from a group.
 * Groups live in shared preferences: the "groups" string set holds the ids, and each "group_<id>"
 * entry holds one group as JSON. prepareGroups loads these into listGroups, which the GroupAdapter
 * shows. Every edit changes the in-memory group, writes it back under its key and refreshes the
 * affected row. Devices reach a group through a sticky BindGroupEvent handled in onAddGroup.
 */
package com.wellevia.rhythmlight.ui.device

import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.bluetooth.BleManager
import com.wellevia.rhythmlight.bluetooth.command.CmdLightSwitch
import com.wellevia.rhythmlight.ui.EditDialog
import com.wellevia.rhythmlight.util.JLog
import com.wellevia.rhythmlight.widget.AlertFragment
import com.wellevia.rhythmlight.widget.JoshuaFragment
import com.wellevia.rhythmlight.widget.JoshuaToast
import com.wellevia.rhythmlight.widget.OnSubItemClickListener
import com.google.gson.Gson
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DevicesGroupFragment : JoshuaFragment(), OnSubItemClickListener<MsGroup, MsDevice> {
	private lateinit var bleManager : BleManager
	private val gson = Gson()
	private lateinit var recycler_groups : RecyclerView
	private val listGroups : MutableList<MsGroup> = mutableListOf()
	private lateinit var adapter : GroupAdapter
	/**
	 * Mutable copy of the stored id set; the delete path edits it and then writes it back whole.
	 */
	private lateinit var groupSet : MutableSet<String>

	override fun onItemLongClick(view : View, position : Int, item : MsGroup?) : Boolean {
		return super.onItemLongClick(view, position, item)
	}


	/**
	 * prepareGroups must fill listGroups before the adapter is built on it; initView then attaches
	 * this adapter.
	 */
	override fun initData() {
		bleManager = BleManager.instance(requireContext().applicationContext)
		prepareGroups()
		adapter = GroupAdapter(requireContext(), listGroups)
		adapter.setOnItemClickListener(this)
	}

	override fun initView(rootView : View) {
		recycler_groups = rootView.findViewById(R.id.recycler_groups)
		recycler_groups.run {
			adapter = this@DevicesGroupFragment.adapter
			layoutManager = LinearLayoutManager(recycler_groups.context, RecyclerView.VERTICAL, false)
		}
	}

	override fun afterInit() {
	}

	override fun getContentViewId() = R.layout.fragment_groups

	private fun prepareGroups() {
		// A missing set falls back to an empty mutable set; a stored one is copied, as the set
		// returned by SharedPreferences must not be modified.
		groupSet = getSharedPreferences().getStringSet("groups", null)?.toMutableSet() ?: mutableSetOf()
		listGroups.clear()
		// Ids with no stored entry, and entries Gson cannot parse, are skipped, so the list can be
		// shorter than the set.
		groupSet.forEach { groupId ->
			JLog.E(TAG,"[groupId]:$groupId")
			getSharedPreferences().getString("group_" + groupId, null)?.apply {
				try {
					val group = gson.fromJson(this, MsGroup::class.java)
					listGroups.add(group)
				} catch (e : Exception) {
					e.printStackTrace()
				}
			}
		}
		if (listGroups.isNotEmpty()) {
			if (listGroups.size > 1) {
				// Largest createTime first, e.g. 100, 300, 200 becomes 300, 200, 100.
				listGroups.sortByDescending { group : MsGroup -> group.createTime }
			}
		}
	}

	override fun onResume() {
		super.onResume()
		if (!bleManager.isBluetoothEnable()) {
			JoshuaToast.toast(requireContext(), R.string.please_open_ble, Toast.LENGTH_LONG).show()
		}
	}

	/**
	 * Rebuilds listGroups from preferences and redraws all rows.
	 */
	fun updateGroups() {
		prepareGroups()
		adapter.notifyDataSetChanged()
	}

	@Suppress("UNUSED", "UNUSED_PARAMETER")
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN, priority = 100)
	internal fun onAddGroup(event : BindGroupEvent) {
		val item = listGroups.firstOrNull { it.groupId == event.groupId } ?: return
		if (item.devices == null) {
			item.devices = mutableListOf()
		}
		item.devices!!.add(event.device)
		getSharedPreferences().edit().run {
			// prepareGroups later parses this toString() text with Gson, so it must yield MsGroup
			// JSON, or the group is skipped on reload.
			putString("group_" + item.groupId, item.toString())
			apply()
		}
		adapter.notifyItemChanged(listGroups.indexOf(item))
	}

	/**
	 * Removes the clicked device from its group by equality, then saves the group and redraws its
	 * row. A group with no device list is left as it is.
	 */
	override fun onSubItemClick(viewId : Int, position : Int, item : MsGroup?, subItem : MsDevice?) {
		item?.run groupItem@{
			subItem?.run deviceItem@{
				if (devices == null) {
					return@groupItem
				}
				devices!!.remove(this)
				getSharedPreferences().edit().run {
					putString("group_" + this@groupItem.groupId, this@groupItem.toString())
					apply()
				}
				adapter.notifyItemChanged(position)
			}
		}
	}

	override fun onItemClick(view : View, position : Int, item : MsGroup?) {
		item?.run {
			when (view.id) {
				R.id.btn_add_device -> { // add device
					JLog.E(TAG,"[pos]:$position [item]:${this}")
					startActivity(AddDeviceActivity.startAction(requireContext(), "$groupId"))
				}
				R.id.btn_rename -> { // rename
					EditDialog(getString(R.string.rename_group), getString(R.string.input_group_name), object : EditDialog.OnEditCommitListener {
						override fun onCommit(content : String) {
							if (content.isBlank()) return
							name = content
							getSharedPreferences().edit().run {
								putString("group_" + groupId, item.toString())
								apply()
							}
							adapter.notifyItemChanged(position, content)
						}

					}).show(parentFragmentManager, null)
				}
				R.id.btn_switch -> {
					// A group with no devices sends nothing and keeps its switch state.
					if (devices.isNullOrEmpty()) return
					// Sent to the group's networkId rather than to one address. The flag flips
					// after sending, so the command carries the new state.
					bleManager.broadcast(CmdLightSwitch(!switch, networkId))
					switch = !switch
					adapter.notifyItemChanged(position, switch)
				}
				R.id.btn_delete -> {
					AlertFragment.Builder(requireContext())
						.setTitle(R.string.tips)
						.setMessage(getString(R.string.confirm_delete_group_name, item.name))
						.setPositiveButton(R.string.sure) { dialog, which -> //remove from prefs
							groupSet.remove("$groupId")
							getSharedPreferences().edit().run {
								// Putting null removes the group's entry.
								putString("group_" + groupId, null)
								apply()
							}
							getSharedPreferences().edit().run {
								// Writing the edited copy back is what drops the id from the
								// stored set.
								putStringSet("groups", groupSet)
								apply()
							}
							listGroups.remove(item)
							adapter.notifyDataSetChanged()
							dialog.dismiss()
							dialog.cancel()
						}
						.setNegativeButton(R.string.cancel, { dialog, which ->
							dialog.dismiss()
							dialog.cancel()
						})
						.setCancelable(true)
						.create().show(parentFragmentManager, "ConfirmDeleteGroup")
				}
				R.id.container_group_info -> {
					// Only a local display flag; it is not saved.
					expand = !expand
					adapter.notifyItemChanged(position)
				}
			}
		}
	}
}
