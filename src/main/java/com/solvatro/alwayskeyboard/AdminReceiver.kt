/*
 * Handles device admin broadcasts for the app. The companion builds the component name that
 * DevicePolicyManager uses to identify this receiver. When managed profile provisioning completes,
 * it names the profile and opens the alwayskeyboard activity in a new task. Every broadcast it
 * receives also increments the receive count kept by alwayskeyboard.
 */
package com.solvatro.alwayskeyboard

import android.annotation.SuppressLint
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

class AdminReceiver : DeviceAdminReceiver() {
    companion object {
        fun getComponentName(context: Context): ComponentName {
            // Built from the application context, so callers with any context get the same
            // component.
            return ComponentName(context.getApplicationContext(), AdminReceiver::class.java)
        }
    }

    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val component = getComponentName(context)
        // setProfileName is only called from API 21 up, so older devices skip naming the profile.
        if (Build.VERSION.SDK_INT >= 21)
            manager.setProfileName(component, "darprofile")

        // Launch the main activity
        val launchIntent = Intent(context, alwayskeyboard::class.java)
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(launchIntent)
    }

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    override fun onReceive(context: Context, intent: Intent) {
        // Hands the broadcast on to the admin callbacks, such as onProfileProvisioningComplete.
        super.onReceive(context, intent)
        val ks = alwayskeyboard
        // Counts every broadcast, admin callbacks included, after the superclass has dispatched
        // it.
        ks.setReceiveCount(ks.receiveCount() + 1)
    }
}
