package kotlinx.coroutines.flow.internal

import kotlinx.coroutines.flow.FlowCollector

// Block used for undispatched collection: hands the given collector to the operator.
internal fun <S, T> ChannelFlowOperator<S, T>.collectWithContextUndispatchedBlock(): suspend (FlowCollector<T>) -> Unit =
    { collector -> f(collector) }
