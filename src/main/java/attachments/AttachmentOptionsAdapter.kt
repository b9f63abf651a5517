/*
 * Lets code refer to adapters.AttachmentAdapter by this other name.
 */
package attachments

typealias AttachmentOptionsAdapter = adapters.AttachmentAdapter
