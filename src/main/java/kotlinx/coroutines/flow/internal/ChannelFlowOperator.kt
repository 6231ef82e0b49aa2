/*
 * Runs a flow operator either directly in the caller's coroutine or through the channel-based
 * ChannelFlow machinery. collect takes the cheapest path that fits: a plain flowCollect call, an
 * undispatched context switch, or super.collect. super.collect runs produceImpl in a producer
 * coroutine that forwards values through a SendingCollector. Subclasses supply only flowCollect,
 * which all three paths use.
 */
package kotlinx.coroutines.flow.internal

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.newCoroutineContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * Base class for channel flow operators that work on an [upstream] flow.
 */
internal abstract class ChannelFlowOperator<S, T>(
    @JvmField protected val upstream: Flow<S>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {

    override suspend fun collect(collector: FlowCollector<T>) {
        // Without a requested channel, collect directly when the context allows it
        if (capacity == Channel.OPTIONAL_CHANNEL) {
            val collectContext = coroutineContext
            // If merging the operator's context into the caller's changes nothing, collection can
            // run inline with no channel and no context switch.
            val newContext = collectContext.newCoroutineContext(context)
            if (newContext == collectContext) {
                return flowCollect(collector)
            }
            // Other elements differ but the dispatcher is the same, so the context can be switched
            // without a thread hop and still without a channel.
            if (newContext[ContinuationInterceptor] == collectContext[ContinuationInterceptor]) {
                return collectWithContextUndispatched(collector, newContext)
            }
        }
        super.collect(collector)
    }

    private suspend fun collectWithContextUndispatched(collector: FlowCollector<T>, newContext: CoroutineContext) {
        // Collects upstream in newContext while emitting in the collector's original context
        val originalContextCollector = collector.withUndispatchedContextCollector(coroutineContext)
        return withContextUndispatched(newContext, originalContextCollector, block = { flowCollect(it) })
    }

    protected abstract suspend fun flowCollect(collector: FlowCollector<T>)

    protected override suspend fun produceImpl(scope: ProducerScope<T>): Unit =
        flowCollect(SendingCollector(scope))

    override fun toString(): String = "$upstream -> ${super.toString()}"
}
