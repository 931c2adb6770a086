/*
 * Frames each message with a four-byte header: two 'U' bytes, then the payload length as a
 * big-endian 16-bit value, then the payload. Receiving runs a state machine whose state, length,
 * remaining count and partial payload persist between calls, so a header or payload may be split
 * across chunks. sendData writes the header and the payload as two separate writes.
 */
package com.norretro.bluetoothunityapi;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BluetoothLengthStreamManager extends BluetoothStreamManager {

    /**
     * PRE1 and PRE2 look for the two 'U' bytes, LENGTH1 and LENGTH2 read the high and low length
     * bytes, and DATA collects the payload.
     */
    private enum STATE {
        PRE1, PRE2, LENGTH1, LENGTH2, DATA
    }

    private int length;

    private List<Byte> messageBuffer;

    private STATE state;
    private int remaining;

    public BluetoothLengthStreamManager(BluetoothHelper bluetoothHelper) {
        super(bluetoothHelper);
        this.state = STATE.PRE1;
        this.length = 0;
        this.remaining = 0;
        this.messageBuffer = new ArrayList<>();
    }

    @Override
    public void Listen() {
        transceiver.listen();
    }

    /**
     * Returns up to len bytes from offset, or fewer if the chunk ends first. The exception signals
     * that no bytes remain.
     */
    private byte[] read(byte[] buffer, int offset, int len) throws NullPointerException {
        int l = Math.min(buffer.length-offset, len);
        if (l==0) {
            // nothing left to read
            throw new NullPointerException();
        }
        return Arrays.copyOfRange(buffer, offset, offset+l); // copy from offset to offset+l, so it has l elements
    }

    @Override
    public void OnMessageReceived(byte[] rawData) {
        byte[] data = null;

        int i = 0;
        // Each state consumes the bytes it reads and i advances by that count, so one chunk can
        // complete several messages.
        while (i<rawData.length) {
            try {
                switch (state) {
                    case PRE1: {
                        data = read(rawData, i, 1); // read 1 bytes
                        int val = data[0];
                        if (val == 'U')
                            state = STATE.PRE2;
                        Log.d(BluetoothHelper.TAG, "State 1 read " + val);
                        break;
                    }

                    case PRE2: {
                        data = read(rawData, i, 1); // read 1 bytes
                        int val = data[0];
                        if (val == 'U')
                            state = STATE.LENGTH1;
                        else
                            state = STATE.PRE1;
                        Log.d(BluetoothHelper.TAG, "State 2 read " + val);
                        break;
                    }

                    case LENGTH1: {
                        data = read(rawData, i, 1); // read 1 byte
                        // The shifted byte is sign-extended, so the mask keeps only bits 8 to 15;
                        // 0x01 becomes 256.
                        length = (data[0] << 8) & 0xFF00;
                        state = STATE.LENGTH2;
                        Log.d(BluetoothHelper.TAG, "State 3 " + data[0]);
                        break;
                    }

                    case LENGTH2: {
                        data = read(rawData, i, 1); // read 1 byte
                        // The mask stops a negative byte from setting high bits. A high byte of
                        // 0x01 and a low byte of 0x2C give a length of 300.
                        length |= (data[0] & 0xFF);
                        state = STATE.DATA;
                        remaining = length;
                        messageBuffer.clear();
                        Log.d(BluetoothHelper.TAG, "length read " + length);
                        // An empty payload emits nothing and goes straight back to waiting for a
                        // header.
                        if (length == 0)
                            state = STATE.PRE1;
                        break;
                    }


                    case DATA: {
                        // Reads only this message's remaining bytes, so a following header in the
                        // same chunk is left for the next pass.
                        data = read(rawData, i, remaining); // read remaining bytes
                        remaining -= data.length;
                        messageBuffer.addAll(Arrays.asList(toObject(data)));
                        if (remaining == 0) {
                            // message fully received
                            Log.d(BluetoothHelper.TAG, "Invoking data received");
                            helper.invokeDataReceivedEvent(new CharArrayWrapper(messageBuffer.toArray()));
                            state = STATE.PRE1;
                        }
                        break;
                    }
                }

                // shift the 'i' index
                if (data!=null)
                    i += data.length;

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void sendData() {
        int len = data_out.length;
        // The header carries the low 16 bits of the payload size, high byte first, matching what
        // LENGTH1 and LENGTH2 decode.
        byte[] data = new byte[] {'U', 'U', (byte)((len & 0xFF00)>>8), (byte)(len & 0xFF)};
        transceiver.write(data);
        transceiver.write(data_out);
    }
}
