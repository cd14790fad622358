package com.jalnobex.focusfusion

import android.graphics.Bitmap
import android.graphics.Canvas
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Not a test: starts the app on a phone-sized screen and writes a picture of each page to target/screens/. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
class StartApp : AppTest() {
    @Test
    fun start() {
        grant()
        val activity = launch().get()
        val dir = File("target/screens").apply { mkdirs() }
        for ((item, name) in listOf(R.id.nav_camera to "camera", R.id.nav_gallery to "gallery",
                R.id.nav_settings to "settings", R.id.nav_info to "info")) {
            activity.findViewById<BottomNavigationView>(R.id.bottomNavigation)!!.selectedItemId = item
            // CameraX starts on its own threads, so real time passes too.
            repeat(40) { Thread.sleep(50); idle(50) }
            val view = activity.window.decorView
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            File(dir, "$name.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
