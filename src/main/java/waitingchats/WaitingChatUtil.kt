/*
 * Lets callers use waiting.WaitingChatStore under the name WaitingChatUtil.
 */
package waitingchats

typealias WaitingChatUtil = waiting.WaitingChatStore
