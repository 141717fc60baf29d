/*
 * Mutable holder: nullable quietSince, minutes count and resting flag.
 */
package org.garvitec.protocol;

public final class SleepGate {
    public Long quietSince;
    public int minutes;
    public boolean resting;
}
