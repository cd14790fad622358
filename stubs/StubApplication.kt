// Application used wherever the app runs under Robolectric (tests and the README's start): it
// registers the stand-ins of this folder that take the place of the phone's hardware and services.
package com.jalnobex.focusfusion.stubs

import android.app.Application
import org.robolectric.Robolectric

class StubApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        StubCameras.register(this)
        StubLocaleManager.register(this)
        Robolectric.buildContentProvider(StubMediaStore::class.java).create("media")
    }
}
