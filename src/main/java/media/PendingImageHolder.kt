/*
 * Gives PendingImage a second name; both refer to one class.
 */
package media

typealias PendingImageHolder = PendingImage
