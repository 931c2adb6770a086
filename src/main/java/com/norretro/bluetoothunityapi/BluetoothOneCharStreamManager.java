package com.norretro.bluetoothunityapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BluetoothOneCharStreamManager extends BluetoothStreamManager {

    private List<Byte> messageBuffer = new ArrayList<>();
    private byte terminator;
    private boolean appendTerminator;

    public BluetoothOneCharStreamManager(BluetoothHelper bluetoothHelper, String terminator, boolean appendTerminator) {
        super(bluetoothHelper);
        if (terminator == null || terminator.length()==0 || terminator.charAt(0)==0)
            this.terminator = 0;
        else
            this.terminator = (byte) terminator.charAt(0);
        this.appendTerminator = appendTerminator;
    }

    @Override
    public void OnMessageReceived(byte[] data) {

        int from = 0;
        int to;
        while ((to = getTerminatorCharIndex(data, from)) >= 0) { // search until you found the terminator sequence without adding the terminator
            byte[] subdata = Arrays.copyOfRange(data, from, to);
            messageBuffer.addAll(Arrays.asList(toObject(subdata)));
            helper.invokeDataReceivedEvent(new CharArrayWrapper(messageBuffer.toArray()));
            messageBuffer.clear();
            from = to + 1;
        }
        if (to == -2) { // no terminator left: keep the remaining bytes for the next message
            byte[] subdata = Arrays.copyOfRange(data, from, data.length);
            messageBuffer.addAll(Arrays.asList(toObject(subdata)));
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
            byte[] data = Arrays.copyOf(data_out, data_out.length+1);
            data[data.length-1] = terminator;
            transceiver.write(data);
        }
    }

    private int getTerminatorCharIndex(byte[] data, int from) {
        if (from >= data.length)
            return -1; // si ya se salio de los limites, no hay que seguir

        while (data[from] != terminator)
            if (++from >= data.length)
                return -2; // se salio de los limites sin encontrar el terminador

        return from;
    }

}
