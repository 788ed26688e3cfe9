/*
 * Resolves host names for OkHttp with a time limit: each lookup runs on a new thread, and any
 * failure or timeout is rethrown as UnknownHostException, with the original exception kept as its
 * cause.
 */
package app.network.okhttp

import okhttp3.Dns
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

class TimeoutDns(@JvmField val timeout: Long, @JvmField val timeUnit: TimeUnit) : Dns {
    override fun lookup(hostname: String): MutableList<InetAddress> {
        try {
            // Resolve on a separate thread so the lookup can be abandoned once the timeout elapses
            val futureTask = FutureTask(Callable { InetAddress.getAllByName(hostname).toMutableList() })
            Thread(futureTask).start()
            // This waits at most timeout units. A TimeoutException, an interruption, or an
            // ExecutionException wrapping the resolver's own error all end up in the catch, and
            // the resolving thread keeps running after a timeout.
            return futureTask[timeout, timeUnit]
        } catch (e: Exception) {
            val unknownHostException = UnknownHostException("Unable to resolve host $hostname")
            unknownHostException.initCause(e)
            throw unknownHostException
        }
    }
}
