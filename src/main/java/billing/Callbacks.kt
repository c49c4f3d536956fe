package billing

/**
 * A [ValueCallback] that runs a function.
 */
class FunctionCallback<T>(private val function: (T) -> Unit) : ValueCallback<T> {
    override fun accept(value: T) = function(value)
}

/**
 * A [ValueCallback] that passes values on only while connected; it starts disconnected.
 */
class ConnectableListener<T>(private val listener: (T) -> Unit) : ValueCallback<T> {
    /**
     * Values arriving while disconnected are dropped, not queued for later.
     */
    private var connected = false

    fun connect() {
        connected = true
    }

    fun disconnect() {
        connected = false
    }

    override fun accept(value: T) {
        if (connected) listener(value)
    }
}
