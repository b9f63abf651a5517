/*
 * Lets code name adapters.ChatAdapter as MessagesAdapter; both mean one class.
 */
package messages

typealias MessagesAdapter = adapters.ChatAdapter
