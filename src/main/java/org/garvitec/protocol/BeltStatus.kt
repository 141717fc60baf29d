package org.garvitec.protocol

/**
 * The belt's state from the vendor frame. Matched by ordinal in the frame handler and in Controls:
 * 0 and 2 are at rest, 1 and 3 moving, 4 and 5 paused; keep this order.
 */
enum class BeltStatus { IDLE, STARTING, STOPPED, RUNNING, PAUSING, PAUSED, UNKNOWN }
