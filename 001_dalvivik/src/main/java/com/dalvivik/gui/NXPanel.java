package com.dalvivik.gui;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A base class for all NetExtender Panels.
 */
public abstract class NXPanel extends JPanel 
{
	public NXPanel() 
	{
		super();
		setOpaque(true);
		setBackground(Color.white);
	}
	
	/**
	 * Null means the frame has no default button while this panel is shown.
	 */
	public JButton getDefaultButton()
	{
		return null;
	}
	
	/**
	 * These hooks do nothing unless a subclass overrides them.
	 */
	public void activating()
	{
    }
	
	/**
	 * After activation, this method will be called to allow extending 
	 * classes to perform custom functions (such as requesting focus).
	 */
	public void activated()
	{	
	}
	
	public void deactivating()
	{
	}
	
	public void deactivated()
	{
	}
}
