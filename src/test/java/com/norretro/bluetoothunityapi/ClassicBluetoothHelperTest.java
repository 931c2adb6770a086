/*
 * Exercises the classic serial-port side of BluetoothHelper under Robolectric, on the fixture
 * ClassicLink builds before each test: an enabled adapter, two bonded devices (HC-05 and Other)
 * and the remote end of an RFCOMM socket. Most tests get a helper through helper or connected,
 * drive it, and then read the listener's callbacks back one at a time from the shared
 * EventRecorder, so every events.next() assertion depends on callback order. The tests cover
 * permission requests, enabling, device choice, scanning, sending and receiving with a framing
 * set, failure reporting, exceptions for calls made out of order, and the GATT calls it rejects.
 */
package com.norretro.bluetoothunityapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ClassicBluetoothHelperTest extends ClassicLink {
    @Test
    public void getInstanceAsksForTheMissingPermissions() {
        // Only the two Bluetooth permissions are granted, so the first GetInstance is expected to
        // request the coarse and fine location permissions together, in that order.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothHelper.GetInstance(activity, "HC-05", false);

        // getLastRequestedPermission holds only the most recent request, so this compares the
        // exact list that call asked for.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // background location alone, once the others are granted
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothHelper.GetInstance(activity, "HC-05", false);
        // Compared as a whole list, so the second request must name background location and
        // nothing else.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void noAdapterIsNotSupported() {
        // With no adapter reported, GetInstance must throw; this overload is called without a
        // device name.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertThrows(BluetoothHelper.BlueToothNotSupportedException.class, () -> BluetoothHelper.GetInstance(activity, false));
    }

    @Test
    public void enableAsksTheUserAndDisableTurnsTheAdapterOff() {
        BluetoothHelper helper = helper("HC-05");
        // enableBluetooth(false) turns the shadow adapter off directly, while
        // enableBluetooth(true) starts the system request-enable activity instead, which is
        // checked as the next started intent.
        helper.enableBluetooth(false);
        assertFalse(helper.isBluetoothEnabled());

        helper.enableBluetooth(true);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
    }

    @Test
    public void pairedDevicesAreChosenByNameOrAddress() {
        // Asked for Other with both devices bonded, the helper lists two paired devices and
        // resolves Other's address.
        BluetoothHelper helper = helper("Other");
        assertEquals(2, helper.getPairedDevicesList().size());
        assertEquals("66:77:88:99:AA:BB", helper.getBluetoothDevice().getAddress());

        // The lowercased address still matches HC-05's uppercase one, so address matching here is
        // expected to ignore case, and the chosen device switches to HC-05.
        helper.setDeviceAddress("00:11:22:33:44:55".toLowerCase());
        assertTrue(helper.isDevicePaired());
        assertEquals("HC-05", helper.getBluetoothDevice().getDeviceName());

        // A name that matches no bonded device leaves none chosen, and getBluetoothDevice then
        // throws instead of returning a device.
        helper.setDeviceName("Unknown");
        assertFalse(helper.isDevicePaired());
        assertThrows(BluetoothHelper.BlueToothNotReadyException.class, helper::getBluetoothDevice);
    }

    @Test
    public void scanGathersTheDevicesFoundUntilDiscoveryEnds() throws InterruptedException {
        BluetoothHelper helper = helper("HC-05");
        // The first scan starts and returns true; a second call while it runs returns false.
        assertTrue(helper.scanNearbyDevices());
        assertFalse(helper.scanNearbyDevices());
        // Each found device is named from its address's last character, giving Found1 and Found2,
        // and is delivered through the ACTION_FOUND broadcast.
        for (String address : new String[] {"00:00:00:00:00:01", "00:00:00:00:00:02"}) {
            BluetoothDevice found = adapter.getRemoteDevice(address);
            shadowOf(found).setName("Found" + address.charAt(16));
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        // Only the discovery-finished broadcast makes the helper report the scan; idling the main
        // looper runs the receivers before the event is read, and the list keeps broadcast order.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("scan Found1/00:00:00:00:00:01 Found2/00:00:00:00:00:02", events.next());
    }

    @Test
    public void connectSendsAndReceivesOverTheSerialPort() throws Exception {
        BluetoothHelper helper = connected("HC-05");
        // A framing must be set before startListening; with a newline terminator the sent text
        // gains \n and a received line arrives without it.
        helper.setTerminatorBasedStream("\n");
        helper.startListening();

        helper.sendData("ping");
        assertEquals("ping\n", received());
        reply("pong\n");
        assertEquals("data pong", events.next());

        // After disconnect the name is cleared and no further callback, not even a failure, has
        // been queued.
        helper.disconnect();
        assertFalse(helper.isConnected());
        assertNull(helper.getDeviceName());
        assertTrue(events.isEmpty());
    }

    @Test
    public void refusedConnectFails() throws Exception {
        // Robolectric's socket throws its connect exception once closed
        shadowOf(socket).setConnectException(new IOException("refused"));
        // Closing the socket first makes the helper's connect hit the configured IOException.
        socket.close();
        BluetoothHelper helper = helper("HC-05");
        // connect returns normally here; the refusal shows only as the failed event.
        helper.connect();
        assertEquals("failed", events.next());
        assertFalse(helper.isConnected());
    }

    @Test
    public void brokenLinkFails() throws Exception {
        BluetoothHelper helper = connected("HC-05");
        helper.setFixedLengthBasedStream(2);
        // Closing the sink that carries the helper's output makes the next write fail; the
        // two-byte message exactly fits the fixed length of 2, so the failure comes from the
        // write, which ends the connection and is reported as a failed event.
        shadowOf(socket).getOutputStreamSink().close();
        helper.sendData(new byte[] {1, 2});
        assertEquals("failed", events.next());
        assertFalse(helper.isConnected());
    }

    @Test
    public void callsOutOfOrderThrow() {
        BluetoothHelper helper = helper("Unknown");
        // Unknown matches no bonded device, so connect throws not-ready, and with no connection
        // both sendData and startListening throw not-connected.
        assertThrows(BluetoothHelper.BlueToothNotReadyException.class, helper::connect);
        assertThrows(BluetoothHelper.BlueToothNotConnectedException.class, () -> helper.sendData("x"));
        assertThrows(BluetoothHelper.BlueToothNotConnectedException.class, helper::startListening);

        helper.enableBluetooth(false);
        // Once the adapter is off, connecting by a valid name and scanning both throw not-enabled.
        assertThrows(BluetoothHelper.BlueToothNotEnabledException.class, () -> helper.connect("HC-05"));
        assertThrows(BluetoothHelper.BlueToothNotEnabledException.class, helper::scanNearbyDevices);
    }

    @Test
    public void withNoFramingListeningAndSendingThrow() throws InterruptedException {
        BluetoothHelper helper = connected("HC-05");
        // Connected but with no framing chosen, both listening and sending throw, so a framing
        // setter has to come between connect and either call.
        assertThrows(BluetoothHelper.BluetoothListeningMethodIsNotSetException.class, helper::startListening);
        assertThrows(BluetoothHelper.BluetoothListeningMethodIsNotSetException.class, () -> helper.sendData("x"));
    }

    @Test
    public void gattMembersAreNotSupported() {
        BluetoothHelper helper = helper("HC-05");
        BluetoothHelperCharacteristic c = new BluetoothHelperCharacteristic("ffe1");
        // The classic helper rejects all six GATT calls with MethodNotSupportedException, even for
        // a plain service and characteristic.
        assertThrows(BluetoothHelper.MethodNotSupportedException.class, helper::getGattServices);
        assertThrows(BluetoothHelper.MethodNotSupportedException.class, () -> helper.subscribe(new BluetoothHelperService("ffe0")));
        assertThrows(BluetoothHelper.MethodNotSupportedException.class, () -> helper.subscribe(c));
        assertThrows(BluetoothHelper.MethodNotSupportedException.class, () -> helper.readCharacteristic(c));
        assertThrows(BluetoothHelper.MethodNotSupportedException.class, () -> helper.writeCharacteristic(c, "x"));
        assertThrows(BluetoothHelper.MethodNotSupportedException.class, () -> helper.setTxCharacteristic(c));
    }
}
