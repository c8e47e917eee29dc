package dalvinia.mtightvnc;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import dalvinia.mtightvnc.sessionplayer.SessionReader;

/**
 * Records the session as the session file SessionReader reads: the FBS header line, then elements
 * of length, data and milliseconds since the start. The first element holds a protocol 3.3
 * handshake without security and the ServerInit in 32 bit true colour; each later element holds
 * one FramebufferUpdate with one Raw or CopyRect rectangle, so that the recording plays from its
 * start whatever encodings the live session used.
 */
class SessionRecorder {

	/** Raw rectangles are cut into strips so that no element passes SessionReader's buffer limit. */
	static final int MaxElementSize = 1000000;

	private VncViewer viewer;
	private VncCanvas canvas;
	private DataOutputStream out;
	private long startTime;
	private boolean failed;

	SessionRecorder(VncViewer viewer, VncCanvas canvas, File sessionFile) throws IOException {
		this.viewer = viewer;
		this.canvas = canvas;
		out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(sessionFile)));
		out.write(SessionReader.FBS_HEADER.getBytes(StandardCharsets.US_ASCII));
		startTime = System.currentTimeMillis();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream header = new DataOutputStream(buffer);
		header.write("RFB 003.003\n".getBytes(StandardCharsets.US_ASCII));
		header.writeInt(RfbProtocol.SecurityNone);
		header.writeShort(canvas.framebufferWidth);
		header.writeShort(canvas.framebufferHeight);
		header.write(RfbProtocol.PixelFormat(false));
		byte[] name = viewer.rfb.desktopName.getBytes(StandardCharsets.ISO_8859_1);
		header.writeInt(name.length);
		header.write(name);
		writeElement(buffer.toByteArray());
		// The screen as it is now, so that playback starts from a whole picture.
		rectangle(0, 0, canvas.framebufferWidth, canvas.framebufferHeight);
	}

	/**
	 * Records a decoded rectangle as Raw pixels, little-endian 0x00RRGGBB.
	 */
	synchronized void rectangle(int x, int y, int w, int h) {
		int rowsPerElement = Math.max(1, (MaxElementSize - 16) / Math.max(1, w * 4));
		for (int top = y; top < y + h; top += rowsPerElement) {
			int rows = Math.min(rowsPerElement, y + h - top);
			byte[] b = updateHeader(x, top, w, rows, RfbProtocol.EncodingRaw, w * rows * 4);
			int offset = 16;
			for (int row = top; row < top + rows; row++) {
				for (int col = x; col < x + w; col++) {
					int p = canvas.pixels[row * canvas.framebufferWidth + col];
					b[offset++] = (byte) p;
					b[offset++] = (byte) (p >> 8);
					b[offset++] = (byte) (p >> 16);
					offset++;
				}
			}
			writeElement(b);
		}
	}

	synchronized void copyRect(int srcX, int srcY, int x, int y, int w, int h) {
		byte[] b = updateHeader(x, y, w, h, RfbProtocol.EncodingCopyRect, 4);
		RfbProtocol.PutShort(b, 16, srcX);
		RfbProtocol.PutShort(b, 18, srcY);
		writeElement(b);
	}

	/**
	 * A FramebufferUpdate of one rectangle, with room for its data.
	 */
	private byte[] updateHeader(int x, int y, int w, int h, int encoding, int dataLength) {
		byte[] b = new byte[16 + dataLength];
		b[0] = RfbProtocol.FramebufferUpdate;
		RfbProtocol.PutShort(b, 2, 1);
		RfbProtocol.PutShort(b, 4, x);
		RfbProtocol.PutShort(b, 6, y);
		RfbProtocol.PutShort(b, 8, w);
		RfbProtocol.PutShort(b, 10, h);
		RfbProtocol.PutInt(b, 12, encoding);
		return b;
	}

	private void writeElement(byte[] data) {
		if (failed)
			return;
		try {
			out.writeInt(data.length);
			out.write(data);
			out.writeInt((int) (System.currentTimeMillis() - startTime));
		}
		catch (IOException e) {
			failed = true;
			viewer.error("Recording the session failed: " + e.getMessage());
		}
	}

	synchronized void close() {
		try {
			out.close();
		}
		catch (IOException e) {
			viewer.error("Closing the session recording failed: " + e.getMessage());
		}
	}
}
