/*
 * Controls a Bluetooth light from the home screen. A colour wheel, ten colour swatches, an RGB
 * entry dialog, a power button and a brightness bar all send colour, switch and brightness
 * commands through BleManager.broadcast. The view model's colorMode and lightSwitch LiveData act
 * as the hub: clicks post new values, and the observers then set the wheel image and mode icon,
 * choose the selected swatch and send the matching commands. Swatch colours, wheel points and
 * brightness are kept in sharedPreferences under keys suffixed with the swatch's list index.
 * initView reads the brightness and view model that initData sets, so initData must run first, and
 * afterInit then restores the saved swatches.
 */
package com.wellevia.rhythmlight.ui.home

import android.graphics.Color
import android.graphics.PointF
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.edit
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.bluetooth.BleManager
import com.wellevia.rhythmlight.bluetooth.command.CmdBrightnessChange
import com.wellevia.rhythmlight.bluetooth.command.CmdColorChange
import com.wellevia.rhythmlight.bluetooth.command.CmdLightSwitch
import com.wellevia.rhythmlight.ui.home.HomeViewModel.Companion.COLOR_MODE_BLACK_WHITE
import com.wellevia.rhythmlight.ui.home.HomeViewModel.Companion.COLOR_MODE_RGB
import com.wellevia.rhythmlight.ui.home.HomeViewModel.Companion.COLOR_MODE_YELLOW
import com.wellevia.rhythmlight.ui.home.HomeViewModel.Companion.MODE_MAX
import com.wellevia.rhythmlight.ui.home.HomeViewModel.Companion.MODE_MIN
import com.wellevia.rhythmlight.util.JLog
import com.wellevia.rhythmlight.widget.JoshuaFragment
import com.wellevia.rhythmlight.widget.JoshuaToast
import com.wellevia.rhythmlight.widget.view.ColorCheckBox
import com.wellevia.rhythmlight.widget.view.ColorPicker

class HomeFragment : JoshuaFragment(), View.OnClickListener, ColorPicker.OnColorPickListener, RgbValueSeekDialog.OnRgbValueSeekListener, SeekBar.OnSeekBarChangeListener {

    private lateinit var bleManager: BleManager
    private lateinit var homeViewModel: HomeViewModel
    private lateinit var btn_color_mode: ImageButton
    private lateinit var btn_switch: ImageButton
    private lateinit var txt_red_value: TextView
    private lateinit var txt_green_value: TextView
    private lateinit var txt_blue_value: TextView
    private lateinit var color_picker: ColorPicker
    private lateinit var checkedColorView: ColorCheckBox
    /**
     * Index into listColorViews of the selected swatch. Indices 0 to 4 are the frequently used
     * swatches, whose wheel points get saved, and 5 to 9 are the classic ones. Index 3 is tied to
     * yellow mode and index 4 to black-white mode.
     */
    private var checkedColorIndex = 0
    /**
     * Last colour sent to the light; onHiddenChanged resends it when the fragment is shown again.
     */
    private var currentColor = 0
    /**
     * Lets the lightSwitch observer skip the value LiveData delivers on first observe, so opening
     * the screen sends no switch command.
     */
    private var isFirstEnter = true

    /**
     * initView fills this list in a fixed order, so a swatch's list index is also its preferences
     * key suffix.
     */
    private val listColorViews = mutableListOf<ColorCheckBox>()
    private var dialogRgb: RgbValueSeekDialog? = null
    /**
     * Seek bar level, 100 until initData reads a saved value. It is sent live while dragging and
     * stored only when the drag ends.
     */
    private var brightness = 100

    override fun getContentViewId(): Int {
        return R.layout.fragment_home
    }

    override fun initData() {
        bleManager = BleManager.instance(requireContext().applicationContext)
        homeViewModel = ViewModelProvider(this).get(HomeViewModel::class.java)
        brightness = sharedPreferences.getInt("light_brightness", 100)
    }

    override fun initView(root: View) {
        btn_color_mode = root.findViewById<ImageButton>(R.id.btn_color_mode).apply { setOnClickListener(this@HomeFragment) }
        btn_switch = root.findViewById<ImageButton>(R.id.btn_switch).apply { setOnClickListener(this@HomeFragment) }
        color_picker = root.findViewById<ColorPicker>(R.id.color_picker).apply { onColorPickListener = this@HomeFragment }
        root.findViewById<ViewGroup>(R.id.container_rgb_picker).setOnClickListener(this@HomeFragment)

        txt_red_value = root.findViewById(R.id.txt_red_value)
        txt_green_value = root.findViewById(R.id.txt_green_value)
        txt_blue_value = root.findViewById(R.id.txt_blue_value)

        root.findViewById<AppCompatSeekBar>(R.id.seeker_brightness).apply {
            progress = brightness
            setOnSeekBarChangeListener(this@HomeFragment)
        }

        listColorViews.add(root.findViewById<ColorCheckBox>(R.id.box_frequently_color_1).apply { setOnClickListener(this@HomeFragment) })
        listColorViews.add(root.findViewById<ColorCheckBox>(R.id.box_frequently_color_2).apply { setOnClickListener(this@HomeFragment) })
        listColorViews.add(root.findViewById<ColorCheckBox>(R.id.box_frequently_color_3).apply { setOnClickListener(this@HomeFragment) })
        listColorViews.add(root.findViewById<ColorCheckBox>(R.id.box_frequently_color_4).apply { setOnClickListener(this@HomeFragment) })
        listColorViews.add(root.findViewById<ColorCheckBox>(R.id.box_frequently_color_5).apply { setOnClickListener(this@HomeFragment) })

        listColorViews.add(root.findViewById<ColorCheckBox>(R.id.box_classic_color_1).apply { setOnClickListener(this@HomeFragment) })
        listColorViews.add(root.findViewById<ColorCheckBox>(R.id.box_classic_color_2).apply { setOnClickListener(this@HomeFragment) })
        listColorViews.add(root.findViewById<ColorCheckBox>(R.id.box_classic_color_3).apply { setOnClickListener(this@HomeFragment) })
        listColorViews.add(root.findViewById<ColorCheckBox>(R.id.box_classic_color_4).apply { setOnClickListener(this@HomeFragment) })
        listColorViews.add(root.findViewById<ColorCheckBox>(R.id.box_classic_color_5).apply { setOnClickListener(this@HomeFragment) })

        // Runs for each colorMode value, including the current one on first observe. It also runs
        // for equal values posted again by swatch clicks, so every click reselects the swatch,
        // redraws and resends its colour.
        homeViewModel.colorMode.observe(viewLifecycleOwner, Observer { mode ->
            JLog.E(getTAG(), "[mode]:${mode}")

            //根据当前模式设置图标背景
            val bg = when(mode){
                COLOR_MODE_YELLOW -> R.drawable.ic_yellow_large
                COLOR_MODE_BLACK_WHITE -> R.drawable.ic_blackwhite_large
                else -> R.drawable.ic_rgb_large
            }
            color_picker.setImage(bg)

            //黄色、黑白模式分别对应第4、5个色块
            val listIndex = when {
                mode == COLOR_MODE_YELLOW -> 3
                mode == COLOR_MODE_BLACK_WHITE -> 4
                // Moving to RGB while swatch 3 or 4 is selected falls back to swatch 0. For
                // example, coming from yellow with index 3 gives listIndex 0, while index 7 stays
                // 7.
                checkedColorIndex in 3..4 -> 0
                else -> checkedColorIndex
            }
            listColorViews.forEachIndexed { index, colorCheckBox ->
                if (index == listIndex) {
                    colorCheckBox.isChecked = true
                    checkedColorView = colorCheckBox
                    checkedColorIndex = index
                    //获取保存的选择点位置
                    val x = sharedPreferences.getFloat("frequently_color_${index}_x", -1f)
                    val y = sharedPreferences.getFloat("frequently_color_${index}_y", -1f)
                    JLog.E(getTAG(), "[i]:${index} [x]:${x} [y]:${y}")
                    color_picker.initLoopColor(colorCheckBox.getPickedColor(), PointF(x, y))

                    //更新rgb值显示
                    setRgbValueText(colorCheckBox.getPickedColor())
                    currentColor = colorCheckBox.getPickedColor()
                    bleManager.broadcast(CmdColorChange(colorCheckBox.getPickedColor()))

                } else {
                    colorCheckBox.isChecked = false
                }
            }

            // The button shows the mode one click would move to: mode plus one, wrapping to
            // MODE_MIN past MODE_MAX. This is the same step onClick takes.
            var next = mode!! + 1
            if (next > MODE_MAX) next = MODE_MIN

            val icon = when(next){
                COLOR_MODE_BLACK_WHITE -> R.drawable.ic_blackwhite_small
                COLOR_MODE_YELLOW -> R.drawable.ic_yellow_small
                else -> R.drawable.ic_rgb_small
            }
            btn_color_mode.setImageResource(icon)
        })

        homeViewModel.lightSwitch.observe(viewLifecycleOwner, Observer { isSwitchOn ->
            if(!isFirstEnter) {
                bleManager.broadcast(CmdLightSwitch(isSwitchOn!!))
            }

            isFirstEnter = false
            btn_switch.setImageResource(if(isSwitchOn!!) R.drawable.ic_switch_on else R.drawable.ic_switch_off)
        })
    }

    /**
     * Applies a saved colour to each of the ten swatches only when its key exists, so a swatch
     * without one keeps its own colour. The swatch checked by default becomes the selection, and
     * its colour and saved point are loaded into the wheel.
     */
    override fun afterInit() {
        listColorViews.forEachIndexed { i, colorCheckBox ->
            val color = sharedPreferences.getInt("frequently_color_$i", 0xffffff)
            if(sharedPreferences.contains("frequently_color_$i"))
                colorCheckBox.setPickedColor(color)

            if(colorCheckBox.isChecked){
                checkedColorView = colorCheckBox
                checkedColorIndex = i
                setRgbValueText(colorCheckBox.getPickedColor())

                val x = sharedPreferences.getFloat("frequently_color_${i}_x", -1f)
                val y = sharedPreferences.getFloat("frequently_color_${i}_y", -1f)
                color_picker.initLoopColor(colorCheckBox.getPickedColor(), PointF(x, y))
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Resends the last colour when the fragment is shown again, so the light matches what this
        // screen displays.
        if(!hidden){
            bleManager.broadcast(CmdColorChange(currentColor))
        }
    }

    override fun onResume() {
        super.onResume()
        // Warns on every resume while Bluetooth is off.
        if(!bleManager.isBluetoothEnable()){
            JoshuaToast.toast(requireContext(), R.string.please_open_ble, Toast.LENGTH_LONG).show()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_color_mode -> {
                // postValue delivers later on the main thread, so the observer, not this handler,
                // updates the views and sends the colour.
                var next = homeViewModel.colorMode.value!! + 1
                if (next > MODE_MAX) {
                    next = MODE_MIN
                }
                homeViewModel.colorMode.postValue(next)
            }
            R.id.btn_switch -> {
                homeViewModel.lightSwitch.postValue(!homeViewModel.lightSwitch.value!!)
            }
            R.id.container_rgb_picker -> {
                showRgbDialog(checkedColorView.getPickedColor())
            }
            else -> {
                // Any other click is a swatch. The matching swatch is selected and the mode
                // follows its index: 3 gives yellow, 4 gives black-white, and any other gives RGB.
                // The observer then loads that swatch's colour and point and sends the colour.
                listColorViews.forEachIndexed { i, colorCheckBox ->
                    if (colorCheckBox.id == v?.id) {
                        colorCheckBox.isChecked = true
                        checkedColorView = colorCheckBox
                        checkedColorIndex = i

                        when (i) {
                            3 -> {
                                homeViewModel.colorMode.postValue(COLOR_MODE_YELLOW)
                            }

                            4 -> {
                                homeViewModel.colorMode.postValue(COLOR_MODE_BLACK_WHITE)
                            }

                            else -> {
                                homeViewModel.colorMode.postValue(COLOR_MODE_RGB)
                            }
                        }
                    } else {
                        colorCheckBox.isChecked = false
                    }
                }
            }
        }
    }

    /**
     * Dragging the wheel while a classic swatch (index 5 to 9) is selected first clicks swatch 0.
     * Its onClick selects it and posts RGB mode, so the dragged colour lands on a swatch whose
     * point is saved.
     */
    override fun onStartPicking(color: Int) {
        setRgbValueText(color)
        if(checkedColorIndex > 4){
            listColorViews[0].performClick()
        }
    }

    /**
     * Called during a drag: sends each intermediate colour and updates the labels, but saves
     * nothing.
     */
    override fun onColorPicking(color: Int) {
        currentColor = color
        try {
            bleManager.broadcast(CmdColorChange(color))
            setRgbValueText(color)
            if(checkedColorIndex < 5)
                checkedColorView.setPickedColor(color)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * End of a drag. For swatches 0 to 4 the colour and touch point are saved, so the colorMode
     * observer and afterInit can later put the wheel marker back.
     */
    override fun onColorPicked(color: Int, point: PointF) {
        currentColor = color
        try {
            bleManager.broadcast(CmdColorChange(color))
            checkedColorView.setPickedColor(color)
            setRgbValueText(color)

            if(checkedColorIndex < 5){
                sharedPreferences.edit {
                    putInt("frequently_color_${checkedColorIndex}", color)
                    putFloat("frequently_color_${checkedColorIndex}_x", point.x)
                    putFloat("frequently_color_${checkedColorIndex}_y", point.y)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Splits the packed colour into 0 to 255 channels; for 0xFF8000 the labels get red 255, green
     * 128 and blue 0.
     */
    private fun setRgbValueText(color: Int){
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)

        txt_red_value.text = getString(R.string.r_value, red, red)
        txt_green_value.text = getString(R.string.g_value, green, green)
        txt_blue_value.text = getString(R.string.b_value, blue, blue)
    }

    /**
     * Keeps a single dialog instance: later calls only pass in the new colour, and show is skipped
     * while the dialog's isShowing flag is set.
     */
    private fun showRgbDialog(color: Int){
        if(dialogRgb == null){
            dialogRgb = RgbValueSeekDialog(color, this)
        }else{
            dialogRgb?.color = color
        }

        if(dialogRgb?.isShowing == false) {
            dialogRgb?.show(parentFragmentManager, "RgbValueSeeker")
        }
    }

    /**
     * Handles a colour entered in the RGB dialog. Above index 2 the colour is moved onto swatch 0
     * instead. For swatches 3 and 4 the mode is first set back to RGB with setValue, which runs
     * the observer immediately rather than later.
     */
    override fun onRgbValueCommit(color: Int) {
        if(checkedColorIndex > 2) {
            if(checkedColorIndex == 3 || checkedColorIndex == 4){
                color_picker.setImage(R.drawable.ic_rgb_large)
                btn_color_mode.setImageResource(R.drawable.ic_yellow_small)
                homeViewModel.colorMode.value = COLOR_MODE_RGB
            }

            listColorViews.forEachIndexed { i, colorCheckBox ->
                if(i == 0){
                    colorCheckBox.isChecked = true
                    checkedColorView = colorCheckBox
                    checkedColorIndex = i
                    colorCheckBox.setPickedColor(color)
                    val x = sharedPreferences.getFloat("frequently_color_${i}_x", -1f)
                    val y = sharedPreferences.getFloat("frequently_color_${i}_y", -1f)
                    JLog.E(getTAG(), "[i]:${i} [x]:${x} [y]:${y}")
                    color_picker.initLoopColor(color, PointF(x, y))
                }else{
                    colorCheckBox.isChecked = false
                }
            }
        }else {
            // Swatches 0 to 2 take the colour in place, and the wheel reuses that swatch's saved
            // point.
            checkedColorView.setPickedColor(color)
            val x = sharedPreferences.getFloat("frequently_color_${checkedColorIndex}_x", -1f)
            val y = sharedPreferences.getFloat("frequently_color_${checkedColorIndex}_y", -1f)
            JLog.E(getTAG(), "[i]:${checkedColorIndex} [x]:${x} [y]:${y}")
            color_picker.initLoopColor(color, PointF(x, y))
        }

        // Sent after the mode observer above, which sends swatch 0's old colour.
        currentColor = color
        bleManager.broadcast(CmdColorChange(color))
        setRgbValueText(color)
        // Only the colour is saved here, not a point, so the stored point stays the one from the
        // last wheel drag on this swatch.
        sharedPreferences.edit {
            putInt("frequently_color_${checkedColorIndex}", color)
        }
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Ignores changes not made by the user, such as the progress set in initView, so opening
        // the screen does not resend the stored level.
        if(!fromUser) return
        brightness = progress
        bleManager.broadcast(CmdBrightnessChange(brightness))
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    /**
     * Writes the level once per drag, not on every step.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        sharedPreferences.edit {
            putInt("light_brightness", brightness)
        }
    }

}
