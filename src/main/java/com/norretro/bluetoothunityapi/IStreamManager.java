package com.norretro.bluetoothunityapi;

/**
 * The caller's own framing, handed in with BluetoothHelper.setCustomStreamManager.
 */
public interface IStreamManager {

    /**
     * Bytes as they arrive; call the InvokeOnDataReceived given by setInvokeOnDataReceived for each
     * whole message found in them
     */
    void handleReceivedData(byte[] data);

    /**
     * @return the bytes to write for this message
     */
    byte[] formatDataToSend(byte[] data);

    void setInvokeOnDataReceived(InvokeOnDataReceived invokeOnDataReceived);

    interface InvokeOnDataReceived {
        void InvokeOnDataReceived(byte[] data);
    }
}
