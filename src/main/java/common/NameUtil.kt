/*
 * Exposes extensions.StringUtil in this package under the name NameUtil.
 */
package common

typealias NameUtil = extensions.StringUtil
