package com.norretro.bluetoothunityapi;

import com.norretro.bluetoothunityapi.transceiver.ITransceiver;

/**
 * Base of the message framings. It listens to the helper's transceiver, so the bytes it receives
 * reach OnMessageReceived; data_out holds the message that sendData frames and writes.
 */
public abstract class BluetoothStreamManager implements ITransceiver.OnTransceiverMessageReceived {

    protected BluetoothHelper helper;
    protected ITransceiver transceiver;
    protected byte[] data_out;

    public BluetoothStreamManager(BluetoothHelper bluetoothHelper) {
        this.helper = bluetoothHelper;
        this.transceiver = bluetoothHelper.getTransceiver();
        transceiver.setOnMessageReceived(this);
    }

    public void set(String data) {
        data_out = data.getBytes();
    }

    public void set(byte[] data) {
        data_out = data;
    }

    public abstract void Listen();

    public abstract void sendData();

    protected static Byte[] toObject(byte[] data) {
        Byte[] objects = new Byte[data.length];
        for (int i=0; i<data.length; i++)
            objects[i] = data[i];
        return objects;
    }
}
