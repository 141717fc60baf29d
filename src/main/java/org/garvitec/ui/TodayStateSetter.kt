package org.garvitec.ui

import androidx.compose.runtime.MutableState

/** Callback that writes each value it receives into [state]. */
internal fun <T> stateSetter(state: MutableState<T>): (T) -> Unit = { state.value = it }
