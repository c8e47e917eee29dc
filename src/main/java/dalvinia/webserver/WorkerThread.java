/*
 * Serves HTTP/1.0 requests from the sockets WebServer assigns, answering one request per socket.
 * setSocket and closeWorker hand over a socket or a stop signal under the worker's monitor; run
 * waits for one, answers it through handleRequest, closes it and rejoins webServer.threads.
 * handleRequest reads the header and any body, then checks login through the ClientLogger. It
 * sends GET requests to the file cache and POST requests to the first post processor that accepts
 * the variables. Every answer goes out either through respond or as a processor's own status line,
 * and each gets one summary log line.
 */
package dalvinia.webserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Answers one HTTP request on each socket that WebServer hands it, then goes back to the server's
 * idle list. A worker started for one extra connection ends instead when that list is already full.
 */
public class WorkerThread implements Runnable, HttpConstants {
	/**
	 * The source address of the request this thread serves, read by the post processors.
	 */
	static final ThreadLocal<String> SRC_ADDRESS = new ThreadLocal<String>();

	private WebServer webServer;
	private HttpProcessor httpProcessor;
	private Socket socket;
	private boolean running = true;
	/**
	 * srcAddress, requestLine and debugResponse describe the request in progress, and logResponse
	 * reads them.
	 */
	private String srcAddress;
	private String requestLine;
	private boolean debugResponse;

	public WorkerThread(WebServer webServer) {
		this.webServer = webServer;
		httpProcessor = new HttpProcessor(webServer);
	}

	/**
	 * This wakes run, which waits on this object for a socket.
	 */
	public synchronized void setSocket(Socket socket) {
		this.socket = socket;
		notify();
	}

	/**
	 * Closing the socket also ends a request being handled, because its blocking reads then fail.
	 */
	public synchronized void closeWorker() {
		running = false;
		notify();
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// do nothing
		}
	}

	public void run() {
		while (true) {
			Socket s;
			synchronized (this) {
				// wait is called in a loop, so a wakeup with neither a socket nor a stop goes back
				// to waiting. An interrupt ends the worker.
				while (running && socket == null) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (!running) {
					return;
				}
				// The socket is taken under the lock but handled outside it, so setSocket and
				// closeWorker are never blocked by a long request.
				s = socket;
			}
			try {
				handleRequest(s);
			} catch (Exception e) {
				webServer.log(WebServer.LOG_DEST.ALL_FILE, WebServer.LOG_TYPE.WARNING, "Request from " + s.getInetAddress() + " failed: " + e);
			} finally {
				try {
					s.close();
				} catch (IOException e) {
					// do nothing
				}
			}
			synchronized (this) {
				// The socket is cleared before the worker rejoins the idle list. In the other
				// order, clearing it could erase a socket WebServer hands over in between.
				socket = null;
			}
			synchronized (webServer.threads) {
				// When the idle list already holds getWorkerThreadCount() workers, this worker
				// ends instead of growing the list. With a count of 4 and 4 idle workers, a fifth
				// stops here.
				if (webServer.threads.size() >= webServer.getWorkerThreadCount()) {
					return;
				}
				webServer.threads.addElement(this);
			}
		}
	}

	private void handleRequest(Socket s) throws IOException {
		InputStream is = new BufferedInputStream(s.getInputStream());
		PrintStream ps = new PrintStream(s.getOutputStream());
		srcAddress = s.getInetAddress().getHostAddress();
		requestLine = ReadLine(is);
		StringBuffer header = new StringBuffer();
		int contentLength = 0;
		// Header lines are collected up to the first empty line or the end of the stream. A null
		// request line ends the loop at once.
		for (String line = requestLine; line != null && line.length() > 0; line = ReadLine(is)) {
			header.append(line + "\r\n");
			if (line.toLowerCase().startsWith("content-length:")) {
				// The header name is matched in any case, and the last Content-Length wins.
				// "Content-Length: 27" gives 27.
				contentLength = Integer.parseInt(line.substring("content-length:".length()).trim());
			}
		}
		String httpHeader = header.toString();
		StringTokenizer strTok = new StringTokenizer(requestLine == null ? "" : requestLine);
		// A request line with fewer than two tokens, or a missing one, gets 400 Bad Request.
		if (strTok.countTokens() < 2) {
			sendMessage(ps, HTTP_BAD_REQUEST, "Bad request.");
			ps.flush();
			return;
		}
		String method = strTok.nextToken();
		String path = strTok.nextToken();
		// The query string is dropped before decoding, so /index.html?x=1 becomes /index.html.
		if (path.indexOf('?') > -1) {
			path = path.substring(0, path.indexOf('?'));
		}
		path = httpProcessor.decodeText(path);
		// With login security off, every request counts as logged in. Otherwise the ClientLogger
		// decides from the source address and the header.
		boolean loggedIn = !webServer.getLoginSecurity() || webServer.getClientLogger().isClientLoggedIn(srcAddress, httpHeader);
		if (method.equals("GET")) {
			debugResponse = webServer.getDebugHttpGetResponses();
			if (webServer.getDebugHttpGetRequests()) {
				webServer.log(WebServer.LOG_DEST.ALL_FILE, WebServer.LOG_TYPE.DEBUG, "GET from " + srcAddress + "\r\n" + httpHeader);
			}
			if (loggedIn) {
				get(ps, httpHeader, path);
			} else {
				sendPage(ps, HttpProcessor.LOGIN_FILE);
			}
		} else if (method.equals("POST")) {
			debugResponse = webServer.getDebugHTTPPostResponse();
			// This reads contentLength bytes, or fewer if the stream ends first. With no
			// Content-Length the body is empty.
			String body = new String(is.readNBytes(contentLength));
			if (webServer.getDebugHTTPPosts()) {
				webServer.log(WebServer.LOG_DEST.ALL_FILE, WebServer.LOG_TYPE.DEBUG, "POST from " + srcAddress + "\r\n" + httpHeader + "\r\n" + body);
			}
			// POST is passed on even when the client is not logged in, so the login form itself
			// can be posted.
			post(ps, httpHeader, body, loggedIn);
		} else {
			debugResponse = false;
			sendMessage(ps, HTTP_BAD_METHOD, method + " is not supported.");
		}
		ps.flush();
	}

	private void get(PrintStream ps, String httpHeader, String path) throws IOException {
		File root = webServer.getRootDir();
		File file = new File(root, path);
		// The containment check runs before the directory and file tests, so a path leading out of
		// the root gets 403 whether or not the file exists.
		if (!httpProcessor.isInsideDir(root, file)) {
			sendMessage(ps, HTTP_FORBIDDEN, "Access denied.");
			return;
		}
		if (file.isDirectory()) {
			file = new File(file, HttpProcessor.DEFAULT_FILE);
		}
		if (!file.isFile()) {
			sendMessage(ps, HTTP_NOT_FOUND, "File not found.");
			return;
		}
		// Every GET processor sees the request and the resolved file before the file is sent.
		for (HttpGetProcessor httpGetProcessor : webServer.getHttpGetProcessors()) {
			httpGetProcessor.httpGet(httpHeader, file);
		}
		// The content type comes from the file name: .html and .htm give text/html, .jar gives a
		// Java archive, and anything else is sent as octet-stream.
		String contentType = "application/octet-stream";
		if (file.getName().endsWith(".html") || file.getName().endsWith(".htm")) {
			contentType = "text/html";
		} else if (file.getName().endsWith(".jar")) {
			contentType = "application/java-archive";
		}
		respond(ps, HTTP_OK, contentType, getCachedFile(file));
	}

	/**
	 * Posted variables go to the first post processor that takes them. What the processor prints is
	 * the body of the answer, unless it starts with a status line: then it is the whole answer.
	 */
	private void post(PrintStream ps, String httpHeader, String body, boolean loggedIn) throws IOException {
		Hashtable<String, String> variables = new Hashtable<String, String>();
		// Pairs are split on the ampersand. A pair with no equals sign, or with one in first
		// place, is skipped, and a repeated name keeps its last value: a=1&=2&b&a=3 gives only
		// a=3.
		StringTokenizer strTok = new StringTokenizer(body.trim(), "&");
		while (strTok.hasMoreTokens()) {
			String pair = strTok.nextToken();
			int pos = pair.indexOf('=');
			if (pos > 0) {
				variables.put(httpProcessor.decodeText(pair.substring(0, pos)), httpProcessor.decodeText(pair.substring(pos + 1)));
			}
		}
		HttpPostProcessor taker = null;
		for (HttpPostProcessor httpPostProcessor : webServer.getHttpPostProcessorList()) {
			if (httpPostProcessor.isHandledWT(httpHeader, variables)) {
				taker = httpPostProcessor;
				break;
			}
		}
		// A client that is not logged in reaches only the login processor. Anything else it posts,
		// an unhandled post included, gets the login page.
		if (!loggedIn && !(taker instanceof LoginHttpPostProcessor)) {
			sendPage(ps, HttpProcessor.LOGIN_FILE);
		} else if (taker == null) {
			sendPage(ps, HttpProcessor.UNHANDLED_POST_FILE);
		} else {
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			// The address is set before processing, so LoginHttpPostProcessor and the other
			// processors can read this worker's address.
			SRC_ADDRESS.set(srcAddress);
			HttpPostResponse httpPostResponse = taker.processHttpPostWT(httpHeader, variables, new PrintStream(printed, true));
			// The processor's printed output comes first, and its fileContents follow.
			printed.write(httpPostResponse.fileContents.getBytes());
			String answer = printed.toString();
			if (answer.startsWith("HTTP/")) {
				ps.print(answer);
				// The logged status is taken from the first line: a first line of HTTP/1.0 302
				// Found gives 302 Found once trimmed.
				logResponse(answer.substring(answer.indexOf(' ') + 1, answer.indexOf('\n') + 1).trim(), answer);
			} else {
				respond(ps, HTTP_OK, "text/html", printed.toByteArray());
			}
		}
	}

	private void sendPage(PrintStream ps, String page) throws IOException {
		respond(ps, HTTP_OK, "text/html", getCachedFile(new File(webServer.getRootDir(), page)));
	}

	private void sendMessage(PrintStream ps, String status, String message) throws IOException {
		String page = new String(getCachedFile(new File(webServer.getRootDir(), HttpProcessor.MESSAGE_FILE)));
		// The ARG placeholder in the message page is replaced by the message text.
		respond(ps, status, "text/html", httpProcessor.replaceArg(page, "ARG", message).getBytes());
	}

	private void respond(PrintStream ps, String status, String contentType, byte[] contents) {
		// Content-Length counts the bytes of contents exactly as they are written below.
		String responseHeader = "HTTP/1.0 " + status + "\r\nServer: DalviNia\r\nContent-Type: " + contentType
				+ "\r\nContent-Length: " + contents.length + "\r\n\r\n";
		ps.print(responseHeader);
		ps.write(contents, 0, contents.length);
		logResponse(status + " " + contents.length, responseHeader);
	}

	private void logResponse(String result, String response) {
		// One summary line is written per answer, using the request line as received. The full
		// response is logged only when debugging is on for this request's method.
		webServer.log(WebServer.LOG_DEST.ROW_FILE, WebServer.LOG_TYPE.INFO, srcAddress + " \"" + requestLine + "\" " + result);
		if (debugResponse) {
			webServer.log(WebServer.LOG_DEST.ALL_FILE, WebServer.LOG_TYPE.DEBUG, "Response to " + srcAddress + "\r\n" + response);
		}
	}

	/**
	 * Workers share the server's file cache, so it is used by one at a time.
	 */
	private byte[] getCachedFile(File file) throws IOException {
		synchronized (webServer.getFileCache()) {
			return webServer.getFileCache().getFile(file).getFileContents();
		}
	}

	private static String ReadLine(InputStream is) throws IOException {
		// The result is null only when the stream ends before a line starts. A last line without a
		// newline is still returned.
		int c = is.read();
		if (c == -1) {
			return null;
		}
		StringBuffer line = new StringBuffer();
		for (; c != -1 && c != '\n'; c = is.read()) {
			// Every carriage return is dropped, so CRLF and bare LF endings read the same. Each
			// byte becomes one char.
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}
}
