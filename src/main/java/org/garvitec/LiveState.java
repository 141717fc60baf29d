/*
 * Holds one shared MutableStateFlow of Live, seeded with a new Live.
 */
package org.garvitec;

import kotlinx.coroutines.flow.StateFlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;

abstract public class LiveState {
    public static final MutableStateFlow<Live> flow = StateFlowKt.MutableStateFlow(new Live());
}
