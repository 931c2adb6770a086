/*
 * Cuts the incoming byte stream into messages of one fixed length. Received bytes go into a buffer
 * that persists across calls. Each full length of bytes is emitted to the helper's listeners, and
 * a shorter remainder waits for more data. Outgoing data is written unchanged.
 */
package com.norretro.bluetoothunityapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BluetoothFixedLengthStreamManager extends BluetoothStreamManager {

    private int length; // message length to process

    private List<Byte> messageBuffer;

    public BluetoothFixedLengthStreamManager(BluetoothHelper bluetoothHelper, int length) {
        super(bluetoothHelper);
        this.length = length;
        this.messageBuffer = new ArrayList<>();
    }

    @Override
    public void Listen() {
        transceiver.listen();
    }

    @Override
    public void OnMessageReceived(byte[] data) {
        messageBuffer.addAll(Arrays.asList(toObject(data)));
        // Example with length 4 and 10 buffered bytes: the removal branch emits two 4-byte
        // messages and 2 bytes stay buffered. Exactly 4 bytes are emitted whole and the buffer is
        // cleared.
        while (messageBuffer.size()>=length) {
            if (messageBuffer.size()==length) {
                helper.invokeDataReceivedEvent(new CharArrayWrapper(messageBuffer.toArray()));
                messageBuffer.clear();
            } else {
                byte[] buff = new byte[length];
                for (int i=0; i<length; i++) {
                    buff[i] = messageBuffer.get(0);
                    messageBuffer.remove(0);
                }
                helper.invokeDataReceivedEvent(new CharArrayWrapper(buff));
            }
        }
    }

    @Override
    public void sendData() {
        transceiver.write(data_out);
    }
}
