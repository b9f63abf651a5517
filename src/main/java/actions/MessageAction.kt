/*
 * MessageAction is another name for the MessageActionType enum.
 */
package actions

typealias MessageAction = app.action.MessageActionType
