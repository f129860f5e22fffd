/*
 * Checks the notes screen CDummyActivity: slot texts kept across slot switches, stop and restart,
 * and a fresh activity; the Copy, Paste, OK, Clear and Cancel keys; and the chosen font and
 * unsaved text surviving rotation. open runs the full setup and then after(0), so work posted
 * during creation is done before the editor is read. Keys are clicked by their label.
 */
package com.solvatro.alwayskeyboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.view.ViewTreeObserver
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NotesTest {
    private fun open(): ActivityController<CDummyActivity> {
        val notes = Robolectric.buildActivity(CDummyActivity::class.java).setup()
        after(0)
        return notes
    }

    private fun root(notes: ActivityController<CDummyActivity>) = notes.get().window.decorView

    /**
     * single() fails the test if the window holds no EditText or more than one.
     */
    private fun editor(notes: ActivityController<CDummyActivity>) = findAll(root(notes), EditText::class.java).single()

    /** How many global layout listeners the window holds (the framework keeps no public count). */
    private fun layoutListeners(notes: ActivityController<CDummyActivity>): Int {
        val field = ViewTreeObserver::class.java.getDeclaredField("mOnGlobalLayoutListeners").apply { isAccessible = true }
        // The field stays null until a first listener is added, which counts as zero.
        val listeners = field.get(root(notes).viewTreeObserver) ?: return 0
        // size is looked up on the holder's runtime class, so no framework collection type has to
        // be named here.
        return listeners.javaClass.getDeclaredMethod("size").apply { isAccessible = true }.invoke(listeners) as Int
    }

    @Test
    fun slotTextsSurviveSwitchingSlotsAndReopening() {
        var notes = open()
        editor(notes).setText("first note")
        // Digit keys switch slots: "2" opens an empty slot, and "0" brings back the first one with
        // its text.
        clickKey(root(notes), "2")
        assertEquals("", editor(notes).text.toString())
        editor(notes).setText("second note")
        clickKey(root(notes), "0")
        assertEquals("first note", editor(notes).text.toString())

        val listeners = layoutListeners(notes)
        notes.pause().stop()
        // Stopping the screen records it as minimized in the settings.
        assertTrue(alwayskeyboard.settings().minimized())
        notes.restart().start().resume()
        after(0)
        assertEquals("first note", editor(notes).text.toString())
        notes.pause().resume()
        // An equal count after a second pause and resume shows that resuming does not add another
        // layout listener each time.
        assertEquals(listeners, layoutListeners(notes))
        notes.pause().stop().destroy()

        // A fresh activity reads both slot texts back, showing the first slot until "2" is
        // clicked.
        notes = open()
        assertEquals("first note", editor(notes).text.toString())
        clickKey(root(notes), "2")
        assertEquals("second note", editor(notes).text.toString())
    }

    @Test
    fun copyPasteClearCancelOkAndFont() {
        // fontStyle 3 selects the font loaded from assets.
        restartWith("fontStyle" to 3)
        val notes = open()
        val font = editor(notes).typeface
        assertNotEquals(Typeface.DEFAULT, font) // the asset font
        // Turning the device rebuilds the screen in place: unsaved text and font stay, nothing is minimized.
        editor(notes).setText("unsaved")
        notes.configurationChange(Configuration(app.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
            screenWidthDp = 800
            screenHeightDp = 400
        })
        after(0)
        assertEquals("unsaved", editor(notes).text.toString())
        // assertSame requires the very same Typeface object, so the font is kept rather than
        // loaded again.
        assertSame(font, editor(notes).typeface)
        assertFalse(alwayskeyboard.settings().minimized())
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        editor(notes).setText("a note longer than twenty")
        clickKey(root(notes), "Copy")
        assertEquals("a note longer than twenty", clipboard.primaryClip!!.getItemAt(0).text)
        // The toast holds the 25-character note cut to 20 characters: its first 17 plus "...".
        assertEquals("Copied to clipboard: a note longer tha...", ShadowToast.getTextOfLatestToast())

        clickKey(root(notes), "Paste")
        assertEquals("a note longer than twenty", editor(notes).text.toString())
        clipboard.setPrimaryClip(ClipData.newPlainText("", "!"))
        // Two pastes of "!" add it only once, just as pasting the editor's own text above left it
        // unchanged.
        clickKey(root(notes), "Paste")
        clickKey(root(notes), "Paste")
        assertEquals("a note longer than twenty!", editor(notes).text.toString())

        clickKey(root(notes), "OK")
        assertEquals("a note longer than twenty!", OnLock_Service.getSavedText())
        clickKey(root(notes), "Clear")
        assertEquals("", editor(notes).text.toString())
        // Cancel restores the text last stored by OK, which Clear had removed from the editor.
        clickKey(root(notes), "Cancel")
        assertEquals("a note longer than twenty!", editor(notes).text.toString())
    }
}
