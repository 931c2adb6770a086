/*
 * Holds a device name and address and never changes them. The constructor takes the name first,
 * and toString returns only the name.
 */
package com.norretro.bluetoothunityapi;

public final class BluetoothDeviceAddress {

    private String deviceAddress;
    private String deviceName;

    public BluetoothDeviceAddress(String deviceName, String deviceAddress) {
        this.deviceAddress = deviceAddress;
        this.deviceName = deviceName;
    }

    public String getAddress() {
        return deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String toString() {
        return deviceName;
    }
}
