package com.dalvivik.gui;

import com.dalvivik.NetExtender;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * Class to handle the banner panel.
 *
 **/
public final class BannerPanel extends JPanel {
    /**
	 * Serial Version.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * image to use as the banner.
	 */
	private Image bannerBackground;

	/**
	 * Default constructor.
	 */
	public BannerPanel() {
		bannerBackground = NetExtender.loadImage("img/header_main_back.gif");
        setBackground( Color.WHITE );
        // The image is drawn unscaled at the top left; any area it does not cover stays white.
        setPreferredSize(new Dimension(600, 92));
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	 */
    protected void paintComponent(Graphics g) {
        // The background is filled first, so the image is painted on top of it.
        super.paintComponent(g);
        g.drawImage(bannerBackground, 0, 0, this);
    }
}
