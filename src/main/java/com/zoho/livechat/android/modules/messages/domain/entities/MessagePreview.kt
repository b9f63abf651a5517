package com.zoho.livechat.android.modules.messages.domain.entities

import text.EmojiProcessor

/** One line for the reply or edit bar: the text, else the file's name. */
fun Message.toPreviewText(textSize: Float): CharSequence =
    EmojiProcessor.getInstance().process(content ?: attachment?.fileName ?: extras?.fileName, textSize)
