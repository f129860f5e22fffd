/*
 * Provides an activity that shows an empty full-screen frame, even over the lock screen, and keeps
 * its most recently created instance in a static field so other code can reach it through the
 * static getter.
 */
package com.solvatro.alwayskeyboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;

public final class CAlwaysclockFullscreenDummy extends Activity {
    @SuppressLint("StaticFieldLeak")
    private static FrameLayout fl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so that the static getter returns the newest activity
        // once creation starts.
        setAlwaysclockFullscreenDummyInstance(this);
        super.onCreate(savedInstanceState);
        // this makes window visible when screen is locked
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        // The empty FrameLayout is held statically and replaced on each onCreate.
        fl = new FrameLayout(this);
        setContentView(fl);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @SuppressLint("StaticFieldLeak")
    private static CAlwaysclockFullscreenDummy i;
    public static final CAlwaysclockFullscreenDummy getAlwaysclockFullscreenDummyInstance() { return i; }
    public static final void setAlwaysclockFullscreenDummyInstance(CAlwaysclockFullscreenDummy newI) { i = newI; }
}
