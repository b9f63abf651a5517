package payload

/** Data pushed to the chat server under an app id; it is sent as its type name and its fields. */
interface ChatPayload
