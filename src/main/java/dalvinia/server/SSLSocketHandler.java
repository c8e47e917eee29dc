package dalvinia.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocket;

import dalvinia.DalviNiaException;
import dalvinia.destclient.DestClientConfig;
import dalvinia.lib.io.FileLogger;
import dalvinia.messages.ConnectFromDestClient;
import dalvinia.messages.ConnectSrcClientToDestClient;
import dalvinia.messages.ConnectSrcClientToDestClientV2;
import dalvinia.messages.ConnectedFromDestClient;
import dalvinia.messages.ConnectedMessage;
import dalvinia.messages.ConnectedSrcClientToDestClient;
import dalvinia.messages.DataMessage;
import dalvinia.messages.DestClientErrorMessage;
import dalvinia.messages.DestClientServerGreeting;
import dalvinia.messages.DestClientServerGreetingResponse;
import dalvinia.messages.DisconnectFromDestClient;
import dalvinia.messages.DisconnectSrcClientFromDestClient;
import dalvinia.messages.ErrorMessage;
import dalvinia.messages.KeepAliveMessage;
import dalvinia.messages.ObjectMover;
import dalvinia.messages.SimpleCommandObject;
import dalvinia.messages.SrcClientServerGreeting;
import dalvinia.messages.SrcClientServerGreetingResponseV2;

public class SSLSocketHandler extends Thread {

    private volatile boolean handlerRunning;
    private DataInputStream dis;
    private DataOutputStream dos;
    private Server server;
    private DestClientServerGreeting destClientServerGreeting;
    private SrcClientServerGreeting srcClientServerGreeting;

    public static enum STATES {

        UNCONNECTED, CONNECTED;
    };
    private volatile STATES state = STATES.UNCONNECTED;
    private SSLSocketHandler associatedSSLSocketHandler;
    // the source handler of each session of this destination, by session ID
    private final Map<Integer, SSLSocketHandler> sessionSources = new ConcurrentHashMap<Integer, SSLSocketHandler>();
    private String hostname;
    private ObjectMover messageMover = new ObjectMover();
    private FileLogger fileLogger;
    // the credentials of a peer are checked against no account, so only a peer on the server's own
    // machine may stop the server (SimpleCommandObject)
    private boolean localPeer;

    public SSLSocketHandler(FileLogger fileLogger, SSLSocket sslSocket, DataInputStream dis, DataOutputStream dos, Server server) {
        this.fileLogger = fileLogger;
        this.localPeer = sslSocket.getInetAddress().isLoopbackAddress();
        this.dis = dis;
        this.dos = dos;
        this.server = server;
    }

    public DestClientServerGreeting getDestClientServerGreeting() {
        return destClientServerGreeting;
    }

    public SrcClientServerGreeting getSrcClientServerGreeting() {
        return srcClientServerGreeting;
    }

    public void stopHandlerThread() {
        close();
    }

    private void close() {

        if (dis != null) {
            try {
                dis.close();
            } catch (IOException e) {
            }
            dis = null;
        }

        if (dos != null) {
            try {
                dos.close();
            } catch (IOException e) {
            }
            dos = null;
        }

    }

    public boolean isConnected() {
        if (state == STATES.CONNECTED) {
            return true;
        }
        return false;
    }

    @Override
    public void run() {
        Object object;
        handlerRunning = true;
        try {
            while (handlerRunning) {
                object = messageMover.getObject(dis);
                handleObject(object);
            }
        } catch (IOException e) {
            fileLogger.error(e);
        } catch (NoClassDefFoundError e) {
            //this should only happen if an update has been done and older classes are from
            //the old jar file version
            fileLogger.error("Existing as it appears the jar file may have changed");
            System.exit(10);
        } finally {
            endSessions();
            // a source that goes leaves its destination to the other sources
            if (associatedSSLSocketHandler != null && destClientServerGreeting != null) {
                try {
                    associatedSSLSocketHandler.close();
                } catch (Exception e) {
                }
            }
            try {
                close();
            } catch (Exception e) {
            }
            handlerRunning = false;
        }
    }

    private void handleObject(Object object) throws IOException {
        if (object instanceof DestClientServerGreeting) {
            destClientServerGreeting = (DestClientServerGreeting) object;
            //send response
            DestClientServerGreetingResponse destClientServerGreetingResponse = new DestClientServerGreetingResponse();
            //check if the pc name is already in use
            destClientServerGreetingResponse.pcNameAlreadyUsed = server.isPCAlreadyConnected(destClientServerGreeting);
            send(destClientServerGreetingResponse);
            fileLogger.info("Dest client connected: " + destClientServerGreeting.toLineString());
        } else if (object instanceof SrcClientServerGreeting) {
            srcClientServerGreeting = (SrcClientServerGreeting) object;
            //send response
            SrcClientServerGreetingResponseV2 srcClientServerGreetingResponseV2 = new SrcClientServerGreetingResponseV2();
            //get the pcs for the source client
            srcClientServerGreetingResponseV2.destClientsDetails
                    = server.getMyDestClientDetails(srcClientServerGreeting.username,
                            srcClientServerGreeting.password);
            send(srcClientServerGreetingResponseV2);
            fileLogger.info("Source client connected: " + srcClientServerGreeting.toLineString());
        } else if (object instanceof ConnectSrcClientToDestClient) {
            ConnectSrcClientToDestClient connectSrcClientToDestClient = (ConnectSrcClientToDestClient) object;
            try {
                //get the dest client of the pc and user and associate the two connections
                SSLSocketHandler destClientSSLSocketHandler
                        = server.getDestClientSSLSocketHandler(connectSrcClientToDestClient.username,
                                connectSrcClientToDestClient.password,
                                connectSrcClientToDestClient.pcName,
                                DestClientConfig.DEST_CLIENT_TYPES.UNDEFINED);
                //associate the two sslSocketHandlers
                destClientSSLSocketHandler.setAssociatedSSLSocketHandler(this);
                setAssociatedSSLSocketHandler(destClientSSLSocketHandler);
                send(new ConnectedSrcClientToDestClient());
                fileLogger.info("Connect src to dest client: " + connectSrcClientToDestClient.toLineString());
            } catch (DalviNiaException e) {
                //send an error
                ErrorMessage errorMessage = new ErrorMessage();
                errorMessage.message = e.getLocalizedMessage();
                send(errorMessage);
            }
        } else if (object instanceof ConnectSrcClientToDestClientV2) {
            ConnectSrcClientToDestClientV2 connectSrcClientToDestClientV2 = (ConnectSrcClientToDestClientV2) object;
            try {
                //get the dest client of the pc and user and associate the two connections
                SSLSocketHandler destClientSSLSocketHandler
                        = server.getDestClientSSLSocketHandler(connectSrcClientToDestClientV2.username,
                                connectSrcClientToDestClientV2.password,
                                connectSrcClientToDestClientV2.pcName,
                                connectSrcClientToDestClientV2.destClientType);
                //associate the two sslSocketHandlers
                destClientSSLSocketHandler.setAssociatedSSLSocketHandler(this);
                setAssociatedSSLSocketHandler(destClientSSLSocketHandler);
                send(new ConnectedSrcClientToDestClient());
                fileLogger.info("Connect src to dest client: " + connectSrcClientToDestClientV2.toLineString());
            } catch (DalviNiaException e) {
                //send an error
                ErrorMessage errorMessage = new ErrorMessage();
                errorMessage.message = e.getLocalizedMessage();
                send(errorMessage);
            }


        } else if (object instanceof ConnectedMessage) {
            if (associatedSSLSocketHandler != null) {
                associatedSSLSocketHandler.send(object);
            }
        } else if (object instanceof DisconnectSrcClientFromDestClient) {
        } else if ((object instanceof DataMessage) || (object instanceof ConnectFromDestClient) || (object instanceof ConnectedFromDestClient) || (object instanceof DisconnectFromDestClient)) {
            if (associatedSSLSocketHandler == null) {
                close();
            }
            if (associatedSSLSocketHandler == null) {
                throw new IOException("No connection to send data to");
            }
            try {
                SSLSocketHandler target = sessionTarget(object);
                if (target != null) {
                    target.send(object);
                }
            } catch (IOException e) {
                // the other end is gone: its sessions were ended when it went
            }
        } else if (object instanceof DestClientErrorMessage || object instanceof ErrorMessage) {
            //send the error to the src client
            if (associatedSSLSocketHandler != null) {
                associatedSSLSocketHandler.send(object);
            }
        } else if (object instanceof KeepAliveMessage) {
        } else if (object instanceof SimpleCommandObject && localPeer) {
            doSimpleCommand((SimpleCommandObject) object);
        }
    }

    /**
     * A destination serves the sessions of every source paired with it in turn: its messages of a
     * session go back to the source that opened that session, a source's to the destination paired
     * with it. A session is known until the destination's DisconnectFromDestClient, the last message
     * the destination sends for it, or until its source goes; a destination's message of a session
     * no longer known is dropped (null).
     */
    private SSLSocketHandler sessionTarget(Object object) {
        if (object instanceof ConnectFromDestClient) {
            associatedSSLSocketHandler.sessionSources.put(((ConnectFromDestClient) object).sessionID, this);
            return associatedSSLSocketHandler;
        }
        int sessionID = object instanceof DataMessage ? ((DataMessage) object).sessionID
                : object instanceof ConnectedFromDestClient ? ((ConnectedFromDestClient) object).sessionID
                : ((DisconnectFromDestClient) object).sessionID;
        SSLSocketHandler source = sessionSources.get(sessionID);
        if (object instanceof DisconnectFromDestClient) {
            sessionSources.remove(sessionID);
        }
        return destClientServerGreeting != null ? source : associatedSSLSocketHandler;
    }

    /**
     * Tells the other end of each session that this connection still carries that the session is
     * over: the sources of a destination's sessions, or the destination of a source's sessions.
     */
    private void endSessions() {
        SSLSocketHandler destination = destClientServerGreeting != null ? this : associatedSSLSocketHandler;
        if (destination == null) {
            return;
        }
        for (Map.Entry<Integer, SSLSocketHandler> session : destination.sessionSources.entrySet()) {
            if (destination == this || session.getValue() == this) {
                destination.sessionSources.remove(session.getKey());
                DisconnectFromDestClient disconnectFromDestClient = new DisconnectFromDestClient();
                disconnectFromDestClient.sessionID = session.getKey();
                try {
                    (destination == this ? session.getValue() : destination).send(disconnectFromDestClient);
                } catch (Exception e) {
                }
            }
        }
    }

    private void doSimpleCommand(SimpleCommandObject simpleCommandObject) {
        switch (simpleCommandObject.command) {
            case SimpleCommandObject.SHUTDOWN:
                //exit
                System.exit(0);
                break;
            case SimpleCommandObject.RESTART:
                //exit with code 10
                System.exit(10);
                break;
        }

    }

    public void send(Object object) throws IOException {
        messageMover.sendObject(dos, object);
    }

    public void setAssociatedSSLSocketHandler(SSLSocketHandler associatedSSLSocketHandler) throws DalviNiaException {
        this.associatedSSLSocketHandler = associatedSSLSocketHandler;
    }

    public SSLSocketHandler getAssociatedSSLSocketHandler() {
        return associatedSSLSocketHandler;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    @Override
    public void finalize() {
        associatedSSLSocketHandler = null;
        dos = null;
        dis = null;
        server = null;
    }
}
