package org.garvitec.protocol;

/**
 * A Control Point reply: the opcode it answers and its result code.
 */
public final class FtmsControl$Reply {
    public final int opcode;
    public final int result;

    public FtmsControl$Reply(int opcode, int result) {
        this.opcode = opcode;
        this.result = result;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FtmsControl$Reply)) return false;
        FtmsControl$Reply that = (FtmsControl$Reply) other;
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
