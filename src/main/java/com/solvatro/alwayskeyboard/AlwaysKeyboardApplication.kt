package com.solvatro.alwayskeyboard

import android.app.Application
import java.io.File

/**
 * Created at every process start, also by the boot and widget broadcasts and the notes shortcut,
 * which start the process without the service: hands the application context on and loads the
 * settings.
 */
class AlwaysKeyboardApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        OnLock_Service.setAppContext(applicationContext)
        alwayskeyboard.settings().load(File(filesDir, "settings.xml"))
    }
}
