/*
 * Lets the user install or remove one service from a supplied list of configurations, shows
 * whether it is installed and running, and keeps one optional log file path shared by all of them.
 * The constructor checks required files, fills the combo box with service names, restores saved
 * settings and calls updateView. updateView builds a ServiceManager for the selected configuration
 * to query its status and set the Add and Remove buttons. Add and Remove run on a background
 * Executor thread that installs and starts, or stops and uninstalls, and then refreshes the view.
 * A shutdown hook saves the selected index and log path.
 */
package service_manager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import dalvinia.lib.gui.Dialogs;
import dalvinia.lib.gui.FilePanel;
import dalvinia.lib.gui.LookAndFeelFrame;
import dalvinia.lib.gui.StatusBar;
import dalvinia.lib.gui.UI;
import dalvinia.lib.gui.VisitPCJFrame;

public class StartupManagerFrame
    extends LookAndFeelFrame
    implements ItemListener, ActionListener, Runnable {
        /**
         * Key under which the settings are loaded and saved.
         */
        public final static String ConfigFile =
        "dalvinia.startupmanager.StartupManagerFrame";
    StartupManagerConfig startupManagerConfig;

    /**
     * Kept in step with serviceNames: combo index i names configuration i, and that index is used
     * to fetch the configuration.
     */
    Vector<ServiceConfiguration> serviceConfigurations;

    Vector<String> serviceNames;

    JPanel buttonPanel = new JPanel();
    JButton addServiceButton = new JButton("Add");
    JButton removeServiceButton = new JButton("Remove");

    JComboBox serviceListBox;

    JTextField installedStatusTextBox = new JTextField(20);

    JTextField runningStatusTextBox = new JTextField(20);

    JCheckBox logFileEnabledField = new JCheckBox();
    FilePanel filePanel = new FilePanel();

    JPanel southPanel = new JPanel(new BorderLayout());
    StatusBar statusBar = new StatusBar();

    Vector<File> requiredFileList = new Vector <File> ();

    // init the frame

    public StartupManagerFrame(String title,
                               Vector<ServiceConfiguration> serviceConfigurations,
                               Vector<File> requiredFileList) throws
        ServiceManagerException {

        super(null, title);

        this.serviceConfigurations = serviceConfigurations;
        // Closing the window exits the JVM, which triggers the shutdown hook registered below.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // Any required path that is not a regular file, such as a directory or a missing path,
        // aborts before the window is built.
        for (File requiredFile : requiredFileList) {
            if (! requiredFile.isFile()) {
                throw new ServiceManagerException(requiredFile.getAbsolutePath() +
                    " file not found. Unable to continue.");
            }
        }

        // build the list of service names
        serviceNames = new Vector<String>();

        for (ServiceConfiguration serviceConfiguration:serviceConfigurations) {
            serviceNames.add(serviceConfiguration.getServiceName());
        }

        serviceListBox = new JComboBox(serviceNames);
        // Needs at least one configuration, because JComboBox rejects index 0 on an empty list.
        serviceListBox.setSelectedIndex(0);
        // Registered after the first selection; later selection changes rerun updateView.
        serviceListBox.addItemListener(this);

        // The look-and-feel row is taken out here and added back after the new rows.
        rowPane.remove(lookAndFeelLabel, lookAndFeelComboBox);
        rowPane.add(new JLabel("Startup Service"), serviceListBox);

        installedStatusTextBox.setEditable(false);
        rowPane.add(new JLabel("Service Installed"), installedStatusTextBox);

        runningStatusTextBox.setEditable(false);
        rowPane.add(new JLabel("Service Running"), runningStatusTextBox);

        rowPane.add(new JLabel("Global Service Log"), logFileEnabledField);

        rowPane.add(new JLabel("Log File"), filePanel);

        rowPane.add(lookAndFeelLabel, lookAndFeelComboBox);

        buttonPanel.add(addServiceButton);
        buttonPanel.add(removeServiceButton);

        southPanel.add(buttonPanel, BorderLayout.CENTER);
        southPanel.add(statusBar, BorderLayout.SOUTH);
        getContentPane().add(southPanel, BorderLayout.SOUTH);

        pack();

        UI.CenterOnScreen(this);

        // do the config

        startupManagerConfig = new StartupManagerConfig();

        try {
            // Any load failure is swallowed and the fields keep their current values, so when
            // nothing was loaded the checks below fall back to the first service and no log file.
            startupManagerConfig.load(ConfigFile);
        }
        catch (Exception e) {
        }

        // An out-of-range saved index, say 5 with three services, is ignored; a valid one fires
        // the item listener and so runs an extra updateView.
        if ( (startupManagerConfig.selectedStartupService >= 0) &&
            (startupManagerConfig.selectedStartupService < serviceNames.size())) {
            serviceListBox.setSelectedIndex(startupManagerConfig.
                                            selectedStartupService);
        }

        if ( (startupManagerConfig.logFile != null) &&
            (startupManagerConfig.logFile.length() > 0)) {
            logFileEnabledField.setSelected(true);
            filePanel.setSelectedFile(startupManagerConfig.logFile);
        }
        else {
            logFileEnabledField.setSelected(false);
        }

        updateView();
        // On Windows the log option is cleared and disabled after the first status refresh.
        if (WindowsPlatformHandler.IsWindowsPlatform()) {
            logFileEnabledField.setSelected(false);
            logFileEnabledField.setEnabled(false);
            logFileEnabledField.setToolTipText(
                "Not currently available on a windows platform.");

            filePanel.setSelectedFile("");
            filePanel.setEnabled(false);
            filePanel.setToolTipText(
                "Not currently available on a windows platform.");
        }

        // Changes to the look and feel or to the log checkbox also rerun the whole status check
        // through itemStateChanged.
        lookAndFeelComboBox.addItemListener(this);
        logFileEnabledField.addItemListener(this);

        addServiceButton.addActionListener(this);
        removeServiceButton.addActionListener(this);

        // all done
        Thread t = new Thread(this);

        // ask to get a call back on shutting down the virtual machine

        Runtime.getRuntime().addShutdownHook(t);

        setVisible(true);

    } // end of constructor

    /**
     * A JComboBox change sends both a deselect and a select event, so switching services checks
     * the status twice.
     */
    public void itemStateChanged(ItemEvent event) {
        updateView();
    }

    /**
     * Disables or enables the status controls. The file panel follows the log checkbox instead of
     * the argument, and the Add and Remove buttons are left to updateView and the Executor.
     */
    public void setEnabled(boolean enabled) {
        serviceListBox.setEnabled(enabled);

        installedStatusTextBox.setEnabled(enabled);

        runningStatusTextBox.setEnabled(enabled);

        // On Windows the log stays off, as the constructor set it.
        logFileEnabledField.setEnabled(enabled &&
                                       ! WindowsPlatformHandler.IsWindowsPlatform());
        if (logFileEnabledField.isSelected()) {
            filePanel.setEnabled(true);
        }
        else {
            filePanel.setEnabled(false);
        }
        lookAndFeelComboBox.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    /**
     * Every configuration gets the same path, or an empty string when logging is off, so one log
     * file is shared by all services.
     */
    private void updateServiceConfigsLogFile() {
        for (ServiceConfiguration serviceConfiguration:serviceConfigurations) {
            if (logFileEnabledField.isSelected()) {
                serviceConfiguration.setLogFile(filePanel.getSelectedFile());
            }
            else {
                serviceConfiguration.setLogFile("");
            }
        }

    }

    // update the view
    private void updateView() {
        // Returns without work while the combo box has not been built.
        if (serviceListBox == null) {
            return;
        }

        int selectedServiceIndex = serviceListBox.getSelectedIndex();

        statusBar.println("Checking Service Status...");
        // Controls stay disabled during the check and are re-enabled at the end even when the
        // check fails, since the catch below does not rethrow.
        setEnabled(false);

        // set the filepanel to enabled or not

        filePanel.setEnabled(logFileEnabledField.isSelected());

        if (logFileEnabledField.isSelected()) {

            if (filePanel.getSelectedFile().isEmpty()) {
                statusBar.println("You may now enter the Log file.");
            }
            else {

                // file is something, look to see the case

                File f = new File(filePanel.getSelectedFile());

                // An existing file only needs to be writable; otherwise an empty one is created.
                // createNewFile returns false when something already exists at the path, such as a
                // directory, and throws when the parent folder is missing; both cases show an
                // error.
                if (f.isFile()) {
                    if (! f.canWrite()) {
                        Dialogs.showErrorDialog(this, "Error",
                                                "Unable to write to the Log file.");
                    }
                }
                else {

                    // not a file, so try to create one
                    String message="Failed to create empty Log file.";
                    try {
                        if (!f.createNewFile()){
                            Dialogs.showErrorDialog(this, "Error",
                                                message);
                        }
                    }
                    catch (IOException e) {
                        Dialogs.showErrorDialog(this, "Error",
                                                message);
                    }
                }

            }

        }

        // The path is copied to the configurations even when a dialog above reported a problem
        // with it.
        updateServiceConfigsLogFile();

        // -1 means nothing is selected, which leaves the status text and buttons as they were.
        if (selectedServiceIndex > -1) {

            ServiceConfiguration serviceConfiguration = serviceConfigurations.
                get(selectedServiceIndex);

            try {
                ServiceManager serviceManager = new ServiceManager(
                    serviceConfiguration);

                // Installed or running enables Remove and disables Add; for example, a service
                // that is installed but stopped still offers only Remove.
                boolean removeEnabled = false;

                // check to see if the service is installed
                if (serviceManager.isInstalled()) {
                    installedStatusTextBox.setText("Installed");
                    removeEnabled = true;
                }
                else {
                    installedStatusTextBox.setText("Not Installed");
                }

                // if we are running enable the remove
                if (serviceManager.isRunning()) {
                    runningStatusTextBox.setText("Running");
                    removeEnabled = true;
                }
                else {
                    runningStatusTextBox.setText("Not Running");
                }

                addServiceButton.setEnabled(! removeEnabled);
                removeServiceButton.setEnabled(removeEnabled);
            }
            catch (Exception e) {
                // Any status text set before the failure stays, and the buttons keep their
                // previous state.
                String message = "Failed to check the status of the " +
                    serviceConfiguration.getServiceName() + " service.";
                if (e.getLocalizedMessage() != null) {
                    message += ": " + e.getLocalizedMessage();
                }
                Dialogs.showErrorDialog(this, "Error", message);
            }

        }

        setEnabled(true);
    }

    public void actionPerformed(ActionEvent e) {
        // Look-and-feel events go to the base frame and skip the log path sync.
        if (e.getSource() == lookAndFeelComboBox) {
            super.actionPerformed(e);
            return;
        }
        // Syncs the log path first so the Executor works with the current setting.
        updateServiceConfigsLogFile();

        if (e.getSource() == addServiceButton) {
            addSelectedService();
        }
        if (e.getSource() == removeServiceButton) {
            removeSelectedService();
        }
    }

    /**
     * An out-of-range index, including -1 for no selection, does nothing.
     */
    public void addSelectedService() {
        int selectedServiceIndex = serviceListBox.getSelectedIndex();
        if ( (selectedServiceIndex >= 0) &&
            (selectedServiceIndex < serviceConfigurations.size())) {
            processServiceRequest(selectedServiceIndex, true);
        }
    }

    /**
     * Returns an empty string when nothing is selected.
     */
    public String getSelectedServiceName() {
        int selectedServiceIndex = serviceListBox.getSelectedIndex();
        if ( (selectedServiceIndex >= 0) &&
            (selectedServiceIndex < serviceConfigurations.size())) {
            ServiceConfiguration serviceConfiguration = serviceConfigurations.
                get(selectedServiceIndex);
            return serviceConfiguration.getServiceName();
        }
        return "";
    }

    /**
     * The index is captured now and the work runs on a new Executor thread, so this returns at
     * once; the status line inside reads the combo selection again through getSelectedServiceName.
     */
    public void processServiceRequest(int selectedServiceIndex,
                                      boolean addService) {
        class Executor
            extends Thread {
            int selectedServiceIndex;
            boolean addService;
            VisitPCJFrame jFrame;

            public Executor(VisitPCJFrame jFrame, int selectedServiceIndex,
                            boolean addService) {
                this.selectedServiceIndex = selectedServiceIndex;
                this.addService = addService;
                this.jFrame=jFrame;
            }

            public void run() {
                if ( (selectedServiceIndex >= 0) &&
                    (selectedServiceIndex < serviceConfigurations.size())) {

                    ServiceConfiguration serviceConfiguration = serviceConfigurations.
                        get(selectedServiceIndex);

                    // An invalid configuration, or a declined confirmation below, returns before
                    // any control is disabled, so updateView, setEnabled and toFront at the end
                    // are skipped as well.
                    if (! serviceConfiguration.isValid()) {
                        Dialogs.showErrorDialog(jFrame,"Error", serviceConfiguration.getServiceInvalidMessage());
                        return;
                    }

                  String action = "Removing";

                    if (addService) {
                      action = "Adding";
                        // Any answer other than YES_OPTION cancels the add.
                        int response = Dialogs.showYesNoDialog(jFrame,
                            "Progress",
                            "To add a " +
                            serviceConfiguration.getServiceName() +
                            " service you must have configured it previously.\nIs the configuration correct ?");
                        if (response != JOptionPane.YES_OPTION) {
                            return;
                        }
                    }

                    statusBar.println(action+" " +
                        getSelectedServiceName() + " service...");

                    setEnabled(false);

                    // setEnabled leaves these buttons alone, so they are disabled here while the
                    // work runs.
                    addServiceButton.setEnabled(false);
                    removeServiceButton.setEnabled(false);

                    try {
                        ServiceManager serviceManager = new ServiceManager(
                            serviceConfiguration);
                        // Each step runs only when needed: adding an installed but stopped service
                        // just starts it, and removal stops the service before uninstalling it.
                        if (addService) {
                            if (! (serviceManager.isInstalled())) {
                                serviceManager.install();
                            }
                            if (! (serviceManager.isRunning())) {
                                serviceManager.start();
                            }
                        }
                        else {
                            if ( (serviceManager.isRunning())) {
                                serviceManager.stop();
                            }
                            if ( (serviceManager.isInstalled())) {
                                serviceManager.uninstall();
                            }
                        }
                    }
                    catch (Exception e) {
                        // The failure is shown as the status check shows its own, with the
                        // exception text when there is any.
                        String message = action + " the " +
                            serviceConfiguration.getServiceName() + " service failed.";
                        if (e.getLocalizedMessage() != null) {
                            message += ": " + e.getLocalizedMessage();
                        }
                        Dialogs.showErrorDialog(jFrame, "Error", message);
                    }

                }
                // updateView re-reads the status and sets Add and Remove from it; the
                // setEnabled(true) after it repeats what updateView already did.
                updateView();
                setEnabled(true);
                jFrame.toFront();
            }
        }

        new Executor(this, selectedServiceIndex, addService
            ).start();
    }

    public void removeSelectedService() {
        int selectedServiceIndex = serviceListBox.getSelectedIndex();
        if ( (selectedServiceIndex >= 0) &&
            (selectedServiceIndex < serviceConfigurations.size())) {
            processServiceRequest(selectedServiceIndex, false);
        }
    }

    // on shutdown store our properties
    public void run() {
        // Shutdown hook body, registered in the constructor, so it runs when the JVM exits,
        // including through the window close. It saves the selected index and the log path,
        // storing an empty path when logging is unchecked or the path is blank, so the next start
        // leaves the checkbox off. Exceptions are swallowed.
        try {

            startupManagerConfig.selectedStartupService = serviceListBox.
                getSelectedIndex();
            if ( (logFileEnabledField.isSelected()) &&
                (filePanel.getSelectedFile().length() > 0)) {
                startupManagerConfig.logFile = filePanel.getSelectedFile();
            }
            else {
                startupManagerConfig.logFile = "";
            }

            startupManagerConfig.save(ConfigFile);

        }
        catch (Exception e2) {
        }
    }

}
