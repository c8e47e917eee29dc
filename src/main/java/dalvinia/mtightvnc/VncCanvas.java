/*
 * Reads server messages on the session thread into `pixels`, which is the storage of `image`
 * itself, and repaints the changed areas, while the event thread paints `image` and forwards mouse
 * and keys through `rfb`. `processServerMessages` sends the pixel format, the encodings and a full
 * screen request, then loops: each FramebufferUpdate is decoded rectangle by rectangle (Raw,
 * CopyRect, Hextile, Zlib, Tight, cursor shapes) and answered by the next update request. Decoded
 * rectangles also go to the session recorder, and sent input to the script recorder, whenever the
 * viewer has one. The zlib streams keep their state across rectangles, so rectangles must be
 * decoded in the order they arrive.
 */
package dalvinia.mtightvnc;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

/**
 * The remote desktop: it reads the server's messages into its framebuffer image, draws the image
 * and the remote cursor shape, and sends the mouse and keys it gets to the server.
 */
class VncCanvas extends JComponent implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {

	private VncViewer viewer;
	private RfbProtocol rfb;
	private DataInputStream is;
	int framebufferWidth, framebufferHeight;
	BufferedImage image;
	/** The image's pixels, 0xRRGGBB, row after row. */
	int[] pixels;

	/**
	 * When false, the pointer is still tracked for drawing the remote cursor but no mouse or key
	 * event is recorded or sent.
	 */
	volatile boolean inputEnabled;
	/** Set when the restricted colours option changed; the next update request sends the format. */
	volatile boolean formatChangePending;

	/**
	 * Null when no shape has come or the last shape was empty; paintComponent then draws no
	 * cursor.
	 */
	private BufferedImage cursorImage;
	private int cursorHotX, cursorHotY;
	/**
	 * -1 means the pointer is outside the canvas, which stops paintComponent drawing the cursor.
	 */
	private int pointerX = -1, pointerY = -1;
	private static final Cursor BlankCursor = Toolkit.getDefaultToolkit().createCustomCursor(
			new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), new Point(0, 0), "blank");

	/**
	 * Used only by the Zlib encoding; it lives for the whole connection, as the server's
	 * compressor does.
	 */
	private ZStream zlibStream = new ZStream();
	/**
	 * The four Tight streams; a stream is replaced by a fresh one when the server's control byte
	 * asks for a reset.
	 */
	private ZStream[] tightStreams = { new ZStream(), new ZStream(), new ZStream(), new ZStream() };

	/**
	 * Takes the size from `rfb`, so ServerInit must have been read before the canvas is built.
	 */
	VncCanvas(VncViewer viewer, RfbProtocol rfb) {
		this.viewer = viewer;
		this.rfb = rfb;
		is = rfb.is;
		framebufferWidth = rfb.framebufferWidth;
		framebufferHeight = rfb.framebufferHeight;
		image = new BufferedImage(framebufferWidth, framebufferHeight, BufferedImage.TYPE_INT_RGB);
		// The decoders write this array, and those writes are what `image` shows, with no copy
		// step.
		pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		setPreferredSize(new Dimension(framebufferWidth, framebufferHeight));
		setFocusable(true);
		// Without this, Tab would move the focus instead of reaching keyPressed and being sent.
		setFocusTraversalKeysEnabled(false);
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);
		addKeyListener(this);
		updateCursor();
	}

	/**
	 * Hides the local cursor while the remote cursor shape is drawn in its place.
	 */
	void updateCursor() {
		OptionsPanel options = viewer.options;
		setCursor(options.requestCursorUpdates && !options.ignoreCursorUpdates ? BlankCursor : Cursor.getDefaultCursor());
		repaint();
	}

	protected void paintComponent(Graphics g) {
		g.drawImage(image, 0, 0, null);
		OptionsPanel options = viewer.options;
		// Copied once because the session thread can replace `cursorImage` between the null check
		// and the drawing.
		BufferedImage cursor = cursorImage;
		if (cursor != null && pointerX >= 0 && options.requestCursorUpdates && !options.ignoreCursorUpdates) {
			int scale = options.scaleCursor;
			// Hotspot and size scale together, so the hotspot stays under the pointer: scale 150,
			// hotspot 4,4 and a 16x16 shape draw a 24x24 shape at pointerX - 6, pointerY - 6.
			g.drawImage(cursor, pointerX - cursorHotX * scale / 100, pointerY - cursorHotY * scale / 100,
					cursor.getWidth() * scale / 100, cursor.getHeight() * scale / 100, null);
		}
	}

	/**
	 * Sets the pixel format and encodings, asks for the whole screen and then reads server messages
	 * until the connection ends.
	 */
	void processServerMessages() throws IOException {
		// The format comes first because `bytesPerPixel`, which every decoder reads, is set by it.
		rfb.writeSetPixelFormat(viewer.options.restrictedColors);
		rfb.writeSetEncodings(viewer.options);
		rfb.refresh();
		while (true) {
			int type = is.readUnsignedByte();
			switch (type) {
			case RfbProtocol.FramebufferUpdate:
				readFramebufferUpdate();
				// The format is changed only between updates, when no rectangle is half read, so
				// no rectangle is decoded with the wrong `bytesPerPixel`; the whole screen is then
				// asked for, otherwise only changes.
				if (formatChangePending) {
					formatChangePending = false;
					rfb.writeSetPixelFormat(viewer.options.restrictedColors);
					rfb.refresh();
				}
				else {
					rfb.writeFramebufferUpdateRequest(0, 0, framebufferWidth, framebufferHeight, true);
				}
				break;
			case RfbProtocol.SetColourMapEntries:
				// Padding and first colour; the entries, 6 bytes each, are read only to keep the
				// stream in step, as both formats asked for are true colour.
				is.readUnsignedByte();
				is.readUnsignedShort();
				is.readFully(new byte[is.readUnsignedShort() * 6]);
				break;
			case RfbProtocol.Bell:
				Toolkit.getDefaultToolkit().beep();
				break;
			case RfbProtocol.ServerCutText:
				viewer.serverCutText(rfb.readServerCutText());
				break;
			default:
				// An unknown message has no known length, so the rest of the stream cannot be
				// read.
				throw new IOException("Unknown server message type " + type);
			}
		}
	}

	private void readFramebufferUpdate() throws IOException {
		// Padding byte.
		is.readUnsignedByte();
		int count = is.readUnsignedShort();
		for (int i = 0; i < count; i++) {
			int x = is.readUnsignedShort();
			int y = is.readUnsignedShort();
			int w = is.readUnsignedShort();
			int h = is.readUnsignedShort();
			int encoding = is.readInt();
			SessionRecorder recorder = viewer.sessionRecorder;
			switch (encoding) {
			case RfbProtocol.EncodingRaw:
				for (int row = y; row < y + h; row++)
					rfb.readPixels(pixels, row * framebufferWidth + x, w);
				break;
			case RfbProtocol.EncodingCopyRect:
				int srcX = is.readUnsignedShort();
				int srcY = is.readUnsignedShort();
				copyRect(srcX, srcY, x, y, w, h);
				if (recorder != null)
					recorder.copyRect(srcX, srcY, x, y, w, h);
				repaint(x, y, w, h);
				// Skips the common recording and repaint: a CopyRect is recorded as a CopyRect and
				// already repainted.
				continue;
			case RfbProtocol.EncodingHextile:
				readHextile(x, y, w, h);
				break;
			case RfbProtocol.EncodingZlib:
				// A 4 byte length and zlib data that inflates to exactly w * h pixels in the
				// current format.
				byte[] raw = new byte[w * h * rfb.bytesPerPixel];
				zlibStream.inflate(readBytes(is.readInt()), raw);
				for (int row = 0; row < h; row++)
					RfbProtocol.ToRGB(raw, row * w * rfb.bytesPerPixel, rfb.bytesPerPixel, pixels, (y + row) * framebufferWidth + x, w);
				break;
			case RfbProtocol.EncodingTight:
				readTight(x, y, w, h);
				break;
			case RfbProtocol.EncodingXCursor:
			case RfbProtocol.EncodingRichCursor:
				readCursorShape(encoding, x, y, w, h);
				// The rectangle holds the cursor hotspot and size, not a screen area, so nothing
				// is recorded or repainted here.
				continue;
			case RfbProtocol.EncodingLastRect:
				// Ends the update before its stated rectangle count is reached.
				return;
			default:
				throw new IOException("Unsupported encoding " + encoding);
			}
			if (recorder != null)
				recorder.rectangle(x, y, w, h);
			repaint(x, y, w, h);
		}
	}

	private byte[] readBytes(int length) throws IOException {
		byte[] b = new byte[length];
		is.readFully(b);
		return b;
	}

	private void fill(int x, int y, int w, int h, int color) {
		for (int row = y; row < y + h; row++) {
			int start = row * framebufferWidth + x;
			java.util.Arrays.fill(pixels, start, start + w, color);
		}
	}

	private void copyRect(int srcX, int srcY, int x, int y, int w, int h) {
		// With the source above the destination the rows overlap from below: copying top down from
		// srcY 10 to y 12 would overwrite row 12 before it is read as the source of row 14, so
		// rows are copied bottom up. arraycopy handles overlap within a row.
		if (srcY < y) {
			for (int row = h - 1; row >= 0; row--)
				System.arraycopy(pixels, (srcY + row) * framebufferWidth + srcX, pixels, (y + row) * framebufferWidth + x, w);
		}
		else {
			for (int row = 0; row < h; row++)
				System.arraycopy(pixels, (srcY + row) * framebufferWidth + srcX, pixels, (y + row) * framebufferWidth + x, w);
		}
	}

	/**
	 * Hextile: 16x16 tiles, each raw or a background with subrectangles.
	 */
	private void readHextile(int x, int y, int w, int h) throws IOException {
		// Both colours carry over from tile to tile within the rectangle when a tile does not send
		// them.
		int background = 0, foreground = 0;
		for (int ty = y; ty < y + h; ty += 16) {
			// Edge tiles are smaller: a 40 pixel wide rectangle has tiles of 16, 16 and 8 columns.
			int th = Math.min(16, y + h - ty);
			for (int tx = x; tx < x + w; tx += 16) {
				int tw = Math.min(16, x + w - tx);
				int subencoding = is.readUnsignedByte();
				// A raw tile ignores the other subencoding bits.
				if ((subencoding & 1) != 0) {
					for (int row = ty; row < ty + th; row++)
						rfb.readPixels(pixels, row * framebufferWidth + tx, tw);
					continue;
				}
				if ((subencoding & 2) != 0)
					background = rfb.readPixel();
				// The background is filled first; subrectangles are drawn over it.
				fill(tx, ty, tw, th, background);
				if ((subencoding & 4) != 0)
					foreground = rfb.readPixel();
				if ((subencoding & 8) == 0)
					continue;
				int subrects = is.readUnsignedByte();
				for (int i = 0; i < subrects; i++) {
					int color = (subencoding & 16) != 0 ? rfb.readPixel() : foreground;
					int xy = is.readUnsignedByte();
					int wh = is.readUnsignedByte();
					// x and y are in the high and low nibbles of xy, width-1 and height-1 in those
					// of wh: xy 0x23, wh 0x10 fill 2 by 1 pixels at tx + 2, ty + 3.
					fill(tx + (xy >> 4), ty + (xy & 15), (wh >> 4) + 1, (wh & 15) + 1, color);
				}
			}
		}
	}

	/**
	 * Tight: fill, JPEG, or basic compression with the copy, palette or gradient filter over four
	 * zlib streams. Pixels are 3 bytes R, G, B in the 32 bit format.
	 */
	private void readTight(int x, int y, int w, int h) throws IOException {
		int control = is.readUnsignedByte();
		// The low four bits of the control byte reset streams 0 to 3.
		for (int stream = 0; stream < 4; stream++) {
			if ((control & (1 << stream)) != 0)
				tightStreams[stream] = new ZStream();
		}
		// In the 32 bit format Tight sends 3 bytes per pixel, not 4.
		int pixelSize = rfb.bytesPerPixel == 4 ? 3 : 1;
		// 8 is a fill, 9 JPEG, 0 to 7 basic compression where bit 6 means a filter byte follows
		// and bits 4 and 5 pick the stream.
		int type = control >> 4;
		if (type == 8) {
			fill(x, y, w, h, tightPixel(readBytes(pixelSize), 0, pixelSize));
			return;
		}
		if (type == 9) {
			BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(readBytes(readCompactLength())));
			if (jpeg == null)
				throw new IOException("Tight JPEG data could not be read");
			// Writes straight into place with `framebufferWidth` as the scan width; the loop below
			// clears the alpha byte that getRGB adds, keeping pixels 0xRRGGBB.
			jpeg.getRGB(0, 0, w, h, pixels, y * framebufferWidth + x, framebufferWidth);
			for (int row = y; row < y + h; row++) {
				for (int p = row * framebufferWidth + x; p < row * framebufferWidth + x + w; p++)
					pixels[p] &= 0xffffff;
			}
			return;
		}
		if (type > 9)
			throw new IOException("Bad Tight compression control " + control);
		int filter = (control & 0x40) != 0 ? is.readUnsignedByte() : 0;
		int[] palette = null;
		int dataSize = w * h * pixelSize;
		if (filter == 1) {
			// 1 to 256 colours; with 2, each pixel is one bit and rows are padded to whole bytes:
			// w 10, h 3 gives 2 bytes per row, 6 in all.
			palette = new int[is.readUnsignedByte() + 1];
			byte[] p = readBytes(palette.length * pixelSize);
			for (int i = 0; i < palette.length; i++)
				palette[i] = tightPixel(p, i * pixelSize, pixelSize);
			dataSize = palette.length == 2 ? (w + 7) / 8 * h : w * h;
		}
		else if (filter == 2 && pixelSize != 3) {
			throw new IOException("Tight gradient filter needs 24 bit pixels");
		}
		else if (filter > 2) {
			throw new IOException("Bad Tight filter " + filter);
		}
		byte[] data;
		// Data under 12 bytes is sent plain, with no length and without touching any zlib stream.
		if (dataSize < 12) {
			data = readBytes(dataSize);
		}
		else {
			data = new byte[dataSize];
			tightStreams[(control >> 4) & 3].inflate(readBytes(readCompactLength()), data);
		}

		if (palette != null && palette.length == 2) {
			int rowBytes = (w + 7) / 8;
			for (int row = 0; row < h; row++) {
				for (int col = 0; col < w; col++) {
					// The leftmost pixel is the byte's highest bit.
					int bit = (data[row * rowBytes + col / 8] >> (7 - col % 8)) & 1;
					pixels[(y + row) * framebufferWidth + x + col] = palette[bit];
				}
			}
		}
		else if (palette != null) {
			for (int row = 0; row < h; row++) {
				for (int col = 0; col < w; col++)
					pixels[(y + row) * framebufferWidth + x + col] = palette[data[row * w + col] & 0xff];
			}
		}
		else if (filter == 2) {
			// Each component was sent as its difference from left + above - above-left, clamped.
			for (int row = 0; row < h; row++) {
				for (int col = 0; col < w; col++) {
					int d = (row * w + col) * 3;
					for (int c = 0; c < 3; c++) {
						int left = col > 0 ? data[d - 3 + c] & 0xff : 0;
						int above = row > 0 ? data[d - w * 3 + c] & 0xff : 0;
						int aboveLeft = col > 0 && row > 0 ? data[d - w * 3 - 3 + c] & 0xff : 0;
						int predicted = Math.max(0, Math.min(255, left + above - aboveLeft));
						// Byte addition wraps modulo 256; the sum is stored back so the following
						// pixels predict from decoded values. Left 100, above 120, above-left 110
						// predict 110, and a received 5 gives 115.
						data[d + c] = (byte) (data[d + c] + predicted);
					}
					pixels[(y + row) * framebufferWidth + x + col] = tightPixel(data, d, 3);
				}
			}
		}
		else {
			for (int row = 0; row < h; row++) {
				for (int col = 0; col < w; col++)
					pixels[(y + row) * framebufferWidth + x + col] = tightPixel(data, (row * w + col) * pixelSize, pixelSize);
			}
		}
	}

	/**
	 * 3 bytes are R, G, B; 1 byte is converted as BGR233.
	 */
	private int tightPixel(byte[] b, int offset, int pixelSize) {
		if (pixelSize == 3)
			return (b[offset] & 0xff) << 16 | (b[offset + 1] & 0xff) << 8 | (b[offset + 2] & 0xff);
		int[] p = new int[1];
		RfbProtocol.ToRGB(b, offset, 1, p, 0, 1);
		return p[0];
	}

	/**
	 * Up to three bytes, 7 bits each, low bits first; the third byte gives all 8 bits. 0x90 0x4E
	 * gives 16 + 78 * 128 = 10000.
	 */
	private int readCompactLength() throws IOException {
		int length = 0;
		for (int shift = 0; shift < 21; shift += 7) {
			int b = is.readUnsignedByte();
			length |= (shift == 14 ? b : b & 0x7f) << shift;
			if ((b & 0x80) == 0 || shift == 14)
				break;
		}
		return length;
	}

	/**
	 * Cursor shape updates: the hotspot is at x, y. XCursor sends two colours and a bitmap,
	 * RichCursor pixels; both then a transparency mask.
	 */
	private void readCursorShape(int encoding, int hotX, int hotY, int w, int h) throws IOException {
		// Bitmap and mask rows are padded to whole bytes.
		int maskBytes = (w + 7) / 8 * h;
		int[] rgb = new int[w * h];
		if (encoding == RfbProtocol.EncodingXCursor) {
			// An empty shape sends no colours or bitmap and leaves `cursorImage` null.
			if (w * h > 0) {
				byte[] colors = readBytes(6);
				byte[] bitmap = readBytes(maskBytes);
				for (int i = 0; i < rgb.length; i++) {
					int bit = (bitmap[(i / w) * ((w + 7) / 8) + (i % w) / 8] >> (7 - i % w % 8)) & 1;
					// Bit 1 takes the first colour, bit 0 the second.
					rgb[i] = tightPixel(colors, bit == 1 ? 0 : 3, 3);
				}
			}
		}
		else {
			rfb.readPixels(rgb, 0, w * h);
		}
		byte[] mask = readBytes(w * h > 0 ? maskBytes : 0);
		BufferedImage shape = null;
		if (w * h > 0) {
			shape = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			for (int i = 0; i < rgb.length; i++) {
				int bit = (mask[(i / w) * ((w + 7) / 8) + (i % w) / 8] >> (7 - i % w % 8)) & 1;
				// Mask bit 1 is opaque, bit 0 fully transparent.
				shape.setRGB(i % w, i / w, bit == 1 ? 0xff000000 | rgb[i] : 0);
			}
		}
		cursorHotX = hotX;
		cursorHotY = hotY;
		cursorImage = shape;
		repaint();
	}

	private void trackPointer(MouseEvent e) {
		pointerX = e.getX();
		pointerY = e.getY();
		if (cursorImage != null)
			repaint();
	}

	private void pointerEvent(MouseEvent e) {
		trackPointer(e);
		if (!inputEnabled)
			return;
		ScriptRecorder recorder = viewer.scriptRecorder;
		if (recorder != null && !(e instanceof MouseWheelEvent))
			recorder.record(e);
		try {
			rfb.writePointerEvent(e);
		}
		catch (IOException ex) {
			// The session thread reports the broken connection.
		}
	}

	private void keyEvent(KeyEvent e) {
		// Consumed even when input is off.
		e.consume();
		if (!inputEnabled)
			return;
		ScriptRecorder recorder = viewer.scriptRecorder;
		if (recorder != null)
			recorder.record(e);
		try {
			rfb.writeKeyEvent(e);
		}
		catch (IOException ex) {
			// The session thread reports the broken connection.
		}
	}

	public void mousePressed(MouseEvent e) {
		// Clicking gives the canvas the keyboard focus, so the keys that follow are sent.
		requestFocusInWindow();
		pointerEvent(e);
	}

	public void mouseReleased(MouseEvent e) {
		pointerEvent(e);
	}

	public void mouseMoved(MouseEvent e) {
		pointerEvent(e);
	}

	public void mouseDragged(MouseEvent e) {
		pointerEvent(e);
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
		pointerEvent(e);
	}

	public void mouseEntered(MouseEvent e) {
		viewer.buttonPanel.desktopEntered();
	}

	public void mouseExited(MouseEvent e) {
		// Stops the remote cursor being drawn while the pointer is away.
		pointerX = -1;
		repaint();
		viewer.buttonPanel.desktopExited();
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void keyPressed(KeyEvent e) {
		keyEvent(e);
	}

	public void keyReleased(KeyEvent e) {
		keyEvent(e);
	}

	public void keyTyped(KeyEvent e) {
		// Typed events are never sent; press and release carry the keysyms.
		e.consume();
	}

	/**
	 * A zlib stream that lasts over many rectangles. Input the inflater has not used yet is kept for
	 * the next rectangle.
	 */
	private static class ZStream {
		private Inflater inflater = new Inflater();
		private byte[] pending = new byte[0];

		void inflate(byte[] input, byte[] out) throws IOException {
			byte[] all = new byte[pending.length + input.length];
			System.arraycopy(pending, 0, all, 0, pending.length);
			System.arraycopy(input, 0, all, pending.length, input.length);
			// Bytes left over from the last call come first, as they precede the new input in the
			// stream.
			inflater.setInput(all);
			try {
				int done = 0;
				while (done < out.length) {
					int n = inflater.inflate(out, done, out.length - done);
					// No output while more input, a finished stream or a dictionary is needed
					// means the data ran out before `out` was full.
					if (n == 0 && (inflater.needsInput() || inflater.finished() || inflater.needsDictionary()))
						throw new IOException("Compressed data ended early");
					done += n;
				}
			}
			catch (DataFormatException e) {
				throw new IOException("Bad compressed data: " + e.getMessage());
			}
			// Input the inflater did not use belongs to the next rectangle and is kept for it.
			pending = new byte[inflater.getRemaining()];
			System.arraycopy(all, all.length - pending.length, pending, 0, pending.length);
		}
	}
}
