/*
 * Receives broadcasts but does nothing with them: onReceive only rejects a null context and
 * ignores the intent.
 */
package com.solvatro.alwayskeyboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
    }
}
