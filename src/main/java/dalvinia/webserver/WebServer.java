/*
 * Core of a multi-threaded HTTP server. It holds the settings, the registered GET and POST
 * processors, the valid client list, a file cache and four loggers, and it passes itself to every
 * WorkerThread, ClientLogger and FileCache it creates. The setters must be called before
 * runServer, because runServer logs immediately and starts its workers from the current values.
 * runServer accepts connections until webServerRunning is cleared, handing each socket to the
 * first idle worker in the shared threads vector, or to a new extra worker when that vector is
 * empty. shutdown closes the listening socket, closes the pooled workers and exits the JVM.
 */
package dalvinia.webserver;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import dalvinia.lib.io.FileLogger;

public class WebServer implements HttpConstants {
	public static enum LOG_DEST {STDOUT, ROW_FILE, ACCESS_FILE, ALL_FILE};
	public static enum LOG_TYPE {INFO, DEBUG, WARNING, ERROR};
	
	
	/**
	 * Vectors created with (0, 1) start empty and grow by one element at a time.
	 */
	Vector<Client> validUserList = new Vector<Client>(0, 1); 
	Vector<HttpPostProcessor> httpPostProcessorList = new Vector<HttpPostProcessor>(0, 1);
	Vector<HttpGetProcessor> httpGetProcessors = new Vector<HttpGetProcessor>(0, 1);
	ClientLogger clientLogger;
	WebServerUserOutputInterface stdOutLogger;
	/**
	 * Pool of idle workers, shared between the accept loop and shutdown and locked while a worker
	 * is taken from it.
	 */
	Vector<WorkerThread> threads = new Vector<WorkerThread>();
	File root;
	boolean loginSecurity;
	int clientTimeoutSeconds = 0;
	boolean webServerRunning;
	/**
	 * Read only when runServer starts, so setWorkerThreadCount has no effect on a server that is
	 * already running.
	 */
	int workers = 5;
	boolean debugHTTPGetRequests = true;
	boolean debugHTTPGetResponses = false;
	boolean debugHTTPPosts = false;
	boolean debugHTTPPostResponse = false;
	FileCache	fileCache;
	int 		port;
	private FileLogger rowFileLogger;	
	private FileLogger accessFileLogger; 
	private FileLogger allFileLogger;
	ServerSocket ss;
	
	public WebServer() {
		// The login POST processor is registered first, so it heads the list ahead of any
		// processor added later.
		addHttpPostProcessor(new LoginHttpPostProcessor(this));
		root = new File(System.getProperty("file.separator")); // default server root is /
		fileCache = new FileCache(this, 1048576L);
		clientLogger = new ClientLogger(this);
	}

	/**
	 * Use to transparently set the contents of a file in the cache used by the web server.  
	 * The new contents are returned to the browser upon the next GET request for the file.
	 * @param file
	 * @param contents
	 * @throws IOException
	 */
	public void setFileContentsInCache(File file, byte[] contents) throws IOException {
		fileCache.setFile(file, contents);
	}
	
	/**
	 * The path string is wrapped in a File because the cache is looked up by File, matching
	 * setFileContentsInCache.
	 */
	public byte[] getFileFromCache(String file) throws IOException {
		File f = new File(file);
		return fileCache.getFile(f).getFileContents();
	}
	
	/**
	 * Runs and starts a web server on the specified port.
	 * This ServerSocket is accessed for all new connections.
	 * This function doesn't exit when the Web Server is running.
	 * @param port the port for the web server to listen on
	 * @throws IOException 
	 */
	public void runServer(int port) throws IOException {
		log(LOG_DEST.STDOUT, LOG_TYPE.INFO, "Starting webserver on port " + port);
		this.port = port;
		webServerRunning = true;
		
		clientLogger.start();
		// Each pooled worker runs on its own named thread before the socket opens, so connections
		// always find workers ready.
		for (int i = 0; i < workers; ++i) {
			WorkerThread w = new WorkerThread(this);
			new Thread(w, "Worker #" + i).start();
			threads.addElement(w);
		}

		ss = new ServerSocket(port);
		while (webServerRunning) {
			Socket s = ss.accept();
			WorkerThread w = null;
			// pull out current thread to process this request and remove it from threads queue
			synchronized (threads) {
				
				// With no idle worker, a one-off worker gets the socket directly; it is not added
				// to the pool here.
				if (threads.isEmpty()) {
					WorkerThread ws = new WorkerThread(this);
					ws.setSocket(s);
					new Thread(ws, "additional worker").start();					
				} else {
					// The oldest idle worker is taken from the front of the pool and removed
					// before it is given the socket, so no two connections share it.
					w = threads.elementAt(0);
					threads.removeElementAt(0);
					w.setSocket(s);
				}
			}
		}
	}

	public void shutdown() {
		log(LOG_DEST.STDOUT, LOG_TYPE.INFO, "Shutting down WebServer");
		try {
			try {
				// Closing the socket makes a blocked accept throw, which ends the accept loop in
				// runServer.
				ss.close();
			} catch (Exception e) {
				// do nothing
			}
			webServerRunning = false;
			// The size is captured first because each pass removes element 0; for example, a pool
			// of 5 gets five passes, each closing the current head.
			int threadCount = threads.size();
			for (int i = 0; i < threadCount; ++i) {
				WorkerThread w = threads.elementAt(0);
				if (w != null) {
					w.closeWorker();
				}
				threads.removeElementAt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		log(LOG_DEST.STDOUT, LOG_TYPE.INFO, "WebServer shutdown.");
		// Exiting here means shutdown never returns to its caller.
		System.exit(0);
	}
	
	/**
	 * Logs a message to a destination with a certain log type.
	 * @param logDest LOG_DEST enum of destination log.
	 * @param logType LOG_TYPE log type of INFO, DEBUG, WARNING, ERROR etc
	 * @param message the message to log.
	 */
	public void log(LOG_DEST logDest, LOG_TYPE logType, String message) {
		// The destination logger is chosen first, then the level method on it. For example,
		// ROW_FILE with WARNING calls rowFileLogger.warning and then allFileLogger.warning.
		if (logDest == LOG_DEST.STDOUT) {
			if (logType == LOG_TYPE.INFO) {
				stdOutLogger.info(message);	
			} else if (logType == LOG_TYPE.DEBUG) {
				stdOutLogger.debug(message);
			} else if (logType == LOG_TYPE.WARNING) {
				stdOutLogger.warning(message);	
			} else if (logType == LOG_TYPE.ERROR) {
				stdOutLogger.error(message);	
			}
		} else if (logDest == LOG_DEST.ROW_FILE) { 
			if (logType == LOG_TYPE.INFO) {
				rowFileLogger.info(message);
			} else if (logType == LOG_TYPE.DEBUG) {
				rowFileLogger.debug(message);
			} else if (logType == LOG_TYPE.WARNING) {
				rowFileLogger.warning(message);	
			} else if (logType == LOG_TYPE.ERROR) {
				rowFileLogger.error(message);	
			}
		} else if (logDest == LOG_DEST.ACCESS_FILE) {
			if (logType == LOG_TYPE.INFO) {
				accessFileLogger.info(message);
			} else if (logType == LOG_TYPE.DEBUG) {
				accessFileLogger.debug(message);
			} else if (logType == LOG_TYPE.WARNING) {
				accessFileLogger.warning(message);	
			} else if (logType == LOG_TYPE.ERROR) {
				accessFileLogger.error(message);	
			}
		}
		
		// save all information in 1 file
		if (logType == LOG_TYPE.INFO) {
			allFileLogger.info(message);
		} else if (logType == LOG_TYPE.DEBUG) {
			allFileLogger.debug(message);
		} else if (logType == LOG_TYPE.WARNING) {
			allFileLogger.warning(message);	
		} else if (logType == LOG_TYPE.ERROR) {
			allFileLogger.error(message);	
		}
	}

	public void addHttpPostProcessor(HttpPostProcessor httpPostProcessor) {
		httpPostProcessorList.addElement(httpPostProcessor);
	}

	public void removeHttpPostProcessor(HttpPostProcessor httpPostProcessor) {
		httpPostProcessorList.remove(httpPostProcessor);
	}

	public void removeAllHttpPostProcessors() {
		httpPostProcessorList.removeAllElements();
	}

	/**
	 * Returns the same list object as getHttpPostProcessorList, so changes made through either are
	 * visible to the server.
	 */
	public Vector<HttpPostProcessor> getHttpProcessorList() {
		return httpPostProcessorList;
	}

	/**
	 * Each call appends a new entry, so calling it twice with the same name gives two entries.
	 */
	public synchronized void addValidClient(String username, String password) {
		Client client = new Client();
		client.username = username;
		client.password = password;
		validUserList.addElement(client);
	}
	public void addHttpGetProcessor( HttpGetProcessor httpGetProcessor) {
		httpGetProcessors.add(httpGetProcessor);
	}
	public void removeHttpGetProcessor( HttpGetProcessor httpGetProcessor) {
		httpGetProcessors.remove(httpGetProcessor);
	}
	public void removeAllHttpGetListeners() {
		httpGetProcessors.removeAllElements();
	}
	public Vector<HttpGetProcessor> getHttpGetProcessors() {
		return httpGetProcessors;
	}

	public void setLoginSecurity(boolean loginSecurity) {
		this.loginSecurity = loginSecurity;
	}

	public void setClientTimeoutSeconds(int clientTimeoutSeconds) {
		this.clientTimeoutSeconds = clientTimeoutSeconds;
	}

	public void setWorkerThreadCount(int workers) {
		this.workers = workers;
	}
	public void setStdOutLogger(FileLogger stdOutLogger ) {
		this.stdOutLogger = stdOutLogger; 
	}
	public void setRowFileLogger(FileLogger rowFileLogger) {
		this.rowFileLogger = rowFileLogger;
	}
		
	public void setAccessFileLogger(FileLogger accessFileLogger) {
		this.accessFileLogger = accessFileLogger;
	}
	
	public void setAllFileLogger(FileLogger allFileLogger) {
		this.allFileLogger = allFileLogger;
	}


	public void setDebugHttpGetRequests(boolean debugHTTPGetRequests) {
		this.debugHTTPGetRequests = debugHTTPGetRequests;
	}

	public void setDebugHTTPPosts(boolean debugHTTPPosts) {
		this.debugHTTPPosts = debugHTTPPosts;
	}

	public void setDebugHttpGetResponses(boolean debugHTTPGetResponses) {
		this.debugHTTPGetResponses = debugHTTPGetResponses;
	}

	public void setDebugHTTPPostResponse(boolean debugHTTPPostResponse) {
		this.debugHTTPPostResponse= debugHTTPPostResponse;
	}
	/**
	 * Rejects a path that is not a directory, or that lacks any of the five helper files, with an
	 * IOException naming the missing path.
	 */
	public void setRootDir(File root) throws IOException {
		if (root.isDirectory()) {
			// now check for the required helper files
			String[] requiredFiles = {HttpProcessor.UNHANDLED_POST_FILE, HttpProcessor.LOGIN_FAILED_FILE, HttpProcessor.LOGIN_FILE, HttpProcessor.DEFAULT_FILE, HttpProcessor.MESSAGE_FILE };			
			for (int i = 0; i < requiredFiles.length; ++i) {
				File currentFile = new File(root.getAbsolutePath(), requiredFiles[i]);
				if (!currentFile.isFile()) {
					throw new IOException(currentFile.getAbsolutePath() +  " not found.");
				}
			}			
			// The root is replaced only after every check passes, so a failed call keeps the
			// previous root.
			this.root = root;
		} else {
			throw new IOException(root.getAbsolutePath() + " web server root directory not found.");
		}
		

	}

	public Vector<HttpPostProcessor> getHttpPostProcessorList() {
		return httpPostProcessorList;
	}
	
	public boolean getLoginSecurity() {
		return loginSecurity;
	}
	public boolean isWebServerRunning() {
		return webServerRunning;
	}
	
	public Vector<Client> getValidClientList() {
		return validUserList;
	}
	public ClientLogger getClientLogger() {
		return clientLogger;
	}
	public File getRootDir() {
		return root;
	}
	
	public int getClientTimeoutSeconds() {
		return clientTimeoutSeconds;
	}
	public int getWorkerThreadCount() {	
		return workers;
	}
	public boolean getDebugHttpGetRequests( ){
		return debugHTTPGetRequests;
	}
	public boolean getDebugHttpGetResponses( ){
		return debugHTTPGetResponses;
	}

	public boolean getDebugHTTPPosts( ){
		return debugHTTPPosts;
	}
	public boolean getDebugHTTPPostResponse( ){
		return debugHTTPPostResponse;
	}

	public FileCache getFileCache() {
		return fileCache;
	}
	public int getPort() {
		return port;
	}
}
