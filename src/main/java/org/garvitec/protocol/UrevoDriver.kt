/*
 * Reads unsigned little-endian numbers out of frame bytes, either in sequence with a Cursor that
 * stops at the frame's end, or at a fixed offset with u16, which needs offset + 1 inside the
 * array.
 */
package org.garvitec.protocol

/** Readers for the pad's frames, whose numbers are unsigned and little-endian. */
object UrevoDriver {
    /** Reads fields one after another from [bytes]. */
    class Cursor(private val bytes: ByteArray) {
        private var pos = 0

        /** The next [n] bytes as a number, or null when the frame ends first. */
        fun u(n: Int): Int? {
            // On a short frame the position stays where it was.
            if (pos + n > bytes.size) return null
            var v = 0
            // Builds from the last byte down: 34 12 read with u(2) gives 0x1234 = 4660, and
            // masking with 0xff keeps bytes above 127 positive.
            for (i in n - 1 downTo 0) v = (v shl 8) or (bytes[pos + i].toInt() and 0xff)
            pos += n
            return v
        }

        /** Passes over [n] bytes; false when the frame ends first. */
        fun skip(n: Int): Boolean {
            if (pos + n > bytes.size) return false
            pos += n
            return true
        }
    }

    /** The two bytes at [offset] of [bytes]. */
    fun u16(offset: Int, bytes: ByteArray): Int =
        (bytes[offset].toInt() and 0xff) or ((bytes[offset + 1].toInt() and 0xff) shl 8)
}
