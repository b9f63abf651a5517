/*
 * ChatApi is another name for ChatApiImpl, the HTTP messages client.
 */
package app.api

typealias ChatApi = ChatApiImpl
