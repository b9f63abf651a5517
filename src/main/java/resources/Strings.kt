/*
 * Gives the chat screen's string names their resource ids, covering the consent prompt, notices,
 * share preview and message input.
 */
package resources

import com.zoho.livechat.android.R

/** String ids under the names the chat screen uses. R ids are not constants, so these are getters. */
object Strings {
    /**
     * The next five ids share the chat_consent_ prefix; only the policy link name adds Text to its
     * resource name.
     */
    val chatConsentTitle: Int get() = R.string.chat_consent_title
    val chatConsentMessage: Int get() = R.string.chat_consent_message
    val chatConsentPolicyLinkText: Int get() = R.string.chat_consent_policy_link
    val chatConsentAccept: Int get() = R.string.chat_consent_accept
    val chatConsentDecline: Int get() = R.string.chat_consent_decline
    val chatUnavailableMessage: Int get() = R.string.chat_unavailable_message
    val botTriggerDelayedMessage: Int get() = R.string.bot_trigger_delayed_message
    val shareCaption: Int get() = R.string.share_caption
    val shareFileText: Int get() = R.string.share_file_text
    val shareMediaText: Int get() = R.string.share_media_text
    /**
     * From here on each name matches its resource name exactly.
     */
    val edit_message: Int get() = R.string.edit_message
    val input_card_hint: Int get() = R.string.input_card_hint
    val pending_action_hint: Int get() = R.string.pending_action_hint
    val type_message_hint: Int get() = R.string.type_message_hint
    val you: Int get() = R.string.you
}
