/*
 * Shows a fixed-size About dialog with the program version, labelled descriptive text and two
 * clickable labels that open web pages in the system browser. The constructor builds every widget
 * through initComponents and only then fills in the version label. Mouse-entered handlers switch
 * the dialog cursor to a hand and record the hovered component in entered. Mouse-exited handlers
 * restore the default cursor and clear that field. Click handlers build a URI and hand it to open,
 * which does nothing visible when browsing is unsupported or fails.
 */
package edu.talnolix.moodlexmlbuilder.view;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;

/**
 * AboutBox is the "About" dialog window with information about the
 * MoodleXmlBuilder program
 */

public class AboutBox extends JDialog {

	// get program image
	Image im = Toolkit.getDefaultToolkit().getImage("moodle_icon.jpg");
	
	/**
	 * Holds the label currently under the pointer while the hand cursor is shown, and null
	 * otherwise. Only enter and exit write it.
	 */
	protected Component       entered  = null;

	
	/**
	 * The owner argument is not used in the shown body. The dialog's state comes entirely from
	 * initComponents and the version string.
	 */
	public AboutBox(Frame owner) {

		// This must run first, because appVersionLabel is only created inside initComponents.
		// Calling setText before it would throw a NullPointerException.
		initComponents();
		// show the application version
		appVersionLabel.setText(MoodleXMLBuilderView.appVersion);			
	}	

	/**
	 * Both click handlers call this. If Desktop is unsupported, the call is a no-op. An
	 * IOException from browse is swallowed, so a failed launch leaves the dialog unchanged.
	 */
	public static void open(URI uri) {
	    if (Desktop.isDesktopSupported()) {
	        Desktop desktop = Desktop.getDesktop();
	        try {
				desktop.browse(uri);
			} catch (IOException e) {
				// ignore this exception - should not happen
			}
	    }
	}	
	
    /**
     * The hand cursor is set on the whole dialog, not on the component. It therefore stays until
     * exit resets it, even if the pointer moves across other parts of the dialog.
     */
    public void enter(Component c) {
        Cursor cursor;
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        setCursor(cursor);
        entered = c;
    }
    
    /**
     * Restores the default cursor first, so the cursor is reset even when entered is already null.
     */
    public void exit() {
		Cursor cursor = Cursor.getDefaultCursor();
        setCursor(cursor);
        if(entered != null) {
            entered = null;        	
        }

    }	
	
	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

        // All labels are created before any of them is configured, because the GroupLayout calls
        // below reference every one of them.
        nccLogoLabel = new JLabel();
        moodleLogoLabel = new JLabel();
        appDescLabel = new JLabel();
        versionLabel = new JLabel();
        appVersionLabel = new JLabel();
        publisherLabel = new JLabel();
        departmentLabel = new JLabel();
        homepageLabel = new JLabel();
        developerLabel = new JLabel();
        supportLabel = new JLabel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        appHomepageLabel = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();

        // Closing the dialog disposes it rather than only hiding it, so each About request needs a
        // new AboutBox.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // im is loaded by Toolkit from a file name relative to the working directory, not from the
        // classpath like the logos below.
        setIconImage(im);
        // APPLICATION_EXCLUDE keeps this dialog usable while another modal dialog of the
        // application is open.
        setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        setName("aboutBox"); // NOI18N
        setResizable(false);

        // The logo is loaded from the classpath. If the resource is missing, getResource returns
        // null and the ImageIcon constructor fails on it.
        nccLogoLabel.setIcon(new ImageIcon(getClass().getResource("/edu/talnolix/moodlexmlbuilder/view/resources/NCCLogo2small.jpg"))); // NOI18N
        // The adapter only forwards click, enter and exit events to the private handler methods,
        // so the behaviour lives in those methods.
        nccLogoLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                nccLogoLabelMouseClicked(evt);
            }
            
            @Override
            public void mouseEntered(MouseEvent evt) {
                nccLogoLabelMouseEntered(evt);
            }
            
            @Override
            public void mouseExited(MouseEvent evt) {
                nccLogoLabelMouseExited(evt);
            }

        });

        // Style value 1 is Font.BOLD. The caption labels below use the same style at size 11.
        moodleLogoLabel.setFont(new Font("Tahoma", 1, 15)); // NOI18N
        moodleLogoLabel.setIcon(new ImageIcon(getClass().getResource("/edu/talnolix/moodlexmlbuilder/view/resources/moodlelogo.gif"))); // NOI18N
        moodleLogoLabel.setText("XML Builder");

        // The "<html>" prefix makes the label render as HTML. The text then wraps within the
        // 321-pixel width fixed in the horizontal layout.
        appDescLabel.setText("<html>A simple desktop application to convert popular test generator output to Moodle XML.");

        versionLabel.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        versionLabel.setText("Product Version:");

        publisherLabel.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        publisherLabel.setText("Publisher:");

        departmentLabel.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        departmentLabel.setText("Department:");

        homepageLabel.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        homepageLabel.setText("Homepage:");

        developerLabel.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        developerLabel.setText("Developer:");

        supportLabel.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        supportLabel.setText("Support:");

        jLabel1.setText("Northfield Technical Institute");

        jLabel2.setText("Engineering & Manufacturing Technologies");

        // The blue foreground is the only visual hint that this label is clickable, apart from the
        // hand cursor from enter.
        appHomepageLabel.setForeground(new Color(0, 0, 204));
        // This text is only displayed. The address actually opened is the URI built in
        // appHomepageLabelMouseClicked.
        appHomepageLabel.setText("http://www.school.example/moodlexmlbuilder");
        appHomepageLabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent evt) {
            	appHomepageLabelMouseClicked(evt);
            }

            @Override
            public void mouseEntered(MouseEvent evt) {
            	appHomepageLabelMouseEntered(evt);
            }

            @Override
            public void mouseExited(MouseEvent evt) {
            	appHomepageLabelMouseExited(evt);
            }
        });

        jLabel4.setText("Alex Morgan");

        jLabel5.setText("support@school.example");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, the logo sits at the left edge. After a 35-pixel gap comes the
        // description, then a captions column, an 18-pixel gap and a values column. The Moodle
        // logo is pushed right with an 82-pixel trailing gap.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(nccLogoLabel)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(35, 35, 35)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(appDescLabel, GroupLayout.PREFERRED_SIZE, 321, GroupLayout.PREFERRED_SIZE)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(versionLabel)
                                    .addComponent(publisherLabel)
                                    .addComponent(departmentLabel)
                                    .addComponent(homepageLabel)
                                    .addComponent(developerLabel)
                                    .addComponent(supportLabel))
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(jLabel5)
                                    .addComponent(jLabel4)
                                    .addComponent(appHomepageLabel)
                                    .addComponent(jLabel2)
                                    .addComponent(jLabel1)
                                    .addComponent(appVersionLabel))))
                        .addContainerGap())
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(moodleLogoLabel)
                        .addGap(82, 82, 82))))
        );
        // Vertically, each caption shares a baseline-aligned row with its value, in the same order
        // as the captions. The left logo is placed in parallel from the top, beside the whole
        // stack.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(moodleLogoLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(appDescLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(versionLabel)
                    .addComponent(appVersionLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(publisherLabel)
                    .addComponent(jLabel1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(departmentLabel)
                    .addComponent(jLabel2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(homepageLabel, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                    .addComponent(appHomepageLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(developerLabel)
                    .addComponent(jLabel4))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(supportLabel)
                    .addComponent(jLabel5)))
            .addComponent(nccLogoLabel)
        );

        // pack sizes the dialog to the layout's preferred sizes. Because the dialog is not
        // resizable, this stays its final size.
        pack();
    }
  // </editor-fold>//GEN-END:initComponents

	private void appHomepageLabelMouseClicked(MouseEvent evt) {// GEN-FIRST:event_appHomepageLabelMouseClicked
		// The URI constructor declares URISyntaxException. It is caught and dropped here, so a bad
		// string would make the click do nothing.
		try {	    	
	    	URI uri = new URI("http://school.example/moodlexmlbuilder");
			open(uri);
		} catch (URISyntaxException e) {
			// ignore this exception - it should not happen
		}	    
	}// GEN-LAST:event_appHomepageLabelMouseClicked

	/**
	 * The instanceof check guards the cast below. Calling exit before enter clears any earlier
	 * hover state before recording the new label.
	 */
	private void appHomepageLabelMouseEntered(MouseEvent evt) {// GEN-FIRST:event_appHomepageLabelMouseEntered
        if((evt.getSource() instanceof Component) == false) {
            return;
        }
        exit();
        enter((Component)evt.getSource());
	}// GEN-LAST:event_appHomepageLabelMouseEntered

	private void appHomepageLabelMouseExited(MouseEvent evt) {// GEN-FIRST:event_appHomepageLabelMouseExited
        // Leaving the label always restores the default cursor.
        exit();
	}// GEN-LAST:event_appHomepageLabelMouseExited

	/**
	 * Same pattern as the homepage click, but it opens a different URI.
	 */
	private void nccLogoLabelMouseClicked(MouseEvent evt) {// GEN-FIRST:event_nccLogoLabelMouseClicked
	    try {
	    	URI uri = new URI("http://school.example/");
			open(uri);
		} catch (URISyntaxException e) {
			// ignore this exception - it should not happen
		}
	}// GEN-LAST:event_nccLogoLabelMouseClicked


	/**
	 * Identical to the homepage hover handler. Both labels share the single entered field.
	 */
	private void nccLogoLabelMouseEntered(MouseEvent evt) {// GEN-FIRST:event_nccLogoLabelMouseEntered
        if((evt.getSource() instanceof Component) == false) {
            return;
        }
        exit();
        enter((Component)evt.getSource());
	}// GEN-LAST:event_nccLogoLabelMouseEntered

	/**
	 * Leaving the logo always restores the default cursor.
	 */
	private void nccLogoLabelMouseExited(MouseEvent evt) {// GEN-FIRST:event_nccLogoLabelMouseExited
        exit();
	}// GEN-LAST:event_nccLogoLabelMouseExited

	// Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel appDescLabel;
    private JLabel appHomepageLabel;
    /**
     * This label gets no text in initComponents. Its text is set by the constructor from
     * MoodleXMLBuilderView.appVersion.
     */
    private JLabel appVersionLabel;
    private JLabel departmentLabel;
    private JLabel developerLabel;
    private JLabel homepageLabel;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel moodleLogoLabel;
    private JLabel nccLogoLabel;
    private JLabel publisherLabel;
    private JLabel supportLabel;
    private JLabel versionLabel;
	// End of variables declaration//GEN-END:variables
}
