/*
 * formatting.MessageFormatter is another name for the one type text.TextFormatter.
 */
package formatting

typealias MessageFormatter = text.TextFormatter
