/*
 * Splits an incoming byte stream into messages at each occurrence of a multi-byte terminator and
 * passes each completed message, without the terminator, to the helper's listeners. Partial
 * messages and partial terminator matches carry over between calls. Outgoing data can have the
 * terminator appended.
 */
package com.norretro.bluetoothunityapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BluetoothBytesStreamManager extends BluetoothStreamManager {

    private List<Byte> messageBuffer = new ArrayList<>();
    private byte[] terminator;
    /**
     * Count of terminator bytes matched so far. tempData holds those bytes so they can be returned
     * to the message if the match breaks.
     */
    private int state;
    private boolean appendTerminator;
    private byte[] tempData;

    public BluetoothBytesStreamManager(BluetoothHelper bluetoothHelper, byte[] terminator, boolean appendTerminator) {
        super(bluetoothHelper);
        // A null or empty terminator falls back to the single byte zero.
        if (terminator == null || terminator.length==0)
            this.terminator = new byte[] { 0 };
        else
            this.terminator = terminator;

        state = 0;

        tempData = new byte[this.terminator.length];
        this.appendTerminator = appendTerminator;
    }

    @Override
    public void OnMessageReceived(byte[] data) {

        for (int i=0; i<data.length; i++) {

            if (data[i] == terminator[state]) {
                tempData[state] = data[i];
                state++;
                if (state==terminator.length) {
                    state = 0; // return to initial state
                    // the whole termination sequence was found, so the buffered message is complete
                    helper.invokeDataReceivedEvent(new CharArrayWrapper(messageBuffer.toArray()));
                    messageBuffer.clear();
                }
            }
            else {
                // the longest tail of the partial match that also begins the terminator stays matched
                int keep = Math.max(state - 1, 0);
                // Example with terminator {A,B} and input xAAB: the second A breaks the match with
                // keep 0, so the first A goes to the buffer and the second A is processed again.
                // When B arrives, xA is emitted.
                while (keep > 0 && !Arrays.equals(Arrays.copyOfRange(terminator, state - keep, state), Arrays.copyOf(terminator, keep)))
                    keep--;
                for (int j=0; j<state-keep; j++)
                    messageBuffer.add(tempData[j]);
                if (state!=0) {
                    state = keep;
                    // The mismatched byte is rechecked against the shortened match, so it reaches
                    // the buffer only once state is zero.
                    i--; // go back one char to process it again
                } else {
                    messageBuffer.add(data[i]);
                }
            }

        }
    }

    @Override
    public void Listen() {
        transceiver.listen();
    }

    @Override
    public void sendData() {
        if (appendTerminator==false)
            transceiver.write(data_out);
        else {
            byte[] buff = Arrays.copyOf(data_out, data_out.length + terminator.length);
            System.arraycopy(terminator, 0, buff, data_out.length, terminator.length);
            transceiver.write(buff);
        }
    }
}
