/*
 * Makes app.util.ObjectUtil usable as extensions.ObjectUtil. Both names refer to one class.
 */
package extensions

typealias ObjectUtil = app.util.ObjectUtil
