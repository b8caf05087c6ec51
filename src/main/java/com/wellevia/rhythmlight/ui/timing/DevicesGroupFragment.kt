/*
 * Shows the groups saved in shared preferences, newest first, and lets the user pick at most one
 * as the target. prepareGroups runs from initData before the adapter is built. It reads the set of
 * group ids stored under groups and parses each group's JSON with Gson into listGroups, which the
 * adapter displays. Groups load only there, so stored changes appear only after initData runs
 * again. onItemClick toggles the pick by groupId and getTargetGroup reports it.
 */
package com.wellevia.rhythmlight.ui.timing

import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.bluetooth.BleManager
import com.wellevia.rhythmlight.ui.device.MsGroup
import com.wellevia.rhythmlight.util.JLog
import com.wellevia.rhythmlight.widget.JoshuaFragment
import com.wellevia.rhythmlight.widget.JoshuaToast
import com.wellevia.rhythmlight.widget.OnItemClickListener
import com.google.gson.Gson

class DevicesGroupFragment : JoshuaFragment(), OnItemClickListener<GroupViewBean> {
    private lateinit var bleManager: BleManager
    private val listGroups: MutableList<GroupViewBean> = ArrayList()
    private lateinit var groupSet: Set<String>
    private lateinit var adapter: GroupAdapter
    private lateinit var recycler_groups: RecyclerView
    private val gson: Gson = Gson()

    override fun getContentViewId(): Int {
        return R.layout.fragment_groups
    }

    override fun initData() {
        bleManager = BleManager.instance(requireContext().applicationContext)

        prepareGroups()
        adapter = GroupAdapter(requireContext(), listGroups)
        adapter.setOnItemClickListener(this)
    }

    override fun initView(root: View) {
        recycler_groups = root.findViewById(R.id.recycler_groups)
        recycler_groups.adapter = adapter
        recycler_groups.layoutManager = LinearLayoutManager(recycler_groups.context, RecyclerView.VERTICAL, false)
    }

    override fun afterInit() {

    }

    private fun prepareGroups() {
        // A missing set becomes an empty one, which leaves the list empty.
        groupSet = sharedPreferences.getStringSet("groups", null)?: LinkedHashSet()

        listGroups.clear()
        groupSet.forEach { groupId ->
            JLog.E(TAG, "[groupId]:${groupId}")
            // Each id's group is stored as JSON under group_ plus the id; an id with no stored
            // JSON is skipped.
            val groupJson = sharedPreferences.getString("group_${groupId}", null)
            groupJson?.let {
                try {
                    val group = gson.fromJson(it, MsGroup::class.java)
                    listGroups.add(GroupViewBean(group))
                } catch (e: Exception) {
                    // A group whose JSON fails to parse is printed and dropped, and the other
                    // groups still load.
                    e.printStackTrace()
                }
            }
        }
        if (!listGroups.isEmpty()) {
            if (listGroups.size > 1) {
                // Sorting by createTime in descending order puts the newest group first; the sort
                // is stable, so groups with equal times keep the set's iteration order.
                listGroups.sortByDescending { groupView -> groupView.group.createTime }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (!bleManager.isBluetoothEnable) {
            JoshuaToast.toast(requireContext(), R.string.please_open_ble, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 分组列表项的点击事件
     */
    override fun onItemClick(view: View, position: Int, item: GroupViewBean?) {
        item?.let {
            listGroups.forEach {
                // This is the same toggle as for devices, keyed by groupId: the clicked group
                // flips its pick, and every other group is cleared.
                it.isPicked = item.group.groupId == it.group.groupId && !item.isPicked
            }
            // Every row is rebound, as the row picked before is unpicked too.
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * 获取选中的目标分组
     */
    fun getTargetGroup(): MsGroup? {
        // Returns null when no group is picked.
        for (groupViewBean in listGroups) {
            if (groupViewBean.isPicked) {
                return groupViewBean.group
            }
        }
        return null
    }
}
