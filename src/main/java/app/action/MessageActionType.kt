/*
 * The kinds of action on a message: read, edit, reply, delete.
 */
package app.action

enum class MessageActionType {
    Read,
    Edit,
    Reply,
    Delete
}
