package org.garvitec.protocol;

public final class SleepGate {
    /**
     * Typed as Object, so callers must cast it themselves.
     */
    public Object quietSince;
    public int minutes;
    public boolean resting;
}
