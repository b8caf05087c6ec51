/*
 * Settings screen that loads the saved lamp-count and colour-sequence choices from shared
 * preferences and builds the three dialogs once with them. initView shows the current count and
 * opens the dialogs from their rows, so it relies on initData having run first. A preset pick
 * arrives in onSetLampCount. Picking the custom entry instead opens the custom dialog, whose
 * result arrives in onSetCustomLampCount. Each confirmed choice is saved, the count is shown in
 * txt_light_count, and the matching command is broadcast through bleManager.
 */
package com.wellevia.rhythmlight.ui

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.bluetooth.BleManager
import com.wellevia.rhythmlight.bluetooth.command.CmdLampCount
import com.wellevia.rhythmlight.bluetooth.command.CmdSequence
import com.wellevia.rhythmlight.ui.sequence.SetSequenceDialog
import com.wellevia.rhythmlight.widget.JoshuaActivity

import java.util.Locale

class SettingsActivity : JoshuaActivity(), SetSequenceDialog.OnSetSequenceListener,
    SetLampCountDialog.OnSetLampCountListener, SetLampCountCustomDialog.OnSetCustomLampCountListener {

    private lateinit var bleManager: BleManager
    private lateinit var txt_light_count: TextView
    /**
     * Values 0 to 4 index counts; 5, one past the presets, means the custom count is in use.
     */
    private var lampCountIndex = 0
    private var lampCountCustom : Int? = null
    private var sequenceIndex = 0
    private val counts = listOf(100, 150, 200, 250, 300)
    private lateinit var dialogSequence: SetSequenceDialog
    private lateinit var dialogLampCount: SetLampCountDialog
    private lateinit var dialogLampCountCustom: SetLampCountCustomDialog

    override fun getContentViewId() = R.layout.activity_settings

    override fun initData() {
        bleManager = BleManager.instance(applicationContext)
        lampCountIndex = sharedPreferences.getInt("LAMP_COUNT_INDEX", 0)
        // The stored -1 default means no custom count was ever saved; it becomes null so the
        // custom dialog opens with an empty field.
        lampCountCustom = sharedPreferences.getInt("LAMP_COUNT_CUSTOM", -1).let { if (it == -1) null else it }
        sequenceIndex = sharedPreferences.getInt("SEQUENCE_INDEX", 0)
        // The dialogs are built once and reused on every show, so the lamp-count dialog keeps its
        // remembered wheel position for the life of this activity.
        dialogLampCount = SetLampCountDialog(lampCountIndex, getString(R.string.user_defined), this)
        dialogLampCountCustom = SetLampCountCustomDialog(lampCountCustom, this)
        dialogSequence = SetSequenceDialog(sequenceIndex, this)
    }

    override fun initView() {
        setStatusBarColor(R.color.nav_bg_color)

        findViewById<TextView>(R.id.txt_title).setText(R.string.settings)
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            onBackPressed()
        }

        // line sequency
        findViewById<ViewGroup>(R.id.container_line_sequence).setOnClickListener {
            dialogSequence.show(supportFragmentManager, dialogSequence.javaClass.simpleName)
        }

        // light lamp count
        txt_light_count = findViewById(R.id.txt_light_count)
        // An index past the presets shows the saved custom count. For example, index 5 with a
        // custom count of 120 shows "120", and index 2 shows "200".
        txt_light_count.text = if (lampCountIndex > counts.lastIndex) lampCountCustom?.toString() else counts[lampCountIndex].toString()
        findViewById<ViewGroup>(R.id.container_light_count).setOnClickListener {
            dialogLampCount.show(supportFragmentManager, dialogLampCount.javaClass.simpleName)
        }

        findViewById<ViewGroup>(R.id.container_course).apply {
            val lang = Locale.getDefault()
            // The course entry is shown only when the default locale's language is Chinese,
            // compared case-insensitively.
            visibility = if (lang.language.equals("zh", true)) View.VISIBLE else View.GONE
            setOnClickListener {
                startActivity(Intent(this@SettingsActivity, CourseActivity::class.java))
            }
        }

        findViewById<ViewGroup>(R.id.container_about).setOnClickListener {
            startActivity(Intent(this@SettingsActivity, AboutActivity::class.java))
        }
    }

    override fun onSetLampCount(index: Int, isUserDefined: Boolean) {
        // A custom pick changes nothing here; the index and display are updated only once the
        // custom dialog commits a valid count.
        if(isUserDefined) {
            dialogLampCountCustom.show(supportFragmentManager, dialogLampCount.javaClass.simpleName)
        } else {
            lampCountIndex = index
            sharedPreferences.edit().run {
                putInt("LAMP_COUNT_INDEX", index)
                apply()
            }
            txt_light_count.text = counts[index].toString()
            bleManager.broadcast(CmdLampCount(counts[index]))
        }
    }

    override fun onSetSequence(index: Int, sequence: String) {
        sharedPreferences.edit().run {
            putInt("SEQUENCE_INDEX", index)
            apply()
        }

        // Each known sequence string maps to three numbers sent in order. For example, "GBR" sends
        // 3, 1, 2. Any other string leaves all three at 0 and still broadcasts.
        val colors = arrayOf(0, 0, 0)
        when (sequence) {
            "RGB" -> {
                colors[0] = 1; colors[1] = 2; colors[2] = 3
            }
            "RBG" -> {
                colors[0] = 1; colors[1] = 3; colors[2] = 2
            }
            "GBR" -> {
                colors[0] = 3; colors[1] = 1; colors[2] = 2
            }
            "GRB" -> {
                colors[0] = 2; colors[1] = 1; colors[2] = 3
            }
            "BRG" -> {
                colors[0] = 2; colors[1] = 3; colors[2] = 1
            }
            "BGR" -> {
                colors[0] = 3; colors[1] = 2; colors[2] = 1
            }
        }
        bleManager.broadcast(CmdSequence(colors[0], colors[1], colors[2]))
    }

    override fun onSetCustomLampCount(count: Int) {
        // Storing counts.size (5) marks the custom count as active. initView's check at startup
        // and the custom entry's wheel position both rely on this value.
        lampCountIndex = counts.size
        sharedPreferences.edit().run {
            putInt("LAMP_COUNT_INDEX", lampCountIndex)
            apply()
        }
        sharedPreferences.edit().run {
            putInt("LAMP_COUNT_CUSTOM", count)
            apply()
        }
        txt_light_count.text = count.toString()
        bleManager.broadcast(CmdLampCount(count))
    }

    override fun afterInit() {
    }
}
