/*
 * Lets code name result.Result as DataResult, keeping its type parameter.
 */
package results

typealias DataResult<T> = result.Result<T>
