package edu.talnolix.moodlexmlbuilder.view;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * ExitListener is an event listener which causes the application to terminate
 */
	public class ExitListener extends WindowAdapter {

		@Override
		public void windowClosing(WindowEvent event) {
			
			// This ends the whole JVM, including any conversion still running in the background.
			System.exit(0);
		}// windowClosing - end

	} // ExitListener - end
