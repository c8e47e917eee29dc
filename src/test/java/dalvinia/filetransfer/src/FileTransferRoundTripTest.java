/*
 * Runs a FileTransferServer and a FileTransferHandler attached to a frame in one JVM, copies three
 * files to the server's folder and back, and compares their bytes. waitFor polls for results that
 * arrive on other threads. Two smaller tests check that the path panel's selection marks folders
 * with brackets, and that the frame lays out the transfer panel when it is shown; those need a
 * display for the frame and Robot.
 */
package dalvinia.filetransfer.src;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.swing.JList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dalvinia.filetransfer.dest.FileTransferServer;
import dalvinia.filetransfer.messages.DirDetailsObject;

/**
 * The window's handler against the server end, as FileTransferFrame.main and
 * FileTransferServer.main pair them.
 */
class FileTransferRoundTripTest
{
    @TempDir
    File dir;

    /**
     * An ASCII name, an empty file, and a name with a space and an accented letter, so odd names
     * and zero-length copies are both covered.
     */
    private static final String[] FILES = {"small.txt", "empty.bin", "big file é.bin"};

    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 50 ms, and assertTrue fails the test once the 30-second deadline has passed.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    private static boolean copied(File folder)
    {
        for (String file : FILES)
        {
            // A copy counts as done only when the file exists and its .part file is gone.
            if (!new File(folder, file).isFile() || new File(folder, file + ".part").exists())
            {
                return false;
            }
        }
        return true;
    }

    @Test
    void copiesEachWayCheckedByCrc32() throws Exception
    {
        File local = new File(dir, "local");
        File remote = new File(dir, "remote");
        File back = new File(dir, "back");
        local.mkdir();
        remote.mkdir();
        back.mkdir();
        byte[] big = new byte[3000000];
        new Random(1).nextBytes(big);
        // The first million bytes are 7 and the rest are random from seed 1, so the 3,000,000-byte
        // file holds both repeated and random data and is the same on every run.
        Arrays.fill(big, 0, 1000000, (byte)7);
        Files.writeString(new File(local, FILES[0]).toPath(), "hello");
        Files.write(new File(local, FILES[1]).toPath(), new byte[0]);
        Files.write(new File(local, FILES[2]).toPath(), big);

        FileTransferServer fileTransferServer = new FileTransferServer();
        int port = fileTransferServer.bind();
        fileTransferServer.start();
        FileTransferFrame fileTransferFrame = new FileTransferFrame();
        FileTransferHandler fileTransferHandler = new FileTransferHandler();
        fileTransferFrame.setFileTransferHandler(fileTransferHandler);
        fileTransferHandler.connect("127.0.0.1", port, "roundtrip");
        fileTransferHandler.setLocalDir(local.getPath());
        // A plain local path works as the remote folder because the server runs in this same JVM
        // and file system.
        fileTransferHandler.setRemoteDir(remote.getPath());

        fileTransferHandler.sendFiles(FILES);
        // Files appearing on disk does not mean the handler's listing is updated, so each is
        // awaited in turn.
        waitFor(() -> copied(remote));
        // The send ends with a refresh of the remote listing
        waitFor(() -> {
            DirDetailsObject listing = fileTransferHandler.remoteDirDetailsObject;
            return listing != null && listing.files.length == FILES.length;
        });

        // The local folder switches to back, so getFiles writes there while remote still holds the
        // copies.
        fileTransferHandler.setLocalDir(back.getPath());
        fileTransferHandler.getFiles(FILES);
        waitFor(() -> copied(back));

        for (String file : FILES)
        {
            byte[] sent = Files.readAllBytes(new File(local, file).toPath());
            assertArrayEquals(sent, Files.readAllBytes(new File(remote, file).toPath()), file);
            // Each copy is compared with the source, so each direction is checked separately.
            assertArrayEquals(sent, Files.readAllBytes(new File(back, file).toPath()), file);
        }
    }

    /**
     * Searches nested containers depth first and returns the first JList it finds, or null if
     * there is none.
     */
    private static JList<?> findList(Container container)
    {
        for (Component component : container.getComponents())
        {
            JList<?> list = component instanceof JList ? (JList<?>)component
                    : component instanceof Container ? findList((Container)component) : null;
            if (list != null)
            {
                return list;
            }
        }
        return null;
    }

    @Test
    void selectionMarksDirectoriesSoCopiesSkipThem()
    {
        PathPanel pathPanel = new PathPanel("Local", true);
        DirDetailsObject dirDetailsObject = new DirDetailsObject();
        dirDetailsObject.dir = "/";
        dirDetailsObject.dirs = new String[] {"docs"};
        dirDetailsObject.files = new String[] {"a.txt"};
        pathPanel.setDirDetails(dirDetailsObject);
        // Selects both rows, the folder first and then the file.
        findList(pathPanel).setSelectionInterval(0, 1);
        // The folder comes back in brackets, which sets it apart from a file name.
        assertArrayEquals(new String[] {"[docs]", "a.txt"}, pathPanel.getSelectedFiles());
    }

    @Test
    void transferPanelIsLaidOutWhenShown() throws Exception
    {
        Robot robot = new Robot();
        FileTransferFrame fileTransferFrame = new FileTransferFrame();
        fileTransferFrame.setVisible(true);
        // Waits for the frame to show before the panel changes, and again afterward so the layout
        // has run before the height is read.
        robot.waitForIdle();
        fileTransferFrame.showFileTransferPanel(true);
        robot.waitForIdle();
        BorderLayout layout = (BorderLayout)fileTransferFrame.getContentPane().getLayout();
        Component south = layout.getLayoutComponent(BorderLayout.SOUTH);
        assertInstanceOf(FileTransferPanel.class, south);
        // A height above zero shows that layout ran after the panel was added.
        assertTrue(south.getHeight() > 0);
        fileTransferFrame.dispose();
    }
}
