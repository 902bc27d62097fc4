/*
 * Holds process-wide BLE state shared across the package: BluetoothLeService sets and clears
 * bluetoothGatt and records address_device.
 */
@file:JvmName("BluetoothLeServiceKt")

package com.example.ins_padlock_integration.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService

var bluetoothGatt: BluetoothGatt?=null
var service: BluetoothGattService?=null
var characteristic: BluetoothGattCharacteristic?=null
var address_device: String = ""
const val REQUEST_PERMISSION = 90
