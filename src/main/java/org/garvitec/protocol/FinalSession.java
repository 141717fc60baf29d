/*
 * Stores a finished session's start and end times, active seconds and its distance, step and kcal
 * totals as an immutable value. Each total sits next to a Source field, and equals, hashCode and
 * toString cover all nine fields in the same order.
 */
package org.garvitec.protocol;

/**
 * A finished session's totals, each with the source it was taken from.
 */
public final class FinalSession {
    public final long startMs;
    public final long endMs;
    public final long activeSec;
    public final double distanceM;
    public final Source distanceSource;
    public final int steps;
    public final Source stepsSource;
    public final double kcal;
    public final Source kcalSource;

    public FinalSession(long startMs, long endMs, long activeSec, double distanceM, Source distanceSource,
                        int steps, Source stepsSource, double kcal, Source kcalSource) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.activeSec = activeSec;
        this.distanceM = distanceM;
        this.distanceSource = distanceSource;
        this.steps = steps;
        this.stepsSource = stepsSource;
        this.kcal = kcal;
        this.kcalSource = kcalSource;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FinalSession)) return false;
        FinalSession that = (FinalSession) other;
        // Source fields are compared with ==, so they must be the same instance; the doubles use
        // Double.compare, so NaN equals NaN and 0.0 differs from -0.0.
        return this.startMs == that.startMs && this.endMs == that.endMs && this.activeSec == that.activeSec && Double.compare(this.distanceM, that.distanceM) == 0 && this.distanceSource == that.distanceSource && this.steps == that.steps && this.stepsSource == that.stepsSource && Double.compare(this.kcal, that.kcal) == 0 && this.kcalSource == that.kcalSource;
    }

    public int hashCode() {
        // Calls hashCode on each Source field, so a null source throws NullPointerException here
        // even though equals accepts it; int overflow in the 31-based fold simply wraps.
        return (((((((Long.hashCode(this.startMs) * 31 + Long.hashCode(this.endMs)) * 31 + Long.hashCode(this.activeSec)) * 31 + Double.hashCode(this.distanceM)) * 31 + this.distanceSource.hashCode()) * 31 + Integer.hashCode(this.steps)) * 31 + this.stepsSource.hashCode()) * 31 + Double.hashCode(this.kcal)) * 31 + this.kcalSource.hashCode();
    }

    public String toString() {
        return "FinalSession(startMs=" + this.startMs + ", endMs=" + this.endMs + ", activeSec=" + this.activeSec + ", distanceM=" + this.distanceM + ", distanceSource=" + this.distanceSource + ", steps=" + this.steps + ", stepsSource=" + this.stepsSource + ", kcal=" + this.kcal + ", kcalSource=" + this.kcalSource + ")";
    }
}
