package com.wellevia.rhythmlight.ui.timing

import android.content.SharedPreferences

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.wellevia.rhythmlight.ui.device.MsDevice

class TargetManageAdapter:FragmentStateAdapter {
    private val TAG=this.javaClass.simpleName
    /**
     * Both fragments are built once and reused for the adapter's lifetime. Their order defines the
     * page positions used by onClick and onConfigureTab.
     */
    private val fragments=listOf<Fragment>(DevicesFragment(),DevicesGroupFragment())
    private val sharedPreferences: SharedPreferences
    private val fragmentManager: FragmentManager

    constructor(sharedPreferences: SharedPreferences,fragmentActivity: FragmentActivity):
            super(fragmentActivity){
        this.sharedPreferences=sharedPreferences
        this.fragmentManager=fragmentActivity.supportFragmentManager
    }

    constructor(sharedPreferences: SharedPreferences,
        fragmentManager: FragmentManager, lifecycle: Lifecycle
    ):super(fragmentManager,lifecycle){
        this.sharedPreferences=sharedPreferences
        this.fragmentManager=fragmentManager
    }

    override fun getItemCount(): Int {
        return fragments.size
    }

    override fun createFragment(position: Int): Fragment {
        // Returns the same instance every time, so getCurrentFragment sees the live page.
        return fragments[position]
    }

    /**
     * The page shown at the position. The pager tags its pages "f<position>", also those it
     * restores after the activity is recreated, which are not the ones made here.
     */
    private fun fragment(position:Int)=fragmentManager.findFragmentByTag("f$position")?:fragments[position]

    fun updateDevices(devices: List<MsDevice>?){
        if(devices!=null) {
            devices.forEach {
                // Overwrites name with the stored "devicename_<addr>" value, or null when none is
                // stored.
                it.name = sharedPreferences.getString("devicename_${it.addr}", null)
            }
            (fragment(0) as DevicesFragment).updateDevices(devices)
        }
        else{
            // null clears the device page.
            (fragment(0) as DevicesFragment).updateDevices(null)
        }
    }

    fun getCurrentFragment(position:Int):Fragment{
        return fragment(position)
    }

}
