/*
 * Serves one session recording to any number of VNC viewers. The constructor binds the port, and
 * run reports the recording's header, then accepts viewers forever, giving each one a thread
 * running play. Each play opens its own SessionReader on the file set by setSessionFile, so
 * viewers advance independently. A drain thread per viewer consumes its input while play writes
 * each block once the wall clock reaches that block's recorded time.
 */
package dalvinia.mtightvnc.sessionplayer;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import dalvinia.UserOutput;

/**
 * Serves a recorded VNC session (the format that SessionReader reads) to each VNC viewer that
 * connects: the RFB handshake of the recording without authentication, then every recorded block
 * at its recorded time. What the viewer sends is read and not acted on.
 */
public class PlaybackServer implements Runnable {

    /**
     * RFB number of security type None; it goes out as a one-byte list entry for 3.7 and later,
     * and as a 32-bit word for 3.3.
     */
    public static final int SECURITY_TYPE_NONE = 1;
    private UserOutput uo;
    private int port;
    private ServerSocket serverSocket;
    private File sessionFile;

    public PlaybackServer(UserOutput uo, int port) throws IOException {
        this.uo = uo;
        this.port = port;
        try {
            // Binding here means a busy port fails the constructor before any thread starts.
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            throw new IOException("Cannot listen on port " + port + ": " + e.getMessage(), e);
        }
    }

    public void setSessionFile(File sessionFile) {
        this.sessionFile = sessionFile;
    }

    public void run() {
        SessionReader sessionReader = new SessionReader();
        try {
            sessionReader.open(sessionFile);
            sessionReader.readHeader();
            uo.info("VNC session " + sessionFile);
            for (String line : sessionReader.infoLines()) {
                uo.info(line);
            }
        } catch (IOException e) {
            uo.error("Cannot read the VNC session " + sessionFile + ": " + e.getMessage());
        }
        // This reader only reported the header; a failed read is logged and viewers are still
        // accepted, each play then failing on its own.
        Close(sessionReader);
        uo.info("Connect a VNC viewer to port " + port + " to play the session.");
        try {
            while (true) {
                // The loop ends only when accept throws, which also ends run.
                Socket socket = serverSocket.accept();
                new Thread(() -> play(socket)).start();
            }
        } catch (IOException e) {
            uo.error(e);
        }
    }

    private void play(Socket socket) {
        String viewer = socket.getRemoteSocketAddress().toString();
        uo.info("VNC viewer connected from " + viewer);
        SessionReader sessionReader = new SessionReader();
        try {
            sessionReader.open(sessionFile);
            sessionReader.readHeader();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            Handshake(sessionReader, in, out);
            // When the viewer leaves, the drain thread closes the socket, which makes the next
            // write below fail.
            new Thread(() -> drain(socket, in, viewer)).start();
            uo.info("Playing the session to " + viewer);
            long start = System.currentTimeMillis();
            int blocks = 0;
            while (true) {
                try {
                    sessionReader.readElement();
                } catch (EOFException e) {
                    break;
                }
                // Recorded offset minus elapsed time: a block at 5000 ms with 3200 ms elapsed
                // sleeps 1800 ms, and a late block goes out at once.
                long wait = start + sessionReader.getTime() - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
                out.write(sessionReader.getReadBuffer(), 0, sessionReader.getLen());
                out.flush();
                blocks++;
            }
            uo.info("End of the session for " + viewer + " (" + blocks + " blocks played)");
        } catch (Exception e) {
            // A closed socket means the drain thread saw the viewer leave, so the failure is
            // expected and not reported.
            if (!socket.isClosed()) {
                uo.error("Playback to " + viewer + " stopped: " + e.getMessage());
                Close(socket);
            }
        }
        Close(sessionReader);
    }

    /**
     * The RFB handshake (RFC 6143, 7.1 to 7.3) with the recording's version, security type None
     * and the recording's ServerInit; the recorded bytes that follow the ServerInit are sent with it.
     */
    private static void Handshake(SessionReader sessionReader, DataInputStream in, DataOutputStream out) throws IOException {
        String version = sessionReader.getRFBVersionMessage();
        out.write(version.getBytes("US-ASCII"));
        out.flush();
        byte[] viewerVersion = new byte[12];
        in.readFully(viewerVersion);
        // Both sides use the lower minor version: a 3.8 recording and a 3.3 viewer give 3, so the
        // 3.3 form, where the server alone picks the type, is sent.
        int minor = Math.min(MinorVersion(version), MinorVersion(new String(viewerVersion, "US-ASCII")));
        if (minor >= 7) {
            out.writeByte(1);
            out.writeByte(SECURITY_TYPE_NONE);
            out.flush();
            // The viewer's chosen security type, read and not checked.
            in.readUnsignedByte();
            if (minor >= 8) {
                // SecurityResult OK, which RFC 6143 sends for type None only from 3.8.
                out.writeInt(0);
            }
        } else {
            out.writeInt(SECURITY_TYPE_NONE);
        }
        out.flush();
        // ClientInit's shared-desktop flag, read and ignored.
        in.readUnsignedByte();
        // Encoded with the platform default charset; the length written below counts these bytes,
        // not characters.
        byte[] desktopName = sessionReader.getDesktopName().getBytes();
        out.writeShort(sessionReader.getFrameBufferWidth());
        out.writeShort(sessionReader.getFrameBufferHeight());
        out.write(sessionReader.getFBSServerInitMessage());
        out.writeInt(desktopName.length);
        out.write(desktopName);
        out.write(sessionReader.getPostHeaderBuffer());
        out.flush();
    }

    private static int MinorVersion(String versionMessage) throws IOException {
        // Accepts exactly twelve characters such as "RFB 003.008\n"; substring 8 to 11 is the
        // minor number, here 8.
        if (!versionMessage.matches("RFB \\d{3}\\.\\d{3}\n")) {
            throw new IOException("Not an RFB version: " + versionMessage.trim());
        }
        return Integer.parseInt(versionMessage.substring(8, 11));
    }

    /**
     * Reads what the viewer sends until it closes the connection, then closes it here too.
     */
    private void drain(Socket socket, InputStream in, String viewer) {
        byte[] buffer = new byte[4096];
        try {
            // Discards everything; read returns -1 at end of stream, or throws once play closes
            // the socket.
            while (in.read(buffer) >= 0) {
            }
        } catch (IOException e) {
        }
        Close(socket);
        uo.info("VNC viewer " + viewer + " disconnected");
    }

    private static void Close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    private static void Close(SessionReader sessionReader) {
        try {
            sessionReader.close();
        } catch (IOException e) {
        }
    }
}
