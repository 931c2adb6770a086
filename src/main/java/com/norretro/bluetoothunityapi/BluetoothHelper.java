package com.norretro.bluetoothunityapi;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;
import com.norretro.bluetoothunityapi.transceiver.ITransceiver;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class BluetoothHelper {

    public static final String TAG = "BluetoothAPI";
    private static int identifiers = 0;
    private int id = ++identifiers;

    public static class ServiceNotFoundException extends BluetoothHelperException { public ServiceNotFoundException() { super("Service Not Found"); } }
    public static class CharacteristicNotFoundException extends BluetoothHelperException { public CharacteristicNotFoundException() { super("Characteristic Not Found"); } }
    public static class MethodNotSupportedException extends BluetoothHelperException { public MethodNotSupportedException() { super("Method not supported for this platform"); } }
    public static class BlueToothNotSupportedException extends BluetoothHelperException { public BlueToothNotSupportedException() { super("Bluetooth is not supported"); } }
    public static class BlueToothNotEnabledException extends BluetoothHelperException { public BlueToothNotEnabledException() { super("Bluetooth is not enabled"); } }
    public static class BlueToothNotConnectedException extends BluetoothHelperException { public BlueToothNotConnectedException() { super("Bluetooth is not connected"); } }
    public static class BlueToothNotReadyException extends BluetoothHelperException { public BlueToothNotReadyException() { super("Bluetooth is not ready"); } }
    public static class BluetoothListeningMethodIsNotSetException extends BluetoothHelperException { public BluetoothListeningMethodIsNotSetException() { super("Bluetooth listening method is not set"); } }
    public static class BluetoothTransmissionCharacteristicNotSetException extends BluetoothHelperException { public BluetoothTransmissionCharacteristicNotSetException() { super("Tx Characteristic Not Found, set it with setTxCharacteristic"); } }
    public static class BlueToothPermissionNotGrantedException extends BluetoothHelperException { public BlueToothPermissionNotGrantedException() { super("Bluetooth permission is not granted, please call ClassicBluetoothHelper.RequestPermission();"); } }

    // Android context to use Bluetooth Manager
    protected Context context;
    // Bluetooth adapter
    protected BluetoothAdapter bluetoothAdapter;
    // Bluetooth device model
    protected BluetoothDevice bt_device;
    protected BluetoothDeviceAddress device;
    // Bluetooth transmission manager
    protected BluetoothStreamManager streamManager;
    // Bluetooth connection state
    protected boolean connected, isConnecting;
    // Bluetooth device name
    protected String deviceName;
    // Bluetooth device address
    protected String deviceAddress;
    // Looper handler
    protected Handler handler;
    // Bluetooth pairing state
    protected boolean devicePaired;
    // Internal variables
    protected boolean stopThread;
    protected static boolean isScanning;

    protected LinkedList<BluetoothEventListener> listeners;
    protected static LinkedList<BluetoothDeviceAddress> nearbyDevices = new LinkedList<>();

    public static BluetoothHelper GetInstance(Context context, String deviceName, boolean useBLE) {
        EnablePermission(context);
        return useBLE ? new BLEBluetoothHelper(context, deviceName) : new ClassicBluetoothHelper(context, deviceName);
    }

    public static BluetoothHelper GetInstance(Context context, boolean useBLE) {
        return GetInstance(context, null, useBLE);
    }

    BluetoothHelper(Context context, String deviceName) throws BluetoothHelperException {
        this.context = context;
        BTinit();
        setDeviceName(deviceName);
    }

    /**
     * Function called to initialize all internal bluetooth classes to default values
     */
    protected void BTinit() {
        handler = new Handler(context.getMainLooper());

        stopThread = true;


        listeners = new LinkedList<>();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) { // no bluetooth available in this device
            throw new BlueToothNotSupportedException();
        }
        connected = false;
        isConnecting = false;
    }

    public abstract ITransceiver getTransceiver();

    /**
     * Set the name of the device that you want to connect to
     * @param deviceName Bluetooth device name that you want to connect to
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        bt_device = null;
        device = null;
        deviceAddress = null;
        isDevicePaired();
    }

    public int getId() {
        return id;
    }

    /**
     * Set the address of the device that you want to connect to
     * @param address Bluetooth device address that you want to connect to
     */
    public void setDeviceAddress(String address) {
        this.deviceAddress = address.toUpperCase();
        bt_device = null;
        device = null;
        deviceName = null;
        isDevicePaired();
    }

    /**
     * Access to deviceName
     * @return Device name
     */
    public String getDeviceName() { return deviceName; }

    /**
     * Access to device Address
     * @return Device address
     */
    public String getDeviceAddress() { return deviceAddress; }

    /**
     * Access to connection state
     * @return connection state: true=connected, false=disconnected
     */
    public boolean isConnected() { return connected; }

    /**
     * Search for the device and report whether it is paired
     * @return pairing state: true=paired, false=not paired
     */
    public boolean isDevicePaired() {
        searchForDevice();
        return devicePaired;
    }

    /**
     * Scan nearby bluetooth devices and invoke {@link BluetoothEventListener#OnScanEnded(LinkedList)} when the scan ends
     * @return true if the scan has started
     */
    public abstract boolean scanNearbyDevices();

    /**
     * Search for the device with the BluetoothDevice and update the pairing state
     */
    protected abstract void searchForDevice();

    /**
     * Call this function to connect to the device
     * and initialize the communication channels to receive and send data to the other device
     */
    public void connect(String deviceName) {
        this.deviceName = deviceName;
        searchForDevice();
        connect();
    }
    public abstract void connect();
    public abstract void disconnect();

    /**
     * Set Custom Stream Manager
     * @param manager Custom stream manager class implementation (implements IStreamManager)
     */
    public void setCustomStreamManager(IStreamManager manager) {
        if (streamManager!=null)
            return;
        streamManager = new BluetoothCustomStreamManager(this, manager);
    }

    /**
     * Set length Based Stream Manager. Include message length in the message header
     */
    public void setLengthBasedStream() {
        if (streamManager!=null)
            return;
        streamManager = new BluetoothLengthStreamManager(this);
    }

    /**
     * Set Terminator Based Stream Manager. This method set how to identify message boundaries in the byte stream.
     * This method adds the terminator sequence after SendData/Write/Broadcast
     * @param terminator String with the character sequence used to identify the message boundaries
     */
    public void setTerminatorBasedStream(String terminator) {
        setTerminatorBasedStream(terminator, true);
    }

    /**
     * Set Terminator Based Stream Manager. This method set how to identify message boundaries in the byte stream
     * @param terminator Byte Array with the character sequence used to identify the message boundaries
     */
    public void setTerminatorBasedStream(byte[] terminator) {
        setTerminatorBasedStream(terminator, true);
    }

    /**
     * Set Terminator Based Stream Manager. This method set how to identify message boundaries in the byte stream.
     * This method adds or not the terminator sequence after SendData/Write/Broadcast
     * @param terminator String with the character sequence used to identify the message boundaries
     * @param appendTerminator True if you want to append the terminator sequence after SendData/Write/Broadcast, otherwise false
     */
    public void setTerminatorBasedStream(String terminator, boolean appendTerminator) {
        if (streamManager!=null)
            return;
        if (terminator!=null && terminator.length() >= 2)
            streamManager = new BluetoothTerminatorCharStreamManager(this, terminator, appendTerminator);
        else
            streamManager = new BluetoothOneCharStreamManager(this, terminator, appendTerminator);
    }

    /**
     * Set Terminator Based Stream Manager. This method set how to identify message boundaries in the byte stream
     * @param appendTerminator True if you want to append the terminator sequence after SendData/Write/Broadcast, otherwise false
     */
    public void setTerminatorBasedStream(byte[] terminator, boolean appendTerminator) {
        if (streamManager!=null)
            return;
        streamManager = new BluetoothBytesStreamManager(this, terminator, appendTerminator);
    }

    /**
     * Set Fixed Length Based Stream Manager
     * @param length Message length to expect
     */
    public void setFixedLengthBasedStream(int length) {
        if (streamManager!=null)
            return;
        streamManager = new BluetoothFixedLengthStreamManager(this, length);
    }

    /**
     * Call this function to start listening for incoming messages
     */
    public void startListening() {
        if (connected == false)
            throw new BlueToothNotConnectedException();

        if (streamManager == null)
            throw new BluetoothListeningMethodIsNotSetException();
        streamManager.Listen();
    }

    /**
     * Call this function to send the string to the connected device
     */
    public void sendData( String data ){
        if (connected == false)
            throw new BlueToothNotConnectedException();

        if (streamManager == null)
            throw new BluetoothListeningMethodIsNotSetException();

        streamManager.set(data);
        streamManager.sendData();
    }

    /**
     * Call this function to send the byte array to the connected device
     */
    public void sendData( byte[] data ){
        if (!devicePaired || !connected)
            throw new BlueToothNotConnectedException();

        if (streamManager == null)
            throw new BluetoothListeningMethodIsNotSetException();

        streamManager.set(data);
        streamManager.sendData();
    }

    public BluetoothDeviceAddress getBluetoothDevice() {
        if (!devicePaired)
            throw new BlueToothNotReadyException();
        return device;
    }

    /**
     * Set bluetooth listening event
     * @param listener Listening event class that implements BluetoothEventListener
     */
    public void setOnDataReceivedListener(BluetoothEventListener listener){
        listeners.add(listener);
    }

    /**
     * Request bluetooth permission in Android 6+
     * @param context Android context to use Android Activity methods
     */
    public static void EnablePermission(Context context) {
        List<String> permissionsRequested = new ArrayList<String>();
        if ( context.checkSelfPermission(android.Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            permissionsRequested.add(android.Manifest.permission.BLUETOOTH);
        } else {
            Log.d(TAG, "Permission Granted " + android.Manifest.permission.BLUETOOTH);
        }

        if (context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsRequested.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            Log.d(TAG, "Permission Granted " + android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if ( context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            permissionsRequested.add(android.Manifest.permission.BLUETOOTH_ADMIN);
        } else {
            Log.d(TAG, "Permission Granted " + android.Manifest.permission.BLUETOOTH_ADMIN);
        }

        if ( context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsRequested.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            Log.d(TAG, "Permission Granted " + android.Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context.checkSelfPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Android 11+ ignores background location asked together with other permissions, so it is asked alone once they are granted
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || permissionsRequested.isEmpty())
                permissionsRequested.add(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                Log.d(TAG, "Permission Granted " + android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        if (permissionsRequested.size()==0) {
            Log.d(TAG, "No permissions to request ");
            return;
        }

        ((Activity)context).requestPermissions(permissionsRequested.toArray(new String[0]),1414);
    }

    public void invokeDataReceivedEvent(CharArrayWrapper data) {
        for (BluetoothEventListener listener : listeners)
            listener.OnDataReceived(data);
    }

    /**
     * Alert the listeners that the connection was successful
     */
    public void invokeOnConnected() {
        Log.d(TAG, "Connected");
        if (connected) return;
        connected = true;
        isConnecting = false;
        for (BluetoothEventListener listener : listeners)
            listener.OnConnected();
    }

    public void invokeOnConnectionFailed() {
        Log.d(TAG, "Failed");
        if (connected == false && isConnecting == false) return;
        connected = false;
        isConnecting = false;
        for (BluetoothEventListener listener : listeners)
            listener.OnConnectionFailed();
    }

    public void invokeOnScanEnded() {
        for (BluetoothEventListener listener : listeners)
            listener.OnScanEnded(nearbyDevices);
    }

    public void invokeOnServiceNotFound(String serviceUUID) {
        for (BluetoothEventListener listener : listeners)
            listener.OnServiceNotFound(serviceUUID);
    }

    public void invokeOnCharacteristicNotFound(String serviceUUID, String characteristicUUID) {
        for (BluetoothEventListener listener : listeners)
            listener.OnCharacteristicNotFound(serviceUUID, characteristicUUID);
    }

    public void invokeOnCharacteristicChanged(byte[] newData, BluetoothHelperCharacteristic characteristic) {
        CharArrayWrapper str = new CharArrayWrapper(newData);

        for (BluetoothEventListener listener : listeners)
            listener.OnCharacteristicChanged(str, characteristic);
    }

    public void invokeOnDescriptorNotFound(String serviceUUID, String characteristicUUID, String descriptorUUID) {
        for (BluetoothEventListener listener : listeners)
            listener.OnDescriptorNotFound(serviceUUID, characteristicUUID, descriptorUUID);
    }

    public abstract List<BluetoothHelperService> getGattServices();
    public abstract void readCharacteristic(BluetoothHelperCharacteristic characteristic);
    public abstract void subscribe(BluetoothHelperCharacteristic characteristic);
    public abstract void subscribe(BluetoothHelperService service);
    /**
     * Disable the adapter, or ask the user to enable it
     * @param enable true to request enabling bluetooth, false to disable it
     */
    public void enableBluetooth(boolean enable) {
        if (!enable && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
        } else if (enable && !bluetoothAdapter.isEnabled()) {
            Intent intentBtEnabled = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            context.startActivity(intentBtEnabled);
        }
    }
    public boolean isBluetoothEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    public abstract void setTxCharacteristic(BluetoothHelperCharacteristic characteristic);
    public abstract void setRxCharacteristic(BluetoothHelperCharacteristic characteristic);
    public abstract List<BluetoothDeviceAddress> getPairedDevicesList();
    public abstract void writeCharacteristic(BluetoothHelperCharacteristic characteristic, byte[] data);
    public void writeCharacteristic(BluetoothHelperCharacteristic characteristic, String data) {
        writeCharacteristic(characteristic, data.getBytes());
    }

    public static abstract class BluetoothHelperException extends RuntimeException {
        BluetoothHelperException(String message) { super(message); }
    }
}
