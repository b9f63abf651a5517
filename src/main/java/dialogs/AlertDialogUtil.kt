/*
 * Builds AlertDialogs from optional labels, listeners and colours. A button is added only when its
 * label is non-null. Button colours are set in an on-show listener. showAlertDialog accepts each
 * setting under several names and uses the first non-null one. showDialog is the shorter form,
 * with cancel control and one colour for all buttons.
 */
package dialogs

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.zoho.livechat.android.modules.messages.ui.fragments.InputDialogListener

/** Builds and shows the chat screen's alert dialogs. Nothing is shown without a context. */
object AlertDialogUtil {

    fun getAlertDialogBuilder(context: Context): AlertDialog.Builder = AlertDialog.Builder(context)

    fun createDialogBuilder(activity: FragmentActivity): AlertDialog.Builder = getAlertDialogBuilder(activity)

    /** Lets the e-mail input dialog submit from the keyboard and accept only a valid address. */
    fun setDialogListener(dialog: AlertDialog, listener: InputDialogListener) {
        listener.attach()
    }

    /**
     * Shows a dialog with up to three buttons. [buttonColor] colours every button;
     * [positiveButtonColor] and [negativeButtonColor] colour one. The parameters after
     * [dismissListener] are the same settings under the other names callers use.
     */
    fun showAlertDialog(
        context: Context?,
        title: String? = null,
        message: CharSequence? = null,
        positiveButtonText: String? = null,
        positiveButtonListener: DialogInterface.OnClickListener? = null,
        neutralButtonText: String? = null,
        negativeButtonText: String? = null,
        negativeButtonListener: DialogInterface.OnClickListener? = null,
        positiveButtonColor: Int? = null,
        negativeButtonColor: Int? = null,
        buttonColor: Int? = null,
        cancelListener: DialogInterface.OnCancelListener? = null,
        dismissListener: DialogInterface.OnDismissListener? = null,
        positiveText: String? = null,
        positiveClickListener: DialogInterface.OnClickListener? = null,
        positiveButtonClickListener: DialogInterface.OnClickListener? = null,
        positiveBtnClickListener: DialogInterface.OnClickListener? = null,
        positiveTextColor: Int? = null,
        negativeText: String? = null,
        negativeButtonClickListener: DialogInterface.OnClickListener? = null,
        negativeButtonTextColor: Int? = null,
        onCancelListener: DialogInterface.OnCancelListener? = null,
        onDismissListener: DialogInterface.OnDismissListener? = null
    ) {
        // A null context ends the call quietly: no dialog is built, and none of the listeners ever
        // runs.
        if (context == null) return
        // Duplicate names resolve left to right: positiveButtonText "Send" with positiveText "OK"
        // gives "Send", while positiveText "OK" alone gives "OK".
        val positiveLabel = positiveButtonText ?: positiveText
        val negativeLabel = negativeButtonText ?: negativeText
        val positiveColor = positiveButtonColor ?: positiveTextColor
        val negativeColor = negativeButtonColor ?: negativeButtonTextColor
        // Cancel and dismiss listeners follow the same rule: cancelListener wins over
        // onCancelListener, and dismissListener over onDismissListener.
        val builder = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setOnCancelListener(cancelListener ?: onCancelListener)
            .setOnDismissListener(dismissListener ?: onDismissListener)
        // With no positive label there is no positive button, and all four positive listeners are
        // dropped. Of the listeners given, the first in this order is used.
        if (positiveLabel != null) {
            builder.setPositiveButton(
                positiveLabel,
                positiveButtonListener ?: positiveClickListener ?: positiveButtonClickListener ?: positiveBtnClickListener
            )
        }
        // The neutral button gets no listener, so tapping it only closes the dialog.
        if (neutralButtonText != null) builder.setNeutralButton(neutralButtonText, null)
        // negativeButtonListener wins over negativeButtonClickListener. As with the positive
        // button, the negative button is left out when no label is given.
        if (negativeLabel != null) builder.setNegativeButton(negativeLabel, negativeButtonListener ?: negativeButtonClickListener)
        val dialog = builder.create()
        // Colours are applied on show because the dialog's buttons are only available once it is
        // shown; the ?. calls cover a missing button.
        dialog.setOnShowListener {
            // buttonColor is applied first, so positiveColor and negativeColor overwrite it on
            // their own button: grey buttonColor with blue positiveColor gives a blue positive
            // button and grey neutral and negative buttons.
            buttonColor?.let { color ->
                for (which in BUTTONS) dialog.getButton(which)?.setTextColor(color)
            }
            positiveColor?.let { dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(it) }
            negativeColor?.let { dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(it) }
        }
        dialog.show()
    }

    /**
     * The positional form: positive, neutral and negative buttons, one colour for all of them,
     * and whether Back or a tap outside closes the dialog.
     */
    fun showDialog(
        context: Context?,
        title: String? = null,
        message: CharSequence? = null,
        posText: String? = null,
        posListener: DialogInterface.OnClickListener? = null,
        neuText: String? = null,
        negText: String? = null,
        negListener: DialogInterface.OnClickListener? = null,
        buttonColor: Int? = null,
        neuListener: DialogInterface.OnClickListener? = null,
        dismissListener: DialogInterface.OnDismissListener? = null,
        cancelable: Boolean = true,
        cancelOnTouchOutside: Boolean = true
    ) {
        if (context == null) return
        val builder = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setOnDismissListener(dismissListener)
        // Each button is added only when it has a label; otherwise its listener is ignored. Here,
        // unlike showAlertDialog, the neutral button may carry its own listener.
        if (posText != null) builder.setPositiveButton(posText, posListener)
        if (neuText != null) builder.setNeutralButton(neuText, neuListener)
        if (negText != null) builder.setNegativeButton(negText, negListener)
        val dialog = builder.create()
        // Touch-outside cancelling is a Dialog setting, so it is set on the created dialog rather
        // than on the builder.
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside)
        dialog.setOnShowListener {
            // One colour for every button; showDialog has no per-button colour.
            buttonColor?.let { color ->
                for (which in BUTTONS) dialog.getButton(which)?.setTextColor(color)
            }
        }
        dialog.show()
    }

    private val BUTTONS = intArrayOf(
        DialogInterface.BUTTON_POSITIVE,
        DialogInterface.BUTTON_NEUTRAL,
        DialogInterface.BUTTON_NEGATIVE
    )
}
