/*
 * Checks the app's entry points under Robolectric: the launcher, the shutdown and boot receivers,
 * the device-admin receiver, the full-screen lock-screen activity and the alarm receiver. Each
 * test drives a component through a controller or a broadcast to app, and calls after(0) so the
 * broadcast has been handled. It then reads what the shadows recorded, or what
 * alwayskeyboard.settings() reports.
 */
package com.solvatro.alwayskeyboard

import android.app.admin.DeviceAdminReceiver
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun launchAsksForTheOverlayPermissionStartsTheServiceAndCloses() {
        // setup() runs the launcher through create, start and resume; the first activity it starts
        // is the overlay-permission screen, aimed at this package by a "package:" Uri.
        val launcher = Robolectric.buildActivity(alwayskeyboard::class.java).setup().get()
        val asked = shadowOf(app).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.action)
        assertEquals(Uri.parse("package:" + app.packageName), asked.data)
        // In the same pass the launcher starts OnLock_Service, records it as running, and finishes
        // itself.
        assertEquals(OnLock_Service::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(alwayskeyboard.settings().isServiceRunning())
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun shutdownWritesTheSettingsThatTheNextProcessReads() {
        val service = startService()
        // The in-memory value is made false so the shutdown write holds something different from
        // the true set below.
        alwayskeyboard.settings().setKeySelected(false)
        app.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
        after(0)
        service.destroy()
        assertTrue(File(app.filesDir, "settings.xml").isFile)
        // Setting it back to true in memory means the last check passes only if app.onCreate()
        // reads settings.xml again instead of keeping this value.
        alwayskeyboard.settings().setKeySelected(true)
        app.onCreate()
        assertFalse(alwayskeyboard.settings().keySelected())
    }

    @Test
    fun bootSetsTheNotesShortcutAndRestartsTheServiceThatRan() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // The clock widget exists before the boot broadcast, so boot handling has a widget to fill
        // with the time checked at the end.
        val id = widgets.createWidget(ClockWidgetProvider::class.java, R.layout.widget_clock)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        after(0)
        val shortcuts = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts
        assertEquals(CDummyActivity::class.java.name, shortcuts.single().intent!!.component!!.className)
        assertNull(shadowOf(app).nextStartedService)

        // With serviceRunning stored as true, the quick-boot action is handled like boot completed
        // and starts the service again.
        restartWith("serviceRunning" to true)
        app.sendBroadcast(Intent("android.intent.action.QUICKBOOT_POWERON"))
        after(0)
        assertEquals(OnLock_Service::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val time = widgets.getViewFor(id).findViewById<TextView>(R.id.widget_time).text
        assertEquals(SimpleDateFormat("HH:mm").format(Date()), time.toString())
    }

    @Test
    fun adminBroadcastsCountAndProvisioningOpensTheMainScreen() {
        // The count is read first so the check is relative to earlier deliveries in this process;
        // each of the two admin broadcasts adds one.
        val count = alwayskeyboard.receiveCount()
        val admin = ComponentName(app, AdminReceiver::class.java)
        app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin))
        app.sendBroadcast(Intent("android.app.action.PROFILE_PROVISIONING_COMPLETE").setComponent(admin))
        after(0)
        assertEquals(count + 2, alwayskeyboard.receiveCount())
        assertEquals(alwayskeyboard::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun fullScreenFrameShowsOverTheLockScreenAndKeepsItsInstance() {
        val screen = Robolectric.buildActivity(CAlwaysclockFullscreenDummy::class.java).setup().get()
        assertTrue(shadowOf(screen).showWhenLocked)
        // The activity sets itself as the static instance during setup, so the getter returns this
        // exact object.
        assertSame(screen, CAlwaysclockFullscreenDummy.getAlwaysclockFullscreenDummyInstance())
    }

    @Test
    fun alarmBroadcastIsAcceptedAndDoesNothingElse() {
        // An explicit intent reaches AlarmReceiver directly; the checks require that it starts
        // neither an activity nor a service.
        app.sendBroadcast(Intent(app, AlarmReceiver::class.java))
        after(0)
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(shadowOf(app).nextStartedService)
    }
}
