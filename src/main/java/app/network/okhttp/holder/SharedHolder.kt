/*
 * Keeps one SharedHolder, created lazily under a lock on first access.
 */
package app.network.okhttp.holder

class SharedHolder {

    companion object {
        @JvmField
        val sharedLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { SharedHolder() }
    }


}
