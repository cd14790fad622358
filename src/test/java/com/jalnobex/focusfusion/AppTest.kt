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

    fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle(500) }

    /** Runs the main looper for the given time, so posted work and the app's delays pass. */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @After
    fun stopCamera() {
        // The camera provider is process-wide and would outlive the test.
        ProcessCameraProvider.getInstance(app).get().shutdownAsync().get()
    }
}
