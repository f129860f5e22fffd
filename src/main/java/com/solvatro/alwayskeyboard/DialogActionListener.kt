/*
 * Responds to OnLock_Service dialog callbacks: on hide in pick mode it either sends a hide
 * broadcast through the running service (widget enabled) or restores the keyboard directly.
 */
package com.solvatro.alwayskeyboard

class DialogActionListener : OnLock_Service.Callback {
    override fun onShow() {
    }

    override fun onHide() {
        val ks = alwayskeyboard
        if (ks.settings().pickMode()) {
            if (ks.settings().widgetEnabled()) {
                if (OnLock_Service.serviceContext() != null) {
                    OnLock_Service.sendHideBroadcast(
                            OnLock_Service.serviceContext()!!, true, 0)
                }
            } else {
                OnLock_Service.restoreKeyboard()
            }
        }
    }
}
