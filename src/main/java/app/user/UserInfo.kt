package app.user

/** The repository keeps the attachment data source in the field that other code names UserInfo. */
typealias UserInfo = app.attachments.AttachmentDataSource
