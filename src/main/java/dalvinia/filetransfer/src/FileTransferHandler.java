/*
 * Runs the client side of a remote file-transfer session: it opens a socket, swaps message objects
 * with a server through a FileTransferObjectMover, and keeps a Swing frame in step with a local
 * and a remote directory. The handler is itself the reader thread, and its run loop receives every
 * incoming object. It stores the results in shared fields (ok_to_send_file,
 * to_remote_transfer_complete, remoteFileDetailsObjectReceived, errorMessage,
 * remoteDirDetailsObject), which the worker threads started by sendFiles and getFiles poll with
 * short sleeps. setFileTransferFrame must come first and connect second, because connect opens the
 * streams, creates the object mover and starts that loop. Outgoing files go in blocks whose size
 * adapts to the gap between acknowledgements, while incoming files are written to a ".part" file,
 * checked by CRC32 and then renamed.
 */
package dalvinia.filetransfer.src;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.swing.JOptionPane;

import dalvinia.DalviNiaConstants;
import dalvinia.FileUtil;
import dalvinia.filetransfer.messages.AddDirObject;
import dalvinia.filetransfer.messages.DelDirEntriesObject;
import dalvinia.filetransfer.messages.DirDetailsObject;
import dalvinia.filetransfer.messages.ErrorObject;
import dalvinia.filetransfer.messages.FilePartReceivedObject;
import dalvinia.filetransfer.messages.FileTransferOKObject;
import dalvinia.filetransfer.messages.FileTransferObjectMover;
import dalvinia.filetransfer.messages.FileTransferServerGreetingObject;
import dalvinia.filetransfer.messages.IntCommandObject;
import dalvinia.filetransfer.messages.RemoteFileDetailsObject;
import dalvinia.filetransfer.messages.RenameRemoteObject;
import dalvinia.filetransfer.messages.SetDirObject;
import dalvinia.filetransfer.messages.SetParentDirObject;
import dalvinia.filetransfer.messages.StartToLocalFileCopyObject;
import dalvinia.filetransfer.messages.StartToRemoteFileCopyObject;
import dalvinia.filetransfer.messages.TransferFilePartObject;
import dalvinia.lib.gui.Dialogs;
import dalvinia.lib.gui.UI;
import dalvinia.lib.io.FileCRC32;
import dalvinia.lib.io.FileIO;
import dalvinia.server.Server;
import dalvinia.srcclient.VNCSrcClient;

/**
 * Extends Thread so that the start() call in connect runs run() as the reader loop. It implements
 * WindowListener only so that closing the frame saves the window geometry and the config.
 */
public class FileTransferHandler extends Thread implements WindowListener {
    /**
     * Limit, in seconds, on the gap between two acknowledgements; a longer gap makes
     * processFilePartReceivedObject halve the send block size.
     */
    public static final double     MAX_XFER_BLOCK_DELAY = 2.0; /* secs */

    private FileTransferFrame      fileTransferFrame;
    /**
     * dis and dos are both created in connect and both set to null in disconnect; every request
     * and acknowledgement in this class is written to dos, from the GUI thread, the worker threads
     * and the reader thread.
     */
    private DataInputStream           dis;
    private DataOutputStream          dos;
    /**
     * connect passes this config to VNCSrcClient.LoadConfig, and saveConfig writes it back after
     * most directory changes and when the window closes.
     */
    private FileTransferConfig        fileTransferConfig = new FileTransferConfig();
    private String                    configFile;
    private FileTransferObjectMover   objectMover;
    /**
     * Prints at most three decimals, so 2.5 seconds shows as "2.5" and 12.34567 as "12.346".
     */
    private       NumberFormat     formatter = new DecimalFormat("###.###");
    /**
     * Count of file bytes read per part; sendFiles resets it to MIN_BLOCK_SIZE, the reader thread
     * adapts it, and sendFile reads it before every block.
     */
    private int                    txBlockSize;
    /**
     * Sum of the rxByteCount values acknowledged during one send batch; it is the send progress
     * position and is reset only when a batch starts.
     */
    private int                    totalBytesTransferred;
    /**
     * Cancel flag tested by the send and receive loops; it is cleared at the start of each batch
     * and each sendFile, and the send thread sets it when a send fails.
     */
    private boolean                stopFileTransfer;
    /**
     * Last ErrorObject message from the reader thread; each request path clears it, sends, then
     * turns a non-null value into an IOException.
     */
    private String                 errorMessage;
    /**
     * Set by the reader thread when the server echoes the start-copy object; sendFile waits on it
     * before sending any data.
     */
    private boolean                ok_to_send_file;
    /**
     * Set by the reader thread on a FileTransferOKObject; sendFile waits on it after the last
     * part.
     */
    private boolean                to_remote_transfer_complete;
    /**
     * Time in milliseconds of the previous acknowledgement, or -1 when no acknowledgement has
     * arrived yet for the current file.
     */
    private double                 lastRxFilePartTime;
    private String                 fileBeingSent;
    /**
     * Decompressed bytes received over the whole get batch, reset once per batch rather than per
     * file, so the progress bar runs across all files.
     */
    private int                    currentFileGetByteCount;
    /**
     * Reply slot for getRemoteFileDetails; it is nulled before each request and filled by the
     * reader thread.
     */
    private RemoteFileDetailsObject remoteFileDetailsObjectReceived;
    /**
     * newFile is the final local path, created empty as a placeholder to claim the name; partFile
     * receives the data until the CRC check passes.
     */
    private File                   newFile;
    private File                   partFile;
    private boolean                to_local_transfer_complete;
    /**
     * Expected length and CRC32 of the file being received; saveFilePart compares the received
     * byte count with its length to detect completion.
     */
    private RemoteFileDetailsObject currentRemoteFileDetailsObject;
    /**
     * Append stream on partFile, opened by getRemoteFile and written by saveFilePart on the reader
     * thread.
     */
    private BufferedOutputStream   filePartBOS;
    private long                   fileRXByteCount;
    /**
     * Bytes sent over the wire for the current file, in either direction; it is the divisor of the
     * reported compression ratio.
     */
    private long                   currentFileCompressedByteCount;
    private FileTransferServerGreetingObject fileTransferServerGreetingObject;
    /**
     * Set once per get batch, so the receive time reported for a later file includes the time
     * spent on the earlier ones.
     */
    private long                   startRxFileTime;
    /**
     * Set true in the send thread's finally block, after success, failure or cancel alike;
     * upgradeRemote clears it before sendFiles and waits for it.
     */
    private boolean                allFilesSent;
    /**
     * Latest remote listing stored by the reader thread; upgradeRemote nulls it and waits for the
     * next one to arrive.
     */
    DirDetailsObject               remoteDirDetailsObject;
    
    public FileTransferHandler() {
    }

    /**
     * Disables the frame until run() starts and enables it. This handler is added as a window
     * listener only when the frame has no listener yet, so passing the same frame twice does not
     * register it twice.
     */
    public void setFileTransferFrame(FileTransferFrame frame) {
        fileTransferFrame = frame;
        fileTransferFrame.setEnabled(false);
        WindowListener listeners[] = frame.getWindowListeners();
        if (listeners.length == 0) {
            frame.addWindowListener(this);
        }
    }

    /**
     * Blocks on the socket connect, loads or creates the per-machine config, places the frame,
     * reads the greeting, sets both directories and then starts the reader thread. Any I/O
     * failure, including a wrong first object, reaches the caller as an IOException.
     */
    public void connect(String address, int port, String connectedPC) throws IOException, IllegalAccessException {
        //=========================
        // connect
        //=========================
        fileTransferFrame.setStatusMessage("Connecting to '" + connectedPC + "', please wait...");
        // The Socket constructor blocks until the connection is made or throws an IOException.
        Socket socket = new Socket(address, port);

        // Both streams wrap the same socket; closing dos in disconnect also closes the socket.
        dis = new DataInputStream(socket.getInputStream());
        dos = new DataOutputStream(socket.getOutputStream());

        // One config file per connected PC; for example "office" gives
        // "dalvinia.FileTransferConfig.office.cfg".
        configFile = "dalvinia.FileTransferConfig." + connectedPC + ".cfg";
        
        // If loading fails for any reason, the current defaults are written out, which creates the
        // file for the next session.
        try {
            VNCSrcClient.LoadConfig(configFile, fileTransferConfig);
        } catch (Exception ex) {
            saveConfig();
        }
        
        // A negative saved coordinate means no usable position, so the frame is centred on the
        // screen instead.
        if (fileTransferConfig.guiXPos >= 0 && fileTransferConfig.guiYPos >= 0) {
            fileTransferFrame.setLocation(fileTransferConfig.guiXPos, fileTransferConfig.guiYPos);
        } else {
            UI.CenterOnScreen(fileTransferFrame);
        }
        
        fileTransferFrame.setSize(fileTransferConfig.guiWidth, fileTransferConfig.guiHeight);
        fileTransferFrame.validate();
        fileTransferFrame.setLocalRemoteSplit_50_50();

        // The run loop keeps reading only while this mover is non-null; disconnect nulls it to end
        // the loop.
        objectMover = new FileTransferObjectMover();

        // Get the greeting
        Object object = objectMover.getObject(dis);

        // The greeting must be the first object on the stream; anything else means the peer is not
        // this protocol's server.
        if (!(object instanceof FileTransferServerGreetingObject)) {
            throw new IOException(address + ":" + port + " is not a FileTransfer server.");
        }

        fileTransferServerGreetingObject = (FileTransferServerGreetingObject)object;
        fileTransferFrame.setStatusMessage("" + fileTransferServerGreetingObject);

        fileTransferFrame.setStatusMessage("Connected to " + address + ":" + port);

        //=============================================
        // Set the local and remote paths
        //=============================================
        if (fileTransferConfig.localDir == null || fileTransferConfig.localDir.length() == 0) {
            fileTransferConfig.localDir = "/";
        }

        // The local listing is built at once on this thread, whereas the remote one below arrives
        // asynchronously.
        setLocalDir(fileTransferConfig.localDir);

        Delay(250);

        if (fileTransferConfig.remoteDir == null || fileTransferConfig.remoteDir.length() == 0) {
            fileTransferConfig.remoteDir = "/";
        }

        // setRemoteDir only sends the request; the DirDetailsObject reply stays queued on the
        // socket until start() below begins the reader loop.
        setRemoteDir(fileTransferConfig.remoteDir);

        //===================================
        // Start the object load thread
        //===================================
        start();
        
        //===================================
        // Check remote version, ideally
        // it should the same as this client
        //===================================
        if (fileTransferServerGreetingObject.serverVersion < Server.VERSION) {
            upgradeRemote(fileTransferServerGreetingObject.serverVersion, fileTransferServerGreetingObject.tempDir);
        }
        
    }

    /**
     * Synchronized so that the reader thread and the upgrade path cannot tear down the frame and
     * streams at the same moment. Nulling objectMover makes the run loop stop at its next check,
     * and after that any read error is dropped silently in run().
     */
    private synchronized void disconnect() {
        //==========================================================
        // Close all the GUIs associated with this file transfer
        //==========================================================
        if (fileTransferFrame != null) {
            fileTransferFrame.setVisible(false);
            fileTransferFrame = null;
        }

        if (dos != null) {
            try {
	            dos.close();
            } catch (Exception x) {
            	
            } finally {
	            dos       = null;
	            dis       = null;
	            objectMover = null;
            }
        }
    }
    
    /**
     * Switches both sides to the temp directories and sends the CRC file and the jar. It waits for
     * the send thread and, when both files were sent, restores both directories, sends the command
     * object and then disconnects. It returns true only when it has disconnected.
     */
    private boolean upgradeRemote(double remoteVersion, String remoteTempDir) {
        boolean         upgraded    = false;
        String          errorMsg    = null;
        File            localTempDir;
        int           yesNo;
        
        yesNo = JOptionPane.showConfirmDialog(fileTransferFrame, 
        		"The remote dalvinia version is " + remoteVersion + ". Do you wish to upgrade it to " + Server.VERSION + " ?", "Remote", JOptionPane.YES_NO_OPTION);
        
        if (yesNo == JOptionPane.YES_OPTION) {
	        // The current directories are kept so they can be restored after the temp directories
	        // have been used.
	        String local = fileTransferConfig.localDir;
	        String remote = fileTransferConfig.remoteDir;
	        
	        // The jar is taken from the installation directory, while the copy that is sent lives
	        // in the local temp directory.
	        File srcJarFile = new File(FileTransferFrame.InstallationDir, "dalvinia.jar");
	        
	        localTempDir = new File(System.getProperty("java.io.tmpdir"));
	        // Nulled so that the wait below ends only on the listing produced by the setRemoteDir
	        // call that follows.
	        remoteDirDetailsObject = null;
	        setRemoteDir(remoteTempDir);
	        setLocalDir(localTempDir.getAbsolutePath());
	        // The check below needs the temp folder's listing, which the reader thread stores
	        while (remoteDirDetailsObject == null) {
	            Delay(10);
	        }
	        
	        //===========================================
	        // Check that the remote has not failed a 
	        // previous attemp to upgrade
	        //===========================================
	        for (String f: remoteDirDetailsObject.files) {
	            // The uprade failed if the "dalvinia.jar.crc32" file exists, do no continue
	            if (f.equals("dalvinia.jar.crc32")) {
	                errorMsg = "A previous upgrade has failed ("+remoteTempDir+"/dalvinia.jar.crc32 file found). Ensure dalvinia_upgrade.jar is in the same path as the dalvinia.jar file on the remote machine.";
	            }
	        }
	        
	        if (errorMsg == null) {
	            // The jar is copied into the local temp directory because sendFiles resolves names
	            // against localDir, which now points there.
	            if (srcJarFile.isFile()) {
	                try {
	                    File destJarFile = new File(localTempDir, "dalvinia.jar");
	                    destJarFile.delete();
	                    FileIO.CopyFile(srcJarFile.getAbsolutePath(), destJarFile.getAbsolutePath());
	                    
	                    // Create a CRC32 file to verify uperated jar file
	                    FileCRC32   fileCRC32 = new FileCRC32(srcJarFile);
	                    // The CRC is taken from the source jar, whose bytes match the copy just
	                    // made.
	                    fileCRC32.calculateCRC32();
	                    
	                    long        crc32;
	                    crc32 = fileCRC32.getCRC32();
	                    
	                    File crc32File = new File(localTempDir, "dalvinia.jar.crc32");
	                    crc32File.delete();
	                    // The CRC is written as a single line of decimal text.
	                    FileIO.SetLines(crc32File.getAbsolutePath(), new String[] {"" + crc32});
	                    
	                    // Cleared before sendFiles so that the wait below sees only this batch
	                    // finishing.
	                    allFilesSent = false;
	                    
	                    // Copy the crc32 and jar file to the remote machine.
	                    sendFiles(new String[] {"dalvinia.jar.crc32", "dalvinia.jar"});
	                    
	                    // The flag is set on failure too, so the stopFileTransfer check that
	                    // follows is what tells success from failure.
	                    while(!allFilesSent) {
	                        Thread.sleep(250);
	                    }
	                    if (stopFileTransfer) {
	                        throw new IOException("The upgrade files were not sent to the remote machine.");
	                    }
	                    
	                    // Both directories are restored before RESTART is sent, which also saves
	                    // them in the config.
	                    setRemoteDir(remote);
	                    setLocalDir(local);
	                    //================================================
	                    // Upgrade files sent to remote machine, now 
	                    // tell the remote to restart and disconnect this end
	                    //================================================
	                    IntCommandObject commandObject = new IntCommandObject();
	                    commandObject.command = IntCommandObject.RESTART;
	                    // After this command the session is closed at once with disconnect, so no
	                    // reply is read.
	                    objectMover.sendObject(dos, commandObject);
	                    
	                    JOptionPane.showMessageDialog(null, "Upgrade complete. The remote client software is now restarting.", "Upgrade", JOptionPane.INFORMATION_MESSAGE);
	                    disconnect();
	                    upgraded = true;
	                }
	                catch(Exception x) {
	                    x.printStackTrace();
	                    
	                    // getLocalizedMessage can return null, hence the generic fallback text.
	                    errorMsg = x.getLocalizedMessage();
	                    
	                    if (errorMsg == null) {
	                        errorMsg = "Unknown error sendng file.";
	                    }
	                }
                } else {
                    errorMsg = "The local file "+srcJarFile+" file not found. Unable to continue upgrade";
                }
            }
            
            // One dialog reports any of the three failures: the marker file, a missing jar, or a
            // send error.
            if (errorMsg != null) {
                JOptionPane.showMessageDialog(fileTransferFrame, errorMsg, "Upgrade Failed", JOptionPane.ERROR_MESSAGE);
            }
            
            // Once disconnected there is nothing left to restore
            if (!upgraded) {
                setRemoteDir(remote);
                setLocalDir(local);
            }
        }
        
        return upgraded;
    }

    /**
     * Writes one line to the frame's status area; it needs fileTransferFrame to be non-null, so it
     * must not run after disconnect.
     */
    private void showStatus(String line) {
        fileTransferFrame.setStatusMessage(line);
    }

    /**
     * At a root, getParentFile returns null and nothing changes. Unlike setLocalDir, this path
     * does not save the config.
     */
    public void upLocalDir() {
        showStatus("Change to local parent directory of " + fileTransferConfig.localDir);
        File parent = new File(fileTransferConfig.localDir).getParentFile();

        if (parent != null) {
            fileTransferConfig.localDir = parent.getAbsolutePath();
            setLocalDirDetails();
        }
    }

    /**
     * Builds a DirDetailsObject for localDir by splitting its entries into directories and files,
     * and hands it to the frame. It returns without updating the frame when localDir is not a
     * directory.
     */
    private void setLocalDirDetails() {
        DirDetailsObject dirDetailsObject = new DirDetailsObject();
        dirDetailsObject.dir = fileTransferConfig.localDir;
        
        File f = new File(dirDetailsObject.dir);
        if (!f.isDirectory()) {
            return;
        }
        
        File[] fl = f.listFiles();
        Vector<String> dirs = new Vector<String>();
        Vector<String> files = new Vector<String>();
        
        for (int i = 0; i < fl.length; i++) {
            if (fl[i].isDirectory()) {
                dirs.add(fl[i].getName());
            } else {
                files.add(fl[i].getName());
            }
        }
        
        // The vectors are copied into arrays in the order listFiles returned them; no sorting
        // takes place.
        dirDetailsObject.dirs = new String[dirs.size()];
        dirDetailsObject.files = new String[files.size()];
        
        for (int i = 0; i < dirs.size(); i++) {
            dirDetailsObject.dirs[i] = dirs.get(i);
        }
        
        for (int i = 0; i < files.size(); i++) {
            dirDetailsObject.files[i] = files.get(i);
        }
        
        fileTransferFrame.setLocalDirDetails(dirDetailsObject);
    }

    /**
     * Save failures only reach the status line; the session carries on with the in-memory config.
     */
    public void saveConfig() {
        try {
            VNCSrcClient.SaveConfig(configFile, fileTransferConfig);
        } catch (Exception ex) {
            if (ex != null) {
                fileTransferFrame.setStatusMessage(ex.getLocalizedMessage());
            }
        }
    }

    /**
     * An unreadable directory keeps the old one. A missing path falls back to "/", so "/no/such"
     * leads to a second call with "/", and the length guard stops the recursion if "/" itself is
     * not a directory. The config is saved on every call, so it is saved twice on the fallback
     * path.
     */
    public void setLocalDir(String newLocalDir) {
        File _newLocalDir = new File(newLocalDir);
        showStatus("Set local directory to " + _newLocalDir);

        if (_newLocalDir.isDirectory()) {
            if (_newLocalDir.canRead()) {
                fileTransferConfig.localDir = _newLocalDir.getAbsolutePath();
                setLocalDirDetails();
            } else {
                fileTransferFrame.setStatusMessage("No read access to " + newLocalDir);
            }
        } else {
            showStatus("Failed to set local path to " + _newLocalDir);

            if (newLocalDir.length() > 1) {
                setLocalDir("/");
            }
        }

        saveConfig();
    }

    public void refreshLocalDir() {
        showStatus("Refresh local dir of " + fileTransferConfig.localDir);
        setLocalDirDetails();
    }

    /**
     * Accepts exactly one selected name; directories are shown in brackets, so "[docs]" becomes
     * "docs" before the rename. The listing is refreshed even when the user cancels or the rename
     * fails.
     */
    public void renameLocal(String[] filesToRename) {
        if (filesToRename.length == 0) {
            JOptionPane.showMessageDialog(fileTransferFrame, "No local file or directory selected to rename", "Rename local file/dir", JOptionPane.ERROR_MESSAGE);
            return;
        } else if (filesToRename.length != 1) {
            JOptionPane.showMessageDialog(fileTransferFrame, "To many local files or directories are selected. The must be renamed one at a time.", "Rename local file/dir", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        String currentName = filesToRename[0];
        currentName = currentName.replace('[', ' ');
        currentName = currentName.replace(']', ' ');
        currentName = currentName.trim();
        // showInputDialog returns null on cancel, and an empty answer is ignored as well.
        String newName = JOptionPane.showInputDialog("Please enter the new name for the selected file/folder", currentName);
        if (newName != null && newName.length() > 0) {
            File currentF = new File(fileTransferConfig.localDir, currentName);
            File newF = new File(fileTransferConfig.localDir, newName);
            
            if (!currentF.renameTo(newF)) {
                JOptionPane.showMessageDialog(fileTransferFrame, "Failed to rename "+currentName, "Delete local file", JOptionPane.ERROR_MESSAGE);
            }
        }
        refreshLocalDir();
    }

    /**
     * File.delete removes only files and empty directories. A failure is noticed only when the
     * entry is still a file, and the loop then stops at that first failure.
     */
    public void deleteLocalFiles(String[] filesToDelete) {
        String title = "Delete from local folder";
        Vector entriesToBeDeleted = getConfirmedFilesToBeDeleted(filesToDelete, title, "Do you wish to delete all the selected local files and folders ?");

        for (int i = 0; i < entriesToBeDeleted.size(); i++) {
            File f = new File(fileTransferConfig.localDir, entriesToBeDeleted.elementAt(i).toString());
            showStatus("Delete " + f + " from local directory");
            f.delete();
            
            if (f.isFile()) {
                JOptionPane.showMessageDialog(fileTransferFrame, "Failed to delete " + entriesToBeDeleted.elementAt(i).toString(), "Delete local file", JOptionPane.ERROR_MESSAGE);
                break;
            }
        }

        refreshLocalDir();
    }

    /**
     * Asks a single question for the whole selection; any answer other than Yes yields an empty
     * vector, so callers do nothing. Bracketed directory names are stripped here too.
     */
    private Vector<String> getConfirmedFilesToBeDeleted(String[] fileList, String title, String prompt) {
            Vector<String> filesToBeDeleted = new Vector<String>();
            
            int response = JOptionPane.showConfirmDialog(fileTransferFrame, prompt, title, JOptionPane.YES_NO_OPTION);
        
            if (response == JOptionPane.YES_OPTION) {
                for (int i = 0; i < fileList.length; i++) {
                    String dirStr = fileList[i];
                    
                    dirStr = dirStr.replace('[', ' ');
                    dirStr = dirStr.replace(']', ' ');
                    dirStr = dirStr.trim();
        
                    filesToBeDeleted.addElement(dirStr);
                }    
            }

            return filesToBeDeleted;
    }

    /**
     * mkdirs also creates missing parents, so "a/b" makes two levels. After a failure the handler
     * still moves into the path; an existing folder is simply entered, and a missing one falls
     * back to "/".
     */
    public void addLocalFolder() {
        String title = "Add local Folder";
        String folderName = JOptionPane.showInputDialog(fileTransferFrame, "Please enter the name of the folder to create.", title, JOptionPane.INFORMATION_MESSAGE);
        
        if (folderName != null) {
            File f = new File(fileTransferConfig.localDir, folderName);
            showStatus("Add local dir of " + f);
            
            if (!f.mkdirs()) {
                JOptionPane.showMessageDialog(fileTransferFrame, "Failed to create the " + folderName + " folder.", title, JOptionPane.ERROR_MESSAGE);
            }
            
            setLocalDir(f.getAbsolutePath());
        }
    }

    /**
     * fileTransferConfig.remoteDir changes only when the server's DirDetailsObject reply reaches
     * run(), so the saveConfig here stores the previous remote directory and the reply path saves
     * again.
     */
    public void setRemoteDir(String remoteDir) {
        SetDirObject setDirObject = new SetDirObject();
        setDirObject.dir = remoteDir;
        showStatus("Change remote directory to " + remoteDir + ", waiting for details...");
        
        try {
            objectMover.sendObject(dos, setDirObject);
        } catch (IOException e) {
            fileTransferFrame.setStatusMessage("Failed to set the remote dir to " + remoteDir);
        }
        saveConfig();
    }

    /**
     * The server works out the parent; the reply listing updates remoteDir and saves the config in
     * run().
     */
    public void upRemoteDir() {
        SetParentDirObject setParentDirObject = new SetParentDirObject();
        setParentDirObject.dir = fileTransferConfig.remoteDir;
        showStatus("Change to remote parent directory of " + setParentDirObject.dir + ", waiting for details...");
        
        try {
            objectMover.sendObject(dos, setParentDirObject);
        } catch (IOException e) {
            fileTransferFrame.setStatusMessage("Failed to set the remote dir to the parent of " + fileTransferConfig.remoteDir);
        }
    }

    /**
     * Re-requests the listing of the remote directory as last reported by the server.
     */
    public void refreshRemoteDir() {
        showStatus("Refresh remote directory of " + fileTransferConfig.remoteDir);
        
        SetDirObject setDirObject = new SetDirObject();
        setDirObject.dir = fileTransferConfig.remoteDir;
        
        try {
            objectMover.sendObject(dos, setDirObject);
        } catch (IOException e) {
            fileTransferFrame.setStatusMessage("Failed to refresh the remote dir of " + setDirObject.dir);
        }
    }

    /**
     * Sends only the bare old and new names, with no directory, and no listing refresh is
     * requested here.
     */
    public void renameRemote(String[] filesToRename) {
        if (filesToRename.length == 0) {
            JOptionPane.showMessageDialog(fileTransferFrame, "No remote file or directory selected to rename", "Rename local file/dir", JOptionPane.ERROR_MESSAGE);
            return;
        } else if (filesToRename.length != 1) {
            JOptionPane.showMessageDialog(fileTransferFrame, "To many remote files or directories are selected. The must be renamed one at a time.", "Rename local file/dir", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        String currentName = filesToRename[0];
        currentName = currentName.replace('[', ' ');
        currentName = currentName.replace(']', ' ');
        currentName = currentName.trim();
        
        String newName = JOptionPane.showInputDialog("Please enter the new name for the selected file/folder", currentName);
        if (newName != null && newName.length() > 0) {
            RenameRemoteObject renameRemoteObject = new RenameRemoteObject();
            renameRemoteObject.from = currentName;
            renameRemoteObject.to   = newName;

            try {
                objectMover.sendObject(dos, renameRemoteObject);
            } catch (IOException e) {
                fileTransferFrame.setStatusMessage("Failed to rename the remote files/directories: ");
            }
        }
    }

    /**
     * Nothing is sent when the user declines, because the confirmed list is then empty.
     */
    public void deleteRemoteFiles(String[] filesToDelete) {
        String title = "Delete from remote folder";
        Vector<String> entriesToBeDeleted = getConfirmedFilesToBeDeleted(filesToDelete, title, "Do you wish to delete all the selected remote files and folders ?");

        if (entriesToBeDeleted.size() > 0) {
            DelDirEntriesObject delEntriesObject = new DelDirEntriesObject();
            delEntriesObject.entries = entriesToBeDeleted;

            try {
                objectMover.sendObject(dos, delEntriesObject);
            } catch (IOException e) {
                fileTransferFrame.setStatusMessage("Failed to delete the remote files/directories: ");
            }
        }
    }

    /**
     * The name is sent as typed; a cancelled dialog returns null and sends nothing.
     */
    public void addRemoteFolder() {
        String title = "Add remote Folder";
        String folderName = JOptionPane.showInputDialog(fileTransferFrame, "Please enter the name of the folder to create.", title, JOptionPane.INFORMATION_MESSAGE);
        
        if (folderName != null) {
            AddDirObject addDirObject = new AddDirObject();
            addDirObject.dir = folderName;
            
            showStatus("Add remote directory of " + folderName);

            try {
                objectMover.sendObject(dos, addDirObject);
            } catch (IOException e) {
                fileTransferFrame.setStatusMessage("Failed to set the remote dir to " + folderName);                
            }
        }
    }

    /**
     * Sends the frame's current local selection; this returns at once and the transfer runs on its
     * own thread.
     */
    public void copyToRemote() {
        String[] filesToSend = fileTransferFrame.getSelectedLocalFiles();

        sendFiles(filesToSend);
    }

    /**
     * Directories are filtered out, and the warning is shown on the calling thread before the
     * worker starts.
     */
    public void sendFiles(String[] fileDirList) {
        Vector files = getFileList(fileDirList);

        // Runs one batch: it resets the block size, total and cancel flag, disables the frame
        // while sending, and always re-enables it, refreshes the remote listing and sets
        // allFilesSent at the end.
        class SendFilesThread extends Thread {
            private Vector files;

            public SendFilesThread(Vector files) {
                this.files = files;
            }

            public void run() {
                // Reset once per batch; within a batch the adapted size carries over from one file
                // to the next.
                txBlockSize = DalviNiaConstants.MIN_BLOCK_SIZE;
                totalBytesTransferred = 0;
                stopFileTransfer = false;
                
                fileTransferFrame.showFileTransferPanel(true);
                fileTransferFrame.setEnabled(false);
                
                try {
                    // The total is an int sum of local file sizes and sets the progress bar's
                    // range.
                    fileTransferFrame.setTotalFileTransferByteCount(getTotalSize(files));

                    if (files.size() > 0) {
                        fileTransferFrame.setFileTransferProgress(files.elementAt(0).toString(), 0);
                    }

                    for (int i = 0; i < files.size(); i++) {
                        // sendFile returns the field itself, so this assignment keeps whatever
                        // size the acknowledgements have set.
                        txBlockSize = sendFile(files.elementAt(i).toString());
                        if (stopFileTransfer) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    // A failed send stops the batch like a cancel, which the upgrade checks
                    stopFileTransfer = true;
                    // A failure ends the whole batch; files after the failing one are not
                    // attempted.
                    JOptionPane.showMessageDialog(fileTransferFrame, e.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                } finally {
	                // The frame is re-enabled and the panel hidden whether the batch succeeded,
	                // failed or was cancelled.
	                fileTransferFrame.setEnabled(true);
	                fileTransferFrame.showFileTransferPanel(false);
	
	                try {
	                    refreshRemoteDir();
                    } catch (Exception x) {
                        JOptionPane.showMessageDialog(fileTransferFrame, x.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                    // Set last, after the refresh request, so a waiter such as upgradeRemote
                    // resumes only once the batch is fully done.
                    allFilesSent = true;
                }
            }
        }
        
        SendFilesThread sendFilesThread = new SendFilesThread(files);
        sendFilesThread.start();
    }
    
    /**
     * Announces name, length and CRC32, waits for the server to echo the start object, streams the
     * file in txBlockSize parts, then waits for FileTransferOKObject. It returns early with no
     * exception if stopFileTransfer is set while waiting.
     */
    public int sendFile(String file) throws IOException {
        CRC32                   localFileCRC32 = new CRC32();
        // MAX_BLOCK_SIZE is the upper cap on txBlockSize, so a read of txBlockSize bytes always fits.
        byte[]                  buffer = new byte[DalviNiaConstants.MAX_BLOCK_SIZE];
        BufferedInputStream     bis = null;
        int                     bytesTransferred = 0;
        
        // All per-file handshake state is cleared before the start object is sent, so replies to
        // an earlier file cannot satisfy these waits.
        ok_to_send_file = false;
        errorMessage = null;
        stopFileTransfer = false;
        to_remote_transfer_complete = false;
        currentFileCompressedByteCount = 0;
        // -1 makes the first acknowledgement of this file only record its time rather than resize
        // the block.
        lastRxFilePartTime = -1;
        fileBeingSent = file;
        
        showStatus("Send " + file + " to remote machine");
        File f = new File(fileTransferConfig.localDir, file);
        
        // Only regular files under localDir can be sent; a missing name or a directory fails the
        // batch.
        if (!f.isFile()) {
            throw new IOException(file + ", file not found.");
        }
        
        StartToRemoteFileCopyObject startToRemoteFileCopyObject = new StartToRemoteFileCopyObject();
        startToRemoteFileCopyObject.file   = file;
        startToRemoteFileCopyObject.length = f.length();
        // The CRC is computed over the whole file before any data is sent, so the file is read
        // twice.
        startToRemoteFileCopyObject.crc32  = FileUtil.GetLocalFileCrc32(f);
        
        objectMover.sendObject(dos, startToRemoteFileCopyObject);
        
        // There is no timeout: the wait ends only on the go-ahead, an error from the reader
        // thread, or a cancel.
        while (!ok_to_send_file) {
            if (errorMessage != null) {
                throw new IOException(errorMessage);
            }
            
            if (stopFileTransfer) {
                return txBlockSize;
            }
            
            Delay(10);
        }
        
        long startTxTime = System.currentTimeMillis();
        
        try {
            bis = new BufferedInputStream(new FileInputStream(f));
            
            while (true) {
                // bytesTransferred counts raw bytes read, so the loop ends at the file length, at
                // end of stream, or on cancel.
                if  (stopFileTransfer || bytesTransferred >= f.length()) {
                    break;
                }
                
                // txBlockSize can change between iterations as acknowledgements arrive, and a read
                // may return fewer bytes than asked.
                int readByteCount = bis.read(buffer, 0, txBlockSize);
                if (readByteCount != -1) {
                    sendFilePart(buffer, readByteCount);
                    localFileCRC32.update(buffer, 0, readByteCount);
                    bytesTransferred += readByteCount;
                } else {
                	break;
                }
                
                // An ErrorObject that arrives mid-stream stops the send after the part that was
                // just written.
                if (errorMessage != null) {
                    throw new IOException(errorMessage);
                }
            }
            
            // The server confirms the whole file with FileTransferOKObject; no data is read from
            // the file while waiting.
            while (!to_remote_transfer_complete) {
                if (errorMessage != null) {
                    throw new IOException(errorMessage);
                }
                
                if (stopFileTransfer) {
                    return txBlockSize;
                }
                
                Delay(10);
            }
            
            // Statistics are shown only for non-empty files; for example 1,000,000 bytes sent as
            // 250,000 in 2 seconds gives a ratio of 4.0 and 1,000,000 × 8 / 2 / 1E06 = 4 Mbps.
            if (f.length() > 0 && currentFileCompressedByteCount > 0) {
                double compressionRatio = (double)f.length() / (double)currentFileCompressedByteCount;
                double txSeconds = (double)(System.currentTimeMillis() - startTxTime) / 1000d;
                
                fileTransferFrame.setStatusMessage("Successfully sent:       " + f.getName());
                fileTransferFrame.setStatusMessage("File size:               " + f.length());
                fileTransferFrame.setStatusMessage("Transfer time (Seconds): " + formatter.format(txSeconds));
                
                if (txSeconds > 0.0) {
                    String txRate = formatter.format((double)(f.length() * 8) / txSeconds / 1E06);
                    fileTransferFrame.setStatusMessage("Rate (Mbps):             " + txRate);
                }
                
                fileTransferFrame.setStatusMessage("Compression ratio:       " + compressionRatio + " to 1");
            }
        } finally {
        	// The catch also covers bis still being null when opening the file failed.
        	try {bis.close();} catch (Exception x) {}
        }
        
        return txBlockSize;
    }

    /**
     * Deflates one block into a buffer the size of the input. If the result is not smaller,
     * deflate has filled that buffer and the raw bytes are sent instead. For example, 4096 bytes
     * of text that compress to 900 go as 900 compressed bytes, while 4096 random bytes go raw.
     */
    private void sendFilePart(byte[] buffer, int length) throws IOException {
        boolean	compressed = false;
        
        byte[]		compressed_buffer =	new byte[length];
        Deflater	compresser = new Deflater();
        
        compresser.setInput(buffer, 0, length);
        compresser.finish();
        
        int	compressedDataLength = compresser.deflate(compressed_buffer);
        
        if (compressedDataLength < length) {
            compressed = true;
            buffer = compressed_buffer;
            length = compressedDataLength;
        }
        // In both cases this adds the number of bytes actually sent, since compressedDataLength
        // equals length whenever the raw block is used.
        currentFileCompressedByteCount += compressedDataLength;
        byte[]	tempBuffer;
        
        // The part is trimmed to its exact length, because the raw buffer is MAX_BLOCK_SIZE long
        // and the compressed buffer is as long as the input.
        if (buffer.length == length) {
            tempBuffer	= buffer;
        } else {
            tempBuffer	= new byte[length];
            System.arraycopy(buffer, 0, tempBuffer, 0, length);
        }
        
        TransferFilePartObject	transferFilePartObject = new TransferFilePartObject();
        transferFilePartObject.compressed = compressed;
        transferFilePartObject.buffer	  = tempBuffer;
        
        objectMover.sendObject(dos, transferFilePartObject);
        
        // Checked after every part so that an error from the reader thread or a cancel stops the
        // stream promptly.
        if (errorMessage != null) {
            throw new IOException(errorMessage);
        }
        
        if (stopFileTransfer) {
            throw new IOException("File transfer cancelled");
        }
    }

    /**
     * Names that are not regular files under localDir add nothing; the sum is kept in an int.
     */
    public int getTotalSize(Vector localFiles) {
        File f;
        int totalSize = 0;
        
        for (int i = 0; i < localFiles.size(); i++) {
            f = new File(fileTransferConfig.localDir, localFiles.elementAt(i).toString());
            
            if (f.isFile()) {
                totalSize += f.length();
            }
        }
        
        return totalSize;
    }

    /**
     * Bracketed names mark directories, which are dropped with a single warning however many were
     * selected.
     */
    private Vector getFileList(String[] fileDirArray) {
        boolean showIgnoringDirsDialog = false;
        Vector  files = new Vector();

        for (int i = 0; i < fileDirArray.length; i++) {
            if (fileDirArray[i].startsWith("[") && fileDirArray[i].endsWith("]")) {
                //===============================================================
                // Is a directory, alert the user that this is not yet supported
                //===============================================================
                showIgnoringDirsDialog = true;
            } else {
                files.addElement(fileDirArray[i]);
            }
        }

        if (showIgnoringDirsDialog) {
            JOptionPane.showMessageDialog(fileTransferFrame, "The directories that you selected will not be transfered.", "Warning", JOptionPane.ERROR_MESSAGE);
        }

        return files;
    }

    /**
     * An interrupt is printed and swallowed, so a polling caller simply checks its condition
     * again.
     */
    public static void Delay(int ms) {
        try {Thread.sleep(ms);} catch (InterruptedException e) {e.printStackTrace();}
    }

    /**
     * Fetches the frame's current remote selection on a separate thread.
     */
    public void copyToLocal() {
        String[] filesToGet = fileTransferFrame.getSelectedRemoteFiles();
        getFiles(filesToGet);
    }

    /**
     * Directories are filtered out on the calling thread; the worker then fetches details for
     * every file before receiving any of them.
     */
    public void getFiles(String[] fileDirList) {
        Vector files = getFileList(fileDirList);
        
        // The constructor runs on the caller's thread and creates one details object per name,
        // holding only the name until run() fills in length and CRC.
        class GetFilesThread extends Thread {
            private Vector<RemoteFileDetailsObject> filesDetail = new Vector<RemoteFileDetailsObject>();

            public GetFilesThread(Vector files) {
                for(int i = 0; i < files.size(); i++) {
                    RemoteFileDetailsObject remoteFileDetailsObject = new RemoteFileDetailsObject();
                    remoteFileDetailsObject.file = files.elementAt(i).toString();

                    filesDetail.add(remoteFileDetailsObject);
                }
            }

            public void run() {
                long    totalByteCount = 0;
                
                // The frame is disabled for the whole batch and re-enabled in the finally block.
                stopFileTransfer = false;
                
                fileTransferFrame.setEnabled(false);
                fileTransferFrame.showFileTransferPanel(true);
                
                try {
                    //===================================================
                    // Get the details of all the files to be transfered
                    //===================================================
                	for (RemoteFileDetailsObject remoteFileDetailsObject : filesDetail) {
                        fileTransferFrame.setFileTransferProgress("Reading " + remoteFileDetailsObject.file + " details, please wait...", 0);

                        // One blocking request per file; its length and CRC are copied into the
                        // entry used later for the transfer.
                        RemoteFileDetailsObject rfdo = getRemoteFileDetails(remoteFileDetailsObject.file);
                        remoteFileDetailsObject.length = rfdo.length;
                        remoteFileDetailsObject.crc32  = rfdo.crc32;

                        // The batch total is the sum of the remote lengths and becomes the
                        // progress bar's range after an int cast.
                        totalByteCount += rfdo.length;

                        if (stopFileTransfer) {
                            break;
                        }
                    }

                    //==================================
                    // Get all the files now.
                    //==================================
                    currentFileGetByteCount = 0;
                    // The timer starts once for the whole batch, not once per file.
                    startRxFileTime = System.currentTimeMillis();

                    fileTransferFrame.setTotalFileTransferByteCount((int)totalByteCount);
                    
                	for (RemoteFileDetailsObject remoteFileDetailsObject : filesDetail) {
                        if (stopFileTransfer) {
                            break;
                        }

                        // Blocks until this file completes, fails or is cancelled; the data itself
                        // is written by the reader thread.
                        getRemoteFile(remoteFileDetailsObject);
                    }
                } catch (Exception e) {
                    // Any failure ends the rest of the batch, but stopFileTransfer is not set
                    // here.
                    JOptionPane.showMessageDialog(fileTransferFrame, e.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                } finally {
                	fileTransferFrame.showFileTransferPanel(false);
                	fileTransferFrame.setEnabled(true);
                }
                // Runs after every outcome, so files that arrived before a failure appear in the
                // local listing.
                refreshLocalDir();
            }
        }
        
        GetFilesThread getFilesThread = new GetFilesThread(files);
        getFilesThread.start();
    }
    
    /**
     * Sends a details request carrying only the name and polls every 250 ms, with no timeout,
     * until the reader thread stores a reply or an error.
     */
    public RemoteFileDetailsObject getRemoteFileDetails(String filename) throws IOException {
    	RemoteFileDetailsObject remoteFileDetailsObject = new RemoteFileDetailsObject();
    	remoteFileDetailsObject.file = filename;
        
        errorMessage	        = null;
        remoteFileDetailsObjectReceived    = null;
        objectMover.sendObject(dos, remoteFileDetailsObject);

        while(remoteFileDetailsObjectReceived == null && errorMessage == null) {
            Delay(250);
        }

        if (errorMessage != null) {
            throw new IOException(errorMessage);
        }
        
        return remoteFileDetailsObjectReceived;
    }

    /**
     * Refuses to overwrite an existing file or directory, clears a leftover empty .part file,
     * creates the .part file and an empty placeholder for the final name, then asks the server to
     * send. It returns once saveFilePart marks completion, or throws on an ErrorObject.
     */
    public void getRemoteFile(RemoteFileDetailsObject remoteFileDetailsObject) throws IOException {
        newFile = new File(fileTransferConfig.localDir, remoteFileDetailsObject.file);
        
        showStatus("Get " + newFile + " from remote machine");

        if (newFile.isFile()) {
            throw new IOException("The " + newFile.getName() + " file is already present in the local path");
        } else if (newFile.isDirectory()) {
            throw new IOException("Cannot create the local file, as the " + newFile.getName() + " folder is already present in the local path");
        }
        
        // A non-empty .part file blocks the transfer, whereas an empty one is deleted and
        // recreated.
        partFile = new File(fileTransferConfig.localDir, remoteFileDetailsObject.file + ".part");
        if (partFile.isFile()) {
            if (partFile.length() == 0) {
                if (!partFile.delete()) {
                    throw new IOException("Unable to delete the empty " + partFile.getName() + " file in the local path");
                }
            } else {
                throw new IOException("The " + partFile.getName() + " file is already present in the local path");
            }
        } 
        if (partFile.isDirectory()) {
            throw new IOException("Cannot create the local file, as the " + partFile.getName() + " folder is already present in the local path");
        }

        if (!partFile.createNewFile()) {
            throw new IOException("Failed to create the " + partFile.getName() + " file locally.");
        }

        if (!newFile.createNewFile()) {
            throw new IOException("Failed to create the " + newFile.getName() + " file locally.");
        }

        // Opened in append mode; the .part file has just been created empty, so writing starts at
        // its beginning.
        filePartBOS = new BufferedOutputStream(new FileOutputStream(partFile.getAbsolutePath(), true));

        StartToLocalFileCopyObject	startToLocalFileCopyObject = new StartToLocalFileCopyObject();
        
        startToLocalFileCopyObject.file = remoteFileDetailsObject.file;
        // All receive state is set before the request goes out, because the reader thread may
        // start handling parts as soon as it is sent.
        errorMessage	            = null;
        fileRXByteCount 	        = 0;
        to_local_transfer_complete  = false;
        currentFileCompressedByteCount   = 0;
        currentRemoteFileDetailsObject   = remoteFileDetailsObject;
        
        objectMover.sendObject(dos, startToLocalFileCopyObject);
        
        // On cancel the wait ends with no exception, and the .part file and placeholder stay on
        // disk.
        while (!to_local_transfer_complete && errorMessage == null && !stopFileTransfer) {
            Delay(250);
        }

        if (errorMessage != null) {
            throw new IOException(errorMessage);
        }
    }

    /**
     * Runs on the reader thread for each received part. The MAX_BLOCK_SIZE inflate buffer matches the
     * largest block the sender's block-size cap allows. Any exception thrown here ends the run()
     * loop and disconnects.
     */
    public void saveFilePart(TransferFilePartObject transferFilePartObject) throws IOException, DataFormatException {
        byte[]				decompressed_buffer;
        int decompressed_buffer_length;
        
        if(transferFilePartObject.compressed) {
            Inflater decompresser = new Inflater();
            decompresser.setInput(transferFilePartObject.buffer, 0, transferFilePartObject.buffer.length);
            decompressed_buffer = new byte[DalviNiaConstants.MAX_BLOCK_SIZE];
            
            // inflate writes up to MAX_BLOCK_SIZE bytes and returns how many it produced.
            decompressed_buffer_length = decompresser.inflate(decompressed_buffer);
            
            decompresser.end();
        } else {
            decompressed_buffer_length = transferFilePartObject.buffer.length;
            decompressed_buffer     = transferFilePartObject.buffer;
        }
        
        filePartBOS.write(decompressed_buffer, 0, decompressed_buffer_length);
        fileRXByteCount += decompressed_buffer_length;
        // The wire byte count is added for both compressed and raw parts, which makes the ratio
        // received bytes to sent bytes.
        currentFileCompressedByteCount += transferFilePartObject.buffer.length;
        currentFileGetByteCount += decompressed_buffer_length;
        
        fileTransferFrame.setFileTransferProgress(newFile.getName(), currentFileGetByteCount);
        
        FilePartReceivedObject filePartReceivedObject = new FilePartReceivedObject();
        // The acknowledgement carries the decompressed count, which the sender adds to its
        // progress and uses to time the block.
        filePartReceivedObject.rxByteCount = decompressed_buffer_length;
        objectMover.sendObject(dos, filePartReceivedObject);
        
        // Completion is detected only when the byte count equals the announced length exactly.
        if(fileRXByteCount == currentRemoteFileDetailsObject.length) {
            filePartBOS.close(); 
            filePartBOS = null;
            
            // The placeholder is deleted before the rename, because File.renameTo onto an existing
            // file fails on some platforms.
            if (!newFile.delete()) {
                throw new IOException("Failed to delete the " + newFile + " placeholder file on the local machine");
            }
            
            long partFileCRC32 = FileUtil.GetLocalFileCrc32(partFile);
            
            // On a CRC mismatch the exception ends the reader loop, leaving the .part file on disk
            // with the placeholder already deleted.
            if (partFileCRC32 != currentRemoteFileDetailsObject.crc32) {
                throw new IOException("Transfer completed but source and destination files are not the same.");
            }
            
            if (!partFile.renameTo(newFile)) {
                throw new IOException("Failed to rename " + partFile.getName() + " to " + newFile.getName() + " on the local machine");
            }

            // This is set only after the rename, so getRemoteFile returns with the final file in
            // place.
            to_local_transfer_complete = true;
            
            // Example: 1,000,000 bytes received as 200,000 wire bytes gives a ratio of 5.0.
            if (transferFilePartObject.buffer.length > 0 && decompressed_buffer_length > 0 ) {
                double compressionRatio = (double) fileRXByteCount / (double) currentFileCompressedByteCount;
                double rxSeconds = (double)(System.currentTimeMillis() - startRxFileTime) / 1000d;
                
                fileTransferFrame.setStatusMessage("Successfully received:   " + newFile.getName());
                fileTransferFrame.setStatusMessage("File size:               " + newFile.length());
                fileTransferFrame.setStatusMessage("Transfer time (Seconds): " + formatter.format(rxSeconds));
                
                if (rxSeconds > 0.0) {
                    String rxRate = formatter.format((double)(newFile.length() * 8) / rxSeconds / 1E06);
                    fileTransferFrame.setStatusMessage("Rate (Mbps):             " + rxRate);
                }
                
                fileTransferFrame.setStatusMessage("Compression ratio:       " + compressionRatio + " to 1");
            }
            
            // Clears the per-file receive state so that a stray part cannot be written to this
            // file.
            initToLocalVars();
        }
    }
    
    /**
     * Resets only the receive state; the shared counters and flags are reset by getRemoteFile.
     */
    private void initToLocalVars() {
        currentRemoteFileDetailsObject	= null;
        newFile 						= null;
        partFile 						= null;
        filePartBOS     				= null;
        fileRXByteCount 				= 0;
    }

    /**
     * Adapts the send block size from the gap between acknowledgements. A gap under 1 s doubles
     * it, capped at MAX_BLOCK_SIZE; a gap over MAX_XFER_BLOCK_DELAY halves it, floored at MIN_BLOCK_SIZE; a gap in
     * between leaves it unchanged. Example: six fast acks take 1024 to 65536. The first ack of a
     * file only records its time, because lastRxFilePartTime is reset to -1 per file.
     */
    private void processFilePartReceivedObject(FilePartReceivedObject filePartReceivedObject) {
        double currentRxFilePartTime = System.currentTimeMillis();

        if(lastRxFilePartTime != -1) {
            double blockTransitTime = (currentRxFilePartTime- lastRxFilePartTime) / 1000.0d;
            
            if (blockTransitTime < 1.0) {
                // Increase the block size if receipt is too quick
                txBlockSize *= 2;
                
                if (txBlockSize > DalviNiaConstants.MAX_BLOCK_SIZE) {
                    txBlockSize	= DalviNiaConstants.MAX_BLOCK_SIZE;
                }
            } else if (blockTransitTime > MAX_XFER_BLOCK_DELAY) {
                // Reduce the block size if receipt is too slow
                txBlockSize /= 2;
                
                if (txBlockSize < DalviNiaConstants.MIN_BLOCK_SIZE) {
                    txBlockSize = DalviNiaConstants.MIN_BLOCK_SIZE;
                }
            }
        }

        // Progress counts acknowledged bytes, not sent ones, so it trails the sender by the parts
        // still in flight.
        totalBytesTransferred += filePartReceivedObject.rxByteCount;

        fileTransferFrame.setFileTransferProgress(fileBeingSent, totalBytesTransferred);
        // Recorded after the size decision, so each gap is measured between consecutive
        // acknowledgements.
        lastRxFilePartTime = currentRxFilePartTime;
    }
    
    
    /**
     * Reads objects one at a time and dispatches on their type. Types not listed are read and
     * ignored. The loop ends when disconnect nulls objectMover or when a read or handler throws;
     * the exception path always disconnects.
     */
    public void run() {
        Object 	obj;
        
        try {
            // The frame disabled in setFileTransferFrame becomes usable once the reader loop is
            // running.
            fileTransferFrame.setEnabled(true);
            
            while (objectMover != null) {
                obj = objectMover.getObject(dis);
                
                if (obj instanceof DirDetailsObject) {
                    remoteDirDetailsObject = (DirDetailsObject)obj;
                    // remoteDir takes the path the server reports, so it changes only through
                    // these replies.
                    fileTransferConfig.remoteDir = remoteDirDetailsObject.dir;

                    for (String dir: remoteDirDetailsObject.dirs) {
                        if (dir != null && dir.length() > 0) {
                            fileTransferFrame.setStatusMessage("DIR:  " + dir);
                        }
                    }
                    
                    for (String file: remoteDirDetailsObject.files) {
                        if (file != null && file.length() > 0) {
                            fileTransferFrame.setStatusMessage("FILE: " + file);
                        }
                    }
                    
                    fileTransferFrame.setStatusMessage("");
                    fileTransferFrame.setRemoteDirDetails(remoteDirDetailsObject);
                    saveConfig();
                } else if (obj instanceof ErrorObject) {
                    errorMessage = ((ErrorObject)obj).message;
                    fileTransferFrame.setStatusMessage(errorMessage);
                    
                    // The prefix is 32 characters long, so substring(33) also skips the following
                    // space; "Failed to set the remote path to /x/y" gives "/x/y". The length
                    // guard stops a repeated request when "/" itself fails.
                    if (errorMessage.indexOf("Failed to set the remote path to") == 0) {
                        String	path = errorMessage.substring(33);
                        
                        if (path.length() > 1) {
                            setRemoteDir("/");
                        }
                    }
                } else if(obj instanceof StartToRemoteFileCopyObject) {
                    // The server echoes the start-copy object as its go-ahead for sendFile.
                    ok_to_send_file = true;
                    
                    fileTransferFrame.setStatusMessage("Sending " + ((StartToRemoteFileCopyObject)obj).file + " to remote machine");
                } else if(obj instanceof FileTransferOKObject) {
                    to_remote_transfer_complete = true;
                } else if(obj instanceof RemoteFileDetailsObject) {
                    remoteFileDetailsObjectReceived = (RemoteFileDetailsObject)obj;
                } else if(obj instanceof TransferFilePartObject) {
                    // saveFilePart runs on this thread, so writing, the CRC check and the rename
                    // hold up the reading of further objects.
                    saveFilePart((TransferFilePartObject)obj);
                } else if(obj instanceof FilePartReceivedObject) {
                    // Adapts the block size and updates the send progress for each acknowledged
                    // part.
                    processFilePartReceivedObject((FilePartReceivedObject)obj);
                }
            }
        } catch (Exception e){
            // A null objectMover means disconnect has already run, so the read error that follows
            // is dropped without a dialog.
            if(objectMover != null && e != null){
            	String errorMessage = e.getLocalizedMessage();
            	if (errorMessage != null && errorMessage.length() > 0) {
            		Dialogs.showErrorDialog(fileTransferFrame, "Error", errorMessage);
            	}
                fileTransferFrame.setVisible(false);
            }
            
            disconnect();
        }
    }
    
    /**
     * Copies the frame's bounds into the config. If the top-left corner lies within 20 pixels of
     * the screen's right or bottom edge, for example x = 1910 on a 1920-wide screen, the geometry
     * resets to 0,0 at 600×400.
     */
    private void updateSavedWindowSizeAndPosition() {
        fileTransferConfig.guiXPos   = fileTransferFrame.getX();
        fileTransferConfig.guiYPos   = fileTransferFrame.getY();
        fileTransferConfig.guiWidth  = fileTransferFrame.getWidth();
        fileTransferConfig.guiHeight = fileTransferFrame.getHeight();
        
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        
        if (fileTransferFrame.getX() > dim.width - 20 || fileTransferFrame.getY() > dim.height - 20) {
        	fileTransferConfig.guiXPos   = 0;
        	fileTransferConfig.guiYPos   = 0;
        	fileTransferConfig.guiWidth  = 600;
        	fileTransferConfig.guiHeight = 400;
        }
    }

    @Override
    public void windowActivated(WindowEvent arg0) {
    }

    @Override
    public void windowClosed(WindowEvent arg0) {
    }

    @Override
    public void windowClosing(WindowEvent arg0) {
        // The geometry is captured before saving so that the next connect to this machine reopens
        // the frame in the same place.
        updateSavedWindowSizeAndPosition();
        saveConfig();
    }

    @Override
    public void windowDeactivated(WindowEvent arg0) {

    }

    @Override
    public void windowDeiconified(WindowEvent arg0) {

    }

    @Override
    public void windowIconified(WindowEvent arg0) {

    }

    @Override
    public void windowOpened(WindowEvent arg0) {

    }
}
