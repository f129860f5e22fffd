/*
 * Robolectric tests of the clock widget. One test renders a freshly placed widget and compares its
 * time and date with SimpleDateFormat output for the current moment. The others start the service
 * through startService and drive its wall-clock loop with after(), since the widget changes only
 * when a pass runs. Widgets come from the shadow AppWidgetManager, and a started service is kept
 * in a field so the After method destroys it between tests.
 */
package com.solvatro.alwayskeyboard

import android.appwidget.AppWidgetManager
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private var service: ServiceController<OnLock_Service>? = null

    @After
    fun stop() {
        // Null when a test never started the service, so nothing is destroyed.
        service?.destroy()
    }

    @Test
    fun placedWidgetShowsTimeAndDate() {
        val view = widgets.getViewFor(widgets.createWidget(ClockWidgetProvider::class.java, R.layout.widget_clock))
        val now = Date()
        assertEquals(SimpleDateFormat("HH:mm").format(now), view.findViewById<TextView>(R.id.widget_time).text.toString())
        assertEquals(SimpleDateFormat("EEE d MMM").format(now), view.findViewById<TextView>(R.id.widget_date).text.toString())
    }

    @Test
    fun loopKeepsThePlacedWidgetCurrent() {
        val id = widgets.createWidget(ClockWidgetProvider::class.java, R.layout.widget_clock)
        service = startService()
        after(0)
        // Overwriting the text means only a later refresh by the loop can bring a time string
        // back.
        widgets.getViewFor(id).findViewById<TextView>(R.id.widget_time).text = "stale"
        after(1100) // a new second, with the screen on (clock enabled)
        val time = widgets.getViewFor(id).findViewById<TextView>(R.id.widget_time).text.toString()
        assertEquals(SimpleDateFormat("HH:mm").format(Date()), time)
    }

    @Test
    fun openStartsTheMainScreenOnceAndKeyboardToggles() {
        ShadowSettings.setCanDrawOverlays(true)
        service = startService()
        after(0)
        // Drains the activities started while the service came up, so the next read sees only what
        // the widget click started.
        while (shadowOf(app).nextStartedActivity != null) Unit
        val id = widgets.createWidget(ClockWidgetProvider::class.java, R.layout.widget_clock)

        widgets.getViewFor(id).findViewById<TextView>(R.id.widget_open).performClick()
        after(0)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(alwayskeyboard::class.java.name, opened.component!!.className)
        assertEquals("ClickWidget", opened.getStringExtra("Uniqid"))
        assertEquals(id, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertTrue(opened.getBooleanExtra("bButton", false))
        // A further pass must start nothing more, so the click is acted on once.
        after(0)
        assertNull(shadowOf(app).nextStartedActivity)

        widgets.getViewFor(id).findViewById<TextView>(R.id.widget_keyboard).performClick()
        after(0)
        // The first click hides the keyboard, and the second click below shows it again.
        assertFalse(OnLock_Service.isKeyboardVisible())
        after(0) // the pass after the one that acted clears the handled button, so a second click counts
        widgets.getViewFor(id).findViewById<TextView>(R.id.widget_keyboard).performClick()
        after(0)
        assertTrue(OnLock_Service.isKeyboardVisible())
    }
}
