/*
 * Drives one Bluetooth LE link to the pad for WalkService, which makes a new PadLink for each
 * attempt. scan looks for the FTMS service and prefers the saved address; when the scan times out
 * it falls back to another pad it saw. connect saves the address it chose. After discovery the
 * link queues its three subscriptions, then reports itself up. GATT requests go through the ops
 * queue one at a time, each callback releasing the next, and everything received goes to
 * WalkServiceDispatch tagged with this link's index.
 */
package org.garvitec.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid
import java.util.UUID
import org.garvitec.service.WalkService
import org.garvitec.service.WalkServiceDispatch
import org.garvitec.service.WalkServiceLabelCallback
import org.garvitec.service.WalkServiceScanRunnable

/**
 * One Bluetooth link to the pad: scans for the FTMS service, connects, subscribes to the treadmill
 * data, the control point and the vendor status, and writes the control point. What it receives
 * goes to the service through [WalkServiceDispatch] under this link's [index].
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION")
class PadLink(private val service: WalkService, private val adapter: BluetoothAdapter, private val index: Int) {
    private var gatt: BluetoothGatt? = null
    private var controlPoint: BluetoothGattCharacteristic? = null
    /** GATT allows one request at a time: the rest wait here, each started once the one before completes. */
    private val ops = ArrayDeque<() -> Boolean>()
    /**
     * True while a started request waits for its GATT callback; next clears it and runs the queued
     * requests.
     */
    private var busy = false
    /**
     * The callback of the write in flight, taken and cleared by onCharacteristicWrite.
     */
    private var writeDone: ((Boolean) -> Unit)? = null
    /** Another pad the scan saw while it looked for the saved one. */
    private var other: BluetoothDevice? = null
    /** The scan ends with the other pad, if it saw one, else it starts over (WalkServiceScanRunnable 0). */
    private val timeout = Runnable {
        other?.let { connect(it) } ?: service.main.post(WalkServiceScanRunnable(service, 0))
    }
    private val log = WalkServiceLabelCallback(service, index)

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // With no saved address the first FTMS device seen is taken; otherwise other devices
            // are only remembered, each one replacing the one before.
            val saved = service.prefs.p.getString("pad", null)
            if (saved == null || result.device.address == saved) connect(result.device) else other = result.device
        }
        override fun onScanFailed(errorCode: Int) {
            // Cancels the timeout, so the only follow-up is the posted WalkServiceScanRunnable
            // with 1.
            stopScan()
            service.main.post(WalkServiceScanRunnable(service, 1))
        }
    }

    /** Looks for a pad with the FTMS service, the one saved under prefs "pad" first, for [SCAN_MS]. */
    fun scan() {
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(FTMS))
        // Posted before the scan starts; stopScan removes it, so it fires only when nothing
        // connected within SCAN_MS (20 s).
        service.main.postDelayed(timeout, SCAN_MS)
        service.scanning = true
        adapter.bluetoothLeScanner.startScan(listOf(filter.build()),
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback)
    }

    private fun stopScan() {
        service.main.removeCallbacks(timeout)
        if (service.scanning) adapter.bluetoothLeScanner?.stopScan(scanCallback)
        service.scanning = false
    }

    private fun connect(device: BluetoothDevice) {
        // Results can keep arriving until the scan stops; only the first one connects.
        if (gatt != null) return
        stopScan()
        // Saved at once, so from the next scan on only this address connects directly.
        service.prefs.p.edit().putString("pad", device.address).apply()
        // The callbacks come on the main thread, like everything of the service's.
        gatt = device.connectGatt(service, false, callback, BluetoothDevice.TRANSPORT_LE,
            BluetoothDevice.PHY_LE_1M_MASK, service.main)
    }

    /** Writes [bytes] to the control point; [done] hears whether the write went through. */
    fun write(bytes: ByteArray, done: ((Boolean) -> Unit)?) {
        val g = gatt
        val cp = controlPoint
        // Before discovery finishes, or after close, the write fails at once without queuing.
        if (g == null || cp == null) {
            done?.invoke(false)
            return
        }
        request {
            log("2ad9 out", bytes)
            writeDone = done
            cp.value = bytes
            val started = g.writeCharacteristic(cp)
            // No callback follows a write that did not start, so done is answered here, and false
            // lets next move on.
            if (!started) {
                writeDone = null
                done?.invoke(false)
            }
            started
        }
    }

    /** Drops the link; nothing it still receives reaches the service. */
    fun close() {
        stopScan()
        ops.clear()
        gatt?.disconnect()
        gatt?.close()
        gatt = null
    }

    private fun request(op: () -> Boolean) {
        ops.addLast(op)
        if (!busy) next()
    }

    /**
     * Runs queued requests until one reports that it started; a request that returns false awaits
     * no callback, so the loop takes the next at once, as with the final request in
     * onServicesDiscovered.
     */
    private fun next() {
        busy = false
        while (!busy) {
            val op = ops.removeFirstOrNull() ?: return
            busy = op()
        }
    }

    /**
     * Enables the callback locally, then writes the descriptor, whose write callback releases the
     * queue.
     */
    private fun subscribe(g: BluetoothGatt, ch: BluetoothGattCharacteristic, indicate: Boolean) = request {
        g.setCharacteristicNotification(ch, true)
        val cccd = ch.getDescriptor(CCCD)
        cccd.value = if (indicate) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        g.writeDescriptor(cccd)
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Kind 2 carries the link state: false here, true once the subscriptions are done.
                WalkServiceDispatch(service, index, 2)(false)
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val chars = g.services.flatMap { it.characteristics }
            val data = chars.firstOrNull { it.uuid == TREADMILL_DATA }
            val cp = chars.firstOrNull { it.uuid == CONTROL_POINT }
            val vendor = chars.firstOrNull { it.uuid == VENDOR_STATUS }
            // A device that lacks any of the three is disconnected and never reported as
            // connected.
            if (data == null || cp == null || vendor == null) {
                g.disconnect()
                return
            }
            controlPoint = cp
            // Data and vendor status use notifications, the control point uses indications; the
            // queue runs the three descriptor writes in this order.
            subscribe(g, data, false)
            subscribe(g, cp, true)
            subscribe(g, vendor, false)
            // Queued last, so the link is reported up only after all three descriptor writes have
            // completed.
            request {
                WalkServiceDispatch(service, index, 2)(true)
                false
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Posted, so the queue moves on after this callback returns; the status is not looked
            // at.
            service.main.post { next() }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            val done = writeDone
            writeDone = null
            // Only GATT_SUCCESS counts as a write that went through.
            done?.invoke(status == BluetoothGatt.GATT_SUCCESS)
            service.main.post { next() }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            // The older callback gives the value through the characteristic; a null value is
            // ignored.
            onCharacteristicChanged(g, ch, ch.value ?: return)
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) {
            // Kind 0 is vendor status, 1 treadmill data, and 3 anything else, which among the
            // subscriptions can only be the control point.
            val kind = when (ch.uuid) {
                VENDOR_STATUS -> 0
                TREADMILL_DATA -> 1
                else -> 3
            }
            // Hands on a copy, so the dispatcher owns its bytes.
            WalkServiceDispatch(service, index, kind)(value.copyOf())
        }
    }

    companion object {
        val FTMS: UUID = uuid16(0x1826)
        val TREADMILL_DATA: UUID = uuid16(0x2ACD)
        val CONTROL_POINT: UUID = uuid16(0x2AD9)
        val VENDOR_STATUS: UUID = uuid16(0xFFF1)
        val CCCD: UUID = uuid16(0x2902)
        const val SCAN_MS = 20_000L

        /**
         * Expands a 16-bit number into the Bluetooth base UUID: 0x2AD9 gives
         * 00002ad9-0000-1000-8000-00805f9b34fb.
         */
        fun uuid16(n: Int): UUID = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", n))
    }
}
