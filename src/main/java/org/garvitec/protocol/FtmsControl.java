/*
 * Builds the byte frames for the FTMS control point and holds the reply type. WalkService writes
 * requestControl once per link before its first command, then command and targetSpeed frames. The
 * opcode is always the first byte, and any parameters follow little-endian.
 */
package org.garvitec.protocol;

/**
 * FTMS Control Point (0x2AD9) frames the app writes, and the replies the pad indicates back.
 */
public final class FtmsControl {
    private FtmsControl() {}

    /** Opcode 0: asks the pad for control; it must be granted before any other opcode. */
    public static byte[] requestControl() {
        return new byte[] {0x00};
    }

    /** Start and resume are opcode 7; stop is opcode 8 with 1, pause opcode 8 with 2. */
    public static byte[] command(PadCommand command) {
        switch (command) {
            case PAUSE: return new byte[] {0x08, 0x02};
            case STOP: return new byte[] {0x08, 0x01};
            // Covers START and RESUME alike, so both send the same single byte.
            default: return new byte[] {0x07};
        }
    }

    /** Opcode 2: the target speed as a little-endian uint16 in 0.01 km/h. */
    public static byte[] targetSpeed(double kmh) {
        // Rounds to whole hundredths: 3.5 km/h gives 350 = 0x015E, sent as 02 5E 01; the byte
        // casts keep the low byte and then the next one.
        int v = (int) Math.round(kmh * 100);
        return new byte[] {0x02, (byte) v, (byte) (v >> 8)};
    }

    /**
     * A Control Point reply: the opcode it answers and its result code.
     */
    public static final class Reply {
        public final int opcode;
        public final int result;

        public Reply(int opcode, int result) {
            this.opcode = opcode;
            this.result = result;
        }

        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Reply)) return false;
            Reply that = (Reply) other;
            // Two replies are equal only when both opcode and result match.
            return this.opcode == that.opcode && this.result == that.result;
        }

        public int hashCode() {
            // For example, opcode 1 with result 2 gives 1 × 31 + 2 = 33.
            return Integer.hashCode(this.opcode) * 31 + Integer.hashCode(this.result);
        }

        public String toString() {
            return "Reply(opcode=" + this.opcode + ", result=" + this.result + ")";
        }
    }
}
