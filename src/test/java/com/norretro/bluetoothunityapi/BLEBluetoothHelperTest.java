/*
 * Tests the BLE helper against Robolectric's shadows, building each scenario in steps. scanned
 * feeds advertising devices to the LE scan callbacks and lets eight seconds pass until the scan
 * ends. connect adds the offered services to the shadow GATT and then signals the connection.
 * writesReceived swaps in a callback that records each write, and notify sets a characteristic
 * value and calls the helper's callback as the device would. Callbacks land in the shared
 * EventRecorder, whose next gives them in order as short strings such as "connected" or "data
 * hello".
 */
package com.norretro.bluetoothunityapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BLEBluetoothHelperTest {
    /**
     * Full 128-bit UUIDs of the services and characteristics the simulated devices offer; the
     * helper's short names such as "ffe0" are matched against them.
     */
    static final String FFE0 = "0000ffe0-0000-1000-8000-00805f9b34fb";
    static final String FFE1 = "0000ffe1-0000-1000-8000-00805f9b34fb";
    static final String UART = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    static final String UART_TX = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    static final String UART_RX = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";

    Activity activity;
    BluetoothAdapter adapter;
    /**
     * Listener handed to every helper; each callback becomes one entry, read back with next.
     */
    final EventRecorder events = new EventRecorder();
    /**
     * Set by connect; writesReceived and notify work on it, so they need a connection first.
     */
    BluetoothGatt gatt;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled so that scanning and connecting can start.
        shadowOf(adapter).setEnabled(true);
    }

    /** a service as the device offers it: each characteristic can be read, written and notified */
    static BluetoothGattService service(String uuid, String... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String c : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(c),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // One writable descriptor is attached to every characteristic as well.
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    BluetoothDevice device(String name, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** GetInstance, then a scan in which the given devices advertise */
    BluetoothHelper scanned(String name, BluetoothDevice... advertising) throws InterruptedException {
        // true asks for the BLE helper; connect later casts it to BLEBluetoothHelper.
        BluetoothHelper helper = BluetoothHelper.GetInstance(activity, name, true);
        helper.setOnDataReceivedListener(events);
        helper.scanNearbyDevices();
        // Every registered scan callback sees every advertising device once.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            for (BluetoothDevice device : advertising)
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        // Eight seconds of main-looper time are what it takes for the scan to end, as the first
        // test shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // Only the first word is checked; the rest lists the devices found.
        assertEquals("scan", events.next().split(" ")[0]);
        return helper;
    }

    /** scans for the device, connects and lets the device offer the services */
    BluetoothHelper connected(BluetoothGattService... offered) throws InterruptedException {
        BluetoothDevice device = device("BLE-1", "00:00:00:00:00:01");
        BluetoothHelper helper = scanned("BLE-1", device);
        connect(helper, device, offered);
        assertEquals("connected", events.next());
        return helper;
    }

    void connect(BluetoothHelper helper, BluetoothDevice device, BluetoothGattService... offered) {
        helper.connect();
        // getGatt is read right after connect, so connect must already have opened the GATT.
        gatt = ((BLEBluetoothHelper) helper).getGatt();
        // Services are added before the connection is signalled, so the discovery that follows it
        // finds them.
        for (BluetoothGattService service : offered)
            shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /** every write the device receives, in order */
    List<String> writesReceived() {
        List<String> writes = new ArrayList<>();
        // The shadow's callback is replaced, so writes are recorded from here on. Each entry is
        // the UUID's chars 4 to 8 and the value: for example "0000ffe1-…" written with "go" gives
        // "ffe1 go".
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                writes.add(c.getUuid().toString().substring(4, 8) + " " + new String(c.getValue()));
            }
        });
        return writes;
    }

    /** the device notifies a new value */
    void notify(BluetoothGattCallback callback, String service, String characteristic, String value) {
        // The value is set on the GATT's own characteristic and the helper's callback is called
        // directly, as if the device had notified.
        BluetoothGattCharacteristic c = gatt.getService(UUID.fromString(service)).getCharacteristic(UUID.fromString(characteristic));
        c.setValue(value);
        callback.onCharacteristicChanged(gatt, c);
    }

    @Test
    public void scanEndsAfterEightSecondsAndChoosesTheNamedDevice() throws InterruptedException {
        BluetoothHelper helper = BluetoothHelper.GetInstance(activity, "BLE-2", true);
        helper.setOnDataReceivedListener(events);
        helper.scanNearbyDevices();
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device("BLE-1", "00:00:00:00:00:01"), null, -50, 0));
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device("BLE-2", "00:00:00:00:00:02"), null, -60, 0));
        }
        // After seven seconds the scan is still running and nothing has been reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(events.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // At eight seconds OnScanEnded lists both devices in the order found, and the helper
        // selects the one named BLE-2.
        assertEquals("scan BLE-1/00:00:00:00:00:01 BLE-2/00:00:00:00:00:02", events.next());
        assertEquals("00:00:00:00:00:02", helper.getBluetoothDevice().getAddress());
        // The BLE helper has no paired list.
        assertThrows(BluetoothHelper.MethodNotSupportedException.class, helper::getPairedDevicesList);
    }

    @Test
    public void scanMayStartOnTheGamesThread() throws Exception {
        BluetoothHelper helper = BluetoothHelper.GetInstance(activity, true);
        helper.setOnDataReceivedListener(events);
        // the game's scripts call from a thread with no looper
        Thread game = new Thread(helper::scanNearbyDevices);
        game.start();
        game.join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // No device was named and none advertised, so the event is just "scan".
        assertEquals("scan", events.next());
    }

    @Test
    public void serialServiceCarriesFramedMessagesInTwentyByteChunks() throws InterruptedException {
        BluetoothHelper helper = connected(service(FFE0, FFE1));
        helper.setTerminatorBasedStream("\n");
        helper.startListening();
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();

        List<String> writes = writesReceived();
        // The 44 chars plus the appended "\n" make 45 bytes, written to FFE1 as 20, 20 and 5
        // bytes.
        helper.sendData("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGH");
        assertEquals(List.of("ffe1 0123456789abcdefghij", "ffe1 klmnopqrstuvwxyzABCD", "ffe1 EFGH\n"), writes);

        // A message split over two notifications, "hel" and "lo\n", is joined and reported once,
        // without its terminator.
        notify(callback, FFE0, FFE1, "hel");
        notify(callback, FFE0, FFE1, "lo\n");
        assertEquals("data hello", events.next());
    }

    @Test
    public void uartServiceSendsOnItsTxAndReceivesOnItsRx() throws InterruptedException {
        BluetoothHelper helper = connected(service(UART, UART_TX, UART_RX));
        helper.setLengthBasedStream();
        helper.startListening();
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();

        List<String> writes = writesReceived();
        // Length-based framing writes a header first and then the payload, each as its own write
        // to the UART TX characteristic.
        helper.sendData("hi");
        assertEquals(List.of("0002 UU\0\2", "0002 hi"), writes);

        // Received data carrying the same header form in front of "ok" is reported as just "ok".
        notify(callback, UART, UART_RX, "UU\0\2ok");
        assertEquals("data ok", events.next());
    }

    @Test
    public void txAndRxCharacteristicsMayBeChosen() throws InterruptedException {
        BluetoothDevice device = device("BLE-1", "00:00:00:00:00:01");
        BluetoothHelper helper = scanned("BLE-1", device);
        BluetoothHelperService chosen = new BluetoothHelperService("abcd");
        BluetoothHelperCharacteristic tx = new BluetoothHelperCharacteristic("ab01");
        BluetoothHelperCharacteristic rx = new BluetoothHelperCharacteristic("ab02");
        chosen.addCharacteristic(tx);
        chosen.addCharacteristic(rx);
        // Characteristics chosen before connecting are the ones used. Only ab01 receives the
        // write, although the device also offers FFE0.
        helper.setTxCharacteristic(tx);
        helper.setRxCharacteristic(rx);
        String abcd = "0000abcd-0000-1000-8000-00805f9b34fb";
        connect(helper, device, service(FFE0, FFE1), service(abcd, abcd.replace("abcd", "ab01"), abcd.replace("abcd", "ab02")));
        assertEquals("connected", events.next());
        helper.setTerminatorBasedStream(";");
        helper.startListening();
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();

        List<String> writes = writesReceived();
        helper.sendData("go");
        assertEquals(List.of("ab01 go;"), writes);
        // Notifications on the chosen RX, ab02, are framed with the ";" terminator.
        notify(callback, abcd, abcd.replace("abcd", "ab02"), "done;");
        assertEquals("data done", events.next());
    }

    @Test
    public void connectRetriesOnceThenFails() throws InterruptedException {
        BluetoothDevice device = device("BLE-1", "00:00:00:00:00:01");
        BluetoothHelper helper = scanned("BLE-1", device);
        helper.connect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After five seconds without a connection, a second GATT has been opened and nothing has
        // been reported yet.
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
        assertTrue(events.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds into the retry, the failure is reported.
        assertEquals("failed", events.next());
    }

    @Test
    public void chosenTxOrRxThatTheDeviceLacksIsReported() throws InterruptedException {
        BluetoothDevice device = device("BLE-1", "00:00:00:00:00:01");
        BluetoothHelper helper = scanned("BLE-1", device);
        // TX names a characteristic the offered FFE0 service lacks, and RX names a service the
        // device lacks.
        BluetoothHelperCharacteristic tx = new BluetoothHelperCharacteristic("ffe9");
        tx.setService("ffe0");
        BluetoothHelperCharacteristic rx = new BluetoothHelperCharacteristic("ffe1");
        rx.setService("abcd");
        helper.setTxCharacteristic(tx);
        helper.setRxCharacteristic(rx);
        connect(helper, device, service(FFE0, FFE1));

        // Both are reported before "connected": the missing characteristic by its name and the
        // missing service by its name.
        assertEquals("no characteristic ffe9", events.next());
        assertEquals("no service abcd", events.next());
        assertEquals("connected", events.next());
        helper.setTerminatorBasedStream("\n");
        // With no TX in place, sending fails with
        // BluetoothTransmissionCharacteristicNotSetException.
        assertThrows(BluetoothHelper.BluetoothTransmissionCharacteristicNotSetException.class, () -> helper.sendData("x"));
    }

    @Test
    public void subscribedCharacteristicReportsItsChanges() throws InterruptedException {
        String service = "0000abcd-0000-1000-8000-00805f9b34fb";
        String sensor = "0000ab01-0000-1000-8000-00805f9b34fb";
        BluetoothHelper helper = connected(service(service, sensor));
        // Discovered services and characteristics report their full UUIDs as names.
        assertEquals(service, helper.getGattServices().get(0).getName());
        assertEquals(sensor, helper.getGattServices().get(0).getCharacteristics().get(0).getName());

        BluetoothHelperCharacteristic c = new BluetoothHelperCharacteristic(sensor);
        c.setService(service);
        helper.subscribe(c);
        // A change on the subscribed characteristic arrives as OnCharacteristicChanged, with its
        // full UUID and the new value.
        notify(shadowOf(gatt).getGattCallback(), service, sensor, "21.5");
        assertEquals("changed " + sensor + " 21.5", events.next());
    }

    @Test
    public void servicesSubscribedBeforeConnectingAreReportedWhenMissing() throws InterruptedException {
        BluetoothDevice device = device("BLE-1", "00:00:00:00:00:01");
        BluetoothHelper helper = scanned("BLE-1", device);
        BluetoothHelperService offered = new BluetoothHelperService("abcd");
        offered.addCharacteristic(new BluetoothHelperCharacteristic("ab09"));
        // Subscriptions made before connecting are checked against the offered services once
        // connected. ab09 and ab0a are missing from abcd, and dcba is not offered at all.
        helper.subscribe(offered);
        BluetoothHelperCharacteristic missing = new BluetoothHelperCharacteristic("ab0a");
        missing.setService("abcd");
        helper.subscribe(missing);
        helper.subscribe(new BluetoothHelperService("dcba"));
        connect(helper, device, service("0000abcd-0000-1000-8000-00805f9b34fb", "0000ab01-0000-1000-8000-00805f9b34fb"));

        // Reports come in the order of subscribing, all before "connected".
        assertEquals("no characteristic ab09", events.next());
        assertEquals("no characteristic ab0a", events.next());
        assertEquals("no service dcba", events.next());
        assertEquals("connected", events.next());
    }

    @Test
    public void characteristicsAreReadAndWritten() throws InterruptedException {
        BluetoothHelper helper = connected(service(FFE0, FFE1));
        BluetoothHelperCharacteristic c = new BluetoothHelperCharacteristic("ffe1");
        c.setService("ffe0");
        gatt.getService(UUID.fromString(FFE0)).getCharacteristic(UUID.fromString(FFE1)).setValue("42");

        // Reading reports the current value through OnCharacteristicChanged.
        helper.readCharacteristic(c);
        assertEquals("changed " + FFE1 + " 42", events.next());

        helper.writeCharacteristic(c, "on");
        // The written string reaches the GATT as its bytes.
        assertEquals("on", new String(shadowOf(gatt).getLatestWrittenBytes()));
    }

    @Test
    public void missingServiceOrCharacteristicThrows() throws InterruptedException {
        BluetoothHelper helper = connected(service(FFE0, FFE1));
        BluetoothHelperCharacteristic noService = new BluetoothHelperCharacteristic("ffe1");
        noService.setService("abcd");
        BluetoothHelperCharacteristic noCharacteristic = new BluetoothHelperCharacteristic("ffe9");
        noCharacteristic.setService("ffe0");

        // Read and write throw at once when the service or the characteristic is missing.
        assertThrows(BluetoothHelper.ServiceNotFoundException.class, () -> helper.readCharacteristic(noService));
        assertThrows(BluetoothHelper.ServiceNotFoundException.class, () -> helper.writeCharacteristic(noService, "x"));
        assertThrows(BluetoothHelper.CharacteristicNotFoundException.class, () -> helper.readCharacteristic(noCharacteristic));
        assertThrows(BluetoothHelper.CharacteristicNotFoundException.class, () -> helper.writeCharacteristic(noCharacteristic, "x"));
    }
}
