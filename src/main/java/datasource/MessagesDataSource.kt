package datasource

/** Other name of the local messages store. */
typealias MessagesDataSource = local.MessagesLocalDataSource
