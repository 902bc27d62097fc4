/*
 * Int property delegate that logs the new value under tag STATE_REACH on every assignment, even
 * one to the same value; it never vetoes a change.
 */
package com.example.ins_padlock_integration

import android.util.Log
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class StateReachObservable(initialValue: Int) : ObservableProperty<Int>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        Log.e("STATE_REACH", "state_reach : $newValue ##############")
    }
}
