package dalvinia.filetransfer.dest;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * The server thread that accepts TCP connections and starts a
 * FileTransferHandler for each one.
 */
public class FileTransferServer extends Thread
{
    public static final String IMAGES_PATH = "/dalvinia/filetransfer/images/";

    private static boolean debugEnabled = true;

    private boolean serverRunning;
    private ServerSocket serverSocket;
    private Socket socket;
    private FileTransferHandler fileTransferHandler;
    private Vector<FileTransferHandler> fileTransferHandlers =
        new Vector<FileTransferHandler>();

    public FileTransferServer()
    {
    }

    /**
     * Binds to a free port
     * @exception IOException throw on server socket creation failed
     * @return the port that was bound to
     */
    public int bind()
    throws IOException
    {
        serverSocket = new ServerSocket();
        serverSocket.bind(null);
        int port = serverSocket.getLocalPort();
        Debug("Server bound to port " + port);

        return port;
    }

    /**
     * Binds to the given port.
     * @param port the port to bind to
     * @exception IOException throw on server socket creation failed
     * @return the port that was bound to
     */
    public int bind(int port)
    throws IOException
    {
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(port));
        Debug("Server bound to port " + port);

        return serverSocket.getLocalPort();
    }

    /**
     * Accepts connections and starts a handler for each one
     *
     */
    @Override
    public void run()
    {
        serverRunning = true;
        try
        {
            Debug("Server running");
            while (serverRunning)
            {
                socket = serverSocket.accept();
                Debug("Client connected to server " + socket);
                fileTransferHandler = new FileTransferHandler(socket);
                fileTransferHandlers.add(fileTransferHandler);
                fileTransferHandler.start();
            }
        }
        catch (IOException ex)
        {
            Debug("Server stopped: " + ex);
        }
    }

    /**
     * Closes the listening socket, which ends run(), the last socket connection and all handlers
     * to/from peers
     */
    public void close()
    {
        serverRunning = false;
        if (serverSocket != null)
        {
            try
            {
                serverSocket.close();
            }
            catch (IOException ex)
            {
            }
        }
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException ex)
            {
            }
        }
        if (fileTransferHandlers != null && fileTransferHandlers.size() > 0)
        {
            for (FileTransferHandler fileTransferHandler : fileTransferHandlers)
            {
                fileTransferHandler.close();
            }
        }
    }

    public static void Debug(String line)
    {
        if (debugEnabled)
        {
            System.out.println("DEBUG: " + line);
        }
    }

    /**
     * Run the server from command line.
     * @param args ignored
     */
    public static void main(String[] args)
    {
        try
        {
            FileTransferServer fileTransferServer = new FileTransferServer();

            // Restarted after an upgrade, this runs while the program it replaces may still hold
            // the port for a moment
            for (int tries = 1; ; tries++)
            {
                try
                {
                    fileTransferServer.bind(19237);
                    break;
                }
                catch (BindException ex)
                {
                    if (tries == 10)
                    {
                        throw ex;
                    }
                    Thread.sleep(500);
                }
            }
            fileTransferServer.start();
        }
        catch (IOException | InterruptedException ex)
        {
            ex.printStackTrace();
        }
    }
}
