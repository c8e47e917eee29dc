/*
 * Holds the constants shared by the DalviNia applications: buffer and block size limits, the image
 * resource folder, configuration file names, published JAR file names, application start class
 * names and one refresh interval.
 */
package dalvinia;

/**
 * Collection of all DalviNia application Constants 
 */
public class DalviNiaConstants 
{
	/**
	 * 65536 bytes (64 KiB), which also serves as the largest allowed block size below.
	 */
	public static final int RXBUFFERSIZE=65536;

	/**
	 * Together with MAX_BLOCK_SIZE this bounds a block size to the range 1024 to 65536 bytes;
	 * because the maximum is tied to RXBUFFERSIZE, a change to the buffer size moves the upper
	 * limit with it.
	 */
	public static final int MIN_BLOCK_SIZE=1024;
	public static final int MAX_BLOCK_SIZE=RXBUFFERSIZE;
	
	/**
	 * The leading and trailing slashes give an absolute classpath folder to which an image file
	 * name can be appended.
	 */
	public static final String IMAGES_PATH="/dalvinia/images/";
	
	/**
	 * Config files
	 */
	public static final String DEST_CLIENT_CONFIG_FILE="dalvinia.GenericDestClient.cfg";
	public static final String FILE_TRANSFER_CONFIG_FILE="dalvinia.FileTransferClient.cfg";
	public static final String VNC_DEST_CLIENT_CONFIG_FILE="dalvinia.VNCDestClient.cfg";
	public static final String SERVER_CONFIG_FILE="dalvinia.Server.cfg";
	public static final String VNC_SRC_CLIENT_CONFIG_FILE="dalvinia.VNCSrcClient.cfg";
	public static final String GENERIC_SRC_CLIENT_CONFIG_FILE="dalvinia.GenericSrcClientStarter.cfg";
	public static final String WEBSERVER_CONFIG_FILE="dalvinia.webserver.cfg";
	public static final String GENERIC_SRC_CLIENTS_CONFIG_FILE="dalvinia.GenericSrcClients.cfg";
	
	/**
	 * JAR files and other publishable files
	 */
	
	public static final String VNC_DEST_CLIENT_JAR_FILENAME="dalvinia_vncdest_client.jar";
	public static final String FILE_TRANSFER_DEST_CLIENT_JAR_FILENAME="dalvinia_file_transfer_dest_client.jar";
	public static final String PORT_FORWARD_DEST_CLIENT_JAR_FILENAME="dalvinia_port_forward_dest_client.jar";
	public static final String VNC_FILE_TRANSFER_SRC_CLIENT_FILENAME="dalvinia_vnc_file_transfer_src_client.jar";
	public static final String SERVER_JAR_FILENAME="dalvinia_server.jar";
	public static final String PORT_FORWARD_SRC_CLIENT_JAR_FILENAME="dalvinia_port_forward_src_client.jar";
	public static final String WEB_SERVER_JAR_FILENAME="dalvinia_web_server.jar";
	
	/**
	 * Applications start classes
	 */
	public static final String VNCDestClientStart="dalvinia.destclient.VNCDestClient";
	/**
	 * Fully qualified class names of the entry points, kept as strings rather than class
	 * references.
	 */
	public static final String FileTransferClientStartup = "dalvinia.filetransfer.dest.FileTransferClient";
	public static final String GenericDestClientStartup = "dalvinia.destclient.GenericDestClient";
	public static final String ServerStartup = "dalvinia.server.Server";
	public static final String GenericSourceClientStartup="dalvinia.srcclient.GenericSrcClient";
	public static final String WebServerStartup = "dalvinia.webserver.Main";
	
	/**
	 * Given in milliseconds, so 2000 means one refresh every two seconds.
	 */
	public static final int VNC_SRC_CLIENT_AUTO_REFRESH_RATE_MS = 2000;
}
