/*
 * Single-method callback that hands a Toast to the implementer.
 */
package com.solvatro.alwayskeyboard;

import android.widget.Toast;

public interface ToastCallback {
    void applyToast(Toast toast);
}
