/*
 * Polls an NFC-V tag in two exchanges per run and drives the activity's unlock state machine from
 * the reply. Each run first reads one byte from the tag and uses it to build a second read, whose
 * reply becomes both payload and new_response. When new_response differs from first_response, or
 * after 30 runs, it logs the payload and branches on state_reach, the reply's first four bytes and
 * its last byte. It either finishes the NFC step or, after one second, writes a 34 or 35 command
 * and restarts polling through activity.simple. Otherwise it reposts itself every 100 ms. The loop
 * flag on the activity keeps the fallback branches from firing twice.
 */
package com.example.ins_padlock_integration

import android.nfc.tech.NfcV
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.example.ins_padlock_integration.nfc.Helper
import ins.app.ins_nfc_ble.nfc.Helper_val
import kotlin.jvm.internal.Ref

/**
 * The Ref holders let antiStop keep counting across reposts of this same instance, and any code
 * holding the same Ref objects sees what is written to cmd, response and data.
 */
class SimpleNfcRunnable(private val antiStop: Ref.IntRef,
                        private val cmd: Ref.ObjectRef<ByteArray>,
                        private val response: Ref.ObjectRef<ByteArray>,
                        private val activity: MainActivity, private val nfcV: NfcV,
                        private val data: Ref.ObjectRef<String>, private val handler: Handler) :
    Runnable {
    override fun run() {
        // The counter grows on every run, including reposts, and at 30 it forces the decision at
        // the check below even if the reply never changes.
        antiStop.element += 1

        // First exchange: the reply's second byte is kept in data and appended to the second
        // command.
        cmd.element =
            Helper.hexStringToByteArray("02AB02")
        response.element = activity.sendNFC(nfcV, cmd.element)
        Log.d("LOG", "MSG available : " + Helper.byteArrayToHexString(cmd.element))
        Log.d("LOG", "MSG size : " + Helper.byteArrayToHexString(response.element))
        try {
            // Characters 2 to 4 of the hex string are the reply's second byte. A reply shorter
            // than two bytes throws, which shows the toast and leaves data empty.
            data.element =
                Helper.byteArrayToHexString(response.element).substring(2, 4)
        } catch (e: StringIndexOutOfBoundsException) {
            activity.runOnUiThread(Runnable {
                Toast.makeText(
                    activity.applicationContext,
                    "Please remove the smartphone and try again",
                    Toast.LENGTH_SHORT
                ).show()
            })
            data.element = ""
        }
        // With data "1A" this sends 02AC02001A; with empty data it sends only 02AC0200.
        cmd.element = Helper.hexStringToByteArray("02AC0200" + data.element)
        response.element = activity.sendNFC(nfcV, cmd.element)
        Log.d("LOG", "Read MSG available : " + Helper.byteArrayToHexString(cmd.element))
        Log.d("LOG", "MSG : " + Helper.byteArrayToHexString(response.element))

        try {
            // This drops the reply's first byte: with two characters per byte, a 6-byte reply
            // gives characters 2 to 12, which is five bytes. An empty reply throws because the
            // start index 2 is past the end index 0.
            activity.payload = Helper.byteArrayToHexString(response.element).substring(2, response.element.size * 2)
        } catch (e: StringIndexOutOfBoundsException) {
            activity.runOnUiThread(Runnable {
                Toast.makeText(
                    activity.applicationContext,
                    "Please remove the smartphone and try again",
                    Toast.LENGTH_SHORT
                ).show()
            })
            activity.payload = ""
        }


        try {
            // This is derived exactly like payload, so the two always match. It is what gets
            // compared with first_response and tested by prefix and suffix below.
            activity.new_response = Helper.byteArrayToHexString(response.element).substring(2, response.element.size * 2)
        } catch (e: StringIndexOutOfBoundsException) {
            activity.runOnUiThread(Runnable {
                Toast.makeText(
                    activity.applicationContext,
                    "Please remove the smartphone and try again",
                    Toast.LENGTH_SHORT
                ).show()
            })
            activity.new_response = ""
        }

        // If this is true but none of the branches below matches, nothing reposts the runnable and
        // polling stops.
        if (antiStop.element >= 30 || activity.first_response != activity.new_response) {

            Helper_val.log(
                activity.applicationContext,
                activity.sn,
                activity.payload,
                "",
                false
            )

            // Success case: state 3, a reply starting B5FF1234 and ending 0A or 00.
            if (activity.state_reach == 3 && (activity.new_response.takeLast(2) == "0A" || activity.new_response.takeLast(2) == "00") && activity.new_response.take(
                    8
                ) == "B5FF1234"
            ) {
                // Clearing loop re-enables the timeout and state-2 branches for later polling.
                activity.loop = false

                activity.state_reach = 4;

                activity.updateIndicator(3, activity.STATE_OK)

                userData.nfcUnlock = true

                // Posted to the main looper, so it runs at least 50 ms after this point rather
                // than inline. A second call is posted for 250 ms below.
                Handler(Looper.getMainLooper()).postDelayed({
                    activity.writeFlagsNFC(nfcV)
                }, 50)

                Log.e("67", "3")

                // Both branches close the tag, set nfcOK, schedule writeFlagsNFC, mark indicator 4
                // OK and vibrate; only this one also starts the BLE scan.
                if (!activity.no_perm) {
                    nfcV.close()
                    userData.nfcOK = true

                    Handler(Looper.getMainLooper()).postDelayed({
                        activity.writeFlagsNFC(nfcV)
                    }, 250)
                    Log.e("67", "4")

                    activity.updateIndicator(4, activity.STATE_OK)

                    // Wrapped in runOnUiThread so approachNFC runs on the main thread, whichever
                    // thread runs this runnable.
                    activity.runOnUiThread(java.lang.Runnable
                    {
                        activity.approachNFC(false)
                    })
                    activity.vibrate1(activity)
                    activity.scanLeDevice()
                }else{
                    nfcV.close()

                    userData.nfcOK = true

                    Handler(Looper.getMainLooper()).postDelayed({
                        activity.writeFlagsNFC(nfcV)
                    }, 250)

                    Log.e("67", "5")

                        activity.updateIndicator(4, activity.STATE_OK)

                        activity.runOnUiThread(java.lang.Runnable
                        {
                            activity.approachNFC(false)
                        })
                        activity.vibrate1(activity)
                }
            } else if (activity.state_reach == 3 && activity.new_response.takeLast(2) == "06" && activity.new_response.take(
                    8
                ) == "B5FF1234"
            ) {
                // A reply ending 06 in state 3 resends the 34 command after one second.
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        activity.pendingCMD = "34FF1234EEEEEEEE41FFFFFFFF"

                        // The 26 hex characters make 13 bytes, so the length field is 12, written
                        // "c" and padded to "0c".
                        val size = activity.pendingCMD.length / 2

                        var hexSize = (size - 1).toString(16)

                        if (hexSize.length < 2) {
                            hexSize = "0$hexSize"
                        }

                        // Frame: the prefix 02AA02, then the length byte, then the command bytes.
                        cmd.element =
                            Helper.hexStringToByteArray("02AA02$hexSize${activity.pendingCMD}")
                        activity.sendNFC(nfcV, cmd.element)

                        activity.updateIndicator(3, activity.STATE_PROGRESSING)

                        // Start "34" CMD
                        activity.simple(nfcV)
                    }, 1000
                )

            } else if (antiStop.element >= 30 && activity.first_response == activity.new_response && !activity.loop) {

                // This is reached only after 30 runs with an unchanged reply. Setting loop keeps
                // later runs out of this branch and the state-2 branch until the success branch
                // resets it.
                activity.loop = true

                // A reply with prefix B4FF1234 falls back to the 35 command, and one with B5FF1234
                // (below) falls back to the 34 command.
                if (activity.new_response.take(8) == "B4FF1234") {
                    Log.e("DEBUG", "DEBUG 1")
                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            Log.e("DEBUG", "DEBUG 2")

                            activity.pendingCMD = "35FF1234EEEEEEEE40FFFFFFFF0000"

                            // The 30 hex characters make 15 bytes, so the length field is 14,
                            // written "0e".
                            val size = activity.pendingCMD.length / 2

                            var hexSize = (size - 1).toString(16)

                            if (hexSize.length < 2) {
                                hexSize = "0$hexSize"
                            }

                            cmd.element =
                                Helper.hexStringToByteArray("02AA02$hexSize${activity.pendingCMD}")
                            activity.sendNFC(nfcV, cmd.element)

                            activity.updateIndicator(3, activity.STATE_PROGRESSING)

                            // Start "35" CMD
                            activity.simple(nfcV)
                        }, 1000
                    )
                }

                // The two prefixes differ, so at most one of these two blocks schedules a command.
                if (activity.new_response.take(8) == "B5FF1234") {
                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            activity.pendingCMD = "34FF1234EEEEEEEE41FFFFFFFF"

                            val size = activity.pendingCMD.length / 2

                            var hexSize = (size - 1).toString(16)

                            if (hexSize.length < 2) {
                                hexSize = "0$hexSize"
                            }

                            cmd.element =
                                Helper.hexStringToByteArray("02AA02$hexSize${activity.pendingCMD}")
                            activity.sendNFC(nfcV, cmd.element)

                            activity.updateIndicator(3, activity.STATE_PROGRESSING)

                            // Start "34" CMD
                            activity.simple(nfcV)
                        }, 1000
                    )
                }

            } else if (activity.state_reach == 2 && (activity.new_response.takeLast(2) == "0A" || activity.new_response.takeLast(2) == "00" || activity.new_response.takeLast(2) == "06") && activity.new_response.take(
                    8
                ) == "B4FF1234" && !activity.loop
            ) {

                // State 2 with prefix B4FF1234 and a final byte of 0A, 00 or 06 sends the 35
                // command once, guarded by loop.
                activity.loop = true
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        activity.pendingCMD = "35FF1234EEEEEEEE40FFFFFFFF0000"

                        val size = activity.pendingCMD.length / 2

                        var hexSize = (size - 1).toString(16)

                        if (hexSize.length < 2) {
                            hexSize = "0$hexSize"
                        }

                        cmd.element =
                            Helper.hexStringToByteArray("02AA02$hexSize${activity.pendingCMD}")
                        activity.sendNFC(nfcV, cmd.element)

                        activity.updateIndicator(3, activity.STATE_PROGRESSING)

                        // Start "35" CMD
                        activity.simple(nfcV)
                    }, 1000
                )
            }

        }else {
            // This reposts the same instance, so antiStop keeps its count across polls.
            handler.postDelayed(this, 100)
        }
    }
}
