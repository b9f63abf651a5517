/*
 * Adds other names for message mappers: a type alias for the response mapper and an entity-mapping
 * extension.
 */
package mapper

import app.mapper.toMessageEntity
import com.google.gson.Gson
import com.zoho.livechat.android.modules.messages.domain.entities.Message

typealias MessageListEntityMapper = mappers.MessageResponseMapper

/** Other name of app.mapper.toMessageEntity. */
fun Message.toEntity(gson: Gson, visitorId: String) = toMessageEntity(gson, visitorId)
