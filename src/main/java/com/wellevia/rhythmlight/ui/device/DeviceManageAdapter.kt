/*
 * Feeds a two-page pager whose fragments are created once with the adapter: a DevicesFragment at 0
 * and a DevicesGroupFragment at 1. updateDevices fills each device's name from SharedPreferences
 * before passing the list to page 0. updateGroups passes its call to page 1 only while that page
 * is resumed. Both methods look the page up through the fragment manager first, so a page the
 * pager restored after recreation gets the call instead of the unused instance in the list.
 */
package com.wellevia.rhythmlight.ui.device

import android.content.SharedPreferences
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

class DeviceManageAdapter : FragmentStateAdapter{
    private val TAG = this.javaClass.simpleName
    /**
     * createFragment hands out these same instances, so the pager does not build new ones for
     * these positions.
     */
    private val fragments = listOf<Fragment>(DevicesFragment(), DevicesGroupFragment())
    private val sharedPreferences : SharedPreferences
    private val fragmentManager : FragmentManager

    constructor(sharedPreferences: SharedPreferences, fragmentActivity: FragmentActivity) : super(fragmentActivity) {
        this.sharedPreferences = sharedPreferences
        this.fragmentManager = fragmentActivity.supportFragmentManager
    }

    constructor(
        sharedPreferences: SharedPreferences,
        fragmentManager: FragmentManager,
        lifecycle: Lifecycle
    ) : super(fragmentManager, lifecycle) {
        this.sharedPreferences = sharedPreferences
        this.fragmentManager = fragmentManager
    }

    override fun getItemCount(): Int = fragments.size

    override fun createFragment(position: Int): Fragment = fragments[position]

    /**
     * The page shown at the position. The pager tags its pages "f<position>", also those it
     * restores after the activity is recreated, which are not the ones made here.
     */
    private fun fragment(position: Int) = fragmentManager.findFragmentByTag("f$position") ?: fragments[position]

    fun updateDevices(devices: List<MsDevice>?){
        // A null list still reaches page 0 as null.
        devices?.run {
            for(dev in devices){
                // Replaces any name already on the device with the one stored under its address,
                // or with null when none is stored, which later shows as untitled.
                dev.name = sharedPreferences.getString("devicename_${dev.addr}", null)
            }
            (fragment(0) as DevicesFragment).updateDevices(devices)
        } ?: (fragment(0) as DevicesFragment).updateDevices(null)
    }

    fun updateGroups(){
        fragment(1).run {
            // The resumed check and the call both use the fragment found for position 1.
            if(isResumed){
                (fragment(1) as DevicesGroupFragment).updateGroups()
            }
        }
    }

}
