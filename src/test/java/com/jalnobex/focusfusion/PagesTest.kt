/*
 * Checks the pages other than the gallery through the UI and the shared preferences. show()
 * switches pages through the bottom navigation, and subtitle() waits for CameraX to answer before
 * reading the camera page. The tests cover starting the saved camera, refusing the camera
 * permission, the settings switches and camera choice, theme and language changes that survive a
 * restart, and the info cards with their website link.
 */
package com.jalnobex.focusfusion

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import androidx.core.view.children
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PagesTest : AppTest() {
    /**
     * Returns the activity so that calls can chain; the idle lets the page change settle.
     */
    private fun MainActivity.show(item: Int) = apply {
        v<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = item
        idle(500)
    }
    private fun <T : View> MainActivity.v(id: Int): T = findViewById<T>(id)!!
    private fun MainActivity.text(id: Int) = v<TextView>(id).text.toString()

    /** The camera page's subtitle once CameraX, which starts on its own threads, has answered. */
    private fun MainActivity.subtitle(): String {
        // If CameraX never answers, until gives up after a minute and the ready text is returned,
        // so the caller's assertion fails.
        until { text(R.id.subtitleText) != getString(R.string.camera_ready) }
        return text(R.id.subtitleText)
    }

    @Test
    fun cameraPageStartsTheSavedCamera() {
        grant()
        // Each id has its own subtitle: manual focus for "0", the autofocus fallback for "1", and
        // the start error with the id filled in for "7".
        for ((id, subtitle) in listOf("0" to app.getString(R.string.camera_manual_supported),
                "1" to app.getString(R.string.camera_autofocus_fallback),
                "7" to app.getString(R.string.camera_start_error, "7"))) {
            prefs.edit { putString("selected_camera_id", id) }
            // Closed before the next id, so each id starts in a fresh activity.
            launch().apply { assertEquals(subtitle, get().subtitle()) }.close()
        }
    }

    @Test
    fun cameraPermissionIsRequestedAndARefusalShown() {
        // There is no grant() here, so starting the page asks for the camera permission.
        val activity = launch().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.CAMERA in request.requestedPermissions)
        // The refusal is passed straight to the activity, one PERMISSION_DENIED per requested
        // permission; the call is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        idle(100)
        assertEquals(app.getString(R.string.camera_permission_required), activity.text(R.id.statusText))
    }

    @Test
    fun settingsShowAndSaveTheCameraAndSwitches() {
        grant()
        val keys = listOf(R.id.highQualitySwitch to "high_quality_enabled",
            R.id.exposureFusionSwitch to "exposure_fusion_enabled", R.id.zoomFusionSwitch to "zoom_fusion_enabled")
        // Each saved value is the opposite of the app's default.
        prefs.edit {
            putString("selected_camera_id", "1")
            // Only index 0, high quality, is stored as true; the two fusion switches are stored as
            // false.
            keys.forEachIndexed { i, (_, key) -> putBoolean(key, i == 0) }
        }
        val activity = launch().get()
        assertEquals(app.getString(R.string.camera_autofocus_fallback), activity.subtitle())
        activity.show(R.id.nav_settings)
        val buttons = activity.v<RadioGroup>(R.id.cameraRadioGroup).children.map { it as RadioButton }.toList()
        // Settings lists one radio button per camera, and the saved id "1" is the checked one.
        assertEquals(listOf("Camera 0 (Back)", "Camera 1 (Front)"), buttons.map { it.text.toString() })
        assertEquals(listOf(false, true), buttons.map { it.isChecked })
        for ((id, key) in keys) {
            val switch = activity.v<MaterialSwitch>(id)
            // Each switch first shows the stored value; after a click, the stored value follows
            // it. The default !isChecked makes a missing key fail.
            assertEquals(key, prefs.getBoolean(key, false), switch.isChecked)
            switch.performClick()
            assertEquals(key, switch.isChecked, prefs.getBoolean(key, !switch.isChecked))
        }
        // Choosing camera 0 saves its id, and the camera page then starts it with manual focus.
        buttons[0].performClick()
        assertEquals("0", prefs.getString("selected_camera_id", null))
        activity.show(R.id.nav_camera)
        assertEquals(app.getString(R.string.camera_manual_supported), activity.subtitle())
    }

    @Test
    fun themeIsSavedAndApplied() {
        grant()
        val controller = launch()
        controller.get().show(R.id.nav_settings)
        // Each radio button is checked against the stored int, AppCompat's default night mode and
        // the root's background colour. A colour of -1 is 0xFFFFFFFF, opaque white, for both light
        // and system.
        for ((button, mode, colour) in listOf(Triple(R.id.radioDark, AppCompatDelegate.MODE_NIGHT_YES, 0xFF0F172A.toInt()),
                Triple(R.id.radioLight, AppCompatDelegate.MODE_NIGHT_NO, -1),
                Triple(R.id.radioSystem, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, -1))) {
            controller.get().v<RadioButton>(button).performClick()
            idle(500)
            // 99 as the fallback makes a missing key fail.
            assertEquals(mode, prefs.getInt("theme_mode", 99))
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode())
            val root = controller.get().v<BottomNavigationView>(R.id.bottomNavigation).parent as View
            assertEquals(colour, (root.background as ColorDrawable).color)
        }
    }

    @Test
    fun germanIsSavedShownAndKeptForTheNextStart() {
        grant()
        val controller = launch()
        // Choosing German saves "de"; the idle lets the recreated activity come up.
        controller.get().show(R.id.nav_settings).v<RadioButton>(R.id.langDe).performClick()
        idle(500)
        assertEquals("de", prefs.getString("app_language", null))
        fun assertGerman(activity: MainActivity) {
            // German is checked in three places: the menu title, the camera subtitle once CameraX
            // answers, and the checked radio button.
            assertEquals("Einstellungen", activity.v<BottomNavigationView>(R.id.bottomNavigation).menu.findItem(R.id.nav_settings).title)
            assertEquals("Manueller Fokus unterstützt", activity.show(R.id.nav_camera).subtitle())
            assertTrue(activity.show(R.id.nav_settings).v<RadioButton>(R.id.langDe).isChecked)
        }
        // The choice recreated the activity; closing it and launching again is the next start.
        assertGerman(controller.get())
        controller.close()
        assertGerman(launch().get())
    }

    @Test
    fun infoShowsPhoneAndCamerasAndOpensTheWebsite() {
        grant()
        // There are four cards: the system section, one card per camera, and a last one that opens
        // the website.
        val activity = launch().get().show(R.id.nav_info)
        val cards = activity.v<LinearLayout>(R.id.infoContainer).children.toList()
        assertEquals(4, cards.size)
        fun texts(i: Int) = (cards[i] as LinearLayout).children.map { (it as TextView).text.toString() }.toList()
        assertEquals(app.getString(R.string.info_section_system), texts(0)[0])
        assertEquals(listOf("Camera 0 (Back)", "Camera 1 (Front)"), listOf(texts(1)[0], texts(2)[0]))
        // Camera 0's second line carries its sensor size and crop factor.
        assertTrue(texts(1)[1], "8.0 x 6.0 mm (crop 1.60x)" in texts(1)[1])
        // Tapping the last card starts an ACTION_VIEW intent for the website address.
        cards[3].performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://website.example", intent.dataString)
    }
}
