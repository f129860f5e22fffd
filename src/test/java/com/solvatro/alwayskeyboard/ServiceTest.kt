/*
 * Exercises OnLock_Service and its overlay from outside. Each test stores starting settings with
 * restartWith and starts the service through start. It then acts through broadcasts,
 * Settings.Secure writes, AudioManager modes, sensor events, and clicks or touches on overlay
 * views. after(ms) is called with delays just past the timings each check expects. Results are
 * read back from OnLock_Service's static accessors, the settings and the Robolectric shadows.
 */
package com.solvatro.alwayskeyboard

import android.app.Activity
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    /**
     * Held so stop() can destroy whatever service a test leaves running; a test that destroys it
     * itself sets it to null so it is not destroyed twice.
     */
    private var service: ServiceController<OnLock_Service>? = null

    @After
    fun stop() {
        service?.destroy()
    }

    private fun start(granted: Boolean = true) {
        // The overlay permission is set before the service starts; passing false lets a test watch
        // the service run without adding its overlay.
        ShadowSettings.setCanDrawOverlays(granted)
        service = startService()
        after(0)
    }

    private fun sensors() = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)

    private fun addAccelerometer() = sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))

    private fun container() = OnLock_Service.containerLayout()!!

    /**
     * setPackage keeps the broadcast inside this app. Values other than Boolean are put as Int, so
     * any other type fails the cast; "hide" to 0 becomes an Int extra of 0.
     */
    private fun hide(vararg extras: Pair<String, Any>) {
        val intent = Intent("com.oksoft.hide").setPackage(app.packageName)
        for ((key, value) in extras) {
            if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, value as Int)
        }
        app.sendBroadcast(intent)
        after(0)
    }

    /**
     * Reading nextStartedActivity removes it from the queue, so each call sees only main screens
     * started since the previous call.
     */
    private fun startedMainScreens(): List<Intent> =
            generateSequence { shadowOf(app).nextStartedActivity }.filter { it.component?.className == alwayskeyboard::class.java.name }.toList()

    @Test
    fun overlayShowsTheCurrentTimeAndStopsOnDestroy() {
        start()
        assertTrue(container().isAttachedToWindow)
        val now = Date()
        // The time view begins with HH:mm and the date view ends with the year, both taken from
        // the same moment.
        assertTrue(OnLock_Service.timeTextView()!!.text.startsWith(SimpleDateFormat("HH:mm").format(now)))
        assertTrue(OnLock_Service.dateTextView()!!.text.endsWith(SimpleDateFormat("yyyy").format(now)))
        service!!.destroy()
        service = null
        // Destroying the service clears its handler and marks the page as not visible.
        assertNull(OnLock_Service.mainHandler())
        assertFalse(OnLock_Service.isPageVisible())
    }

    @Test
    fun overlayKeysTypeIntoTheFocusedFieldThroughTheIme() {
        start()
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        val field = EditText(screen.get())
        screen.get().setContentView(field)
        field.requestFocus()
        screen.windowFocusChanged(true)
        val ime = Robolectric.buildService(SimpleKeyboardIME::class.java).create().get()
        val inputView = ime.onCreateInputView()
        // The IME's own input view stays GONE; keys come from the overlay and go through the input
        // connection bound below.
        assertEquals(View.GONE, inputView.visibility)
        val info = EditorInfo()
        (ime.onCreateInputMethodInterface() as InputMethod).startInput(field.onCreateInputConnection(info), info)
        assertTrue(SimpleKeyboardIME.getInputConnection() != null)

        // Trace: Q types "q", shift then W types "W", and the digits page types "1", giving "qW1".
        press("Q")
        press("⇧")
        press("W")
        press("123") // digits page: shift is suppressed there
        press("1")
        press("123")
        press("⇧")
        assertEquals("qW1", field.text.toString())

        // DEL deletes at once, then repeats while held, and stops when let go.
        touch(key("⌫"), MotionEvent.ACTION_DOWN)
        after(0)
        assertEquals("qW", field.text.toString())
        // Within 600 ms of holding, exactly one repeat has run, taking the "W".
        after(600)
        assertEquals("q", field.text.toString())
        touch(key("⌫"), MotionEvent.ACTION_UP)
        after(600)
        assertEquals("q", field.text.toString())

        // A long press on the clock locks the keys until the next one.
        OnLock_Service.clockPanel()!!.getFrame().performLongClick()
        after(0)
        press("123")
        press("E")
        OnLock_Service.clockPanel()!!.getFrame().performLongClick()
        after(0)
        press("E")
        // The "E" pressed while locked adds nothing; after the second long press unlocks, "E" adds
        // a lower-case "e".
        assertEquals("qe", field.text.toString())
    }

    @Test
    fun changedKeyboardTypeReopensMainScreenOncePermitted() {
        restartWith("keyboardType" to 1)
        // With keyboard type 1 stored and the overlay permission denied, the service neither opens
        // the main screen nor attaches its overlay.
        start(granted = false)
        after(0)
        assertTrue(startedMainScreens().isEmpty())
        assertFalse(container().isAttachedToWindow)

        ShadowSettings.setCanDrawOverlays(true)
        // Once the permission is granted, the main screen is opened on the next turn of the loop.
        after(0)
        val reopened = startedMainScreens()
        assertTrue(reopened.isNotEmpty())
        // The reopened main screen starts the service again, which now adds the overlay.
        Robolectric.buildActivity(alwayskeyboard::class.java, reopened[0]).setup()
        // The intent the reopened screen started is delivered to the same service controller as
        // start id 2.
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        after(0)
        assertTrue(container().isAttachedToWindow)
        assertEquals("A", OnLock_Service.keyPanel()!!.keys[0].getLabel().text) // keyboard type 1
        after(0)
        assertTrue(startedMainScreens().isEmpty())
    }

    @Test
    fun inputMethodSwitchFlipsOtherInputInAutoModeAndKeySelectionInSecondaryMode() {
        restartWith("autoMode" to true)
        start()
        val modeCounter = OnLock_Service.modeCounter()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "other/.Ime")
        // after(250) gives the input-method change time to reach the service; each of the two
        // switches adds one to modeCounter.
        after(250)
        assertTrue(OnLock_Service.isOtherInput())
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, alwayskeyboard.targetInput(app))
        after(250)
        assertFalse(OnLock_Service.isOtherInput())
        assertEquals(modeCounter + 2, OnLock_Service.modeCounter())

        restartWith("secondaryMode" to true, "keyList" to "other/.Ime,more/.Ime")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "more/.Ime")
        // Switching to an input method named in keyList clears keySelected and hides the key
        // panel; switching to one not in the list sets it and shows the panel.
        after(250)
        assertFalse(alwayskeyboard.settings().keySelected())
        assertEquals(View.GONE, OnLock_Service.keyPanel()!!.getFrame().visibility)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "third/.Ime")
        after(250)
        assertTrue(alwayskeyboard.settings().keySelected())
        assertEquals(View.VISIBLE, OnLock_Service.keyPanel()!!.getFrame().visibility)
    }

    @Test
    fun callInTimedModeClearsKeySelectionAndItsEndRestoresIt() {
        restartWith("timedMode" to true)
        start()
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.mode = AudioManager.MODE_IN_CALL
        // Each audio mode change is followed by after(1100), the time the test allows for the
        // service to notice it.
        after(1100)
        // During a call in timed mode the key selection is cleared, overlayOn is set and the key
        // panel hides.
        assertFalse(alwayskeyboard.settings().keySelected())
        assertTrue(alwayskeyboard.settings().overlayOn())
        assertEquals(View.GONE, OnLock_Service.keyPanel()!!.getFrame().visibility)

        audio.mode = AudioManager.MODE_NORMAL
        after(1100)
        assertTrue(alwayskeyboard.settings().keySelected())
        assertFalse(alwayskeyboard.settings().overlayOn())
        assertEquals(View.VISIBLE, OnLock_Service.keyPanel()!!.getFrame().visibility)

        // A ring answered as a call: the end of the call restores what was there before the ring.
        for (mode in listOf(AudioManager.MODE_RINGTONE, AudioManager.MODE_IN_CALL, AudioManager.MODE_NORMAL)) {
            audio.mode = mode
            after(1100)
        }
        // After ringing, then a call, then normal, the values are those from before the ring: keys
        // selected and overlay off.
        assertTrue(alwayskeyboard.settings().keySelected())
        assertFalse(alwayskeyboard.settings().overlayOn())
    }

    @Test
    fun tapTurnsTheClockPageAndIdleTurnsItBack() {
        restartWith("clickMode" to true, "keySelected" to false)
        start()
        val clock = OnLock_Service.clockPanel()!!
        // In click mode with keys not selected, a tap leaves page 0 at first, shows page 1 once
        // 550 ms pass, and returns to page 0 after 2100 ms more.
        clock.getFrame().performClick()
        after(0)
        assertEquals(0, clock.page())
        after(550)
        assertEquals(1, clock.page())
        after(2100)
        assertEquals(0, clock.page())

        // Without click mode and with the widget on, a tap hides the keyboard through the hide broadcast.
        restartWith("widgetEnabled" to true, "keySelected" to false)
        clock.getFrame().performClick()
        after(600)
        after(0)
        assertFalse(OnLock_Service.isKeyboardVisible())
    }

    @Test
    fun hideBroadcastHidesTogglesAndShowsAgain() {
        start()
        hide("hide" to 0)
        assertEquals(View.GONE, container().visibility)
        // A negative nStatusHide shows the overlay again, while 2 hides it.
        hide("nStatusHide" to -1)
        assertEquals(View.VISIBLE, container().visibility)
        hide("nStatusHide" to 2)
        assertEquals(View.GONE, container().visibility)
        // bRecentShow leaves the overlay hidden at first and shows it again within 600 ms.
        hide("bRecentShow" to true)
        assertEquals(View.GONE, container().visibility)
        after(600)
        assertEquals(View.VISIBLE, container().visibility)
        // No extra that acts: the lock timeout is stored and keyboard mode 0 shows the keyboard.
        hide("hide" to 0)
        hide("m_nLongclkHide" to 5)
        assertEquals(View.VISIBLE, container().visibility)
    }

    @Test
    fun keyboardHiddenInPickModeComesBack() {
        restartWith("pickMode" to true)
        start()
        hide("hide" to 0)
        // In pick mode alone the hide broadcast leaves the keyboard visible.
        assertTrue(OnLock_Service.isKeyboardVisible())

        restartWith("pickMode" to true, "widgetEnabled" to true)
        hide("hide" to 0)
        // With the widget also on, the keyboard hides and comes back by 600 ms later.
        assertFalse(OnLock_Service.isKeyboardVisible())
        after(600)
        assertTrue(OnLock_Service.isKeyboardVisible())
    }

    @Test
    fun batteryLineShowsLevelChargingAndTemperatureAtMostEveryFiveSeconds() {
        start()
        OnLock_Service.clockPanel()!!.selectPage(1)
        fun battery(level: Int, status: Int, temperature: Int) {
            app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                    .putExtra("status", status).putExtra("temperature", temperature))
            after(0)
        }
        // The battery line is the second child of clock page 1's body; its first TextView holds
        // the temperature and the second the level.
        val line = findAll(OnLock_Service.clockPanel()!!.getBody().getChildAt(1), android.widget.TextView::class.java)
        battery(50, 2, 315)
        // The temperature extra is in tenths of a degree, so 315 reads "31.5°C"; status 2 is
        // BatteryManager's charging status and adds "charging".
        assertEquals("31.5°C", line[0].text.toString())
        assertEquals("50% charging", line[1].text.toString())
        battery(49, 3, 320)
        // The second broadcast follows at once: the level shows 49% and status 3 drops "charging",
        // but the temperature keeps 31.5°C as under five seconds have passed.
        assertEquals("31.5°C", line[0].text.toString())
        assertEquals("49%", line[1].text.toString())
    }

    @Test
    fun screenOffStopsTheSensorAndScreenOnRegistersItAgainAndResets() {
        restartWith("autoLock" to true, "keyboardType" to 1)
        // The accelerometer is added before start so the service has a sensor to register its
        // listener on.
        addAccelerometer()
        start()
        val sensors = sensors()
        val listener = OnLock_Service.sensorListener!!
        assertTrue(sensors.hasListener(listener))
        // Pressing "A" without releasing it starts a hold, which screen-off resets to a holdTime
        // of 0.
        touch(key("A"), MotionEvent.ACTION_DOWN)

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        after(0)
        assertFalse(sensors.hasListener(listener))
        assertFalse(ClockWidgetProvider.isClockEnabled())
        assertFalse(OnLock_Service.isPageVisible())
        assertEquals(0L, OnLock_Service.holdTime())

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        after(0)
        assertTrue(sensors.hasListener(listener))
        assertTrue(ClockWidgetProvider.isClockEnabled())
        assertTrue(OnLock_Service.isPageVisible())
        // Screen-on brings back the listener, the clock widget and the page, and keeps keyboard
        // layout 1.
        assertEquals(1, alwayskeyboard.settings().getKeyboardLayout())
    }

    @Test
    fun lyingFaceDownLocksOnlyAsActiveAdmin() {
        restartWith("autoLock" to true)
        addAccelerometer()
        start()
        val sensors = sensors()
        val faceDown = SensorEventBuilder.newBuilder()
                .setSensor((app.getSystemService(Context.SENSOR_SERVICE) as SensorManager).getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!)
                .setValues(floatArrayOf(0f, 0f, -9.8f)).build()
        val keyguard = app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // A reading of -9.8 on the z axis is a device lying face down; without an active admin the
        // keyguard stays unlocked.
        sensors.sendSensorEventToListeners(faceDown)
        assertFalse(keyguard.isKeyguardLocked)

        shadowOf(app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
                .setActiveAdmin(AdminReceiver.getComponentName(app))
        // The same event locks the keyguard once AdminReceiver is the active admin.
        sensors.sendSensorEventToListeners(faceDown)
        assertTrue(keyguard.isKeyguardLocked)
    }
}
