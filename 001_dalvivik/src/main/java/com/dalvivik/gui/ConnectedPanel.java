/*
 * Displays a live summary of an established VPN connection: three tabs (status, routes and DNS)
 * sit above a Disconnect button, and the button's clicks go to the NetExtender singleton.
 * activating fills the server and client IP fields, starts a one-second Swing timer, rebuilds the
 * routes tab and refreshes the DNS tab. Each tick of the timer in actionPerformed updates the
 * elapsed time and the byte counters from the shared NetExtenderControl. It also forwards a
 * "disconnecting" action while the control reports that state. deactivating stops the timer.
 */
package com.dalvivik.gui;

import com.dalvivik.DNSSettings;
import com.dalvivik.NetExtender;
import com.dalvivik.NetExtenderControl;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public class ConnectedPanel extends NXPanel implements ActionListener {

    private static final long     serialVersionUID = 1L;

    /**
     * Shared NetExtenderControl singleton, the source of byte counts, routes, DNS settings,
     * connection state and password expiry days.
     */
    private NetExtenderControl nxControl;

    /**
     * Created anew on every activating call and stopped in deactivating; its ticks drive
     * actionPerformed.
     */
    private Timer                 durationTimer;

    private JLabel                statusLabel, serverLabel, clientIpLabel, txBytesLabel, rxBytesLabel, durationLabel;

    private JLabel                statusValueLabel, serverValueLabel, clientIpValueLabel, txBytesValueLabel,
                                  rxBytesValueLabel, durationValueLabel;

    private JButton               disconnectButton;

    private JTabbedPane           tabs;

    private JPanel                statusPanel;
    private JLabel                tunnelAllPanel;
    private JScrollPane           routesPanel;
    private JScrollPane           dnsScroll;
    private JTable                routesTable;

    /**
     * Inner panel that reads DNS settings through the outer nxControl, so it only works as part of
     * this panel.
     */
    private DNSPanel              dnsPanel;

    private final static Logger   logger           = Logger.getLogger(com.dalvivik.gui.ConnectedPanel.class.getName());

    /**
     * Wall-clock milliseconds when activating started the timer; each tick subtracts it to get the
     * elapsed time.
     */
    long                          startTime;

    /*
     * Shows status, routes and DNS of the connection. Once activated it also
     * shows any password expiry warning.
     */
    public ConnectedPanel() {

        GridBagConstraints c = new GridBagConstraints();
        nxControl = NetExtenderControl.getInstance();

        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        tabs = new JTabbedPane();

        statusPanel = new JPanel();
        statusPanel.setName("Status");
        if (NetExtender.isMacMode()) {
            statusPanel.setOpaque(false);
        }

        // Column 0 holds a route's first slash-separated field; the model refuses edits, so the
        // table is display-only.
        routesTable = new JTable(new DefaultTableModel(new String[] {"#", "Destination", "Netmask/Prefix"}, 0) {

            @Override
            public boolean isCellEditable(int row, int column) {

                return false;
            }
        }) {

            // Marks every rendered cell component non-opaque so cells show the table's own
            // background, which is non-opaque in Mac mode.
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {

                Component c = super.prepareRenderer(renderer, row, column);
                if (c instanceof JComponent) {
                    ((JComponent) c).setOpaque(false);
                }
                return c;
            }
        };
        if (NetExtender.isMacMode()) {
            routesTable.setOpaque(false);
        }

        routesTable.setShowGrid(false);
        routesTable.setRowSelectionAllowed(false);
        routesTable.setColumnSelectionAllowed(false);
        // Caps the "#" column at 30 pixels so the destination and netmask columns get the rest of
        // the width.
        routesTable.getColumnModel().getColumn(0).setMaxWidth(30);
        routesPanel = new JScrollPane(routesTable);
        routesPanel.setName("Routes");

        routesPanel.setOpaque(false);
        routesPanel.getViewport().setOpaque(false);

        tunnelAllPanel = new JLabel("NetExtender is connected in TunnelAll Mode", SwingConstants.CENTER);

        dnsPanel = new DNSPanel();

        dnsScroll = new JScrollPane(dnsPanel);
        dnsScroll.setName("DNS");
        dnsScroll.setOpaque(false);
        dnsScroll.getViewport().setOpaque(false);
        dnsScroll.setBorder(null);

        // Tab order matters: updateRoutes removes and re-inserts the routes content at index 1,
        // between Status and DNS.
        tabs.add(statusPanel);
        tabs.add(routesPanel);
        tabs.add(dnsScroll);

        tabs.setAlignmentX(RIGHT_ALIGNMENT);

        statusPanel.setLayout(new GridBagLayout());
        statusLabel = new BoldLabel("Status:", SwingConstants.RIGHT);
        serverLabel = new BoldLabel("Server:", SwingConstants.RIGHT);
        clientIpLabel = new BoldLabel("Client IP:", SwingConstants.RIGHT);
        txBytesLabel = new BoldLabel("Sent:", SwingConstants.RIGHT);
        rxBytesLabel = new BoldLabel("Received:", SwingConstants.RIGHT);
        durationLabel = new BoldLabel("Duration:", SwingConstants.RIGHT);

        statusValueLabel = new JLabel("Connected", SwingConstants.LEFT);
        serverValueLabel = new JLabel("<server>", SwingConstants.LEFT);
        clientIpValueLabel = new JLabel("<clientip>", SwingConstants.LEFT);
        txBytesValueLabel = new JLabel("bytes sent", SwingConstants.LEFT);
        rxBytesValueLabel = new JLabel("bytes received", SwingConstants.LEFT);
        durationValueLabel = new JLabel("some time", SwingConstants.LEFT);

        disconnectButton = new JButton("Disconnect");
        disconnectButton.setActionCommand("disconnect");
        // The click goes straight to the NetExtender singleton with action command "disconnect",
        // not to this panel's actionPerformed.
        disconnectButton.addActionListener(NetExtender.getInstance());

        disconnectButton.setOpaque(false);

        disconnectButton.setAlignmentX(RIGHT_ALIGNMENT);

        this.add(tabs);
        this.add(disconnectButton);

        // Column 0 holds right-aligned (EAST) captions, and column 1 holds left-aligned (WEST)
        // values; with weightx 1.0 on both, extra width is split evenly so the pairs meet in the
        // middle.
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(5, 5, 5, 5);
        c.weightx = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;

        statusPanel.add(statusLabel, c);

        c.gridy = 1;
        statusPanel.add(serverLabel, c);

        c.gridy = 2;
        // The client IP value can span several lines, so its caption is anchored to the top of its
        // cell.
        c.anchor = GridBagConstraints.NORTHEAST;
        statusPanel.add(clientIpLabel, c);

        c.gridy = 3;
        c.anchor = GridBagConstraints.EAST;
        statusPanel.add(txBytesLabel, c);

        c.gridy = 4;
        statusPanel.add(rxBytesLabel, c);

        c.gridy = 5;
        statusPanel.add(durationLabel, c);

        c.gridx = 1;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        statusPanel.add(statusValueLabel, c);

        c.gridy = 1;
        statusPanel.add(serverValueLabel, c);

        c.gridy = 2;
        statusPanel.add(clientIpValueLabel, c);

        c.gridy = 3;
        statusPanel.add(txBytesValueLabel, c);

        c.gridy = 4;
        statusPanel.add(rxBytesValueLabel, c);

        c.gridy = 5;
        statusPanel.add(durationValueLabel, c);

    }

    @Override
    public void activating() {

        // Get client IP(s)
        ArrayList clientIps = NetExtender.getClientIps();
        // Joins the client IPs with <br> inside an HTML label, one per line; an empty list gives
        // "<html></html>", a blank label.
        StringBuffer ipBuf = new StringBuffer("<html>");
        for (Iterator i = clientIps.iterator(); i.hasNext();) {
            ipBuf.append((String) i.next());
            if (i.hasNext()) ipBuf.append("<br>");
        }
        ipBuf.append("</html>");
        String ips = ipBuf.toString();

        // Set status fields
        serverValueLabel.setText(NetExtender.getInstance().getDestinationIp());
        clientIpValueLabel.setText(ips);

        // Start duration timer.
        durationTimer = new Timer(1000, this);
        // An initial delay of zero makes the first tick fire right away rather than after one
        // second.
        durationTimer.setInitialDelay(0);
        durationTimer.setDelay(1000);
        durationTimer.start();
        startTime = System.currentTimeMillis();

        logger.finest("activating: calling updateRoutes()");
        // Routes and DNS are read once per activation; they are not refreshed on later ticks.
        updateRoutes();
        logger.finest("activating: returned from updateRoutes()");
        logger.finest("activating: calling dnsPanel.updateDns()");
        dnsPanel.updateDns();
        logger.finest("activating: returned from dnsPanel.updateDns()");

        logger.finest("activating: returning");
    }

    @Override
    public void activated() {

        // Integer.MAX_VALUE means there is no expiry to report, so no warning is shown.
        int pwdExpDays = nxControl.getPwdExpDays();
        if (pwdExpDays != Integer.MAX_VALUE) {
            NetExtender.getInstance().showPasswordExpirationWarning(pwdExpDays);
        }
    }

    @Override
    public void deactivating() {

        logger.finest("deactivating: Stopping timer");
        // The null check covers a deactivation that comes before any activating call created the
        // timer.
        if (durationTimer != null) durationTimer.stop();
    }

    @Override
    public JButton getDefaultButton() {

        return disconnectButton;
    }

    /**
     * Ticks from durationTimer are the only events handled; any other source is ignored.
     */
    public void actionPerformed(ActionEvent ae) {

        if (ae.getSource().equals(durationTimer)) {
            logger.finest("tick...");
            long durationMillis = System.currentTimeMillis() - startTime;

            // Split into hours, minutes, and seconds.
            int hours = (int) (durationMillis / 3600000);
            // Example: 3,725,000 ms gives hours 1, minutes 62 − 60 = 2, and seconds 3725 − 3600 −
            // 120 = 5, shown as "01:02:05".
            int minutes = (int) (durationMillis / 60000) - hours * 60;
            int seconds = (int) (durationMillis / 1000) - hours * 60 * 60 - minutes * 60;

            // Pad to two digits
            String hoursString = Integer.toString(hours).length() == 1 ? Integer.toString(0) + Integer.toString(hours) : Integer.toString(hours);
            // Only single-digit values get a leading zero; 100 hours or more is shown with all its
            // digits.
            String minutesString = Integer.toString(minutes).length() == 1 ? Integer.toString(0)
                + Integer.toString(minutes) : Integer.toString(minutes);
            String secondsString = Integer.toString(seconds).length() == 1 ? Integer.toString(0)
                + Integer.toString(seconds) : Integer.toString(seconds);

            // Set duration text field
            durationValueLabel.setText(hoursString + ":" + minutesString + ":" + secondsString);

            // Set TX/RX values from Control
            txBytesValueLabel.setText(nxControl.getTxBytes() + " Bytes");
            rxBytesValueLabel.setText(nxControl.getRxBytes() + " Bytes");

            // Notify NetExtender when the control reports the disconnecting state.
            if (nxControl.getNetExtenderState() == NetExtenderControl.NXSTATE_DISCONNECTING) {
                // The timer keeps running, so this action is sent again on every tick for as long
                // as the control stays in the disconnecting state.
                NetExtender.getInstance().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "disconnecting"));
            }
        }
    }

    /**
     * Rebuilds the Routes tab from the control's newline-separated route string. A null string
     * leaves the tab as it is.
     */
    public void updateRoutes() {

        String routesStr = nxControl.getRoutes();

        logger.finer("updateRoutes: routesStr = <" + routesStr + ">");
        if (routesStr != null) {

            // The selected index is saved before the tab is removed, so the user stays on the same
            // tab position after the swap.
            int selectedTab = tabs.getSelectedIndex();
            tabs.remove(this.routesPanel);
            tabs.remove(this.tunnelAllPanel);

            // A default route ("/default/" or "/0.0.0.0/") means tunnel all
            // mode; show a label instead of the routes table.
            if (routesStr.indexOf("/default/") > -1 || routesStr.indexOf("/0.0.0.0/") > -1) { // tunnel all mode
                logger.fine("updateRoutes: Tunnel all mode");
                tabs.insertTab("Routes", null, this.tunnelAllPanel, null, 1);

            }
            else { // split tunnel mode
                logger.fine("updateRoutes: Split tunnel mode");

                // retrieve the routes table model
                DefaultTableModel routesTableModel = ((DefaultTableModel) this.routesTable.getModel());

                // clear the model
                while (routesTableModel.getRowCount() > 0) {

                    // Clears the rows left from an earlier activation, so routes are not listed
                    // twice.
                    routesTableModel.removeRow(0);
                }

                // split the routes into lines
                String[] routes = routesStr.split("\n");

                // populate the table with the routes
                for (int i = 0; i < routes.length; i++) {
                    logger.finest("updateRoutes: i = " + i);

                    // parse the route parts
                    String[] route = routes[i].split("/");

                    // add the route parts as a row
                    routesTableModel.addRow(route);
                    logger.fine("updateRoutes: model.getRowCount() = " + routesTableModel.getRowCount());
                }
                logger.finest("updateRoutes: exited for loop");

                tabs.insertTab("Routes", null, this.routesPanel, null, 1);
            }
            tabs.setSelectedIndex(selectedTab);
        }
        logger.finest("updateRoutes: returning");
    }

    /**
     * Lays out "DNS Servers:" and "DNS Suffix:" captions beside value labels that updateDns fills.
     */
    private final class DNSPanel extends JPanel {

        private JLabel servers, suffix;

        public DNSPanel() {

            setLayout(new GridBagLayout());
            if (NetExtender.isMacMode()) {
                this.setOpaque(false);
            }
            servers = new JLabel();
            suffix = new JLabel();

            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(5, 5, 5, 5);
            c.weightx = 1.0;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.NORTHEAST;

            c.gridy = 0;
            c.gridx = 0;
            add(new BoldLabel("DNS Servers:"), c);

            c.gridy = 1;
            add(new BoldLabel("DNS Suffix:"), c);

            c.gridx = 1;
            c.gridy = 0;
            c.anchor = GridBagConstraints.NORTHWEST;
            add(servers, c);

            c.gridy = 1;
            add(suffix, c);

        }

        /**
         * Up to two servers are shown, one per line in HTML when both are set; with neither set
         * the label reads "None Specified".
         */
        public void updateDns() {

            DNSSettings s = nxControl.getDnsSettings();
            if (s.server1 != null && s.server2 != null) {
                servers.setText("<html>" + s.server1 + "<br>" + s.server2 + "</html>");
            }
            else if (s.server1 != null) {
                servers.setText(s.server1);
            }
            else if (s.server2 != null) {
                servers.setText(s.server2);
            }
            else {
                servers.setText("None Specified");
            }

            if (s.hasSuffixes()) {
                StringBuilder sb = new StringBuilder("<html>");
                // The suffix list ends at the array end or at its first null entry; any entries
                // after a null are not shown.
                for (int i = 0; i < s.suffixes.length && s.suffixes[i] != null; i++) {
                    if (i > 0) {
                        sb.append("<br>");
                    }
                    sb.append(s.suffixes[i]);
                }
                sb.append("</html>");
                suffix.setText(sb.toString());
            }
            else {
                suffix.setText("None Specified");
            }

        }
    }

}
