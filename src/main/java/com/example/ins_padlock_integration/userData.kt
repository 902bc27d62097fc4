/*
 * Keeps app-wide progress flags and the last RSSI in static fields, and packs them into one hex
 * string after a fixed header.
 */
package com.example.ins_padlock_integration

import kotlin.math.abs
import kotlin.text.padStart

class userData {
    companion object {

        public var start:Boolean = false

        public val header:String = "04016702"
        /**
         * Two hex digits, set by writeRSSI. It stays "00" until that method is called.
         */
        public var rssi:String = "00"

        public var nfcStart:Boolean = false
        public var nfcConfig:Boolean = false
        public var nfcUnlock:Boolean = false
        public var nfcOK:Boolean = false

        public var bleStart:Boolean = false
        public var bleSeal:Boolean = false
        public var bleBlink:Boolean = false
        public var bleOK:Boolean = false

        /**
         * Each true flag sets one bit of a byte, which is written as two lowercase hex digits
         * between header and rssi. For example, with nfcStart and bleStart set the byte is 1 + 16
         * = 17, written "11", and with rssi "43" the result is header + "1143". A byte above 255
         * cannot occur, because only bits 0 to 7 are used.
         */
        public fun dataWrite():String{

            val FLAG_NFCSTART = 1 shl 0 // bit 0 --> 1
            val FLAG_CONFIGOK = 1 shl 1 // bit 1 --> 2
            val FLAG_UNLOCKOK = 1 shl 2 // bit 2 --> 4
            val FLAG_NFCOK = 1 shl 3 // bit 3 --> 8
            val FLAG_BLESTART = 1 shl 4 // bit 4 --> 16
            val FLAG_SEALOK = 1 shl 5 // bit 5 --> 32
            val FLAG_BLINKOK = 1 shl 6 // bit 6 --> 64
            val FLAG_BLEOK = 1 shl 7 // bit 7 --> 128

            var flags_octet = 0
            if (userData.nfcStart) flags_octet = flags_octet or FLAG_NFCSTART
            if (userData.nfcConfig) flags_octet = flags_octet or FLAG_CONFIGOK
            if (userData.nfcUnlock) flags_octet = flags_octet or FLAG_UNLOCKOK
            if (userData.nfcOK) flags_octet = flags_octet or FLAG_NFCOK
            if (userData.bleStart) flags_octet = flags_octet or FLAG_BLESTART
            if (userData.bleSeal) flags_octet = flags_octet or FLAG_SEALOK
            if (userData.bleBlink) flags_octet = flags_octet or FLAG_BLINKOK
            if (userData.bleOK) flags_octet = flags_octet or FLAG_BLEOK


            return userData.header+flags_octet.toString(16).padStart(2,'0')+userData.rssi
        }

        /**
         * Stores only the magnitude, so -67 becomes 67 and then "43". Magnitudes 0 to 255 fit in
         * two digits; larger ones give a longer string.
         */
        public fun writeRSSI(value:Int){
            val decimal = abs(value)
            val hex = decimal.toString(16).padStart(2,'0')
            userData.rssi = hex

        }

    }
}
