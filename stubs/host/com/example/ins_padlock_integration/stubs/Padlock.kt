// Stand-in for an INS padlock, a device, in runs and tests. Its NfcV tag keeps the NFC mailbox that
// the commands 02AA (write a message), 02AB (read its length) and 02AC (read it) use, and answers the
// unlock commands "34…" and "35…" as the padlock does; over BLE, through Robolectric's Bluetooth
// shadows, a scan sees it, it offers a characteristic that can be written and notified, and it
// answers the flag frame written there with a notification of the same frame.
package com.example.ins_padlock_integration.stubs

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.INfcTag
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.example.ins_padlock_integration.MainActivity
import com.example.ins_padlock_integration.ble.BluetoothLeService
import com.example.ins_padlock_integration.nfc.Helper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.UUID

class Padlock(private val id: ByteArray, val address: String, private val rssi: Int) : InvocationHandler {
    /** Last byte of each answer: 0A the step is done, 06 the padlock asks for "34" again. */
    var status: Byte = 0x0A
    var mailbox = ByteArray(0)
    /** Every message written to the mailbox, in hex. */
    val received = ArrayList<String>()
    /** The frame that the app wrote over BLE. */
    var bleFrame: ByteArray? = null

    /** Robolectric's NfcV connects without the tag service, so the tag comes already connected. */
    fun tag() = Tag(id, intArrayOf(TagTechnology.NFC_V), arrayOf(Bundle()), 0, 0L,
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(INfcTag::class.java), this) as INfcTag)
        .apply { setConnectedTechnology(TagTechnology.NFC_V) }

    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
        "transceive" -> TransceiveResult(TransceiveResult.RESULT_SUCCESS, transceive(args!![1] as ByteArray))
        "isTagUpToDate", "isPresent" -> true
        else -> if (method.returnType == Int::class.javaPrimitiveType) 0 else null
    }

    private fun transceive(cmd: ByteArray): ByteArray = when (cmd[1].toInt() and 0xFF) {
        0xAA -> {
            val message = cmd.copyOfRange(4, 5 + (cmd[3].toInt() and 0xFF))
            received.add(Helper.byteArrayToHexString(message))
            mailbox = if (message[0].toInt() == 0x34 || message[0].toInt() == 0x35)
                byteArrayOf((message[0].toInt() or 0x80).toByte()) + message.copyOfRange(1, 4) + status
            else message
            byteArrayOf(0)
        }
        0xAB -> byteArrayOf(0, (mailbox.size - 1).toByte())
        0xAC -> {
            val start = cmd[3].toInt() and 0xFF
            val count = if (cmd.size > 4) (cmd[4].toInt() and 0xFF) + 1 else mailbox.size - start
            byteArrayOf(0) + mailbox.copyOfRange(start, (start + count).coerceAtMost(mailbox.size))
        }
        else -> byteArrayOf(1)
    }

    /** Puts the padlock in BLE range: the next scan sees it, and a connection to it is answered. */
    fun advertise() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.getRemoteDevice(address)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, rssi, 0))
        shadowOf(device).setGattConnectionInterceptor { gatt -> Handler(Looper.getMainLooper()).post { join(gatt) } }
    }

    private fun join(gatt: BluetoothGatt) {
        val characteristic = BluetoothGattCharacteristic(UUID.randomUUID(),
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        characteristic.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
            BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(characteristic)
        val app = shadow.gattCallback
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

            override fun onCharacteristicWrite(gatt: BluetoothGatt, written: BluetoothGattCharacteristic, status: Int) {
                bleFrame = written.value
                app.onCharacteristicWrite(gatt, written, status)
            }

            // The app turned notifications on: the padlock answers.
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                characteristic.value = bleFrame
                app.onCharacteristicChanged(gatt, characteristic)
            }
        })
        shadow.notifyConnection(address)
    }
}

/**
 * Prepares Robolectric as the phone does for the app: Bluetooth on, permissions granted, and
 * BluetoothLeService served to the activity that binds it; then builds MainActivity.
 */
fun hostApp(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    val service = Robolectric.setupService(BluetoothLeService::class.java)
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BluetoothLeService::class.java),
        service.onBind(Intent()))
    return Robolectric.buildActivity(MainActivity::class.java)
}
