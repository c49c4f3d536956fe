/*
 * Single-method callback that receives one value of type T.
 */
package billing

interface ValueCallback<T> {
    fun accept(value: T)
}
