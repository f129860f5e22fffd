/*
 * Runs one pass of periodic housekeeping and then reposts itself on the service's main handler
 * every 200 ms. Each pass compares values OnLock_Service has been asked for with the values last
 * applied. Where permission allows, it reopens the alwayskeyboard activity and records the new
 * value. It also drives delete and cursor key repeat, input-based mode switching, call and ring
 * handling, widget button actions, idle timeouts, and clock and widget refresh. With no service
 * context the pass does nothing. Early returns only end the pass, because the repost sits in
 * finally.
 */
package com.solvatro.alwayskeyboard

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.view.View
import java.util.Calendar

/**
 * One instance reposts itself, so a single start keeps it running for as long as mainHandler()
 * returns non-null.
 */
class KeyRefreshTask : Runnable {
    @SuppressLint("NewApi")
    override fun run() {
        // The finally block posts the next pass even when a branch returns early or throws. An
        // exception still propagates after the repost.
        try {
            val service = OnLock_Service
            if (service.serviceContext() != null) {
                service.updateMusicLabel()

                // highlightTime is a start timestamp, with 0 meaning no highlight. For example, if
                // it is set at t=10000, a pass at t=13200 clears both backgrounds, while a pass at
                // t=12800 leaves them.
                if (service.highlightTime() != 0L) {
                    if (System.currentTimeMillis() - service.highlightTime() > 3000) {
                        service.setHighlightTime(0)
                        OnLock_Service.timeTextView()?.setBackgroundColor(Color.TRANSPARENT)
                        OnLock_Service.dateTextView()?.setBackgroundColor(Color.TRANSPARENT)
                    }
                }

                /*設定值改變且已取得權限時,重新開啟主畫面並記錄已套用的值*/
                if (service.appliedKeyboardType() != service.keyboardType()) {
                    // From API 23 the activity is only reopened once overlay permission is
                    // granted. Until then the applied value stays stale, so every pass tries
                    // again. Below API 23 the value is just recorded, without opening anything.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (Settings.canDrawOverlays(service.serviceContext()!!)) {
                            val intent = Intent().apply {
                                setClass(service.serviceContext()!!, alwayskeyboard::class.java)
                                // NEW_TASK is required to start an activity from a non-activity
                                // context. SINGLE_TOP with CLEAR_TOP reuses an existing instance
                                // of the activity instead of stacking a new one.
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            }
                            service.serviceContext()!!.startActivity(intent)
                            service.setAppliedKeyboardType(service.keyboardType())
                        }
                    } else {
                        service.setAppliedKeyboardType(service.keyboardType())
                    }
                }
                // Offset follows the same pattern as the keyboard type, with the API 23+ gate
                // being alwayskeyboard.canApplyOffset.
                if (service.appliedOffset() != service.offset()) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (alwayskeyboard.canApplyOffset(service.serviceContext()!!)) {
                            val intent = Intent().apply {
                                setClass(service.serviceContext()!!, alwayskeyboard::class.java)
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            }
                            service.serviceContext()!!.startActivity(intent)
                            service.setAppliedOffset(service.offset())
                        }
                    } else {
                        service.setAppliedOffset(service.offset())
                    }
                }
                // Text color follows the same pattern, with the API 23+ gate being
                // alwayskeyboard.canApplyTextColor.
                if (service.appliedTextColor() != service.textColor()) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (alwayskeyboard.canApplyTextColor(service.serviceContext()!!)) {
                            val intent = Intent().apply {
                                setClass(service.serviceContext()!!, alwayskeyboard::class.java)
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            }
                            service.serviceContext()!!.startActivity(intent)
                            service.setAppliedTextColor(service.textColor())
                        }
                    } else {
                        service.setAppliedTextColor(service.textColor())
                    }
                }
                /*鈴聲模式改變設定*/
                if (service.appliedRingerMode() != service.ringerMode()) {
                    // From API 23 a ringer mode change waits for notification policy access.
                    // Without that access it stays pending and is retried on each pass.
                    val notificationManager = service.serviceContext()!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (notificationManager.isNotificationPolicyAccessGranted) {
                            val intent = Intent().apply {
                                setClass(service.serviceContext()!!, alwayskeyboard::class.java)
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            }
                            service.serviceContext()!!.startActivity(intent)
                            service.setAppliedRingerMode(service.ringerMode())
                        }
                    } else {
                        service.setAppliedRingerMode(service.ringerMode())
                    }
                }
                // flagA is true while the touch slop change cannot be applied yet. From API 28 it
                // depends only on canApplyTouchSlop. Below API 28 the admin receiver must be
                // active, and on API 21 to 27 canApplyTouchSlop must also hold. Below API 21 an
                // active admin is enough.
                if (service.appliedTouchSlop() != service.touchSlop()) {
                    var flagA = true
                    if (Build.VERSION.SDK_INT >= 28) {
                        flagA = !alwayskeyboard.canApplyTouchSlop(service.serviceContext()!!)
                    } else {
                        val adminComponent = ComponentName(service.serviceContext()!!, AdminReceiver::class.java)
                        val policyManager = service.serviceContext()!!.getSystemService(Context.DEVICE_POLICY_SERVICE) as
                                DevicePolicyManager
                        flagA = !policyManager.isAdminActive(adminComponent)
                        // This branch already excludes API 28 and up, so this check only runs on
                        // API 21 through 27, and only when the admin is active.
                        if (Build.VERSION.SDK_INT >= 21) {
                            if (!flagA) flagA = !alwayskeyboard.canApplyTouchSlop(service.serviceContext()!!)
                        }
                    }
                    if (!flagA) {
                        val intent = Intent().apply {
                            setClass(service.serviceContext()!!, alwayskeyboard::class.java)
                            // Of the reopen intents in this pass, only the touch slop one carries
                            // the bOn extra.
                            putExtra("bOn", true)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        }
                        service.serviceContext()!!.startActivity(intent)
                        service.setAppliedTouchSlop(service.touchSlop())
                    }
                }
                // Delete key auto-repeat: deleteRepeatTime is the time of the last repeat, and
                // deleteTouchTime is when the key was pressed. A character is deleted when more
                // than 500 ms have passed since the last repeat, the screen is on, and the key has
                // been down over 100 ms. With passes 200 ms apart, this lands roughly every third
                // pass.
                if (service.deleteRepeatTime() != 0L) {
                    if (System.currentTimeMillis() - service.deleteRepeatTime() > 500) {
                        if (OnLock_Service.isScreenOn()) {
                            if (service.deleteTouchTime() != 0L) {
                                if (System.currentTimeMillis() - service.deleteTouchTime() > 100) {
                                    service.deleteCharacter()
                                    service.setDeleteRepeatTime(System.currentTimeMillis())
                                }
                            }
                        }
                    }
                }
                // Cursor key auto-repeat uses the same timing as delete: more than 500 ms since
                // the last move, screen on, and held over 100 ms.
                if (service.cursorRepeatTime() != 0L) {
                    if (System.currentTimeMillis() - service.cursorRepeatTime() > 500) {
                        if (OnLock_Service.isScreenOn()) {
                            if (service.cursorTouchTime() != 0L) {
                                if (System.currentTimeMillis() - service.cursorTouchTime() > 100) {
                                    service.moveCursor()
                                    service.setCursorRepeatTime(System.currentTimeMillis())
                                }
                            }
                        }
                    }
                }
                // The keyboard is refreshed on every pass, whatever the checks above decided.
                service.refreshKeyboard()
                /*自動模式資料執行*/
                val ks = alwayskeyboard
                if (ks.settings().autoMode() || ks.settings().secondaryMode()) {
                    /*每0.2秒最多檢查一次*/
                    if (System.currentTimeMillis() - service.lastInputCheckTime() > 200) {
                        service.setLastInputCheckTime(System.currentTimeMillis())
                        val currentInput = ks.currentInput(service.serviceContext()!!)
                        if (currentInput != null) {
                            // Only a changed input is processed. pendingText keeps the last seen
                            // value, so repeated polls of the same input do nothing. A null input
                            // also leaves every state untouched.
                            if (service.pendingText() != currentInput) {
                                service.setPendingText(currentInput)
                                // In auto mode isOtherInput records whether the input differs from
                                // the target. The mode counter is bumped only on a transition between the
                                // two states.
                                if (ks.settings().autoMode()) {
                                    if (ks.targetInput(service.serviceContext()!!) == currentInput) {
                                        if (service.isOtherInput()) {
                                            service.setOtherInput(false)
                                            service.setModeCounter(service.modeCounter() + 1)
                                        }
                                    } else if (!service.isOtherInput()) {
                                        service.setOtherInput(true)
                                        service.setModeCounter(service.modeCounter() + 1)
                                    }
                                }else if (ks.settings().secondaryMode()) {
                                    var flagA = false
                                    // Secondary mode: keySelected is cleared when pendingText,
                                    // just set to currentInput, equals any keyList entry, and set
                                    // otherwise. onKeySelectionChanged fires only when the flag
                                    // actually flips. With an empty keyList the range 0..-1 is
                                    // empty, so nothing matches and keySelected becomes true.
                                    for (i in 0 .. (ks.settings().keyList().size - 1)) {
                                        if (alwayskeyboard.settings().keyList()[i] ==
                                                OnLock_Service.pendingText()) {
                                            flagA = true
                                            break
                                        }
                                    }
                                    if (flagA) {
                                        if (ks.settings().keySelected()) {
                                            ks.settings().setKeySelected(false)
                                            OnLock_Service.onKeySelectionChanged()
                                        }
                                    } else {
                                        if (!ks.settings().keySelected()) {
                                            ks.settings().setKeySelected(true)
                                            OnLock_Service.onKeySelectionChanged()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // keyRowRefreshTime schedules a one-shot refresh more than 2000 ms later. It is
                // reset to 0 first, so it fires once. The rows and the two keys are only refreshed
                // while keySelected holds.
                if (service.keyRowRefreshTime() != 0L) {
                    if(System.currentTimeMillis() - service.keyRowRefreshTime() > 2000) {
                        service.setKeyRowRefreshTime(0)
                        if (ks.settings().keySelected()) {
                            service.refreshKeyRows(service.serviceContext()!!, false)
                            service.keyPanel()!!.refreshKey(0, -1)
                            service.keyPanel()!!.refreshKey(43, -1)
                        }
                    }
                }
                // Timed mode checks call and ring state at most once per second, timed by
                // callCheckTime.
                if (ks.settings().timedMode()) {
                    if (System.currentTimeMillis() - service.callCheckTime() > 1000) {
                        service.setCallCheckTime(System.currentTimeMillis())
                        if (!service.callActive()) {
                            // When a call starts, the current keySelected and overlayOn are saved,
                            // keySelected is forced off and overlayOn forced on. The mode counter
                            // is then bumped so the clock gets redrawn.
                            if (service.isInCall(service.serviceContext()!!)) {
                                service.setCallActive(true)
                                // callHandled is set together with callActive, and the end-of-call
                                // branch below only acts while it holds.
                                service.setCallHandled(true)
                                // A ring answered as this call keeps the values saved when it began.
                                if (!service.ringActive()) service.setSavedKeySelected(ks.settings().keySelected())
                                if (ks.settings().keySelected()) {
                                    ks.settings().setKeySelected(false)
                                    OnLock_Service.onKeySelectionChanged()
                                }
                                if (!service.ringActive()) service.setSavedOverlay(ks.settings().overlayOn())
                                if (!ks.settings().overlayOn()) {
                                    ks.settings().setOverlayOn(true)
                                }
                                service.setModeCounter(service.modeCounter() + 1)
                            }
                        } else {
                            // When the call ends, keySelected and overlayOn return to their saved
                            // values. A change is only notified if keySelected actually differs,
                            // and the counter is bumped again to redraw.
                            if (service.callHandled()) {
                                if (!service.isInCall(service.serviceContext()!!)) {
                                    service.setCallActive(false)
                                    service.setCallHandled(false)
                                    if (ks.settings().keySelected() != service.savedKeySelected()) {
                                        ks.settings().setKeySelected(service.savedKeySelected())
                                        OnLock_Service.onKeySelectionChanged()
                                    }
                                    if (ks.settings().overlayOn() != service.savedOverlay()) {
                                        ks.settings().setOverlayOn(service.savedOverlay())
                                    }
                                    service.setModeCounter(service.modeCounter() + 1)
                                }
                            }
                        }
                        // Ringing follows the same save, force and restore cycle, using the same
                        // saved fields as a call. A ring that ends in a call leaves the restore to it.
                        if (!service.ringActive()) {
                            if (service.isRinging(service.serviceContext()!!)) {
                                service.setRingActive(true)
                                service.setRingHandled(true)
                                service.setSavedKeySelected(ks.settings().keySelected())
                                if (ks.settings().keySelected()) {
                                    ks.settings().setKeySelected(false)
                                    OnLock_Service.onKeySelectionChanged()
                                }
                                service.setSavedOverlay(ks.settings().overlayOn())
                                if (!ks.settings().overlayOn()) {
                                    ks.settings().setOverlayOn(true)
                                }
                                service.setModeCounter(service.modeCounter() + 1)
                            }
                        } else {
                            if (service.ringHandled()) {
                                if (!service.isRinging(service.serviceContext()!!)) {
                                    service.setRingActive(false)
                                    service.setRingHandled(false)
                                    if (!service.callActive() && ks.settings().keySelected() != service.savedKeySelected()) {
                                        ks.settings().setKeySelected(service.savedKeySelected())
                                        OnLock_Service.onKeySelectionChanged()
                                    }
                                    if (!service.callActive() && ks.settings().overlayOn() != service.savedOverlay()) {
                                        ks.settings().setOverlayOn(service.savedOverlay())
                                    }
                                    service.setModeCounter(service.modeCounter() + 1)
                                }
                            }
                        }
                    }
                }
                // A new requested lock mode becomes the lock state. Keyboard text is cleared,
                // widgets are flagged for refresh, and the service is reset.
                if (service.lockMode() != service.requestedLockMode()) {
                    service.setLockMode(service.requestedLockMode())
                    service.clearKeyboardText()
                    ClockWidgetProvider.setNeedsRefresh(true)

                    service.resetService(service.serviceContext()!!, -2)
                }
                // layoutCounter works as a change token: the layout is rebuilt once per change.
                if (service.appliedLayoutCounter() != service.layoutCounter()) {
                    service.setAppliedLayoutCounter(service.layoutCounter())
                    service.updateLayout(service.serviceContext()!!, false)
                }
                // The button action runs once per change. 0 clears the click, 2 opens the main
                // activity with the widget ids, 4 toggles the keyboard, and any other value only
                // records the new button.
                if (service.handledButton() != service.clickedButton()) {
                    // handledButton is updated before the action runs, so each click acts once
                    // even though clickedButton keeps its value across passes.
                    service.setHandledButton(service.clickedButton())
                    when (service.handledButton()) {
                        0 -> ClockWidgetProvider.clearClick(service.serviceContext()!!)
                        2 -> {
                            /*按鈕2啟動*/
                            val appWidgetId = service.clickedWidgetId()

                            val intent = Intent().apply {
                                setClass(service.serviceContext()!!, alwayskeyboard::class.java)
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                putExtra("Uniqid", "ClickWidget")
                                putExtra(
                                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                                        appWidgetId
                                )
                                // appWidgetIds lists every placed ClockWidgetProvider instance, so
                                // the activity receives all of them along with the clicked id.
                                putExtra("appWidgetIds",
                                        AppWidgetManager.getInstance(service.serviceContext()!!)
                                                .getAppWidgetIds(ComponentName(service.serviceContext()!!, ClockWidgetProvider::class.java)))
                                putExtra("bButton", true)
                            }
                            service.serviceContext()!!.startActivity(intent)
                            ClockWidgetProvider.clearClick(service.serviceContext()!!)
                        }
                        4 -> {
                            service.showKeyboard(service.serviceContext()!!, !service.isKeyboardVisible())
                            // Cleared like button 2, so the next click toggles again.
                            ClockWidgetProvider.clearClick(service.serviceContext()!!)
                        }
                    }
                }
                // The clock is redrawn whenever the mode counter changes.
                if (OnLock_Service.appliedModeCounter() != service.modeCounter()) {
                    // The counter is recorded before redrawing, so each counter change causes
                    // exactly one redraw, however many bumps happened in between.
                    OnLock_Service.setAppliedModeCounter(service.modeCounter())
                    service.showClock(ks.settings().overlayOn(), false)
                }

                // pendingTapTime holds the timestamp of an unresolved tap, with 0 and -1 both
                // meaning none. A tap is acted on only after it has been pending over 500 ms while
                // the screen is on.
                if (OnLock_Service.pendingTapTime() != 0L && OnLock_Service.pendingTapTime() != -1L) {
                    if (OnLock_Service.isScreenOn()) {
                        if (System.currentTimeMillis() - OnLock_Service.pendingTapTime() > 500) {
                            // The condition reduces to: keySelected is off, or idleSeconds is
                            // positive. Otherwise the tap stays pending and is checked again on
                            // each pass.
                            if (!ks.settings().keySelected() ||
                                    (ks.settings().keySelected() && ks.settings().idleSeconds() > 0)) {
                                OnLock_Service.setPendingTapTime(0L)
                                // With clickMode on and no key selected, the tap goes straight to
                                // handleTap. Otherwise a positive idleSeconds restarts the idle
                                // display: by broadcast when the widget is enabled, or else by
                                // stamping lastEventTime and redrawing the clock.
                                if (ks.settings().clickMode() && !ks.settings().keySelected()) {
                                    service.handleTap(true)
                                } else {
                                    if (ks.settings().idleSeconds() > 0) {
                                        if (ks.settings().widgetEnabled()) {
                                            if (service.serviceContext() != null) {
                                                service.sendHideBroadcast(service.serviceContext()!!, false, 0)
                                            }
                                        } else {
                                            service.setLastEventTime(System.currentTimeMillis())
                                            service.showClock(ks.settings().overlayOn(), false)
                                        }
                                    }
                                }
                                if (service.serviceContext() != null) {
                                    service.refreshDisplay()
                                }
                                // Tap tracking is reset only after a tap has been consumed, so the
                                // next tap starts a fresh sequence.
                                OnLock_Service.setTapCounter(-1L)
                                OnLock_Service.setSecondTapTime(0L)
                            }
                        }
                    }
                }

                // Idle timeout, checked only while holdTime is 0 and lastEventTime is set. The
                // short delay ends after 2000 ms, and the normal one after idleSeconds times 1000
                // ms; for example, idleSeconds 5 gives 5000 ms, and 0 expires on the first check.
                // Either way both panels go back to page 0 and the clock is redrawn.
                if (service.holdTime() == 0L) {
                    if (service.lastEventTime() != 0L) {
                        if (service.isShortDelay()) {
                            if (System.currentTimeMillis() - service.lastEventTime() >= 2000) {
                                // Clearing lastEventTime stops the timeout from firing again until
                                // a new event sets it.
                                service.setLastEventTime(0L)
                                service.setShortDelay(false)
                                if (service.keyPanel() != null) {
                                    service.keyPanel()!!.selectPage(0)
                                }
                                if (OnLock_Service.clockPanel() != null) {
                                    OnLock_Service.clockPanel()!!.selectPage(0)
                                }
                                service.showClock(ks.settings().overlayOn(), false)
                            }
                        } else {
                            if (System.currentTimeMillis() - service.lastEventTime() >=
                                    ks.settings().idleSeconds() * 1000) {
                                service.setLastEventTime(0L)
                                if (service.keyPanel() != null) {
                                    service.keyPanel()!!.selectPage(0)
                                }
                                if (OnLock_Service.clockPanel() != null) {
                                    OnLock_Service.clockPanel()!!.selectPage(0)
                                }
                                service.showClock(ks.settings().overlayOn(), false)
                            }
                        }
                    }
                }
                // layoutShowTime delays showing the container by more than 500 ms, and only while
                // the overlay is off. It is cleared first, so this runs once per request.
                if (service.layoutShowTime() != 0L) {
                    if (System.currentTimeMillis() - service.layoutShowTime() > 500) {
                        service.setLayoutShowTime(0L)
                        if (!ks.settings().overlayOn()) {
                            if (service.containerLayout() != null) {
                                service.containerLayout()!!.visibility = View.VISIBLE
                            }
                        }
                    }
                }
                if (service.isDisplayHidden()) {
                    service.setDisplayHidden(false)
                }
                /*鐘表數字執行*/
                if (service.isPageVisible()) {
                    service.refreshClockState()

                    // In idle or locked mode, touchTimeValue is refreshed to the current time at
                    // most once a second. Otherwise it is held at 0. The widget checks below treat
                    // a nonzero value as a reason to update.
                    if (ks.settings().idleMode() || ks.settings().lockedMode()) {
                        if (System.currentTimeMillis() - OnLock_Service.touchTimeValue() > 1000) {
                            OnLock_Service.setTouchTimeValue(System.currentTimeMillis())
                        }
                    } else {
                        OnLock_Service.setTouchTimeValue(0L)
                    }
                    // All fields come from one calendar snapshot, so they agree. Calendar.HOUR is
                    // the 12-hour field, 0 to 11, so it changes at every hour boundary, including
                    // noon and midnight.
                    service.setStartMillis(System.currentTimeMillis())
                    service.calendar().setTimeInMillis(service.startMillis())
                    val hour = service.calendar()[Calendar.HOUR]
                    val dayOfWeek = service.calendar()[Calendar.DAY_OF_WEEK]
                    val date = service.calendar()[Calendar.DATE]
                    val minute = service.calendar()[Calendar.MINUTE]
                    val second = service.calendar()[Calendar.SECOND]

                    // flagA marks a day change and flagB a minute change in this pass. hourChanged
                    // can only be set inside a minute change.
                    var flagA = false
                    var flagB = false
                    var hourChanged = false
                    // A day counts as changed when either the date or the weekday differs from the
                    // last seen value. Both are stored before the date texts are rebuilt.
                    if ((service.lastDate() != date) || (OnLock_Service.dayOfWeek() != dayOfWeek)) {
                        flagA = true
                        service.setLastDate(date)
                        OnLock_Service.setDayOfWeek(dayOfWeek)

                        service.refreshDateText()
                        service.updateWeekText(service.serviceContext())
                        service.updateDayText(service.serviceContext())
                        service.updateDateText()
                    }
                    if (minute != service.lastMinute()) {
                        flagB = true
                        service.setLastMinute(minute)
                        // With a positive gapCount, the keyboard is hidden at every minute change.
                        if (ks.settings().gapCount() > 0) {
                            OnLock_Service.hideKeyboard(service.serviceContext()!!, false)
                        }

                        // The hour is only compared when the minute changes, which is the first
                        // pass where a new hour can appear. The service is then reset the same way
                        // as on a lock mode change.
                        if (hour != OnLock_Service.lastHour()) {
                            hourChanged = true
                            OnLock_Service.setLastHour(hour)
                            service.setHourReset(true)

                            service.resetService(service.serviceContext()!!, -2)
                        }
                    }
                    // The seconds text is redrawn once per new second, even though passes run
                    // about five times a second.
                    if (second != service.shownSecond()) {
                        service.setShownSecond(second)

                        service.updateSecondsText()
                    }

                    // Widgets are only considered when countdownSeconds is positive.
                    if (ks.settings().countdownSeconds() > 0) {
                        /*日期與分鐘都未改變時,只在小工具需要時才更新*/
                        if (!flagA && !flagB) {
                            // With the overlay off, the pass ends unless the clock widget is
                            // enabled or a widget refresh is due. With it on, only a due widget
                            // refresh keeps the pass going.
                            if (!ks.settings().overlayOn()) {
                                if (!ClockWidgetProvider.isClockEnabled() &&
                                        !ClockWidgetProvider.widgetRefresh()) {
                                    return
                                }
                            } else {
                                if (!ClockWidgetProvider.widgetRefresh()) {
                                    return
                                }
                            }
                        }
                        // A nonzero widgetIndex returns here and never reaches the widgetRefresh and
                        // needsRefresh handling. With isClockEnabled, widgets update every pass, or in
                        // fast mode only on a new second or a touch. Without it they update only
                        // on a minute change.
                        if (ks.settings().widgetIndex() != 0) {
                            if (ClockWidgetProvider.isClockEnabled()) {
                                if (ks.settings().fastMode()) {
                                    // Fast mode limits updates to passes where the calendar second
                                    // differs from lastSecond, or where a touch time is set.
                                    if (service.calendar()
                                                    .get(Calendar.SECOND) != OnLock_Service.lastSecond() ||
                                            OnLock_Service.touchTimeValue() != 0L) {
                                        ClockWidgetProvider.updateWidgets(
                                                service.serviceContext(),
                                                AppWidgetManager.getInstance(service.serviceContext())
                                        )
                                    }
                                } else {
                                    ClockWidgetProvider.updateWidgets(
                                            service.serviceContext(),
                                            AppWidgetManager.getInstance(service.serviceContext())
                                    )
                                }
                            } else {
                                if (flagB) {
                                    ClockWidgetProvider.updateWidgets(
                                            service.serviceContext(),
                                            AppWidgetManager.getInstance(service.serviceContext())
                                    )
                                }
                            }
                            return
                        }
                        // widgetRefresh updates on a new second or while touchTimeValue is set.
                        if (ClockWidgetProvider.widgetRefresh()) {
                            if (service.calendar()
                                            .get(Calendar.SECOND) != OnLock_Service.lastSecond() ||
                                    OnLock_Service.touchTimeValue() != 0L) {
                                ClockWidgetProvider.updateWidgets(
                                        service.serviceContext(),
                                        AppWidgetManager.getInstance(service.serviceContext())
                                )
                            }
                        } else if (ClockWidgetProvider.needsRefresh()) {
                            // needsRefresh with no minute change and no touch updates only on a day
                            // change. A minute change or touch always updates.
                            if (!flagB && OnLock_Service.touchTimeValue() == 0L) {
                                if (flagA || hourChanged ||
                                        OnLock_Service.touchTimeValue() != 0L) {
                                    ClockWidgetProvider.updateWidgets(
                                            service.serviceContext(),
                                            AppWidgetManager.getInstance(service.serviceContext())
                                    )
                                }
                            } else {
                                ClockWidgetProvider.updateWidgets(
                                        service.serviceContext(),
                                        AppWidgetManager.getInstance(service.serviceContext())
                                )
                            }
                        } else {
                            // Without widgetRefresh or needsRefresh, widgets update on a day
                            // change, a new hour, or while a touch time is set. A plain minute
                            // change does not update them.
                            if (flagA || hourChanged ||
                                    OnLock_Service.touchTimeValue() != 0L) {
                                ClockWidgetProvider.updateWidgets(
                                        service.serviceContext(),
                                        AppWidgetManager.getInstance(service.serviceContext())
                                )
                            }
                        }
                    }
                }

            }
        } finally {
            // The repost depends on mainHandler. Once it returns null the loop stops, since
            // nothing else in this task posts it again.
            if (OnLock_Service.mainHandler() != null) {
                OnLock_Service.mainHandler()!!.postDelayed(this, 200L)
            }
        }
    }
}
