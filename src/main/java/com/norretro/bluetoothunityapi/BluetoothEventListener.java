/*
 * Callbacks the helper raises for scan results, connection success or failure, received messages,
 * characteristic changes, and missing services, characteristics or descriptors. Each registered
 * listener gets each event in registration order.
 */
package com.norretro.bluetoothunityapi;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;

import java.util.LinkedList;

public interface BluetoothEventListener {
    void OnScanEnded(LinkedList<BluetoothDeviceAddress> deviceList);
    void OnConnected();
    void OnConnectionFailed();
    void OnDataReceived(CharArrayWrapper str);
    void OnServiceNotFound(String serviceUUID);
    void OnCharacteristicNotFound(String serviceUUID, String characteristicUUID);
    void OnCharacteristicChanged(CharArrayWrapper str, BluetoothHelperCharacteristic characteristic);
    void OnDescriptorNotFound(String serviceUUID, String characteristicUUID, String descriptorUUID);
}
