/*
 * Drives MainActivity under Robolectric against a Padlock object that answers NfcV mailbox
 * commands and, once advertised, BLE scans and GATT writes. Each test builds the activity through
 * hostApp, presents the tag as a new intent, and advances the main looper's clock so the
 * handler-posted polling, the 3-second scan and the GATT callbacks all run. Assertions read back
 * indicator drawables, page visibility, the messages the padlock received, the BLE frame it got
 * and the activity started next.
 */
package com.example.ins_padlock_integration

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.example.ins_padlock_integration.nfc.Helper
import com.example.ins_padlock_integration.stubs.Padlock
import com.example.ins_padlock_integration.stubs.hostApp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Tag id E0 02 08 01 at -40 dBm; it is not advertised unless a test calls advertise.
     */
    private val padlock = Padlock(byteArrayOf(0xE0.toByte(), 0x02, 0x08, 0x01), "00:11:22:33:44:55", -40)
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @Before
    fun start() {
        // userData outlives each activity, so a start flag left set by another test would skip the
        // choice page.
        userData.start = false
        controller = hostApp().setup()
    }

    /**
     * Ten seconds of looper time covers the 3-second scan plus the polling and GATT posts.
     */
    private fun idle(seconds: Long = 10) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle(1)
    }

    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Gives the drawable's resource id, or 0 when updateIndicator cleared the image.
     */
    private fun indicator(id: Int) = activity.findViewById<ImageView>(id).drawable?.let { shadowOf(it).createdFromResId } ?: 0

    private fun hold(padlock: Padlock, seconds: Long = 10) {
        // A new intent reaches onNewIntent just as foreground dispatch would deliver the tag.
        controller.newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, padlock.tag()))
        idle(seconds)
    }

    @Test
    fun opensOnChoicePage() {
        assertEquals(true, visible(R.id.choicePage))
        click(R.id.choiceProd)
        assertEquals(false, visible(R.id.choicePage))
        assertEquals(false, visible(R.id.configPage))
    }

    @Test
    fun choiceConfAsksThenOpensConfiguration() {
        click(R.id.choiceConf)
        // "No" must leave the choice page showing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle(1)
        assertEquals(true, visible(R.id.choicePage))
        click(R.id.choiceConf)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(1)
        assertEquals(false, visible(R.id.choicePage))
        assertEquals(true, visible(R.id.configPage))
    }

    @Test
    fun savedChannelIsChosenAtNextStart() {
        activity.configChannel(true)
        activity.findViewById<Spinner>(R.id.channelConf).setSelection(2)
        click(R.id.saveConfig)
        assertEquals(false, visible(R.id.configPage))
        // Destroying and rebuilding shows that the channel is read back from preferences, not from
        // the old view.
        controller.pause().stop().destroy()
        controller = hostApp().setup()
        assertEquals(2, activity.findViewById<Spinner>(R.id.channelConf).selectedItemPosition)
    }

    @Test
    fun nfcSequenceUnlocksAndWritesFlags() {
        click(R.id.choiceProd)
        click(R.id.startIntegration)
        assertEquals(true, visible(R.id.approachDisplay))
        hold(padlock)
        // State 4 is reached only after both unlock answers are "0A".
        assertEquals(4, activity.state_reach)
        assertEquals(R.drawable.ok, indicator(R.id.unlockProgressing))
        assertEquals(R.drawable.ok, indicator(R.id.nfcOK))
        // The flag message is written twice over NFC after the two unlock commands.
        assertEquals(listOf("34FF1234EEEEEEEE41FFFFFFFF", "355561492048CF7BF3C3AF446FFF23", "040167020F00", "040167020F00"),
            padlock.received)
        assertEquals(false, visible(R.id.approachDisplay))
    }

    @Test
    fun answer06InState3ResendsCommand34() {
        // "06" as the last byte of each answer asks for "34" again.
        padlock.status = 0x06
        click(R.id.startIntegration)
        hold(padlock)
        assertEquals(listOf("34FF1234EEEEEEEE41FFFFFFFF", "355561492048CF7BF3C3AF446FFF23", "34FF1234EEEEEEEE41FFFFFFFF"),
            padlock.received)
        // Resending "34" puts simple back in state 2.
        assertEquals(2, activity.state_reach)
    }

    @Test
    fun bleJoinsStrongerPadlockAndOpensEndScreen() {
        // The weaker of two advertised padlocks; it must get no BLE frame.
        val far = Padlock(byteArrayOf(1, 2, 3, 4), "00:11:22:33:44:66", -80)
        far.advertise()
        padlock.advertise()
        click(R.id.startIntegration)
        hold(padlock)
        // The flag frame carries "1F" and "28" once BLE has started, unlike the "0F00" sent over
        // NFC.
        assertArrayEquals(Helper.hexStringToByteArray("04016702" + "1F" + "28"), padlock.bleFrame)
        assertEquals(null, far.bleFrame)
        val end = shadowOf(activity).nextStartedActivity
        assertEquals(endScreen::class.java.name, end.component?.className)
        // The serial reaches endScreen as lower-case hex of the tag id.
        assertEquals("e0020801", end.getStringExtra("EXTRA_DATA"))
    }

    @Test
    fun bleWithoutBluetoothPermissionConnectsNothing() {
        padlock.advertise()
        // The scan still succeeds, but no GATT connection or frame may follow.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH)
        click(R.id.startIntegration)
        hold(padlock)
        assertEquals(R.drawable.ok, indicator(R.id.findDevice))
        assertEquals(0, indicator(R.id.bleConnected))
        assertEquals(null, padlock.bleFrame)
    }

    @Test
    fun scanFindingNothingFailsStep5() {
        // Without advertise the scan finds nothing, so step 5 fails and step 6 stays blank.
        click(R.id.startIntegration)
        hold(padlock)
        assertEquals(R.drawable.nok, indicator(R.id.findDevice))
        assertEquals(0, indicator(R.id.bleConnected))
    }

    @Test
    fun cancelStopsIntegration() {
        padlock.advertise()
        click(R.id.startIntegration)
        // Two seconds is shorter than the 3-second scan, so step 5 is still in progress when
        // cancel is pressed.
        hold(padlock, 2)
        assertEquals(R.drawable.progress, indicator(R.id.findDevice))
        click(R.id.cancelTest)
        idle()
        assertEquals(null, padlock.bleFrame)
        // The cancel must stop the scan as well as the pending endScan.
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).activeScans.size)
        assertEquals(0, activity.state_reach)
        assertEquals(0, indicator(R.id.NFCREADY))
        // A new start must work after a cancel.
        click(R.id.startIntegration)
        assertEquals(true, visible(R.id.approachDisplay))
    }

    @Test
    fun nextPadlockStartsTheNextIntegration() {
        val end = Robolectric.buildActivity(endScreen::class.java,
            Intent().putExtra("EXTRA_DATA", "E0020801")).setup().get()
        assertEquals("Integration OK, serial number: E0020801", end.findViewById<TextView>(R.id.txt1).text.toString())
        end.findViewById<View>(R.id.nextPadlock).performClick()
        val next = shadowOf(end).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // Rebuilding the activity after "next padlock" must start at once, skipping the choice
        // page.
        controller = hostApp().setup()
        assertEquals(false, userData.start)
        assertEquals(false, visible(R.id.choicePage))
        assertEquals(true, visible(R.id.approachDisplay))
    }
}
