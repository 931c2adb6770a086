/*
 * Exchanges bytes over a classic Bluetooth connection through the helper's streams. listen()
 * starts one background thread that polls the input stream and hands each read to the listener,
 * while writes go straight to the output stream. A stream failure, or the reader thread ending
 * without a requested stop, reports a connection failure through the helper. stopThread is shared
 * by the caller, the writers and the reader, and is volatile so the reader sees changes.
 */
package com.norretro.bluetoothunityapi.transceiver;

import android.util.Log;

import com.norretro.bluetoothunityapi.BluetoothHelper;
import com.norretro.bluetoothunityapi.ClassicBluetoothHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class SocketTransceiver implements ITransceiver {

    /**
     * Objeto com o helper para acessar as funções do bluetooth
     */
    private ClassicBluetoothHelper helper;

    /**
     * Listener para ser chamado quando o service receber uma mensagem
     */
    private OnTransceiverMessageReceived listener;
    /**
     * InputStream responsável por ouvir mensagens
     */
    private InputStream inputStream;
    /**
     * Thread responsável por ouvir mensagens
     */
    private Thread thread;
    /**
     * Indicador de desligamento da classe
     */
    private volatile boolean stopThread;
    /**
     * Indicador se está escutando mensagens
     */
    private volatile boolean listening;

    /**
     * Construtor
     *
     * @param helper Objeto com a classe helper
     */
    public SocketTransceiver(ClassicBluetoothHelper helper) {
        this.helper = helper;
        stopThread = false;
        listening = false;
    }

    public void listen() {
        // Cleared before the listening check, so calling listen() while the reader still runs
        // cancels a stop the reader has not yet acted on.
        stopThread = false;
        if (listening)
            return;
        listening = true;
        inputStream = helper.getInputStream();
        thread = new Thread(new Runnable() {

            @Override
            public void run() {

                byte[] readBuffer = new byte[100];
                int read;
                while (!Thread.currentThread().isInterrupted() && !stopThread) {
                    try {

                        // Polls every 5 ms instead of blocking in read, so the loop checks
                        // stopThread and interruption between reads.
                        if (inputStream.available() == 0) {
                            Thread.sleep(5);
                            continue;
                        }

                        // Reads up to 100 bytes; data read while no listener is set is dropped.
                        // The listener runs on this background thread.
                        read = inputStream.read(readBuffer);
                        if (listener != null) {
                            Log.d(BluetoothHelper.TAG, "Received " + read);
                            byte[] newBuffer = Arrays.copyOfRange(readBuffer, 0, read);
                            listener.OnMessageReceived(newBuffer);
                        }
                    } catch (IOException | InterruptedException e) {
                        Log.e(BluetoothHelper.TAG, String.valueOf(e.getMessage()));
                        e.printStackTrace();
                        // Reports failure only if no stop was requested, then sets stopThread so
                        // the check after the loop does not report it a second time.
                        if (!stopThread)
                            helper.invokeOnConnectionFailed();
                        stopThread = true;
                    }
                }
                listening = false;
                if (!stopThread)
                    helper.invokeOnConnectionFailed();
            }
        });
        thread.start();
    }


    public void setOnMessageReceived(OnTransceiverMessageReceived listener) {
        this.listener = listener;
    }

    @Override
    public void write(byte msg) {
        try {
            helper.getOutputStream().write(msg);
        } catch (Exception e) {
            // Ends the reader thread's loop as well as reporting the failure.
            stopThread = true;
            helper.invokeOnConnectionFailed();
            e.printStackTrace();
        }

    }

    public Thread getThread() {
        return thread;
    }

    public void write(byte[] msg) {
        try {
            Log.d(BluetoothHelper.TAG, "Sending message");
            helper.getOutputStream().write(msg);
            Log.d(BluetoothHelper.TAG, "Message sent");
        } catch (Exception e) {
            Log.e(BluetoothHelper.TAG, e.getMessage());
            stopThread = true;
            helper.invokeOnConnectionFailed();
            e.printStackTrace();
        }
    }

    public void stop(boolean value) {
        this.stopThread = value;
    }
}
