package app.api

/**
 * Where the chat server is: the system property chat.server.url, by default the stand-in in
 * stubs/ started on its own on this machine.
 */
object ChatServerUrl {

    const val PROPERTY = "chat.server.url"

    fun get(): String = System.getProperty(PROPERTY, "http://localhost:8080").trimEnd('/')
}
