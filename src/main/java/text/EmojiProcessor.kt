/*
 * Goes through a text one code point at a time and gives each emoji an absolute-size span of the
 * given text size. One shared instance serves all callers.
 */
package text

import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan

/** Sizes the emoji in a text to the text size they are shown at. */
class EmojiProcessor private constructor() {

    fun process(text: String?, textSize: Float): CharSequence {
        val result = SpannableString(text.orEmpty())
        var index = 0
        while (index < result.length) {
            // Reading whole code points and stepping by charCount puts both chars of a surrogate
            // pair in one span.
            val codePoint = Character.codePointAt(result, index)
            val length = Character.charCount(codePoint)
            if (isEmoji(codePoint)) {
                result.setSpan(AbsoluteSizeSpan(textSize.toInt()), index, index + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            index += length
        }
        return result
    }

    private fun isEmoji(codePoint: Int): Boolean =
        codePoint >= 0x2600 && Character.getType(codePoint) == Character.OTHER_SYMBOL.toInt()

    companion object {
        private val instance = EmojiProcessor()

        fun getInstance(): EmojiProcessor = instance
    }
}
