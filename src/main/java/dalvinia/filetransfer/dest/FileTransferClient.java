package dalvinia.filetransfer.dest;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import dalvinia.UserOutput;
import dalvinia.DalviNiaConstants;
import dalvinia.DalviNiaException;
import dalvinia.destclient.DestClient;
import dalvinia.destclient.DestClientConfig;
import dalvinia.destclient.DestConnectionHandler;
import dalvinia.lib.gui.Dialogs;
import dalvinia.lib.gui.MessageFrame;
import dalvinia.lib.io.IncorrectKeyException;
import dalvinia.lib.io.SimpleConfig;
import dalvinia.lib.io.SimpleConfigHelper;
import dalvinia.messages.ConnectFromDestClient;
import dalvinia.messages.ConnectedFromDestClient;
import dalvinia.messages.DataMessage;
import dalvinia.messages.DisconnectFromDestClient;
import dalvinia.messages.ErrorMessage;
import dalvinia.messages.KeepAliveMessage;
import dalvinia.server.Server;

public class FileTransferClient extends DestClient
{
    public static final String SERVER_NAME_ARG = "--server_name";
    public static final String SERVER_PORT_ARG = "--server_port";
    public static final String USERNAME_ARG = "--username";
    public static final String PASSWORD_ARG = "--password";
    public static final String PC_NAME_ARG = "--pc_name";
    public static final String EXPERT_MODE_ARG = "--expert_mode";
    public static final String GUI_ARG = "--gui";
    public static final String DISABLE_ANONYMOUS_SSL_ARG = "--disable_anonymous_ssl";
    public static final String TRUSTSTORE_ARG = "--truststore_file";
    public static final String CONFIG_PASSWORD_ARG = "--config_password";

    public FileTransferClientConfig fileTransferClientConfig;

    private FileTransferDestConfigDialog fileTransferDestConfigDialog;
    private MessageFrame messageFrame;
    private FileTransferServer fileTransferServer;
    private int fileTransferServerPort;
    private boolean useJavaHomePath = true;
    private boolean loadedConfigFromJar = false;
    private SimpleConfigHelper simpleConfigHelper;

    public static void main(String[] args)
    {
        UserOutput uo = new UserOutput();

        Server.CheckJava6();
        try
        {
            new FileTransferClient(args);
        }
        catch (Exception ex)
        {
            uo.error(ex);
        }
        System.exit(10);
    }

    /**
     * Constructs a new FileTransferClient.
     * @param args the command line arguments used to set the config settings
     */
    public FileTransferClient(String[] args)
    throws IOException, NoSuchMethodException, IllegalAccessException,
    InvocationTargetException
    {
        uo.info("DalviNia verison 5.11");

        addArgument(SERVER_NAME_ARG, "Followed by the DNS name or IP address of the dalvinia server.");
        addArgument(SERVER_PORT_ARG, "Followed by the TCP port of the dalvinia server (default=19235)");
        addArgument(USERNAME_ARG, "Followed by your username.");
        addArgument(PASSWORD_ARG, "Followed by your password.");
        addArgument(PC_NAME_ARG, "Followed by the name of your PC.");
        addArgument(EXPERT_MODE_ARG, "Turn on expert mode.");
        addArgument(GUI_ARG, "Run in GUI mode.");
        addArgument(DISABLE_ANONYMOUS_SSL_ARG, "Disable anonymous SSL server connections.");
        addArgument(TRUSTSTORE_ARG, "Followed by the truststore file.");
        addArgument(CONFIG_PASSWORD_ARG, "Followed by the password for reading/decrypting config files.");

        simpleConfigHelper = new SimpleConfigHelper();
        loadedConfigFromJar = simpleConfigHelper.isConfigFromJar();
        if (loadedConfigFromJar)
        {
            // If the jar file contains a config file, use it as the
            // command line arguments
            String[] jarArgs = simpleConfigHelper.getArgsFromJar();
            addArgs(jarArgs);
        }
        else
        {
            addArgs(args);
        }
    }

    /**
     * Load the client's attributes from the command line args or a config file.
     */
    @Override
    public void loadAttributes()
    {
        String defaultEncryptKey = System.getProperty("user.name") +
                "0adjh37d";

        defaultEncryptKey = defaultEncryptKey.substring(0, 8);
        fileTransferClientConfig = new FileTransferClientConfig();

        fileTransferClientConfig.destClientType = DestClientConfig.DEST_CLIENT_TYPES.FILE_TRANSFER;

        try
        {
            String encryptKey = getStringValue(CONFIG_PASSWORD_ARG, defaultEncryptKey);
            fileTransferClientConfig.guiMode = getBooleanValue(GUI_ARG, fileTransferClientConfig.guiMode);

            if (loadedConfigFromJar)
            {
                // If the config is being loaded from a jar file then
                // encrypt the config with a known password.
                encryptKey = "APEDLF47";
            }
            // If a password other than the default is used then
            // don't use the Java home path for the config file
            if (!defaultEncryptKey.equals(encryptKey))
            {
                useJavaHomePath = false;
            }
            try
            {
                fileTransferClientConfig.load(
                        DalviNiaConstants.FILE_TRANSFER_CONFIG_FILE, useJavaHomePath, encryptKey);
                uo.info("Loaded previous config from " +
                        SimpleConfig.GetConfigFile(DalviNiaConstants.FILE_TRANSFER_CONFIG_FILE, useJavaHomePath));
            }
            catch (IncorrectKeyException ex)
            {
                throw ex;
            }
            catch (Exception ex)
            {
            }

            fileTransferClientConfig.serverName = getStringValue(SERVER_NAME_ARG, fileTransferClientConfig.serverName);
            fileTransferClientConfig.serverPort = (int)getLongValue(SERVER_PORT_ARG, fileTransferClientConfig.serverPort);
            fileTransferClientConfig.username = getStringValue(USERNAME_ARG, fileTransferClientConfig.username);
            fileTransferClientConfig.password = getStringValue(PASSWORD_ARG, fileTransferClientConfig.password);
            fileTransferClientConfig.pcName = getStringValue(PC_NAME_ARG, fileTransferClientConfig.pcName);
            fileTransferClientConfig.expertMode = getBooleanValue(EXPERT_MODE_ARG, fileTransferClientConfig.expertMode);
            fileTransferClientConfig.guiMode = getBooleanValue(GUI_ARG, fileTransferClientConfig.guiMode);
            fileTransferClientConfig.destClientType = DestClientConfig.DEST_CLIENT_TYPES.FILE_TRANSFER;
            fileTransferClientConfig.sslTrustStoreFile = getStringValue(TRUSTSTORE_ARG, fileTransferClientConfig.sslTrustStoreFile);

            if (fileTransferClientConfig.pcName == null ||
                fileTransferClientConfig.pcName.length() == 0)
            {
                fileTransferClientConfig.pcName = DestClientConfig.GetLocalHostName();
            }

            boolean disableAnonymousSSL = getBooleanValue(DISABLE_ANONYMOUS_SSL_ARG);
            if (disableAnonymousSSL)
            {
                fileTransferClientConfig.allowAnonymousSSL = !disableAnonymousSSL;
            }

            // Set the expert attribute in user output object
            uo.setExpertMode(fileTransferClientConfig.expertMode);

            if (fileTransferClientConfig.guiMode)
            {
                messageFrame = new MessageFrame("DalviNia (5.11) destination file transfer client");
                if (loadedConfigFromJar && simpleConfigHelper.allowUserConfigChange() ||
                        loadedConfigFromJar == false)
                {
                    fileTransferDestConfigDialog =
                        new FileTransferDestConfigDialog(
                            null,
                            FileTransferDestConfigDialog.DLG_TITLE,
                            fileTransferClientConfig);

                    fileTransferDestConfigDialog.setVisible(true);
                    if (fileTransferDestConfigDialog.isOkSelected() == false)
                    {
                        System.exit(0);
                    }
                    fileTransferClientConfig =
                        fileTransferDestConfigDialog.getConfig(
                            fileTransferClientConfig);
                    fileTransferClientConfig.checkValid();
                }

                uo.setUserOutputObject(messageFrame);
                messageFrame.setVisible(true);
            }

            if (fileTransferClientConfig.username == null ||
                    fileTransferClientConfig.username.length() == 0 ||
                    fileTransferClientConfig.password == null ||
                    fileTransferClientConfig.password.length() == 0)
            {
                String[] credentials = SimpleConfigHelper.GetCredentials(fileTransferClientConfig.guiMode, messageFrame);
                fileTransferClientConfig.username = credentials[0];
                fileTransferClientConfig.password = credentials[1];
            }

            if (!fileTransferClientConfig.guiMode &&
                simpleConfigHelper.allowUserConfigChange())
            {
                fileTransferClientConfig.pcName = DestClientConfig.GetPCName(fileTransferClientConfig.pcName);
            }

            if (!loadedConfigFromJar)
            {
                fileTransferClientConfig.save(DalviNiaConstants.FILE_TRANSFER_CONFIG_FILE,
                        useJavaHomePath, encryptKey);
            }

            if (loadedConfigFromJar)
            {
                String tmpDir = System.getProperty("java.io.tmpdir");
                String trustStoreFile = simpleConfigHelper.extractTrustStoreTo(tmpDir);
                fileTransferClientConfig.sslTrustStoreFile = trustStoreFile;
            }
            if (fileTransferClientConfig.sslTrustStoreFile != null &&
                    fileTransferClientConfig.sslTrustStoreFile.length() > 0)
            {
                System.setProperty("javax.net.ssl.trustStore", fileTransferClientConfig.sslTrustStoreFile);
                if (fileTransferClientConfig.sslTrustStoreFile == null)
                {
                    fileTransferClientConfig.sslTrustStoreFile = "";
                }
            }

            // Throw exception if invalid args are found
            checkForInvalidArgs();

            // Start the local file transfer server on a free port
            fileTransferServer = new FileTransferServer();
            fileTransferServerPort = fileTransferServer.bind();
            fileTransferServer.start();

            // Ensure config is valid
            fileTransferClientConfig.checkValid();

            // loop forever unless a fatal error occurs
            while (true)
            {
                try
                {
                    connectToServer(fileTransferClientConfig);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    uo.error(ex);
                }
                // Wait before trying to reconnect to server
                if (fileTransferClientConfig.serverReconnectDelaySeconds > 0)
                {
                    uo.info("Waiting " +
                            fileTransferClientConfig.serverReconnectDelaySeconds +
                            " seconds before attempting to reconnect to " +
                            fileTransferClientConfig.serverName + ":" +
                            fileTransferClientConfig.serverPort);
                    Thread.sleep(1000 * fileTransferClientConfig.serverReconnectDelaySeconds);
                }
            }
        }
        catch (Exception ex)
        {
            if (fileTransferClientConfig.guiMode)
            {
                Dialogs.showErrorDialog(messageFrame, "Error", ex.getMessage());
            }
            else
            {
                uo.error(ex);
            }
        }
        finally
        {
            stopHandlingConnection();
        }
        System.exit(0);
    }

    /**
     * Handle a message received from the dalvinia server.
     * @param object the received message to handle
     */
    @Override
    public void handleObject(Object object)
    throws IOException, DalviNiaException
    {
        if (object instanceof ConnectFromDestClient)
        {
            connectToLocalFileTransferServer((ConnectFromDestClient)object);
        }
        else if (object instanceof DataMessage)
        {
            sendToServer((DataMessage)object);
        }
        else if (object instanceof KeepAliveMessage)
        {
        }
        else if (object instanceof DisconnectFromDestClient)
        {
            closeDestConnections((DisconnectFromDestClient)object);
        }
    }

    /**
     * Connect to the local file transfer server.
     * @param connectFromDestClient the connect request, its address and port
     *        are set to those of the local file transfer server
     * @exception IOException thrown if a network error occurs
     */
    public void connectToLocalFileTransferServer(ConnectFromDestClient connectFromDestClient)
    throws IOException
    {
        connectFromDestClient.destAddress = "127.0.0.1";
        connectFromDestClient.destPort = fileTransferServerPort;
        DestConnectionHandler destConnectionHandler = new DestConnectionHandler(uo,
                connectFromDestClient, this);

        try
        {
            destConnectionHandler.connect();

            // Send a connected message to the server
            ConnectedFromDestClient connectedFromDestClient =
                new ConnectedFromDestClient();

            connectedFromDestClient.sessionID = connectFromDestClient.sessionID;
            send(connectedFromDestClient);

            destConnectionHandler.start();
            destConnectionHandlers.add(destConnectionHandler);
        }
        catch (Exception ex)
        {
            ErrorMessage errorMessage = new ErrorMessage();

            errorMessage.message = ex.getMessage();
            send(errorMessage);
        }
    }
}
