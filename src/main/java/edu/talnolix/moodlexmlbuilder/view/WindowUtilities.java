/*
 * Switches Swing to the platform's own look and feel. Any failure is printed to standard output
 * and otherwise ignored.
 */
package edu.talnolix.moodlexmlbuilder.view;

import javax.swing.UIManager;

/**
 * Look and feel helper for the window.
 */
public class WindowUtilities {

    /**
     * Sets the system look and feel; if it cannot be set, Swing keeps its default.
     */
    public static void setNativeLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            System.out.println("Error setting native LAF: " + e);
        }
    }
}
