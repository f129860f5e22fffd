/*
 * Runs a full-screen text editor with a top panel of seven action buttons and a row of six slot
 * buttons, and stores the edited text through OnLock_Service. buildLayout creates every view and
 * loads the stored text, while onResume swaps in a fresh EditHolder, reloads the current slot,
 * registers the global-layout listeners and a growth watcher, and restarts a 100 ms ticker on the
 * handler created in onCreate. Scrolling drags the panel through translationY, using
 * savedScrollBase, savedScrollY and scrolledUp as shared state, and animating makes
 * onScrollChanged ignore scrolls while a panel animation runs. Slot clicks, Done, back and onStop
 * call saveContents, and Done, Cancel, back and most stops also send the task to the back.
 * selectSlot and applyKeyColors dereference the slot buttons with !!, so they may run only after
 * buildLayout has created them.
 */
package com.solvatro.alwayskeyboard

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.Gravity
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.ViewTreeObserver
import android.view.Window
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.solvatro.alwayskeyboard.alwayskeyboard.EditHolder
import com.solvatro.alwayskeyboard.alwayskeyboard.KeyButton
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder

class CDummyActivity : Activity() {

    private var rowSpacer: KeyButton? = null
    private var wideSpacer: KeyButton? = null
    private var cancelButton: KeyButton? = null
    private var clearButton: KeyButton? = null
    private var pasteButton: KeyButton? = null
    private var copyButton: KeyButton? = null
    private var searchButton: KeyButton? = null
    private var translateButton: KeyButton? = null
    private var okButton: KeyButton? = null
    private var keyboardRow: KeyButton? = null
    private var scrollView: ScrollView? = null
    private var editor: EditHolder? = null
    /**
     * Editor height last applied, which is the measured text height plus one full screen height.
     * The growth watcher uses the difference from a new height as its scroll step.
     */
    private var lastEditHeight: Int = 0
    private var skipScroll: Boolean = false
    /**
     * Scroll direction from the previous onScrollChanged call: true after a change where scrollY
     * stayed the same or grew, false after a change where it shrank.
     */
    private var scrolledUp = false
    /**
     * scrollY at which the panel counts as fully shown. Panel translation is savedScrollBase minus
     * scrollY, limited to between -hiddenOffset and 0. Storing scrollY minus hiddenOffset here
     * therefore means the panel is fully hidden.
     */
    private var savedScrollBase = 0
    /**
     * scrollY seen at the previous scroll event. Comparing it with the current scrollY gives the
     * scroll direction, and onScrollChanged refreshes it at the end of every call.
     */
    private var savedScrollY = 0
    /**
     * Root view height minus the bottom of the visible window frame, recorded by the layout
     * listeners and read by the growth watcher.
     */
    private var keyboardHeight = 0
    /**
     * True while a panel ViewPropertyAnimator runs. It stops onScrollChanged from moving the
     * panel, and the end actions clear it.
     */
    private var animating = false
    /**
     * Set by the layout listeners and consumed by the ticker, which clears it after checking the
     * caret position.
     */
    private var caretMoved = false
    private var toast: Toast? = null
    /**
     * Set when search or translate starts another activity, so that onStop does not minimize.
     * onResume resets it.
     */
    private var searchLaunched = false
    /**
     * Created in onResume. onConfigurationChanged adds it to the rebuilt editor.
     */
    private var growthWatcher: TextWatcher? = null
    /**
     * Both listeners are kept as fields so that onResume can remove the same instances before
     * adding them again.
     */
    private val showListener = ViewTreeObserver.OnGlobalLayoutListener { onLayoutChangedShow() }
    private val hideListener = ViewTreeObserver.OnGlobalLayoutListener { onLayoutChangedHide() }

    /**
     * Created in onCreate after buildLayout. The ticker reposts itself only while this is
     * non-null.
     */
    private var handler: Handler? = null
    private var ticker: Runnable? = null

    private var slot0Button: KeyButton? = null
    private var slot1Button: KeyButton? = null
    private var slot2Button: KeyButton? = null
    private var slot3Button: KeyButton? = null
    private var slot4Button: KeyButton? = null
    private var slot5Button: KeyButton? = null

    private var rootLayout: FrameLayout? = null
    private var keyboardPanel: KeyButton? = null
    /**
     * Panel height and the maximum upward travel of the panel, in pixels. buildLayout replaces the
     * starting value with 15% of the screen height, for example 300 on a 2000 px tall screen.
     */
    private var hiddenOffset = 150

    /**
     * Background of unselected slot buttons. buildLayout overwrites it with entries 9, 10 and 11
     * of the color settings.
     */
    private var bgRed = 205
    private var bgGreen = 205
    private var bgBlue = 205
    /**
     * Background of the selected slot button, derived from the background color in buildLayout.
     */
    private var selRed = 255
    private var selGreen = 255
    private var selBlue = 255

    /**
     * Resets all six slot buttons to the unselected color, so that selectSlot can then paint just
     * the chosen one.
     */
    private fun applyKeyColors() {
        slot0Button!!.getLabel().setBackgroundColor(
            Color.argb(255, bgRed, bgGreen, bgBlue)
        )
        slot1Button!!.getLabel().setBackgroundColor(
            Color.argb(255, bgRed, bgGreen, bgBlue)
        )
        slot2Button!!.getLabel().setBackgroundColor(
            Color.argb(255, bgRed, bgGreen, bgBlue)
        )
        slot3Button!!.getLabel().setBackgroundColor(
            Color.argb(255, bgRed, bgGreen, bgBlue)
        )
        slot4Button!!.getLabel().setBackgroundColor(
            Color.argb(255, bgRed, bgGreen, bgBlue)
        )
        slot5Button!!.getLabel().setBackgroundColor(
            Color.argb(255, bgRed, bgGreen, bgBlue)
        )
    }

    /**
     * Saves only when the editor text differs from what the service already holds. writeFile is
     * passed straight through to saveText.
     */
    private fun saveContents(writeFile: Boolean) {
        var text = editor!!.getEditor().text.toString()
        // replace does one non-overlapping pass, so longer runs of newlines need the loop. For
        // example "\n\n\n" becomes "\n \n\n" after one pass and "\n \n \n" after the second.
        while (text.contains("\n\n")) {
            text = text.replace("\n\n", "\n \n")
        }
        val service = OnLock_Service
        // Unchanged text skips saveText, the edit counter and the change notification.
        if (service.getSavedText() != text) {
            service.saveText(text, writeFile)
            val app = alwayskeyboard
            app.setEditCount(app.getEditCount() + 1)
            service.notifyContentChanged(service.getAppContext()!!, -2)
        }
    }

    /**
     * Hides the soft keyboard using the editor's window token, then moves the whole task to the
     * back instead of finishing. It then records the minimized state, the display mode and the
     * time in settings and the service.
     */
    private fun hideKeyboardAndMinimize() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editor!!.getEditor().windowToken, 0)
        moveTaskToBack(true)
        val app = alwayskeyboard
        app.settings().setMinimized(true)
        val service = OnLock_Service
        service.applyDisplayMode(app.settings().getDisplayMode(), true)
        service.setLastMinimizeTime(System.currentTimeMillis())
    }

    /**
     * Slot numbers run from -1 to 4 and map to the buttons labelled 0 to 5. For example, slot 2
     * highlights slot3Button, labelled "3". Other numbers highlight no button but are still stored
     * as the current slot.
     */
    fun selectSlot(slot: Int, skipSave: Boolean) {
        if (!skipSave) {
            // Saves before setCurrentSlot runs, while the previous slot is still current. With skipSave
            // true no save happens.
            saveContents(false)
        }
        applyKeyColors()
        val button = when (slot) {
            -1 -> slot0Button!!
            0 -> slot1Button!!
            1 -> slot2Button!!
            2 -> slot3Button!!
            3 -> slot4Button!!
            4 -> slot5Button!!
            else -> null
        }
        if (button != null) {
            button.getLabel().setBackgroundColor(
                Color.argb(255, selRed, selGreen, selBlue)
            )
        }
        // The new slot is stored before the text is read, so the editor shows whatever
        // getEncodedText returns once this slot is current.
        alwayskeyboard.settings().setCurrentSlot(slot)
        // The stored text is URL-decoded. If decoding fails, the editor keeps its previous text.
        try {
            val str = URLDecoder.decode(OnLock_Service.getEncodedText(), "UTF-8")
            editor!!.getEditor().setText(str)
        } catch (e: Exception) {
        }
    }

    /**
     * Shrinks button text as labels get longer. For example, a label of length 6 gets 12, length 8
     * gets 10, and length 10 or more gets 8.
     */
    fun fontSizeFor(labelLength: Int): Float {
        return when {
            labelLength < 7 -> 12.0f
            labelLength < 10 -> 10.0f
            else -> 8.0f
        }
    }

    private fun showToast(str: String) {
        // Cancels the previous toast so that quick repeated copies replace one another instead of
        // queueing.
        if (toast != null) {
            toast!!.cancel()
        }
        toast = Toast.makeText(this, str, Toast.LENGTH_SHORT)
        toast!!.show()
    }

    // Every 100 ms: once the layout settled, scroll so the caret is not hidden under the top panel.
    fun ensureTicker() {
        // Creates the Runnable only once. The chain of runs is started by resumeTicker and stopped
        // by stopTicker.
        if (ticker != null) return
        ticker = object : Runnable {
            @SuppressLint("NewApi")
            override fun run() {
                // The finally block reposts the runnable whether or not the caret check runs,
                // which keeps the 100 ms loop going.
                try {
                    if (caretMoved) {
                        val cursor = getEditor()!!.getEditor().selectionStart
                        val layout = getEditor()!!.getEditor().layout
                        val line = layout.getLineForOffset(cursor)
                        // Baseline plus ascent, where ascent is negative, gives the top of the
                        // caret line. For example, a baseline of 400 and an ascent of -30 give
                        // 370.
                        val caretY = (layout.getLineBaseline(line) + layout.getLineAscent(line)).toFloat()
                        // A caret top less than hiddenOffset below the scroll position lies under
                        // the panel, so the view scrolls up by hiddenOffset. For example, with
                        // scrollY 1000, caretY 1200 and hiddenOffset 300, 200 is less than 300, so
                        // it scrolls to 700.
                        if (caretY - getScrollView()!!.scrollY < getHiddenOffset()) {
                            getScrollView()!!.smoothScrollTo(0, getScrollView()!!.scrollY - getHiddenOffset())
                        }
                        caretMoved = false
                    }
                } finally {
                    if (handler != null) {
                        handler!!.postDelayed(this, 100)
                    }
                }
            }
        }
    }

    /**
     * Builds the whole view tree from the current display size and sets it as content. onCreate
     * calls it, and onConfigurationChanged calls it again, which replaces every view field.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun buildLayout() {
        val displayMetrics = resources.displayMetrics
        val service = OnLock_Service
        service.setScreenWidth(displayMetrics.widthPixels)
        service.setScreenHeight(displayMetrics.heightPixels)
        // The panel height follows the screen height, so it changes after a rotation rebuild.
        hiddenOffset = (service.getScreenHeight() * 0.15).toInt()

        rootLayout = FrameLayout(this)
        keyboardPanel = KeyButton(this)
        keyboardPanel!!.init()
        keyboardPanel!!.setOrientation(LinearLayout.VERTICAL)
        rowSpacer = KeyButton(this)
        wideSpacer = KeyButton(this)
        cancelButton = KeyButton(this)
        clearButton = KeyButton(this)
        pasteButton = KeyButton(this)
        copyButton = KeyButton(this)
        searchButton = KeyButton(this)
        translateButton = KeyButton(this)
        okButton = KeyButton(this)

        clearButton!!.setOnClick { onClearClick() }
        pasteButton!!.setOnClick { view -> onPasteClick(view) }
        copyButton!!.setOnClick { view -> onCopyClick(view) }
        searchButton!!.setOnClick { view -> onSearchWebClick(view) }
        translateButton!!.setOnClick { view -> onTranslateClick(view) }
        cancelButton!!.setOnClick { onRestoreClick() }
        okButton!!.setOnClick { onDoneClick() }

        cancelButton!!.setState(1, 1)
        clearButton!!.setState(3, 1)
        okButton!!.setState(1, 1)
        cancelButton!!.getLabel().text = resources.getString(android.R.string.cancel)
        // The label comes from platform resources, so its length, and therefore the text size,
        // follows the device language.
        cancelButton!!.setTextSize(fontSizeFor(cancelButton!!.getLabel().text.length))
        pasteButton!!.setState(60, 1)
        copyButton!!.setState(46, 1)
        searchButton!!.setState(56, 1)
        translateButton!!.setState(59, 1)
        okButton!!.getLabel().text = resources.getString(android.R.string.ok)
        okButton!!.setTextSize(fontSizeFor(okButton!!.getLabel().text.length))

        keyboardRow = KeyButton(this)
        keyboardRow!!.init()
        keyboardRow!!.setOrientation(LinearLayout.VERTICAL)

        val spacer = KeyButton(this)
        spacer.init()
        val app = alwayskeyboard
        // The spacer gets the same layout params as the panel, so the editor text starts below the
        // area the panel covers.
        keyboardRow!!.addTouchableChild(spacer,
            app.makeParams(hiddenOffset, 0, service.getScreenWidth()), true)

        scrollView = ScrollView(this)
        scrollView!!.setBackgroundResource(
            app.getDrawableId(this, "transparent")
        )

        editor = EditHolder(this)
        keyboardRow!!.getBody().addView(editor!!.getEditor(),
            app.makeParams(0, 1, 0))
        try {
            val str = URLDecoder.decode(service.getEncodedText(), "UTF-8")
            editor!!.getEditor().setText(str)
        } catch (e: Exception) {
        }

        editor!!.getEditor().gravity = Gravity.TOP or Gravity.LEFT
        editor!!.getEditor().setTextIsSelectable(false)
        // Measures at most the screen width with unbounded height to get the natural text height.
        editor!!.getEditor().measure(
            View.MeasureSpec.makeMeasureSpec(service.getScreenWidth(), View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // The editor is kept one full screen taller than its text, so the content can always
        // scroll. For example, 600 px of text on a 2000 px screen gives a height of 2600.
        editor!!.getEditor().height = editor!!.getEditor().measuredHeight + service.getScreenHeight()
        lastEditHeight = editor!!.getEditor().measuredHeight + service.getScreenHeight()

        // Each of the seven buttons is a square of the smaller of width/7 and height/7. For
        // example, 1080x2000 gives min(154, 285) = 154, and a rotated 2000x1080 screen also gives
        // 154.
        val spacing = service.getScreenWidth() / 7
        val clippedSpacing = if (spacing > service.getScreenHeight() / 7) service.getScreenHeight() / 7 else spacing
        rowSpacer!!.addChild(cancelButton!!, app.makeParams(clippedSpacing, 0, clippedSpacing))
        rowSpacer!!.addChild(clearButton!!, app.makeParams(clippedSpacing, 0, clippedSpacing))
        rowSpacer!!.addChild(pasteButton!!, app.makeParams(clippedSpacing, 0, clippedSpacing))
        rowSpacer!!.addChild(copyButton!!, app.makeParams(clippedSpacing, 0, clippedSpacing))
        rowSpacer!!.addChild(searchButton!!, app.makeParams(clippedSpacing, 0, clippedSpacing))
        rowSpacer!!.addChild(translateButton!!, app.makeParams(clippedSpacing, 0, clippedSpacing))
        rowSpacer!!.addChild(okButton!!, app.makeParams(clippedSpacing, 0, clippedSpacing))

        rootLayout!!.addView(scrollView,
            app.makeParams(service.getScreenHeight(), 1, service.getScreenWidth()))
        rootLayout!!.addView(keyboardPanel!!.getFrame(),
            app.makeParams(hiddenOffset, 0, service.getScreenWidth()))
        keyboardPanel!!.addChild(rowSpacer!!,
            app.makeParams(clippedSpacing, 0, service.getScreenWidth()))

        slot0Button = KeyButton(this)
        slot1Button = KeyButton(this)
        slot2Button = KeyButton(this)
        slot3Button = KeyButton(this)
        slot4Button = KeyButton(this)
        slot5Button = KeyButton(this)

        slot0Button!!.setState(1, -1)
        slot1Button!!.setState(1, -1)
        slot2Button!!.setState(1, -1)
        slot3Button!!.setState(1, -1)
        slot4Button!!.setState(1, -1)
        slot5Button!!.setState(1, -1)
        slot0Button!!.getLabel().text = "0"
        slot1Button!!.getLabel().text = "1"
        slot2Button!!.getLabel().text = "2"
        slot3Button!!.getLabel().text = "3"
        slot4Button!!.getLabel().text = "4"
        slot5Button!!.getLabel().text = "5"

        // Each slot button is 5% of the screen height tall and one sixth of the screen width wide,
        // so the six fill the row.
        wideSpacer!!.addChild(slot0Button!!,
            app.makeParams((service.getScreenHeight() * 0.05).toInt(), 0, service.getScreenWidth() / 6))
        wideSpacer!!.addChild(slot1Button!!,
            app.makeParams((service.getScreenHeight() * 0.05).toInt(), 0, service.getScreenWidth() / 6))
        wideSpacer!!.addChild(slot2Button!!,
            app.makeParams((service.getScreenHeight() * 0.05).toInt(), 0, service.getScreenWidth() / 6))
        wideSpacer!!.addChild(slot3Button!!,
            app.makeParams((service.getScreenHeight() * 0.05).toInt(), 0, service.getScreenWidth() / 6))
        wideSpacer!!.addChild(slot4Button!!,
            app.makeParams((service.getScreenHeight() * 0.05).toInt(), 0, service.getScreenWidth() / 6))
        wideSpacer!!.addChild(slot5Button!!,
            app.makeParams((service.getScreenHeight() * 0.05).toInt(), 0, service.getScreenWidth() / 6))

        bgRed = app.settings().getColors()[9]
        bgGreen = app.settings().getColors()[10]
        bgBlue = app.settings().getColors()[11]
        selRed = bgRed
        selGreen = bgGreen
        selBlue = bgBlue

        // Selected slot: darker on light backgrounds, lighter on dark ones
        if ((selRed + selGreen + selBlue) > 320.0) {
            selRed -= 50
            selGreen -= 50
            selBlue -= 50
        } else {
            selRed += 50
            selGreen += 50
            selBlue += 50
        }

        // Clamps each channel after the shift. For example, 250,250,20 has a sum of 520, becomes
        // 200,200,-30, and ends as 200,200,0.
        selRed = selRed.coerceIn(0, 255)
        selGreen = selGreen.coerceIn(0, 255)
        selBlue = selBlue.coerceIn(0, 255)

        keyboardPanel!!.addChild(wideSpacer!!,
            app.makeParams((service.getScreenHeight() * 0.05).toInt(), 0, service.getScreenWidth()))

        app.settings().setCurrentSlot(-1)
        // skipSave is true, so building the layout never writes the editor's text over a slot.
        selectSlot(app.settings().getLastSlot(), true)

        // Button n selects slot n-1, matching the mapping in selectSlot. These clicks do save the
        // previous slot.
        slot0Button!!.setOnClick { selectSlot(-1, false) }
        slot1Button!!.setOnClick { selectSlot(0, false) }
        slot2Button!!.setOnClick { selectSlot(1, false) }
        slot3Button!!.setOnClick { selectSlot(2, false) }
        slot4Button!!.setOnClick { selectSlot(3, false) }
        slot5Button!!.setOnClick { selectSlot(4, false) }

        // The touch handler returns false, so the ScrollView still scrolls normally and
        // onScrollTouch only reacts to the release.
        scrollView!!.setOnTouchListener { _, motionEvent -> onScrollTouch(motionEvent) }
        scrollView!!.viewTreeObserver.addOnScrollChangedListener { onScrollChanged() }
        scrollView!!.addView(keyboardRow!!.getFrame(),
            app.makeParams(0, 1, service.getScreenWidth()))
        app.prepareActivity(this)
        setContentView(rootLayout)
    }

    private fun attachWatcher(holder: EditHolder) {
        holder.getEditor().addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Discards edits by reloading the stored text, with no saveContents call here, and then
     * minimizes.
     */
    private fun onRestoreClick() {
        try {
            val str = URLDecoder.decode(OnLock_Service.getEncodedText(), "UTF-8")
            getEditor()!!.getEditor().setText(str)
        } catch (e: Exception) {
        }
        hideKeyboardAndMinimize()
    }

    /**
     * Unlike Cancel, this saves with a file write before minimizing.
     */
    private fun onDoneClick() {
        saveContents(true)
        hideKeyboardAndMinimize()
    }

    /**
     * Only empties the editor. The stored text changes only on a later saveContents.
     */
    private fun onClearClick() {
        getEditor()!!.getEditor().setText("")
    }

    private fun onPasteClick(view: View) {
        if (getEditor() == null) {
            return
        }
        val cm = view.context.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first clip item is used, and items without text return without change. The text
        // is appended at the end rather than at the caret, and it is skipped when the editor
        // already contains it. For example, "abc" with clip "b" stays "abc".
        if (cm.primaryClip != null) {
            val item = cm.primaryClip!!.getItemAt(0)
            val pasteText = item.text?.toString() ?: return
            if (!getEditor()!!.getEditor().text.toString().contains(pasteText)) {
                getEditor()!!.getEditor().setText(getEditor()!!.getEditor().text.toString() + pasteText)
            }
        }
    }

    private fun onCopyClick(view: View) {
        try {
            val text = getEditor()!!.getEditor().text.toString()
            // Empty text copies nothing and shows no toast.
            if (text.isEmpty()) return
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val app = alwayskeyboard
            val clip = ClipData.newPlainText(app.getStringByName(this, "app_name"), text)
            var display = text
            // The preview is capped at 20 characters: longer text shows its first 17 characters
            // plus "...".
            if (display.length > 20) display = display.substring(0, 17) + "..."
            cm.setPrimaryClip(clip)
            showToast(app.getStringByName(view.context, "Copytoclipboard") + ": " + display)
        } catch (e: Exception) {
        }
    }

    private fun onSearchWebClick(view: View) {
        val text = getEditor()!!.getEditor().text.toString()
        if (text.isEmpty()) return
        // Set before the activity starts, so the onStop that follows leaves the task in front.
        searchLaunched = true
        // A web search intent carrying the text in its "query" extra, started as a new task.
        val intent = Intent("android.intent.action.WEB_SEARCH")
        intent.putExtra("query", text)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ContextCompat.startActivity(view.context, intent, null)
    }

    private fun onTranslateClick(view: View) {
        val text = getEditor()!!.getEditor().text.toString()
        if (text.isEmpty()) return
        searchLaunched = true
        val packageName = "com.google.android.apps.translate"
        // Sends the text as plain text to one fixed package. If starting it throws, a store
        // listing for that package is opened instead, and only when some activity resolves that
        // intent.
        try {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, text)
            sendIntent.type = "text/plain"
            sendIntent.setPackage(packageName)
            startActivity(sendIntent)
        } catch (e: Exception) {
            val intent = Intent("android.intent.action.VIEW")
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
            if (intent.resolveActivity(view.context.packageManager) != null) {
                view.context.startActivity(intent)
            }
        }
    }

    // Keyboard closed: snap the top panel back into view.
    private fun onLayoutChangedShow() {
        val rect = Rect()
        rootLayout!!.getWindowVisibleDisplayFrame(rect)
        val height = rootLayout!!.rootView.height
        // For example, a root height of 2000 with a visible bottom of 1200 gives 800, and 800 >
        // 15% of 2000 (300) means the keyboard is treated as open, so nothing happens. A visible
        // bottom of 1900 gives 100 and counts as closed.
        keyboardHeight = height - rect.bottom
        val insetHeight = keyboardHeight.toDouble()
        if (!(insetHeight > height * 0.15)) {
            // Acts only on a fully hidden panel. It pins the panel at -hiddenOffset and stores the
            // hidden-state base, then sets animating so that scroll events during the slide do not
            // move the panel.
            if (keyboardPanel!!.getFrame().translationY <= -getHiddenOffset()) {
                keyboardPanel!!.getFrame().translationY = (-getHiddenOffset()).toFloat()
                savedScrollBase = getScrollView()!!.scrollY - getHiddenOffset()
                savedScrollY = getScrollView()!!.scrollY
                animating = true
                if (Build.VERSION.SDK_INT >= 16) {
                    keyboardPanel!!.getFrame().animate().withEndAction { onLayoutShowAnimationEnd() }
                        .translationY(0.0f)
                        .setInterpolator(DecelerateInterpolator()).start()
                }
            }
            // Set on every closed-keyboard layout pass, even when the panel was already visible,
            // so the ticker re-checks the caret.
            caretMoved = true
        }
    }

    /**
     * After the slide-in, the base equals scrollY, so the next offset is 0, matching the shown
     * panel.
     */
    private fun onLayoutShowAnimationEnd() {
        animating = false
        savedScrollBase = getScrollView()!!.scrollY
        savedScrollY = getScrollView()!!.scrollY
    }

    /**
     * Performs the same steps as onLayoutChangedShow. Both listeners are registered in onResume,
     * and this one ends in onLayoutHideAnimationEnd.
     */
    private fun onLayoutChangedHide() {
        val rect = Rect()
        rootLayout!!.getWindowVisibleDisplayFrame(rect)
        val height = rootLayout!!.rootView.height
        keyboardHeight = height - rect.bottom
        val insetHeight = keyboardHeight.toDouble()
        if (!(insetHeight > height * 0.15)) {
            if (keyboardPanel!!.getFrame().translationY <= -getHiddenOffset()) {
                keyboardPanel!!.getFrame().translationY = (-getHiddenOffset()).toFloat()
                savedScrollBase = getScrollView()!!.scrollY - getHiddenOffset()
                savedScrollY = getScrollView()!!.scrollY
                animating = true
                if (Build.VERSION.SDK_INT >= 16) {
                    keyboardPanel!!.getFrame().animate().withEndAction { onLayoutHideAnimationEnd() }
                        .translationY(0.0f)
                        .setInterpolator(DecelerateInterpolator()).start()
                }
            }
            caretMoved = true
        }
    }

    private fun onLayoutHideAnimationEnd() {
        animating = false
        savedScrollBase = getScrollView()!!.scrollY
        savedScrollY = getScrollView()!!.scrollY
    }

    /**
     * Posted from onResume with a 100 ms delay. It focuses the editor and asks for the soft
     * keyboard. Both branches then reset the panel to shown and sync the saved scroll values
     * before scrolling.
     */
    private fun onDelayedFocus() {
        getEditor()!!.getEditor().requestFocus()
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(getEditor()!!.getEditor(), InputMethodManager.SHOW_IMPLICIT)
        val text: CharSequence = getEditor()!!.getEditor().text
        if (text.length == 0) {
            keyboardPanel!!.getFrame().translationY = 0.0f
            savedScrollBase = getScrollView()!!.scrollY
            savedScrollY = getScrollView()!!.scrollY
            getScrollView()!!.scrollTo(0, 0)
        } else {
            keyboardPanel!!.getFrame().translationY = 0.0f
            savedScrollBase = getScrollView()!!.scrollY
            savedScrollY = getScrollView()!!.scrollY
            getScrollView()!!.scrollTo(0, -getHiddenOffset())
        }
    }

    // On release, a half-shown top panel slides fully in or fully out.
    private fun onScrollTouch(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            // offset is how far the panel is hidden at release. With a hiddenOffset of 300, -100
            // is above -150, so the panel slides in, while -200 slides it out. Offsets of 0 or
            // -300 and below need no animation.
            val offset = savedScrollBase - getScrollView()!!.scrollY
            if (offset < 0 && offset > -getHiddenOffset()) {
                animating = true
                val animator: ViewPropertyAnimator
                val interpolator: DecelerateInterpolator
                if (offset < 0 && offset > -getHiddenOffset() / 2) {
                    savedScrollBase = getScrollView()!!.scrollY
                    savedScrollY = getScrollView()!!.scrollY
                    if (Build.VERSION.SDK_INT < 16) {
                        return false
                    }
                    animator = keyboardPanel!!.getFrame().animate().withEndAction { onPanelShownEnd() }
                        .translationY(0.0f)
                    interpolator = DecelerateInterpolator()
                } else {
                    // Stores the hidden-state base before the slide-out, matching the final
                    // translation of -hiddenOffset.
                    savedScrollBase = getScrollView()!!.scrollY - getHiddenOffset()
                    savedScrollY = getScrollView()!!.scrollY
                    if (Build.VERSION.SDK_INT < 16) {
                        return false
                    }
                    animator = keyboardPanel!!.getFrame().animate().withEndAction { onPanelHiddenEnd() }
                        .translationY((-getHiddenOffset()).toFloat())
                    interpolator = DecelerateInterpolator()
                }
                animator.setInterpolator(interpolator).start()
            }
        }
        // Never consumes the event, so the ScrollView still handles the release and any fling.
        return false
    }

    /**
     * Re-bases at the end of the animation so that the next scroll starts from offset 0.
     */
    private fun onPanelShownEnd() {
        animating = false
        savedScrollBase = getScrollView()!!.scrollY
        savedScrollY = getScrollView()!!.scrollY
    }

    /**
     * Re-bases at the end of the animation so that the next scroll starts from offset
     * -hiddenOffset.
     */
    private fun onPanelHiddenEnd() {
        animating = false
        savedScrollBase = getScrollView()!!.scrollY - getHiddenOffset()
        savedScrollY = getScrollView()!!.scrollY
    }

    // Moves the top panel along with the scroll, between fully shown (0) and fully hidden (-hiddenOffset).
    private fun onScrollChanged() {
        // Scrolls during an animation are ignored, and with empty text the panel keeps its current
        // translation.
        if (!animating && !skipScroll) {
            val text: CharSequence = getEditor()!!.getEditor().text
            var translation = 0
            if (text.length != 0) {
                // Keeps scrollY from going more than hiddenOffset below zero.
                if (getScrollView()!!.scrollY < -getHiddenOffset()) {
                    if (Build.VERSION.SDK_INT >= 14) {
                        getScrollView()!!.scrollY = -getHiddenOffset()
                    } else {
                        getScrollView()!!.scrollTo(0, -getHiddenOffset())
                    }
                }
                var offset = savedScrollBase - getScrollView()!!.scrollY
                // Branch for scrollY shrinking. For example, with hiddenOffset 300 and the panel
                // hidden at base 1200, going from scrollY 1500 to 1400 gives offset -200, so the
                // panel comes 100 px back into view.
                if (savedScrollY > getScrollView()!!.scrollY) {
                    if (offset >= 0) {
                        // When the direction has just reversed, passing either limit re-bases so
                        // that the panel moves from its clamped position instead of jumping.
                        if (scrolledUp) {
                            savedScrollBase = getScrollView()!!.scrollY
                            savedScrollY = getScrollView()!!.scrollY
                            offset = 0
                        }
                    } else if (offset <= -getHiddenOffset() && scrolledUp) {
                        offset = -getHiddenOffset()
                        savedScrollBase = getScrollView()!!.scrollY - getHiddenOffset()
                        savedScrollY = getScrollView()!!.scrollY
                    }
                    if (scrolledUp) {
                        scrolledUp = false
                    }
                    if (offset <= 0) {
                        translation = offset
                    } else {
                        savedScrollBase = getScrollView()!!.scrollY
                        savedScrollY = getScrollView()!!.scrollY
                    }
                } else {
                    // Branch for scrollY growing or unchanged. For example, with the base at 1000,
                    // scrolling to 1100 gives offset -100 and the panel moves up 100 px.
                    if (offset >= 0) {
                        if (scrolledUp) {
                            translation = offset
                        } else {
                            savedScrollBase = getScrollView()!!.scrollY
                            savedScrollY = getScrollView()!!.scrollY
                        }
                    } else if (offset > -getHiddenOffset() || scrolledUp) {
                        translation = offset
                    } else {
                        translation = -getHiddenOffset()
                        savedScrollBase = getScrollView()!!.scrollY - getHiddenOffset()
                        savedScrollY = getScrollView()!!.scrollY
                    }
                    if (!scrolledUp) {
                        scrolledUp = true
                    }
                    // Limits the upward travel. For example, at scrollY 1500 with base 1000, -500
                    // is clamped to -300 and the base becomes 1200.
                    if (translation < -getHiddenOffset()) {
                        translation = -getHiddenOffset()
                        savedScrollBase = getScrollView()!!.scrollY - getHiddenOffset()
                        savedScrollY = getScrollView()!!.scrollY
                    }
                }
                keyboardPanel!!.getFrame().translationY = translation.toFloat()
            }
        }
        // Updated on every call, including skipped ones, so the direction is always measured
        // against the previous event.
        savedScrollY = getScrollView()!!.scrollY
    }

    fun getEditor(): EditHolder? = editor

    fun getHiddenOffset(): Int = hiddenOffset

    fun getScrollView(): ScrollView? = scrollView

    /**
     * super is not called, so back does not finish the activity. It saves with a file write and
     * minimizes like Done.
     */
    override fun onBackPressed() {
        saveContents(true)
        hideKeyboardAndMinimize()
    }

    /**
     * Rebuilds the layout for the new display size while keeping the text and typeface. The text
     * round-trips through URL encoding. If encoding fails, encoded stays null, the decode throws
     * and is caught, and the editor keeps the text buildLayout loaded from the service.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        var encoded: String? = null
        try {
            encoded = URLEncoder.encode(editor!!.getEditor().text.toString(), "UTF-8")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val typeface = editor!!.getEditor().typeface
        // buildLayout calls selectSlot with skipSave true, so the rebuild itself saves nothing.
        buildLayout()
        try {
            val str = URLDecoder.decode(encoded, "UTF-8")
            editor!!.getEditor().setText(str)
        } catch (e: Exception) {
        }
        // The new editor keeps the old one's font and gets the growth watcher that onResume gave it.
        editor!!.getEditor().typeface = typeface
        editor!!.getEditor().addTextChangedListener(growthWatcher)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, which buildLayout calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        buildLayout()
        // Created after buildLayout. A Handler with no arguments uses the looper of the current
        // thread, here the main thread.
        handler = Handler()
    }

    override fun onResume() {
        super.onResume()
        // Cleared here so that only a search or translate started during this resume keeps the
        // next onStop from minimizing.
        searchLaunched = false
        // Restarts a single ticker chain. Its first run happens right away, before the editor
        // below is replaced.
        resumeTicker(this)

        // Swaps in a new EditHolder each resume, so listeners from the old editor do not carry
        // over.
        keyboardRow!!.getBody().removeView(editor!!.getEditor())
        editor = EditHolder(this)
        attachWatcher(editor!!)
        editor!!.getEditor().gravity = Gravity.TOP or Gravity.LEFT
        editor!!.getEditor().setTextIsSelectable(false)

        val app = alwayskeyboard
        app.settings().setCurrentSlot(-1)
        // Passes true, so the new, still empty EditHolder is not saved over the slot's stored text.
        selectSlot(app.settings().getLastSlot(), true)

        // Loads the stored text into the new editor before the growth watcher is attached, so this
        // setText does not trigger it.
        try {
            val str = URLDecoder.decode(OnLock_Service.getEncodedText(), "UTF-8")
            editor!!.getEditor().setText(str)
        } catch (e: Exception) {
        }

        keyboardRow!!.getBody().addView(editor!!.getEditor(),
            app.makeParams(0, 1, 0))

        // Same sizing as buildLayout: the text height plus one screen height.
        val service = OnLock_Service
        editor!!.getEditor().measure(
            View.MeasureSpec.makeMeasureSpec(service.getScreenWidth(), View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        editor!!.getEditor().height = editor!!.getEditor().measuredHeight + service.getScreenHeight()
        lastEditHeight = editor!!.getEditor().measuredHeight + service.getScreenHeight()
        // Puts the caret after the last character.
        editor!!.getEditor().setSelection(editor!!.getEditor().text.length)

        // Each listener is taken off before it is added, so a resume never adds it twice.
        rootLayout!!.viewTreeObserver.removeOnGlobalLayoutListener(showListener)
        rootLayout!!.viewTreeObserver.addOnGlobalLayoutListener(showListener)
        // Focus and keyboard are requested 100 ms after this resume, through the main looper.
        Handler(Looper.getMainLooper()).postDelayed({ onDelayedFocus() }, 100L)
        rootLayout!!.viewTreeObserver.removeOnGlobalLayoutListener(hideListener)
        rootLayout!!.viewTreeObserver.addOnGlobalLayoutListener(hideListener)

        // Grows the editor with its text and keeps the caret line in view
        growthWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Measures a throwaway EditHolder holding the same text, at screen width with
                // unbounded height, to get the text's natural height.
                val text = getEditor()!!.getEditor().text.toString()
                val tempEdit = EditHolder(this@CDummyActivity)
                tempEdit.getEditor().gravity = Gravity.TOP or Gravity.LEFT
                tempEdit.getEditor().setTextIsSelectable(false)
                tempEdit.getEditor().setText(text)
                val measureService = OnLock_Service
                tempEdit.getEditor().measure(
                    View.MeasureSpec.makeMeasureSpec(measureService.getScreenWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                val newHeight = tempEdit.getEditor().measuredHeight + measureService.getScreenHeight()

                // Acts only when the height changes. For example, 2600 becoming 2660 after a new
                // line with savedScrollY 800 scrolls to 860, when the caret top lies further below
                // the scroll position than keyboardHeight.
                if (newHeight != getEditor()!!.getEditor().height) {
                    getEditor()!!.getEditor().height = newHeight
                    val cursor = getEditor()!!.getEditor().selectionStart
                    val layout = getEditor()!!.getEditor().layout
                    val line = layout.getLineForOffset(cursor)
                    val baseline = layout.getLineBaseline(line)
                    val ascent = layout.getLineAscent(line)
                    layout.getPrimaryHorizontal(cursor)
                    if ((baseline + ascent).toFloat() - getScrollView()!!.scrollY > keyboardHeight) {
                        getScrollView()!!.scrollTo(0, savedScrollY + newHeight - lastEditHeight)
                    }
                    lastEditHeight = newHeight
                }
            }
        }
        editor!!.getEditor().addTextChangedListener(growthWatcher)

        // Styles 0 and 4 use the default face, 1 bold, 2 serif, 3 a font from the app assets, and
        // any other value loads a font file from the app's files directory.
        val font = app.settings().getFontStyle()
        editor!!.getEditor().typeface = when (font) {
            0 -> Typeface.DEFAULT
            1 -> Typeface.DEFAULT_BOLD
            2 -> Typeface.SERIF
            3 -> Typeface.createFromAsset(service.getAppContext()!!.assets, "fonts/BebasNeue.otf")
            4 -> Typeface.DEFAULT
            else -> Typeface.createFromFile(File(service.getAppContext()!!.filesDir.toString(), "okfont1.ttf"))
        }
    }

    /**
     * Saves with a file write on every stop and minimizes unless a search or translate was
     * started. It then clears focus and stops the ticker.
     */
    override fun onStop() {
        super.onStop()
        saveContents(true)
        if (!searchLaunched) {
            hideKeyboardAndMinimize()
        }
        editor!!.getEditor().clearFocus()
        stopTicker(this)
    }

    /**
     * Removes any pending run before calling run directly. Since each run reposts itself, this
     * keeps repeated resumes from starting parallel 100 ms chains.
     */
    fun resumeTicker(ctx: Context) {
        ensureTicker()
        stopTicker(ctx)
        if (ticker != null) {
            ticker!!.run()
        }
    }

    /**
     * Removes pending posts of the ticker from the handler. ensureTicker first makes sure the
     * runnable exists to remove.
     */
    fun stopTicker(ctx: Context) {
        ensureTicker()
        if (handler != null && ticker != null) {
            handler!!.removeCallbacks(ticker!!)
        }
    }
}
