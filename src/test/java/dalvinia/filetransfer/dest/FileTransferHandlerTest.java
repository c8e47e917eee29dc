/*
 * Drives a FileTransferServer over a real socket with the message objects. Each test gets a fresh
 * server on the port that bind returns, connects to it and reads the greeting. request then sends
 * one object and reads one reply, and a second reply, such as a follow-up error, is read straight
 * from the stream. The tests cover listing, renaming and deleting, copies the server must refuse,
 * and how the server gives up its port and takes it again.
 */
package dalvinia.filetransfer.dest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dalvinia.filetransfer.messages.DelDirEntriesObject;
import dalvinia.filetransfer.messages.DirDetailsObject;
import dalvinia.filetransfer.messages.ErrorObject;
import dalvinia.filetransfer.messages.FilePartReceivedObject;
import dalvinia.filetransfer.messages.FileTransferObjectMover;
import dalvinia.filetransfer.messages.FileTransferServerGreetingObject;
import dalvinia.filetransfer.messages.RenameRemoteObject;
import dalvinia.filetransfer.messages.SetDirObject;
import dalvinia.filetransfer.messages.StartToRemoteFileCopyObject;
import dalvinia.filetransfer.messages.TransferFilePartObject;

/**
 * Speaks the protocol to the server end as the window's handler does.
 */
class FileTransferHandlerTest
{
    @TempDir
    File dir;

    /**
     * Shared by every request; connect sets up the stream pair for each test.
     */
    private FileTransferObjectMover objectMover = new FileTransferObjectMover();
    private DataInputStream dis;
    private DataOutputStream dos;

    @BeforeEach
    void connect() throws IOException
    {
        FileTransferServer fileTransferServer = new FileTransferServer();
        // bind returns the port it got, and the client uses it once start has run.
        int port = fileTransferServer.bind();
        fileTransferServer.start();
        Socket socket = new Socket("127.0.0.1", port);
        dis = new DataInputStream(socket.getInputStream());
        dos = new DataOutputStream(socket.getOutputStream());
        // The server speaks first, so its greeting must be read before any request, or each reply
        // would be read one message late.
        assertInstanceOf(FileTransferServerGreetingObject.class, objectMover.getObject(dis));
    }

    /**
     * Sends one object and reads one reply; when the server sends two, the test reads the second
     * directly from dis.
     */
    private Object request(Object object) throws IOException
    {
        objectMover.sendObject(dos, object);
        return objectMover.getObject(dis);
    }

    private DirDetailsObject setDir(String path) throws IOException
    {
        return (DirDetailsObject)request(setDirObject(path));
    }

    /**
     * The cast makes any reply that is not an error fail the test with a ClassCastException.
     */
    private String error(Object reply)
    {
        return ((ErrorObject)reply).message;
    }

    @Test
    void listsRenamesAndDeletes() throws IOException
    {
        new File(dir, "sub").mkdir();
        // A name with spaces and a non-ASCII letter checks that names survive the trip both ways.
        Files.write(new File(dir, "a b é.txt").toPath(), new byte[] {1});

        DirDetailsObject listing = setDir(dir.getPath());
        // The reply gives the canonical path, which can differ from dir.getPath(), so it is
        // compared with the temporary folder's canonical form.
        assertEquals(dir.getCanonicalPath(), listing.dir);
        assertArrayEquals(new String[] {"sub"}, listing.dirs);
        assertArrayEquals(new String[] {"a b é.txt"}, listing.files);

        RenameRemoteObject renameRemoteObject = new RenameRemoteObject();
        renameRemoteObject.from = "a b é.txt";
        renameRemoteObject.to = "b.txt";
        assertArrayEquals(new String[] {"b.txt"}, ((DirDetailsObject)request(renameRemoteObject)).files);
        // A second rename of the same name finds the source gone, so an error comes back instead
        // of a listing.
        assertEquals("Failed to rename a b é.txt", error(request(renameRemoteObject)));

        DelDirEntriesObject delDirEntriesObject = new DelDirEntriesObject();
        delDirEntriesObject.entries.add("b.txt");
        delDirEntriesObject.entries.add("sub");
        // Deleting goes on past the missing entry: the listing shows the other two gone, and a
        // separate error follows it.
        delDirEntriesObject.entries.add("missing");
        listing = (DirDetailsObject)request(delDirEntriesObject);
        assertEquals(0, listing.dirs.length + listing.files.length);
        assertEquals("Failed to delete missing", error(objectMover.getObject(dis)));

        // The client takes the path from the 34th character and falls back to "/"
        String missing = new File(dir, "missing").getPath();
        // A folder that does not exist is refused with an error that ends in its full path.
        assertEquals("Failed to set the remote path to " + missing, error(request(setDirObject(missing))));
    }

    private SetDirObject setDirObject(String path)
    {
        SetDirObject setDirObject = new SetDirObject();
        setDirObject.dir = path;
        return setDirObject;
    }

    /**
     * Builds the copy request; length and crc32 describe the file that will be sent.
     */
    private StartToRemoteFileCopyObject start(String file, long length, long crc32)
    {
        StartToRemoteFileCopyObject startToRemoteFileCopyObject = new StartToRemoteFileCopyObject();
        startToRemoteFileCopyObject.file = file;
        startToRemoteFileCopyObject.length = length;
        startToRemoteFileCopyObject.crc32 = crc32;
        return startToRemoteFileCopyObject;
    }

    @Test
    void reportsCopiesThatFail() throws IOException
    {
        setDir(dir.getPath());
        Files.write(new File(dir, "there.txt").toPath(), new byte[] {1});
        // A file already present under the same name is refused before anything is written.
        assertEquals("The there.txt file is already present in the remote path",
                error(request(start("there.txt", 1, 0))));

        // A wrong CRC32 leaves neither the file nor its part file
        assertInstanceOf(StartToRemoteFileCopyObject.class, request(start("bad.txt", 3, 12345)));
        // The three bytes match the announced length but not CRC32 12345, so the part is
        // acknowledged and a mismatch error follows.
        TransferFilePartObject transferFilePartObject = new TransferFilePartObject();
        transferFilePartObject.buffer = new byte[] {1, 2, 3};
        assertInstanceOf(FilePartReceivedObject.class, request(transferFilePartObject));
        assertEquals("Transfer completed but source and destination files are not the same.",
                error(objectMover.getObject(dis)));
        assertFalse(new File(dir, "bad.txt").exists() || new File(dir, "bad.txt.part").exists());

        // A folder that cannot be written, even by root
        setDir("/sys");
        // The error names the .part file, since the copy is first written under that name.
        assertTrue(error(request(start("x.txt", 0, 0))).contains("x.txt.part"));
    }

    @Test
    void closeFreesThePortAndEndsTheServer() throws Exception
    {
        FileTransferServer fileTransferServer = new FileTransferServer();
        int port = fileTransferServer.bind();
        fileTransferServer.start();
        fileTransferServer.close();
        // Waits up to ten seconds for the server thread to end.
        fileTransferServer.join(10000);
        assertFalse(fileTransferServer.isAlive());
        // Opening a ServerSocket on the port throws BindException if the closed server still held
        // it.
        new ServerSocket(port).close();
    }

    @Test
    void mainBindsThePortOnceThePreviousProgramLetsItGo() throws Exception
    {
        // As after an upgrade: the program being replaced still holds the port at the restart
        ServerSocket previous = new ServerSocket(19237);
        // Runs on its own thread so the test can free the held port while main is still trying to
        // bind it.
        Thread restarted = new Thread(() -> FileTransferServer.main(new String[0]));
        restarted.start();
        // Gives main a second to meet the taken port before it is freed.
        Thread.sleep(1000);
        previous.close();
        // main has to return once its server is listening, or this join would never end.
        restarted.join();
        Socket socket = new Socket("127.0.0.1", 19237);
        assertInstanceOf(FileTransferServerGreetingObject.class,
                objectMover.getObject(new DataInputStream(socket.getInputStream())));
        socket.close();
    }
}
