/*
 * Formats one byte as two lowercase hex digits, -1 giving "ff".
 */
package com.example.ins_padlock_integration

object ByteHexFormatter : (Byte) -> CharSequence {
    override fun invoke(it: Byte): CharSequence {
            return String.format("%02x", it)
        }
}
