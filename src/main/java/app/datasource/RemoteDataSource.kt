package app.datasource

// Other names of the local messages store (the repository reaches it as getRemoteApi()).
typealias RemoteDataSource = local.MessagesLocalDataSource

typealias RemoteDataSourceImpl = local.MessagesLocalDataSource
