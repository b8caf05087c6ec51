/*
 * Shows a dialog with three seek bars for editing a colour's red, green and blue channels, and
 * hands the combined colour to a listener on commit. The constructor colour, or any later
 * assignment to color, is split into channel fields. onResume pushes those fields onto the bars
 * and labels through initView, and each bar movement updates its own channel and label. The commit
 * button rebuilds the colour with Color.rgb, calls the listener and dismisses the dialog. The
 * views are bound in getLayoutView, so initView cannot run before it.
 */
package com.wellevia.rhythmlight.ui.home

import android.graphics.Color
import android.view.View
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSeekBar

import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.widget.JoshuaDialog

/**
 * The default 0xFFFFFF gives red, green and blue 255 each; only the channel bytes are read, so any
 * alpha byte in color is dropped.
 */
class RgbValueSeekDialog(color: Int = 0xFFFFFF, var onRgbValueSeekListener: OnRgbValueSeekListener? = null) : JoshuaDialog(), SeekBar.OnSeekBarChangeListener {

    private lateinit var seeker_red_value : AppCompatSeekBar
    private lateinit var seeker_green_value : AppCompatSeekBar
    private lateinit var seeker_blue_value : AppCompatSeekBar
    private lateinit var txt_red_value : TextView
    private lateinit var txt_green_value : TextView
    private lateinit var txt_blue_value : TextView

    var color = color
        set(value) {
            // Re-splitting keeps the channel fields in step with color, but the bars show the new
            // values only when initView next runs.
            field = value
            red = Color.red(field)
            green = Color.green(field)
            blue = Color.blue(field)
        }
    /**
     * These 0–255 channel values are what the bars edit; color itself is not updated as they move,
     * so commit reads these fields.
     */
    private var red = Color.red(color)
    private var green = Color.green(color)
    private var blue = Color.blue(color)

    override fun getLayoutView(): View {
        val view = layoutInflater.inflate(R.layout.dialog_rgb_value, null, false)
        seeker_red_value = view.findViewById<AppCompatSeekBar>(R.id.seeker_red_value).apply {
            setOnSeekBarChangeListener(this@RgbValueSeekDialog)
        }
        seeker_green_value = view.findViewById<AppCompatSeekBar>(R.id.seeker_green_value).apply {
            setOnSeekBarChangeListener(this@RgbValueSeekDialog)
        }
        seeker_blue_value = view.findViewById<AppCompatSeekBar>(R.id.seeker_blue_value).apply {
            setOnSeekBarChangeListener(this@RgbValueSeekDialog)
        }
        txt_red_value = view.findViewById(R.id.txt_red_value)
        txt_green_value = view.findViewById(R.id.txt_green_value)
        txt_blue_value = view.findViewById(R.id.txt_blue_value)
        view.findViewById<TextView>(R.id.txt_rgb_value_commit).setOnClickListener {
            // Color.rgb forces alpha to 255, so red 255, green 128 and blue 0 commit 0xFFFF8000.
            onRgbValueSeekListener?.onRgbValueCommit(Color.rgb(red, green, blue))
            this.dismiss()
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        initView()
    }

    override fun initView() {
        // Setting progress can fire onProgressChanged, which stores the same value back and
        // relabels.
        seeker_red_value.progress = red
        seeker_green_value.progress = green
        seeker_blue_value.progress = blue
        txt_red_value.text = getString(R.string.rgb_value, red, red)
        txt_green_value.text = getString(R.string.rgb_value, green, green)
        txt_blue_value.text = getString(R.string.rgb_value, blue, blue)
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Routing by bar id sends each change to its own channel; fromUser is ignored, so
        // programmatic changes update the fields too.
        when (seekBar?.id) {
            R.id.seeker_red_value -> {
                red = progress
                txt_red_value.text = getString(R.string.rgb_value, red, red)
            }
            R.id.seeker_green_value -> {
                green = progress
                txt_green_value.text = getString(R.string.rgb_value, green, green)
            }
            R.id.seeker_blue_value -> {
                blue = progress
                txt_blue_value.text = getString(R.string.rgb_value, blue, blue)
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

    override fun canceledOnTouchOutside(): Boolean {
        return true
    }

    interface OnRgbValueSeekListener {
        fun onRgbValueCommit(color: Int)
    }
}
