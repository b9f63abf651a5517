/*
 * Lets callers use common.ServerTime under the name TimeUtil.
 */
package time

typealias TimeUtil = common.ServerTime
