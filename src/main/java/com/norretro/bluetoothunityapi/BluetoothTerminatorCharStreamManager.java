package com.norretro.bluetoothunityapi;

/**
 * Terminator based framing on a string of two or more chars, matched as its bytes.
 */
public class BluetoothTerminatorCharStreamManager extends BluetoothBytesStreamManager {

    public BluetoothTerminatorCharStreamManager(BluetoothHelper bluetoothHelper, String terminator, boolean appendTerminator) {
        super(bluetoothHelper, terminator.getBytes(), appendTerminator);
    }
}
