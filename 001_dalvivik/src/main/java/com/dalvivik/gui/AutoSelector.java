package com.dalvivik.gui;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

/**
 * This class provides an automatic text selection mechanism.
 *
 **/
public class AutoSelector extends FocusAdapter {

    /** Instance object for this class. */
    private static final AutoSelector instance = new AutoSelector();

    /**
     * Constructor.
     */
    private AutoSelector() { }

    /**
     * Return the instance object for this class.
     *
     * @return the AutoSelector instance.
     */
    public static AutoSelector getInstance() {
        // One shared listener serves every component; it holds no state.
        return instance;
    }

    /* (non-Javadoc)
     * @see java.awt.event.FocusAdapter#focusGained(java.awt.event.FocusEvent)
     */
    public void focusGained(FocusEvent inEvent) {
        // Selecting all text on focus lets typing replace the old value.
        autoSelectText(inEvent.getComponent());
    }

    /**
     * Perform the auto select (only applies to those objects
     * with text that can be selected.)
     *
     * @param inComp The component with the text to select.
     */
    private void autoSelectText(Component inComp) {
        // A combo box keeps its text in an editor, so the selection goes there; other component
        // types are ignored.
        if (inComp instanceof JTextComponent) {
            ((JTextComponent) inComp).selectAll();
        } else if (inComp instanceof JComboBox) {
            ((JComboBox) inComp).getEditor().selectAll();
        }
    }

}
