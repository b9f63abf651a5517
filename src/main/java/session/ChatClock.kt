/*
 * Lets session code name common.ServerTime as ChatClock; one type.
 */
package session

typealias ChatClock = common.ServerTime
