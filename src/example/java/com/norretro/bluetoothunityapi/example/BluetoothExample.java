/*
 * Runs the classic serial path end to end on Robolectric's shadows. The test enables the adapter
 * and bonds a device named HC-05, then gets the helper by that name and connects. Listening starts
 * inside OnConnected, and two CountDownLatches hold the test thread until the connected and
 * received callbacks fire. The test itself plays the remote side: it reads the written bytes from
 * the socket shadow's output sink and writes a newline-ended reply into its input feeder.
 */
package com.norretro.bluetoothunityapi.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.norretro.bluetoothunityapi.BluetoothDeviceAddress;
import com.norretro.bluetoothunityapi.BluetoothEventListener;
import com.norretro.bluetoothunityapi.BluetoothHelper;
import com.norretro.bluetoothunityapi.CharArrayWrapper;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The game's part of a classic serial link to an HC-05 module, on Robolectric's Bluetooth stand-in.
 * Run: mvn -B test -Dtest=BluetoothExample
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The remote device's part: a paired HC-05 that answers on the serial port.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter must report enabled, since the helper's connect and scan throw when it is
        // off.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice hc05 = adapter.getRemoteDevice("98:D3:31:F5:12:34");
        shadowOf(hc05).setName("HC-05");
        // The classic helper's device search looks only at bonded devices, so without this HC-05
        // would never be selected.
        shadowOf(adapter).setBondedDevices(Set.of(hc05));
        // This is the same serial port UUID that ClassicBluetoothHelper connects with.
        BluetoothSocket socket = hc05.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

        // The game's part.
        CountDownLatch connected = new CountDownLatch(1);
        CountDownLatch received = new CountDownLatch(1);
        BluetoothHelper helper = BluetoothHelper.GetInstance(activity, "HC-05", false);
        helper.setOnDataReceivedListener(new BluetoothEventListener() {
            @Override public void OnScanEnded(LinkedList<BluetoothDeviceAddress> deviceList) { System.out.println("OnScanEnded " + deviceList); }
            @Override public void OnConnected() {
                System.out.println("OnConnected");
                // Listening starts only once the streams exist, that is after the connection has
                // been opened.
                helper.startListening();
                connected.countDown();
            }
            @Override public void OnConnectionFailed() { System.out.println("OnConnectionFailed"); }
            @Override public void OnDataReceived(CharArrayWrapper str) {
                System.out.println("OnDataReceived: " + str);
                received.countDown();
            }
            @Override public void OnServiceNotFound(String serviceUUID) { System.out.println("OnServiceNotFound " + serviceUUID); }
            @Override public void OnCharacteristicNotFound(String serviceUUID, String characteristicUUID) { System.out.println("OnCharacteristicNotFound " + characteristicUUID); }
            @Override public void OnCharacteristicChanged(CharArrayWrapper str, BluetoothHelperCharacteristic characteristic) { System.out.println("OnCharacteristicChanged " + str); }
            @Override public void OnDescriptorNotFound(String serviceUUID, String characteristicUUID, String descriptorUUID) { System.out.println("OnDescriptorNotFound " + descriptorUUID); }
        });
        helper.setTerminatorBasedStream("\n");
        helper.connect();
        // connect returns before the link is up, so the test waits here, at most five seconds, for
        // OnConnected.
        connected.await(5, TimeUnit.SECONDS);
        helper.sendData("Hello HC-05");

        // The remote device reads what was sent and replies.
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // available() sizes the buffer to everything written so far, so one read takes the whole
        // framed message.
        byte[] sent = new byte[sink.available()];
        sink.read(sent);
        String text = new String(sent);
        System.out.println("Device received: " + text.replace("\n", "\\n"));
        // The reply for "Hello HC-05" is "ACK 11 chars\n". Its trailing newline is the terminator
        // set above, and that lets the framing pass a whole message to OnDataReceived.
        shadowOf(socket).getInputStreamFeeder().write(("ACK " + text.trim().length() + " chars\n").getBytes());

        received.await(5, TimeUnit.SECONDS);
        helper.disconnect();
    }
}
