/*
 * Checks that PlaybackServer replays a recording file to RFB viewers that connect on a local port.
 * recording() writes a small two-block recording, and start() runs the server on a daemon thread.
 * One test connects twice in a row, first as a 3.8 viewer and then as a 3.3 viewer. It checks each
 * handshake, that the ServerInit matches the recording, and that each block arrives no earlier
 * than its timestamp. The other test serves a file that is not a recording and binds the same port
 * a second time. Both tests read the lines that the shared UserOutput collects, under its lock.
 */
package dalvinia.mtightvnc.sessionplayer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dalvinia.UserOutput;

public class PlaybackServerTest {

    @TempDir
    File dir;

    /**
     * Filled by the server's threads through uo. Both println methods synchronize on uo, so the
     * assertions read this list inside synchronized (uo).
     */
    private final List<String> lines = new ArrayList<>();
    private final UserOutput uo = new UserOutput() {
        @Override
        public synchronized void println(String line) {
            lines.add(line);
        }

        @Override
        public synchronized void println_persistent(String line) {
            lines.add(line);
        }
    };

    /**
     * Sixteen bytes, the size of an RFB pixel format. They are written into the recording and must
     * come back unchanged in the ServerInit.
     */
    private static final byte[] PIXEL_FORMAT = {32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0};
    private static final byte[] POST_HEADER = {0, 0, 0, 0};
    private static final byte[] BLOCK1 = {0, 0, 0, 1, 0, 0, 0, 0, 0, 4, 0, 2, 0, 0, 0, 0};
    private static final byte[] BLOCK2 = {2};

    /** A recording in SessionReader's format: RFB 3.8, 4x2 desktop "rec", then two blocks at 200 and 400 ms. */
    private File recording() throws IOException {
        File file = new File(dir, "session.fbs");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes(SessionReader.FBS_HEADER);
            // Length of the header block: 12 (version) + 4 (security type) + 4 (width and height)
            // + 16 (pixel format) + 4 (name length) + 3 ("rec") + 4 (trailing bytes) = 47. It must
            // equal the bytes written up to the timestamp below, or the blocks after it would be
            // misread.
            out.writeInt(12 + 4 + 4 + 16 + 4 + 3 + POST_HEADER.length);
            out.writeBytes("RFB 003.008\n");
            out.writeInt(1);
            out.writeShort(4);
            out.writeShort(2);
            out.write(PIXEL_FORMAT);
            out.writeInt(3);
            out.writeBytes("rec");
            out.write(POST_HEADER);
            // Timestamp 0 closes the header block. Each block below follows the same pattern of
            // length, bytes, then time.
            out.writeInt(0);
            for (byte[] block : new byte[][] {BLOCK1, BLOCK2}) {
                out.writeInt(block.length);
                out.write(block);
                out.writeInt(block == BLOCK1 ? 200 : 400);
            }
        }
        return file;
    }

    /**
     * The constructor binds the port, so a port in use fails here. The thread is a daemon, so the
     * JVM can exit when the tests finish while the server still listens.
     */
    private PlaybackServer start(int port, File file) throws IOException {
        PlaybackServer playbackServer = new PlaybackServer(uo, port);
        playbackServer.setSessionFile(file);
        Thread thread = new Thread(playbackServer);
        thread.setDaemon(true);
        thread.start();
        return playbackServer;
    }

    private static byte[] Read(DataInputStream in, int n) throws IOException {
        byte[] bytes = new byte[n];
        in.readFully(bytes);
        return bytes;
    }

    @Test
    void playsTheRecordingToEachViewerAtItsPace() throws Exception {
        // One server serves both viewers one after the other, so the log should show two
        // playbacks.
        start(23071, recording());
        for (String viewerVersion : new String[] {"RFB 003.008\n", "RFB 003.003\n"}) {
            try (Socket socket = new Socket("127.0.0.1", 23071)) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                // The server always offers 3.8, whatever version the viewer answers with.
                assertEquals("RFB 003.008\n", new String(Read(in, 12)));
                out.writeBytes(viewerVersion);
                if (viewerVersion.endsWith("8\n")) {
                    // Under 3.8 the server lists one security type (1, None). The viewer picks it
                    // and gets a zero SecurityResult. Under 3.3 the server instead sends the type
                    // as one 4-byte word.
                    assertArrayEquals(new byte[] {1, 1}, Read(in, 2));
                    out.writeByte(1);
                    assertEquals(0, in.readInt());
                } else {
                    assertEquals(1, in.readInt());
                }
                // ClientInit. Block times are measured from here.
                out.writeByte(1);
                long start = System.currentTimeMillis();
                assertEquals(4, in.readUnsignedShort());
                assertEquals(2, in.readUnsignedShort());
                assertArrayEquals(PIXEL_FORMAT, Read(in, 16));
                assertEquals(3, in.readInt());
                assertEquals("rec", new String(Read(in, 3)));
                assertArrayEquals(POST_HEADER, Read(in, 4));
                // An RFB FramebufferUpdateRequest (type 3, non-incremental) for the whole 4x2
                // desktop, sent before the blocks are expected.
                out.write(new byte[] {3, 0, 0, 0, 0, 0, 0, 4, 0, 2});
                assertArrayEquals(BLOCK1, Read(in, BLOCK1.length));
                // The 200 ms block must not arrive early; 50 ms of slack allows for clock
                // granularity. The 400 ms block below is checked the same way.
                assertTrue(System.currentTimeMillis() - start >= 150);
                assertArrayEquals(BLOCK2, Read(in, 1));
                assertTrue(System.currentTimeMillis() - start >= 350);
            }
        }
        // Gives the server time to log the end of the second playback after the viewer closes.
        Thread.sleep(200);
        synchronized (uo) {
            assertTrue(lines.contains(UserOutput.INFO_PREFIX + "desktopName             = rec"), lines.toString());
            // One "2 blocks played" line per viewer.
            assertTrue(lines.stream().filter(l -> l.contains("2 blocks played")).count() == 2, lines.toString());
        }
    }

    @Test
    void reportsAnUnreadableFileAndAPortInUse() throws Exception {
        File file = new File(dir, "notes.txt");
        Files.write(file.toPath(), "no VNC session here".getBytes());
        start(23072, file);
        try (Socket socket = new Socket("127.0.0.1", 23072)) {
            // With an unreadable file the server closes each connection without sending a byte, so
            // the first read is end of stream.
            assertEquals(-1, socket.getInputStream().read());
        }
        // The first server still holds 23072, so a second one cannot bind it. The exception's
        // message must name the port.
        IOException e = assertThrows(IOException.class, () -> new PlaybackServer(uo, 23072));
        assertTrue(e.getMessage().contains("23072"));
        synchronized (uo) {
            assertEquals(2, lines.stream().filter(l -> l.contains("Not a VNC session file.")).count(), lines.toString());
        }
    }
}
