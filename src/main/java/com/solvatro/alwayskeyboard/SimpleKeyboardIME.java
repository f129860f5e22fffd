package com.solvatro.alwayskeyboard;

import android.inputmethodservice.InputMethodService;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * Input method with an invisible input view; its companion sends key presses
 * to the current input connection.
 */
public final class SimpleKeyboardIME extends InputMethodService {
    /**
     * Static so the companion can reach it. It is replaced on every onStartInput and is null until
     * input first starts.
     */
    private static InputConnection inputConnection;

    @Override
    public View onCreateInputView() {
        // A zero-size, GONE view means the IME takes no screen space while it is active.
        View view = new View(this);
        view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        view.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onStartInput(final EditorInfo attribute, final boolean restarting) {
        super.onStartInput(attribute, restarting);
        inputConnection = getCurrentInputConnection();
    }

    public static final Companion Companion = new Companion();

    public static final InputConnection getInputConnection() {
        return inputConnection;
    }

    public static final class Companion {
        private Companion() {
        }

        public final InputConnection currentConnection() {
            return getInputConnection();
        }

        /**
         * Sends a single Key (down/up) event to this IME's current input Connection.
         */
        public final void sendKeyPress(final int keyEventCode) {
            int androidMetaState = 0;
            // Shift is applied only when it is active and not suppressed; suppression always wins.
            if (!OnLock_Service.Companion.isShiftSuppressed() && OnLock_Service.Companion.isShiftActive()) {
                androidMetaState = KeyEvent.META_SHIFT_LEFT_ON;
            }
            // Both events carry the same meta state, so the whole press is seen as shifted.
            final KeyEvent keyPressDown = new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, keyEventCode, 0, androidMetaState);
            final KeyEvent keyPressUp = new KeyEvent(0L, 0L, KeyEvent.ACTION_UP, keyEventCode, 0, androidMetaState);
            // If input has not started yet, nothing is sent.
            InputConnection connection = currentConnection();
            if (connection != null) {
                connection.sendKeyEvent(keyPressDown);
                connection.sendKeyEvent(keyPressUp);
                // Ctrl meta states are cleared after each press so they do not carry into the next
                // key.
                connection.clearMetaKeyStates(KeyEvent.META_CTRL_MASK);
            }
        }
    }
}
