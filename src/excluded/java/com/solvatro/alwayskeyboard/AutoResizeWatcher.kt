/*
 * Fits an EditRow's editor height to its text on every text change. It measures a throwaway
 * EditRow holding the same text, applies the new height, and may scroll the activity's scroll
 * view. It then stores the height in activity.wideSpacer.
 */
package com.solvatro.alwayskeyboard

import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View

class AutoResizeWatcher(private val editRow: com.solvatro.alwayskeyboard.EditRow, private val activity: CDummyActivity) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Any exception, such as a null layout or scrollView, is swallowed, so a failed pass
        // leaves whatever state it had reached.
        try {
            // Measure a detached copy of the text to find the height the editor needs
            val oText = editRow.editor.text.toString()
            val oRow = com.solvatro.alwayskeyboard.EditRow(activity)
            oRow.editor.gravity = Gravity.TOP or Gravity.LEFT
            oRow.editor.setTextIsSelectable(false)
            oRow.editor.setText(oText)
            // Width may reach OnLock_Service.flagsH3 while height is unconstrained, so
            // measuredHeight is the full wrapped text height.
            oRow.editor.measure(
                View.MeasureSpec.makeMeasureSpec(
                    OnLock_Service.flagsH3,
                    View.MeasureSpec.AT_MOST
                ), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            val newHeight = oRow.editor.measuredHeight + OnLock_Service.cursorIndex
            // Skipping equal heights avoids resetting the editor and scrolling on edits that do
            // not change the line count.
            if (newHeight != editRow.editor.height) {
                editRow.editor.height = newHeight
                val cursorPos = editRow.editor.selectionStart
                val layout = editRow.editor.layout
                val line = layout.getLineForOffset(cursorPos)
                val baseline = layout.getLineBaseline(line)
                val ascent = layout.getLineAscent(line)
                val x = layout.getPrimaryHorizontal(cursorPos)
                // Scrolls only when the cursor line's top, relative to the current scroll offset,
                // exceeds activity.cancelButton.
                if ((baseline + ascent).toFloat() - activity.scrollView!!.scrollY > activity.cancelButton) activity.scrollView!!.scrollTo(
                    0,
                    newHeight + activity.clearButton - activity.copyButton
                )
                activity.wideSpacer = newHeight
            }
        } catch (e: Exception) {
        }
    }

    override fun afterTextChanged(s: Editable) {
    }
}
