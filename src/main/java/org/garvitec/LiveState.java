package org.garvitec;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.StateFlowImpl;

abstract public class LiveState {
    /**
     * One process-wide flow, created at class load with its starting Live value.
     */
    public static final StateFlowImpl flow = FlowKt.MutableStateFlow(new Live(null, 8191));
}
