/*
 * Holds a weight in kilograms and a height in centimeters as an immutable value, with a shared
 * DEFAULT of 70 kg and 170 cm.
 */
package org.garvitec.protocol;

/**
 * The user's body measurements.
 */
public final class Profile {
    public final double weightKg;
    public final double heightCm;

    public Profile(double weightKg, double heightCm) {
        this.weightKg = weightKg;
        this.heightCm = heightCm;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Profile)) return false;
        Profile that = (Profile) other;
        // Double.compare makes NaN equal to itself and keeps 0.0 apart from -0.0.
        return (Double.compare(this.weightKg, that.weightKg) == 0) &&
                Double.compare(this.heightCm, that.heightCm) == 0;
    }

    public int hashCode() {
        // Folds both hashes with the multiplier 31.
        return Double.hashCode(this.weightKg) * 31 + Double.hashCode(this.heightCm);
    }

    public String toString() {
        return "Profile(weightKg=" + this.weightKg + ", heightCm=" + this.heightCm + ")";
    }

    /** Default weight and height. */
    public static final Profile DEFAULT = new Profile(70.0, 170.0);
}
