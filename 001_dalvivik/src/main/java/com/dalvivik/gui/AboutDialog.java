package com.dalvivik.gui;

import com.dalvivik.NetExtender;
import com.dalvivik.NetExtenderControl;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * Class to display an AboutDialog.
 *
 **/
public class AboutDialog extends JDialog
                         implements ActionListener {

    /**
	 * Serial Version.
	 */
	private static final long serialVersionUID = 1L;
	/**
     * The large icon to use.
     */
    private Image largeIcon;
    /**
     * The Ok button.
     */
    private JButton okButton;
    /**
     * Action command for the OK Button.
     */
    private static final String OK = "ok";

    /**
     * Constructor.
     *
     * @param inOwner Parent frame for this dialog.
     */
    public AboutDialog(Frame inOwner) {
        super(inOwner, "About NetExtender", true);
        setResizable(false);
        largeIcon = NetExtender.loadImage( "img/nx128.png" );
        // Set up the default button.
        okButton = new JButton( "OK" );
        okButton.setActionCommand( OK );
        okButton.addActionListener( this );
        getRootPane().setDefaultButton( okButton );
        // Set up the main panel.
        JPanel mainPanel = new JPanel();
        setContentPane( mainPanel );
        mainPanel.setLayout( new GridBagLayout() );
        // Controls...
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets( 10, 10, 5, 5 );
        // gridheight 2 lets the icon span the title and version rows, and its weighty of 80 takes
        // a larger share of extra height than the later weight of 40.
        gbc.gridheight = 2;
        gbc.weighty = 80.0;
        mainPanel.add(new JLabel( new ImageIcon( largeIcon ) ), gbc);
        // gridx is still RELATIVE, so the separator starts at the left of row 2, and gridwidth 3
        // stretches it across every column.
        gbc.gridy = 2;
        gbc.gridheight = 1;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets( 0, 10, 0, 10 );
        mainPanel.add(new JSeparator(SwingConstants.HORIZONTAL), gbc);
        gbc.gridy = 3;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets( 5, 10, 10, 5 );
        mainPanel.add(new JLabel( "\u00a9 "
            + NetExtenderControl.getInstance().getCopyrightYear()
            + " Dell" ), gbc);
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.SOUTHWEST;
        gbc.weighty = 40.0;
        gbc.insets = new Insets( 10, 5, 5, 10 );
        mainPanel.add(new JLabel( "Dell DalviVik NetExtender" ), gbc);
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets( 0, 5, 5, 10 );
        // When no version is known, a blank panel is added with default constraints instead of the
        // version label.
        if (NetExtender.getVersion() == null) {
            mainPanel.add( new JPanel() );
        } else {
            mainPanel.add( new JLabel( "Version: "
                + NetExtender.getVersion() ), gbc );
        }
        gbc.gridx = 2;
        gbc.gridy = 3;
        // gridwidth goes back to 1 here so the button takes only column 2 of row 3.
        gbc.gridwidth = 1;
        gbc.weighty = 0.0;
        gbc.anchor = GridBagConstraints.NORTHEAST;
        gbc.insets = new Insets( 5, 5, 10, 10 );
        mainPanel.add( okButton, gbc );
        // pack sizes the dialog to its preferred layout size, so it has to run after every
        // component is added.
        mainPanel.validate();
        pack();
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // The dialog is hidden rather than disposed, so the same instance can be shown again.
        if (OK.equals(e.getActionCommand())) {
            setVisible(false);
        }
    }
}
