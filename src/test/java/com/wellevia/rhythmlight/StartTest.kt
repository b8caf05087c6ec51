/*
 * Starts the app under Robolectric against the local API from AppTest, and checks the first-run
 * work, the main screen and the notice dialog. Work finished on other threads is awaited with
 * waitFor, which also runs the main looper. The notice lives on the shared API object, so
 * clearNotice resets it after every test.
 */
package com.wellevia.rhythmlight

import android.Manifest
import android.os.Environment
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.wellevia.rhythmlight.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class StartTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication() as RhyLightApplication

    @After
    fun clearNotice() = api.setNotice(null)

    @Test
    fun startKeepsUuidCopiesMusicAndPostsPhoneInfo() {
        val uuid = prefs.getString("uuid", null)!!
        // 32 uppercase hex digits, the length of a UUID without hyphens.
        assertTrue(uuid.matches(Regex("[0-9A-F]{32}")))
        val music = File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "Rain.ogg")
        // Copying the bundled track and posting the phone info finish off the test thread, so both
        // are polled.
        assertTrue(waitFor { music.length() > 0 && api.phoneInfo(uuid) != null })
        assertEquals(app.assets.open("Music/Rain.ogg").use { it.readBytes().size }.toLong(), music.length())
        assertTrue(api.phoneInfo(uuid)!!.contains("_android-35"))

        // A second onCreate must reuse the stored uuid, not make a new one.
        app.onCreate()
        assertEquals(uuid, prefs.getString("uuid", null))
    }

    @Test
    fun mainShowsColourTabAndNoDialogWithoutNotice() {
        // The API object is shared between tests, so a rise in the count, not its value, shows
        // that this start asked.
        val asked = api.afdgAsked()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(waitFor { api.afdgAsked() > asked })
        // Gives the reply time to arrive and the looper a chance to handle it before the screen is
        // read.
        Thread.sleep(300)
        idle()
        assertEquals("Color", activity.findViewById<TextView>(R.id.txt_title).text.toString())
        val permissions = shadowOf(activity).lastRequestedPermission
        assertEquals(3, permissions.requestCode)
        assertTrue(permissions.requestedPermissions.toList().containsAll(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)))
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun noticeShowsNonCancelableDialog() {
        api.setNotice("Down for maintenance")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(waitFor { ShadowDialog.getLatestDialog() != null })
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelable)
        assertTrue(dialog.findViewById<TextView>(android.R.id.message).text.contains("Down for maintenance"))
        assertFalse(api.notice().isNullOrEmpty())
    }
}
