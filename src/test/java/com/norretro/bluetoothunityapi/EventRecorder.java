/*
 * Turns each BluetoothEventListener callback into one line of text on a queue, so tests can wait
 * for callbacks that arrive on the helper's own threads and compare them as strings in arrival
 * order.
 */
package com.norretro.bluetoothunityapi;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;

import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A game's listener: each event as one line, in order, from whichever thread it comes. */
class EventRecorder implements BluetoothEventListener {
    /**
     * A LinkedBlockingQueue lets callbacks add from any thread while the test thread blocks in
     * next.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    String next() throws InterruptedException {
        // Waits at most five seconds and returns "nothing" on timeout, so a missing callback fails
        // an assertion with a readable value instead of hanging.
        String event = events.poll(5, TimeUnit.SECONDS);
        return event == null ? "nothing" : event;
    }

    boolean isEmpty() { return events.isEmpty(); }

    @Override public void OnScanEnded(LinkedList<BluetoothDeviceAddress> deviceList) {
        StringBuilder names = new StringBuilder("scan");
        // Lists each device as name/address after "scan", in list order; an empty list yields just
        // "scan".
        for (BluetoothDeviceAddress d : deviceList) names.append(' ').append(d.getDeviceName()).append('/').append(d.getAddress());
        events.add(names.toString());
    }
    @Override public void OnConnected() { events.add("connected"); }
    @Override public void OnConnectionFailed() { events.add("failed"); }
    /**
     * The line relies on the string form of CharArrayWrapper.
     */
    @Override public void OnDataReceived(CharArrayWrapper str) { events.add("data " + str); }
    @Override public void OnServiceNotFound(String serviceUUID) { events.add("no service " + serviceUUID); }
    /**
     * Only the characteristic UUID is recorded; the service UUID is dropped.
     */
    @Override public void OnCharacteristicNotFound(String serviceUUID, String characteristicUUID) {
        events.add("no characteristic " + characteristicUUID);
    }
    @Override public void OnCharacteristicChanged(CharArrayWrapper str, BluetoothHelperCharacteristic c) {
        events.add("changed " + c.getName() + " " + str);
    }
    @Override public void OnDescriptorNotFound(String serviceUUID, String characteristicUUID, String descriptorUUID) {
        events.add("no descriptor " + descriptorUUID);
    }
}
