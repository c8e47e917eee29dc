package dalvinia.webserver;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import dalvinia.UserOutput;
import dalvinia.lib.io.FileLogger;

class WebServerTest
{
	/**
	 * Program to support testing of classes that implements a TCP Server
	 * that listens for web requests and return HTML formatted content.
	 */
	private long webServerPort = 80;
	private boolean requireLogin = true; 
	private String username = "me";
	private String password = "you";
	
	/**
	 * Created when the field is initialised, before the constructor body runs, so every setter
	 * below configures this same instance before runServer is called.
	 */
	WebServer webServer = new WebServer();

	public static void main ( String [] args )
	{
		try {
			new WebServerTest(args);
		}catch (Exception e) {
			e.printStackTrace();
			}
	}

	/**
	 * All configuration and the server start happen here. Failures inside the try block are caught
	 * below, so main only sees exceptions thrown while the fields are initialised.
	 */
	public WebServerTest(String args [] ) throws IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException{

		try {
			/*****************************************************************************************************
			 * This is the port that the web server listens on.
			 */
			webServerPort = 80;
			/****************************************************************************************************
			 * Turn on or off user authentication. If True, then you must add a valid
			 * username/password.
			 */
			requireLogin = true;
			
			UserOutput uo = new UserOutput();
			
			/*
			 * Log any activity to a log file.
			 */
			webServer.setStdOutLogger( new FileLogger(new File("C:\\weblog.txt"), uo) );

			/**
			 * Turn on or off authentication of clients.
			 */
			webServer.setLoginSecurity(requireLogin);

			/**************************************************************************************************************
			 * The valid username/password.
			 */
			username = "me";
			// These must be assigned before addValidClient is called further down, which registers
			// whatever values the fields hold at that moment.
			password = "you";


			/**
			 *  This is the root directory for files.
			 */
			webServer.setRootDir( new File("C:\\webroot"));
			
			/**
			 * Here is where you can add your own web processing.
			 */
			webServer.addHttpGetProcessor(new MyHttpGetProcessor(webServer) );
					
			/**
			 * Processor for the data of HTTP POST requests.
			 */
			webServer.addHttpPostProcessor(new MyHttpPostProcessor(webServer) );

			/*
			 * If set to true, then debug information about the GET requests and POSTs is shown
			 */
			webServer.setDebugHttpGetRequests(true);
			webServer.setDebugHTTPPosts(true);

			/*******************************************************************************
			 * Register the username/password set above as a valid client.
			 */
			webServer.addValidClient(username, password );

			/***********************************************************************************
			 * Start the server. 
			 * WARNING, if this throws an exception that says Port already in use, then
			 * use the netstat -ab command to see which program(s) is using the specified port.
			 */
			
			webServer.runServer( (int)webServerPort );
     	}  catch (Exception e )   {
     		// Only the message is printed, with no stack trace, for example when the port is
     		// already in use.
     		System.out.println(e.getMessage() );
     	}

	}
}
