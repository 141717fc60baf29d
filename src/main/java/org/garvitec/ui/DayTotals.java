/*
 * Holds one day's step count, active seconds, kcal and distance in meters as an immutable value,
 * compared and hashed over all four fields.
 */
package org.garvitec.ui;

/**
 * A day's totals.
 */
public final class DayTotals {
    public final int steps;
    public final long activeSec;
    public final double kcal;
    public final double distanceM;

    public DayTotals(int steps, long activeSec, double kcal, double distanceM) {
        this.steps = steps;
        this.activeSec = activeSec;
        this.kcal = kcal;
        this.distanceM = distanceM;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DayTotals)) return false;
        DayTotals that = (DayTotals) other;
        // Doubles go through Double.compare so NaN equals NaN and 0.0 differs from -0.0; steps and
        // activeSec compare exactly.
        return this.steps == that.steps && this.activeSec == that.activeSec && Double.compare(this.kcal, that.kcal) == 0 && Double.compare(this.distanceM, that.distanceM) == 0;
    }

    public int hashCode() {
        // Long.hashCode XORs the two halves of activeSec, so it fits the int fold.
        return ((Integer.hashCode(this.steps) * 31 + Long.hashCode(this.activeSec)) * 31 + Double.hashCode(this.kcal)) * 31 + Double.hashCode(this.distanceM);
    }

    public String toString() {
        return "DayTotals(steps=" + this.steps + ", activeSec=" + this.activeSec + ", kcal=" + this.kcal + ", distanceM=" + this.distanceM + ")";
    }
}
