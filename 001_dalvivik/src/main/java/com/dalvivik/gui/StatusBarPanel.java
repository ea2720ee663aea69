package com.dalvivik.gui;

import com.dalvivik.NetExtender;
import com.dalvivik.NetExtenderControl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * <p>The status bar panel at the bottom of the GUI.</p>
 * <p>
 *      It contains the log, preferences and about buttons
 *      and a copyright notice.
 * </p>
 */
public final class StatusBarPanel extends JPanel {

    /**
     * Button to show the log.
     */
    private JButton log;

    /**
     * Button to show the preference dialog.
     */
    private JButton preferences;

    /**
     * Button to show the about dialog.
     */
    private JButton about;

    /** Zero margins for the buttons. */
    private static final Insets zeroInsets = new Insets(0, 0, 0, 0);

    /**
     * Construct the {@code StatusBarPanel}.
     */
    public StatusBarPanel() {
        // Horizontal box
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        setBackground(new Color(0xe9e9f0));
        setOpaque(true); // otherwise background color won't be painted.

        // Thirty pixels is the preferred height of the bar. The width is only a hint, because the
        // horizontal glue takes up any extra width.
        setPreferredSize(new Dimension(600, 30));

        // log button
        log = new JButton(new ImageIcon(NetExtender.loadImage("img/b_log.png")));
        log.setRolloverIcon(new ImageIcon(NetExtender.loadImage("img/b_log_o.png")));
        log.setToolTipText("Log");
        // With no border and no filled content area only the icon is drawn, and the rollover icon
        // gives the hover feedback. The other two buttons use the same settings.
        log.setBorderPainted(false);
        // All three buttons share one listener, which tells them apart by action command, so
        // renaming a command string means changing the listener too.
        log.addActionListener(NetExtender.getInstance());
        log.setActionCommand("show_log");
        log.setMargin(zeroInsets);
        log.setContentAreaFilled(false);


        // preferences button
        preferences = new JButton(new ImageIcon(
        NetExtender.loadImage("img/b_prefs.png")));
        preferences.setRolloverIcon(new ImageIcon(
        NetExtender.loadImage("img/b_prefs_o.png")));
        preferences.setToolTipText("Preferences");
        preferences.addActionListener(NetExtender.getInstance());
        preferences.setActionCommand("preferences");
        preferences.setBorderPainted(false);
        preferences.setMargin(zeroInsets);
        preferences.setContentAreaFilled(false);

        // about button
        about = new JButton(new ImageIcon(NetExtender.loadImage("img/b_about.png")));
        about.setRolloverIcon(new ImageIcon(NetExtender.loadImage("img/b_about_o.png")));
        about.setToolTipText("About NetExtender");
        about.addActionListener(NetExtender.getInstance());
        about.setActionCommand("about");
        about.setBorderPainted(false);
        about.setMargin(zeroInsets);
        about.setContentAreaFilled(false);

        // In an X_AXIS BoxLayout the add order is the left-to-right order, so the buttons must be
        // added before the glue to stay on the left.
        add(log);
        add(preferences);
        add(about);

        // "glue" it with small sides --> one big space between buttons (left) and label (right)
        add(Box.createHorizontalGlue());

        // label showing copyright notice

        final JLabel label = new JLabel("\u00A9 "
                + NetExtenderControl.getInstance().getCopyrightYear() + ' ' + "Example Corp");
        // plain 11pt font
        label.setFont(new Font(getFont().getName(), Font.PLAIN, 11));
        // The label is added after the glue, so it is pushed to the right edge.
        add(label);
        add(Box.createRigidArea(new Dimension(10, 0))); // spacing to the right edge
    }

    /**
     * Paint a line between the main panel and this panel.
     *
     * @param g the graphics object to paint on
     */
    @Override
    public void paint(final Graphics g) {
        // The parent paints first, so the separator line lands on top of the background and the
        // children instead of being painted over.
        super.paint(g);

        g.setColor(new Color(0xaaaaaa)); // a bit darker than background
        // The line sits at y = 0, the top edge of the panel, between it and the main panel above.
        g.drawLine(0, 0, getWidth(), 0);
    }
}
