/*
 * Holds the launcher activity and, in its companion, the process-wide Settings object, with
 * helpers for layout params, resource lookup by name, permission checks, input-method names and
 * the notes shortcut. Settings keeps each value as a string in a Properties table. The Application
 * loads that table from settings.xml, saveSettings writes it back, and its getters parse with a
 * default for a missing entry. KeyButton is the view building block for keys, key panels and the
 * clock panel, and EditHolder wraps the notes editor's text field.
 */
package com.solvatro.alwayskeyboard

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

/**
 * Launcher activity: asks for the overlay permission where it is missing, marks the service as
 * running, starts OnLock_Service and closes.
 */
class alwayskeyboard : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The permission screen opens on top, but the code does not wait: the service starts
        // before the permission is granted, and its window is added on a later rebuild.
        if (Build.VERSION.SDK_INT >= 23 && !android.provider.Settings.canDrawOverlays(this)) {
            startActivity(Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")))
        }
        // Set in memory only; it reaches settings.xml when saveSettings runs.
        settings().setServiceRunning(true)
        startService(Intent(this, OnLock_Service::class.java))
        // The activity shows no screen of its own.
        finish()
    }

    companion object {
        /**
         * One Settings for the whole process, loaded in Application.onCreate before any activity
         * or service of the process runs.
         */
        private val settings = Settings()
        private var receiveCount = 0
        private var editCount = 0

        fun settings() = settings

        fun receiveCount() = receiveCount
        fun setReceiveCount(n: Int) { receiveCount = n }
        fun getEditCount() = editCount
        fun setEditCount(n: Int) { editCount = n }

        /** With fill 1 a 0 dimension means MATCH_PARENT. */
        fun makeParams(height: Int, fill: Int, width: Int): LinearLayout.LayoutParams {
            // makeParams(0, 1, 0) fills both ways, while makeParams(0, 0, 0) gives a size of 0 by
            // 0.
            return LinearLayout.LayoutParams(if (fill == 1 && width == 0) MATCH_PARENT else width,
                    if (fill == 1 && height == 0) MATCH_PARENT else height)
        }

        /**
         * Returns 0 when no drawable has that name.
         */
        fun getDrawableId(ctx: Context, name: String) =
                ctx.resources.getIdentifier(name, "drawable", ctx.packageName)

        /**
         * An unknown name gives id 0, and getString then throws Resources.NotFoundException.
         */
        fun getStringByName(ctx: Context, name: String): String =
                ctx.getString(ctx.resources.getIdentifier(name, "string", ctx.packageName))

        /** Lets the window show over the lock screen. */
        fun prepareActivity(activity: Activity) {
            // setShowWhenLocked exists from API 27; older releases use the window flag.
            if (Build.VERSION.SDK_INT >= 27) {
                activity.setShowWhenLocked(true)
            } else {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
            }
        }

        /**
         * Offset and text colour act on the overlay window, so both depend on the overlay
         * permission; touch slop depends on the write-settings permission.
         */
        fun canApplyOffset(ctx: Context) = android.provider.Settings.canDrawOverlays(ctx)
        fun canApplyTextColor(ctx: Context) = android.provider.Settings.canDrawOverlays(ctx)
        fun canApplyTouchSlop(ctx: Context) = android.provider.Settings.System.canWrite(ctx)

        /**
         * Null when the secure setting has no value.
         */
        fun currentInput(ctx: Context): String? = android.provider.Settings.Secure.getString(
                ctx.contentResolver, android.provider.Settings.Secure.DEFAULT_INPUT_METHOD)

        fun targetInput(ctx: Context): String =
                ComponentName(ctx, SimpleKeyboardIME::class.java).flattenToShortString()

        /** The notes editor has no launcher entry: a dynamic shortcut opens it. */
        fun updateShortcutList(ctx: Context) {
            // Dynamic shortcuts exist from API 25.
            if (Build.VERSION.SDK_INT < 25) return
            val intent = Intent(ctx, CDummyActivity::class.java).setAction(Intent.ACTION_VIEW)
            val shortcut = ShortcutInfo.Builder(ctx, "notes")
                    .setShortLabel(ctx.getString(R.string.notes))
                    .setIntent(intent)
                    .build()
            // Replaces every dynamic shortcut with this one, so repeated calls keep a single
            // entry.
            ctx.getSystemService(ShortcutManager::class.java).dynamicShortcuts = listOf(shortcut)
        }

        fun saveSettings(dir: String, name: String, z: Boolean) {
            // Writes the whole table, not just changed values; a failed write throws to the
            // caller.
            settings.store(File(dir, name))
        }
    }

    /** The app's settings: java.util.Properties kept in files/settings.xml. */
    class Settings {
        private val props = Properties()
        /**
         * -1 until load sets it from lastSlot; it picks the key that note and setNote use.
         */
        private var currentSlot = -1

        /** Reads the file where there is one; called once a process start. */
        fun load(file: File) {
            // Clearing first means a missing file leaves only defaults, not values from an earlier
            // load.
            props.clear()
            if (file.isFile) FileInputStream(file).use { props.loadFromXML(it) }
            currentSlot = getLastSlot()
        }

        fun store(file: File) {
            // The slot is put into the table before writing, so the next load returns to it.
            props.setProperty("lastSlot", currentSlot.toString())
            FileOutputStream(file).use { props.storeToXML(it, null) }
        }

        /**
         * toBoolean is true only for "true" in any letter case, so any other text reads false, not
         * the default.
         */
        private fun bool(key: String, default: Boolean) = props.getProperty(key)?.toBoolean() ?: default
        private fun int(key: String, default: Int) = props.getProperty(key)?.toIntOrNull() ?: default
        private fun set(key: String, value: Any) { props.setProperty(key, value.toString()) }

        fun pickMode() = bool("pickMode", false)
        fun widgetEnabled() = bool("widgetEnabled", false)
        fun autoMode() = bool("autoMode", false)
        fun secondaryMode() = bool("secondaryMode", false)
        /**
         * Comma-separated with empty pieces dropped, so a missing or empty entry gives no entries.
         */
        fun keyList(): List<String> = props.getProperty("keyList", "").split(',').filter { it.isNotEmpty() }
        fun keySelected() = bool("keySelected", true)
        fun setKeySelected(b: Boolean) = set("keySelected", b)
        fun timedMode() = bool("timedMode", false)
        fun overlayOn() = bool("overlayOn", false)
        fun setOverlayOn(b: Boolean) = set("overlayOn", b)
        fun clickMode() = bool("clickMode", false)
        fun idleSeconds() = int("idleSeconds", 30)
        fun idleMode() = bool("idleMode", false)
        fun lockedMode() = bool("lockedMode", false)
        fun gapCount() = int("gapCount", 0)
        fun countdownSeconds() = int("countdownSeconds", 1)
        fun widgetIndex() = int("widgetIndex", 1)
        fun fastMode() = bool("fastMode", true)
        fun minimized() = bool("minimized", false)
        fun setMinimized(b: Boolean) = set("minimized", b)
        fun getDisplayMode() = int("displayMode", 0)
        /**
         * Changes the note key at once; lastSlot reaches the file only through store.
         */
        fun setCurrentSlot(slot: Int) { currentSlot = slot }
        fun getLastSlot() = int("lastSlot", -1)
        fun getColors(): IntArray {
            // Twelve values, each 205 unless the colors entry gives one; pieces past the twelfth
            // are skipped, so "10,20" sets only the first two.
            val colors = IntArray(12) { 205 }
            props.getProperty("colors")?.split(',')?.forEachIndexed { i, c -> if (i < 12) colors[i] = c.trim().toInt() }
            return colors
        }
        fun getFontStyle() = int("fontStyle", 0)
        fun isServiceRunning() = bool("serviceRunning", false)
        fun setServiceRunning(b: Boolean) = set("serviceRunning", b)
        fun setLockTimeout(n: Int) = set("lockTimeout", n)
        fun getKeyboardMode() = int("keyboardMode", 0)
        fun isAutoLock() = bool("autoLock", false)
        fun getKeyboardType() = int("keyboardType", 0)
        fun getKeyboardLayout() = int("keyboardLayout", 0)
        fun setKeyboardLayout(n: Int) = set("keyboardLayout", n)
        fun offset() = int("offset", 0)
        fun textColor() = int("textColor", Color.WHITE)
        fun touchSlop() = int("touchSlop", 0)

        /** The current slot's note (slots -1..4), URL-encoded. */
        fun note(): String = props.getProperty("note$currentSlot", "")
        /**
         * Overwrites the current slot's note; notes of other slots are untouched.
         */
        fun setNote(encoded: String) = set("note$currentSlot", encoded)
    }

    /** Holds the notes editor's multi-line EditText. */
    class EditHolder(activity: Activity) {
        private val editor = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            isSingleLine = false
        }

        fun getEditor() = editor
    }

    /**
     * A key, or (after init) a container of keys: a frame holding a label and a LinearLayout body.
     * A panel's body holds its pages: selectPage shows one of them.
     */
    class KeyButton(context: Context) {
        /**
         * The frame is what callers add to layouts; body and label live inside it.
         */
        private val frame = FrameLayout(context)
        private val body = LinearLayout(context)
        private val label = TextView(context)
        private var icon = 1
        private var page = 0
        /** The keys of a panel, in the order refreshKey counts them. */
        val keys = ArrayList<KeyButton>()

        /**
         * Label and body both fill the frame, with the body added second so it lies on top.
         */
        init {
            label.gravity = Gravity.CENTER
            label.setTextColor(Color.rgb(32, 32, 32))
            frame.addView(label, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            frame.addView(body, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }

        fun getFrame() = frame
        fun getBody() = body
        fun getLabel() = label

        /** Makes this a container: no label. */
        fun init() {
            label.visibility = View.GONE
        }

        fun setOrientation(o: Int) {
            body.orientation = o
        }

        fun addChild(key: KeyButton, params: ViewGroup.LayoutParams) {
            body.addView(key.getFrame(), params)
        }

        fun addTouchableChild(key: KeyButton, params: ViewGroup.LayoutParams, touchable: Boolean) {
            addChild(key, params)
            key.getFrame().isClickable = touchable
        }

        fun setOnClick(action: (View) -> Unit) {
            frame.setOnClickListener { action(it) }
        }

        fun setTextSize(sp: Float) {
            label.textSize = sp
        }

        /** icon 1: a plain text key; others get drawable and word key_<icon>. style 1 button, -1 tab. */
        fun setState(icon: Int, style: Int) {
            this.icon = icon
            // For icon 3, drawable key_3 is set above the text and string key_3 becomes the label;
            // icon 1 keeps whatever text the label has.
            if (icon != 1) {
                val ctx = frame.context
                label.setCompoundDrawablesWithIntrinsicBounds(0, getDrawableId(ctx, "key_$icon"), 0, 0)
                label.text = getStringByName(ctx, "key_$icon")
            }
            // Pressed, activated and plain states each get their own colour. StateListDrawable
            // uses the first matching state, so the empty state set must be added last.
            val normal = if (style == -1) Color.rgb(144, 164, 174) else Color.rgb(224, 224, 224)
            val background = StateListDrawable()
            background.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(Color.rgb(255, 213, 79)))
            background.addState(intArrayOf(android.R.attr.state_activated), ColorDrawable(Color.rgb(129, 199, 132)))
            background.addState(intArrayOf(), ColorDrawable(normal))
            frame.background = background
        }

        fun page() = page

        /**
         * Pages are the body's children: selecting 1 of 2 hides child 0 and shows child 1, and an
         * index past the end hides them all.
         */
        fun selectPage(page: Int) {
            this.page = page
            for (i in 0 until body.childCount) {
                body.getChildAt(i).visibility = if (i == page) View.VISIBLE else View.GONE
            }
        }

        /**
         * An index outside keys is ignored; the key keeps its icon and takes the new style.
         */
        fun refreshKey(index: Int, style: Int) {
            val key = keys.getOrNull(index) ?: return
            key.setState(key.icon, style)
        }
    }
}
