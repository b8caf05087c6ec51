/*
 * Lets the user pick a lighting mode and adjust its speed and brightness, then sends each choice
 * to the lights through BleManager.broadcast. A spinner picks the mode type, and a wheel picks a
 * mode within that type. Type 0 sends CmdMode with code modeIndex+64. Every other type sends
 * CmdModeFantasy with the type as subMode and a color number, and packs both into currentMode so
 * the seek bar handlers can resend them. Settings are saved to sharedPreferences under the mode_*
 * keys. initData must run before initView, because initView binds the adapters and the restored
 * values that initData sets up.
 */
package com.wellevia.rhythmlight.ui.mode

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat

import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.bluetooth.BleManager
import com.wellevia.rhythmlight.bluetooth.command.CmdMode
import com.wellevia.rhythmlight.bluetooth.command.CmdModeFantasy
import com.wellevia.rhythmlight.widget.JoshuaFragment
import com.wellevia.rhythmlight.widget.JoshuaToast
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.contrarywind.listener.OnItemSelectedListener
import com.contrarywind.view.WheelView

class ModeFragment : JoshuaFragment(), SeekBar.OnSeekBarChangeListener,
        OnItemSelectedListener, AdapterView.OnItemSelectedListener {
    /**
     * Not read anywhere in this class.
     */
    private var isFirstLoad: Boolean = true

    private lateinit var bleManager: BleManager

    // mode
    private var modeType: Int = 0
    /**
     * Wheel position within the current type, saved as mode_index.
     */
    private var modeIndex: Int = 0
    /**
     * Range 0..100, the seek bar range; it is turned into a frame delay before sending.
     */
    private var speed: Int = 100
    private var brightness: Int = 100
    /**
     * Last mode code sent. For type 0 it is the CmdMode code; otherwise it is (subMode shl 8) or
     * color, which the seek bar handler unpacks again.
     */
    private var currentMode: Int = 0

    // 数据
    private lateinit var wheelDatas: List<String>
    private lateinit var adapter: ArrayWheelAdapter<String>
    private lateinit var typeAdapter: ArrayAdapter<CharSequence>
    private lateinit var wheelview_mode: WheelView
    private lateinit var spinner_mode_type: Spinner
    private lateinit var txt_speed_value: TextView
    private lateinit var txt_brightness_value: TextView


    override fun getContentViewId(): Int {
        return R.layout.fragment_mode
    }

    override fun initData() {
        bleManager = BleManager.instance(requireContext().applicationContext)

        // Speed and brightness default to 100 on first launch; type and index default to 0, the
        // plain RGB list.
        speed = sharedPreferences.getInt("mode_speed", 100)
        brightness = sharedPreferences.getInt("mode_brightness", 100)
        modeType = sharedPreferences.getInt("mode_type", 0)
        modeIndex = sharedPreferences.getInt("mode_index", 0)

        // The spinner position picks the wheel's string array. Position 0, and any position above
        // 8, falls through to mode_normal_rgb.
        val arrId: Int = when (modeType) {
            1 ->    R.array.mode_base
            2 ->    R.array.mode_openclose
            3 ->    R.array.mode_transition
            4 ->    R.array.mode_water
            5 ->    R.array.mode_flow
            6 ->    R.array.mode_trailing
            7 ->    R.array.mode_clockwise
            8 ->    R.array.mode_anticlockwise
            else -> R.array.mode_normal_rgb
        }

        wheelDatas = resources.getStringArray(arrId).asList()
        adapter = ArrayWheelAdapter<String>(wheelDatas)
        // Spinner entries come from R.array.mode_type, so their positions must line up with the
        // 1..8 cases above.
        typeAdapter = ArrayAdapter.createFromResource(requireContext(), R.array.mode_type, R.layout.view_spinner_mode)
    }

    override fun initView(root: View) {
        wheelview_mode = root.findViewById(R.id.wheelview_mode)
        wheelview_mode.adapter = this.adapter
        // Restores the saved wheel position; the wheel's listener is attached only after this.
        wheelview_mode.currentItem = modeIndex
        wheelview_mode.setOnItemSelectedListener(this)

        wheelview_mode.setGravity(Gravity.CENTER)
        wheelview_mode.setAlphaGradient(true)
        // Cyclic with 7 visible items, so scrolling past the last entry wraps to the first.
        wheelview_mode.setCyclic(true)
        wheelview_mode.setDividerColor(Color.TRANSPARENT)
        wheelview_mode.setTextColorCenter(Color.WHITE)
        wheelview_mode.setTextColorOut(ContextCompat.getColor(requireContext(), R.color.wheel_out_text))

        wheelview_mode.setTextSize(26f)

        wheelview_mode.setLineSpacingMultiplier(2f)
        wheelview_mode.setItemsVisibleCount(7)
        wheelview_mode.setIsOptions(true)

        spinner_mode_type = root.findViewById(R.id.spinner_mode_type)
        spinner_mode_type.adapter = typeAdapter
        // The listener is set after the restored selection. A callback for that same position
        // returns early in onItemSelected because modeType already matches.
        spinner_mode_type.setSelection(modeType)
        spinner_mode_type.onItemSelectedListener = this

        txt_speed_value = root.findViewById(R.id.txt_speed_value)
        txt_speed_value.text = requireContext().getString(R.string.speed_value, speed)

        txt_brightness_value = root.findViewById(R.id.txt_brightness_value)
        txt_brightness_value.text = requireContext().getString(R.string.brightness_value, brightness)

        var seekBar = root.findViewById<AppCompatSeekBar>(R.id.seeker_speed)
        seekBar.max = 100
        // Setting progress here reports isUser = false, so onProgressChanged sends nothing.
        seekBar.progress = speed
        seekBar.setOnSeekBarChangeListener(this)

        seekBar = root.findViewById(R.id.seeker_brightness)
        seekBar.max = 100
        seekBar.progress = brightness
        seekBar.setOnSeekBarChangeListener(this)
    }

    override fun afterInit() {
        // 进入后发送保存的模式
        var delay: Int = ((100-speed) / 100.0f * 30).toInt()
        if (modeType != 0) {
            // Color is fixed at 1 here. For example, type 3 gives currentMode = (3 shl 8) or 1 =
            // 769.
            val subMode: Int = modeType and 0xff
            val color: Int = 1
            currentMode = (subMode shl 8) or (color and 0xff)
            bleManager.broadcast(CmdModeFantasy(subMode, color, delay, brightness))
        } else {
            // Type-0 wheel entries map to codes starting at 64, so index 2 sends code 66.
            currentMode = modeIndex+64
            bleManager.broadcast(CmdMode(currentMode, delay, brightness))
        }

    }

    override fun onResume() {
        super.onResume()

        // Only shows a reminder; commands are still broadcast while Bluetooth is off.
        if (!bleManager.isBluetoothEnable()) {
            JoshuaToast.toast(requireContext(), R.string.please_open_ble, Toast.LENGTH_LONG).show()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (hidden) {
            // Hiding the fragment sends code 0 with zero delay and brightness. Showing it again
            // resends the mode built from the saved state.
            bleManager.broadcast(CmdMode(0, 0, 0))
        } else {
            val delay: Int = ((100-speed) / 100.0f * 30).toInt()
            if (modeType != 0) {
                val subMode: Int = modeType and 0xff
                val color: Int = 1
                currentMode = (subMode shl 8) or (color and 0xff)
                bleManager.broadcast(CmdModeFantasy(subMode, color, delay, brightness))
            } else {
                currentMode = modeIndex+64
                bleManager.broadcast(CmdMode(currentMode, delay, brightness))
            }

        }

    }

    override fun onProgressChanged(seeker: SeekBar?, progress: Int, isUser: Boolean) {
        // Ignores progress set from code and reacts only to user drags.
        if (!isUser) {
            return;
        }

        when (seeker?.id) {
            R.id.seeker_speed -> {
                speed = progress
                txt_speed_value.text = requireContext().getString(R.string.speed_value, speed)

                // Each drag step resends the current mode with the new delay. Saving waits for
                // onStopTrackingTouch.
                val delay: Int = ((100-speed) / 100.0f * 30).toInt()
                if (modeType != 0) {
                    // Unpacks the type and color stored in currentMode; 769 gives subMode 3 and
                    // color 1.
                    val subMode: Int = (currentMode shr 8) and 0xff
                    val color: Int = currentMode  and 0xff
                    bleManager.broadcast(CmdModeFantasy(subMode, color, delay, brightness))
                } else {
                    bleManager.broadcast(CmdMode(currentMode, delay, brightness))
                }

            }

            R.id.seeker_brightness -> {
                brightness = progress
                txt_brightness_value.text = requireContext().getString(R.string.brightness_value, brightness)

                val delay: Int = ((100-speed) / 100.0f * 30).toInt()
                if (modeType != 0) {
                    val subMode: Int = (currentMode shr 8) and 0xff
                    val color: Int = currentMode  and 0xff
                    bleManager.broadcast(CmdModeFantasy(subMode, color, delay, brightness))
                } else {
                    bleManager.broadcast(CmdMode(currentMode, delay, brightness))
                }
            }
        }
    }

    override fun onStartTrackingTouch(seeker: SeekBar?) {

    }

    override fun onStopTrackingTouch(seeker: SeekBar?) {
        // Saves only when the finger lifts, so one drag makes a single write instead of one per
        // step.
        val editor = sharedPreferences.edit()
        when (seeker?.id) {
            R.id.seeker_speed -> {
                editor.putInt("mode_speed", speed)
                editor.apply()
            }

            R.id.seeker_brightness -> {
                editor.putInt("mode_brightness", brightness)
                editor.apply()
            }
        }
    }

    /**
     * Wheel callback. The chosen position is saved at once and sent.
     */
    override fun onItemSelected(index: Int) {
        val delay: Int = ((100-speed) / 100.0f * 30).toInt()
        modeIndex = index

        // 保存到缓存
        val editor = sharedPreferences.edit()
        editor.putInt("mode_index", index)
        editor.apply()

        if (modeType != 0) {
            val subMode: Int = modeType and 0xff
            // Colors count from 1, so wheel index 0 sends color 1; the and 0xff keeps it to one
            // byte.
            val color: Int = (index+1) and 0xff
            currentMode = (subMode shl 8) or (color and 0xff)
            bleManager.broadcast(CmdModeFantasy(subMode, color, delay, brightness))
        } else {
            currentMode = index+64
            bleManager.broadcast(CmdMode(currentMode, delay, brightness))
        }
    }

    /// 模式类型改变
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

        // Choosing the current type again does nothing, which keeps the saved wheel index.
        if (modeType == position) {
            return
        }

        modeType = position
        modeIndex = 0
        // 更新缓存
        val editor = sharedPreferences.edit()
        editor.putInt("mode_type", modeType)
        // The index is reset to 0 along with the type, so a restart reopens the first entry of the
        // new list.
        editor.putInt("mode_index", modeIndex)
        editor.apply()

        // 更新波轮UI
        val arrId: Int = when (modeType) {
            1 ->    R.array.mode_base
            2 ->    R.array.mode_openclose
            3 ->    R.array.mode_transition
            4 ->    R.array.mode_water
            5 ->    R.array.mode_flow
            6 ->    R.array.mode_trailing
            7 ->    R.array.mode_clockwise
            8 ->    R.array.mode_anticlockwise
            else -> R.array.mode_normal_rgb
        }


        wheelDatas = resources.getStringArray(arrId).asList()
        adapter = ArrayWheelAdapter<String>(wheelDatas)
        wheelview_mode.adapter = adapter
        // Moves the wheel back to the first entry of the new list.
        wheelview_mode.currentItem = 0

        // 更新模式
        val delay: Int = ((100-speed) / 100.0f * 30).toInt()
        if (modeType != 0) {
            val subMode: Int = modeType and 0xff
            val color: Int = 1
            currentMode = (subMode shl 8) or (color and 0xff)
            bleManager.broadcast(CmdModeFantasy(subMode, color, delay, brightness))
        } else {
            // 64 is the type-0 code for wheel index 0.
            currentMode = 64
            bleManager.broadcast(CmdMode(currentMode, delay, brightness))
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }
}
