/*
 * setUp writes a minimal rc.local into a temporary folder and makes it the only entry of
 * RC_LOCAL_LOCATIONS. It also points user.dir and java.io.tmpdir into that folder. tearDown
 * restores the static field and both properties, since they are shared by the whole JVM. The tests
 * install, start, stop and uninstall a sleep through ServiceManager, run a command as root, clone
 * a configuration, show a failed removal in StartupManagerFrame, close the PasswordDialog with OK,
 * and hand every call to a SpecialServiceManager.
 */
package service_manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the Linux service manager on an rc.local of its own in a temporary folder (needs sudo, as
 * root no password is asked).
 */
public class ServiceManagerTest {
    @TempDir
    File folder;
    File rcLocal;
    /**
     * These originals are read when the test instance is built, before setUp replaces them.
     */
    String[] rcLocalLocations = LinuxPlatformHandler.RC_LOCAL_LOCATIONS;
    String userDir = System.getProperty("user.dir");
    String tmpDir = System.getProperty("java.io.tmpdir");

    @BeforeEach
    void setUp() throws Exception {
        rcLocal = new File(folder, "rc.local");
        Files.write(rcLocal.toPath(), List.of("#!/bin/sh -e", "# rc.local", "", "exit 0"));
        new File(folder, "dalvinia.jar").createNewFile();
        new File(folder, "tmp").mkdir();
        // Replacing the static list confines every rc.local edit to the temporary copy.
        LinuxPlatformHandler.RC_LOCAL_LOCATIONS = new String[] {rcLocal.getPath()};
        System.setProperty("user.dir", folder.getPath());
        System.setProperty("java.io.tmpdir", new File(folder, "tmp").getPath());
    }

    @AfterEach
    void tearDown() {
        LinuxPlatformHandler.RC_LOCAL_LOCATIONS = rcLocalLocations;
        System.setProperty("user.dir", userDir);
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    /**
     * Sets only the name and description. Without a shell command or a special manager, the
     * ServiceManager constructor throws, as specialServiceManagerTakesOver shows.
     */
    ServiceConfiguration configuration() throws Exception {
        ServiceConfiguration serviceConfiguration = new ServiceConfiguration();
        serviceConfiguration.setServiceName("Test Service");
        serviceConfiguration.setServiceDescription("A sleep standing for a service");
        return serviceConfiguration;
    }

    @Test
    void addThenRemoveAService() throws Exception {
        ServiceConfiguration serviceConfiguration = configuration();
        serviceConfiguration.setShellCommand("sleep");
        serviceConfiguration.setShellCommandArgs("271828");
        serviceConfiguration.setShellCommandPath(folder.getPath());
        ServiceManager serviceManager = new ServiceManager(serviceConfiguration);
        File smRCLocal = new File(folder, "sm.rc.local");

        assertFalse(serviceManager.isInstalled());
        // the temporary copy of rc.local as an ordinary user (uid 65534) writes it
        Files.setAttribute(new File(folder, "tmp/" + System.getProperty("user.name") + "/rc.local").toPath(), "unix:uid", 65534);
        serviceManager.install();
        assertTrue(serviceManager.isInstalled());
        // Checks that install hands rc.local back to root even though the copy it wrote came from
        // uid 65534.
        assertEquals(0, Files.getAttribute(rcLocal.toPath(), "unix:uid"), "root runs rc.local at boot, so root owns it");
        // install adds one line, the path of sm.rc.local, after the existing comment and before
        // the blank line and exit 0.
        assertEquals(List.of("#!/bin/sh -e", "# rc.local", smRCLocal.getPath(), "", "exit 0"),
                     Files.readAllLines(rcLocal.toPath()));
        // sm.rc.local runs the command as the current user through sudo -u.
        assertTrue(Files.readString(smRCLocal.toPath()).contains("sudo -u " +
            System.getProperty("user.name") + " sleep 271828"));

        serviceManager.start();
        assertTrue(serviceManager.isRunning());
        serviceManager.stop();
        assertFalse(serviceManager.isRunning());

        serviceManager.uninstall();
        assertFalse(serviceManager.isInstalled());
        // After uninstall, sm.rc.local still exists but no longer holds the command.
        assertFalse(Files.readString(smRCLocal.toPath()).contains("271828"));
    }

    @Test
    void administratorRunRunsTheCommandWithItsArguments() throws Exception {
        ServiceConfiguration serviceConfiguration = configuration();
        serviceConfiguration.setShellCommand("echo");
        serviceConfiguration.setShellCommandArgs("as root");
        serviceConfiguration.setShellCommandPath(folder.getPath());
        LinuxPlatformHandler linuxPlatformHandler = new LinuxPlatformHandler(serviceConfiguration);
        // Exit code 0 and the captured output show that "as root" reached echo as its arguments,
        // with echo's trailing newline.
        assertEquals(0, linuxPlatformHandler.administratorRun());
        assertEquals("as root\n", linuxPlatformHandler.getStdOut());
    }

    @Test
    void cloneOfAConfigurationWithoutLogFile() throws Exception {
        // A configuration without a log file must clone with null kept as null and the name
        // copied.
        ServiceConfiguration copy = configuration().clone();
        assertEquals("Test Service", copy.getServiceName());
        assertEquals(null, copy.getLogFile());
    }

    @Test
    void failedRemoveIsShownToTheUser() throws Exception {
        ServiceConfiguration serviceConfiguration = configuration();
        serviceConfiguration.setSpecialServiceManager(new SpecialServiceManager() {
            public void install() {}
            public void uninstall() {}
            public void start() {}
            // Only stop fails, and isRunning reports true, so a removal reaches stop and gets its
            // exception.
            public void stop() throws ServiceManagerException { throw new ServiceManagerException("kill refused"); }
            public boolean isInstalled() { return true; }
            public boolean isRunning() { return true; }
            public int administratorRun() { return 0; }
        });
        StartupManagerFrame frame = new StartupManagerFrame("Test", new Vector<ServiceConfiguration>(List.of(serviceConfiguration)), new Vector<File>());
        // false asks for removal, as the expected message shows. The call returns before any
        // dialog is closed, because the loop below must run while the dialog is open.
        frame.processServiceRequest(0, false);
        String message = null;
        // Polls for up to about 10 seconds for a showing dialog owned by the frame, reads the
        // message of its JOptionPane and closes it.
        for (int tries = 0; message == null && tries < 100; tries++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && window.getOwner() == frame) {
                    // The empty-string concatenation turns a message of any type into text.
                    message = "" + ((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).getMessage();
                    window.dispose();
                }
            }
        }
        for (int tries = 0; ! frame.removeServiceButton.isEnabled() && tries < 100; tries++) {
            Thread.sleep(100); // the request ends with a status check in the folder
        }
        frame.dispose();
        // The text is the frame's failure sentence followed by the exception's message.
        assertEquals("Removing the Test Service service failed.: kill refused", message);
    }

    @Test
    void passwordDialogClosesOnOk() throws Exception {
        PasswordDialog passwordDialog = new PasswordDialog(null, "root", "secret");
        // Shown through invokeLater so that a modal dialog does not block the test thread.
        SwingUtilities.invokeLater(() -> passwordDialog.setVisible(true));
        for (int tries = 0; ! passwordDialog.isShowing() && tries < 100; tries++) {
            Thread.sleep(50);
        }
        // Component 0 of okCancelButtonPanel is the OK button, as isOkSelected being true
        // afterwards confirms.
        SwingUtilities.invokeAndWait(() -> ((JButton) passwordDialog.okCancelButtonPanel.getComponent(0)).doClick());
        assertFalse(passwordDialog.isShowing(), "sudo waits for the dialog to close");
        assertTrue(passwordDialog.isOkSelected());
        passwordDialog.dispose();
    }

    @Test
    void specialServiceManagerTakesOver() throws Exception {
        ServiceConfiguration serviceConfiguration = configuration();
        // A configuration with neither a shell command nor a special manager is rejected.
        assertThrows(ServiceManagerException.class, () -> new ServiceManager(serviceConfiguration));

        Vector<String> calls = new Vector<String>();
        serviceConfiguration.setSpecialServiceManager(new SpecialServiceManager() {
            public void install() { calls.add("install"); }
            public void uninstall() { calls.add("uninstall"); }
            public void start() { calls.add("start"); }
            public void stop() { calls.add("stop"); }
            public boolean isInstalled() { calls.add("isInstalled"); return true; }
            public boolean isRunning() { calls.add("isRunning"); return true; }
            public int administratorRun() { return 0; }
        });
        ServiceManager serviceManager = new ServiceManager(serviceConfiguration);
        serviceManager.install();
        serviceManager.start();
        assertTrue(serviceManager.isInstalled());
        assertTrue(serviceManager.isRunning());
        serviceManager.stop();
        serviceManager.uninstall();

        // Each ServiceManager call reaches the special manager once, in call order, with no extra
        // calls. The rc.local route is never used, so sm.rc.local is not created.
        assertEquals(List.of("install", "start", "isInstalled", "isRunning", "stop", "uninstall"), calls);
        assertFalse(new File(folder, "sm.rc.local").exists());
    }
}
