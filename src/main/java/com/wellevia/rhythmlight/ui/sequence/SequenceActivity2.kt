/*
 * Lets the user choose which of the three pins carries the red, green and blue channels, then
 * sends that choice over Bluetooth. The wheel picker reports each scroll through onItemSelected,
 * which stores the position in index and resets the pin button image. A click on the pin button
 * reads wheelDatas[index], updates the three pin images, sends the matching pin numbers as a
 * CmdSequence, and switches the button to its confirmed image. initData must run before initView,
 * since initView reads the lateinit adapter.
 */
package com.wellevia.rhythmlight.ui.sequence

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.bluetooth.BleManager
import com.wellevia.rhythmlight.bluetooth.command.CmdSequence
import com.wellevia.rhythmlight.widget.JoshuaActivity
import com.wellevia.rhythmlight.widget.JoshuaToast
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.contrarywind.listener.OnItemSelectedListener
import com.contrarywind.view.WheelView

class SequenceActivity2 : JoshuaActivity(), View.OnClickListener, OnItemSelectedListener {

    /**
     * Wheel position last reported by onItemSelected. It starts at 0, so the first item is shown
     * and sent until the user scrolls.
     */
    private var index: Int = 0
    private lateinit var adapter: ArrayWheelAdapter<String>
    private lateinit var wheelview_sequence: WheelView
    private lateinit var ic_sequence_pin_1: ImageView
    private lateinit var ic_sequence_pin_2: ImageView
    private lateinit var ic_sequence_pin_3: ImageView
    private lateinit var btn_sequence_pin: ImageButton

    /**
     * The order sets what each wheel position means: position 0 is "RGB" and position 5 is "BGR".
     * onClick matches on these exact strings.
     */
    private val wheelDatas = listOf("RGB", "RBG", "GBR", "GRB", "BRG", "BGR")
    private lateinit var bleManager: BleManager

    override fun getContentViewId(): Int {
        return R.layout.activity_set_sequence2
    }

    override fun afterInit() {

    }

    override fun initData() {
        bleManager = BleManager.instance(applicationContext)
        // Built here rather than in initView. initView hands this adapter to the wheel and would
        // fail if it were not yet set.
        adapter = ArrayWheelAdapter(wheelDatas)
    }

    override fun initView() {
        setStatusBarColor(R.color.nav_bg_color)
        findViewById<TextView>(R.id.txt_title).setText(R.string.set_line_sequence)
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { onBackPressed() }

        ic_sequence_pin_1 = findViewById(R.id.ic_sequence_pin_1)
        ic_sequence_pin_2 = findViewById(R.id.ic_sequence_pin_2)
        ic_sequence_pin_3 = findViewById(R.id.ic_sequence_pin_3)
        btn_sequence_pin = findViewById(R.id.btn_sequence_pin)

        btn_sequence_pin.setOnClickListener(this)
        wheelview_sequence = findViewById(R.id.wheelview_sequence)
        // With setCyclic(true) scrolling wraps from "BGR" back to "RGB". Positions stay 0–5, so
        // wheelDatas[index] in onClick is always in range.
        wheelview_sequence.run {
            setAdapter(this@SequenceActivity2.adapter)
            setCurrentItem(index)
            setOnItemSelectedListener(this@SequenceActivity2)
            setGravity(Gravity.CENTER)
            setAlphaGradient(true)
            setCyclic(true)
            setDividerColor(Color.TRANSPARENT)
            setTextColorCenter(Color.WHITE)
            setTextColorOut(getColor(R.color.wheel_out_text))
            setTextSize(18F)
            setLineSpacingMultiplier(2.0F)
            setItemsVisibleCount(6)
            setIsOptions(true)
        }

    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, not only the first. It only warns: the pin button stays
        // usable while Bluetooth is off.
        if (!bleManager.isBluetoothEnable()) {
            JoshuaToast.toast(this@SequenceActivity2, R.string.please_open_ble, Toast.LENGTH_LONG).show()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_sequence_pin -> {
                // The button keeps this confirmed image until the wheel moves again, when
                // onItemSelected switches it back.
                btn_sequence_pin.setImageResource(R.drawable.ic_sequence_pin_ok)
                var r = 0
                var g = 0
                var b = 0
                // r, g and b are the pin numbers (1–3) that carry R, G and B. For "GBR", G is on
                // pin 1, B on pin 2 and R on pin 3, so r=3, g=1, b=2. A string in wheelDatas with
                // no branch here sends 0, 0, 0.
                when (wheelDatas[index]) {
                    "RGB" -> {
                        // In each branch every pin view gets exactly one colour image. The images
                        // follow the same mapping as r, g and b, so the screen matches what is
                        // sent.
                        ic_sequence_pin_1.setImageResource(R.drawable.ic_sequence_r_pin)
                        ic_sequence_pin_2.setImageResource(R.drawable.ic_sequence_g_pin)
                        ic_sequence_pin_3.setImageResource(R.drawable.ic_sequence_b_pin)
                        r = 1
                        g = 2
                        b = 3
                    }
                    "RBG" -> {
                        ic_sequence_pin_1.setImageResource(R.drawable.ic_sequence_r_pin)
                        ic_sequence_pin_3.setImageResource(R.drawable.ic_sequence_g_pin)
                        ic_sequence_pin_2.setImageResource(R.drawable.ic_sequence_b_pin)
                        r = 1
                        g = 3
                        b = 2
                    }
                    "GBR" -> {
                        ic_sequence_pin_3.setImageResource(R.drawable.ic_sequence_r_pin)
                        ic_sequence_pin_1.setImageResource(R.drawable.ic_sequence_g_pin)
                        ic_sequence_pin_2.setImageResource(R.drawable.ic_sequence_b_pin)
                        r = 3
                        g = 1
                        b = 2
                    }
                    "GRB" -> {
                        ic_sequence_pin_2.setImageResource(R.drawable.ic_sequence_r_pin)
                        ic_sequence_pin_1.setImageResource(R.drawable.ic_sequence_g_pin)
                        ic_sequence_pin_3.setImageResource(R.drawable.ic_sequence_b_pin)
                        r = 2
                        g = 1
                        b = 3
                    }
                    "BRG" -> {
                        ic_sequence_pin_2.setImageResource(R.drawable.ic_sequence_r_pin)
                        ic_sequence_pin_3.setImageResource(R.drawable.ic_sequence_g_pin)
                        ic_sequence_pin_1.setImageResource(R.drawable.ic_sequence_b_pin)
                        r = 2
                        g = 3
                        b = 1
                    }
                    "BGR" -> {
                        ic_sequence_pin_3.setImageResource(R.drawable.ic_sequence_r_pin)
                        ic_sequence_pin_2.setImageResource(R.drawable.ic_sequence_g_pin)
                        ic_sequence_pin_1.setImageResource(R.drawable.ic_sequence_b_pin)
                        r = 3
                        g = 2
                        b = 1
                    }
                }

                // The command is sent on every click, even when the selection has not changed
                // since the last send.
                bleManager.broadcast(CmdSequence(r, g, b))
            }
        }
    }

    override fun onItemSelected(index: Int) {
        // Only the selection is stored here. Nothing is sent until the pin button is clicked.
        this.index = index
        // Switching back to the unconfirmed image shows that the new choice has not been sent yet.
        btn_sequence_pin.setImageResource(R.drawable.ic_sequence_pin)
    }

}
