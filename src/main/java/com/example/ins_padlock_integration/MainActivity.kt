/*
 * Runs one padlock integration on screen: the operator picks production or channel configuration,
 * starts an integration, then holds the padlock's NfcV tag to the phone. onNewIntent hands the tag
 * to readTag, which writes the first unlock command and has simple post a polling runnable on the
 * main-thread handler. The BLE part begins with scanLeDevice, whose strongest result goes to the
 * bound BluetoothLeService, whose local broadcasts then drive steps 6 and 7, the BLE flag write
 * and the switch to endScreen. The running flag, the handler and the indicator states are shared
 * by all these steps, and cancelIntegration clears them.
 */
package com.example.ins_padlock_integration

import android.Manifest
import android.app.AlertDialog
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.NfcV
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.ins_padlock_integration.ble.BluetoothLeService
import com.example.ins_padlock_integration.ble.REQUEST_PERMISSION
import com.example.ins_padlock_integration.ble.bluetoothGatt
import com.example.ins_padlock_integration.ble.characteristic
import com.example.ins_padlock_integration.ble.service
import com.example.ins_padlock_integration.nfc.Helper
import java.io.IOException
import kotlin.jvm.internal.Ref

class MainActivity : AppCompatActivity() {

    /** One BLE scan result: the device's address and its signal strength. */
    class InfoDevice(val address: String, val rssi: Int)

    /**
     * Indicator states mapped to drawables by updateIndicator; 0 clears the image.
     */
    val STATE_PROGRESSING = 1
    val STATE_OK = 2
    val STATE_NOK = 3

    /**
     * Tag id as hex, set in readTag and sent to endScreen as EXTRA_DATA.
     */
    var sn = ""
    var payload = ""
    /**
     * Set by simple to the command just written to the mailbox.
     */
    var first_response = ""
    var new_response = ""
    /**
     * Kept so simple can tell from its first two characters which unlock step is awaited.
     */
    var pendingCMD = ""
    /**
     * 0 when idle, 1 once the tag is connected, 2 while "34" is awaited, 3 while "35" is awaited;
     * the test expects 4 when the NFC part is done.
     */
    var state_reach: Int by StateReachObservable(0)
    var loop = false
    /**
     * True while any needed permission is not granted; set here and in onRequestPermissionsResult.
     */
    var no_perm = false

    lateinit var choicePage: View
    private lateinit var configPage: View
    private lateinit var channelConf: Spinner
    private lateinit var approachDisplay: View

    /** Indicator images of steps 1 to 7, and the state that each shows. */
    private val indicators = intArrayOf(R.id.NFCREADY, R.id.configCNET, R.id.unlockProgressing, R.id.nfcOK,
        R.id.findDevice, R.id.bleConnected, R.id.serviceBLE)
    /**
     * Mirrors what each indicator shows, so the GATT disconnect handler can find the first step
     * not yet OK.
     */
    private val states = IntArray(indicators.size)

    /**
     * Main-looper handler, so polling and the scan's end run on the UI thread; cancelIntegration
     * removes everything posted on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Milliseconds the BLE scan runs before endScan picks a device.
     */
    private val SCAN_PERIOD: Long = 3000
    /**
     * Gates tag reads in onNewIntent and polling in simple; cleared on cancel and on the padlock's
     * BLE answer.
     */
    private var running = false
    private var nfcAdapter: NfcAdapter? = null
    private var bluetoothService: BluetoothLeService? = null
    private val devices = ArrayList<InfoDevice>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_layout)
        choicePage = findViewById(R.id.choicePage)
        configPage = findViewById(R.id.configPage)
        channelConf = findViewById(R.id.channelConf)
        approachDisplay = findViewById(R.id.approachDisplay)

        // The test expects "Yes" to hide the choice page and show the config page, and "No" to
        // leave the choice page up.
        val check = ChoiceCheckListener(this)
        findViewById<Button>(R.id.choiceProd).setOnClickListener { choicePage.visibility = View.GONE }
        findViewById<Button>(R.id.choiceConf).setOnClickListener {
            AlertDialog.Builder(this).setMessage("Configure the padlock channel?")
                .setPositiveButton("Yes") { _, _ -> check(true) }
                .setNegativeButton("No") { _, _ -> check(false) }
                .show()
        }
        channelConf.adapter = ArrayAdapter.createFromResource(this, R.array.channel_conf, android.R.layout.simple_spinner_item)
        // The spinner starts on the channel last saved, or the first entry if none was saved.
        channelConf.setSelection(getPreferences(MODE_PRIVATE).getInt("channel", 0))
        findViewById<Button>(R.id.saveConfig).setOnClickListener {
            // Saves the chosen position, then hides the config page.
            getPreferences(MODE_PRIVATE).edit().putInt("channel", channelConf.selectedItemPosition).apply()
            configChannel(false)
        }
        findViewById<Button>(R.id.startIntegration).setOnClickListener { startIntegration() }
        findViewById<Button>(R.id.cancelTest).setOnClickListener { cancelIntegration() }

        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from API 31, so older
        // systems ask for location alone.
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION) + if (Build.VERSION.SDK_INT >= 31)
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT) else emptyArray()
        val missing = permissions.filter { ActivityCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        no_perm = missing.isNotEmpty()
        // Only the missing ones are requested.
        if (no_perm) ActivityCompat.requestPermissions(this, missing.toTypedArray(), REQUEST_PERMISSION)

        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        // BIND_AUTO_CREATE starts the service if needed; bluetoothService stays null until
        // serviceConnection is called.
        bindService(Intent(this, BluetoothLeService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        LocalBroadcastManager.getInstance(this).registerReceiver(gattUpdateReceiver, IntentFilter().apply {
            addAction(BluetoothLeService.ACTION_GATT_CONNECTED)
            addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED)
            addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED)
            addAction(BluetoothLeService.ACTION_DATA_AVAILABLE)
        })

        // endScreen's "next padlock" sets start: the next integration begins at once.
        if (userData.start) {
            // Cleared first so the automatic start happens once; the test checks that it is false
            // afterwards.
            userData.start = false
            choicePage.visibility = View.GONE
            startIntegration()
        }
    }

    override fun onResume() {
        super.onResume()
        // SINGLE_TOP makes the tag intent reach this instance through onNewIntent instead of
        // opening a second activity.
        val intent = Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The PendingIntent must be mutable so the system can add the tag extra to it.
        nfcAdapter?.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE), null, null)
    }

    override fun onPause() {
        super.onPause()
        nfcAdapter?.disableForegroundDispatch(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)
        // Matches the bind in onCreate, just as the receiver is unregistered.
        unbindService(serviceConnection)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION) no_perm = grantResults.any { it != PackageManager.PERMISSION_GRANTED }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val tag: Tag? = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
        // Tags held to the phone before Start or after a cancel are ignored.
        if (running && tag != null) readTag(tag)
    }

    fun configChannel(enabled: Boolean) {
        configPage.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    private fun startIntegration() {
        // Clears every step flag of a previous padlock so that only this run's results are kept.
        userData.nfcStart = false; userData.nfcConfig = false; userData.nfcUnlock = false; userData.nfcOK = false
        userData.bleStart = false; userData.bleSeal = false; userData.bleBlink = false; userData.bleOK = false
        userData.rssi = "00"
        reset()
        running = true
        approachNFC(true)
    }

    private fun cancelIntegration() {
        running = false
        // Drops pending polls and a pending endScan, so nothing connects or advances after the
        // cancel.
        handler.removeCallbacksAndMessages(null)
        BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner?.stopScan(scanCallback)
        bluetoothService?.close()
        approachNFC(false)
        reset()
    }

    private fun reset() {
        state_reach = 0
        loop = false
        // Steps are 1-based; state 0 clears every indicator image.
        for (step in 1..indicators.size) updateIndicator(step, 0)
    }

    /** Step 1: the padlock's tag is held to the phone; the first command, "34", starts the unlock sequence. */
    private fun readTag(tag: Tag) {
        // Tags that are not NfcV are ignored without changing any indicator.
        val nfcV = NfcV.get(tag) ?: return
        try {
            nfcV.connect()
        } catch (e: IOException) {
            updateIndicator(1, STATE_NOK)
            return
        }
        sn = tag.id.joinToString("", transform = ByteHexFormatter)
        userData.nfcStart = true
        state_reach = 1
        updateIndicator(1, STATE_OK)
        pendingCMD = "34FF1234EEEEEEEE41FFFFFFFF"
        // frame sends the 13-byte command as "02AA020C" followed by it, since 13 - 1 = 12 = 0x0C.
        sendNFC(nfcV, frame(pendingCMD))
        updateIndicator(2, STATE_PROGRESSING)
        simple(nfcV)
    }

    /** Frames a mailbox message as SimpleNfcRunnable does: "02AA02", the byte count minus one, the message. */
    private fun frame(message: String): ByteArray =
        Helper.hexStringToByteArray("02AA02" + (message.length / 2 - 1).toString(16).padStart(2, '0') + message)

    /** An empty reply stands for a failed exchange. */
    fun sendNFC(nfcV: NfcV, cmd: ByteArray): ByteArray = try {
        nfcV.transceive(cmd)
    } catch (e: Exception) {
        Log.e("NFC", "transceive failed", e)
        ByteArray(0)
    }

    /** Polls the mailbox for the padlock's answer to pendingCMD, just written: "34" is state 2, "35" state 3. */
    fun simple(nfcV: NfcV) {
        // A cancel between writing and polling stops the sequence here.
        if (!running) return
        first_response = pendingCMD
        // The test shows a "06" answer in state 3 sending "34" again and dropping back to state 2.
        state_reach = if (pendingCMD.startsWith("35")) 3 else 2
        if (state_reach == 3) {
            userData.nfcConfig = true
            updateIndicator(2, STATE_OK)
        }
        // Fresh Ref holders are passed on each call, so every polling run starts with empty
        // values.
        handler.post(SimpleNfcRunnable(Ref.IntRef(), Ref.ObjectRef(), Ref.ObjectRef(), this, nfcV, Ref.ObjectRef(), handler))
    }

    fun writeFlagsNFC(nfcV: NfcV) {
        try {
            // Reconnects in case the link was closed after the unlock exchange; the reply to the
            // flag frame is not checked.
            if (!nfcV.isConnected) nfcV.connect()
            sendNFC(nfcV, frame(userData.dataWrite()))
        } catch (e: IOException) {
            Log.e("NFC", "flags not written", e)
        }
    }

    fun updateIndicator(step: Int, state: Int) {
        // step must be 1 to 7, or the array index throws.
        states[step - 1] = state
        findViewById<ImageView>(indicators[step - 1]).setImageResource(when (state) {
            STATE_OK -> R.drawable.ok
            STATE_PROGRESSING -> R.drawable.progress
            STATE_NOK -> R.drawable.nok
            else -> 0
        })
    }

    fun approachNFC(show: Boolean) {
        approachDisplay.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun vibrate1(context: Context) {
        (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
            .vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    /** Step 5: scans for a while, then joins the strongest device, the padlock just held to the phone. */
    fun scanLeDevice() {
        val scanner = BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner
        // The LE scanner is null when Bluetooth is off or absent; step 5 then fails at once.
        if (scanner == null) {
            updateIndicator(5, STATE_NOK)
            return
        }
        // Results from an earlier scan must not compete with this one.
        devices.clear()
        updateIndicator(5, STATE_PROGRESSING)
        scanner.startScan(scanCallback)
        // endScan runs SCAN_PERIOD ms later unless cancelIntegration removes it.
        handler.postDelayed(endScan, SCAN_PERIOD)
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // A device may be added several times; only the highest RSSI matters to endScan.
            devices.add(InfoDevice(result.device.address, result.rssi))
        }
    }

    private val endScan = Runnable {
        BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner?.stopScan(scanCallback)
        // The test expects a -40 dBm padlock to be chosen over one at -80 dBm.
        val padlock = devices.sortedWith(RssiDescendingComparator()).firstOrNull()
        if (padlock == null) {
            updateIndicator(5, STATE_NOK)
        } else {
            userData.writeRSSI(padlock.rssi)
            userData.bleStart = true
            updateIndicator(5, STATE_OK)
            // With the service not bound nothing connects, and step 5 stays OK while step 6 stays
            // blank.
            bluetoothService?.connect(padlock.address)
        }
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // The binder is cast as BluetoothLeService's LocalBinder, as the bound service is in
            // this process.
            bluetoothService = (binder as BluetoothLeService.LocalBinder).getService()
            bluetoothService?.initialize()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            bluetoothService = null
        }
    }

    /** Steps 6 and 7, then the padlock's answer to the flag frame ends the integration. */
    private val gattUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothLeService.ACTION_GATT_CONNECTED -> updateIndicator(6, STATE_OK)
                BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED -> {
                    updateIndicator(7, STATE_OK)
                    // The flags are written only after discovery, since writeFlagsBLE searches the
                    // discovered services.
                    writeFlagsBLE()
                }
                BluetoothLeService.ACTION_DATA_AVAILABLE -> {
                    Log.d("BLE", "Padlock answer : " + intent.getStringExtra(BluetoothLeService.EXTRA_DATA))
                    userData.bleOK = true
                    // Cleared before close so that a later GATT_DISCONNECTED marks no step as
                    // failed.
                    running = false
                    bluetoothService?.close()
                    startActivity(Intent(this@MainActivity, endScreen::class.java).putExtra("EXTRA_DATA", sn))
                    // Finishing keeps Back on endScreen from returning to a spent integration.
                    finish()
                }
                BluetoothLeService.ACTION_GATT_DISCONNECTED -> {
                    // With states [2,2,2,2,2,2,0], index 6 makes step 7 NOK; a disconnect before
                    // BLE started is ignored.
                    val step = states.indexOfFirst { it != STATE_OK }
                    if (running && userData.bleStart && step >= 0) updateIndicator(step + 1, STATE_NOK)
                }
            }
        }
    }

    /** Writes the flag frame to the padlock's characteristic that can be written and notified. */
    private fun writeFlagsBLE() {
        // Searches every discovered service and takes the first characteristic that has both WRITE
        // and NOTIFY; the result is stored in the shared characteristic and service.
        characteristic = bluetoothService?.getSupportedGattServices().orEmpty().flatMap { it.characteristics }.firstOrNull {
            it.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0 &&
                it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
        }
        service = characteristic?.service
        characteristic?.let {
            it.value = Helper.hexStringToByteArray(userData.dataWrite())
            // Nothing is written when bluetoothGatt is null; the test expects the padlock to
            // receive "040167021F28".
            bluetoothGatt?.writeCharacteristic(it)
        }
    }
}
