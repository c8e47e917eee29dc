package dalvinia.mtightvnc;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The client side of the RFB protocol (RFC 6143): the handshake, the client to server messages and
 * the primitives the canvas reads server messages with. Writes from several threads (input, update
 * requests, script playback) are serialised on this object.
 */
public class RfbProtocol {

	// Security types
	static final int SecurityInvalid = 0, SecurityNone = 1, SecurityVncAuth = 2;

	// Server to client message types
	static final int FramebufferUpdate = 0, SetColourMapEntries = 1, Bell = 2, ServerCutText = 3;

	// Encodings and pseudo-encodings
	static final int EncodingRaw = 0, EncodingCopyRect = 1, EncodingHextile = 5, EncodingZlib = 6,
			EncodingTight = 7;
	static final int EncodingCompressLevel0 = -256, EncodingQualityLevel0 = -32, EncodingXCursor = -240,
			EncodingRichCursor = -239, EncodingLastRect = -224;

	// X keysyms of the keys Ctrl-Alt-Del sends
	static final int KeysymControlL = 0xffe3, KeysymAltL = 0xffe9, KeysymDelete = 0xffff;

	private VncViewer viewer;
	private Socket socket;
	DataInputStream is;
	private OutputStream os;

	int serverMinor;
	int clientMinor;
	String desktopName;
	int framebufferWidth, framebufferHeight;

	/** The pixel format the server sends in: 4 bytes little-endian 0x00RRGGBB, or 1 byte BGR233. */
	int bytesPerPixel;

	/** The keysym sent when each key code went down, so that its release sends the same keysym. */
	private Map<Integer, Integer> pressedKeys = new HashMap<Integer, Integer>();

	RfbProtocol(VncViewer viewer, String host, int port, RateCalculator txRate, RateCalculator rxRate)
			throws IOException {
		this.viewer = viewer;
		socket = new Socket(host, port);
		socket.setTcpNoDelay(true);
		is = new DataInputStream(new BufferedInputStream(new CountingInputStream(socket.getInputStream(), rxRate)));
		os = new CountingOutputStream(socket.getOutputStream(), txRate);
	}

	void close() {
		try {
			socket.close();
		}
		catch (IOException e) {
		}
	}

	/**
	 * Reads the server's ProtocolVersion and answers with 3.3, 3.7 or 3.8, the highest the server
	 * allows.
	 */
	void negotiateVersion() throws IOException {
		byte[] b = new byte[12];
		is.readFully(b);
		String version = new String(b, StandardCharsets.US_ASCII);
		if (!version.matches("RFB \\d{3}\\.\\d{3}\n"))
			throw new IOException("Not a VNC server");
		int serverMajor = Integer.parseInt(version.substring(4, 7));
		serverMinor = Integer.parseInt(version.substring(8, 11));
		if (serverMajor < 3)
			throw new IOException("RFB server version " + serverMajor + "." + serverMinor + " is not supported");
		if (serverMajor > 3 || serverMinor >= 8)
			clientMinor = 8;
		else if (serverMinor == 7)
			clientMinor = 7;
		else
			clientMinor = 3;
		write(("RFB 003.00" + clientMinor + "\n").getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Chooses the security type: None when offered, else VNC authentication.
	 * 
	 * @return the chosen type
	 */
	int negotiateSecurity() throws IOException {
		if (clientMinor == 3) {
			int type = is.readInt();
			if (type == SecurityInvalid)
				throw new IOException("Connection refused: " + readString());
			if (type != SecurityNone && type != SecurityVncAuth)
				throw new IOException("Unsupported security type " + type);
			return type;
		}
		int count = is.readUnsignedByte();
		if (count == 0)
			throw new IOException("Connection refused: " + readString());
		int chosen = SecurityInvalid;
		for (int i = 0; i < count; i++) {
			int type = is.readUnsignedByte();
			if (type == SecurityNone || (type == SecurityVncAuth && chosen != SecurityNone))
				chosen = type;
		}
		if (chosen == SecurityInvalid)
			throw new IOException("The server offers no supported security type");
		write(new byte[] { (byte) chosen });
		return chosen;
	}

	/**
	 * VNC authentication: the 16 byte challenge encrypted with DES, keyed by the password's first
	 * 8 bytes, each byte with its bits in reverse order.
	 */
	void authenticateVnc(String password) throws IOException {
		byte[] challenge = new byte[16];
		is.readFully(challenge);
		byte[] key = new byte[8];
		byte[] pw = password.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < 8 && i < pw.length; i++)
			key[i] = (byte) (Integer.reverse(pw[i] & 0xff) >>> 24);
		try {
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			write(des.doFinal(challenge));
		}
		catch (GeneralSecurityException e) {
			throw new IOException("DES is not available: " + e.getMessage());
		}
	}

	/**
	 * Reads the SecurityResult where the protocol version sends one.
	 */
	void readSecurityResult(int securityType) throws IOException {
		if (securityType == SecurityNone && clientMinor < 8)
			return;
		if (is.readInt() != 0) {
			String reason = clientMinor >= 8 ? readString() : "";
			throw new IOException("Authentication failed" + (reason.length() > 0 ? ": " + reason : ""));
		}
	}

	/**
	 * Sends ClientInit and reads ServerInit. The server's pixel format is read and left aside: the
	 * viewer sets its own.
	 */
	void initialise(boolean shared) throws IOException {
		write(new byte[] { (byte) (shared ? 1 : 0) });
		framebufferWidth = is.readUnsignedShort();
		framebufferHeight = is.readUnsignedShort();
		is.readFully(new byte[16]);
		desktopName = readString();
	}

	private String readString() throws IOException {
		byte[] b = new byte[is.readInt()];
		is.readFully(b);
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	/**
	 * The pixel format the viewer asks for, as the 16 bytes of SetPixelFormat and ServerInit:
	 * 32 bits little-endian true colour 0x00RRGGBB, or in restricted colours 8 bits with blue,
	 * green and red in 2, 3 and 3 bits.
	 */
	static byte[] PixelFormat(boolean restrictedColors) {
		if (restrictedColors)
			return new byte[] { 8, 8, 0, 1, 0, 7, 0, 7, 0, 3, 0, 3, 6, 0, 0, 0 };
		return new byte[] { 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0 };
	}

	synchronized void writeSetPixelFormat(boolean restrictedColors) throws IOException {
		byte[] b = new byte[20];
		System.arraycopy(PixelFormat(restrictedColors), 0, b, 4, 16);
		write(b);
		bytesPerPixel = restrictedColors ? 1 : 4;
	}

	/**
	 * SetEncodings from the options: the preferred encoding first, then CopyRect and the other
	 * implemented encodings, then the pseudo-encodings the options ask for.
	 */
	void writeSetEncodings(OptionsPanel options) throws IOException {
		int[] list = new int[12];
		int n = 0;
		list[n++] = options.preferredEncoding;
		if (options.useCopyRect)
			list[n++] = EncodingCopyRect;
		for (int encoding : new int[] { EncodingTight, EncodingZlib, EncodingHextile, EncodingRaw }) {
			if (encoding != options.preferredEncoding)
				list[n++] = encoding;
		}
		if (options.compressLevel >= 0)
			list[n++] = EncodingCompressLevel0 + options.compressLevel;
		if (options.jpegQuality >= 0)
			list[n++] = EncodingQualityLevel0 + options.jpegQuality;
		if (options.requestCursorUpdates) {
			list[n++] = EncodingXCursor;
			list[n++] = EncodingRichCursor;
		}
		list[n++] = EncodingLastRect;

		byte[] b = new byte[4 + 4 * n];
		b[0] = 2;
		PutShort(b, 2, n);
		for (int i = 0; i < n; i++)
			PutInt(b, 4 + 4 * i, list[i]);
		write(b);
	}

	static int EncodingNumber(String name) {
		switch (name) {
		case "Tight": return EncodingTight;
		case "Zlib": return EncodingZlib;
		case "Hextile": return EncodingHextile;
		default: return EncodingRaw;
		}
	}

	void writeFramebufferUpdateRequest(int x, int y, int w, int h, boolean incremental) throws IOException {
		byte[] b = new byte[10];
		b[0] = 3;
		b[1] = (byte) (incremental ? 1 : 0);
		PutShort(b, 2, x);
		PutShort(b, 4, y);
		PutShort(b, 6, w);
		PutShort(b, 8, h);
		write(b);
	}

	/**
	 * Asks for the whole screen again.
	 */
	void refresh() throws IOException {
		writeFramebufferUpdateRequest(0, 0, framebufferWidth, framebufferHeight, false);
	}

	void writeKeyEvent(int keysym, boolean down) throws IOException {
		byte[] b = new byte[8];
		b[0] = 4;
		b[1] = (byte) (down ? 1 : 0);
		PutInt(b, 4, keysym);
		write(b);
	}

	void writePointerEvent(int buttonMask, int x, int y) throws IOException {
		byte[] b = new byte[6];
		b[0] = 5;
		b[1] = (byte) buttonMask;
		PutShort(b, 2, Math.max(0, Math.min(x, framebufferWidth - 1)));
		PutShort(b, 4, Math.max(0, Math.min(y, framebufferHeight - 1)));
		write(b);
	}

	/**
	 * Sends the pointer state of a mouse event: the buttons held down after it and its position. A
	 * wheel turn is a press and release of button 4 (up) or 5 (down) for each notch. Nothing is
	 * sent in view only.
	 */
	public void writePointerEvent(MouseEvent e) throws IOException {
		if (viewer.options.viewOnly)
			return;
		int modifiers = e.getModifiersEx();
		int mask = 0;
		if ((modifiers & InputEvent.BUTTON1_DOWN_MASK) != 0)
			mask |= 1;
		if ((modifiers & InputEvent.BUTTON2_DOWN_MASK) != 0)
			mask |= viewer.options.reverseMouseButtons2And3 ? 4 : 2;
		if ((modifiers & InputEvent.BUTTON3_DOWN_MASK) != 0)
			mask |= viewer.options.reverseMouseButtons2And3 ? 2 : 4;
		if (e instanceof MouseWheelEvent) {
			int rotation = ((MouseWheelEvent) e).getWheelRotation();
			int wheelButton = rotation < 0 ? 8 : 16;
			for (int i = 0; i < Math.abs(rotation); i++) {
				writePointerEvent(mask | wheelButton, e.getX(), e.getY());
				writePointerEvent(mask, e.getX(), e.getY());
			}
		}
		else {
			writePointerEvent(mask, e.getX(), e.getY());
		}
	}

	/**
	 * Sends a key press or release as its X keysym. Typed events and keys without a keysym are
	 * dropped. Nothing is sent in view only.
	 */
	public synchronized void writeKeyEvent(KeyEvent e) throws IOException {
		if (viewer.options.viewOnly)
			return;
		boolean down = e.getID() == KeyEvent.KEY_PRESSED;
		if (!down && e.getID() != KeyEvent.KEY_RELEASED)
			return;
		Integer keysym = down ? null : pressedKeys.remove(e.getKeyCode());
		if (keysym == null)
			keysym = Keysym(e);
		if (keysym == 0)
			return;
		if (down)
			pressedKeys.put(e.getKeyCode(), keysym);
		writeKeyEvent(keysym, down);
	}

	/**
	 * The X keysym of a Java key event: function keys by key code, other keys by their character.
	 * 
	 * @return the keysym, 0 for none
	 */
	static int Keysym(KeyEvent e) {
		boolean right = e.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT;
		int keyCode = e.getKeyCode();
		if (keyCode >= KeyEvent.VK_F1 && keyCode <= KeyEvent.VK_F12)
			return 0xffbe + keyCode - KeyEvent.VK_F1;
		switch (keyCode) {
		case KeyEvent.VK_BACK_SPACE: return 0xff08;
		case KeyEvent.VK_TAB: return 0xff09;
		case KeyEvent.VK_ENTER: return 0xff0d;
		case KeyEvent.VK_PAUSE: return 0xff13;
		case KeyEvent.VK_SCROLL_LOCK: return 0xff14;
		case KeyEvent.VK_ESCAPE: return 0xff1b;
		case KeyEvent.VK_HOME: return 0xff50;
		case KeyEvent.VK_LEFT: return 0xff51;
		case KeyEvent.VK_UP: return 0xff52;
		case KeyEvent.VK_RIGHT: return 0xff53;
		case KeyEvent.VK_DOWN: return 0xff54;
		case KeyEvent.VK_PAGE_UP: return 0xff55;
		case KeyEvent.VK_PAGE_DOWN: return 0xff56;
		case KeyEvent.VK_END: return 0xff57;
		case KeyEvent.VK_PRINTSCREEN: return 0xff61;
		case KeyEvent.VK_INSERT: return 0xff63;
		case KeyEvent.VK_CONTEXT_MENU: return 0xff67;
		case KeyEvent.VK_NUM_LOCK: return 0xff7f;
		case KeyEvent.VK_SHIFT: return right ? 0xffe2 : 0xffe1;
		case KeyEvent.VK_CONTROL: return right ? 0xffe4 : KeysymControlL;
		case KeyEvent.VK_CAPS_LOCK: return 0xffe5;
		case KeyEvent.VK_META: return right ? 0xffe8 : 0xffe7;
		case KeyEvent.VK_ALT: return right ? 0xffea : KeysymAltL;
		case KeyEvent.VK_WINDOWS: return 0xffeb;
		case KeyEvent.VK_ALT_GRAPH: return 0xfe03;
		case KeyEvent.VK_DELETE: return KeysymDelete;
		}
		int c = e.getKeyChar();
		if (c == KeyEvent.CHAR_UNDEFINED) {
			if ((keyCode >= KeyEvent.VK_A && keyCode <= KeyEvent.VK_Z) || (keyCode >= KeyEvent.VK_0 && keyCode <= KeyEvent.VK_9))
				return Character.toLowerCase(keyCode);
			return 0;
		}
		// With Control held Java gives control characters: 1 for Ctrl-A and so on.
		if (c < 32)
			c += (c == 0 || c > 26) ? 64 : 96;
		return c < 256 ? c : 0x01000000 | c;
	}

	/**
	 * Presses Control, Alt and Delete, then releases them.
	 */
	void writeCtrlAltDel() throws IOException {
		if (viewer.options.viewOnly)
			return;
		writeKeyEvent(KeysymControlL, true);
		writeKeyEvent(KeysymAltL, true);
		writeKeyEvent(KeysymDelete, true);
		writeKeyEvent(KeysymDelete, false);
		writeKeyEvent(KeysymAltL, false);
		writeKeyEvent(KeysymControlL, false);
	}

	/**
	 * Sends text as the remote cut text, in Latin-1 as RFB requires. Nothing is sent in view only.
	 */
	public void writeClientCutText(String text) throws IOException {
		if (viewer.options.viewOnly)
			return;
		byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
		byte[] b = new byte[8 + t.length];
		b[0] = 6;
		PutInt(b, 4, t.length);
		System.arraycopy(t, 0, b, 8, t.length);
		write(b);
	}

	String readServerCutText() throws IOException {
		is.readFully(new byte[3]);
		return readString();
	}

	/**
	 * Reads pixels in the current format as 0xRRGGBB values.
	 */
	void readPixels(int[] dst, int offset, int count) throws IOException {
		byte[] b = new byte[count * bytesPerPixel];
		is.readFully(b);
		ToRGB(b, 0, bytesPerPixel, dst, offset, count);
	}

	int readPixel() throws IOException {
		int[] p = new int[1];
		readPixels(p, 0, 1);
		return p[0];
	}

	/**
	 * Converts pixels of 1 byte (BGR233) or 4 bytes (little-endian 0x00RRGGBB) into 0xRRGGBB.
	 */
	static void ToRGB(byte[] src, int srcOffset, int bytesPerPixel, int[] dst, int dstOffset, int count) {
		for (int i = 0; i < count; i++) {
			int s = srcOffset + i * bytesPerPixel;
			if (bytesPerPixel == 1) {
				int p = src[s] & 0xff;
				dst[dstOffset + i] = ((p & 7) * 255 / 7) << 16 | ((p >> 3 & 7) * 255 / 7) << 8 | (p >> 6 & 3) * 85;
			}
			else {
				dst[dstOffset + i] = (src[s + 2] & 0xff) << 16 | (src[s + 1] & 0xff) << 8 | (src[s] & 0xff);
			}
		}
	}

	private synchronized void write(byte[] b) throws IOException {
		os.write(b);
		os.flush();
	}

	static void PutShort(byte[] b, int offset, int value) {
		b[offset] = (byte) (value >> 8);
		b[offset + 1] = (byte) value;
	}

	static void PutInt(byte[] b, int offset, int value) {
		PutShort(b, offset, value >> 16);
		PutShort(b, offset + 2, value);
	}

	/**
	 * Counts the bytes read from the socket into the RX rate.
	 */
	private static class CountingInputStream extends FilterInputStream {
		private RateCalculator rate;

		CountingInputStream(InputStream in, RateCalculator rate) {
			super(in);
			this.rate = rate;
		}

		public int read() throws IOException {
			int b = super.read();
			if (b >= 0)
				rate.add(1);
			return b;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			int n = super.read(b, off, len);
			if (n > 0)
				rate.add(n);
			return n;
		}
	}

	/**
	 * Counts the bytes written to the socket into the TX rate.
	 */
	private static class CountingOutputStream extends FilterOutputStream {
		private RateCalculator rate;

		CountingOutputStream(OutputStream out, RateCalculator rate) {
			super(out);
			this.rate = rate;
		}

		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			rate.add(len);
		}
	}
}
