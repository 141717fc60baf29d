// Stand-in for the walking pad, a device: see the class comment and README.
package org.garvitec.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.UUID
import kotlin.math.roundToInt
import org.garvitec.ble.PadLink
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt

/**
 * STAND-IN for the walking pad, a device that is not rebuilt here. It plays the pad through
 * Robolectric's Bluetooth shadows: it advertises the FTMS service to the app's scans, takes the
 * app's GATT connection (services, notifications, written bytes), keeps a belt state, speed,
 * elapsed time, distance, steps and kcal that change with time and with what is written to its
 * control point, answers the control point as a pad does, and each second sends a treadmill data
 * frame (0x2ACD) and a vendor status frame (0xFFF1) built from that state.
 */
class WalkingPad(context: Context, val address: String = "C0:FF:EE:00:18:26") {
    private val adapter: BluetoothAdapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    private val main = Handler(Looper.getMainLooper())
    val device: BluetoothDevice = adapter.getRemoteDevice(address)

    /** Vendor status codes: 0 idle, 1 stopped, 2 starting, 3 running, 4 pausing, 10 paused. */
    var status = IDLE
        private set
    var speedKmh = 0.0
        private set
    var targetKmh = 2.0
        private set
    var elapsedSec = 0.0
        private set
    var distanceM = 0.0
        private set
    var steps = 0.0
        private set
    var kcal = 0.0
        private set
    /** Whether the pad counts distance, steps and kcal; a simpler pad sends status and speed alone. */
    var reportsTotals = true
    /** The radio drops every write with a GATT error. */
    var failWrites = false
    /** The pad takes writes but neither answers nor acts on them. */
    var deaf = false
    /** Every frame written to the control point, in order. */
    val written = mutableListOf<ByteArray>()

    var powered = false
        private set
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private var connected = false
    private var controlled = false
    private val subscribed = mutableSetOf<UUID>()
    private var statusSince = 0L
    private var lastTick = 0L

    private val treadmillData = characteristic(0x2ACD, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
    private val controlPoint = characteristic(0x2AD9,
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_INDICATE)
    private val vendorStatus = characteristic(0xFFF1, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
    private val ftms = BluetoothGattService(PadLink.uuid16(0x1826), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(treadmillData)
        addCharacteristic(controlPoint)
    }
    private val vendor = BluetoothGattService(PadLink.uuid16(0xFFF0), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(vendorStatus)
    }

    private val tick = object : Runnable {
        override fun run() {
            if (!powered) return
            gatt?.let { if (shadowOf(it).isClosed) forget() }
            advance()
            if (connected) send() else advertise()
            main.postDelayed(this, 1000)
        }
    }

    init {
        shadowOf(device).setGattConnectionInterceptor { attach(it) }
    }

    fun powerOn() {
        if (powered) return
        powered = true
        lastTick = SystemClock.elapsedRealtime()
        main.post(tick)
    }

    /** Switches the pad off: the link drops and the belt stops, its counters cleared. */
    fun powerOff() {
        powered = false
        main.removeCallbacks(tick)
        drop()
        setStatus(IDLE)
        speedKmh = 0.0
        clearCounters()
    }

    /** The link ends as a radio going away ends it (the phone's Bluetooth switched off, the pad out of reach). */
    fun drop() {
        val g = gatt ?: return
        val wasConnected = connected
        forget()
        if (wasConnected) shadowOf(g).notifyDisconnection(address)
    }

    private fun forget() {
        gatt = null
        connected = false
        controlled = false
        subscribed.clear()
    }

    /** Answers the app's scans that look for it. */
    private fun advertise() {
        if (!adapter.isEnabled || gatt != null) return
        // Flags, then the complete list of 16-bit service UUIDs: FTMS.
        val record = ScanRecord.parseFromBytes(byteArrayOf(2, 0x01, 0x06, 3, 0x03, 0x26, 0x18))
        val result = ScanResult(device, record, -60, SystemClock.elapsedRealtimeNanos())
        for (scan in shadowOf(adapter.bluetoothLeScanner).activeScans) {
            val callback = scan.scanCallback() ?: continue
            if (scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) }) {
                callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }
    }

    /** A new connection from the app: offer the services and hear what the app does on them. */
    private fun attach(g: BluetoothGatt) {
        val shadow: ShadowBluetoothGatt = shadowOf(g)
        shadow.addDiscoverableService(ftms)
        shadow.addDiscoverableService(vendor)
        listOf(treadmillData, controlPoint, vendorStatus).forEach(shadow::allowCharacteristicNotification)
        val appCallback = shadow.gattCallback
        app = appCallback
        gatt = g
        shadow.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && this@WalkingPad.gatt === gatt) forget()
                appCallback.onConnectionStateChange(gatt, status, newState)
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
                appCallback.onServicesDiscovered(gatt, status)

            @Suppress("DEPRECATION")
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                if (descriptor.value?.any { it.toInt() != 0 } == true) subscribed += descriptor.characteristic.uuid
                appCallback.onDescriptorWrite(gatt, descriptor, status)
            }

            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
                if (failWrites) {
                    appCallback.onCharacteristicWrite(gatt, ch, BluetoothGatt.GATT_FAILURE)
                    return
                }
                val bytes = ch.value.copyOf()
                written += bytes
                appCallback.onCharacteristicWrite(gatt, ch, status)
                if (!deaf) main.postDelayed({ control(bytes) }, 50)
            }
        }
        // The pad takes the connection a moment later, as a radio does.
        main.postDelayed({ if (powered && gatt === g && adapter.isEnabled) {
            connected = true
            shadow.notifyConnection(address)
        } }, 200)
    }

    /** Acts on a control point frame and indicates the reply: opcode 0x80, the opcode, the result. */
    private fun control(bytes: ByteArray) {
        val opcode = bytes[0].toInt() and 0xff
        val result = when {
            opcode == 0x00 -> SUCCESS.also { controlled = true }
            !controlled -> NOT_PERMITTED
            opcode == 0x07 -> when (status) {
                IDLE, STOPPED -> SUCCESS.also { clearCounters(); setStatus(STARTING) }
                PAUSING, PAUSED -> SUCCESS.also { setStatus(RUNNING) }
                RUNNING, STARTING -> SUCCESS
                else -> FAILED
            }
            opcode == 0x08 && bytes.size >= 2 && bytes[1].toInt() == 1 ->
                if (status == IDLE) FAILED else SUCCESS.also { setStatus(STOPPED) }
            opcode == 0x08 && bytes.size >= 2 && bytes[1].toInt() == 2 ->
                if (status == RUNNING) SUCCESS.also { setStatus(PAUSING) } else FAILED
            opcode == 0x02 && bytes.size >= 3 -> {
                val kmh = ((bytes[1].toInt() and 0xff) or ((bytes[2].toInt() and 0xff) shl 8)) / 100.0
                if (kmh in MIN_KMH..MAX_KMH) SUCCESS.also { targetKmh = kmh } else INVALID
            }
            opcode == 0x02 || opcode == 0x08 -> INVALID
            else -> UNSUPPORTED
        }
        notify(controlPoint, byteArrayOf(0x80.toByte(), opcode.toByte(), result.toByte()))
    }

    private fun setStatus(s: Int) {
        status = s
        statusSince = SystemClock.elapsedRealtime()
    }

    private fun clearCounters() {
        elapsedSec = 0.0
        distanceM = 0.0
        steps = 0.0
        kcal = 0.0
    }

    /** The belt moves on by the time since the last tick. */
    private fun advance() {
        val now = SystemClock.elapsedRealtime()
        val dt = (now - lastTick) / 1000.0
        lastTick = now
        val inState = now - statusSince
        when {
            status == STARTING && inState >= 3000 -> setStatus(RUNNING)
            status == PAUSING && inState >= 1000 -> setStatus(PAUSED)
            status == STOPPED && inState >= 5000 -> setStatus(IDLE)
        }
        speedKmh = if (status == RUNNING) targetKmh else 0.0
        if (status == RUNNING) {
            val metres = speedKmh / 3.6 * dt
            elapsedSec += dt
            distanceM += metres
            steps += metres / 0.65
            kcal += metres * 0.06
        }
    }

    /** Sends the treadmill data and vendor status frames to what the app subscribed. */
    private fun send() {
        val kmh100 = (speedKmh * 100).roundToInt()
        val data = if (reportsTotals) {
            // Flags: speed (bit 0 clear), total distance (bit 2), energy (bit 7), elapsed time (bit 10).
            val d = distanceM.toInt()
            byteArrayOf(0x84.toByte(), 0x04, kmh100.toByte(), (kmh100 shr 8).toByte(),
                d.toByte(), (d shr 8).toByte(), (d shr 16).toByte(),
                kcal.toInt().toByte(), (kcal.toInt() shr 8).toByte(), 0, 0, 0,
                elapsedSec.toInt().toByte(), (elapsedSec.toInt() shr 8).toByte())
        } else {
            byteArrayOf(0, 0, kmh100.toByte(), (kmh100 shr 8).toByte())
        }
        notify(treadmillData, data)
        val frame = ByteArray(if (reportsTotals) 25 else 6)
        frame[0] = 0x02
        frame[1] = 0x51
        frame[2] = status.toByte()
        if (reportsTotals) {
            le16(frame, 5, elapsedSec.toInt())
            le16(frame, 9, (kcal * 10).toInt())
            le16(frame, 11, steps.toInt())
        }
        notify(vendorStatus, frame)
    }

    @Suppress("DEPRECATION")
    private fun notify(ch: BluetoothGattCharacteristic, value: ByteArray) {
        val g = gatt ?: return
        if (!connected || ch.uuid !in subscribed) return
        ch.value = value
        app?.onCharacteristicChanged(g, ch, value)
    }

    private fun characteristic(n: Int, properties: Int) =
        BluetoothGattCharacteristic(PadLink.uuid16(n), properties, BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
            addDescriptor(BluetoothGattDescriptor(PadLink.uuid16(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE))
        }

    private fun le16(b: ByteArray, at: Int, v: Int) {
        b[at] = v.toByte()
        b[at + 1] = (v shr 8).toByte()
    }

    companion object {
        const val IDLE = 0
        const val STOPPED = 1
        const val STARTING = 2
        const val RUNNING = 3
        const val PAUSING = 4
        const val PAUSED = 10
        const val SUCCESS = 0x01
        const val UNSUPPORTED = 0x02
        const val INVALID = 0x03
        const val FAILED = 0x04
        const val NOT_PERMITTED = 0x05
        const val MIN_KMH = 0.8
        const val MAX_KMH = 6.5
    }
}
