package com.solvatro.alwayskeyboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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

    private fun editor(notes: ActivityController<CDummyActivity>) = findAll(root(notes), EditText::class.java).single()

    @Test
    fun slotTextsSurviveSwitchingSlotsAndReopening() {
        var notes = open()
        editor(notes).setText("first note")
        clickKey(root(notes), "2")
        assertEquals("", editor(notes).text.toString())
        editor(notes).setText("second note")
        clickKey(root(notes), "0")
        assertEquals("first note", editor(notes).text.toString())

        notes.pause().stop()
        assertTrue(alwayskeyboard.settings().minimized())
        notes.restart().start().resume()
        after(0)
        assertEquals("first note", editor(notes).text.toString())
        notes.pause().stop().destroy()

        notes = open()
        assertEquals("first note", editor(notes).text.toString())
        clickKey(root(notes), "2")
        assertEquals("second note", editor(notes).text.toString())
    }

    @Test
    fun copyPasteClearCancelOkAndFont() {
        restartWith("fontStyle" to 3)
        val notes = open()
        assertNotEquals(Typeface.DEFAULT, editor(notes).typeface) // the asset font
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        editor(notes).setText("a note longer than twenty")
        clickKey(root(notes), "Copy")
        assertEquals("a note longer than twenty", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Copied to clipboard: a note longer tha...", ShadowToast.getTextOfLatestToast())

        clickKey(root(notes), "Paste")
        assertEquals("a note longer than twenty", editor(notes).text.toString())
        clipboard.setPrimaryClip(ClipData.newPlainText("", "!"))
        clickKey(root(notes), "Paste")
        clickKey(root(notes), "Paste")
        assertEquals("a note longer than twenty!", editor(notes).text.toString())

        clickKey(root(notes), "OK")
        assertEquals("a note longer than twenty!", OnLock_Service.getSavedText())
        clickKey(root(notes), "Clear")
        assertEquals("", editor(notes).text.toString())
        clickKey(root(notes), "Cancel")
        assertEquals("a note longer than twenty!", editor(notes).text.toString())
    }
}
