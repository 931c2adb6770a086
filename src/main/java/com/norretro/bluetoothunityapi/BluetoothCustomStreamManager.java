/*
 * Hands framing to a user-supplied IStreamManager. Received bytes go to its handleReceivedData,
 * and outgoing data passes through its formatDataToSend before it is written. The constructor
 * registers this object as the callback, so InvokeOnDataReceived forwards each message to the
 * helper's listeners.
 */
package com.norretro.bluetoothunityapi;

public class BluetoothCustomStreamManager extends BluetoothStreamManager implements IStreamManager.InvokeOnDataReceived {

    IStreamManager streamManager;

    public BluetoothCustomStreamManager(BluetoothHelper bluetoothHelper, IStreamManager streamManager) {
        super(bluetoothHelper);
        this.streamManager = streamManager;
        streamManager.setInvokeOnDataReceived(this);
    }

    @Override
    public void Listen() {
        transceiver.listen();
    }

    @Override
    public void OnMessageReceived(byte[] data) {
        streamManager.handleReceivedData(data);
    }

    @Override
    public void sendData() {
        transceiver.write(streamManager.formatDataToSend(data_out));
    }

    @Override
    public void InvokeOnDataReceived(byte[] data) {
        helper.invokeDataReceivedEvent(new CharArrayWrapper(data));
    }
}
