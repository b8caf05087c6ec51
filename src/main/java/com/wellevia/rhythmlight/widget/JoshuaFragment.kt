/*
 * onCreateView creates a main-looper handler, opens the app's preferences, inflates the subclass
 * layout and then runs the subclass hooks. The fragment joins EventBus at its first onStart and
 * leaves at onDestroy, so it gets events across stops and restarts.
 */
package com.wellevia.rhythmlight.widget

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.wellevia.rhythmlight.Config
import com.wellevia.rhythmlight.util.JLog
import com.wellevia.rhythmlight.widget.event.ViewEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class JoshuaFragment : Fragment() {
    @JvmField
    protected val TAG: String = javaClass.simpleName
    /**
     * Set only in onCreateView; reading sharedPreferences before then throws
     * UninitializedPropertyAccessException, and the same holds for handler.
     */
    private lateinit var preferences: SharedPreferences
    protected val sharedPreferences: SharedPreferences
        @JvmName("sharedPreferences") get() = preferences

    protected lateinit var handler: Handler

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        JLog.T(TAG, "onCreateView")
        handler = Handler(Looper.getMainLooper())
        preferences = requireContext().getSharedPreferences(Config.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        val root = inflater.inflate(getContentViewId(), container, false)
        // Subclass hooks run after the layout is inflated, in the order initData, initView, afterInit.
        initData()
        initView(root)
        afterInit()
        return root
    }

    override fun onStart() {
        // Stays registered until onDestroy, so events posted while the host activity is stopped
        // behind another one still arrive.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        super.onStart()
    }

    override fun onDestroy() {
        // Paired with the single register in onStart, so the fragment gets no events once it is
        // destroyed.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    protected fun getTAG() = TAG

    protected fun getSharedPreferences() = sharedPreferences

    abstract fun getContentViewId(): Int

    abstract fun initData()
    abstract fun initView(root: View)
    abstract fun afterInit()

    /**
     * Lets fragments without subscribers of their own register.
     */
    @Subscribe(priority = 100, threadMode = ThreadMode.MAIN, sticky = true)
    open fun onViewEvent(event: ViewEvent) {
    }
}
