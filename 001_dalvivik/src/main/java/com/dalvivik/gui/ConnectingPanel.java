/*
 * Shows an indeterminate progress bar and a "Connecting to ..." message while a VPN connection is
 * being set up. While active, a Swing timer polls NetExtenderControl about once a second. As soon
 * as isConnected returns true, the timer stops and a "connected" action is sent to the NetExtender
 * singleton.
 */
package com.dalvivik.gui;

import com.dalvivik.NetExtender;
import com.dalvivik.NetExtenderControl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

public class ConnectingPanel extends NXPanel implements ActionListener {

    private static final long   serialVersionUID = 1L;

    /**
     * Created only on the first activating call and reused afterwards; deactivated stops it.
     */
    private Timer               connectionTimer;

    private JLabel              connectingLabel;

    private JProgressBar        connectingProgress;

    /**
     * Only stored by setDestination and returned by getDestination; activating takes its label
     * text from NetExtender instead.
     */
    private String              destination;

    private static final Logger logger           = Logger.getLogger(com.dalvivik.gui.ConnectingPanel.class.getName());

    public ConnectingPanel() {

        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // An 80-pixel vertical gap pushes the message box down from the top of the panel.
        this.add(Box.createRigidArea(new Dimension(0, 80)));

        Box box = new Box(javax.swing.BoxLayout.Y_AXIS);
        box.setBackground(new Color(0xf8f8f8));

        box.setAlignmentX(0.5f);
        // The matte border is painted in the box's own background colour, so it acts as 30 pixels
        // of padding inside a grey outline.
        box.setBorder(new CompoundBorder(new LineBorder(new Color(0xdadada)), new MatteBorder(30, 30, 30, 30, box.getBackground())));
        box.setOpaque(true);

        connectingLabel = new JLabel("Connecting to SSL VPN...", SwingConstants.LEADING);
        connectingLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        connectingLabel.setBackground(box.getBackground());

        connectingProgress = new JProgressBar();

        connectingProgress.setIndeterminate(true);
        connectingProgress.setOpaque(false);

        // Setting minimum, maximum and preferred size to the same value fixes the bar at 360 by
        // 20, so BoxLayout cannot stretch it.
        connectingProgress.setMinimumSize(new Dimension(360, 20));
        connectingProgress.setMaximumSize(new Dimension(360, 20));
        connectingProgress.setPreferredSize(new Dimension(360, 20));
        connectingProgress.setAlignmentX(JProgressBar.LEFT_ALIGNMENT);

        box.add(connectingLabel);
        box.add(connectingProgress);

        this.add(box);
    }

    @Override
    public void activating() {

        connectingLabel.setText("Connecting to " + NetExtender.getInstance().getDestinationIp() + "...");
        if (connectionTimer == null) {

            connectionTimer = new Timer(1000, this);
            connectionTimer.setInitialDelay(0);
            connectionTimer.setDelay(1000);
        }
        connectionTimer.start();

    }

    @Override
    public void activated() {

    }

    @Override
    public void deactivated() {

        // Stops polling when the panel is left, whether or not the connection was made.
        connectionTimer.stop();
    }

    public void actionPerformed(ActionEvent ae) {

        if (ae.getSource().equals(connectionTimer)) {
            // Stopping the timer before notifying means the "connected" action is sent only once
            // for each activation.
            if (NetExtenderControl.getInstance().isConnected()) {
                connectionTimer.stop();
                logger.fine("Connected ...");
                NetExtender.getInstance().actionPerformed(new ActionEvent(this, 0, "connected"));
            }
        }
    }

    public String getDestination() {

        return destination;
    }

    public void setDestination(String destination) {

        this.destination = destination;
        // This overwrites the label text without the trailing "..." that activating adds.
        connectingLabel.setText("Connecting to " + destination);
    }

}
