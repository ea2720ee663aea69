/*
 * Modal preferences dialog that copies the settings held by the shared NetExtenderControl instance
 * into Swing controls and writes them back when OK is pressed. A list on the left switches a
 * CardLayout among Settings, Log, Advanced and Certificate pages. The constructor builds every
 * control once, and each setVisible(true) reloads all of them from the stored preferences, so
 * edits dropped by Cancel are gone the next time the dialog opens. OK copies the controls back
 * into the control object, asks it to save the profiles, and hides the dialog; disabled MTU and
 * uninstall controls are not written.
 */
package com.dalvivik.gui;

import com.dalvivik.NetExtender;
import com.dalvivik.NetExtenderControl;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PreferencesDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = 1L;

    /**
     * Built once, when the class loads. Because the level combos list these names in order, a
     * combo's selected index is the priority value passed to setLogPriority.
     */
    private static final String[] priorities = capitalizedPriorityNames();

    private JPanel cardPanel; 
    private JList navBar;
    private CardLayout cardLayout;
    
    // Settings panel items
    private JCheckBox autoReconnect;
    private JCheckBox uninstallOnExit;
    
    // Advanced panel items
    private JTextField mtu;
    private JCheckBox pppSync;
    
    // DNS Policy controls
    private JRadioButton dnsOnlyRemote;
    private JRadioButton dnsOnlyLocal;
    private JRadioButton dnsPreferRemote;
    
    // Log panel items
    private JComboBox allLogLevels;
    /**
     * One combo per log category, in the order of getLogCategoryTitles; the array index is the
     * category number passed to getLogPriority and setLogPriority.
     */
    private JComboBox[] logLevel;
    
    private final NetExtenderControl nxControl = NetExtenderControl.getInstance();
    
    private static final String OK = "ok";
    private static final String CANCEL = "cancel";
    
    private static final int MTU_DEFAULT_MAC = 1500;
    private static final int MTU_DEFAULT_LINUX = 1280;
    private static final int MTU_MIN = 128;
    private static final int MTU_MAX = 1500;
    
    /**
     * Fallback MTU used when the field holds unparsable or non-positive text: 1500 in Mac mode,
     * 1280 otherwise.
     */
    private static int defaultMtu = NetExtender.isMacMode() ? MTU_DEFAULT_MAC : MTU_DEFAULT_LINUX;
    
    // DNS mode preference values
    private static final int NX_DNS_PREFER_REMOTE = 0;
    /**
     * The stored DNS modes are 0, 1 and 2; updateFromPreferences maps them back onto the three
     * radio buttons.
     */
    private static final int NX_DNS_ONLY_REMOTE = NX_DNS_PREFER_REMOTE + 1;
    private static final int NX_DNS_ONLY_LOCAL = NX_DNS_ONLY_REMOTE + 1;

    private static final Logger logger = Logger.getLogger(PreferencesDialog.class.getName());

    /**
     * Builds every page up front. The control fields are only assigned while
     * createContentContainer runs, so updateFromPreferences and onOk depend on this constructor
     * having finished.
     */
    public PreferencesDialog(Frame parent) {
        super(parent, "NetExtender Preferences", true);
        setSize(640, 460);
        setResizable(false);
        
        Container content = createContentContainer();
        setContentPane(content);                
    }
    
    /**
     * Receives the OK and Cancel buttons and the Escape key binding. Any command other than ok,
     * including cancel, closes the dialog without saving.
     */
    public void actionPerformed(ActionEvent e) {
        if (OK.equals(e.getActionCommand())) {
            onOk();
        } else {
            onCancel();
        }
    }

    public void onOk() {
        // The box is disabled when uninstall after exit is already in force, and then the stored
        // preference is left as it is.
        if (uninstallOnExit.isEnabled()) {
	        nxControl.setUninstallAfterExitPref(uninstallOnExit.isSelected());
	    }
        
        nxControl.setAutoReconnectPref(autoReconnect.isSelected());
        
        // MTU is disabled while connected, so it keeps its value for the whole session. Validation
        // runs again here because Enter fires the default OK button without the field losing
        // focus; for example, a typed 2000 is saved as 1500.
        if (mtu.isEnabled()) {
            int fixedMtu = validateAndFixMtu();
            nxControl.setMtuPref(fixedMtu);
        }
        
        // PPP sync is only placed on the Advanced page outside Mac mode, so it is only saved
        // there.
        if (!NetExtender.isMacMode()) {
            nxControl.setPppSyncPref(pppSync.isSelected());
        }
        
        // If no radio is selected, no DNS mode is written. That happens when the stored mode
        // matched no case on load.
        if (dnsPreferRemote.isSelected()) {
            nxControl.setDnsModePref(NX_DNS_PREFER_REMOTE);
        } else if (dnsOnlyRemote.isSelected()) {
            nxControl.setDnsModePref(NX_DNS_ONLY_REMOTE);
        } else if (dnsOnlyLocal.isSelected()) {
            nxControl.setDnsModePref(NX_DNS_ONLY_LOCAL);
        }
        
        for (int i = 0; i < logLevel.length; ++i) {
            nxControl.setLogPriority(i, logLevel[i].getSelectedIndex());
        }
        
        // A failed save is shown to the user and logged, and the dialog still closes.
        try {
            nxControl.saveProfiles();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Your preferences could not be saved to disk.\n" +
                    "They may be different the next time you launch NetExtender.", "NetExtender Error",
                    JOptionPane.ERROR_MESSAGE);
            logger.log(Level.SEVERE, "Error saving preferences", e);
        }
        
        setVisible(false);
    }
    
    public void onCancel() {
        setVisible(false);        
    }
    
    /**
     * Reloading before every show means the controls never keep edits left over from an earlier
     * Cancel.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            updateFromPreferences();
        }
        super.setVisible(visible);
    }
    
    private void updateFromPreferences() {
	    // When uninstall after exit is already decided, the box is shown checked and locked, and
	    // onOk then skips it.
	    if (nxControl.isUninstallAfterExit()) {
	        uninstallOnExit.setSelected(true);
	        uninstallOnExit.setEnabled(false);
	    } else {
	        uninstallOnExit.setSelected(nxControl.isUninstallAfterExitPref());
	        uninstallOnExit.setEnabled(true);
	    }
	    
	    autoReconnect.setSelected(nxControl.isAutoReconnectPref());
	    
	    mtu.setText(Integer.toString(nxControl.getMtuPref()));
	    // The stored MTU is still displayed while connected, but the field is locked until the
	    // next time the dialog opens while disconnected.
	    mtu.setEnabled(!nxControl.isConnected());
	    
	    pppSync.setSelected(nxControl.isPppSyncPref());
	    
	    // A stored value outside 0 to 2 matches no case and leaves the radio selection as it was.
	    switch (nxControl.getDnsModePref()) {
	        case NX_DNS_PREFER_REMOTE:
	            dnsPreferRemote.setSelected(true);
	            break;
	        case NX_DNS_ONLY_REMOTE:
	            dnsOnlyRemote.setSelected(true);
	            break;
	        case NX_DNS_ONLY_LOCAL:
	            dnsOnlyLocal.setSelected(true);
	            break;
        }
	    
	    // Prevent changing DNS preferences while connected
	    dnsPreferRemote.setEnabled(!nxControl.isConnected());
	    dnsOnlyRemote.setEnabled(!nxControl.isConnected());
	    dnsOnlyLocal.setEnabled(!nxControl.isConnected());
	    
	    // Each stored priority is used directly as a combo index, so it must lie within the list
	    // of priority names.
	    for (int i = 0; i < logLevel.length; ++i) {
	        int logPriority = NetExtenderControl.getInstance().getLogPriority(i);
	        logLevel[i].setSelectedIndex(logPriority);
	    }
    }

    private Container createContentContainer() {
        JPanel contentPanel = new JPanel(new BorderLayout(10, 10));
        contentPanel.add(createNavBar(), BorderLayout.WEST);
        contentPanel.add(createButtonPanel(), BorderLayout.SOUTH);
        contentPanel.add(createCardPanel(), BorderLayout.CENTER);
        
        return contentPanel;
    }

    private Component createNavBar() {
        // Entries double as the card names in the card panel
        String[] values = new String[] {"Settings", "Log", "Advanced", "Certificate"};
        navBar =  new JList(values); 
        navBar.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // The index is set before the listener is added, so no event fires; CardLayout shows the
        // first card added, Settings, by default.
        navBar.setSelectedIndex(0);
        
        navBar.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Intermediate events during a drag are skipped so the card switches once.
                // cardLayout is assigned in createCardPanel, which runs before any user selection
                // can arrive.
                if (!e.getValueIsAdjusting()) {
                    cardLayout.show(cardPanel, (String) navBar.getSelectedValue());
                }
            }
            
        });
        
        return navBar;
    }

    private Component createButtonPanel() {
        JButton ok = new JButton("OK");
        ok.setActionCommand(OK);
        ok.addActionListener(this);
        
        JButton cancel = new JButton("Cancel");
        cancel.setActionCommand(CANCEL);
        cancel.addActionListener(this);
        
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(ok);
        buttonPanel.add(cancel);
        
        // Enter triggers OK through the default button. Escape sends the cancel command to
        // actionPerformed from anywhere in the window.
        getRootPane().setDefaultButton(ok);
        getRootPane().registerKeyboardAction(this, CANCEL, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        return buttonPanel;
    }

    private Component createCardPanel() {
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        
        // Card names must match the nav bar strings exactly; with an unknown name, cardLayout.show
        // changes nothing.
        cardPanel.add(createSettingsPanel(), "Settings");
        cardPanel.add(createLogPanel(), "Log");
        cardPanel.add(createAdvancedPanel(), "Advanced");
        cardPanel.add(new CertificateImportPanel(this), "Certificate");
        return cardPanel;
    }

    private Component createSettingsPanel() {
        Box settingsBox = Box.createVerticalBox();
        // Each group has a label followed by its controls, indented 30 px in a left-aligned
        // horizontal box so that everything lines up in the vertical Box.
        settingsBox.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Settings"),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        
        autoReconnect = new JCheckBox("Automatically reconnect when the connection is terminated");
        uninstallOnExit = new JCheckBox("Uninstall NetExtender automatically");
        
        settingsBox.add(new JLabel("When I'm using NetExtender:"));
        {
            Box indentBox = Box.createHorizontalBox();
            indentBox.setAlignmentX(JComponent.LEFT_ALIGNMENT);
            indentBox.add(Box.createRigidArea(new Dimension(30, 0)));
            indentBox.add(autoReconnect);
            settingsBox.add(indentBox);
        }
        
        settingsBox.add(Box.createRigidArea(new Dimension(0, 10)));
        
        settingsBox.add(new JLabel("When I exit NetExtender:"));
        {
            Box indentBox = Box.createHorizontalBox();
            indentBox.setAlignmentX(JComponent.LEFT_ALIGNMENT);
            indentBox.add(Box.createRigidArea(new Dimension(30, 0)));
            indentBox.add(uninstallOnExit);
            settingsBox.add(indentBox);
        }
        
        settingsBox.add(Box.createRigidArea(new Dimension(0, 10)));
        
        settingsBox.add(new JLabel("DNS servers:"));
        dnsPreferRemote = new JRadioButton("Try remote DNS first, then try local");
        dnsOnlyRemote = new JRadioButton("Only use remote DNS servers");
        dnsOnlyLocal = new JRadioButton("Only use local DNS servers");
        
        // The group makes the three DNS radios mutually exclusive.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(dnsPreferRemote);
        buttonGroup.add(dnsOnlyRemote);
        buttonGroup.add(dnsOnlyLocal);
        
        {
            Box dnsBox = Box.createVerticalBox();
            dnsBox.add(dnsPreferRemote);
            dnsBox.add(dnsOnlyRemote);
            dnsBox.add(dnsOnlyLocal);
            
            Box indentBox = Box.createHorizontalBox();
            indentBox.setAlignmentX(JComponent.LEFT_ALIGNMENT);
            indentBox.add(Box.createRigidArea(new Dimension(30, 0)));
            indentBox.add(dnsBox);
            settingsBox.add(indentBox);
        }
        return settingsBox;
    }

    private Component createLogPanel() {
        logger.info("createLogPanel()");
        // Row 0 holds the set-all control with a 20 px gap below it. Rows 1 to n hold one label
        // and one combo per category, in columns 0 and 1.
        JPanel loggingPanel = new JPanel(new GridBagLayout());
        loggingPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Log"),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        
        NetExtenderControl nxControl = NetExtenderControl.getInstance();
        String[] logCategoryNames = nxControl.getLogCategoryTitles();
        logLevel = new JComboBox[logCategoryNames.length];
        
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.gridy = 0; 
        c.gridx = 0;
        c.insets = new Insets(0, 0, 20, 5);
        c.fill = GridBagConstraints.NONE;
        JLabel labelForAllLevels = new JLabel("Set all levels:");
        loggingPanel.add(labelForAllLevels, c);
        
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        // Index 0 is a prompt, not a level, so this combo works as a one-shot command rather than
        // a setting.
        allLogLevels = new JComboBox();
        allLogLevels.addItem("Select...");
        for (String priority : priorities) {
            allLogLevels.addItem(priority);
        }
        
        allLogLevels.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Choosing, for example, the second level name selects the equal item in every
                // category combo. The names match because both lists are built from priorities.
                for (JComboBox levelBox : logLevel) {
                    levelBox.setSelectedItem(allLogLevels.getSelectedItem());
                }
                
                // Prevent selection from sticking. 
                allLogLevels.setSelectedIndex(0);
            }
        });
        
        loggingPanel.add(allLogLevels, c);
        
        c.insets = new Insets(0, 0, 0, 5);
        for (int i = 0; i < logCategoryNames.length; ++i) {
            c.gridx = 0;
            c.gridy += 1;
            c.fill = GridBagConstraints.NONE;
            loggingPanel.add(new JLabel(logCategoryNames[i] + ':'), c);
            
            c.gridx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            logLevel[i] = new JComboBox(priorities);
            loggingPanel.add(logLevel[i], c);
        }
        
        // Add a filler so that log levels don't resize if space is allotted, just right/bottom-justify the empty space.
        c.gridx = 2;
        c.gridy += 1;
        c.weighty = 1.0;
        c.weightx = 1.0;
        loggingPanel.add(new JPanel(), c);
        
        return loggingPanel;
    }
    
    /**
     * Upper-cases the first letter of each name in place; for example, warning becomes Warning.
     * Every name must have at least one character, since charAt(0) is read.
     */
    private static String[] capitalizedPriorityNames() {
        String[] priorityNames = NetExtenderControl.getInstance().getLogPriorityNames();
        for (int i = 0; i < priorityNames.length; ++i) {
            priorityNames[i] = Character.toUpperCase(priorityNames[i].charAt(0)) + priorityNames[i].substring(1);
        }
        
        return priorityNames;
    }
        
    /**
     * Parses the field, clamps the value into 128 to 1500 and writes any corrected value back to
     * the field. For example, 100 becomes 128 and 9000 becomes 1500, while 0, -5 or abc reach the
     * catch and become defaultMtu.
     */
    private int validateAndFixMtu() {
        try {
	        int mtuValue = Integer.parseInt(mtu.getText());
	        // Non-positive values are thrown so they share the parse-failure path and fall back to
	        // the default instead of being clamped to 128.
	        if (mtuValue <= 0) {
	            throw new IllegalArgumentException();
	        } else if (mtuValue < MTU_MIN) {
	            mtuValue = MTU_MIN;
	            mtu.setText(String.valueOf(mtuValue));
	        } else if (mtuValue > MTU_MAX) {
	            mtuValue = MTU_MAX;
	            mtu.setText(String.valueOf(mtuValue));
	        }
	        
	        return mtuValue;
        } catch (Exception e) {
            mtu.setText(String.valueOf(defaultMtu));
            return defaultMtu;
        }
    }

    private Component createAdvancedPanel() {
        Box advancedBox = Box.createVerticalBox();
        advancedBox.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Advanced"),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        
        mtu = new JTextField();
        // Caps the field at 60 by 30 so the horizontal Box does not stretch it across the page.
        setMaximumSize(mtu, 60, 30);
        // Clamping on focus loss shows the corrected value as soon as the user leaves the field.
        mtu.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                validateAndFixMtu();
            }
        });
        // On Linux this reads, for example, [128 - 1500]; default 1280.
        String tooltip = "[" + MTU_MIN + " - " + MTU_MAX + "]; default " + defaultMtu + ". " +
        		"IPv6 requires " + MTU_DEFAULT_LINUX + " or higher."; 
        mtu.setToolTipText(tooltip);
        
        Box mtuBox = Box.createHorizontalBox();
        mtuBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        mtuBox.add(new JLabel("MTU:"));
        mtuBox.add(mtu);
        advancedBox.add(mtuBox);
        
        // Created even in Mac mode because updateFromPreferences sets it every time; it is just
        // not added to the page there.
        pppSync = new JCheckBox("PPP sync mode");
        
        if (!NetExtender.isMacMode()) {
            advancedBox.add(pppSync);
        }
        
        return advancedBox;
    }

    /**
     * A non-positive limit keeps that dimension of the component's current maximum size; the call
     * setMaximumSize(mtu, 60, 30) replaces both.
     */
    void setMaximumSize(Component component, int maxWidth, int maxHeight) {
        Dimension size = component.getMaximumSize();
        if (maxWidth > 0) {
            size.width = maxWidth;
        }
        if (maxHeight > 0) {
            size.height = maxHeight;
        }
        component.setMaximumSize(size);
    }
}
