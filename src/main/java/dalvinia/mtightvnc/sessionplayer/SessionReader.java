/*
 * Reads a recorded VNC session file, which holds a fixed 12-byte header and then elements that
 * each hold a 4-byte length, that many bytes and a 4-byte time, with all integers big-endian. open
 * must be called first. readHeader then checks the header and splits the first element into the
 * recorded server's fields. Each later readElement call returns the next element in the shared
 * read buffer.
 */
package dalvinia.mtightvnc.sessionplayer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SessionReader {

    public static final String FBS_HEADER = "FBS 001.000\n";
    /**
     * Upper bound for a single element; readElement refuses a longer one rather than growing the
     * buffer past it.
     */
    public static final int MAX_READ_BUFFER_SIZE = 1048536;
    private DataInputStream dis;
    private byte[] readBuffer = new byte[128 * 1024];
    private String fbsHeader;
    private String rfbVersionMessage;
    private int securityType;
    private int frameBufferWidth;
    private int frameBufferHeight;
    private byte[] fbsServerInitMsg;
    private int desktopNameLength;
    private String desktopName;
    private byte[] postHeaderBuffer;
    private int len;
    private long time;
    private int address;

    public void open(File recFile) throws IOException {
        dis = new DataInputStream(new FileInputStream(recFile));
    }

    public void readHeader() throws IOException {
        int offset = 0;
        dis.readFully(readBuffer, offset, 12);
        fbsHeader = new String(readBuffer, offset, 12);
        // The header is compared exactly, including its trailing newline, so any other 12 bytes
        // end reading with an IOException.
        if (fbsHeader.compareTo(FBS_HEADER) != 0) {
            throw new IOException("Not a VNC session file.");
        }
        // The first element holds the server handshake, and the offsets below step through it: a
        // 12-byte version, a 4-byte security type, a 2-byte width and height, 16 bytes, then the
        // name length and the name.
        readElement();
        rfbVersionMessage = new String(readBuffer, offset, 12);
        offset += 12;
        securityType = GetInt(readBuffer, offset);
        offset += 4;
        frameBufferWidth = GetShort(readBuffer, offset);
        offset += 2;
        frameBufferHeight = GetShort(readBuffer, offset);
        offset += 2;
        fbsServerInitMsg = GetBytes(readBuffer, offset, 16);
        offset += 16;
        desktopNameLength = GetInt(readBuffer, offset);
        offset += 4;
        byte[] desktopNameBuffer = GetBytes(readBuffer, offset, desktopNameLength);
        offset += desktopNameLength;
        desktopName = new String(desktopNameBuffer);
        // Whatever follows the name in that element is kept whole; with a 6-byte name the name
        // ends at offset 46, so a 50-byte element leaves 4 bytes here.
        postHeaderBuffer = GetBytes(readBuffer, offset, len - offset);
        address = offset + (len - offset);
    }

    /**
     * Big-endian: bytes 00 00 01 02 give 258.
     */
    public static int GetInt(byte[] buffer, int offset) {
        return ((buffer[offset + 3] & 0xff) + ((buffer[offset + 2] & 0xff) << 8) + ((buffer[offset + 1] & 0xff) << 16) + ((buffer[offset] & 0xff) << 24));
    }

    /**
     * Big-endian and signed after the cast: 01 02 gives 258, FF FF gives -1.
     */
    public static short GetShort(byte[] buffer, int offset) {
        return (short) ((buffer[offset + 1] & 0xff) + ((buffer[offset] & 0xff) << 8));
    }

    public static byte[] GetBytes(byte[] buffer, int position, int byteCount) {
        byte[] newBuffer = new byte[byteCount];
        System.arraycopy(buffer, position, newBuffer, 0, byteCount);
        return newBuffer;
    }

    public void close() throws IOException {
        if (dis != null) {
            try {
                dis.close();
            } finally {
                dis = null;
            }
        }
    }

    public long getTime() {
        return time;
    }

    public int getLen() {
        return len;
    }

    //Do not cache this ref, because it maybe updated
    public byte[] getReadBuffer() {
        return readBuffer;
    }

    public void readElement() throws IOException {
        len = dis.readInt();
        address += 4;
        // The buffer only grows, and to exactly len, so an array handed out earlier by
        // getReadBuffer stops being filled.
        if (readBuffer.length < len) {
            if (len > MAX_READ_BUFFER_SIZE) {
                throw new IOException("Read buffer too large (" + len + ">" + MAX_READ_BUFFER_SIZE + ")");
            }
            readBuffer = new byte[len];
        }
        // readFully throws EOFException if the file ends inside an element.
        dis.readFully(readBuffer, 0, len);
        address += len;
        time = dis.readInt();
        address += 4;
        if (time < 0) {
            throw new IOException("Invalid VNC session file. Time = " + time);
        }
    }

    public String getRFBVersionMessage() {
        return rfbVersionMessage;
    }

    public int getFrameBufferWidth() {
        return frameBufferWidth;
    }

    public int getFrameBufferHeight() {
        return frameBufferHeight;
    }

    public byte[] getFBSServerInitMessage() {
        return fbsServerInitMsg;
    }

    public String getDesktopName() {
        return desktopName;
    }

    public byte[] getPostHeaderBuffer() {
        return postHeaderBuffer;
    }

    /**
     * Only valid after readHeader, since it reads the parsed fields.
     */
    public String[] infoLines() {
        String[] lines = new String[8];
        lines[0] = "fbsHeader               = " + fbsHeader.trim();
        lines[1] = "rfbVersionMessage       = " + rfbVersionMessage.trim();
        lines[2] = "securityType            = " + securityType;
        lines[3] = "frameBufferWidth        = " + frameBufferWidth;
        lines[4] = "frameBufferHeight       = " + frameBufferHeight;
        lines[5] = "desktopNameLength       = " + desktopNameLength;
        lines[6] = "desktopName             = " + desktopName;
        lines[7] = "postHeaderBuffer.length = " + postHeaderBuffer.length;
        return lines;
    }
}
