/*
 * Connects to a Bluetooth LE peripheral by scanning, connecting over GATT and turning on updates
 * for chosen characteristics. scanNearbyDevices runs an 8-second scan and passes the named devices
 * to scanningRunnable, which publishes them; searchForDevice then picks one by name or address for
 * connect. After connecting, services are discovered and mirrored into helper objects, and a
 * 512-byte MTU is requested. Subscription then takes one of two paths: a serial path that resolves
 * tx/rx characteristics, or a queue of selected characteristics whose descriptor writes are
 * chained through onDescriptorWrite. Incoming values go to listener callbacks, or to the
 * transceiver when streamManager is set.
 */
package com.norretro.bluetoothunityapi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;
import com.norretro.bluetoothunityapi.transceiver.CharacteristicTransceiver;
import com.norretro.bluetoothunityapi.transceiver.ITransceiver;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Holds scan results, connection state and subscription queues for one peripheral; scanning and
 * connection timeouts are scheduled on the inherited handler, and GATT events arrive through
 * gattCallback.
 */
public class BLEBluetoothHelper extends BluetoothHelper {
    // predefined services
    private final UUID PORT_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    /**
     * Characteristic looked up for sending under ADA_SERVICE_UUID; it is not subscribed.
     */
    private final UUID ADA_DATA_OUT_CHAR = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Characteristic under ADA_SERVICE_UUID that is subscribed to receive incoming data.
     */
    private final UUID ADA_DATA_IN_CHAR = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private final UUID ADA_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Descriptor that is written with the enable-notification or enable-indication value to turn
     * on updates for a characteristic.
     */
    private final UUID ADA_CONFIG_CHAR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Last fallback, tried only when neither PORT_UUID nor ADA_SERVICE_UUID is present; like
     * PORT_UUID, its first characteristic serves both directions.
     */
    private final UUID DF_ROBOT_SERVICE_UUID = UUID.fromString("0000dfb0-0000-1000-8000-00805f9b34fb");

    /**
     * Mirror of every service and characteristic on the connected device, rebuilt on each
     * discovery and cleared on disconnect.
     */
    private List<BluetoothHelperService> peripheralServices;
    /**
     * Devices from the scan in progress, without duplicates or unnamed devices; copied into
     * sharedBleDevices when the scan ends.
     */
    private LinkedList<BluetoothDevice> bleDevices;
    /**
     * Services requested before connecting; while non-empty and no tx/rx is configured,
     * startSubscription takes the selected-services path. Cleared once the pending queue drains.
     */
    private LinkedList<BluetoothHelperService> services;
    private BluetoothGatt gatt;

    /**
     * Caller-chosen tx/rx set through setTxCharacteristic/setRxCharacteristic; if either is
     * non-null, the serial path uses them instead of the built-in service UUIDs.
     */
    private BluetoothHelperCharacteristic cTxCharacteristic, cRxCharacteristic;

    /**
     * Resolved only on the serial path; it stays null when the service or characteristic is
     * missing.
     */
    private BluetoothGattCharacteristic txCharacteristic; // from our board to other
    private BluetoothGattCharacteristic rxCharacteristic; // from other to our board
    /**
     * Characteristics still waiting for updates to be enabled; they are handled one at a time, and
     * each descriptor write resumes the queue from onDescriptorWrite.
     */
    private LinkedList<BluetoothGattCharacteristic> pendingCharacteristics;

    private CharacteristicTransceiver transceiver;

    /**
     * Attempts left. The first connect sets it to 2 and connectionRunnable decrements it, so a
     * device gets at most two attempts before failure is reported.
     */
    private int retries;

    // devices found by the last scan, shared across instances
    private static LinkedList<BluetoothDevice> sharedBleDevices = new LinkedList<>();

    /**
     * package-private constructor
     * @param context: the activity context
     * @param deviceName: the device to connect to, once a scan has found it
     */
    BLEBluetoothHelper(Context context, String deviceName) {
        // The collections this class uses are created in BTinit, not here, so they stay null until
        // that override runs.
        super(context, deviceName);
    }

    /**
     * device found during bluetooth le scan
     */
    private ScanCallback scanCallback=new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            // Each result is handled as it arrives; the scan settings in scanNearbyDevices set no
            // report delay, so results come through here rather than in batches.
            processResult(result);
        }
        @Override
        public void onBatchScanResults(List<ScanResult> results)
        {
        }
        private void processResult(ScanResult scanResult) {
            Log.d(TAG, "found device ...");
            BluetoothDevice newDevice = scanResult.getDevice();
            Log.d(TAG, "found device [" + newDevice.getName() + "]");

            // Unnamed devices are dropped, which is why searchForDevice can call getName().equals
            // without a null check.
            if(newDevice.getName() == null) return;

            // BluetoothDevice equality compares addresses, so repeated advertisements from one
            // device add it only once.
            if (!bleDevices.contains(newDevice))
                bleDevices.add(newDevice);
        }
    };

    /**
     * Resolves txCharacteristic and rxCharacteristic for a serial-style link and then reports
     * connected. With no tx/rx configured, it tries PORT_UUID, then ADA_SERVICE_UUID, then
     * DF_ROBOT_SERVICE_UUID and takes the first present. If none exists it still reports
     * connected, with both characteristics left as they were. Any exception, such as get(0) on a
     * service with no characteristics, closes the client and reports failure instead.
     */
    private void subscribeToSerialServices(BluetoothGatt gatt) {
        try {
            // if the characteristics are not defined, we use the default ones defined thru:
            // PORT_UUID, ADA_DATA_OUT_CHAR, etc...
            if(cRxCharacteristic == null && cTxCharacteristic == null) {
                BluetoothGattService portService = gatt.getService(PORT_UUID);

                if (portService != null) {
                    // One handle serves both directions: writes go to it and its notifications are
                    // the incoming data. get(0) throws on an empty list, and the catch below turns
                    // that into a connection failure.
                    BluetoothGattCharacteristic c = portService.getCharacteristics().get(0);
                    txCharacteristic = c;
                    rxCharacteristic = c;
                    // Only enables local delivery; no descriptor is written on this path.
                    gatt.setCharacteristicNotification(c, true);
                }
                else {
                    BluetoothGattService portADAService = gatt.getService(ADA_SERVICE_UUID);

                    if (portADAService != null) {
                        // Unlike the other two services, this one has separate characteristics:
                        // incoming data is subscribed with a descriptor write, and outgoing data
                        // is only looked up.
                        rxCharacteristic = subscribeNotifyIndicateCharacteristic(gatt, portADAService, ADA_DATA_IN_CHAR);
                        txCharacteristic = portADAService.getCharacteristic(ADA_DATA_OUT_CHAR);
                    }
                    else {
                        BluetoothGattService gattService = gatt.getService(DF_ROBOT_SERVICE_UUID);

                        if (gattService != null)
                        {
                            BluetoothGattCharacteristic c = gattService.getCharacteristics().get(0);
                            txCharacteristic = c;
                            rxCharacteristic = c;
                            gatt.setCharacteristicNotification(c, true);
                        }
                        else { // this is unknown
                            Log.d(TAG, "Not subscribing");
                        }
                    }
                }
            }
            else {
                /////////////////
                // tx init
                ///////////////
                // register tx characteristic
                if (cTxCharacteristic != null) {
                    // Names pass through GetUUIDFromString, so full UUID strings and
                    // four-character short forms both work.
                    BluetoothGattService gattTxService = gatt.getService(GetUUIDFromString(cTxCharacteristic.getService()));

                    if (gattTxService != null) {
                        // get the characteristic
                        txCharacteristic = gattTxService.getCharacteristic(GetUUIDFromString(cTxCharacteristic.getName()));

                        // A missing tx characteristic is reported to the listener but does not
                        // stop the connection.
                        if (txCharacteristic == null) {
                            invokeOnCharacteristicNotFound(cTxCharacteristic.getService(), cTxCharacteristic.getName());
                        }
                    } else invokeOnServiceNotFound(cTxCharacteristic.getService());
                }

                ///////////////
                // rx init
                //////////////
                // subscribe to rx characteristic to get the messages
                if (cRxCharacteristic != null) {
                    // If the rx characteristic is missing, subscribeNotifyIndicateCharacteristic
                    // reports it and rxCharacteristic becomes null.
                    BluetoothGattService gattRxService = gatt.getService(GetUUIDFromString(cRxCharacteristic.getService()));

                    if (gattRxService != null) {
                        // get the characteristic
                        rxCharacteristic = subscribeNotifyIndicateCharacteristic(
                                gatt,
                                gattRxService,
                                GetUUIDFromString(cRxCharacteristic.getName())
                        );
                    } else invokeOnServiceNotFound(cRxCharacteristic.getService());
                }
            }

            // trigger connected
            invokeOnConnected();
        }
        catch (Exception e) {
            Log.d(TAG, e.getMessage());
            // Both calls are made so the GATT client is released, not just the link dropped.
            gatt.disconnect();
            gatt.close();
            invokeOnConnectionFailed();
        }
    }

    /**
     * Finds uuid in gattService and turns on updates for it, returning the characteristic, or null
     * after reporting it missing. Indication wins when both properties are present. With neither
     * property, or no descriptor, only local notification is enabled and nothing is written. A
     * written descriptor completes in onDescriptorWrite, which calls
     * subscribeSingleCharacteristics; with an empty queue, that clears services and calls
     * invokeOnConnected.
     */
    private BluetoothGattCharacteristic subscribeNotifyIndicateCharacteristic(
            BluetoothGatt gatt,
            BluetoothGattService gattService,
            UUID uuid) {
        BluetoothGattCharacteristic localCharc = gattService.getCharacteristic(uuid);

        // not found
        if (localCharc == null) {
            invokeOnCharacteristicNotFound(gattService.getUuid().toString(), uuid.toString());
            return null;
        }

        // enable notification / indication
        gatt.setCharacteristicNotification(localCharc, true);
        BluetoothGattDescriptor descriptor = localCharc.getDescriptor(ADA_CONFIG_CHAR);
        if(descriptor != null) {
            int prop = localCharc.getProperties();
            if ((prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            else if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }

        return localCharc;
    }

    /**
     * subscribe to selected channels
     * @param gatt: gatt attribute
     */
    private void subscribeToSelectedServices(BluetoothGatt gatt) {
        // Queues every characteristic found for all requested services, then starts the
        // one-at-a-time chain; connected is reported when subscribeSingleCharacteristics drains
        // the queue, not here.
        try {
            // register for services and characteristics
            for(BluetoothHelperService service : services)
                subscribeBleService(service);

            subscribeSingleCharacteristics(gatt);
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());
            gatt.disconnect();
            gatt.close();
            invokeOnConnectionFailed();
        }
    }

    /**
     * Maps a requested service to its GATT service and queues each characteristic found, reporting
     * each one that is missing. It writes nothing itself, so every call is followed by
     * subscribeSingleCharacteristics to act on the queue.
     */
    private void subscribeBleService(BluetoothHelperService service) {
        Log.d(TAG, "Service Name : " + service.getName() );
        // Uses the gatt field rather than a parameter, so it must run after onServicesDiscovered
        // has stored the connected instance.
        BluetoothGattService gService = gatt.getService(GetUUIDFromString(service.getName()));

        if(gService == null) // service is not found
        {
            invokeOnServiceNotFound(service.getName());
            return;
        }

        for(BluetoothHelperCharacteristic characteristic : service.getCharacteristics()) {
            Log.d(TAG, characteristic.getName());

            BluetoothGattCharacteristic c = gService.getCharacteristic(GetUUIDFromString(characteristic.getName()));

            if(c == null)
            {
                // A missing characteristic is skipped, so the rest of the service can still be
                // subscribed.
                invokeOnCharacteristicNotFound(characteristic.getService(), characteristic.getName());
                Log.d(TAG, "testing characteristic is null");
                continue;
            }

            Log.d(TAG, "Adding " + characteristic.getName());
            pendingCharacteristics.add(c);
        }
    }

    /**
     * Takes the next queued characteristic and enables its updates. When a descriptor write is
     * issued, the chain pauses until onDescriptorWrite calls back here; when nothing is written,
     * it recurses straight to the next item. Example: queue [A with notify, B without descriptor]:
     * A's write is issued; onDescriptorWrite polls B, which has nothing to write, so it recurses;
     * the queue is empty, so connected is reported.
     */
    private void subscribeSingleCharacteristics(BluetoothGatt gatt) {
        if(pendingCharacteristics.size() == 0) {
            Log.d(TAG, "Done subscribing ... " + connected);
            // After this, the request list is consumed, and a later connection takes the serial
            // path in startSubscription unless new services are requested.
            services.clear();
            invokeOnConnected();
            return;
        }

        Log.d(TAG, "Subscribing...");
        BluetoothGattCharacteristic c = pendingCharacteristics.poll();
        Log.d(TAG, "Subscribing to : " + c.getUuid().toString());

        // Sets writes to this characteristic to wait for a response.
        c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        gatt.setCharacteristicNotification(c, true);
        BluetoothGattDescriptor descriptor = c.getDescriptor(ADA_CONFIG_CHAR);

        if(descriptor != null) {
            Log.d(TAG, "descr uuid : " + descriptor.getUuid().toString());
            int prop = c.getProperties();
            // Indication is checked first, so a characteristic supporting both gets indications.
            if ((prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) { // indicate
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                gatt.writeDescriptor(descriptor);
                Log.d(TAG, "indication : " + descriptor.getUuid().toString());
            }
            else if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) { // notification
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
                Log.d(TAG, "notification : " + descriptor.getUuid().toString());
            }
            else subscribeSingleCharacteristics(gatt); // nothing to write, continue with the next one
        }
        else subscribeSingleCharacteristics(gatt); // nothing to write, continue with the next one
    }

    /**
     * GATT connection callbacks
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        /**
         * In case that the connection is established
         * or disconnected
         * @param gatt: attribute
         * @param status: status of the connection
         * @param newState: state of the connection
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange " + status);

            // Any non-success status closes the client and reports failure, whatever newState is.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "onConnectionStateChange failed");
                gatt.disconnect();
                gatt.close();
                invokeOnConnectionFailed();
                return;
            }

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Asks for a high-priority connection interval before services are inspected.
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                Log.d(TAG, "Discovering services " + gatt.getServices().size());

                try {
                    // Blocks this callback for 500 ms before checking for cached services or
                    // starting discovery.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Log.e(TAG, String.valueOf(e.getMessage()));
                }

                // services already known, or discovery (inquiry for what the device can do) could not start
                if(gatt.getServices().size() != 0 || !gatt.discoverServices())
                    onServicesDiscovered(gatt, status);
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED
                    && (connected || isConnecting)) {
                // A disconnect counts as failure only while connected or connecting; otherwise the
                // event is ignored.
                gatt.disconnect();
                gatt.close();
                peripheralServices.clear();
                invokeOnConnectionFailed();
            }
            else if (newState == BluetoothProfile.STATE_CONNECTING)
                Log.d(TAG, "Connecting");
        }

        /**
         * handle service discovered
         * @param gatt: gatt attribute
         * @param status: status attribute
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Stores the instance delivered here, so later reads, writes and subscribeBleService
            // use the connected client.
            BLEBluetoothHelper.this.gatt = gatt;
            Log.d(TAG, "onServicesDiscovered");
            // Cleared first so repeated discovery does not duplicate entries.
            peripheralServices.clear();

            for(BluetoothGattService service : gatt.getServices()) {
                Log.d(TAG, service.getUuid().toString());

                // Helper objects carry UUID.toString output, which is lowercase; GetUUIDFromString
                // lowercases input for the same reason.
                BluetoothHelperService helperService = new BluetoothHelperService(service.getUuid().toString());

                // copy each element for fast access
                for(BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    BluetoothHelperCharacteristic helperCharacteristic = new BluetoothHelperCharacteristic(characteristic.getUuid().toString());
                    helperService.addCharacteristic(helperCharacteristic);
                }

                peripheralServices.add(helperService);
            }

            Log.d(TAG, "Services Count " + services.size());
            Log.d(TAG, "Total Services Count " + peripheralServices.size());

            // The mirror is built even on failure status, but then the link is closed. On success
            // a 512-byte MTU is requested; subscription starts in onMtuChanged, or at once if the
            // request could not be issued.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // the subscription starts in onMtuChanged, once the MTU exchange is done
                if (!gatt.requestMtu(512))
                    startSubscription(gatt);
            }
            else{
                Log.d(TAG, "onServicesDiscovered failed");
                gatt.disconnect();
                gatt.close();
                invokeOnConnectionFailed();
            }
        }

        /**
         * handle when characteristic changed
         * @param gatt: attribute
         * @param characteristic: what we actually want to receive
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Without streamManager, each update goes to the listener as a value plus a helper
            // naming its service and characteristic; otherwise only the transceiver receives the
            // bytes.
            Log.d(TAG, "CHANGED!!");
            if(streamManager == null) {
                // A new helper is built per update, so listeners must match on the service and
                // name strings, not on object identity.
                BluetoothHelperCharacteristic helperCharacteristic = new BluetoothHelperCharacteristic();
                helperCharacteristic.setService(characteristic.getService().getUuid().toString());
                helperCharacteristic.setName(characteristic.getUuid().toString());

                invokeOnCharacteristicChanged(characteristic.getValue(), helperCharacteristic);
            }
            else {  // when streaming append the value to the stream manager
                // and process it. No need to call callbacks
                if (transceiver != null)
                    transceiver.InvokeMessageReceived(characteristic.getValue());
            }
        }

        // A failed MTU exchange closes the link rather than going on at the default size; on
        // success the negotiated mtu is not stored.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // maybe add a callback on failure option
            if(status != BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "onMtuChanged failed");
                gatt.disconnect();
                gatt.close();
                invokeOnConnectionFailed();
            }
            else startSubscription(gatt);
        }

        // Picks the subscription path, with configured tx/rx taking priority over requested
        // services. Example: services=[S] with no tx/rx goes to the selected path; services=[S]
        // with cTxCharacteristic set goes to the serial path and S is not subscribed.
        private void startSubscription(BluetoothGatt gatt) {
            Log.d(TAG, "Ready to subscribe");

            if (services.size() == 0 || cTxCharacteristic != null || cRxCharacteristic != null)
                subscribeToSerialServices(gatt);
            else subscribeToSelectedServices(gatt);
        }

        /**
         *
         * @param gatt : attribute
         * @param characteristic: an updated characteristic
         * @param status: status about the characteristic
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Read results go through the same listener callback as notifications, and status is
            // not consulted.
            Log.d(TAG, "Characteristic read");

            BluetoothHelperCharacteristic helperCharacteristic = new BluetoothHelperCharacteristic();
            helperCharacteristic.setService(characteristic.getService().getUuid().toString());
            helperCharacteristic.setName(characteristic.getUuid().toString());

            invokeOnCharacteristicChanged(characteristic.getValue(), helperCharacteristic);
        }

        /**
         *
         * @param gatt : attribute
         * @param descriptor: updated descriptor
         * @param status: status about the descriptor
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Every completed descriptor write, whatever its status, advances the queue; this is
            // where a paused chain resumes.
            super.onDescriptorWrite(gatt, descriptor, status);

            Log.d(TAG, "Subscription Completed " + status);
            subscribeSingleCharacteristics(gatt);
        }
    };

    /**
     * Runs 8 seconds after scanNearbyDevices. It stops the scan and publishes the found devices
     * into static sharedBleDevices and into nearbyDevices as name/address pairs. It then refreshes
     * pairing state and fires scan-ended.
     */
    private Runnable scanningRunnable = new Runnable() {
        @Override
        public void run() {
            isScanning = false;
            Log.d(TAG, "Stopping scan");
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            bluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(scanCallback);

            // Cleared and refilled so it holds only this scan's devices; searchForDevice looks
            // only here, so a target must appear in a finished scan before connect can work.
            sharedBleDevices.clear();
            nearbyDevices.clear();

            sharedBleDevices.addAll(bleDevices);


            Log.d(TAG, "found " + sharedBleDevices.size() + " devices");

            // add in the devices to the list
            for(BluetoothDevice device : sharedBleDevices)
            {
                BluetoothDeviceAddress address = new BluetoothDeviceAddress(device.getName(), device.getAddress());
                nearbyDevices.add(address);
            }

            // set if a device is paired or not
            isDevicePaired();
            // notify that the scan has ended
            invokeOnScanEnded();
        }
    };

    /**
     * Watchdog posted by every connect. After 5 seconds, if still connecting, it closes the
     * attempt and retries while retries stays positive. Trace: first connect sets 2; the timeout
     * drops it to 1 and connects again; the second timeout drops it to 0 and reports failure. Any
     * exception during teardown is swallowed, skipping both the retry and the report.
     */
    private Runnable connectionRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing once isConnecting is false.
            if(!isConnecting) return;
            retries--;
            try {
                gatt.disconnect();
                gatt.close();
                // Nulled so the retry's connect creates a new client.
                gatt = null;

                // retry while attempts remain
                if (retries > 0)
                    connect();
                else invokeOnConnectionFailed();
            }
            catch (Exception ignored) {}
        }
    };


    /**
     * Creates every collection and the transceiver; the other methods assume this has run, since
     * these fields start null.
     */
    @Override
    protected void BTinit() {
        super.BTinit();
        peripheralServices = new ArrayList<>();
        bleDevices = new LinkedList<>();
        services = new LinkedList<>();

        // The transceiver is built once with this helper, and getTransceiver returns that same
        // instance.
        transceiver = new CharacteristicTransceiver(this);
        pendingCharacteristics = new LinkedList<>();
    }

    /**
     * Scan for nearby devices
     * @return true if start scanning, false otherwise
     */
    @Override
    public boolean scanNearbyDevices() {
        // already scanning so do nothing
        if(isScanning) return false;

        // in case bluetooth is not enabled
        if(!bluetoothAdapter.isEnabled()) throw new BlueToothNotEnabledException();

        // Set before starting, so a second call returns false until scanningRunnable clears it.
        isScanning = true;
        Log.d(TAG, "Preparing scanning");
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // Only the scan-local list is reset; sharedBleDevices keeps the previous scan's devices
        // until this scan ends.
        bleDevices.clear();
        Log.d(TAG, "Start scanning");
        // No filters, so every advertiser is reported and filtering happens in processResult.
        bluetoothAdapter.getBluetoothLeScanner().startScan(null, settings, scanCallback);
        Log.d(TAG, "Scan started");
        // The scan window is 8000 ms, after which scanningRunnable stops it.
        handler.postDelayed(scanningRunnable, 8000);
        return true;
    }

    /**
     * Get the list of paired devices
     * @return a list of bluetooth device address
     */
    @Override
    public List<BluetoothDeviceAddress> getPairedDevicesList() {
        // not supported for BLE
        throw new MethodNotSupportedException();
    }

    /** search for a selected device by iterating thru the scanned devices */
    @Override
    protected void searchForDevice(){
        // previous device don't exist
        devicePaired = false;
        // Reset first so a failed search leaves no stale match; bt_device is overwritten only on a
        // match.
        device = null;

        if(deviceName == null && deviceAddress == null) return;
        if(bluetoothAdapter == null) return;

        for (BluetoothDevice d : sharedBleDevices) {
            // A set deviceName takes precedence, and deviceAddress is then ignored; the first
            // match in scan order wins.
            if(deviceName != null) {
                if(d.getName().equals(deviceName)) {
                    devicePaired = true;
                    bt_device = d;
                    break;
                }
            }
            else if(d.getAddress().equals(deviceAddress)) {
                devicePaired = true;
                bt_device = d;
                break;
            }
        }

        if(devicePaired)
            device = new BluetoothDeviceAddress(
                    bt_device.getName(),
                    bt_device.getAddress()
            );
    }


    /**
     * attempt to connect to the selected bluetooth device
     */
    @Override
    public void connect() {
        // already connected
        if(connected) return;
        // A retry arriving with no attempts left is dropped.
        if(isConnecting && retries <= 0) return;

        // Only the first attempt resets the count; retries from connectionRunnable keep the
        // decremented value.
        if(!isConnecting)
            retries = 2; // first connection

        if(!bluetoothAdapter.isEnabled()) throw new BlueToothNotEnabledException();
        // devicePaired here means searchForDevice found the target in the last scan.
        if(!devicePaired) throw new BlueToothNotReadyException();

        connected = false;
        Log.d(TAG, "Connecting " + retries);
        isConnecting = true;
        // autoConnect false makes a direct attempt; TRANSPORT_LE forces LE on dual-mode devices.
        gatt = bt_device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        // Each attempt posts its own watchdog.
        handler.postDelayed(connectionRunnable, 5000);
    }

    /**
     * Disconnect from the selected device
     */
    @Override
    public void disconnect () {
        connected = false;
        peripheralServices.clear();

        // gatt can already be null after a watchdog teardown.
        if(gatt != null) {
            gatt.disconnect();
            gatt.close();
        }

        gatt = null;
        device = null;
        bt_device = null;
        // With both name and address cleared, searchForDevice returns early until a new target is
        // set.
        deviceName = null;
        deviceAddress = null;
    }

    @Override
    public ITransceiver getTransceiver() {
        return transceiver;
    }

    /**
     * Returns the field, which onServicesDiscovered sets and disconnect or a watchdog teardown
     * sets to null.
     */
    public BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * Set only on the serial path; null until that path resolves it.
     */
    public BluetoothGattCharacteristic getTxCharacteristic() {
        return txCharacteristic;
    }

    /**
     * subscribe to a specific service
     * @param s helper
     */
    @Override
    public void subscribe(BluetoothHelperService s) {
        // Before connecting, requests are stored once each and handled after discovery; while
        // connected, the service is queued and subscribed at once.
        if(connected == false) {
            if(services.contains(s)) return;
            services.add(s);
        }
        else {
            subscribeBleService(s);
            // this is a bit inefficient but ok
            subscribeSingleCharacteristics(gatt);
        }

    }
    /**
     * Subscribe to a specific characteristic
     * @param c helper
     */
    @Override
    public void subscribe(BluetoothHelperCharacteristic c) {
        // Builds a probe service from the characteristic's service name; when services holds an
        // equal entry, the characteristic joins that entry. Example: subscribing two
        // characteristics of "ffe0" before connecting leaves one service holding both.
        BluetoothHelperService hService = new BluetoothHelperService(c.getService());

        if(services.contains(hService))
            hService = services.get(services.indexOf(hService));

        hService.addCharacteristic(c);

        // While connected, only the given service is queued and subscribed; nothing is added to
        // services.
        if (connected) {
            subscribeBleService(hService);
            subscribeSingleCharacteristics(gatt);
        } else if (!services.contains(hService)) services.add(hService);
    }


    /**
     * Write a value into a characteristic
     * @param c : helper characteristic
     * @param value : byte array containing the informaiton
     */
    @Override
    public void writeCharacteristic(BluetoothHelperCharacteristic c, byte[] value) {
        // The service and characteristic are resolved by UUID on each call, and missing ones
        // throw.
        if(!this.connected) throw new BlueToothNotConnectedException();

        // get the service
        BluetoothGattService gService = gatt.getService(GetUUIDFromString(c.getService()));

        if(gService == null)
            throw new ServiceNotFoundException();

        // get the characteristic
        BluetoothGattCharacteristic gCharacteristic = gService.getCharacteristic(GetUUIDFromString(c.getName()));

        if(gCharacteristic == null)
            throw new CharacteristicNotFoundException();

        // write it
        gCharacteristic.setValue(value);
        // A false return is only logged; completion is not tracked here.
        if(!gatt.writeCharacteristic(gCharacteristic))
            Log.d(TAG, "Writing failed");
    }

    /**
     * Read a value from a characteristic
     * @param c helper characteristic
     */
    @Override
    public void readCharacteristic(BluetoothHelperCharacteristic c) {
        if(!this.connected) throw new BlueToothNotConnectedException();

        // get the service
        BluetoothGattService gService = gatt.getService(GetUUIDFromString(c.getService()));

        if(gService == null)
            throw new ServiceNotFoundException();

        // get the characteristic
        BluetoothGattCharacteristic gCharacteristic = gService.getCharacteristic(GetUUIDFromString(c.getName()));

        if(gCharacteristic == null)
            throw new CharacteristicNotFoundException();

        // The value arrives later in onCharacteristicRead and reaches the listener as a
        // characteristic change.
        Log.d(TAG, "Reading characteristic [" + c.getName() + "]");
        // read it
        if(!gatt.readCharacteristic(gCharacteristic))
            Log.d(TAG, "Reading failed");
    }

    /**
     * Accepts a full UUID or a four-character short form, case-insensitive; null returns null.
     * Example: "FFE0" becomes "0000ffe0-0000-1000-8000-00805f9b34fb". Other malformed text makes
     * UUID.fromString throw IllegalArgumentException, which becomes a connection failure in the
     * subscription paths but reaches the caller of writeCharacteristic and readCharacteristic.
     */
    private static UUID GetUUIDFromString(String u) {
        if(u == null) return  null;

        String temp = u.toLowerCase();

        // short 16-bit form expands to the base bluetooth uuid
        if(temp.length() == 4)
            return UUID.fromString("0000" + temp + "-0000-1000-8000-00805f9b34fb");

        return UUID.fromString(temp);
    }

    /**
     * Set the tx ble characteristic
     * @param txCharacteristic helper characteristic
     */
    @Override
    public void setTxCharacteristic(BluetoothHelperCharacteristic txCharacteristic) {
        // Must be set before service discovery to take effect, since startSubscription reads it
        // then.
        this.cTxCharacteristic = txCharacteristic;
    }

    /**
     * Set the rx ble characteristic
     * @param rxCharacteristic helper characteristic
     */
    @Override
    public void setRxCharacteristic(BluetoothHelperCharacteristic rxCharacteristic) {
        // As with tx, a non-null value sends subscription down the serial path.
        this.cRxCharacteristic = rxCharacteristic;
    }

    /**
     * get all the connect gatt services
     * @return the services discovered on the connected device
     */
    @Override
    public List<BluetoothHelperService> getGattServices() {
        // Returns the live list, not a copy; discovery and disconnect clear and refill it.
        return peripheralServices;
    }
}
