/*
 * Edits a list of port forwards and hands it back as a SimpleConfigList. In GUI mode a
 * ForwardsDialog loads the saved list, or starts one from the given settings, and shows the
 * selected forward's values in its fields; shownConfig is the forward those fields belong to.
 * Selection changes, Add and getForwards write the fields back into shownConfig first, so edits
 * survive switching between forwards. getConfig then copies the selected forward into the caller's
 * config, marks the forwards for GUI mode with the caller's expert mode, and saves the list. In
 * console mode no window exists, and getConfig returns the given config alone.
 */
package dalvinia.srcclient.gui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import dalvinia.DalviNiaConstants;
import dalvinia.UserOutput;
import dalvinia.lib.gui.FilePanel;
import dalvinia.lib.gui.LongNumberField;
import dalvinia.lib.gui.LookAndFeelDialog;
import dalvinia.lib.gui.UI;
import dalvinia.lib.io.SimpleConfigList;
import dalvinia.srcclient.GenericSrcClientConfig;

/**
 * The list of port forwards of the source client, each a GenericSrcClientConfig named by its
 * configName and kept in dalvinia.GenericSrcClients.cfg, in the folder useJavaHomePath chooses. In
 * GUI mode the list and the fields of the selected forward are edited here; in console mode the
 * dialog is not shown and the forward is the one the command line and saved settings describe.
 */
public class GenericSrcConfigDialog
{
    /**
     * This is null in console mode, so requestOKButtonFocus, setVisible and isOkSelected may only
     * be called in GUI mode.
     */
    private ForwardsDialog forwardsDialog;
    /**
     * The key and the folder choice are passed both to the load in ForwardsDialog and to the save
     * in getConfig.
     */
    private String encryptKey;
    private boolean useJavaHomePath;
    private UserOutput uo;
    private boolean guiMode;

    /**
     * The window is only made in GUI mode, so console mode runs without a display.
     */
    public GenericSrcConfigDialog(Frame parentFrame, String title, GenericSrcClientConfig genericSrcClientConfig, String encryptKey, boolean useJavaHomePath, UserOutput uo)
    {
        this.encryptKey = encryptKey;
        this.useJavaHomePath = useJavaHomePath;
        this.uo = uo;
        guiMode = genericSrcClientConfig.guiMode;
        if (guiMode)
            forwardsDialog = new ForwardsDialog(parentFrame, title, genericSrcClientConfig);
    }

    public void requestOKButtonFocus()
    {
        forwardsDialog.requestOKButtonFocus();
    }

    public void setVisible(boolean visible)
    {
        forwardsDialog.setVisible(visible);
    }

    public boolean isOkSelected()
    {
        return forwardsDialog.isOkSelected();
    }

    /**
     * In console mode a list holding only the given forward. In GUI mode the edited list, which is
     * saved; the given config takes the values of the selected forward.
     */
    public SimpleConfigList getConfig(GenericSrcClientConfig genericSrcClientConfig)
    {
        // A fresh list is built on each call. In GUI mode getForwards fills it and also updates
        // genericSrcClientConfig from the selected forward.
        SimpleConfigList list = new SimpleConfigList();
        if (!guiMode)
        {
            list.add(genericSrcClientConfig);
            return list;
        }
        forwardsDialog.getForwards(genericSrcClientConfig, list);
        try
        {
            // A failed save is reported through uo, and the list is still returned, so the session
            // can use the forwards even though they were not written.
            list.save(DalviNiaConstants.GENERIC_SRC_CLIENTS_CONFIG_FILE, useJavaHomePath, encryptKey);
        }
        catch (Exception e)
        {
            uo.error(e);
        }
        return list;
    }

    /**
     * A forward with the given settings, named after its place in the list.
     */
    private static GenericSrcClientConfig NewForward(GenericSrcClientConfig settings, int number)
    {
        // Copying into a new object keeps the new forward separate from settings, which stays in
        // use. Fields that hold objects are shared by reference. With an empty name and number 3,
        // the forward is named Forward 3.
        GenericSrcClientConfig forward = new GenericSrcClientConfig();
        CopyFields(settings, forward);
        if (forward.configName == null || forward.configName.length() == 0)
            forward.configName = "Forward " + number;
        return forward;
    }

    private static void CopyFields(GenericSrcClientConfig from, GenericSrcClientConfig to)
    {
        try
        {
            // getFields lists the public fields, both those declared and those inherited. Static
            // and final ones are skipped, so constants stay untouched and each remaining instance
            // field is assigned directly.
            for (Field field : GenericSrcClientConfig.class.getFields())
            {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()))
                    field.set(to, field.get(from));
            }
        }
        catch (IllegalAccessException e)
        {
            // Public fields are always accessible
        }
    }

    /**
     * The GUI-mode window: the list of forwards with Add and Remove on the west side, the fields
     * of the selected forward in the rows pane, and the look and feel row from LookAndFeelDialog.
     */
    private class ForwardsDialog extends LookAndFeelDialog implements ActionListener, ItemListener, ListSelectionListener
    {
        private JLabel configNameLabel = new JLabel("Forward name");
        private JTextField configNameField = new JTextField();
        private JLabel serverNameLabel = new JLabel("Server address");
        private JTextField serverNameField = new JTextField();
        private JLabel serverPortLabel = new JLabel("Server port");
        private LongNumberField serverPortField = new LongNumberField(10,1L,65535L);
        private JLabel usernameLabel = new JLabel("Username");
        private JTextField usernameField = new JTextField();
        private JLabel passwordLabel = new JLabel("Password");
        private JPasswordField passwordField = new JPasswordField();
        private JLabel pcNameLabel = new JLabel("PC name");
        private JTextField pcNameField = new JTextField();
        private JLabel destAddressLabel = new JLabel("Destination address");
        private JTextField destAddressField = new JTextField();
        private JLabel destPortLabel = new JLabel("Destination port");
        private LongNumberField destPortField = new LongNumberField(10,1L,65535L);
        private JLabel localListenPortLabel = new JLabel("Local listen port");
        private LongNumberField localListenPortField = new LongNumberField(10,1L,65535L);
        private JLabel crc32Label = new JLabel("CRC32 check");
        private JCheckBox crc32Field = new JCheckBox();
        private JLabel anonymousSSLLabel = new JLabel("Anonymous SSL");
        private JCheckBox anonymousSSLField = new JCheckBox();
        private JLabel sslTruststoreLabel = new JLabel("SSL trust store");
        private FilePanel sslTruststoreField = new FilePanel();
        private JLabel serverReconnectDelayLabel = new JLabel("Server reconnect delay (MS)");
        private LongNumberField serverReconnectDelayField = new LongNumberField(10,1L,100000L);

        /**
         * This holds the forward objects themselves, and field edits reach them only through
         * storeFields.
         */
        private DefaultListModel<GenericSrcClientConfig> forwards = new DefaultListModel<GenericSrcClientConfig>();
        private JList<GenericSrcClientConfig> forwardList = new JList<GenericSrcClientConfig>(forwards);
        private JButton addButton = new JButton("Add");
        private JButton removeButton = new JButton("Remove");

        /**
         * The forward whose values the fields show, null when the list is empty.
         */
        private GenericSrcClientConfig shownConfig;

        ForwardsDialog(Frame parentFrame, String title, GenericSrcClientConfig genericSrcClientConfig)
        {
            super(parentFrame, title);
            SimpleConfigList savedForwards = new SimpleConfigList();
            try
            {
                savedForwards.load(DalviNiaConstants.GENERIC_SRC_CLIENTS_CONFIG_FILE, useJavaHomePath, encryptKey);
            }
            catch (Exception e)
            {
                // No saved list yet: start from the given settings
            }
            // Entries of any other type in the loaded file are skipped.
            for (Object object : savedForwards)
            {
                if (object instanceof GenericSrcClientConfig)
                    forwards.addElement((GenericSrcClientConfig)object);
            }
            // With no saved forwards, the dialog starts from one built from the given settings,
            // named Forward 1 if it has no name.
            if (forwards.isEmpty())
                forwards.addElement(NewForward(genericSrcClientConfig, 1));

            // init must run before the first selection below, because it registers the selection
            // listener. Selecting index 0 then calls valueChanged, which fills the fields from the
            // first forward while shownConfig is still null.
            init(genericSrcClientConfig.onlyAnonSSL);
            forwardList.setSelectedIndex(0);
            pack();
            UI.CenterOnScreen(this);
            requestOKButtonFocus();
        }

        private void init(boolean onlyAnonSSL)
        {
            // Every text and number field gets the same width of 20 columns; the number fields are
            // used here as JTextFields.
            for (JTextField field : new JTextField[] { configNameField, serverNameField, serverPortField, usernameField, passwordField, pcNameField, destAddressField, destPortField, localListenPortField })
                field.setColumns(20);

            rowPane.add(configNameLabel, configNameField);
            rowPane.add(serverNameLabel, serverNameField);
            rowPane.add(serverPortLabel, serverPortField);
            rowPane.add(usernameLabel, usernameField);
            rowPane.add(passwordLabel, passwordField);
            rowPane.add(pcNameLabel, pcNameField);
            rowPane.add(destAddressLabel, destAddressField);
            rowPane.add(destPortLabel, destPortField);
            rowPane.add(localListenPortLabel, localListenPortField);
            rowPane.add(crc32Label, crc32Field);
            // With onlyAnonSSL the SSL and reconnect delay rows are left out; their values pass through.
            if (!onlyAnonSSL)
            {
                // The item listener is attached only when the SSL row is shown. Otherwise the
                // trust store state changes only when setConfig calls updateStatus.
                anonymousSSLField.addItemListener(this);
                rowPane.add(anonymousSSLLabel, anonymousSSLField);
                rowPane.add(sslTruststoreLabel, sslTruststoreField);
                rowPane.add(serverReconnectDelayLabel, serverReconnectDelayField);
            }
            rowPane.add(lookAndFeelLabel, lookAndFeelComboBox);

            // Single selection keeps one forward selected at a time, the one shownConfig tracks.
            forwardList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            forwardList.setVisibleRowCount(8);
            forwardList.addListSelectionListener(this);
            addButton.addActionListener(this);
            removeButton.addActionListener(this);

            JPanel buttonPanel = new JPanel(new GridLayout(1, 2));
            buttonPanel.add(addButton);
            buttonPanel.add(removeButton);
            JPanel listPanel = new JPanel(new BorderLayout());
            listPanel.add(new JScrollPane(forwardList), BorderLayout.CENTER);
            listPanel.add(buttonPanel, BorderLayout.SOUTH);
            getContentPane().add(listPanel, BorderLayout.WEST);
        }

        /**
         * All fields are filled, the hidden SSL ones included, and then the trust store state is
         * updated from the new anonymous SSL value.
         */
        private void setConfig(GenericSrcClientConfig config)
        {
            configNameField.setText(config.configName);
            serverNameField.setText(config.serverName);
            serverPortField.setNumber(config.serverPort);
            usernameField.setText(config.username);
            passwordField.setText(config.password);
            pcNameField.setText(config.pcName);
            destAddressField.setText(config.destAddress);
            destPortField.setNumber(config.destPort);
            localListenPortField.setNumber(config.localListenPort);
            crc32Field.setSelected(config.useCRC32);
            anonymousSSLField.setSelected(config.allowAnonymousSSL);
            sslTruststoreField.setSelectedFile(config.sslTrustStoreFile);
            serverReconnectDelayField.setNumber(config.serverReconnectDelay);
            updateStatus();
        }

        /**
         * Every field is written back. The ports cast the long number to int, while
         * serverReconnectDelay keeps the long. This runs before shownConfig changes, so edits of
         * the shown forward are kept.
         */
        private void storeFields(GenericSrcClientConfig config)
        {
            config.configName = configNameField.getText();
            config.serverName = serverNameField.getText();
            config.serverPort = (int) serverPortField.getNumber();
            config.username = usernameField.getText();
            config.password = new String(passwordField.getPassword());
            config.pcName = pcNameField.getText();
            config.destAddress = destAddressField.getText();
            config.destPort = (int) destPortField.getNumber();
            config.localListenPort = (int) localListenPortField.getNumber();
            config.useCRC32 = crc32Field.isSelected();
            config.allowAnonymousSSL = anonymousSSLField.isSelected();
            config.sslTrustStoreFile = sslTruststoreField.getSelectedFile();
            config.serverReconnectDelay = serverReconnectDelayField.getNumber();
        }

        /**
         * Puts the forwards into list; the given config takes the values of the selected forward.
         */
        void getForwards(GenericSrcClientConfig genericSrcClientConfig, SimpleConfigList list)
        {
            // Pending edits are stored first. With an empty list shownConfig is null, and the
            // given config is left as it was.
            if (shownConfig != null)
            {
                storeFields(shownConfig);
                // The caller keeps using the given config object, so it takes the selected
                // forward's values by field copy instead of being replaced.
                CopyFields(shownConfig, genericSrcClientConfig);
            }
            for (int i = 0; i < forwards.size(); i++)
            {
                forwards.get(i).guiMode = true;
                forwards.get(i).expertMode = genericSrcClientConfig.expertMode;
                list.add(forwards.get(i));
            }
        }

        /**
         * Add and Remove edit the list; the OK and Cancel buttons close the dialog.
         */
        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (e.getSource() == addButton)
            {
                // The current edits are saved first. The new forward is then based on the shown
                // one, or on a default config when nothing is shown.
                if (shownConfig != null)
                    storeFields(shownConfig);
                GenericSrcClientConfig settings = shownConfig != null ? shownConfig : new GenericSrcClientConfig();
                GenericSrcClientConfig forward = NewForward(settings, forwards.size() + 1);
                // The name is set here even when the copied settings had one. With two forwards
                // listed, the new one is named Forward 3.
                forward.configName = "Forward " + (forwards.size() + 1);
                forwards.addElement(forward);
                // Selecting the new forward runs valueChanged, which stores the fields into the
                // forward shown before and then shows the new one.
                forwardList.setSelectedIndex(forwards.size() - 1);
            }
            else if (e.getSource() == removeButton)
            {
                int index = forwardList.getSelectedIndex();
                if (index >= 0)
                {
                    // This is cleared first, so valueChanged stores nothing for the removed
                    // forward and then shows whichever forward is selected next.
                    shownConfig = null;
                    forwards.remove(index);
                    // The same position is kept, or the new last one. Removing index 2 of three
                    // selects index 1. Removing the only forward gives -1, no forward is shown,
                    // and shownConfig stays null.
                    forwardList.setSelectedIndex(Math.min(index, forwards.size() - 1));
                }
            }
            else
            {
                // Other sources are passed on to LookAndFeelDialog.
                super.actionPerformed(e);
            }
        }

        /**
         * Keeps the values of the forward shown before and shows the newly selected one.
         */
        @Override
        public void valueChanged(ListSelectionEvent e)
        {
            GenericSrcClientConfig selected = forwardList.getSelectedValue();
            // A repeated event for the same selection changes nothing, as does the null-to-null
            // case after the last forward is removed.
            if (selected == shownConfig)
                return;
            if (shownConfig != null)
                storeFields(shownConfig);
            shownConfig = selected;
            if (shownConfig != null)
                setConfig(shownConfig);
            // The list is redrawn, since its cells show forward objects that storeFields may just
            // have changed.
            forwardList.repaint();
        }

        @Override
        public void itemStateChanged(ItemEvent e)
        {
            updateStatus();
        }

        /**
         * The trust store is only editable while anonymous SSL is off.
         */
        public void updateStatus()
        {
            sslTruststoreField.setEnabled(!anonymousSSLField.isSelected());
            sslTruststoreLabel.setEnabled(!anonymousSSLField.isSelected());
        }
    }
}
