package com.dalvivik.gui;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * Class to make boldFaces labels for us.
 *
 */
public class BoldLabel extends JLabel {

    /**
     * Creates a bold label with the text passed.
     *
     * @param text The text to use.
     */
    public BoldLabel(String text) {
        super(text);
        // Starts from the label's default font, keeping its family and size and changing only the
        // style to bold.
        setFont(getFont().deriveFont(Font.BOLD));
    }

    /**
     * Creates a bold label with the text and horizontal alignment passed.
     *
     * @param text The text to use.
     * @param horizontalAlignment The horizontal alignment to use.
     */
    public BoldLabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
        setFont(getFont().deriveFont(Font.BOLD));
    }
}
