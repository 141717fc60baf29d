/*
 * Applies one received frame to the service's state, choosing by kind: 0 is a control-point reply,
 * 1 is a treadmill-data frame, and any other kind is a vendor status frame. Each branch does
 * nothing once service.destroyed is set, and it logs the raw bytes when prefs.rawLog is on.
 * Control-point replies settle speedPending or pendingCmd. Treadmill data only replaces
 * merger.lastReading. Vendor frames read that reading to fill missing fields, then drive the
 * session tracker, persist finished sessions, update service.last, settle pendingCmd by status
 * change and publish.
 */
package org.garvitec.service

import android.os.SystemClock
import org.garvitec.CommandResult
import org.garvitec.protocol.BeltStatus
import org.garvitec.protocol.FtmsControl
import org.garvitec.protocol.FtmsReading
import org.garvitec.protocol.SessionSummary
import org.garvitec.protocol.SessionTracker
import org.garvitec.protocol.Telemetry
import org.garvitec.protocol.UrevoDriver

class WalkServiceFrameHandler(private val service: WalkService, private val bs: ByteArray, private val kind: Int) : () -> Unit {

    override fun invoke() {
        when (kind) {
            0 -> {
                if (!service.destroyed) {
                    if (service.prefs.rawLog) service.log.append("2ad9", bs)
                    // Control point response frame
                    val r = if (bs.size >= 3 && bs[0].toInt() == -128) {
                        // A reply needs at least three bytes, with -128 (0x80 as a signed byte)
                        // first. Bytes 1 and 2 are masked to 0..255 as opcode and result, and any
                        // other frame is ignored.
                        FtmsControl.Reply(bs[1].toInt() and 0xff, bs[2].toInt() and 0xff)
                    } else {
                        null
                    }
                    if (r != null) {
                        val result = r.result
                        // A reply with opcode 2 while a speed write is pending settles that write,
                        // and only a result other than 1 flashes FAILED. Such a reply never
                        // touches pendingCmd.
                        if (r.opcode == 2 && service.speedPending) {
                            service.speedPending = false
                            if (result != 1) service.flash(CommandResult.FAILED)
                        } else {
                            val cmd = service.pendingCmd
                            if (cmd != null) {
                                // Only the first written byte is compared with the reply opcode,
                                // so ordinals 0 and 2 both match opcode 7, and 1 and 3 both match
                                // 8.
                                val written = when (cmd.ordinal) {
                                    0 -> byteArrayOf(7)
                                    1 -> byteArrayOf(8, 2)
                                    2 -> byteArrayOf(7)
                                    3 -> byteArrayOf(8, 1)
                                    else -> throw NoWhenBranchMatchedException()
                                }
                                // Example: with pendingCmd ordinal 3, reply bytes -128, 8, 1 clear
                                // the command and flash OK, and result 4 would flash FAILED. An
                                // opcode 7 reply leaves it pending.
                                if (r.opcode == written[0].toInt()) {
                                    service.pendingCmd = null
                                    service.flash(if (result == 1) CommandResult.OK else CommandResult.FAILED)
                                }
                            }
                        }
                    }
                    // End of FTMS Control Point frame
                }
            }
            1 -> {
                if (!service.destroyed) {
                    // ftmsFrames counts every frame of this kind, including ones that later fail
                    // to parse.
                    service.last = service.last.copy(ftmsFrames = service.last.ftmsFrames + 1)
                    if (service.prefs.rawLog) service.log.append("2acd", bs)
                    // Treadmill data: flag word, then the fields the flags announce
                    val cursor = UrevoDriver.Cursor(bs)
                    // Fields are read in flag-bit order. A null from cursor.u or a false from
                    // cursor.skip ends the run with null, discarding the whole reading rather than
                    // keeping the fields already read.
                    val reading: FtmsReading? = run {
                        val flags = cursor.u(2) ?: return@run null
                        // Speed is present when bit 0 is clear, in hundredths of km/h. Raw 350
                        // gives 3.5, while raw 3500 gives 35.0, which is above 30 and becomes null
                        // without rejecting the frame.
                        val speed: Double? = if ((flags and 1) == 0) {
                            val raw = cursor.u(2) ?: return@run null
                            val kmh = raw / 100.0
                            if (kmh <= 30.0) kmh else null
                        } else {
                            null
                        }
                        // Flagged fields this handler does not use are skipped by their byte
                        // widths, so the later fields stay aligned.
                        if ((flags and 2) != 0 && !cursor.skip(2)) return@run null
                        // Distance is a three-byte unsigned value, kept as a Double with no
                        // scaling.
                        val distance: Double? = if ((flags and 4) != 0) {
                            (cursor.u(3) ?: return@run null).toDouble()
                        } else {
                            null
                        }
                        if ((flags and 8) != 0 && !cursor.skip(4)) return@run null
                        if ((flags and 0x10) != 0 && !cursor.skip(4)) return@run null
                        if ((flags and 0x20) != 0 && !cursor.skip(1)) return@run null
                        if ((flags and 0x40) != 0 && !cursor.skip(1)) return@run null
                        // The energy block is five bytes: two are read as kcal and three are
                        // skipped. Both parts must be present, or the reading is dropped.
                        val kcal: Double? = if ((flags and 0x80) != 0) {
                            val raw = cursor.u(2)
                            if (raw == null || !cursor.skip(3)) return@run null
                            // 0xFFFF means not available
                            if (raw != 65535) {
                                val value = raw.toDouble()
                                // Values above 5000 become null, but the rest of the reading is
                                // kept.
                                if (value <= 5000.0) value else null
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                        if ((flags and 0x100) != 0 && !cursor.skip(1)) return@run null
                        if ((flags and 0x200) != 0 && !cursor.skip(1)) return@run null
                        // Elapsed time is a two-byte value stored unscaled, and it is later used
                        // as seconds.
                        val elapsed: Int? = if ((flags and 0x400) != 0) {
                            cursor.u(2) ?: return@run null
                        } else {
                            null
                        }
                        FtmsReading(speed, distance, kcal, elapsed)
                    }
                    // Only a fully parsed reading replaces merger.lastReading. A failed parse
                    // keeps the previous reading for the next vendor frame.
                    if (reading != null) service.merger.lastReading = reading
                }
            }
            else -> {
                if (!service.destroyed) {
                    // fff1Bytes holds the size of the latest frame, not a running total.
                    service.last = service.last.copy(fff1Frames = service.last.fff1Frames + 1, fff1Bytes = bs.size)
                    if (service.prefs.rawLog) service.log.append("fff1", bs)
                    // Vendor status frame
                    var t: Telemetry? = if (bs.size >= 6 && bs[0].toInt() == 2 && bs[1].toInt() == 81) {
                        // Frames need at least six bytes with header bytes 2 and 81. Byte 2 maps
                        // to a status, and any unlisted value becomes UNKNOWN.
                        val status = when (bs[2].toInt() and 0xff) {
                            0 -> BeltStatus.IDLE
                            1 -> BeltStatus.STOPPED
                            2 -> BeltStatus.STARTING
                            3 -> BeltStatus.RUNNING
                            4 -> BeltStatus.PAUSING
                            10 -> BeltStatus.PAUSED
                            else -> BeltStatus.UNKNOWN
                        }
                        // Frames shorter than 25 bytes carry only status. Longer ones add elapsed
                        // at offset 5, kcal in tenths at 9 and steps at 11, so raw kcal 1234 gives
                        // 123.4.
                        if (bs.size < 25) {
                            Telemetry(status, speedKmh = null)
                        } else {
                            val kcal = UrevoDriver.u16(9, bs) / 10.0
                            Telemetry(
                                status,
                                speedKmh = null,
                                steps = UrevoDriver.u16(11, bs),
                                kcal = if (kcal <= 5000.0) kcal else null,
                                elapsedSec = UrevoDriver.u16(5, bs),
                            )
                        }
                    } else {
                        null
                    }
                    if (t != null) {
                        // Fill fields the vendor frame lacks from the last FTMS reading
                        val ftms = service.merger.lastReading
                        if (ftms != null) {
                            // Each missing field takes the FTMS value. Steps come only from the
                            // vendor frame, and speed always comes from FTMS because the vendor
                            // parse sets it to null.
                            t = Telemetry(
                                status = t.status,
                                speedKmh = t.speedKmh ?: ftms.speedKmh,
                                distanceM = t.distanceM ?: ftms.distanceM,
                                steps = t.steps,
                                kcal = t.kcal ?: ftms.kcal,
                                elapsedSec = t.elapsedSec ?: ftms.elapsedSec,
                            )
                        }
                        // Belt moving: the pad is not resting
                        if (t.status == BeltStatus.RUNNING || t.status == BeltStatus.STARTING) {
                            // resting and quietSince are reset together whenever the belt is
                            // starting or running.
                            service.gate.resting = false
                            service.gate.quietSince = null
                        }
                        val nowDur = SystemClock.elapsedRealtime()
                        val curStatus = t.status
                        // expire gets the current time and whether the belt is neither RUNNING nor
                        // STARTING. A summary it returns is persisted below only when this frame
                        // does not close a session itself.
                        val ended = service.tracker.expire(
                            nowDur,
                            curStatus != BeltStatus.RUNNING && curStatus != BeltStatus.STARTING,
                        )
                        // Any vendor frame clears disconnectedAt. unobserved is read into reset
                        // and then cleared, so the gap handling below runs only on the first frame
                        // after it was set.
                        service.tracker.disconnectedAt = null
                        val reset = service.tracker.unobserved
                        service.tracker.unobserved = false
                        // walkOpen is captured before this frame can open a session.
                        val walkOpen = service.tracker.startMs != null
                        val k = t.kcal
                        val s = t.steps
                        val e = t.elapsedSec
                        val d = t.distanceM
                        if (walkOpen) {
                            if (reset) {
                                // Count the time the pad reported while nobody was listening
                                val lastElapsed = service.tracker.lastElapsed
                                // Example: lastElapsed 600 and e 660 add 60000 ms of active time.
                                // A counter that went back or stayed the same adds nothing.
                                if (lastElapsed != null && e != null && e > lastElapsed) {
                                    service.tracker.activeMs += (e - lastElapsed) * 1000L
                                }
                                // The last known distance becomes the start of the gap, which is
                                // closed by the first frame that carries a distance.
                                service.tracker.gapDistFrom = service.tracker.lastDist
                            }
                            val gapFrom = service.tracker.gapDistFrom
                            // Example: gapFrom 1200 and d 1350 add 150 to integratedM. A smaller d
                            // adds nothing, and in either case the gap is cleared.
                            if (gapFrom != null && d != null) {
                                if (d > gapFrom) {
                                    service.tracker.integratedM += d - gapFrom
                                }
                                service.tracker.gapDistFrom = null
                            }
                            val dt = nowDur - service.tracker.lastMs
                            // Time counts only between two consecutive RUNNING frames outside a
                            // reset, with dt from 1 ms up to tracker.gapMs. Distance integrates
                            // the previous frame's speed, so 3.6 km/h over 2000 ms adds 2.0 m.
                            if (!reset && service.tracker.lastStatus == BeltStatus.RUNNING && curStatus == BeltStatus.RUNNING && dt >= 1L && dt <= service.tracker.gapMs) {
                                service.tracker.activeMs += dt
                                val lastSp = service.tracker.lastSpeedKmh
                                if (lastSp != null) {
                                    service.tracker.integratedM += lastSp / 3.6 * dt / 1000.0
                                }
                            }
                            // Fields missing from this frame keep the previous totals.
                            service.tracker.latest = SessionTracker.Totals(d ?: service.tracker.latest.dist, s ?: service.tracker.latest.steps, k ?: service.tracker.latest.kcal)
                            // By status ordinal, 1 and 3 clear pausedSince, while 4 and 5 set it
                            // only if unset, so it keeps the time of the first pausing frame.
                            when (curStatus.ordinal) {
                                1, 3 -> {
                                    service.tracker.pausedSince = null
                                }
                                4, 5 -> {
                                    if (service.tracker.pausedSince == null) service.tracker.pausedSince = nowDur
                                }
                                else -> {}
                            }
                        }
                        // These last-frame values update whether or not a walk is open, and they
                        // give the baseline for the next frame's gap and dt checks.
                        if (e != null) service.tracker.lastElapsed = e
                        if (d != null) service.tracker.lastDist = d
                        service.tracker.lastMs = nowDur
                        service.tracker.lastStatus = curStatus
                        service.tracker.lastSpeedKmh = t.speedKmh
                        var closed: SessionSummary? = null
                        // A session opens only on RUNNING, not STARTING, with this frame's totals
                        // as base; walkOpen was read earlier, so the opening frame accrues nothing.
                        if (!walkOpen && curStatus == BeltStatus.RUNNING) {
                            // Active time and integrated distance restart at zero, and base and
                            // latest both hold this frame's totals.
                            service.tracker.startMs = nowDur
                            service.tracker.wallStartMs = service.tracker.wallClock()
                            service.tracker.activeMs = 0L
                            service.tracker.integratedM = 0.0
                            service.tracker.latest = SessionTracker.Totals(d, s, k)
                            service.tracker.base = service.tracker.latest
                        } else if (walkOpen && (curStatus == BeltStatus.STOPPED || curStatus == BeltStatus.IDLE)) {
                            // An open walk ends on STOPPED or IDLE, while PAUSING or PAUSED keep
                            // it open.
                            closed = service.tracker.end(nowDur)
                        }
                        // A session closed by this frame takes precedence over one returned by
                        // expire, so at most one session is enqueued per frame.
                        val persisted = closed ?: ended
                        if (persisted != null) {
                            // Queue the finished session and flush the store
                            service.store.enqueue(persisted)
                            service.flush()
                        }
                        // Speed shows only while running
                        val sp = if (t.status == BeltStatus.RUNNING) t.speedKmh ?: 0.0 else 0.0
                        // A RUNNING frame with no speed from either source shows 0.0.
                        service.last = service.last.copy(status = t.status, speedKmh = sp)
                        val pc = service.pendingCmd
                        if (pc != null) {
                            val b = service.pendingBefore
                            val a = t.status
                            // Completion compares the status recorded before the command with this
                            // frame's status, by command ordinal. Ordinal 3 accepts any status
                            // other than RUNNING if the belt was running, and otherwise only IDLE
                            // or STOPPED.
                            val done = when (pc.ordinal) {
                                0 -> (b == BeltStatus.IDLE || b == BeltStatus.STOPPED) && (a == BeltStatus.STARTING || a == BeltStatus.RUNNING)
                                1 -> b == BeltStatus.RUNNING && (a == BeltStatus.PAUSING || a == BeltStatus.PAUSED)
                                2 -> (b == BeltStatus.PAUSED || b == BeltStatus.PAUSING) && (a == BeltStatus.STARTING || a == BeltStatus.RUNNING)
                                3 -> if (b == BeltStatus.RUNNING) a != BeltStatus.RUNNING else (a == BeltStatus.IDLE || a == BeltStatus.STOPPED)
                                else -> throw NoWhenBranchMatchedException()
                            }
                            if (done) {
                                service.pendingCmd = null
                                service.flash(CommandResult.OK)
                            }
                        }
                        // publish runs after every parsed vendor frame, whether or not a command
                        // or session changed.
                        service.publish()
                    }
                    // End of vendor frame
                }
            }
        }
    }
}
