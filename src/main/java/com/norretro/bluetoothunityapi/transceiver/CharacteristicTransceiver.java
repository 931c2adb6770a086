/*
 * Sends byte arrays over the BLE transmit characteristic held by BLEBluetoothHelper, splitting
 * them into 20-byte writes, and forwards incoming data to a listener once listen() has been
 * called. Received data comes in through InvokeMessageReceived. Nothing here resets listening, so
 * after listen() each later message is forwarded while a listener is set.
 */
package com.norretro.bluetoothunityapi.transceiver;

import android.util.Log;

import com.norretro.bluetoothunityapi.BLEBluetoothHelper;
import com.norretro.bluetoothunityapi.BluetoothHelper;

import java.util.Arrays;

public class CharacteristicTransceiver implements ITransceiver {

    /**
     * Objeto com o helper para acessar as funções de ble
     */
    private BLEBluetoothHelper helper;
    /**
     * Listener para ser chamado quando o service receber uma mensagem
     */
    private OnTransceiverMessageReceived listener;
    /**
     * Indicador se está escutando mensagens
     */
    private boolean listening;

    /**
     * Construtor
     *
     * @param helper Objeto com a classe helper
     */
    public CharacteristicTransceiver(BLEBluetoothHelper helper) {
        this.helper = helper;
        listening = false;
    }

    public void write(byte msg) {
        write(new byte[]{msg});
    }

    public void write(byte[] msg) {
        // The transmit characteristic must be set on the helper before any write, or this throws.
        if (helper.getTxCharacteristic() == null) {
            Log.e("test", "Default characteristic null");
            throw new BluetoothHelper.BluetoothTransmissionCharacteristicNotSetException();
        }

        byte[] bytes;
        int i = 0;
        // Number of full 20-byte chunks; the remainder goes out after the loop. For 45 bytes the
        // writes are 0–20 and 20–40, then 40–45. An empty array writes nothing, and 40 bytes gives
        // exactly two chunks with no tail.
        int max = msg.length / 20;
        while (max > 0) {
            bytes = Arrays.copyOfRange(msg, i, i + 20);
            max -= 1;
            i += 20;
            helper.getTxCharacteristic().setValue(bytes);
            helper.getGatt().writeCharacteristic(helper.getTxCharacteristic());
            try {
                Thread.sleep(20);
            } catch (Exception e) {
            }
        }
        if (msg.length % 20 != 0) {
            bytes = Arrays.copyOfRange(msg, i, msg.length);
            helper.getTxCharacteristic().setValue(bytes);
            helper.getGatt().writeCharacteristic(helper.getTxCharacteristic());
        }
    }

    public void listen() {
        listening = true;
    }

    public void setOnMessageReceived(OnTransceiverMessageReceived listener) {
        this.listener = listener;
    }

    public void InvokeMessageReceived(byte[] msg) {
        if (listening && listener != null)
            listener.OnMessageReceived(msg);
    }

    @Override
    public void stop(boolean value) {

    }
}
