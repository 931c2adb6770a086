/*
 * Classic Bluetooth variant of the helper. It finds nearby devices through a broadcast receiver,
 * chooses a bonded device by name or address, and opens an RFCOMM connection to the serial port
 * service on a background thread. The socket's streams are exposed for the SocketTransceiver made
 * in BTinit. searchForDevice must select a device before connect, since connect throws unless
 * devicePaired is set; disconnect clears the selection, so reconnecting needs a new name or
 * address. Every GATT method throws MethodNotSupportedException.
 */
package com.norretro.bluetoothunityapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;
import com.norretro.bluetoothunityapi.transceiver.ITransceiver;
import com.norretro.bluetoothunityapi.transceiver.SocketTransceiver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ClassicBluetoothHelper extends BluetoothHelper {
    // serial port profile
    private final UUID PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * These are set by the connect thread, and stay null until a connection succeeds; the getters
     * return them as they are.
     */
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Created in BTinit and returned by getTransceiver. BluetoothStreamManager registers itself on
     * it when constructed, so it must exist before a stream type is chosen.
     */
    private SocketTransceiver transceiver;

    /**
     * package-private constructor
     * @param context: the activity context
     * @param deviceName: the paired device to connect to
     */
    ClassicBluetoothHelper(Context context, String deviceName) {
        super(context, deviceName);
    }

    /**
     * devices found during discovery, and its end
     */
    private BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Found devices are appended as they arrive, with no check for duplicates.
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice newDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d(TAG, "found device [" + newDevice.getName() + "]");
                nearbyDevices.add(new BluetoothDeviceAddress(newDevice.getName(), newDevice.getAddress()));
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                // The receiver unregisters itself when discovery ends, so the next scan can
                // register it again. isScanning is cleared before OnScanEnded runs, so the
                // listener may start another scan.
                isScanning = false;
                context.unregisterReceiver(this);
                Log.d(TAG, "found " + nearbyDevices.size() + " devices");
                invokeOnScanEnded();
            }
        }
    };

    @Override
    protected void BTinit() {
        super.BTinit();
        transceiver = new SocketTransceiver(this);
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

        // Marked before discovery starts, so a second call returns false until the finished
        // broadcast arrives.
        isScanning = true;
        // Results of an earlier scan are dropped.
        nearbyDevices.clear();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(discoveryReceiver, filter);
        Log.d(TAG, "Start scanning");
        bluetoothAdapter.startDiscovery();
        return true;
    }

    /**
     * Get the list of paired devices
     * @return a list of bluetooth device address
     */
    @Override
    public List<BluetoothDeviceAddress> getPairedDevicesList() {
        List<BluetoothDeviceAddress> pairedDevices = new ArrayList<>();
        for (BluetoothDevice d : bluetoothAdapter.getBondedDevices())
            pairedDevices.add(new BluetoothDeviceAddress(d.getName(), d.getAddress()));
        return pairedDevices;
    }

    /** search for a selected device by iterating thru the paired devices */
    @Override
    protected void searchForDevice() {
        // previous device don't exist
        devicePaired = false;
        // Reset first, so when nothing matches devicePaired stays false and connect throws
        // BlueToothNotReadyException.
        device = null;

        if(deviceName == null && deviceAddress == null) return;

        for (BluetoothDevice d : bluetoothAdapter.getBondedDevices()) {
            // A set name wins over the address: with deviceName "HC-05" only names are compared,
            // and the address is used only when the name is null. The first bonded match is taken.
            if(deviceName != null ? deviceName.equals(d.getName()) : d.getAddress().equals(deviceAddress)) {
                devicePaired = true;
                bt_device = d;
                device = new BluetoothDeviceAddress(d.getName(), d.getAddress());
                break;
            }
        }
    }

    /**
     * attempt to connect to the selected bluetooth device, off the caller's thread
     */
    @Override
    public void connect() {
        // already connected
        if(connected) return;

        if(!bluetoothAdapter.isEnabled()) throw new BlueToothNotEnabledException();
        // Both checks throw on the caller's thread, before any thread is started.
        if(!devicePaired) throw new BlueToothNotReadyException();

        Log.d(TAG, "Connecting");
        isConnecting = true;
        // Copied into a final local, so the thread works on the device chosen at call time even if
        // disconnect clears bt_device meanwhile.
        final BluetoothDevice target = bt_device;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket = target.createRfcommSocketToServiceRecord(PORT_UUID);
                    // connect blocks until the link is made or fails, which is why this runs on
                    // its own thread.
                    socket.connect();
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    // Streams are stored before the connected callback, so a listener that starts
                    // listening from it finds them set.
                    invokeOnConnected();
                } catch (IOException e) {
                    Log.e(TAG, "Connection failed " + e.getMessage());
                    invokeOnConnectionFailed();
                }
            }
        }).start();
    }

    /**
     * Disconnect from the selected device
     */
    @Override
    public void disconnect() {
        connected = false;
        // The transceiver is stopped before the socket is closed.
        transceiver.stop(true);

        // socket is null when no connection was ever made.
        if(socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "Closing failed " + e.getMessage());
            }
        }

        socket = null;
        device = null;
        bt_device = null;
        // With the name and address cleared, a later search selects nothing until a new device is
        // given.
        deviceName = null;
        deviceAddress = null;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public ITransceiver getTransceiver() {
        return transceiver;
    }

    /**
     * The GATT methods from here on belong to BLE; the classic helper throws
     * MethodNotSupportedException for each.
     */
    @Override
    public List<BluetoothHelperService> getGattServices() {
        throw new MethodNotSupportedException();
    }

    @Override
    public void readCharacteristic(BluetoothHelperCharacteristic characteristic) {
        throw new MethodNotSupportedException();
    }

    @Override
    public void subscribe(BluetoothHelperCharacteristic characteristic) {
        throw new MethodNotSupportedException();
    }

    @Override
    public void subscribe(BluetoothHelperService service) {
        throw new MethodNotSupportedException();
    }

    @Override
    public void setTxCharacteristic(BluetoothHelperCharacteristic characteristic) {
        throw new MethodNotSupportedException();
    }

    @Override
    public void setRxCharacteristic(BluetoothHelperCharacteristic characteristic) {
        throw new MethodNotSupportedException();
    }

    @Override
    public void writeCharacteristic(BluetoothHelperCharacteristic characteristic, byte[] data) {
        throw new MethodNotSupportedException();
    }
}
