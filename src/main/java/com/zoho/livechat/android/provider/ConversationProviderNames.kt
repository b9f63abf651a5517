package com.zoho.livechat.android.provider

// Other names the chat screen uses for ConversationProvider.
typealias ChatDatabase = ConversationProvider
typealias ChatProvider = ConversationProvider
typealias ConversationProviderUtil = ConversationProvider
typealias ConversationStore = ConversationProvider
typealias ConversationsProvider = ConversationProvider
typealias ProviderUtil = ConversationProvider
