/*
 * Runs the overlay and is the shared store for its state. onCreate publishes the service in the
 * companion, posts KeyRefreshTask to the main looper, and registers a receiver for screen,
 * battery, shutdown and hide broadcasts. It can also lock a device lying face down, then builds
 * the overlay. updateLayout builds a vertical container with a key panel (letter and digit pages)
 * and a clock panel (time and battery pages), and adds it as a window only while overlays may be
 * drawn. Key touches send key codes through SimpleKeyboardIME's companion and record timestamps;
 * clock taps and long presses only record times and counters. Most other members are getters and
 * setters over companion fields.
 */
package com.solvatro.alwayskeyboard

import android.app.Service
import android.app.admin.DevicePolicyManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.solvatro.alwayskeyboard.SimpleKeyboardIME.Companion as ImeCompanion
import com.solvatro.alwayskeyboard.alwayskeyboard.KeyButton
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * The overlay service: a key panel that types through SimpleKeyboardIME and a clock panel, kept
 * current by KeyRefreshTask. Its state lives in the companion, where the receivers, the task and
 * the notes editor reach it.
 */
class OnLock_Service : Service() {

    /** Told when the keyboard is shown or hidden. */
    interface Callback {
        /**
         * showKeyboard calls one of these on every call, after setting the container's visibility,
         * even when the visibility did not change.
         */
        fun onShow()
        fun onHide()
    }

    /**
     * Kept so onDestroy unregisters the same instance that onCreate registered.
     */
    private var receiver: OnLock_BroadcastReceiver? = null

    /**
     * Used only as a started service: binding gets no binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The companion uses this context in refreshDisplay, ringerMode, updateMusicLabel and
        // restoreKeyboard; onDestroy sets it back to null.
        serviceContext = this
        // Screen size is read once per service start; later changes reach these fields only
        // through their setters.
        screenWidth = resources.displayMetrics.widthPixels
        screenHeight = resources.displayMetrics.heightPixels
        mainHandler = Handler(Looper.getMainLooper())
        // The task is posted rather than run, so on this main-thread call it first runs after
        // onCreate returns, when the overlay has been built.
        mainHandler!!.post(KeyRefreshTask())

        receiver = OnLock_BroadcastReceiver()
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_BATTERY_CHANGED)
        filter.addAction(Intent.ACTION_SHUTDOWN)
        // The same action that sendHideBroadcast sends with this app's package set, so the
        // broadcast reaches this receiver even though it is not exported.
        filter.addAction("com.oksoft.hide")
        // From API 33 the export flag can be passed at registration; here other apps cannot send
        // to this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }

        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        sensorListener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Lying face down: gravity points out of the screen's back.
                if (event.values[2] < -9f) {
                    // A threshold of -9 against gravity of about 9.81 m/s² means the screen faces
                    // within roughly 23 degrees of straight down. Each such reading asks again,
                    // and nothing happens unless this app is an active device admin.
                    val dpm = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
                    if (dpm.isAdminActive(AdminReceiver.getComponentName(this@OnLock_Service))) dpm.lockNow()
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // autoLock is read only here, at service creation, so a later change to it takes effect
        // the next time the service is created.
        if (alwayskeyboard.settings().isAutoLock()) {
            sensorManager!!.registerListener(sensorListener,
                    sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL)
        }
        // Builds the overlay at once; the window is added only if the overlay permission is
        // already held.
        updateLayout(this, false)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The main screen starts the service again once the overlay permission is granted: the
        // overlay that could not be added then is built on the next pass.
        if (overlayParams == null) layoutCounter++
        return START_STICKY
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A rotation or other configuration change only raises layoutCounter; the rebuild is left
        // to whatever compares it with appliedLayoutCounter.
        layoutCounter++
    }

    override fun onDestroy() {
        // Removes KeyRefreshTask and any other pending work from the main looper before the
        // handler reference is dropped.
        mainHandler?.removeCallbacksAndMessages(null)
        mainHandler = null
        unregisterReceiver(receiver)
        sensorManager?.unregisterListener(sensorListener)
        sensorManager = null
        sensorListener = null
        // The window is removed while this context can still reach the window manager, and only
        // then is the service forgotten.
        removeOverlay(this)
        serviceContext = null
        super.onDestroy()
    }

    /**
     * Companion state lives as long as the process: onDestroy clears only the handler, the sensor
     * fields, the overlay container and panels, and serviceContext. The text views, timestamps and
     * counters keep their values until the next updateLayout or setter call.
     */
    companion object {
        private var serviceContext: Context? = null
        private var appContext: Context? = null
        private var mainHandler: Handler? = null
        var sensorManager: SensorManager? = null
        var sensorListener: SensorEventListener? = null
        /**
         * showKeyboard reports every show and hide to this one listener.
         */
        private val callback: Callback = DialogActionListener()

        private var containerLayout: LinearLayout? = null
        private var keyPanel: KeyButton? = null
        private var clockPanel: KeyButton? = null
        private var timeTextView: TextView? = null
        private var dateTextView: TextView? = null
        private var batteryTextView: TextView? = null
        private var temperatureTextView: TextView? = null
        private var musicTextView: TextView? = null
        private var shiftKey: KeyButton? = null
        /** Set while the overlay is added to the window manager. */
        private var overlayParams: WindowManager.LayoutParams? = null

        private var screenWidth = 0
        private var screenHeight = 0
        /**
         * Starts true; setScreenOff stores the inverse of what it is given.
         */
        private var screenOn = true
        private var shiftActive = false

        var batteryLevel = 0L
        var isCharging = false
        /**
         * Read in tenths of a degree by updateBatteryIcon: a value of 287 shows as 28.7°C.
         */
        var batteryTemperature = 0L
        var lastHideTime = 0L
        private var lastMinimizeTime = 0L

        /**
         * The one calendar behind every formatted time here and in the widget; it is changed in
         * place and never replaced.
         */
        private val calendar: Calendar = Calendar.getInstance()
        private var startMillis = 0L
        private var weekText = ""
        private var dayText = ""
        private var monthText = ""
        /**
         * -1 means nothing recorded yet, a value no calendar field takes.
         */
        private var lastDate = -1
        private var dayOfWeek = -1
        private var lastMinute = -1
        private var lastHour = -1
        private var hourReset = false
        private var shownSecond = -1
        private var lastSecond = -1
        private var touchTimeValue = 0L

        // Applied values start unset, so the first pass that has the permission applies them.
        private var appliedKeyboardType = Int.MIN_VALUE
        private var appliedOffset = Int.MIN_VALUE
        private var appliedTextColor = Int.MIN_VALUE
        private var appliedTouchSlop = Int.MIN_VALUE
        private var appliedRingerMode = Int.MIN_VALUE
        /**
         * Timestamps from System.currentTimeMillis; 0 means not set.
         */
        private var highlightTime = 0L
        /**
         * Each touch time is set together with its repeat time on a press, and handleScreenOff
         * zeroes them together.
         */
        private var deleteTouchTime = 0L
        private var deleteRepeatTime = 0L
        private var cursorTouchTime = 0L
        private var cursorRepeatTime = 0L
        private var holdTime = 0L
        private var lastInputCheckTime = 0L
        private var pendingText: String? = null
        private var isOtherInput = false
        private var keyRowRefreshTime = 0L
        private var callCheckTime = 0L
        private var callActive = false
        private var callHandled = false
        private var ringActive = false
        private var ringHandled = false
        private var savedKeySelected = false
        private var savedOverlay = false
        /**
         * requestedLockMode flips between 0 and 1 on a long press of the clock; lockMode changes
         * only through its setter, and while it is non-zero onKeyTouch sends no key.
         */
        private var requestedLockMode = 0
        private var lockMode = 0
        /**
         * Raised by onStartCommand and onConfigurationChanged; appliedLayoutCounter changes only
         * through its setter.
         */
        private var layoutCounter = 0
        private var appliedLayoutCounter = 0
        private var clickedButton = 0
        private var handledButton = 0
        private var clickedWidgetId = 0
        private var modeCounter = 0
        private var appliedModeCounter = 0
        private var pendingTapTime = 0L
        /**
         * Starts at -1, so the first clock tap brings it to 0 and records pendingTapTime, and the
         * second records secondTapTime.
         */
        private var tapCounter = -1L
        private var secondTapTime = 0L
        private var lastEventTime = 0L
        private var isShortDelay = false
        private var layoutShowTime = 0L
        private var displayHidden = false

        /**
         * Short labels for key names; a name not in the map, such as Q, is shown as written.
         */
        private val keyLabels = mapOf("SHIFT_LEFT" to "⇧", "DEL" to "⌫", "DPAD_LEFT" to "◀", "NUM" to "123",
                "COMMA" to ",", "SPACE" to "␣", "PERIOD" to ".", "ENTER" to "↵", "MINUS" to "-", "EQUALS" to "=",
                "SLASH" to "/", "SEMICOLON" to ";", "APOSTROPHE" to "'", "AT" to "@")

        private fun settings() = alwayskeyboard.settings()

        // context and loop
        fun serviceContext() = serviceContext
        fun getAppContext() = appContext
        fun setAppContext(ctx: Context) { appContext = ctx }
        fun mainHandler() = mainHandler

        // screen
        fun getScreenWidth() = screenWidth
        fun setScreenWidth(v: Int) { screenWidth = v }
        fun getScreenHeight() = screenHeight
        fun setScreenHeight(v: Int) { screenHeight = v }
        fun isScreenOn() = screenOn
        /**
         * Takes the off state, so setScreenOff(true) makes isScreenOn false.
         */
        fun setScreenOff(b: Boolean) { screenOn = !b }
        /**
         * False once the overlay has been removed, even while the screen is on.
         */
        fun isPageVisible() = containerLayout != null && screenOn

        /** Stops key repeat. */
        fun handleScreenOff() {
            holdTime = 0L
            deleteTouchTime = 0L
            deleteRepeatTime = 0L
            cursorTouchTime = 0L
            cursorRepeatTime = 0L
        }

        /**
         * Both panels go back to page 0: the letters and the time page.
         */
        fun resetScreenState() {
            screenOn = true
            keyPanel?.selectPage(0)
            clockPanel?.selectPage(0)
        }

        // notes of the current slot
        fun getEncodedText() = settings().note()
        /**
         * saveText encodes with the same charset, so text round-trips: "a b" is stored as "a+b"
         * and decodes back to "a b".
         */
        fun getSavedText(): String = URLDecoder.decode(getEncodedText(), "UTF-8")

        fun saveText(text: String, writeFile: Boolean) {
            // The note is stored under the current slot's key, so changing the slot first changes
            // which note is written.
            settings().setNote(URLEncoder.encode(text, "UTF-8"))
            val ctx = appContext
            // With writeFile false or no application context, the change stays in memory until the
            // next saveSettings.
            if (writeFile && ctx != null) alwayskeyboard.saveSettings(ctx.filesDir.toString(), "settings.xml", false)
        }

        fun notifyContentChanged(ctx: Context, id: Int) {
            // Redraws every clock widget from the calendar as it stands; unlike updateWidget it
            // does not first set the calendar to now.
            ClockWidgetProvider.updateWidgets(ctx, AppWidgetManager.getInstance(ctx))
        }

        // keyboard: the whole overlay container
        fun showKeyboard(ctx: Context, visible: Boolean) {
            // With no container built, no view changes, but the callback is still told.
            containerLayout?.visibility = if (visible) View.VISIBLE else View.GONE
            if (visible) callback.onShow() else callback.onHide()
        }

        /**
         * False rather than null when no container exists.
         */
        fun isKeyboardVisible() = containerLayout?.visibility == View.VISIBLE
        fun hideKeyboard(ctx: Context, z: Boolean) = showKeyboard(ctx, false)
        fun restoreKeyboard() { serviceContext?.let { showKeyboard(it, true) } }

        fun applyKeyboardMode(mode: Int, z: Boolean) {
            // Mode 0 shows the overlay; any other mode hides it.
            serviceContext?.let { showKeyboard(it, mode == 0) }
        }

        fun applyDisplayMode(mode: Int, z: Boolean) {
            // The display mode changes the keyboard's visibility only while minimized is set.
            if (settings().minimized()) applyKeyboardMode(mode, z)
        }

        fun isShiftActive() = shiftActive
        /**
         * Page 1 is the digits page that buildKeys adds second.
         */
        fun isShiftSuppressed() = keyPanel?.page() == 1
        fun deleteCharacter() = ImeCompanion.sendKeyPress(KeyEvent.KEYCODE_DEL)
        fun moveCursor() = ImeCompanion.sendKeyPress(KeyEvent.KEYCODE_DPAD_LEFT)
        /**
         * The activated state selects the activated colour from the background that
         * KeyButton.setState builds.
         */
        fun refreshKeyboard() { shiftKey?.getFrame()?.isActivated = shiftActive }
        /**
         * Rebuilds both key pages from the resources, which also returns the panel to page 0.
         */
        fun refreshKeyRows(ctx: Context, z: Boolean) { keyPanel?.let { buildKeys(ctx, it) } }

        fun onKeySelectionChanged() {
            // Only the key panel frame is shown or hidden; keyRowRefreshTime records when.
            keyPanel?.getFrame()?.visibility = if (settings().keySelected()) View.VISIBLE else View.GONE
            keyRowRefreshTime = System.currentTimeMillis()
        }

        fun clearKeyboardText() {
            timeTextView?.text = ""
            dateTextView?.text = ""
        }

        fun startTimer() { layoutShowTime = System.currentTimeMillis() }

        fun sendHideBroadcast(ctx: Context, recentShow: Boolean, hide: Int) {
            // The package restricts delivery to this app, where the service's receiver listens for
            // this action.
            ctx.sendBroadcast(Intent("com.oksoft.hide").setPackage(ctx.packageName)
                    .putExtra("bRecentShow", recentShow).putExtra("hide", hide))
        }

        // display
        private fun showKeyPanel(overlay: Boolean) {
            // The key panel shows only when keys are selected and the overlay setting is off.
            keyPanel?.getFrame()?.visibility =
                    if (settings().keySelected() && !overlay) View.VISIBLE else View.GONE
        }

        fun showClock(overlay: Boolean, z: Boolean) {
            // The clock returns to the time page and both texts are refilled from the calendar's
            // current value.
            clockPanel?.selectPage(0)
            showKeyPanel(overlay)
            updateSecondsText()
            updateDateText()
        }

        fun refreshDisplay() {
            for (view in listOf(timeTextView, dateTextView, batteryTextView, temperatureTextView, musicTextView)) {
                // The colour is read from settings on every call, so one changed setting recolours
                // all five texts.
                view?.setTextColor(settings().textColor())
            }
            val params = overlayParams
            // The window is updated only while it is added and its offset differs: with 0 applied
            // and 120 set, the panel moves 120 px up from the bottom.
            if (params != null && params.y != settings().offset()) {
                params.y = settings().offset()
                (serviceContext!!.getSystemService(WINDOW_SERVICE) as WindowManager).updateViewLayout(containerLayout, params)
            }
            showKeyPanel(settings().overlayOn())
        }

        private fun removeOverlay(ctx: Context) {
            // overlayParams is set only after addView succeeds, so removeView runs only for an
            // added window; all references are cleared either way.
            if (overlayParams != null) {
                (ctx.getSystemService(WINDOW_SERVICE) as WindowManager).removeView(containerLayout)
            }
            overlayParams = null
            containerLayout = null
            keyPanel = null
            clockPanel = null
        }

        /** Removes the overlay and builds it again; it keeps the keyboard shown or hidden. */
        fun updateLayout(ctx: Context, z: Boolean) {
            // With no container yet, the first build defaults to visible.
            val visibility = containerLayout?.visibility ?: View.VISIBLE
            removeOverlay(ctx)
            val container = LinearLayout(ctx)
            container.orientation = LinearLayout.VERTICAL
            container.setBackgroundColor(Color.argb(160, 0, 0, 0))
            container.visibility = visibility

            val keys = KeyButton(ctx)
            keys.init()
            buildKeys(ctx, keys)

            val clock = KeyButton(ctx)
            clock.init()
            val timePage = LinearLayout(ctx)
            timePage.orientation = LinearLayout.VERTICAL
            timeTextView = TextView(ctx).apply { textSize = 32f; gravity = Gravity.CENTER }
            dateTextView = TextView(ctx).apply { gravity = Gravity.CENTER }
            timePage.addView(timeTextView, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            timePage.addView(dateTextView, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            val batteryPage = LinearLayout(ctx)
            batteryPage.gravity = Gravity.CENTER
            temperatureTextView = TextView(ctx)
            // The battery drawable sits to the left of the temperature text.
            temperatureTextView!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.battery, 0, 0, 0)
            batteryTextView = TextView(ctx).apply { setPadding(24, 0, 24, 0) }
            musicTextView = TextView(ctx)
            batteryPage.addView(temperatureTextView)
            batteryPage.addView(batteryTextView)
            batteryPage.addView(musicTextView)
            clock.getBody().addView(timePage, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            clock.getBody().addView(batteryPage, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            // A tap only records times through onClockTap. A long press flips requestedLockMode
            // and returns true, which consumes the press so no tap follows it.
            clock.setOnClick { onClockTap() }
            clock.getFrame().setOnLongClickListener {
                requestedLockMode = 1 - requestedLockMode
                true
            }

            // Key panel above clock panel, both full width.
            container.addView(keys.getFrame(), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            container.addView(clock.getFrame(), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            containerLayout = container
            keyPanel = keys
            clockPanel = clock
            // Before API 23 the permission comes with installation. Without it, the views are
            // still built and kept, but no window is added and overlayParams stays null.
            if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(ctx)) {
                val params = WindowManager.LayoutParams(MATCH_PARENT, WRAP_CONTENT,
                        if (Build.VERSION.SDK_INT >= 26) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        else WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT)
                // With bottom gravity, y lifts the window by the offset above the screen's bottom
                // edge.
                params.gravity = Gravity.BOTTOM
                params.y = settings().offset()
                (ctx.getSystemService(WINDOW_SERVICE) as WindowManager).addView(container, params)
                overlayParams = params
            }
            // Fills the texts from the companion's current values at once, without waiting for a
            // broadcast or a task pass.
            updateBatteryText()
            updateBatteryIcon()
            showClock(settings().overlayOn(), false)
            refreshDisplay()
        }

        /** Page 0: the letter rows of the keyboard type; page 1: digits. Rows name KeyEvent codes. */
        private fun buildKeys(ctx: Context, panel: KeyButton) {
            // Removing old pages and keys first lets this run again on the same panel without
            // adding duplicate pages.
            panel.getBody().removeAllViews()
            panel.keys.clear()
            val res = ctx.resources
            // getIdentifier returns 0 for a type with no array, such as keys_7 when none exists,
            // and the letters then fall back to keys_0.
            val letters = res.getIdentifier("keys_" + settings().getKeyboardType(), "array", ctx.packageName)
            // 40 dp in pixels: at density 2.75 that is 110 px.
            val keyHeight = (40 * res.displayMetrics.density).toInt()
            for (rows in listOf(res.getStringArray(if (letters != 0) letters else R.array.keys_0),
                    res.getStringArray(R.array.keys_digits))) {
                val page = LinearLayout(ctx)
                page.orientation = LinearLayout.VERTICAL
                for (row in rows) {
                    val line = LinearLayout(ctx)
                    // Each row is a space-separated list of names, and a name such as DEL becomes
                    // KEYCODE_DEL.
                    for (name in row.split(' ')) {
                        val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
                        val key = KeyButton(ctx)
                        key.setState(1, 1)
                        key.getLabel().text = keyLabels[name] ?: name
                        // Returning true consumes every touch, so the frame never gets a click or
                        // long-press.
                        key.getFrame().setOnTouchListener { _, event -> onKeyTouch(panel, code, event); true }
                        // When a layout has more than one SHIFT_LEFT, the last one built is the
                        // one refreshKeyboard marks.
                        if (code == KeyEvent.KEYCODE_SHIFT_LEFT) shiftKey = key
                        // Width 0 with weight 1 shares the row equally: four keys get a quarter
                        // each.
                        line.addView(key.getFrame(), LinearLayout.LayoutParams(0, keyHeight, 1f))
                        panel.keys.add(key)
                    }
                    page.addView(line, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                }
                panel.getBody().addView(page, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            }
            panel.setOrientation(LinearLayout.VERTICAL)
            // Shows the letters page and hides the digits page.
            panel.selectPage(0)
        }

        private fun onKeyTouch(panel: KeyButton, code: Int, event: MotionEvent) {
            val now = System.currentTimeMillis()
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                handleScreenOff() // letting go stops key repeat as screen off does
                return
            }
            // Only the down event acts; moves and other actions are ignored.
            if (event.action != MotionEvent.ACTION_DOWN) return
            holdTime = now
            lastEventTime = now
            // holdTime and lastEventTime are recorded even while locked, but no key takes effect.
            if (lockMode != 0) return
            when (code) {
                // NUM switches between page 0 and page 1.
                KeyEvent.KEYCODE_NUM -> panel.selectPage(1 - panel.page())
                // Shift only flips the flag; refreshKeyboard draws the change.
                KeyEvent.KEYCODE_SHIFT_LEFT -> shiftActive = !shiftActive
                KeyEvent.KEYCODE_DEL -> {
                    // Delete and cursor send one press now and record when the hold began;
                    // handleScreenOff zeroes these times again on release.
                    deleteCharacter()
                    deleteTouchTime = now
                    deleteRepeatTime = now
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    moveCursor()
                    cursorTouchTime = now
                    cursorRepeatTime = now
                }
                else -> ImeCompanion.sendKeyPress(code)
            }
        }

        private fun onClockTap() {
            // Counts taps until setTapCounter resets it; taps after the second only raise the
            // count.
            tapCounter++
            if (tapCounter == 0L) {
                pendingTapTime = System.currentTimeMillis()
            } else if (tapCounter == 1L) {
                secondTapTime = System.currentTimeMillis()
            }
        }

        fun resetService(ctx: Context, id: Int) {
            // Rebuilds the overlay, stores the keyboard type as the layout, then redraws the
            // widgets.
            updateLayout(ctx, false)
            settings().setKeyboardLayout(settings().getKeyboardType())
            notifyContentChanged(ctx, id)
        }

        /** The clock panel turns to its next page, with both texts highlighted. */
        fun handleTap(shortDelay: Boolean) {
            // Wraps around: on page 1 of two pages the next page is 0.
            clockPanel?.let { it.selectPage((it.page() + 1) % it.getBody().childCount) }
            // A translucent white background marks both texts, and highlightTime and lastEventTime
            // record when this happened.
            timeTextView?.setBackgroundColor(Color.argb(96, 255, 255, 255))
            dateTextView?.setBackgroundColor(Color.argb(96, 255, 255, 255))
            highlightTime = System.currentTimeMillis()
            lastEventTime = highlightTime
            isShortDelay = shortDelay
        }

        fun updateMusicLabel() {
            val audio = serviceContext!!.getSystemService(AUDIO_SERVICE) as AudioManager
            val label = if (audio.isMusicActive) "♪" else ""
            // The text is set only when it differs, so repeated calls in the same state change no
            // view.
            if (musicTextView != null && musicTextView!!.text.toString() != label) musicTextView!!.text = label
        }

        fun updateBatteryText() {
            // A level of 80 while charging shows "80% charging".
            batteryTextView?.text = "$batteryLevel%" + if (isCharging) " charging" else ""
        }

        fun updateBatteryIcon() {
            // Locale.US keeps the decimal separator a period, whatever the device locale.
            temperatureTextView?.text = String.format(Locale.US, "%.1f°C", batteryTemperature / 10.0)
        }

        fun setLastMinimizeTime(v: Long) { lastMinimizeTime = v }

        fun setEnabledSilently(b: Boolean) {
            // Without the application context, nothing is started or stopped.
            val ctx = appContext ?: return
            val intent = Intent(ctx, OnLock_Service::class.java)
            if (b) ctx.startService(intent) else ctx.stopService(intent)
        }

        // clock
        fun refreshClockState() {
            // Follows a change of the device time zone; the instant the calendar holds stays the
            // same.
            if (calendar.timeZone != TimeZone.getDefault()) calendar.timeZone = TimeZone.getDefault()
        }

        fun calendar() = calendar
        fun startMillis() = startMillis
        fun setStartMillis(v: Long) { startMillis = v }
        /** The calendar's time in a SimpleDateFormat pattern. */
        fun format(pattern: String) =
                SimpleDateFormat(pattern, Locale.getDefault()).apply { timeZone = calendar.timeZone }.format(calendar.time)
        fun refreshDateText() { monthText = format("MMMM yyyy") }
        fun updateWeekText(ctx: Context?) { weekText = format("EEEE") }
        fun updateDayText(ctx: Context?) { dayText = calendar[Calendar.DATE].toString() }
        /**
         * Joins the three cached parts, each as last set by its own method.
         */
        fun updateDateText() { dateTextView?.text = "$weekText $dayText $monthText" }
        fun updateSecondsText() { timeTextView?.text = format("HH:mm:ss") }
        fun lastDate() = lastDate
        fun setLastDate(v: Int) { lastDate = v }
        fun dayOfWeek() = dayOfWeek
        fun setDayOfWeek(v: Int) { dayOfWeek = v }
        fun lastMinute() = lastMinute
        fun setLastMinute(v: Int) { lastMinute = v }
        fun lastHour() = lastHour
        fun setLastHour(v: Int) { lastHour = v }
        fun setHourReset(b: Boolean) { hourReset = b }
        fun shownSecond() = shownSecond
        fun setShownSecond(v: Int) { shownSecond = v }
        fun lastSecond() = lastSecond
        fun setLastSecond(v: Int) { lastSecond = v }
        fun touchTimeValue() = touchTimeValue
        fun setTouchTimeValue(v: Long) { touchTimeValue = v }

        // polled state: wanted values
        fun keyboardType() = settings().getKeyboardType()
        fun offset() = settings().offset()
        fun textColor() = settings().textColor()
        fun touchSlop() = settings().touchSlop()
        /**
         * Needs a running service, because it uses serviceContext, while isInCall and isRinging
         * take a context as an argument.
         */
        fun ringerMode() = (serviceContext!!.getSystemService(AUDIO_SERVICE) as AudioManager).ringerMode
        fun isInCall(ctx: Context) = (ctx.getSystemService(AUDIO_SERVICE) as AudioManager).mode == AudioManager.MODE_IN_CALL
        fun isRinging(ctx: Context) = (ctx.getSystemService(AUDIO_SERVICE) as AudioManager).mode == AudioManager.MODE_RINGTONE

        // polled state: fields
        fun appliedKeyboardType() = appliedKeyboardType
        fun setAppliedKeyboardType(v: Int) { appliedKeyboardType = v }
        fun appliedOffset() = appliedOffset
        fun setAppliedOffset(v: Int) { appliedOffset = v }
        fun appliedTextColor() = appliedTextColor
        fun setAppliedTextColor(v: Int) { appliedTextColor = v }
        fun appliedTouchSlop() = appliedTouchSlop
        fun setAppliedTouchSlop(v: Int) { appliedTouchSlop = v }
        fun appliedRingerMode() = appliedRingerMode
        fun setAppliedRingerMode(v: Int) { appliedRingerMode = v }
        fun highlightTime() = highlightTime
        fun setHighlightTime(v: Long) { highlightTime = v }
        fun deleteTouchTime() = deleteTouchTime
        fun deleteRepeatTime() = deleteRepeatTime
        fun setDeleteRepeatTime(v: Long) { deleteRepeatTime = v }
        fun cursorTouchTime() = cursorTouchTime
        fun cursorRepeatTime() = cursorRepeatTime
        fun setCursorRepeatTime(v: Long) { cursorRepeatTime = v }
        fun holdTime() = holdTime
        fun lastInputCheckTime() = lastInputCheckTime
        fun setLastInputCheckTime(v: Long) { lastInputCheckTime = v }
        fun pendingText() = pendingText
        fun setPendingText(v: String?) { pendingText = v }
        fun isOtherInput() = isOtherInput
        fun setOtherInput(b: Boolean) { isOtherInput = b }
        fun keyRowRefreshTime() = keyRowRefreshTime
        fun setKeyRowRefreshTime(v: Long) { keyRowRefreshTime = v }
        fun callCheckTime() = callCheckTime
        fun setCallCheckTime(v: Long) { callCheckTime = v }
        fun callActive() = callActive
        fun setCallActive(b: Boolean) { callActive = b }
        fun callHandled() = callHandled
        fun setCallHandled(b: Boolean) { callHandled = b }
        fun ringActive() = ringActive
        fun setRingActive(b: Boolean) { ringActive = b }
        fun ringHandled() = ringHandled
        fun setRingHandled(b: Boolean) { ringHandled = b }
        fun savedKeySelected() = savedKeySelected
        fun setSavedKeySelected(b: Boolean) { savedKeySelected = b }
        fun savedOverlay() = savedOverlay
        fun setSavedOverlay(b: Boolean) { savedOverlay = b }
        fun requestedLockMode() = requestedLockMode
        fun lockMode() = lockMode
        fun setLockMode(v: Int) { lockMode = v }
        fun layoutCounter() = layoutCounter
        fun appliedLayoutCounter() = appliedLayoutCounter
        fun setAppliedLayoutCounter(v: Int) { appliedLayoutCounter = v }
        fun clickedButton() = clickedButton
        fun setClickedButton(v: Int) { clickedButton = v }
        fun handledButton() = handledButton
        fun setHandledButton(v: Int) { handledButton = v }
        fun clickedWidgetId() = clickedWidgetId
        fun setClickedWidgetId(v: Int) { clickedWidgetId = v }
        fun modeCounter() = modeCounter
        fun setModeCounter(v: Int) { modeCounter = v }
        fun appliedModeCounter() = appliedModeCounter
        fun setAppliedModeCounter(v: Int) { appliedModeCounter = v }
        fun pendingTapTime() = pendingTapTime
        fun setPendingTapTime(v: Long) { pendingTapTime = v }
        fun setTapCounter(v: Long) { tapCounter = v }
        fun setSecondTapTime(v: Long) { secondTapTime = v }
        fun lastEventTime() = lastEventTime
        fun setLastEventTime(v: Long) { lastEventTime = v }
        fun isShortDelay() = isShortDelay
        fun setShortDelay(b: Boolean) { isShortDelay = b }
        fun layoutShowTime() = layoutShowTime
        fun setLayoutShowTime(v: Long) { layoutShowTime = v }
        fun isDisplayHidden() = displayHidden
        fun setDisplayHidden(b: Boolean) { displayHidden = b }

        // views
        fun containerLayout() = containerLayout
        fun keyPanel() = keyPanel
        fun clockPanel() = clockPanel
        fun timeTextView() = timeTextView
        fun dateTextView() = dateTextView
    }
}
