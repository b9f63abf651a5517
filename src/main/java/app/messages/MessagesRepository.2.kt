package app.messages

import android.app.Application
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.messages.data.remote.responses.MessageResponse
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import domain.MessageRepository
import errors.RequestFailure
import mappers.MessageResponseMapper
import results.DataResult
import sync.MessageSync.SyncType
import utils.ObjectUtil

internal class MessagesRepository private constructor(
    private val application: Application
) : MessageRepository {

    companion object {
        private var instance: MessagesRepository? = null
        private val lock = Any()

        fun getInstance(application: Application): MessagesRepository {
            synchronized(lock) {
                return instance ?: MessagesRepository(application).also { instance = it }
            }
        }
    }

    enum class RetryType {
        GeneralRetry,
        WmsFailedRetry
    }

    override suspend fun syncMessages(
        acknowledgementKey: String?,
        conversationId: String?,
        chatId: String?,
        referenceId: String?,
        messageId: String?,
        fromTime: Long?,
        toTime: Long?,
        isZldtSync: Boolean,
        syncType: SyncType?,
        useStoredSyncTime: Boolean,
        isFollowUpSync: Boolean
    ): DataResult<MessageSyncData> {
        var type = syncType
        // Reconnection is handled exactly like a Bottom sync in every later step.
        if (syncType == SyncType.Reconnection) {
            type = SyncType.Bottom
        }
        // Page size from the "transcript_limit" property, kept within 20..99
        val limit = ObjectUtil.toInteger(System.getProperty("transcript_limit", "50"))
            .coerceAtLeast(20)
            .coerceAtMost(99)
        val screenName = getCommonPreferences().getScreenName()
        // A stored sync time is read only for non-zldt syncs that ask for it; otherwise it stays
        // null and Bottom/Top paging starts fresh.
        val syncTime: Long? = if (!isZldtSync && useStoredSyncTime) {
            getConversationsDataSource().getSyncTime(chatId, type).data
        } else {
            null
        }

        // A stored sync time of -2 means the top of the conversation has already been reached
        if (type == SyncType.Top && syncTime == -2L) {
            // The request is skipped and only the stored completion data is returned.
            return DataResult.success(getSyncCompletionData(chatId).data!!)
        }

        // Missing inputs produce a failed response instead of throwing, so execution still reaches
        // the completion data returned at the end.
        val response: SalesIQResponse<List<MessageResponse>> = if (!screenName.isNullOrEmpty()) {
            if (isZldtSync) {
                val zldt = getCommonPreferences().getZldt()
                (if (zldt != null) getMessagesRemoteDataSource().getMessagesByZldt(screenName, zldt) else null)
                    ?: run {
                        val message = "The following variable(s) must not be null for /messages (GET): " +
                            joinNullVariableNames(buildList<Pair<String?, String>> { add(Pair(null, "zldt")) })
                        reportFailure(RequestFailure.MissingSession(message))
                        SalesIQResponse.b(Throwable(message))
                    }
            } else {
                (
                    if (conversationId != null) {
                        // Start time is null for Top or ScrollToMessage, or whenever messageId is
                        // given. LoadMore pages from fromTime and Bottom from the stored sync
                        // time. Direction is "bottom" unless the sync is Top or a non-Bottom sync
                        // has a stored time.
                        getMessagesRemoteDataSource().getMessages(
                            screenName,
                            conversationId,
                            limit,
                            if ((type != SyncType.Bottom && type != SyncType.LoadMore) || messageId != null) {
                                null
                            } else if (type == SyncType.LoadMore) {
                                fromTime
                            } else {
                                syncTime
                            },
                            if (type == SyncType.Top && messageId == null) toTime else null,
                            if (type == SyncType.Top || (syncTime != null && type != SyncType.Bottom)) null else "bottom",
                            messageId
                        )
                    } else {
                        null
                    }
                    ) ?: run {
                    val message = "The following variable(s) must not be null for /messages (GET): " +
                        joinNullVariableNames(buildList<Pair<String?, String>> { add(Pair(null, "conversationId")) })
                    reportFailure(RequestFailure.MissingParameters(message))
                    SalesIQResponse.b(Throwable(message))
                }
            }
        } else {
            val message = "The following variable(s) must not be null for /messages (GET): " +
                joinNullVariableNames(
                    buildList<Pair<String?, String>> {
                        // zldt is listed only for a zldt sync whose zldt is missing, while
                        // screenName is always listed.
                        if (isZldtSync && ObjectUtil.isNull(getCommonPreferences().getZldt())) {
                            add(Pair(null, "zldt"))
                        }
                        add(Pair(screenName, "screenName"))
                    }
                )
            reportFailure(RequestFailure.MissingParameters(message))
            SalesIQResponse.b(Throwable(message))
        }

        if (response.isSuccess) {
            val responses = response.data
            if (responses != null) {
                val chat = getConversationsDataSource().getChat(chatId)
                val messages = MessageResponseMapper.toMessageEntities(
                    responses,
                    application,
                    chat ?: getConversationsDataSource().getChatFromAcknowledgementKey(acknowledgementKey),
                    acknowledgementKey,
                    conversationId,
                    chatId,
                    referenceId,
                    getCommonPreferences().getVisitorId(),
                    getMessageParser()
                )
                if (messages != null) {
                    if (type != SyncType.ScrollToMessage && type != SyncType.LoadMore) {
                        // Bottom syncs that resume from a positive stored time insert their
                        // messages further down, together with the unsynced-time list. A lone
                        // message here is checked as a boundary, and if that check returns false
                        // its server time is dropped from the unsynced list.
                        if (type == SyncType.Bottom && ObjectUtil.isNotNull(syncTime) && syncTime!! > 0L) {
                            val lastResponse = responses.lastOrNull()
                            if (lastResponse != null && messages.size == 1) {
                                if (processBoundaryMessage(lastResponse, chatId) == false) {
                                    getConversationsDataSource().removeUnSyncTimeList(chatId, lastResponse.serverTime)
                                }
                            }
                        } else {
                            getMessagesLocalDataSource().insertMessages(messages)
                        }
                        // Keep loading newer pages while the server reports more data
                        if (!isFollowUpSync && type == SyncType.Bottom && response.moreDataAvailable && fromTime != null) {
                            // The follow-up call passes isFollowUpSync = true and fromTime = null,
                            // so it never recurses again, and its result is ignored.
                            syncMessages(
                                acknowledgementKey,
                                conversationId,
                                chatId,
                                referenceId,
                                null,
                                null,
                                null,
                                isZldtSync,
                                SyncType.Bottom,
                                false,
                                true
                            )
                        }
                        // Modified messages are fetched only when the header time is newer than
                        // the stored one. The fetch starts at the latest local server time, or the
                        // last mapped message's time if nothing is stored, and uses the maximum
                        // page size of 99.
                        val lastModifiedTime = response.headers?.get("message_last_modified_time")?.toLongOrNull()
                        if (lastModifiedTime != null) {
                            val lastMessageTime = messages.lastOrNull()?.time
                            val storedLastModifiedTime =
                                getConversationsDataSource().getMessageLastModifiedTime(chatId).data
                            var startTime = getMessagesLocalDataSource().getLatestServerTime(chatId).data
                            if (storedLastModifiedTime == null || storedLastModifiedTime < lastModifiedTime) {
                                if (startTime == null) {
                                    startTime = lastMessageTime?.serverTime
                                }
                                if (startTime != null && conversationId != null) {
                                    syncModifiedMessages(
                                        acknowledgementKey,
                                        conversationId,
                                        chatId,
                                        referenceId,
                                        startTime,
                                        lastModifiedTime,
                                        99
                                    )
                                }
                            }
                        }
                    } else {
                        // The first response is treated as a boundary unless it has sequence 1 or
                        // is the only one. The last is always treated as one, so a single response
                        // is processed once.
                        responses.firstOrNull()
                            ?.takeIf { !(it.sequenceId == 1L || responses.size <= 1) }
                            ?.let { processBoundaryMessage(it, chatId) }
                        responses.lastOrNull()?.let { processBoundaryMessage(it, chatId) }
                    }

                    if (!isZldtSync) {
                        if (type == SyncType.Top) {
                            if (!response.moreDataAvailable) {
                                // Storing -2 makes later Top syncs for this chat return early
                                // above.
                                updateSyncTime(chatId, type, -2L)
                            }
                        } else {
                            if (type == SyncType.Bottom && ObjectUtil.isNull(syncTime) && !response.moreDataAvailable) {
                                // A first Bottom sync that received everything has also reached
                                // the top, so Top is marked complete.
                                updateSyncTime(chatId, SyncType.Top, -2L)
                            }
                            // This is null when the response list is empty.
                            updateSyncTime(chatId, type, responses.lastOrNull()?.serverTime)
                        }
                    }

                    if (type == SyncType.ScrollToMessage ||
                        (type == SyncType.Bottom && ObjectUtil.isNotNull(syncTime) && syncTime!! > 0L)
                    ) {
                        val localDataSource = getMessagesLocalDataSource()
                        val unSyncedTimes = getConversationsDataSource().getUnSyncedTimeList(chatId).data
                        localDataSource.insertMessagesWithUnSyncedTimes(chatId, messages, unSyncedTimes)
                    } else {
                        val serverTimes = messages.map { it.time.serverTime }.toMutableList()
                        if (type == SyncType.LoadMore) {
                            // Only the server-time list is reversed for LoadMore; the messages are
                            // inserted in their received order.
                            serverTimes.reverse()
                            getMessagesLocalDataSource().insertMessages(messages)
                        }
                        updateUnSyncedTimeList(chatId, serverTimes)
                    }
                    refreshDateDifferenceContents(acknowledgementKey, chatId)
                }
            }
        }

        val syncData = getSyncCompletionData(chatId).data!!
        @Suppress("UNCHECKED_CAST")
        val syncResponse = response as SalesIQResponse<MessageSyncData>
        // moreDataAvailable is reported only for Bottom syncs; every other type reports false.
        return com.zoho.livechat.android.modules.common.data.remote.responses.a_2.c(
            syncResponse.copy(
                syncData.copy(if (type == SyncType.Bottom) response.moreDataAvailable else false)
            )
        )
    }
}
