/*
 * Lets code name app.api.ChatApiImpl as MessagesRemoteDataSource; one class.
 */
package remote

typealias MessagesRemoteDataSource = app.api.ChatApiImpl
