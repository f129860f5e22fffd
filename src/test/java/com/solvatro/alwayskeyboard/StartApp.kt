package com.solvatro.alwayskeyboard

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

/**
 * The start example, not a test (Surefire's default includes skip it): `mvn -q test -Dtest=StartApp`.
 * Does Android's part: launches the app, grants the overlay permission it asks for, creates the
 * service that it started, lets the loop run a second, then prints the overlay's views.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Robolectric.buildActivity(alwayskeyboard::class.java).setup()
        ShadowSettings.setCanDrawOverlays(true)
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        Robolectric.buildService(OnLock_Service::class.java, started).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        print(OnLock_Service.containerLayout()!!, "")
    }

    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE || (view is ViewGroup && view.childCount == 0)) return
        val text = if (view is TextView) " \"${view.text}\"" else ""
        println("$indent${view.javaClass.simpleName} ${view.width}x${view.height}$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
