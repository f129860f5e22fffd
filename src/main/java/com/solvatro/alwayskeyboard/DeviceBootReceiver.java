/*
 * Reacts to the boot-completed and quick-boot power-on broadcasts by rebuilding the shortcut list
 * and restoring the lock service and clock widget from saved settings.
 */
package com.solvatro.alwayskeyboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A null intent throws here, before its action is read.
        Intrinsics.checkNotNull(intent);
        if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.BOOT_COMPLETED")
                || Intrinsics.areEqual(intent.getAction(), "android.intent.action.QUICKBOOT_POWERON")) {
            alwayskeyboard.Companion companion = alwayskeyboard.Companion;
            // Shortcuts are rebuilt on every boot, before the service check, whatever the saved
            // service state.
            companion.updateShortcutList(context);
            // If the service was running, it is re-enabled silently and the widget is updated;
            // otherwise the widget is only refreshed.
            if (companion.settings().isServiceRunning()) {
                OnLock_Service.Companion.setEnabledSilently(true);
                ClockWidgetProvider.Companion.updateWidget(context, true);
            } else {
                ClockWidgetProvider.Companion.refreshWidget(context);
            }
        }
    }
}
