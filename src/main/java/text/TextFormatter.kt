/*
 * Turns chat markup into spans one marker at a time, in the order bold, italic, strike. Each
 * matched pair loses its markers, and the text between them gets a new span. One shared instance
 * serves all callers, also as DisplayNameFormatter.
 */
package text

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan

/** Shows chat markup in names and questions: *bold*, _italic_ and ~struck~ text, markers removed. */
class TextFormatter private constructor() {

    fun format(text: String?): CharSequence {
        val builder = SpannableStringBuilder(text.orEmpty())
        for ((marker, span) in markers) {
            var match = markupPattern(marker).find(builder)
            while (match != null) {
                val start = match.range.first
                val end = match.range.last
                // Deleting the closing marker first keeps start valid: for "*ab*" (range 0..3) the
                // text becomes "ab", and the span covers 0 to 2, which is end - 1.
                builder.delete(end, end + 1)
                builder.delete(start, start + 1)
                builder.setSpan(span(), start, end - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                match = markupPattern(marker).find(builder, end - 1)
            }
        }
        return builder
    }

    companion object {
        private val markers = listOf<Pair<Char, () -> Any>>(
            '*' to { StyleSpan(Typeface.BOLD) },
            '_' to { StyleSpan(Typeface.ITALIC) },
            '~' to { StrikethroughSpan() }
        )

        private fun markupPattern(marker: Char): Regex {
            val m = "\\$marker"
            // The marked text must start and end with a character that is neither a space nor the
            // marker, so "* a *" and "**" stay as typed.
            return Regex("$m[^$m\\s](?:[^$m]*[^$m\\s])?$m")
        }

        private val instance = TextFormatter()

        fun getInstance(): TextFormatter = instance
    }
}

typealias DisplayNameFormatter = TextFormatter
