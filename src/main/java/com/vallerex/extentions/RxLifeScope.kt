/*
 * Runs blocks on the main dispatcher under a SupervisorJob, so one failing block does not cancel
 * its siblings. Each launch catches any Throwable, hands it to onError, and then runs onFinally.
 * Cancellation is a Throwable too, so onError also sees it.
 */
package com.vallerex.extentions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * A coroutine scope on the main thread whose blocks report their own failures instead of
 * crashing.
 */
class RxLifeScope {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * With no onError, a failure is caught and dropped.
     */
    fun launch(block: suspend CoroutineScope.() -> Unit): Job = launch(block, null)

    fun launch(
        block: suspend CoroutineScope.() -> Unit,
        onError: ((Throwable) -> Unit)? = null,
        onStart: (() -> Unit)? = null,
        onFinally: (() -> Unit)? = null
    ): Job = scope.launch {
        try {
            // onStart runs inside the try, so an exception it throws also reaches onError.
            onStart?.invoke()
            block()
        } catch (e: Throwable) {
            onError?.invoke(e)
        } finally {
            onFinally?.invoke()
        }
    }
}
