/*
 * Shows the about screen: the lifecycle hooks set the status bar color, the title and a back
 * button, and then write a fixed version label.
 */
package com.wellevia.rhythmlight.ui

import android.widget.ImageButton
import android.widget.TextView
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.widget.JoshuaActivity

class AboutActivity: JoshuaActivity() {

    override fun initData() {

    }

    override fun initView() {
        setStatusBarColor(R.color.nav_bg_color)
        findViewById<TextView>(R.id.txt_title).setText(R.string.about)
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { onBackPressed() }

        // The version text is a literal here and is not read from the app's package info.
        findViewById<TextView>(R.id.txt_app_version).text = "Ver 1.0.3"
    }

    override fun afterInit() {
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_about
    }
}
