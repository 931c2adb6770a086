package com.norretro.bluetoothunityapi;

/**
 * A received message, read back as its bytes (getData) or as its text (toString).
 */
public class CharArrayWrapper {

    private byte[] data;

    public CharArrayWrapper(byte[] data) {
        this.data = data;
    }

    /**
     * @param data the Byte elements that List&lt;Byte&gt;.toArray() gives
     */
    public CharArrayWrapper(Object[] data) {
        this.data = new byte[data.length];
        for (int i=0; i<data.length; i++)
            this.data[i] = (Byte) data[i];
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return new String(data);
    }
}
