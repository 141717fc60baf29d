package org.garvitec.protocol

/** A belt command. The frame handler and the primary button match it by ordinal: keep this order. */
enum class PadCommand { START, PAUSE, RESUME, STOP }
