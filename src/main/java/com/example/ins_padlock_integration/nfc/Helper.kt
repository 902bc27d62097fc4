package com.example.ins_padlock_integration.nfc

/**
 * Hex conversions for the NfcV mailbox frames; hex strings are upper case, as the replies are
 * compared with strings such as "B5FF1234".
 */
object Helper {
    fun hexStringToByteArray(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    fun byteArrayToHexString(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it) }
}
