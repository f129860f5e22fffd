/*
 * Draws the home-screen clock widgets and turns their button taps into state held by
 * OnLock_Service. onUpdate and refreshWidget both go through updateWidget, which first sets the
 * shared calendar to the current time. It then has updateWidgets build one RemoteViews for each
 * placed widget, with the time and date formatted from that calendar. Each button carries a
 * broadcast PendingIntent back to this same provider, and onReceive writes the widget id and
 * button number into OnLock_Service, where they stay until clearClick or another tap replaces
 * them. The companion's flags are plain shared state, and every draw clears two of them.
 */
package com.solvatro.alwayskeyboard

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import java.util.Calendar

/**
 * Home-screen clock: time and date from OnLock_Service's calendar, and two buttons, "Open"
 * (button 2) and "Keyboard" (button 4). A click is recorded in OnLock_Service; KeyRefreshTask acts
 * on it.
 */
class ClockWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The ids the system passes are not read here: updateWidgets asks the AppWidgetManager for
        // every placed widget of this provider itself.
        updateWidget(context, true)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super keeps the standard widget dispatch, so update broadcasts still reach onUpdate;
        // only the private CLICK action is handled below.
        super.onReceive(context, intent)
        if (intent.action == CLICK) {
            // A missing extra reads as 0 for both values, and button 0 is the same value
            // clearClick writes to mean no click.
            OnLock_Service.setClickedWidgetId(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
            OnLock_Service.setClickedButton(intent.getIntExtra("button", 0))
        }
    }

    companion object {
        /**
         * Action of the broadcasts built by click; they name this class explicitly, so only this
         * provider receives them.
         */
        private const val CLICK = "com.solvatro.alwayskeyboard.WIDGET_CLICK"

        /**
         * clockEnabled starts true and the two refresh flags start false; updateWidgets sets both
         * refresh flags back to false after each draw.
         */
        private var clockEnabled = true
        private var widgetRefresh = false
        private var needsRefresh = false

        fun isClockEnabled() = clockEnabled
        fun setClockEnabled(b: Boolean) { clockEnabled = b }
        fun widgetRefresh() = widgetRefresh
        fun setWidgetRefresh(b: Boolean) { widgetRefresh = b }
        fun needsRefresh() = needsRefresh
        fun setNeedsRefresh(b: Boolean) { needsRefresh = b }

        /** Draws every placed widget now. */
        fun updateWidget(ctx: Context, force: Boolean) {
            // The calendar is shared with OnLock_Service, so this also moves the time that the
            // service's own format calls show until something sets it again.
            OnLock_Service.calendar().timeInMillis = System.currentTimeMillis()
            updateWidgets(ctx, AppWidgetManager.getInstance(ctx))
        }

        fun refreshWidget(ctx: Context) = updateWidget(ctx, true)

        fun updateWidgets(ctx: Context?, manager: AppWidgetManager) {
            val context = ctx ?: return
            // With no widget placed the loop does nothing, but the second and the flags below are
            // still reset.
            for (id in manager.getAppWidgetIds(ComponentName(context, ClockWidgetProvider::class.java))) {
                val views = RemoteViews(context.packageName, R.layout.widget_clock)
                views.setTextViewText(R.id.widget_time, OnLock_Service.format("HH:mm"))
                views.setTextViewText(R.id.widget_date, OnLock_Service.format("EEE d MMM"))
                views.setOnClickPendingIntent(R.id.widget_open, click(context, id, 2))
                views.setOnClickPendingIntent(R.id.widget_keyboard, click(context, id, 4))
                manager.updateAppWidget(id, views)
            }
            // Records the second of the time just drawn, taken from the calendar as set before the
            // loop, not from the clock after drawing.
            OnLock_Service.setLastSecond(OnLock_Service.calendar()[Calendar.SECOND])
            widgetRefresh = false
            needsRefresh = false
        }

        private fun click(ctx: Context, id: Int, button: Int): PendingIntent {
            val intent = Intent(ctx, ClockWidgetProvider::class.java).setAction(CLICK)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("button", button)
            // The request code keeps each intent apart, because extras do not make PendingIntents
            // distinct: widget 7 gets 72 for Open and 74 for Keyboard, so FLAG_UPDATE_CURRENT
            // refreshes only that intent's extras.
            return PendingIntent.getBroadcast(ctx, id * 10 + button, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        /** The clicked button back to none. */
        fun clearClick(ctx: Context) {
            OnLock_Service.setClickedButton(0)
        }
    }
}
