/*
 * Dispatches app and system broadcasts to the static state of OnLock_Service, the alwayskeyboard
 * settings and ClockWidgetProvider. The custom hide action comes first: its extras decide, in
 * priority order, whether to start a timer, show, hide or toggle the keyboard, or store a lock
 * timeout, before the hide time is recorded and the keyboard mode reapplied. The action is then
 * matched again for shutdown, battery changes, screen off and screen on. The one instance field
 * throttles battery icon redraws.
 */
package com.solvatro.alwayskeyboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

public final class OnLock_BroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A null intent throws here, so every later getAction call works on a non-null intent.
        Intrinsics.checkNotNull(intent);

        if ("com.oksoft.hide".equals(intent.getAction())) {
            // Without extras the branch goes straight to recording the hide time and reapplying
            // the mode.
            if (intent.getExtras() != null) {
                Bundle extras = intent.getExtras();
                Intrinsics.checkNotNull(extras);
                // bRecentShow outranks every other extra: when true only the timer starts, and
                // even the hide time is not recorded.
                if (extras.getBoolean("bRecentShow", false)) {
                    OnLock_Service.Companion.startTimer();
                    return;
                }
                extras = intent.getExtras();
                Intrinsics.checkNotNull(extras);
                int nStatusHide = extras.getInt("nStatusHide", 0);
                // 0, also the default when absent, means not set, so control falls through to the
                // hide extra. Example: 1 shows, -1 flips the current visibility, and any other
                // nonzero value such as 2 hides.
                if (nStatusHide != 0) {
                    OnLock_Service.Companion companion = OnLock_Service.Companion;
                    // With no service context nothing is shown or hidden, yet the return still
                    // happens, so the hide time is not recorded.
                    if (companion.serviceContext() != null) {
                        Context cntx = companion.serviceContext();
                        Intrinsics.checkNotNull(cntx);
                        switch (nStatusHide) {
                            case -1: // toggle
                                companion.showKeyboard(cntx, !companion.isKeyboardVisible());
                                break;
                            case 1:
                                companion.showKeyboard(cntx, true);
                                break;
                            default:
                                companion.showKeyboard(cntx, false);
                                break;
                        }
                    }
                    return;
                }
                extras = intent.getExtras();
                Intrinsics.checkNotNull(extras);
                // Here -100 marks an absent extra, unlike nStatusHide where 0 does, so hide=0 is a
                // real request that reaches the default case and hides the keyboard.
                int nHide = extras.getInt("hide", -100);
                if (nHide != -100) {
                    OnLock_Service.Companion companion = OnLock_Service.Companion;
                    if (companion.serviceContext() != null) {
                        Context cntx = companion.serviceContext();
                        Intrinsics.checkNotNull(cntx);
                        switch (nHide) {
                            case -1: // toggle
                                companion.showKeyboard(cntx, !companion.isKeyboardVisible());
                                break;
                            case 1:
                                companion.showKeyboard(cntx, true);
                                break;
                            default:
                                companion.showKeyboard(cntx, false);
                                break;
                        }
                    }
                    return;
                }
                // Store the long-click hide value from the intent
                extras = intent.getExtras();
                Intrinsics.checkNotNull(extras);
                // Reached only when none of the three earlier extras acted; a missing
                // m_nLongclkHide stores 0.
                alwayskeyboard.Companion.settings().setLockTimeout(extras.getInt("m_nLongclkHide", 0));
            }
            // Both steps also run for the custom action when it has no extras.
            OnLock_Service.Companion.setLastHideTime(System.currentTimeMillis());
            OnLock_Service.Companion.applyKeyboardMode(alwayskeyboard.Companion.settings().getKeyboardMode(), false);
        }

        // The custom action reaches this switch too but matches no case, so it ends here.
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "android.intent.action.ACTION_SHUTDOWN":
                    alwayskeyboard.Companion companion = alwayskeyboard.Companion;
                    // Settings go to settings.xml in the app's private files directory.
                    String path = context.getFilesDir().toString();
                    Intrinsics.checkNotNullExpressionValue(path, "context.filesDir.toString()");
                    companion.saveSettings(path, "settings.xml", false);
                    break;
                case "android.intent.action.BATTERY_CHANGED": {
                    int level = intent.getIntExtra("level", 0);
                    OnLock_Service.Companion companion2 = OnLock_Service.Companion;
                    // The level defaults to 0 when absent and is compared as a long; the text is
                    // refreshed only when the value changed.
                    if (companion2.getBatteryLevel() != (long) level) {
                        companion2.setBatteryLevel(level);
                        companion2.updateBatteryText();
                    }
                    int status = intent.getIntExtra("status", -1);
                    // A full battery still on the charger counts as charging. A missing status (-1)
                    // counts as not charging.
                    boolean z = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
                    // A change in charging state also refreshes the text, so one broadcast that
                    // changes both level and charging refreshes it twice.
                    if (companion2.isCharging() != z) {
                        companion2.setCharging(z);
                        companion2.updateBatteryText();
                    }
                    int temperature = intent.getIntExtra("temperature", 0);
                    // The new temperature is always stored, but the icon is redrawn at most once
                    // per 5000 ms. Example: a change at T redraws, a change at T+3000 is stored
                    // without a redraw, and a change at T+6000 redraws.
                    if (companion2.getBatteryTemperature() != ((long) temperature)) {
                        companion2.setBatteryTemperature(temperature);
                        long currentTimeMillis = System.currentTimeMillis();
                        if (currentTimeMillis - this.lastTempUpdate > 5000) {
                            this.lastTempUpdate = currentTimeMillis;
                            companion2.updateBatteryIcon();
                        }
                    }
                    break;
                }
                case "android.intent.action.SCREEN_OFF":
                    // The screen-off flag is set and the widget clock disabled before
                    // handleScreenOff runs.
                    OnLock_Service.Companion.setScreenOff(true);
                    ClockWidgetProvider.Companion clockhelper = ClockWidgetProvider.Companion;
                    clockhelper.setClockEnabled(false);
                    OnLock_Service.Companion.handleScreenOff();
                    // The sensor step runs only when both the manager and the listener exist.
                    if (OnLock_Service.Companion.getSensorManager() != null && OnLock_Service.Companion.getSensorListener() != null) {
                        // stop sensor when the screen is off
                        SensorManager sensorManager = OnLock_Service.Companion.getSensorManager();
                        Intrinsics.checkNotNull(sensorManager);
                        sensorManager.unregisterListener(OnLock_Service.Companion.getSensorListener());
                    }
                    break;
                case "android.intent.action.SCREEN_ON":
                    ClockWidgetProvider.Companion clockhelperC = ClockWidgetProvider.Companion;
                    clockhelperC.setClockEnabled(true);
                    OnLock_Service.Companion.resetScreenState();
                    // The listener is unregistered before it is registered again, so repeated
                    // SCREEN_ON broadcasts never register it twice.
                    if (alwayskeyboard.Companion.settings().isAutoLock() && OnLock_Service.Companion.getSensorManager() != null) {
                        // The accelerometer is registered again only with auto-lock on, while
                        // screen-off removes it whatever the setting.
                        SensorManager sensorManagerA = OnLock_Service.Companion.getSensorManager();
                        Intrinsics.checkNotNull(sensorManagerA);
                        sensorManagerA.unregisterListener(OnLock_Service.Companion.getSensorListener());
                        SensorManager sensorManagerB = OnLock_Service.Companion.getSensorManager();
                        Intrinsics.checkNotNull(sensorManagerB);
                        SensorEventListener p = OnLock_Service.Companion.getSensorListener();
                        SensorManager p2 = OnLock_Service.Companion.getSensorManager();
                        Intrinsics.checkNotNull(p2);
                        sensorManagerB.registerListener(p, p2.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
                    }
                    // When the keyboard type and layout settings differ, the widget is flagged for
                    // refresh and the service is reset with -2; a missing service context skips
                    // both.
                    if (alwayskeyboard.Companion.settings().getKeyboardType() != alwayskeyboard.Companion.settings().getKeyboardLayout()
                            && OnLock_Service.Companion.serviceContext() != null) {
                        clockhelperC.setWidgetRefresh(true);
                        Context cntx = OnLock_Service.Companion.serviceContext();
                        Intrinsics.checkNotNull(cntx);
                        OnLock_Service.Companion.resetService(cntx, -2);
                    }
                    break;
            }
        }
    }

    /**
     * Time in ms of the last battery icon redraw. It starts at 0, so the first temperature change
     * always redraws, and it lives only as long as this receiver instance.
     */
    private long lastTempUpdate;
}
