/*
 * Lets callers use common.ViewUtil under the name ViewHelper.
 */
package util

typealias ViewHelper = common.ViewUtil
