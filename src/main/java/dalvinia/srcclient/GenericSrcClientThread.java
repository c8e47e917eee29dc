/*
 * Runs one port-forward session on its own thread, driven by a single config. It opens a local
 * listening socket and connects to the server through an SSL connection handler. Each local
 * connection it accepts gets a SrcConnectionHandler, bound to that SSL handler and then started.
 * The handler list passed in at construction is shared with the caller. When an IOException ends
 * the server connection, the SSL handler is stopped and dropped, the thread waits
 * serverReconnectDelay milliseconds, and it reconnects on the same listening socket.
 */
package dalvinia.srcclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.swing.Timer;

import dalvinia.UserOutput;
import dalvinia.destclient.DestClientConfig;
import dalvinia.messages.KeepAliveMessage;
import dalvinia.server.Server;

public class GenericSrcClientThread extends Thread implements ActionListener
{
    private SSLConnectionHandler sslConnectionHandler;
    
    private Exception exception;

    private GenericSrcClientConfig genericSrcClientConfig;

    private boolean genericSrcClientRunning;

    private Vector<SrcConnectionHandler> srcConnectionHandlers;

    private UserOutput uo;

    private Timer keepAliveTimer;
    

    /**
     * Only stores references; no socket is opened until start() runs run().
     */
    public GenericSrcClientThread(UserOutput uo, GenericSrcClientConfig genericSrcClientConfig, Vector<SrcConnectionHandler> srcConnectionHandlers) throws ClassNotFoundException, InterruptedException
    {
        this.uo = uo;

        this.genericSrcClientConfig = genericSrcClientConfig;
        this.srcConnectionHandlers = srcConnectionHandlers;
    }

    @Override
    public void run()
    {
        exception = null;
        // Set first thing in run(), so a caller polling isRunning() after start() continues before
        // the socket or server connection exists.
        genericSrcClientRunning = true;
        try
        {
            // Setup the connection from this client to the server.
            ServerSocket server = null;
            while(genericSrcClientRunning)
            {
                try
                {
                    // Listen for local connections, with the same socket after a reconnect.
                    if (server == null)
                        server = new ServerSocket( genericSrcClientConfig.localListenPort );

                    // Connect to the server.
                    sslConnectionHandler = new SSLConnectionHandler( uo, genericSrcClientConfig, srcConnectionHandlers );
                    // An IOException from here skips the accept loop and falls to the outer catch,
                    // then to teardown and the reconnect delay.
                    sslConnectionHandler.connectToServer( true, DestClientConfig.DEST_CLIENT_TYPES.GENERIC);

                    // Wait for clients to connect and create a connection handler for each incoming connect.
                    while (genericSrcClientRunning)
                    {
                        SrcConnectionHandler connectionHandler = null;
                        // A new timer is made for each accept wait, with this object as listener,
                        // so actionPerformed sends keep-alives every KEEPALIVE_MESSAGE_MILLIS
                        // while accept() blocks; the finally block stops it after each wait.
                        Timer keepAliveTimer = new Timer( Server.KEEPALIVE_MESSAGE_MILLIS, this );
                        keepAliveTimer.setRepeats( true );
                        keepAliveTimer.start();
                        try
                        {
                            if (sslConnectionHandler != null)
                            {
                                // Create a connection handler for the local connection.
                                uo.info( "Waiting for a connection on TCP port " + genericSrcClientConfig.localListenPort );
                                // Blocks until a local client connects; an IOException here is
                                // logged by the inner catch and the loop waits again on the same
                                // server connection.
                                Socket socket = server.accept();
                                uo.info( "Connection from " + socket.getInetAddress() );

                                connectionHandler = new SrcConnectionHandler( uo, socket, genericSrcClientConfig, sslConnectionHandler );
                                sslConnectionHandler.addSrcConnectionHandler( connectionHandler );
                                connectionHandler.start();
                            }
                        }
                        catch (IOException e)
                        {
                            uo.error( e );
                        }
                        finally
                        {
                            connectionHandler = null;
                            if (keepAliveTimer != null)
                            {
                                if (keepAliveTimer.isRunning())
                                    keepAliveTimer.stop();
                                keepAliveTimer = null;
                            }
                        }
                    }
                }
                catch (IOException e)
                {
                    uo.error( e );
                }
                // Stopping and nulling the SSL handler makes actionPerformed skip sending, and the
                // next pass builds a fresh handler.
                if (sslConnectionHandler != null)
                {
                    if (keepAliveTimer != null)
                        keepAliveTimer.stop();
                    
                    sslConnectionHandler.stopHandlingConnection();
                    sslConnectionHandler = null;
                }
                
                // If we are supposed to wait before trying to reconnect, then wait.
                if (genericSrcClientConfig.serverReconnectDelay > 0)
                {
                    // Integer division in seconds: the default 5000 ms prints 5, while 1500 ms
                    // would print 1.
                    uo.info( "Waiting " + (genericSrcClientConfig.serverReconnectDelay / 1000) + " seconds before attempting to reconnect to " + genericSrcClientConfig.serverName  + ":" +  genericSrcClientConfig.serverPort);
                    Thread.sleep( genericSrcClientConfig.serverReconnectDelay );
                }
            }
        }
        catch (Exception e)
        {
            // Any exception reaching here, such as an interrupt during the sleep, ends the thread;
            // it is kept for getException().
            exception = e;
        }
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        // A failed keep-alive send is ignored, so the timer keeps firing and a dead connection is
        // left to the reconnect path in run().
        if(sslConnectionHandler != null)
        {
            try
            {
                sslConnectionHandler.send( new KeepAliveMessage() );
            }
            catch (IOException ex)
            {
            }            
        }
        if(keepAliveTimer != null)
            keepAliveTimer.restart();
    }

    /**
     * Polled by the launcher from another thread, both to wait for startup and to decide when
     * every session has ended.
     */
    public boolean isRunning()
    {
        return genericSrcClientRunning;
    }
    
    public Exception getException()
    {
        return exception;
    }
}
