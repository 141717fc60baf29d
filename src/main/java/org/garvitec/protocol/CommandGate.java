package org.garvitec.protocol;

/**
 * A spacing gate between FTMS control commands.
 */
public final class CommandGate {
    /** Time (System.nanoTime) before which no command should be fired. */
    public long clearAtNanos;

    /** Time left in this gate, in nanoseconds (zero when it is already clear). */
    public long availableTimeNanos() {
        // Subtracting before comparing keeps this right across nanoTime wraparound. For example, a
        // gate 5,000 ns ahead returns 5000, and a passed one returns 0.
        return Math.max(0L, clearAtNanos - System.nanoTime());
    }
}
