package com.jalnobex.focusfusion

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import java.time.Duration
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app as a user would: MainActivity from the launcher, on the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Context get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = app.getSharedPreferences("FocusFusion", Context.MODE_PRIVATE)

    fun grant() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)

    private val launched = mutableListOf<ActivityController<MainActivity>>()

    fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it; idle(500) }

    /** Runs the main looper for the given time, so posted work and the app's delays pass. */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Runs the main looper, with real time for the work of CameraX and the lists on their own
     * threads, until [done] or a minute has passed; returns [done].
     */
    fun until(done: () -> Boolean): Boolean {
        val end = System.nanoTime() + 60_000_000_000
        while (!done() && System.nanoTime() < end) {
            idle(100)
            Thread.sleep(5)
        }
        return done()
    }

    @After
    fun stopCamera() {
        // AppCompat keeps live activities in a static list, so one left running would be recreated
        // by a later test's night mode or language change.
        launched.forEach { it.close() }
        // The camera provider is process-wide and would outlive the test.
        ProcessCameraProvider.getInstance(app).get().shutdownAsync().get()
    }
}
