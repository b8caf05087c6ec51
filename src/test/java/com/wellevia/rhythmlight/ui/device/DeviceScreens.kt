/*
 * Test helpers for the device screens. RecordingAdvertiser shadows the BLE advertiser and keeps
 * every payload started, where Robolectric's own shadow exposes only the last one. The other
 * functions open the device manager from the main screen, fill in and confirm the rename dialog,
 * and read rows and texts. The recorded list is static, so tests clear it before they run. frame
 * and idleMain advance the main looper so that posted layout and dialog work has finished before a
 * view is read.
 */
package com.wellevia.rhythmlight.ui.device

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.ui.EditDialog
import com.wellevia.rhythmlight.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Collections

/** Robolectric's advertiser, also keeping every payload started (after the 9 header bytes), in order. */
@Implements(BluetoothLeAdvertiser::class)
class RecordingAdvertiser : ShadowBluetoothLeAdvertiser() {
    companion object {
        /**
         * Shared by every shadow instance and kept across tests until cleared; the synchronized
         * wrapper guards single adds and removes only.
         */
        val payloads: MutableList<List<Int>> = Collections.synchronizedList(mutableListOf())
        /**
         * Copies the list under its own lock, so a caller iterates a stable copy even while
         * advertising may still add to it.
         */
        fun snapshot() = synchronized(payloads) { payloads.toList() }
    }

    @Implementation
    override fun startAdvertising(settings: AdvertiseSettings?, data: AdvertiseData?, callback: AdvertiseCallback?) {
        super.startAdvertising(settings, data, callback)
        // Records only the first manufacturer-specific entry and skips data that has none. Each
        // byte is widened to unsigned, so byte -1 becomes 0xFF.
        data?.manufacturerSpecificData?.takeIf { it.size() > 0 }?.valueAt(0)?.let { bytes ->
            payloads.add(bytes.copyOfRange(9, bytes.size).map { it.toInt() and 0xFF })
        }
    }
}

/** Lets the main looper draw a frame (layout of lists and pagers). */
fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

/** The text of the last toast the app showed through JoshuaToast's custom view. */
fun toastText(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.txt_toast)?.text?.toString()

/**
 * Parses each colon-separated part as base 16. For example, "AA:BB:CC:DD:EE:01" gives [170, 187,
 * 204, 221, 238, 1].
 */
fun hex(addr: String) = addr.split(":").map { it.toInt(16) }

/** MainActivity's device-manager button, then the DeviceActivity it asks for, drawn. */
fun openDeviceManager(): ActivityController<DeviceActivity> {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.findViewById<View>(R.id.btn_device_manage).performClick()
    // Robolectric records the intent MainActivity asked to start instead of launching it, so
    // DeviceActivity is built from that intent.
    return Robolectric.buildActivity(DeviceActivity::class.java, shadowOf(main).nextStartedActivity).setup().also { frame() }
}

/** Types into the EditDialog the activity shows and confirms. */
fun commitEdit(activity: FragmentActivity, text: String) {
    // Runs queued main-looper work so the EditDialog fragment shown by the preceding click is
    // attached; last() takes the newest one.
    idleMain()
    val dialog = activity.supportFragmentManager.fragments.filterIsInstance<EditDialog>().last().dialog!!
    dialog.findViewById<EditText>(R.id.edit_name).setText(text)
    dialog.findViewById<View>(R.id.btn_positive).performClick()
    frame()
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/**
 * findViewHolderForAdapterPosition gives null for a row that has not been laid out, so the !!
 * fails unless a frame has been drawn first.
 */
fun RecyclerView.row(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
