package com.solvatro.alwayskeyboard

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.time.Duration
import java.util.Properties

val app: AlwaysKeyboardApplication get() = RuntimeEnvironment.getApplication() as AlwaysKeyboardApplication

/** Writes files/settings.xml and starts the process again, as a restart with those settings would. */
fun restartWith(vararg settings: Pair<String, Any>) {
    val props = Properties()
    for ((key, value) in settings) props.setProperty(key, value.toString())
    File(app.filesDir, "settings.xml").outputStream().use { props.storeToXML(it, null) }
    app.onCreate()
}

/** The loop times itself by the wall clock: lets real time pass, then runs what is due (a pass every 200 ms). */
fun after(ms: Long) {
    if (ms > 0) Thread.sleep(ms)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
}

/** Creates and starts the service as Android does for the launcher's startService. */
fun startService(): ServiceController<OnLock_Service> =
        Robolectric.buildService(OnLock_Service::class.java).create().startCommand(0, 1)

fun key(label: String): View = OnLock_Service.keyPanel()!!.keys.first { it.getLabel().text == label }.getFrame()

fun touch(view: View, action: Int) {
    view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, 1f, 1f, 0))
}

fun press(label: String) {
    touch(key(label), MotionEvent.ACTION_DOWN)
    touch(key(label), MotionEvent.ACTION_UP)
    after(0)
}

fun <T : View> findAll(root: View, type: Class<T>): List<T> {
    val found = ArrayList<T>()
    if (type.isInstance(root)) found.add(type.cast(root))
    if (root is ViewGroup) for (i in 0 until root.childCount) found.addAll(findAll(root.getChildAt(i), type))
    return found
}

/** Clicks the key (a KeyButton's frame) whose label reads [text]. */
fun clickKey(root: View, text: String) {
    (findAll(root, TextView::class.java).first { it.text.toString() == text && (it.parent as View).hasOnClickListeners() }
            .parent as View).performClick()
}
