package com.dalvivik;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

import java.awt.event.ActionEvent;

public class MacHandler {
	/**
	 * Looked up once, when the class loads. All three handlers forward to this same instance.
	 */
	private static NetExtender nx = NetExtender.getInstance();
	
	public static void init() {
		Application application = Application.getApplication();
		
		// Removes the Preferences item from the application menu.
		application.removePreferencesMenuItem();
		
		// Makes JMenuBar instances registered as the window menu bar act as a global menu bar, used
		// when the window is in the background or there are no windows.
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		
		// Set the name that will be used for the About menu.
		System.setProperty("com.apple.mrj.application.apple.menu.about.name", "NetExtender");
		
		// Register listeners for various events that are of interest to us.
		application.addApplicationListener(new ApplicationAdapter() {
		    public void handleAbout(ApplicationEvent e) {
		        nx.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "about"));
		        // Only About marks its event as handled. The Preferences and Quit handlers leave
		        // the handled flag as it is.
		        e.setHandled(true);
		    }
	
		    public void handlePreferences(ApplicationEvent e) {
		    	nx.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "preferences"));
		    }
	
		    public void handleQuit(ApplicationEvent e) {
		    	nx.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "quit"));
		    }
		});
	}
}
