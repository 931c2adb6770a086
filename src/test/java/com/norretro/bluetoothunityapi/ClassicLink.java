package com.norretro.bluetoothunityapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

/** An activity, an adapter that is on, and two paired devices; HC-05 answers on the serial port. */
abstract class ClassicLink {
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    Activity activity;
    BluetoothAdapter adapter;
    BluetoothDevice remote;
    BluetoothSocket socket;
    final EventRecorder events = new EventRecorder();

    @Before
    public void setUp() throws IOException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        remote = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(remote).setName("HC-05");
        BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(other).setName("Other");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(remote, other)));
        // the remote device's end: the socket that the helper opens
        socket = remote.createRfcommSocketToServiceRecord(SERIAL_PORT);
    }

    BluetoothHelper helper(String name) {
        BluetoothHelper helper = BluetoothHelper.GetInstance(activity, name, false);
        helper.setOnDataReceivedListener(events);
        return helper;
    }

    BluetoothHelper connected(String name) throws InterruptedException {
        BluetoothHelper helper = helper(name);
        helper.connect();
        assertEquals("connected", events.next());
        return helper;
    }

    /** what the remote device has received so far */
    String received() throws IOException {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes);
    }

    /** the remote device sends; returns once the helper has read it, so the next send is a new read */
    void reply(String data) throws Exception {
        shadowOf(socket).getInputStreamFeeder().write(data.getBytes());
        while (socket.getInputStream().available() > 0)
            Thread.sleep(5);
    }

}
