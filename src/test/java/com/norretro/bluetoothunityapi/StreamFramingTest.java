/*
 * Checks each stream framing against a remote end that splits messages across reads: terminators
 * given as a char, a string and bytes, a length header, a fixed length, and a game's own
 * IStreamManager. Each test connects, sets a framing, starts listening, checks the exact bytes one
 * send puts on the wire, then replies in chunks and expects the decoded messages in order. Because
 * reply waits until the helper has drained each chunk, every chunk is a separate read, so these
 * tests show messages and markers being rebuilt across read boundaries.
 */
package com.norretro.bluetoothunityapi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StreamFramingTest extends ClassicLink {

    /**
     * Takes one event per expected message, in order, and each must be a data event with that
     * text.
     */
    void expect(String... messages) throws InterruptedException {
        for (String message : messages)
            assertEquals("data " + message, events.next());
    }

    @Test
    public void oneCharTerminatorIsAppendedAndSplitsTheStream() throws Exception {
        BluetoothHelper helper = connected("HC-05");
        helper.setTerminatorBasedStream("\n");
        helper.setLengthBasedStream(); // the first framing stays
        helper.startListening();

        helper.sendData("hi");
        assertEquals("hi\n", received());
        // hello spans two reads, and the second read holds the end of one message and the start of
        // the next.
        reply("hel");
        reply("lo\nwor");
        reply("ld\nx\n");
        expect("hello", "world", "x");
    }

    @Test
    public void stringTerminatorNotAppendedIsFoundAcrossReads() throws Exception {
        BluetoothHelper helper = connected("HC-05");
        // The false argument stops the terminator from being appended on send, as the next
        // assertion shows.
        helper.setTerminatorBasedStream("EEND", false);
        helper.startListening();

        helper.sendData("hi");
        assertEquals("hi", received());
        // aEb keeps its lone E, the EEND split as EEN and D still ends the first message, and in
        // cEEEND the extra E before EEND stays in the message, giving cE.
        reply("aEb");
        reply("EEN");
        reply("DcEEEND");
        expect("aEb", "cE");
    }

    @Test
    public void byteTerminatorIsAppended() throws Exception {
        BluetoothHelper helper = connected("HC-05");
        helper.setTerminatorBasedStream(new byte[] {'\r', '\n'});
        helper.startListening();

        helper.sendData("ok".getBytes());
        assertEquals("ok\r\n", received());
        // The two-byte terminator is split between reads, \r then \n, and must still end b.
        reply("a\r\nb\r");
        reply("\n");
        expect("a", "b");
    }

    @Test
    public void lengthHeaderMaySplitAcrossReads() throws Exception {
        BluetoothHelper helper = connected("HC-05");
        helper.setLengthBasedStream();
        helper.startListening();

        helper.sendData("abc");
        // Each message goes out as UU, a two-byte length with the high byte first (0 then 3 here),
        // then the bytes.
        assertEquals("UU\0\3abc", received());
        // The header itself is split, with the low length byte arriving in the next read.
        reply("UU\0");
        reply("\5hel");
        reply("loUU\0\2ok");
        expect("hello", "ok");
    }

    @Test
    public void fixedLengthCutsEveryNBytes() throws Exception {
        BluetoothHelper helper = connected("HC-05");
        helper.setFixedLengthBasedStream(4);
        helper.startListening();

        helper.sendData("wxyz");
        assertEquals("wxyz", received());
        // One eight-byte read yields two four-byte messages, while two two-byte reads together
        // make one.
        reply("abcdefgh");
        reply("ij");
        reply("kl");
        expect("abcd", "efgh", "ijkl");
    }

    @Test
    public void customFramingIsTheGames() throws Exception {
        BluetoothHelper helper = connected("HC-05");
        // a game's own framing: each message between < and >
        helper.setCustomStreamManager(new IStreamManager() {
            final ByteArrayOutputStream message = new ByteArrayOutputStream();
            InvokeOnDataReceived invoke;

            // Each read's bytes arrive here; message carries a partial message across reads, and
            // the helper supplies invoke through setInvokeOnDataReceived.
            @Override public void handleReceivedData(byte[] data) {
                for (byte b : data) {
                    if (b == '>') {
                        invoke.InvokeOnDataReceived(message.toByteArray());
                        message.reset();
                    } else if (b != '<')
                        message.write(b);
                }
            }
            // Wraps every send, so hi goes out as <hi>.
            @Override public byte[] formatDataToSend(byte[] data) { return ("<" + new String(data) + ">").getBytes(); }
            @Override public void setInvokeOnDataReceived(InvokeOnDataReceived invoke) { this.invoke = invoke; }
        });
        helper.startListening();

        helper.sendData("hi");
        assertEquals("<hi>", received());
        reply("<a><b");
        reply(">");
        expect("a", "b");
    }
}
