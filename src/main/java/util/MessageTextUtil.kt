package util

import utils.TextSegment
import utils.extractTextSegments

object MessageTextUtil {

    /** The text's runs (links and plain text); null without a text. */
    fun getTextMeta(text: String?): List<TextSegment>? = text?.let { extractTextSegments(it) }
}
