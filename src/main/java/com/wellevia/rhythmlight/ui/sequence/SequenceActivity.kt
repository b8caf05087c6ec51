/*
 * Lets the user give each of three lines one of the colours R, G and B, then sends the resulting
 * order over Bluetooth. All selection state lives in SequenceViewModel LiveData: sequences holds
 * the colour per line, and sequence1 to sequence3 hold the checkbox states of each row. onClick
 * reads those values, works out the new states and posts them. The observers attached in initView
 * then redraw the pin icons and checkboxes, and enable the send button once every line has a
 * colour. initData must run before initView, since the observers are attached to the view model
 * that initData creates.
 */
package com.wellevia.rhythmlight.ui.sequence

import android.view.View
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.bluetooth.BleManager
import com.wellevia.rhythmlight.bluetooth.command.CmdSequence
import com.wellevia.rhythmlight.widget.JoshuaActivity
import com.wellevia.rhythmlight.widget.JoshuaToast
import com.google.android.material.checkbox.MaterialCheckBox

class SequenceActivity : JoshuaActivity(), View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {
    private val sequenceStatus = arrayOf(intArrayOf(0, -1, -1), intArrayOf(0, -1, -1), intArrayOf(0, -1, -1))
    private val sequences = intArrayOf(0, 0, 0)

    /**
     * Set in initData; onResume uses it to check whether Bluetooth is on, and the send branch of
     * onClick uses it to broadcast the command.
     */
    private lateinit var bleManager: BleManager
    private lateinit var viewModel: SequenceViewModel

    private lateinit var ic_sequence_pin_1: ImageView
    private lateinit var ic_sequence_pin_2: ImageView
    private lateinit var ic_sequence_pin_3: ImageView
    /**
     * Send button, enabled only while every line has a colour.
     */
    private lateinit var btn_sequence_pin: ImageButton
    /**
     * In each checkbox name the number is the row (line) and the letter is the colour column.
     */
    private lateinit var btn_sequence_R_1: MaterialCheckBox
    private lateinit var btn_sequence_R_2: MaterialCheckBox
    private lateinit var btn_sequence_R_3: MaterialCheckBox
    private lateinit var btn_sequence_G_1: MaterialCheckBox
    private lateinit var btn_sequence_G_2: MaterialCheckBox
    private lateinit var btn_sequence_G_3: MaterialCheckBox
    private lateinit var btn_sequence_B_1: MaterialCheckBox
    private lateinit var btn_sequence_B_2: MaterialCheckBox
    private lateinit var btn_sequence_B_3: MaterialCheckBox

    override fun getContentViewId(): Int {
        return R.layout.activity_set_sequence
    }

    override fun initData() {
        bleManager = BleManager.instance(applicationContext)
        viewModel = ViewModelProvider(this).get(SequenceViewModel::class.java)
    }

    override fun initView() {
        this.setStatusBarColor(R.color.nav_bg_color)

        findViewById<TextView>(R.id.txt_title).setText(R.string.set_line_sequence)
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { onBackPressed() }

        // Every view is assigned before the observers are attached, since each observer writes to
        // these lateinit fields.
        ic_sequence_pin_1 = findViewById(R.id.ic_sequence_pin_1)
        ic_sequence_pin_2 = findViewById(R.id.ic_sequence_pin_2)
        ic_sequence_pin_3 = findViewById(R.id.ic_sequence_pin_3)

        btn_sequence_pin = findViewById(R.id.btn_sequence_pin)
        btn_sequence_pin.setOnClickListener(this)
        btn_sequence_R_1 = findViewById(R.id.btn_sequence_R_1)
        btn_sequence_R_1.setOnClickListener(this)
        btn_sequence_R_2 = findViewById(R.id.btn_sequence_R_2)
        btn_sequence_R_2.setOnClickListener(this)
        btn_sequence_R_3 = findViewById(R.id.btn_sequence_R_3)
        btn_sequence_R_3.setOnClickListener(this)
        btn_sequence_G_1 = findViewById(R.id.btn_sequence_G_1)
        btn_sequence_G_1.setOnClickListener(this)
        btn_sequence_G_2 = findViewById(R.id.btn_sequence_G_2)
        btn_sequence_G_2.setOnClickListener(this)
        btn_sequence_G_3 = findViewById(R.id.btn_sequence_G_3)
        btn_sequence_G_3.setOnClickListener(this)
        btn_sequence_B_1 = findViewById(R.id.btn_sequence_B_1)
        btn_sequence_B_1.setOnClickListener(this)
        btn_sequence_B_2 = findViewById(R.id.btn_sequence_B_2)
        btn_sequence_B_2.setOnClickListener(this)
        btn_sequence_B_3 = findViewById(R.id.btn_sequence_B_3)
        btn_sequence_B_3.setOnClickListener(this)

        // Each entry holds the colour chosen for a line: 1 = R, 2 = G, 3 = B, 0 = none
        viewModel.sequences.observe(this, object : Observer<IntArray?> {
            override fun onChanged(seq: IntArray?) {
                // Indexes 0 to 2 directly, so a non-empty array must hold at least three entries.
                if (seq == null || seq.isEmpty()) return
                ic_sequence_pin_1.setImageResource(when (seq[0]) {
                        1 -> R.drawable.ic_sequence_r_pin
                        2 -> R.drawable.ic_sequence_g_pin
                        3 -> R.drawable.ic_sequence_b_pin
                        else -> R.drawable.ic_sequence_pin_normal
                    })

                ic_sequence_pin_2.setImageResource(when (seq[1]) {
                        1 -> R.drawable.ic_sequence_r_pin
                        2 -> R.drawable.ic_sequence_g_pin
                        3 -> R.drawable.ic_sequence_b_pin
                        else -> R.drawable.ic_sequence_pin_normal
                    })

                ic_sequence_pin_3.setImageResource(when (seq[2]) {
                        1 -> R.drawable.ic_sequence_r_pin
                        2 -> R.drawable.ic_sequence_g_pin
                        3 -> R.drawable.ic_sequence_b_pin
                        else -> R.drawable.ic_sequence_pin_normal
                    })

                // Resets the send icon, undoing the ok icon set by a send, so any colour change
                // shows the sequence as not yet sent.
                btn_sequence_pin.setImageResource(R.drawable.ic_sequence_pin)
                // Sending is only possible once every line has a colour
                var ok = true
                // For [1, 0, 3] the loop stops at the 0 and the button stays disabled; for [2, 3,
                // 1] it finds no value below 1 and enables it.
                for (color in seq) {
                    if (color < 1) {
                        ok = false
                        break
                    }
                }
                btn_sequence_pin.isEnabled = ok
            }
        })
        // Per row: -1 = disabled, 0 = enabled and unchecked, 1 = checked
        viewModel.sequence1.observe(this, object : Observer<IntArray?> {
            override fun onChanged(seq: IntArray?) {
                if (seq == null|| seq.isEmpty()) return
                btn_sequence_R_1.isEnabled = seq[0] > -1
                btn_sequence_R_1.isChecked = seq[0] == 1
                btn_sequence_G_1.isEnabled = seq[1] > -1
                btn_sequence_G_1.isChecked = seq[1] == 1
                btn_sequence_B_1.isEnabled = seq[2] > -1
                btn_sequence_B_1.isChecked = seq[2] == 1
            }
        })
        viewModel.sequence2.observe(this, object : Observer<IntArray?> {
            override fun onChanged(seq: IntArray?) {
                if (seq == null|| seq.isEmpty()) return
                btn_sequence_R_2.isEnabled = seq[0] > -1
                btn_sequence_R_2.isChecked = seq[0] == 1
                btn_sequence_G_2.isEnabled = seq[1] > -1
                btn_sequence_G_2.isChecked = seq[1] == 1
                btn_sequence_B_2.isEnabled = seq[2] > -1
                btn_sequence_B_2.isChecked = seq[2] == 1
            }
        })
        viewModel.sequence3.observe(this, object : Observer<IntArray?> {
            override fun onChanged(seq: IntArray?) {
                if (seq == null|| seq.isEmpty()) return
                btn_sequence_R_3.isEnabled = seq[0] > -1
                btn_sequence_R_3.isChecked = seq[0] == 1
                btn_sequence_G_3.isEnabled = seq[1] > -1
                btn_sequence_G_3.isChecked = seq[1] == 1
                btn_sequence_B_3.isEnabled = seq[2] > -1
                btn_sequence_B_3.isChecked = seq[2] == 1
            }
        })
    }

    /**
     * Runs each time the activity comes back to the foreground; it only shows a toast, and nothing
     * here disables the checkboxes or the send button.
     */
    override fun onResume() {
        super.onResume()
        if (!bleManager.isBluetoothEnable) {
            JoshuaToast.toast(this, R.string.please_open_ble, Toast.LENGTH_LONG).show()
        }
    }

    override fun afterInit() {
    }

    /**
     * A CompoundButton toggles itself before its click listener runs, so checkBox.isChecked
     * already holds the new state. All four LiveData values are read with !!, so they must be set
     * before the first click. row1 holds the state from before this click, because postValue
     * applies its value later on the main thread.
     */
    override fun onClick(v: View?) {
        val row1 = viewModel.sequence1.value!!
        val row2 = viewModel.sequence2.value!!
        val row3 = viewModel.sequence3.value!!
        // Null for the send button, an ImageButton; the checkbox branches unwrap it with !!.
        val checkBox = v as? MaterialCheckBox

        val lineColors = viewModel.sequences.value!!
        // Choosing a colour in a row resets the following rows and disables
        // the colours already taken by the rows above
        when (v?.id) {
            // Example: ticking R in row 1 gives row 1 [1, 0, 0], row 2 [-1, 0, 0] so that only G
            // and B are offered next, row 3 all disabled, and line colours [1, 0, 0]. Unticking
            // disables rows 2 and 3 entirely, so lines have to be chosen in order.
            R.id.btn_sequence_R_1 -> {
                viewModel.sequence1.postValue(intArrayOf(if (checkBox!!.isChecked) 1 else 0, 0, 0))
                viewModel.sequence2.postValue(
                    if (checkBox.isChecked) intArrayOf(-1, 0, 0) else intArrayOf(
                        -1,
                        -1,
                        -1
                    )
                )
                viewModel.sequence3.postValue(intArrayOf(-1, -1, -1))
                // lineColors is changed in place and then posted whole, so the observer sees the
                // three line colours updated together.
                lineColors[0] = if (checkBox.isChecked) 1 else 0
                lineColors[1] = 0
                lineColors[2] = 0
                viewModel.sequences.postValue(lineColors)
            }

            // Same pattern for column 1 and colour code 2; the other boxes of row 1 go back to 0,
            // so choosing G replaces an earlier R or B.
            R.id.btn_sequence_G_1 -> {
                viewModel.sequence1.postValue(intArrayOf(0, if (checkBox!!.isChecked) 1 else 0, 0))
                viewModel.sequence2.postValue(
                    if (checkBox.isChecked) intArrayOf(0, -1, 0) else intArrayOf(
                        -1,
                        -1,
                        -1
                    )
                )
                viewModel.sequence3.postValue(intArrayOf(-1, -1, -1))
                lineColors[0] = if (checkBox.isChecked) 2 else 0
                lineColors[1] = 0
                lineColors[2] = 0
                viewModel.sequences.postValue(lineColors)
            }

            // Same pattern for column 2 and colour code 3.
            R.id.btn_sequence_B_1 -> {
                viewModel.sequence1.postValue(intArrayOf(0, 0, if (checkBox!!.isChecked) 1 else 0))
                viewModel.sequence2.postValue(
                    if (checkBox.isChecked) intArrayOf(0, 0, -1) else intArrayOf(
                        -1,
                        -1,
                        -1
                    )
                )
                viewModel.sequence3.postValue(intArrayOf(-1, -1, -1))
                lineColors[0] = if (checkBox.isChecked) 3 else 0
                lineColors[1] = 0
                lineColors[2] = 0
                viewModel.sequences.postValue(lineColors)
            }

            // Row 2 keeps the colour ticked in row 1 disabled. Example: row 1 is [0, 0, 1] (B) and
            // R is ticked, so row 2 becomes [1, 0, -1], row 3 becomes [-1, 0, -1] with only G
            // left, and the line colours become [3, 1, 0].
            R.id.btn_sequence_R_2 -> {
                viewModel.sequence2.postValue(
                    intArrayOf(
                        if (checkBox!!.isChecked) 1 else 0,
                        if (row1[1] == 1) -1 else 0,
                        if (row1[2] == 1) -1 else 0
                    )
                )
                viewModel.sequence3.postValue(
                    if (checkBox.isChecked) intArrayOf(
                        -1,
                        if (row1[1] == 1) -1 else 0,
                        if (row1[2] == 1) -1 else 0
                    ) else intArrayOf(-1, -1, -1)
                )
                lineColors[1] = if (checkBox.isChecked) 1 else 0
                lineColors[2] = 0
                viewModel.sequences.postValue(lineColors)
            }

            // Same as R in row 2, with G (index 1, colour code 2) as the ticked column.
            R.id.btn_sequence_G_2 -> {
                viewModel.sequence2.postValue(
                    intArrayOf(
                        if (row1[0] == 1) -1 else 0,
                        if (checkBox!!.isChecked) 1 else 0,
                        if (row1[2] == 1) -1 else 0
                    )
                )
                viewModel.sequence3.postValue(
                    if (checkBox.isChecked) intArrayOf(
                        if (row1[0] == 1) -1 else 0,
                        -1,
                        if (row1[2] == 1) -1 else 0
                    ) else intArrayOf(-1, -1, -1)
                )
                lineColors[1] = if (checkBox.isChecked) 2 else 0
                lineColors[2] = 0
                viewModel.sequences.postValue(lineColors)
            }

            // Same as R in row 2, with B (index 2, colour code 3) as the ticked column.
            R.id.btn_sequence_B_2 -> {
                viewModel.sequence2.postValue(
                    intArrayOf(
                        if (row1[0] == 1) -1 else 0,
                        if (row1[1] == 1) -1 else 0,
                        if (checkBox!!.isChecked) 1 else 0
                    )
                )
                viewModel.sequence3.postValue(
                    if (checkBox.isChecked) intArrayOf(
                        if (row1[0] == 1) -1 else 0,
                        if (row1[1] == 1) -1 else 0,
                        -1
                    ) else intArrayOf(-1, -1, -1)
                )
                lineColors[1] = if (checkBox.isChecked) 3 else 0
                lineColors[2] = 0
                viewModel.sequences.postValue(lineColors)
            }

            // Row 3 only becomes enabled once rows 1 and 2 hold the other two colours, so the
            // other two boxes stay at -1 and only the remaining colour can be toggled.
            R.id.btn_sequence_R_3 -> {
                viewModel.sequence3.postValue(
                    intArrayOf(
                        if (checkBox!!.isChecked) 1 else 0,
                        -1,
                        -1
                    )
                )
                lineColors[2] = if (checkBox.isChecked) 1 else 0
                viewModel.sequences.postValue(lineColors)
            }

            R.id.btn_sequence_G_3 -> {
                viewModel.sequence3.postValue(
                    intArrayOf(
                        -1,
                        if (checkBox!!.isChecked) 1 else 0,
                        -1
                    )
                )
                lineColors[2] = if (checkBox.isChecked) 2 else 0
                viewModel.sequences.postValue(lineColors)
            }

            R.id.btn_sequence_B_3 -> {
                viewModel.sequence3.postValue(
                    intArrayOf(
                        -1,
                        -1,
                        if (checkBox!!.isChecked) 1 else 0
                    )
                )
                lineColors[2] = if (checkBox.isChecked) 3 else 0
                viewModel.sequences.postValue(lineColors)
            }
            // Reachable only while the button is enabled, which the sequences observer allows only
            // when every line holds a colour from 1 to 3.
            R.id.btn_sequence_pin -> {
                btn_sequence_pin.setImageResource(R.drawable.ic_sequence_pin_ok)
                val sequence: IntArray = viewModel.sequences.value!!
                // Turn the colour per line into the line number (1-based) per colour
                var count = 0
                var r = 0
                var g = 0
                var b = 0
                // count is the 1-based line number. For [3, 1, 2] this gives b = 1, r = 2, g = 3,
                // so the command is CmdSequence(2, 3, 1).
                for (color in sequence) {
                    count++
                    if (color == 1) r = count
                    else if (color == 2) g = count
                    else if (color == 3) b = count
                }
                // Called directly from the click handler; nothing in this activity waits for or
                // checks a reply.
                bleManager.broadcast(CmdSequence(r, g, b))
            }
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {}
}
