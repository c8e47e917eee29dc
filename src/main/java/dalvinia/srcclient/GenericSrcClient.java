package dalvinia.srcclient;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import dalvinia.UserOutput;
import dalvinia.DalviNiaConstants;
import dalvinia.lib.cmdline.CommandLineProcessor;
import dalvinia.lib.gui.Dialogs;
import dalvinia.lib.gui.MessageFrame;
import dalvinia.lib.io.SimpleConfig;
import dalvinia.lib.io.SimpleConfigHelper;
import dalvinia.lib.io.SimpleConfigList;
import dalvinia.server.Server;
import dalvinia.srcclient.gui.GenericSrcConfigDialog;

/**
 * This program creates a process as a src client (for the purpose of forwarding
 * data through the DalviNia server). It could also start a GUI interface to
 * allow manual configuration of the SrcClient process.
 *
 */
public class GenericSrcClient extends CommandLineProcessor
{
    /** Command line argument - server name. */
    public static final String SERVER_NAME_ARG = "--server_name";

    /** Command line argument - server port. */
    public static final String SERVER_PORT_ARG = "--server_port";

    /** Command line argument - username. */
    public static final String USERNAME_ARG = "--username";

    /** Command line argument - password. */
    public static final String PASSWORD_ARG = "--password";

    /** Command line argument - DalviNia dest client name. */
    public static final String PC_NAME_ARG = "--pc_name";

    /** Command line argument - Dest client side dest address. */
    public static final String DEST_ADDRESS_ARG = "--dest_addr";

    /** Command line argument - Dest client side dest port. */
    public static final String DEST_PORT_ARG = "--dest_port";

    /**
     * Command line argument - Local listen port (the local port that this
     * program will listen on for incoming connections).
     */
    public static final String LOCAL_LISTEN_PORT_ARG = "--local_listen_port";

    /** Command line argument - turn on expert mode warning messages. */
    public static final String EXPERT_MODE_ARG = "--expert_mode";

    /** Command line argument - to turn on data integrity CRC32 checking. */
    public static final String CRC32_CHECK_DATA_ARG = "--crc32";

    /** Command line argument - disable anonymous SSL (on by default). */
    public static final String DISABLE_ANONYMOUS_SSL_ARG = "--disable_anonymous_ssl";

    /**
     * Command line argument - (optional) SSL truststore file (to support
     * fingerprint checking).
     */
    public static final String TRUSTSTORE_ARG = "--truststore_file";

    /** Command line argument - to start the GUI interface. */
    public static final String GUI_ARG = "--gui";

    /**
     * Command line argument - config file password - its optional. Default
     * depends on the username so changing usernames likely
     * means that you'll need to leave this parameter out - or config files
     * won't be loaded.
     */
    public static final String CONFIG_PASSWORD_ARG = "--config_password";

    /** User output. */
    private UserOutput              uo                  = new UserOutput();

    private Vector<SrcConnectionHandler> srcConnectionHandlers = new Vector<SrcConnectionHandler>();
    private Vector<GenericSrcClientThread> genericSrcClientThreadList = new Vector<GenericSrcClientThread>();

    /** GUI message frame. */
    private MessageFrame    messageFrame;

    /** GenericSrc config dialog. */
    private GenericSrcConfigDialog genericSrcConfigDialog;

    /** Use java home path. */
    private boolean useJavaHomePath = true;

    /**
     * True is app successfully loaded config file from inside its own jar file.
     */
    private boolean loadedConfigFromJar = false;

    /** Instance for referencing the config that is stored in its own jar file. */
    private SimpleConfigHelper simpleConfigHelper;

    /**
     * The key this client's settings are saved with when no config password is given.
     */
    public static String GetDefaultEncryptKey()
    {
        return (System.getProperty( "user.name" ) + "PADDING0").substring( 0, 8 );
    }

    public static void main(String[] args)
    {
        try
        {
            new GenericSrcClient(args);
        }
        catch (Exception e)
        {
            UserOutput uo = new UserOutput();
            uo.error(e);
        }
    }

    public GenericSrcClient(String[] args) throws IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
    {
        addArgument(SERVER_NAME_ARG, "Followed by the DNS name or IP address of the dalvinia server.");
        addArgument(SERVER_PORT_ARG, "Followed by the TCP port of the dalvinia server (default=" + Server.DEFAULT_SERVER_PORT + ")");
        addArgument(USERNAME_ARG, "Followed by your username.");
        addArgument(PASSWORD_ARG, "Followed by your password.");

        addArgument(PC_NAME_ARG, "Followed by the name of the PC that you wish to connect to.");
        addArgument(DEST_ADDRESS_ARG, "The address to connect to, from the above PC.");
        addArgument(DEST_PORT_ARG, "The TCP port to connect to, from the above PC.");
        addArgument(LOCAL_LISTEN_PORT_ARG, "The local server port to listen for connections on.");
        
        addArgument(EXPERT_MODE_ARG, "Turn on expert mode.");
        addArgument(CRC32_CHECK_DATA_ARG, "Use a CRC32 check to ensure data integrity.");

        addArgument(DISABLE_ANONYMOUS_SSL_ARG, "Disable anonymous SSL server connections.");
        addArgument(TRUSTSTORE_ARG, "Followed by the truststore file (optional).");

        addArgument(GUI_ARG, "Run in GUI mode.");
        addArgument(CONFIG_PASSWORD_ARG, "Followed by the password for reading/decrypting config files.");

        simpleConfigHelper = new SimpleConfigHelper();
        loadedConfigFromJar = simpleConfigHelper.isConfigFromJar();
        if(loadedConfigFromJar)
        {
            String[] jarArgs = simpleConfigHelper.getArgsFromJar();
            addArgs(jarArgs);
        }
        else
        {
            addArgs(args);
        }
        
    }

    @Override
    public void loadAttributes()
    {
        String defaultEncryptKey = GetDefaultEncryptKey();
        SimpleConfigList genericSrcClientConfigs = new SimpleConfigList();
        GenericSrcClientConfig genericSrcClientConfig = new GenericSrcClientConfig();
        try
        {
            String encryptKey = getStringValue( CONFIG_PASSWORD_ARG, defaultEncryptKey );
            if(loadedConfigFromJar)
            {
                // Use a fixed key to get the config.
                encryptKey = "CHANGEME";
            }
            // Don't use the Java Home path if a config password was provided.
            if (!defaultEncryptKey.equals( encryptKey ))
                useJavaHomePath = false;

            try
            {
                genericSrcClientConfig.load( DalviNiaConstants.GENERIC_SRC_CLIENT_CONFIG_FILE, useJavaHomePath, encryptKey );
                uo.info( "Loaded previous config from " + SimpleConfig.GetConfigFile( DalviNiaConstants.GENERIC_SRC_CLIENT_CONFIG_FILE, useJavaHomePath ) );
            }
            catch (Exception e)
            {
                // Ignore load failures.
            }
            genericSrcClientConfig.serverName = getStringValue( SERVER_NAME_ARG, genericSrcClientConfig.serverName );
            genericSrcClientConfig.serverPort = (int)getLongValue( SERVER_PORT_ARG, genericSrcClientConfig.serverPort );
            genericSrcClientConfig.username = getStringValue( USERNAME_ARG, genericSrcClientConfig.username );
            genericSrcClientConfig.password = getStringValue( PASSWORD_ARG, genericSrcClientConfig.password );

            genericSrcClientConfig.pcName = getStringValue( PC_NAME_ARG, genericSrcClientConfig.pcName );

            genericSrcClientConfig.destAddress = getStringValue( DEST_ADDRESS_ARG, genericSrcClientConfig.destAddress );
            genericSrcClientConfig.destPort = (int)getLongValue( DEST_PORT_ARG, genericSrcClientConfig.destPort );
            genericSrcClientConfig.localListenPort = (int)getLongValue( LOCAL_LISTEN_PORT_ARG, genericSrcClientConfig.localListenPort );

            genericSrcClientConfig.expertMode = getBooleanValue( EXPERT_MODE_ARG );
            genericSrcClientConfig.useCRC32 = getBooleanValue( CRC32_CHECK_DATA_ARG );

            // Anonymous SSL is on by default.
            if (getBooleanValue( DISABLE_ANONYMOUS_SSL_ARG ))
                genericSrcClientConfig.allowAnonymousSSL = false;

            genericSrcClientConfig.sslTrustStoreFile = getStringValue( TRUSTSTORE_ARG, genericSrcClientConfig.sslTrustStoreFile );
            genericSrcClientConfig.guiMode = getBooleanValue( GUI_ARG );

            String title = "DalviNia (V5.11) source client";

            // Only use the config dialog if the config wasn't loaded from the jar.
            if(!loadedConfigFromJar)
            {
                // Run the config dialog - in GUI or non-GUI mode.
                genericSrcConfigDialog = new GenericSrcConfigDialog( null, title, genericSrcClientConfig, encryptKey, useJavaHomePath, uo );
                genericSrcConfigDialog.getConfig( genericSrcClientConfig );

                // Show the config dialog frame if we're running in GUI mode.
                if (genericSrcClientConfig.guiMode)
                {
                    genericSrcConfigDialog.requestOKButtonFocus();
                    genericSrcConfigDialog.setVisible( true );
                    if (!genericSrcConfigDialog.isOkSelected())
                        System.exit( 0 );

                    // This GUI message frame shows all messages typed to the console.
                    messageFrame = new MessageFrame( "DalviNia (5.11) Port Forward Source Client" );
                    uo.setUserOutputObject( messageFrame );
                    messageFrame.setVisible( true );
                }

                genericSrcClientConfigs = genericSrcConfigDialog.getConfig( genericSrcClientConfig );
                for (Object object : genericSrcClientConfigs)
                {
                    if(object instanceof GenericSrcClientConfig)
                    {
                        ((GenericSrcClientConfig)object).checkValid();
                    }
                }
            }
            else
            {
                // Running from inside a jar file - a config file was already loaded from the jar file.
                // Load whatever src client config we were provided.
                try
                {
                    genericSrcClientConfigs.load( DalviNiaConstants.GENERIC_SRC_CLIENTS_CONFIG_FILE, encryptKey );
                    uo.info( "Loaded previous config from " + SimpleConfig.GetConfigFile( DalviNiaConstants.GENERIC_SRC_CLIENTS_CONFIG_FILE, true ) );
                }
                catch (Exception e)
                {
                    // Ignore load failures.
                }
            }
            uo.setExpertMode( genericSrcClientConfig.expertMode );

            // Save the config changes the user may have made.
            genericSrcClientConfig.save( DalviNiaConstants.GENERIC_SRC_CLIENT_CONFIG_FILE, useJavaHomePath, encryptKey );

            if(genericSrcClientConfig.sslTrustStoreFile != null && genericSrcClientConfig.sslTrustStoreFile.length() > 0)
                System.setProperty("javax.net.ssl.trustStore", genericSrcClientConfig.sslTrustStoreFile);
            // =========================================================================
            // ** If we get this far, all connection config info should be provided. **
            // =========================================================================

            checkForInvalidArgs();
            genericSrcClientConfig.checkValid();
            
            
            for (Object object : genericSrcClientConfigs)
            {
                genericSrcClientConfig = (GenericSrcClientConfig)object;
                
                GenericSrcClientThread genericSrcClientThread = new GenericSrcClientThread(uo, genericSrcClientConfig, srcConnectionHandlers);
                genericSrcClientThread.start();
                while(!genericSrcClientThread.isRunning())
                {
                    Thread.sleep(100);
                }
                genericSrcClientThreadList.add(genericSrcClientThread);
            }

            // This is the main waiting loop for the GenericSrcClientThread.
            if (messageFrame != null)
            {
                // If running in GUI mode with the message window (not from a jar), wait while it is visible.
                while (messageFrame.isVisible())
                {
                    Thread.sleep( 1000 );
                }
            }
            else
            {
                // Otherwise (console mode, or from a jar), wait while the genericSrcClient is running.
                while (true)
                {
                    boolean active = false;
                    for (GenericSrcClientThread genericSrcClientThread : genericSrcClientThreadList)
                    {
                        if(genericSrcClientThread.isRunning())
                        {
                            active = true;
                            break;
                        }
                    }
                    if(!active)
                        break;
                    
                    Thread.sleep( 1000 );
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (genericSrcClientConfig.guiMode)
                Dialogs.showErrorDialog( null, "Error", e.getMessage() );
            else
                uo.error( e );
        }

        // ======================================================
        // Finished, cleanup.
        // ======================================================
        for (SrcConnectionHandler srcConnectionHandler : srcConnectionHandlers)
        {
            srcConnectionHandler.closeSocket();
            srcConnectionHandler = null;
        }

        // Force an exit to make sure everything has stopped.
        System.exit( 0 );
    }

}
