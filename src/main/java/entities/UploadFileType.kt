/*
 * Kinds of upload: a text or a voice note.
 */
package entities

enum class UploadFileType {
    Text,
    VoiceNote
}
