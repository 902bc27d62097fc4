/*
 * Runs a bound Android service that connects to one BLE device by address and passes GATT events
 * on to the rest of the app as local broadcasts. A client binds, gets the instance through
 * LocalBinder, calls initialize() and then connect(). The connection callback starts service
 * discovery, and each step is announced with one of the ACTION_ constants. The open connection
 * lives in the file-level bluetoothGatt: connect() sets it, the delayed close after a disconnect
 * clears it, and isConnected() and getSupportedGattServices() read it. A successful characteristic
 * write enables notifications on that same characteristic, and each notification is forwarded as a
 * hex string under EXTRA_DATA.
 */
package com.example.ins_padlock_integration.ble

import android.Manifest
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.util.UUID

// Défini comme un service
class BluetoothLeService : Service() {

    //Android Bluetooth objects
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Set to STATE_CONNECTED once discovery has been requested, and back to STATE_DISCONNECTED
     * with the delayed disconnect broadcast. isConnected() checks bluetoothGatt, not this field.
     */
    private var connectionState: Int = STATE_DISCONNECTED

    private val binder = LocalBinder() // Protocole de communication entre deux composant Android ( Activity & Service )


    /**
     * The ACTION_ strings are intent actions sent through LocalBroadcastManager, so only receivers
     * registered with it in this app process get them.
     */
    companion object {
        const val ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
        const val ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
        const val ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE"
        const val EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA"
        // These values match BluetoothProfile.STATE_DISCONNECTED (0) and
        // BluetoothProfile.STATE_CONNECTED (2).
        private const val STATE_DISCONNECTED = 0
        private const val STATE_CONNECTED = 2

    }

    /**
     * Returned by onBind so that a client in the same process can cast the IBinder and call the
     * service's methods directly.
     */
    inner class LocalBinder: Binder(){
        fun getService(): BluetoothLeService{
            return this@BluetoothLeService
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Must run before connect(), because connect() shows a toast and returns false while
     * bluetoothAdapter is still null. Returns false when the device has no Bluetooth adapter.
     */
    fun initialize(): Boolean {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if ( bluetoothAdapter == null ) {
            Toast.makeText(applicationContext, "Unable to obtain a BluetoothAdapter.",Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    fun connect(address:String): Boolean {
        // Stored in the shared file-level variable before any check, so it holds the last
        // requested address even when no connection is started.
        address_device = address
        bluetoothAdapter?.let { adapter ->
            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address, and the
                // catch below turns that into a toast and false.
                val device = adapter.getRemoteDevice(address)
                //Connect to target BLE device. This is a asynchronous operation ( callback : onConnectionStateChange() )
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    Log.e("Bluetooth", "BLUETOOTH permission not granted")
                }else{
                    // autoConnect is false, so this is a direct attempt. The outcome arrives later
                    // on bluetoothGattCallback, and the returned handle becomes the shared
                    // bluetoothGatt.
                    bluetoothGatt = device.connectGatt(this, false, bluetoothGattCallback)
                }
                // Also true when the permission is missing and nothing was started; false only for a
                // bad address or a missing adapter.
                return true
            } catch (exception: IllegalArgumentException) {
                Toast.makeText(this, "Device not found with provided address.",Toast.LENGTH_SHORT).show()
                return false
            }
        } ?: run {
            Toast.makeText(this, "BluetoothAdapter not initialized",Toast.LENGTH_SHORT).show()
            return false
        }
    }


    /**
     * Android delivers these callbacks on a Binder thread, which is why toasts and delayed work
     * are posted to the main looper.
     */
    private val bluetoothGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            when (newState){
                // Connecté à un device BLE
                BluetoothProfile.STATE_CONNECTED -> {
                    if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                        Log.e("Bluetooth", "BLUETOOTH permission not granted")
                    }else{
                        gatt?.discoverServices() // Appel de onServicesDiscovered()
                        // Sent right after discovery is requested, so listeners hear
                        // ACTION_GATT_CONNECTED before ACTION_GATT_SERVICES_DISCOVERED.
                        broadcastUpdate(ACTION_GATT_CONNECTED)
                        connectionState = STATE_CONNECTED
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // The handle is closed and the shared bluetoothGatt cleared at 100 ms, which
                    // is 200 ms before the broadcast at 300 ms. So isConnected() already returns
                    // false when listeners react to the disconnect.
                    Handler(Looper.getMainLooper()).postDelayed({
                        gatt?.close()
                        Log.e("DECO","Deconnexion Service")
                        bluetoothGatt = null
                    }, 100)

                    // Notifie la déconnexion après 300ms
                    Handler(Looper.getMainLooper()).postDelayed({
                        broadcastUpdate(ACTION_GATT_DISCONNECTED)
                        connectionState = STATE_DISCONNECTED
                    }, 300)
                }
            }
        }

        // Only GATT_SUCCESS is broadcast. Any other status produces just a toast, posted to the
        // main looper because a Toast needs a Looper thread.
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            when(status){
                BluetoothGatt.GATT_SUCCESS -> {
                    broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED)
                }else -> Handler(Looper.getMainLooper()).post { Toast.makeText(applicationContext,"onServicesDiscovered received: $status",Toast.LENGTH_SHORT).show() }
            }
        }

        // Pair de enableNotification
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            // A failed write stops here, so notifications are enabled only on a characteristic
            // that was written successfully.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    Log.e("Bluetooth", "BLUETOOTH permission not granted")
                }else{
                    // On passe à l'étape suivant onCharacteristicChanged()
                    Log.d("Bluetooth", "Écriture réussie : ${characteristic.uuid}")
                    enableNotifications(characteristic)
                }
            }
        }

        // Capture les notifications write
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            // A null characteristic is ignored. For example, a value with the bytes 0x0A and 0xFF
            // is broadcast as "0aff".
            characteristic?.let {
                // Recup la valeur data de l'écriture et la convertit en hexa
                var hexv = it.value.toHexString()
                Log.d("BLE", "Notification reçue : $hexv")
                broadcastUpdate(BluetoothLeService.ACTION_DATA_AVAILABLE,hexv)
            }
        }

        // Does nothing while bluetoothGatt is null. Both the local setCharacteristicNotification
        // call and the CCCD write below are needed before notifications reach
        // onCharacteristicChanged.
        fun enableNotifications(characteristic: BluetoothGattCharacteristic) {
            bluetoothGatt?.let { gatt ->
                if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    Log.e("Bluetooth", "BLUETOOTH permission not granted")
                }else{
                    // Écoute la notification et notifie le Client de la présence de notification
                    gatt.setCharacteristicNotification(characteristic, true)

                    // Écris dans le descripteur CCCD pour dire qu'on veut être notifié
                    val descriptor = characteristic.getDescriptor(
                        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
                    )
                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    gatt.writeDescriptor(descriptor)
                }

            }
        }

    }
    /**
     * Each byte becomes exactly two lowercase hex digits, negative bytes included (0xFF gives
     * "ff"), so the string is twice as long as the array. An empty array gives an empty string.
     */
    fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it) }

    /**
     * Null while no connection is open. The list is filled once ACTION_GATT_SERVICES_DISCOVERED
     * has been broadcast.
     */
    fun getSupportedGattServices(): List<BluetoothGattService>? {
        return bluetoothGatt?.services
    }

    private fun broadcastUpdate(action: String) {
        val intent = Intent(action)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * This overload carries the notification payload, a hex string, under EXTRA_DATA.
     */
    private fun broadcastUpdate(action: String, response: String) {
        val intent = Intent(action)
        intent.putExtra(EXTRA_DATA, response)
        Log.d("Bluetooth", "broadCast Notify");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * close() only requests the disconnect. The GATT handle itself is closed later, in the
     * STATE_DISCONNECTED branch of the callback.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        //Permet de me déco du BLE si l'application est Close et que le service est stoppé
        this.close()
        stopSelf()
        Log.d("TEST","Unbind")
        return super.onUnbind(intent)
    }

    fun close() {
        bluetoothGatt?.let {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                Log.e("Bluetooth", "BLUETOOTH permission not granted")
            }else{
                it.disconnect()
            }
        }
    }

    /**
     * Checks the shared handle, not connectionState. It is true from a successful connectGatt call
     * until the delayed close, including while the connection attempt is still pending.
     */
    fun isConnected(): Boolean = bluetoothGatt != null

}
