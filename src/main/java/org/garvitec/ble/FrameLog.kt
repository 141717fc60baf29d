/*
 * Appends each frame as one text line and rolls the file over by size, keeping one older file.
 * Both methods lock on the instance, so appends from different threads never interleave and lines
 * never reads halfway through a rollover.
 */
package org.garvitec.ble

import java.io.File
import java.io.IOException

/** The raw log: one line a frame (time, label, hex), rolled over to [old] past a size. */
class FrameLog(dir: File) {
    val f = File(dir, "frames.log")
    val old = File(dir, "frames.old.log")

    @Synchronized
    fun append(label: String, bytes: ByteArray) {
        try {
            // Checked before writing, so a file can pass MAX_BYTES by one line; only one old file
            // is kept, which holds the log near twice MAX_BYTES.
            if (f.length() > MAX_BYTES) {
                old.delete()
                f.renameTo(old)
            }
            f.appendText(String.format("%tT.%<tL %s %s\n", System.currentTimeMillis(), label,
                bytes.joinToString("") { "%02x".format(it) }))
        } catch (ignored: IOException) {
        }
    }

    /** The logged lines, oldest first. */
    @Synchronized
    fun lines(): List<String> = listOf(old, f).filter { it.exists() }.flatMap { it.readLines() }

    private companion object {
        const val MAX_BYTES = 256 * 1024L
    }
}
