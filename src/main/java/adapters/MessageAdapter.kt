/*
 * MessageAdapter is another name for ChatAdapter, the same class.
 */
package adapters

typealias MessageAdapter = ChatAdapter
