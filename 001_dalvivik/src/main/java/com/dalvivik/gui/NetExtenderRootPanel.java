package com.dalvivik.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.MatteBorder;

/**
 * The root panel of the NetExtender.
 *
 * <p> The NetExtender GUI can represent one of four states:
 *
 * GUI.DISCONNECTED :<strong /> Displays a set of pre-defined connection requirements.
 *
 * GUI.CONNECTING :<strong /> An animation indicating the connection to the server is
 * 			being made.
 * 
 * GUI.CONNECTED :<strong /> Displays connection and log panels, showing statistics and
 * 			messages about the connection.
 * 
 * GUI.DISCONNECTING :<strong /> Not really an animation, just an indication that
 * 			the disconnection request is being honored.
 */
public class NetExtenderRootPanel 
    extends JPanel
{
	/** The GUI.DISCONNECTED state panel shown prior to any connection.
	 */
	private DisconnectedPanel disconnectedPanel;
	
	/** "Please wait..." Panel which entertains while the network is connecting.
	 */
	private ConnectingPanel connectingPanel;
	
	/** This panel is the "connected" top-level panel, which contains either the "short" or the "details" panels
	 */
	private ConnectedPanel connectedPanel;

	/** Panel shown while disconnecting.
	 */
	private DisconnectingPanel disconnectingPanel;

	/** Center panel.
	 */
	private JPanel contentPanel;
	
	/** Requisite reference to the parent frame which hosts all interface components.
	 */
	private JFrame frame;

	/** Panels which can be switched in and out from the content panel.
	 */
	private HashMap<String,NXPanel> panels;
	
	/** The panel which is currently displayed.
	 */
	private NXPanel currentPanel;
	
	private static final long serialVersionUID = 1L;
    
	/** @name GUI.
	 * GUI is the abstract state of the NetExtender GUI.
	 */
    /** @{ */
	/** Disconnected state.
	 */
    public static final String GUI_DISCONNECTED = "GUI_DISCONNECTED";
	/** Connected state.
	 */
    public static final String GUI_CONNECTED = "GUI_CONNECTED";
	/** Connecting state.
	 */
    public static final String GUI_CONNECTING = "GUI_CONNECTING";
	/** Disconnecting state.
	 */
    public static final String GUI_DISCONNECTING = "GUI_DISCONNECTING";
	/** @} */

	/** Logger for this class.
	 */
	private static final Logger logger = Logger.getLogger( NetExtenderRootPanel.class.getName() );

	/** Spaces between elements.
	 */
	public static final int PAD = 5;
	
	/** Standardized GUI font.
	 */
	final public static Font FONT = new Font("Arial", Font.PLAIN, 12);
	
	public NetExtenderRootPanel( JFrame parent ) 
	{
		this.frame = parent;
		setLayout(new BorderLayout());
	    // Only logged.
	    Font currentFont = getFont();
	    logger.finest("currentFont = " + currentFont);
	    
		add( new BannerPanel(), BorderLayout.NORTH );
		add( new StatusBarPanel(), BorderLayout.SOUTH );

		contentPanel = new JPanel(new CardLayout());
		panels = new HashMap<String, NXPanel>();
		disconnectedPanel = new DisconnectedPanel();
		connectingPanel = new ConnectingPanel();
		connectedPanel = new ConnectedPanel();
		disconnectingPanel = new DisconnectingPanel();
		
		addPanel(disconnectedPanel, GUI_DISCONNECTED);
		addPanel(connectingPanel, GUI_CONNECTING);
		addPanel(connectedPanel, GUI_CONNECTED);
		addPanel(disconnectingPanel, GUI_DISCONNECTING);
		
		// White margin of 30 pixels above and below and 98 at each side of the state panels.
		contentPanel.setBorder(new MatteBorder(30, 98, 30, 98, Color.WHITE));
		add(contentPanel, BorderLayout.CENTER);
	}
    
    /**
     * The name is both the CardLayout card key and the map key. The first panel added becomes
     * currentPanel, which matches the first card CardLayout shows, so the disconnected panel is
     * displayed first.
     */
    private void addPanel(NXPanel panel, String name) {
    	contentPanel.add(panel, name);
    	panels.put(name, panel);
    	if (currentPanel == null)
    		currentPanel = panel;
    }

    public void showGui(String panel)
    {
    	logger.fine("showGui(" + panel + ")");
		CardLayout layout = (CardLayout)contentPanel.getLayout();
		
		// Only the four state names switch panels. "666" only logs, and any other value, including
		// null, throws.
		if (GUI_DISCONNECTED.equals(panel) || GUI_CONNECTING.equals(panel) || GUI_CONNECTED.equals(panel) || GUI_DISCONNECTING.equals(panel)) {
			// Order matters. The panel being left is deactivated first, activating runs before the
			// card is shown, the default button comes from the new panel once it is showing, and
			// activated runs last so the panel can take focus.
			currentPanel.deactivating();
			currentPanel.deactivated();
			currentPanel = panels.get(panel);
			currentPanel.activating();
       		layout.show(contentPanel, panel);
       		frame.getRootPane().setDefaultButton( currentPanel.getDefaultButton() );
       		currentPanel.activated();
		} else if ("666".equals(panel)) {
	    	logger.fine("No debug operation defined...");
	    } else {
	    	throw new IllegalArgumentException();
	    }
    }
    
	/** Display an error message on the screen.
	 * @param message the message to display.
	 */
	public void displayErrorMessage( String message )
	{
		// At FINE the message is logged with a new Throwable so the caller's stack trace is
		// recorded. Otherwise only the message goes to INFO.
		if( logger.isLoggable(Level.FINE))
			logger.log( Level.FINE, "displayErrorMessage: " + message, new Throwable() );
		else
			logger.info( message );

		// Only sets the text on the disconnected panel. It does not switch to that panel.
		disconnectedPanel.setErrorText(message);
	}

    public ConnectingPanel getConnectingPanel()
    {
        return connectingPanel;
    }
    
}
