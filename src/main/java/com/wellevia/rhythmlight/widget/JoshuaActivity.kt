package com.wellevia.rhythmlight.widget

import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.wellevia.rhythmlight.Config
import com.wellevia.rhythmlight.util.JLog
import com.wellevia.rhythmlight.widget.event.ViewEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class JoshuaActivity: AppCompatActivity() {
    protected val TAG = javaClass.simpleName
    protected lateinit var sharedPreferences: SharedPreferences

    protected var isShowing = false

    protected lateinit var handler: Handler

    override fun onCreate(savedInstanceState: Bundle?) {
        // The application keeps this activity in its list from here until onDestroy. checkActivity
        // and finishAll walk that list.
        JLog.T(TAG, "onCreate")
        (application as JoshuaApplication).createActivity(this)
        isShowing = true
        handler = Handler(Looper.getMainLooper())
        sharedPreferences = getSharedPreferences(Config.SHARED_PREFERENCES_NAME, MODE_PRIVATE)
        // handler and sharedPreferences are set before super.onCreate, so work triggered during it
        // can use them.
        super.onCreate(savedInstanceState)
        setContentView(getContentViewId())

        // Subclass hooks run after the layout is set, in the order initData, initView, afterInit.
        initData()

        initView()

        afterInit()
    }

    override fun onResume() {
        JLog.T(TAG, "onResume")
        // EventBus throws on a second register of the same subscriber, hence the check. This is
        // paired with unregister in onPause.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        super.onResume()
        isShowing = true
    }

    override fun onStart() {
        JLog.T(TAG, "onStart")
        super.onStart()
    }

    override fun onRestart() {
        JLog.T(TAG, "onRestart")
        super.onRestart()
    }

    override fun onPause() {
        JLog.T(TAG, "onPause")
        isShowing = false

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onPause()
    }

    override fun onStop() {
        JLog.T(TAG, "onStop")
        super.onStop()
    }

    override fun onDestroy() {
        JLog.T(TAG, "onDestroy")
        (application as JoshuaApplication).removeActivity(this)
        super.onDestroy()
    }

    protected fun setStatusBarColor(colorResId: Int, isLightMode: Boolean = false) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, colorResId)

        val view = window.decorView
        // This replaces all system UI flags. False clears the light status bar flag.
        view.systemUiVisibility = if (isLightMode) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0

        (window.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0)?.let {
            // The content root stops padding for the status bar, so it draws beneath it.
            it.fitsSystemWindows = false
            ViewCompat.requestApplyInsets(it)
        }
    }

    abstract fun getContentViewId(): Int

    abstract fun initData()
    abstract fun initView()
    abstract fun afterInit()

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // The toolbar Up button finishes this activity.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Sticky: on register, the last posted ViewEvent is delivered again on the main thread.
     * Priority 100 runs this before lower-priority subscribers.
     */
    @Subscribe(priority = 100, threadMode = ThreadMode.MAIN, sticky = true)
    open fun onViewEvent(event: ViewEvent) {
    }
}
