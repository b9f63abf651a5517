/*
 * Validates the e-mail field of a dialog. attach sets the field up as an e-mail input with a Done
 * action and registers this object as both its text watcher and its editor-action listener. Each
 * edit enables or disables the positive button, and Done or Enter clicks it only for a valid
 * address.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import android.content.DialogInterface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Patterns
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * Watches the e-mail field of the transcript dialog: the positive button is enabled only for a
 * valid address, and the keyboard's Done (or Enter) presses it.
 */
class InputDialogListener(private val input: EditText, private val dialog: AlertDialog) :
    TextWatcher, TextView.OnEditorActionListener {

    fun attach() {
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        input.imeOptions = EditorInfo.IME_ACTION_DONE
        input.addTextChangedListener(this)
        input.setOnEditorActionListener(this)
    }

    private fun isValid() = Patterns.EMAIL_ADDRESS.matcher(input.text.toString().trim()).matches()

    override fun afterTextChanged(s: Editable) {
        // getButton is null until the dialog is shown, and the safe call then skips the update.
        // The button state changes only after an edit.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = isValid()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // This is either the keyboard's Done action or a hardware Enter key-down.
        val submit = actionId == EditorInfo.IME_ACTION_DONE ||
            event?.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER
        // Returning false lets the default handling run, so invalid text is never submitted.
        if (!submit || !isValid()) return false
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        return true
    }
}
