/*
 * Maps one row of the Room table profile to an immutable object with an int primary key, a weight
 * and a height, compared and hashed by all three fields.
 */
package org.garvitec.data;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** The user's body measurements: one row, id 1. */
@Entity(tableName = "profile")
public final class ProfileEntity {
    @PrimaryKey
    public final int id;
    public final double weightKg;
    public final double heightCm;

    public ProfileEntity(int id, double weightKg, double heightCm) {
        this.id = id;
        this.weightKg = weightKg;
        this.heightCm = heightCm;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ProfileEntity)) return false;
        ProfileEntity that = (ProfileEntity) other;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        return this.id == that.id && Double.compare(this.weightKg, that.weightKg) == 0 && Double.compare(this.heightCm, that.heightCm) == 0;
    }

    public int hashCode() {
        // Matches equals, since equal fields give equal Double hashes.
        return ((Integer.hashCode(this.id) * 31 + Double.hashCode(this.weightKg)) * 31) + Double.hashCode(this.heightCm);
    }

    public String toString() {
        return "ProfileEntity(id=" + this.id + ", weightKg=" + this.weightKg + ", heightCm=" + this.heightCm + ")";
    }
}
