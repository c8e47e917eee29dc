package dalvinia.filetransfer.dest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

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

/**
 * The server end of the file transfer protocol, one per connection accepted by the
 * FileTransferServer. It sends the greeting, then answers each request of the
 * dalvinia.filetransfer.src.FileTransferHandler in the order they arrive. A failed
 * request is answered with an ErrorObject.
 */
public class FileTransferHandler extends Thread
{
    /**
     * The largest part sent to the client, which inflates each part into a buffer of this size.
     */
    public static final int TX_BLOCK_SIZE = 65536;

    private Socket socket;
    private DataInputStream dis;
    private DataOutputStream dos;
    private FileTransferObjectMover objectMover = new FileTransferObjectMover();
    private File currentDir = new File(System.getProperty("user.dir"));

    // The file being copied from the client, null when none is
    private StartToRemoteFileCopyObject rxFileDetails;
    private File rxFile;
    private File rxPartFile;
    private BufferedOutputStream rxPartBOS;
    private long rxByteCount;

    public FileTransferHandler(Socket socket)
    throws IOException
    {
        this.socket = socket;
        dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /**
     * Greets the client, then handles its requests until the connection closes.
     */
    @Override
    public void run()
    {
        try
        {
            objectMover.sendObject(dos, new FileTransferServerGreetingObject());
            while (true)
            {
                Object object = objectMover.getObject(dis);
                try
                {
                    handleObject(object);
                }
                catch (IOException ex)
                {
                    abortRxFile();
                    ErrorObject errorObject = new ErrorObject();
                    errorObject.message = ex.getMessage();
                    objectMover.sendObject(dos, errorObject);
                }
            }
        }
        catch (Exception ex)
        {
            FileTransferServer.Debug("Client disconnected: " + ex);
        }
        abortRxFile();
        close();
    }

    private void handleObject(Object object)
    throws IOException
    {
        if (object instanceof SetDirObject)
        {
            setDir(((SetDirObject)object).dir);
        }
        else if (object instanceof SetParentDirObject)
        {
            File dir = new File(((SetParentDirObject)object).dir);
            // At a root there is no parent, so the directory stays
            setDir(dir.getParentFile() == null ? dir.getPath() : dir.getParent());
        }
        else if (object instanceof AddDirObject)
        {
            File dir = new File(currentDir, ((AddDirObject)object).dir);
            if (!dir.mkdirs())
            {
                throw new IOException("Failed to create the " + ((AddDirObject)object).dir + " folder.");
            }
            setDir(dir.getPath());
        }
        else if (object instanceof DelDirEntriesObject)
        {
            deleteEntries((DelDirEntriesObject)object);
        }
        else if (object instanceof RenameRemoteObject)
        {
            RenameRemoteObject renameRemoteObject = (RenameRemoteObject)object;
            if (!new File(currentDir, renameRemoteObject.from).renameTo(
                    new File(currentDir, renameRemoteObject.to)))
            {
                throw new IOException("Failed to rename " + renameRemoteObject.from);
            }
            sendDirDetails();
        }
        else if (object instanceof RemoteFileDetailsObject)
        {
            sendFileDetails((RemoteFileDetailsObject)object);
        }
        else if (object instanceof StartToRemoteFileCopyObject)
        {
            startRxFile((StartToRemoteFileCopyObject)object);
        }
        else if (object instanceof TransferFilePartObject)
        {
            saveFilePart((TransferFilePartObject)object);
        }
        else if (object instanceof StartToLocalFileCopyObject)
        {
            sendFile(((StartToLocalFileCopyObject)object).file);
        }
        else if (object instanceof IntCommandObject)
        {
            runCommand(((IntCommandObject)object).command);
        }
    }

    /**
     * The error text is parsed by the client, which then asks for "/".
     */
    private void setDir(String path)
    throws IOException
    {
        File dir = new File(path).getCanonicalFile();
        if (!dir.isDirectory() || dir.listFiles() == null)
        {
            throw new IOException("Failed to set the remote path to " + path);
        }
        currentDir = dir;
        sendDirDetails();
    }

    private void sendDirDetails()
    throws IOException
    {
        Vector<String> dirs = new Vector<String>();
        Vector<String> files = new Vector<String>();
        DirDetailsObject dirDetailsObject = new DirDetailsObject();

        for (File f : currentDir.listFiles())
        {
            if (f.isDirectory())
            {
                dirs.add(f.getName());
            }
            else
            {
                files.add(f.getName());
            }
        }
        dirDetailsObject.dir = currentDir.getAbsolutePath();
        dirDetailsObject.dirs = dirs.toArray(new String[0]);
        dirDetailsObject.files = files.toArray(new String[0]);
        objectMover.sendObject(dos, dirDetailsObject);
    }

    /**
     * Deletes each entry as the local side does (a folder only when empty), then sends the
     * listing. The first entry that could not be deleted is reported after it.
     */
    private void deleteEntries(DelDirEntriesObject delDirEntriesObject)
    throws IOException
    {
        String failed = null;

        for (String entry : delDirEntriesObject.entries)
        {
            if (!new File(currentDir, entry).delete() && failed == null)
            {
                failed = entry;
            }
        }
        sendDirDetails();
        if (failed != null)
        {
            throw new IOException("Failed to delete " + failed);
        }
    }

    private void sendFileDetails(RemoteFileDetailsObject request)
    throws IOException
    {
        File f = new File(currentDir, request.file);
        if (!f.isFile())
        {
            throw new IOException(request.file + ", file not found.");
        }

        RemoteFileDetailsObject remoteFileDetailsObject = new RemoteFileDetailsObject();
        remoteFileDetailsObject.file = request.file;
        remoteFileDetailsObject.length = f.length();
        remoteFileDetailsObject.crc32 = FileUtil.GetLocalFileCrc32(f);
        objectMover.sendObject(dos, remoteFileDetailsObject);
    }

    /**
     * Opens the part file, then echoes the start object, which tells the client to send the parts.
     * An existing file is not overwritten. An empty file is complete at once.
     */
    private void startRxFile(StartToRemoteFileCopyObject startToRemoteFileCopyObject)
    throws IOException
    {
        abortRxFile();
        rxFile = new File(currentDir, startToRemoteFileCopyObject.file);
        if (rxFile.exists())
        {
            throw new IOException("The " + rxFile.getName() + " file is already present in the remote path");
        }
        rxPartFile = new File(currentDir, startToRemoteFileCopyObject.file + ".part");
        rxPartBOS = new BufferedOutputStream(new FileOutputStream(rxPartFile));
        rxFileDetails = startToRemoteFileCopyObject;
        rxByteCount = 0;
        objectMover.sendObject(dos, startToRemoteFileCopyObject);

        if (rxFileDetails.length == 0)
        {
            finishRxFile();
        }
    }

    /**
     * Writes one part and acknowledges it with its uncompressed byte count.
     */
    private void saveFilePart(TransferFilePartObject transferFilePartObject)
    throws IOException
    {
        byte[] buffer = transferFilePartObject.buffer;
        int length = buffer.length;

        // Parts left over from an aborted transfer are dropped
        if (rxPartBOS == null)
        {
            return;
        }
        if (transferFilePartObject.compressed)
        {
            Inflater inflater = new Inflater();
            inflater.setInput(transferFilePartObject.buffer);
            buffer = new byte[TX_BLOCK_SIZE];
            try
            {
                length = inflater.inflate(buffer);
            }
            catch (DataFormatException ex)
            {
                throw new IOException("Failed to decompress a part of " + rxFile.getName());
            }
            finally
            {
                inflater.end();
            }
        }
        rxPartBOS.write(buffer, 0, length);
        rxByteCount += length;

        FilePartReceivedObject filePartReceivedObject = new FilePartReceivedObject();
        filePartReceivedObject.rxByteCount = length;
        objectMover.sendObject(dos, filePartReceivedObject);

        if (rxByteCount >= rxFileDetails.length)
        {
            finishRxFile();
        }
    }

    /**
     * Checks the CRC32 of the received file and gives it its name.
     */
    private void finishRxFile()
    throws IOException
    {
        rxPartBOS.close();
        rxPartBOS = null;
        if (rxByteCount != rxFileDetails.length || FileUtil.GetLocalFileCrc32(rxPartFile) != rxFileDetails.crc32)
        {
            throw new IOException("Transfer completed but source and destination files are not the same.");
        }
        if (!rxPartFile.renameTo(rxFile))
        {
            throw new IOException("Failed to rename " + rxPartFile.getName() + " to " + rxFile.getName() + " on the remote machine");
        }
        rxFileDetails = null;
        objectMover.sendObject(dos, new FileTransferOKObject());
    }

    /**
     * Drops the part file of an unfinished copy from the client.
     */
    private void abortRxFile()
    {
        if (rxFileDetails != null)
        {
            try
            {
                rxPartBOS.close();
            }
            catch (Exception ex)
            {
            }
            rxPartBOS = null;
            rxPartFile.delete();
            rxFileDetails = null;
        }
    }

    /**
     * Sends the file in parts of up to TX_BLOCK_SIZE bytes, the next part only once the client has
     * acknowledged the last. An empty file is sent as one empty part.
     */
    private void sendFile(String file)
    throws IOException
    {
        byte[] buffer = new byte[TX_BLOCK_SIZE];
        File f = new File(currentDir, file);
        long remaining = f.length();
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));

        try
        {
            do
            {
                int length = bis.read(buffer, 0, (int)Math.min(buffer.length, remaining));
                if (length < 0)
                {
                    throw new IOException("Failed to read " + file);
                }
                sendFilePart(buffer, length);
                remaining -= length;

                while (!(objectMover.getObject(dis) instanceof FilePartReceivedObject))
                {
                }
            }
            while (remaining > 0);
        }
        finally
        {
            bis.close();
        }
    }

    /**
     * Sends the part deflated when that makes it smaller, else as it is.
     */
    private void sendFilePart(byte[] buffer, int length)
    throws IOException
    {
        byte[] compressedBuffer = new byte[length];
        Deflater deflater = new Deflater();
        deflater.setInput(buffer, 0, length);
        deflater.finish();
        int compressedLength = deflater.deflate(compressedBuffer);

        TransferFilePartObject transferFilePartObject = new TransferFilePartObject();
        transferFilePartObject.compressed = deflater.finished() && compressedLength < length;
        deflater.end();
        if (transferFilePartObject.compressed)
        {
            transferFilePartObject.buffer = Arrays.copyOf(compressedBuffer, compressedLength);
        }
        else
        {
            transferFilePartObject.buffer = Arrays.copyOf(buffer, length);
        }
        objectMover.sendObject(dos, transferFilePartObject);
    }

    /**
     * SHUTDOWN ends this program. RESTART first runs dalvinia_upgrade.jar from the working
     * directory, which puts the dalvinia.jar that the client sent to the temp folder in place of
     * the one there, then starts this program again with its own command line.
     */
    private void runCommand(int command)
    throws IOException
    {
        if (command == IntCommandObject.RESTART)
        {
            String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
            try
            {
                new ProcessBuilder(java, "-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"),
                        "-jar", "dalvinia_upgrade.jar").inheritIO().start().waitFor();
            }
            catch (InterruptedException ex)
            {
            }
            ProcessHandle.Info info = ProcessHandle.current().info();
            Vector<String> commandLine = new Vector<String>();
            commandLine.add(info.command().orElse(java));
            commandLine.addAll(Arrays.asList(info.arguments().orElse(new String[0])));
            new ProcessBuilder(commandLine).inheritIO().start();
        }
        if (command == IntCommandObject.SHUTDOWN || command == IntCommandObject.RESTART)
        {
            close();
            System.exit(0);
        }
    }

    /**
     * Closes the connection, which ends run().
     */
    public void close()
    {
        try
        {
            socket.close();
        }
        catch (IOException ex)
        {
        }
    }
}
