/*
 * Connects a VncViewer to an RFB peer played by the test over a loopback socket. The test drives
 * the handshake by hand, then reads the exact bytes the viewer sends for pointer, key, clipboard
 * and Ctrl-Alt-Del input, including view-only mode. It also checks that a recorded input script
 * plays back the same bytes, and that a recorded session file reads back as the full screen
 * followed by each update. connect must run first in every test, and close waits for the
 * listener's disconnected call.
 */
package dalvinia.mtightvnc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import dalvinia.mtightvnc.sessionplayer.SessionReader;

/**
 * The viewer against a minimal RFB peer in the test: what it puts on the wire and what its
 * recorders write.
 */
class VncViewerPeerTest {

	private ServerSocket serverSocket;
	private Socket peer;
	private DataInputStream in;
	private DataOutputStream out;
	private VncViewer viewer;
	/**
	 * Shared by connect's listener and close, which waits on it after each test.
	 */
	private CountDownLatch disconnected = new CountDownLatch(1);

	/**
	 * Connects a viewer with the given options to the peer: RFB 3.8, no security, a 64x48 desktop
	 * named "peer". The peer then reads SetPixelFormat, SetEncodings and the first update request.
	 */
	private void connect(String... options) throws Exception {
		// Port 0 makes the system pick a free port, which the viewer is then given.
		serverSocket = new ServerSocket(0);
		// Arguments are name-value pairs: HOST and PORT first, then the test's options.
		String[] args = new String[4 + options.length];
		System.arraycopy(new String[] { "HOST", "127.0.0.1", "PORT", "" + serverSocket.getLocalPort() }, 0, args, 0, 4);
		System.arraycopy(options, 0, args, 4, options.length);
		viewer = new VncViewer(args);
		viewer.setVncPanel(new JPanel());
		CountDownLatch connected = new CountDownLatch(1);
		viewer.addConnectListener(new VncViewerListener() {
			public void connected(String host, int port, String desktopName, String password, String[] optionValues) {
				connected.countDown();
			}

			public void disconnected() {
				disconnected.countDown();
			}
		});
		viewer.init();
		viewer.start();
		peer = serverSocket.accept();
		in = new DataInputStream(peer.getInputStream());
		out = new DataOutputStream(peer.getOutputStream());
		// The peer offers RFB 3.8, and the viewer must echo the same 12 bytes.
		out.writeBytes("RFB 003.008\n");
		assertEquals("RFB 003.008\n", new String(read(12)));
		// One security type, None, which the viewer must pick.
		out.write(new byte[] { 1, RfbProtocol.SecurityNone });
		assertEquals(RfbProtocol.SecurityNone, in.readUnsignedByte());
		// SecurityResult 0 means success; the viewer then sends ClientInit with its shared flag.
		out.writeInt(0);
		assertEquals(1, in.readUnsignedByte(), "shared");
		// ServerInit: width 64, height 48, pixel format, a 4-byte name length and the name.
		out.writeShort(64);
		out.writeShort(48);
		out.write(RfbProtocol.PixelFormat(false));
		out.writeInt(4);
		out.writeBytes("peer");
		assertTrue(connected.await(10, TimeUnit.SECONDS));
		// SetPixelFormat is type 0 followed by 19 bytes: 3 padding and 16 of format.
		assertEquals(0, in.readUnsignedByte());
		read(19);
		// SetEncodings is type 2, a padding byte, a 16-bit count and 4 bytes per encoding.
		assertEquals(2, in.readUnsignedByte());
		in.readUnsignedByte();
		read(4 * in.readUnsignedShort());
		// FramebufferUpdateRequest type 3, not incremental, for the whole 64x48 screen.
		assertArrayEquals(new byte[] { 3, 0, 0, 0, 0, 0, 0, 64, 0, 48 }, read(10));
	}

	private byte[] read(int count) throws Exception {
		byte[] b = new byte[count];
		in.readFully(b);
		return b;
	}

	/** Sends a FramebufferUpdate of one Raw rectangle of little-endian 0x00RRGGBB pixels. */
	private void sendRaw(int x, int y, int w, int h, int... rgb) throws Exception {
		// Message type 0, padding, and one rectangle in a 16-bit count.
		out.write(new byte[] { 0, 0, 0, 1 });
		// Packs x, y, w and h as four big-endian 16-bit values: 1,2,2,1 becomes
		// 0x0001000200020001.
		out.writeLong((long) x << 48 | (long) y << 32 | w << 16 | h);
		out.writeInt(RfbProtocol.EncodingRaw);
		for (int p : rgb)
			out.writeInt(Integer.reverseBytes(p));
	}

	@AfterEach
	void close() throws Exception {
		viewer.disconnect();
		assertTrue(disconnected.await(10, TimeUnit.SECONDS), "disconnected() once the session ends");
		peer.close();
		serverSocket.close();
	}

	@Test
	void pointerKeysCutTextAndCtrlAltDelOnTheWire() throws Exception {
		// Options swap buttons 2 and 3.
		connect("Mouse buttons 2 and 3", "Reversed");
		viewer.rfb.writePointerEvent(new MouseEvent(viewer, MouseEvent.MOUSE_PRESSED, 0,
				InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK, 10, 20, 1, false));
		// PointerEvent type 5: button 1 (mask 1) plus button 3 (mask 4) becomes mask 1|2 = 3 after
		// the swap, at 10,20.
		assertArrayEquals(new byte[] { 5, 3, 0, 10, 0, 20 }, read(6), "left and right, reversed to 2");
		viewer.rfb.writePointerEvent(new MouseWheelEvent(viewer, MouseEvent.MOUSE_WHEEL, 0, 0, 500, 30, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
		// One wheel step down is a press of button 5 (mask 16) followed by a release. x = 500 is
		// clamped to 63, the last column of the 64-wide screen.
		assertArrayEquals(new byte[] { 5, 16, 0, 63, 0, 30, 5, 0, 0, 63, 0, 30 }, read(12), "wheel down, x clamped");

		viewer.rfb.writeKeyEvent(new KeyEvent(viewer, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_C, (char) 3));
		// KeyEvent type 4, down flag, 2 padding bytes and a 32-bit keysym. Ctrl-C arrives as char
		// 3, yet the keysym sent is 'c'.
		assertArrayEquals(new byte[] { 4, 1, 0, 0, 0, 0, 0, 'c' }, read(8), "Ctrl-C sends c");
		viewer.rfb.writeKeyEvent(new KeyEvent(viewer, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_C, 'c'));
		assertArrayEquals(new byte[] { 4, 0, 0, 0, 0, 0, 0, 'c' }, read(8));
		viewer.rfb.writeKeyEvent(new KeyEvent(viewer, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED));
		// F1 has no char and goes out as its X keysym 0xffbe.
		assertArrayEquals(new byte[] { 4, 1, 0, 0, 0, 0, (byte) 0xff, (byte) 0xbe }, read(8));
		viewer.rfb.writeCtrlAltDel();
		// Control, Alt and Delete keysyms are pressed in order, then released in reverse.
		int[] keysyms = { 0xffe3, 0xffe9, 0xffff, 0xffff, 0xffe9, 0xffe3 };
		for (int i = 0; i < 6; i++) {
			assertEquals(4, in.readUnsignedByte());
			assertEquals(i < 3 ? 1 : 0, in.readUnsignedByte());
			in.readUnsignedShort();
			assertEquals(keysyms[i], in.readInt());
		}

		viewer.setCutText("caf\u00e9");
		// ClientCutText type 6, 3 padding bytes, length 4, text in Latin-1: é is the single byte
		// 0xe9.
		assertArrayEquals(new byte[] { 6, 0, 0, 0, 0, 0, 0, 4, 'c', 'a', 'f', (byte) 0xe9 }, read(12));
		// ServerCutText type 3, 3 padding bytes, length 6.
		out.write(new byte[] { 3, 0, 0, 0, 0, 0, 0, 6 });
		out.writeBytes("remote");
		// The viewer reads the peer's messages on its own thread, so the test polls for up to 5 s.
		for (int i = 0; i < 100 && !viewer.remoteCutText.equals("remote"); i++)
			Thread.sleep(50);
		assertEquals("remote", viewer.remoteCutText);
	}

	@Test
	void viewOnlySendsNoInput() throws Exception {
		connect("View only", "Yes");
		viewer.rfb.writePointerEvent(new MouseEvent(viewer, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 1, 1, 1, false));
		viewer.rfb.writeKeyEvent(new KeyEvent(viewer, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
		viewer.rfb.writeCtrlAltDel();
		viewer.setCutText("x");
		viewer.rfb.refresh();
		// None of the input or clipboard calls puts bytes on the wire; the first thing read is the
		// refresh's full-screen request.
		assertArrayEquals(new byte[] { 3, 0, 0, 0, 0, 0, 0, 64, 0, 48 }, read(10), "only the refresh arrives");
	}

	@Test
	void recordedScriptPlaysBack() throws Exception {
		connect();
		File script = File.createTempFile("script", ".txt");
		// Events go through the canvas handlers, so they are both sent live and written to the
		// script.
		viewer.startScriptRecording(script);
		viewer.vc.mouseMoved(new MouseEvent(viewer.vc, MouseEvent.MOUSE_MOVED, 0, 0, 7, 8, 0, false));
		viewer.vc.mousePressed(new MouseEvent(viewer.vc, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 7, 8, 1, false));
		viewer.vc.keyPressed(new KeyEvent(viewer.vc, KeyEvent.KEY_PRESSED, 0, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_A, 'A'));
		viewer.stopScriptRecording();
		byte[] live = read(20);
		// A move to 7,8 with no buttons, a press of button 1 there, and key down for 'A'; Shift
		// itself is not sent.
		assertArrayEquals(new byte[] { 5, 0, 0, 7, 0, 8, 5, 1, 0, 7, 0, 8, 4, 1, 0, 0, 0, 0, 0, 'A' }, live);

		MouseKeyPlayer player = new MouseKeyPlayer(viewer);
		player.setScriptFile(script);
		// run() plays the script on this thread, so the bytes are waiting when read.
		player.run();
		assertArrayEquals(live, read(20), "the script plays back what was sent live");
		// On Linux, /proc/self/fd lists this process's open file descriptors; none may still point
		// at the script.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(script.getPath().equals(fd.getCanonicalPath()), "the script is closed after playing");
		}
		script.delete();
	}

	@Test
	void recordedSessionReadsBack() throws Exception {
		connect();
		// Puts 0x112233 and 0x445566 at 1,2 and 2,2 before recording starts.
		sendRaw(1, 2, 2, 1, 0x112233, 0x445566);
		assertEquals(3, in.readUnsignedByte(), "next update request");
		// The 9 bytes after the type of the incremental update request.
		read(9);
		File session = File.createTempFile("session", ".fbs");
		viewer.startSessionRecording(session);
		sendRaw(0, 47, 1, 1, 0xabcdef);
		// A FramebufferUpdate with one CopyRect (encoding 1): a 2x1 block at 5,6 copied from
		// source 1,2.
		out.write(new byte[] { 0, 0, 0, 1, 0, 5, 0, 6, 0, 2, 0, 1, 0, 0, 0, 1, 0, 1, 0, 2 });
		// The viewer's update request after each of the two updates, 10 bytes each.
		read(20);
		viewer.stopSessionRecording();

		SessionReader reader = new SessionReader();
		reader.open(session);
		reader.readHeader();
		assertEquals("peer", reader.getDesktopName());
		assertEquals(64, reader.getFrameBufferWidth());
		assertEquals(48, reader.getFrameBufferHeight());
		assertArrayEquals(RfbProtocol.PixelFormat(false), reader.getFBSServerInitMessage());
		reader.readElement();
		byte[] b = reader.getReadBuffer();
		// Recording starts with the whole 64x48 screen at 4 bytes a pixel, after 16 bytes of
		// header.
		assertEquals(16 + 64 * 48 * 4, reader.getLen(), "the whole screen first");
		// Pixel x,y is at 16 + (y*64 + x)*4, low byte first: 0x112233 at 1,2 has blue 0x33 at the
		// first offset.
		assertEquals(0x33, b[16 + (2 * 64 + 1) * 4], "pixel 1,2 blue byte");
		assertEquals(0x55, b[16 + (2 * 64 + 2) * 4 + 1], "pixel 2,2 green byte");
		reader.readElement();
		// The Raw update recorded as received: one rectangle at 0,47 of 1x1, encoding 0, pixel ef
		// cd ab 00.
		assertArrayEquals(new byte[] { 0, 0, 0, 1, 0, 0, 0, 47, 0, 1, 0, 1, 0, 0, 0, 0, (byte) 0xef, (byte) 0xcd, (byte) 0xab, 0 },
				SessionReader.GetBytes(reader.getReadBuffer(), 0, reader.getLen()));
		reader.readElement();
		assertArrayEquals(new byte[] { 0, 0, 0, 1, 0, 5, 0, 6, 0, 2, 0, 1, 0, 0, 0, 1, 0, 1, 0, 2 },
				SessionReader.GetBytes(reader.getReadBuffer(), 0, reader.getLen()), "CopyRect");
		// The copy moves 2,2 to 6,6, so index 6*64+6 holds 0x445566.
		assertEquals(0x445566, viewer.vc.pixels[6 * 64 + 6], "copied on screen too");
		reader.close();
		session.delete();
	}
}
