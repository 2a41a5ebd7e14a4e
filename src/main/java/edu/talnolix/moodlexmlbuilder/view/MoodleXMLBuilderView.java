/*
 * Builds and runs the converter's single window. The constructor sets the look and feel, shows any
 * splash screen for two seconds, lays out the controls, offers a download when Updater reports a
 * different version string, and then wires Start and a one-second Swing timer. The user picks one
 * of five source formats, an input .zip path and an output .xml path. Start copies the paths and
 * the optional name prefix into a new Blackboard6Task or Blackboard7plusTask, chosen through
 * isBB7, and calls go(). The timer then polls that task on the event thread to feed a
 * ProgressMonitor until the task is done or cancelled, and every exit path stops a running timer,
 * monitor and task first.
 */
package edu.talnolix.moodlexmlbuilder.view;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.SplashScreen;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * 
 * The View class.
 */
public class MoodleXMLBuilderView extends JFrame {

	/**
	 * Milliseconds in one second. It sets the timer's polling period and, doubled, the progress
	 * popup delay of 2000 ms.
	 */
	public static final int ONE_SECOND = 1000;
	/**
	 * Only one of bb6Task and bb7Task is used per run, the one isBB7 picks. Both stay null until
	 * Start passes validation, and the close paths touch them only while the timer runs, which
	 * happens only after one was created.
	 */
	private Blackboard6Task bb6Task;
	private Blackboard7plusTask bb7Task;
	/**
	 * ButtonListener sets this on each Start. It is false for examView6RadioButton and
	 * ezTestRadioButton, which select bb6Task, and true for the other three buttons, which select
	 * bb7Task. Every later branch reads the value from the last Start.
	 */
	private boolean isBB7 = false;  //  Set it to use BB6.0/6.5/7.0/compatible formatting.
	/**
	 * Created fresh on every accepted Start, with a maximum equal to the task's getLengthOfTask().
	 * It is null before the first run.
	 */
	private ProgressMonitor progressMonitor;
	/**
	 * Created in the constructor but started only by ButtonListener, so isRunning() means a
	 * conversion is in progress.
	 */
	private Timer timer;
	/**
	 * Loaded by a plain relative file name, so it resolves against the working directory rather
	 * than the classpath.
	 */
	private Image im = Toolkit.getDefaultToolkit().getImage("moodle_icon.jpg");
	/**
	 * The constructor compares this for string equality with Updater.getLatestVersion(). Any
	 * difference, not only a newer value, triggers the download prompt.
	 */
	public static String appVersion = "0.4.0 beta";
// Variables declaration - do not modify
	private JMenuItem aboutMenuItem;
	private JRadioButton blackboardRadioButton;
	private JButton clearButton;
	private JRadioButton examView6RadioButton;
	private JRadioButton examView7PlusRadioButton;
	private JButton exitButton;
	private JMenuItem exitMenuItem;
	private JRadioButton ezTestRadioButton;
	private JPanel fileChooserPanel;
	private JMenu fileMenu;
	private JMenu helpMenu;
	private JMenuItem helpMenuItem;
	private JLabel inputFileLabel;
	private JMenuItem inputFileMenuItem;
	private JMenuBar jMenuBar1;
	private JPopupMenu.Separator jSeparator1;
	private JFileChooser openFileChooser;
	private JTextField openFileTextField;
	private JMenuItem outFileMenuItem;
	private JLabel outputFileLabel;
	private JLabel questionNamePrefixLabel;
	private JPanel questionNamePrefixPanel;
	private JTextField questionNamePrefixTextField;
	private JFileChooser saveFileChooser;
	private JTextField saveFileTextField;
	private JButton startButton;
	private JRadioButton testGenRadioButton;
	private JPanel testGeneratorPanel;
// End of variables declaration

	public MoodleXMLBuilderView() {
		// This runs before any component is created, so whatever global state it changes applies
		// to every widget initComponents builds.
		WindowUtilities.setNativeLookAndFeel();
		// When a splash screen exists, this blocks for two seconds. Because main runs the
		// constructor on the event thread, the window is not built until the wait ends.
		splashInit();
		// Must run before the lines below, which attach a listener to startButton and group the
		// radio buttons it creates; reordering would hit null fields.
		initComponents();
		try{
			// Any exception here, including a failing version lookup, lands in the empty catch and
			// is dropped, so construction carries on and the main window is still built.
			if(!appVersion.equals(Updater.getLatestVersion())){
				String[] choices = {"Download", "Not Now"};
				ImageIcon iconImage = new ImageIcon("moodle_icon.jpg");
				// showOptionDialog returns the index of the chosen entry in choices. Download is
				// 0, which equals YES_OPTION; Not Now is 1; closing the dialog gives CLOSED_OPTION
				// (-1). So only Download leads on.
				int response = JOptionPane.showOptionDialog(new JFrame(),
						"There is a new version of MoodleXMLBuilder avaiable." + '\n' +
						"Would you like to donwload the new version now?",
						"Update Available", JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, iconImage, choices, "Download");
				if (response == JOptionPane.YES_OPTION){
					JOptionPane.showMessageDialog(new JFrame(), 
							"The download will start momentarily." + '\n' + 
							"After the download is complete," + '\n' +
							"MoodleXMLBuider must be closed prior to installation.",
							"Download Initiated", JOptionPane.INFORMATION_MESSAGE, iconImage);
					// A URISyntaxException from this constructor would be absorbed by the catch
					// below, like any other failure in the block.
					URI uri = new URI("http://www.riverside-tech.example/index.php?option=com_remository&Itemid=248&func=startdown&id=1864");
					AboutBox.open(uri);
				}
			}
		}catch(Exception ex){}
		// Start is wired here rather than in initComponents, through the inner ButtonListener,
		// which reads the radio buttons and text fields.
		startButton.addActionListener(new ButtonListener());
		// Once started, the timer repeats every ONE_SECOND milliseconds. Swing runs TimerListener
		// on the event thread, so it can touch components directly.
		timer = new Timer(ONE_SECOND, new TimerListener());
		// Grouping makes the five radio buttons mutually exclusive. With examView6RadioButton
		// preselected, exactly one stays selected, which ButtonListener's if-else chain relies on.
		groupButtons();		
	}

	/**
	 * Creates every component, sets texts and listeners, nests three GroupLayout panels into the
	 * content pane, and packs the frame. Each listener added here forwards to a private handler
	 * method, and every field assigned here is non-null afterwards.
	 */
	private void initComponents() {
		openFileChooser = new JFileChooser();
		saveFileChooser = new JFileChooser();
		testGeneratorPanel = new JPanel();
		examView6RadioButton = new JRadioButton();
		examView7PlusRadioButton = new JRadioButton();
		ezTestRadioButton = new JRadioButton();
		testGenRadioButton = new JRadioButton();
		blackboardRadioButton = new JRadioButton();
		fileChooserPanel = new JPanel();
		JLabel openFileImageLabel = new JLabel();
		JLabel saveFileImageLabel = new JLabel();
		openFileTextField = new JTextField();
		inputFileLabel = new JLabel();
		outputFileLabel = new JLabel();
		saveFileTextField = new JTextField();
		startButton = new JButton();
		exitButton = new JButton();
		clearButton = new JButton();
		questionNamePrefixPanel = new JPanel();
		questionNamePrefixLabel = new JLabel();
		questionNamePrefixTextField = new JTextField();
		jMenuBar1 = new JMenuBar();
		fileMenu = new JMenu();
		inputFileMenuItem = new JMenuItem();
		outFileMenuItem = new JMenuItem();
		jSeparator1 = new JPopupMenu.Separator();
		exitMenuItem = new JMenuItem();
		helpMenu = new JMenu();
		helpMenuItem = new JMenuItem();
		aboutMenuItem = new JMenuItem();
		
		// Only the save chooser is marked as a save dialog; saveFileDialog also opens it with
		// showSaveDialog.
		saveFileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
		// EXIT_ON_CLOSE ends the JVM after the window listeners run, so formWindowClosing still
		// gets to stop a running task first.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle("Moodle XML Builder  -  Riverside Technical Institute");
		setIconImage(im);
		setLocationByPlatform(true);
		// Fires both for the title-bar close and for the synthetic WINDOW_CLOSING event that the
		// Exit button and Exit menu item send.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		testGeneratorPanel.setBorder(BorderFactory.createTitledBorder("Test Generator"));
		testGeneratorPanel.setName("testGeneratorPanel");

		// Preselecting this button means a format is chosen from the start, matching the default
		// inputFileLabel text set further down.
		examView6RadioButton.setSelected(true);
		examView6RadioButton.setText("ExamView Export to Blackboard 6.0-7.0");
		examView6RadioButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				examView6RadioButtonActionPerformed(evt);
			}
		});

		examView7PlusRadioButton.setText("ExamView Export to Blackboard 7.1+");
		examView7PlusRadioButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				examView7PlusRadioButtonActionPerformed(evt);
			}
		});

		ezTestRadioButton.setText("EZ Test Export to BlackBoard");
		ezTestRadioButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				ezTestRadioButtonActionPerformed(evt);
			}
		});

		testGenRadioButton.setText("TestGen Export to Blackboard 6.x-9.x");
		testGenRadioButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				testGenRadioButtonActionPerformed(evt);
			}
		});
		
		// setLabel puts up the same kind of text that setText sets on the other four buttons.
		blackboardRadioButton.setLabel("Blackboard Test Exported from Blackboard");
		blackboardRadioButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				blackboardRadioButtonActionPerformed(evt);
			}
		});


		GroupLayout testGeneratorPanelLayout = new GroupLayout(testGeneratorPanel);
		testGeneratorPanel.setLayout(testGeneratorPanelLayout);
		// The five buttons share one leading-aligned column indented 16 pixels. Vertically they
		// stack in the same order, with unrelated or related gaps between them.
		testGeneratorPanelLayout.setHorizontalGroup(
				testGeneratorPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(testGeneratorPanelLayout.createSequentialGroup()
				.addGap(16, 16, 16)
				.addGroup(testGeneratorPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(blackboardRadioButton)
				.addComponent(testGenRadioButton)
				.addComponent(ezTestRadioButton)
				.addComponent(examView7PlusRadioButton)
				.addComponent(examView6RadioButton))
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		testGeneratorPanelLayout.setVerticalGroup(
				testGeneratorPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(testGeneratorPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(examView6RadioButton)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(examView7PlusRadioButton)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(ezTestRadioButton)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)				
				.addComponent(testGenRadioButton)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(blackboardRadioButton)
				.addContainerGap()));

		fileChooserPanel.setBorder(BorderFactory.createTitledBorder("File Chooser"));

		// getResource looks the icon up on the classpath from the package root, unlike the frame
		// icon, which is read from the working directory.
		openFileImageLabel.setIcon(new ImageIcon(getClass().
				getResource("/edu/talnolix/moodlexmlbuilder/view/resources/samples.png")));
		// The two image labels act as browse buttons. A click on either opens the matching
		// chooser, the same as the File menu items do.
		openFileImageLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				openFileImageLabelMouseClicked(evt);
			}
		});

		saveFileImageLabel.setIcon(new ImageIcon(getClass().
				getResource("/edu/talnolix/moodlexmlbuilder/view/resources/samples.png")));
		saveFileImageLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				saveFileImageLabelMouseClicked(evt);
			}
		});

		// The default text matches the preselected button; the radio handlers replace it when the
		// user switches format.
		inputFileLabel.setText("ExamView Input File Name");

		outputFileLabel.setText("Moodle XML Output File Name");

		GroupLayout fileChooserPanelLayout = new GroupLayout(fileChooserPanel);
		fileChooserPanel.setLayout(fileChooserPanelLayout);
		// inputFileLabel sits in its own parallel group, 52 pixels in and 6 pixels down. It
		// overlays the same area as the rows, rather than being placed in sequence with them.
		fileChooserPanelLayout.setHorizontalGroup(
				fileChooserPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(fileChooserPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(fileChooserPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(fileChooserPanelLayout.createSequentialGroup()
				.addComponent(openFileImageLabel)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(openFileTextField, GroupLayout.PREFERRED_SIZE, 345, GroupLayout.PREFERRED_SIZE))
				.addGroup(fileChooserPanelLayout.createSequentialGroup()
				.addComponent(saveFileImageLabel)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(fileChooserPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(saveFileTextField, GroupLayout.DEFAULT_SIZE, 345, Short.MAX_VALUE)
				.addComponent(outputFileLabel))))
				.addContainerGap())
				.addGroup(fileChooserPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(fileChooserPanelLayout.createSequentialGroup()
				.addGap(52, 52, 52)
				.addComponent(inputFileLabel)
				.addContainerGap(229, Short.MAX_VALUE))));
		fileChooserPanelLayout.setVerticalGroup(
				fileChooserPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(fileChooserPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(fileChooserPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
				.addComponent(openFileTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addComponent(openFileImageLabel))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 32, Short.MAX_VALUE)
				.addGroup(fileChooserPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
				.addComponent(saveFileImageLabel)
				.addGroup(fileChooserPanelLayout.createSequentialGroup()
				.addComponent(outputFileLabel)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(saveFileTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
				.addGap(20, 20, 20))
				.addGroup(fileChooserPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(fileChooserPanelLayout.createSequentialGroup()
				.addGap(6, 6, 6)
				.addComponent(inputFileLabel)
				.addContainerGap(115, Short.MAX_VALUE))));

		// No listener is added here; the constructor attaches ButtonListener after initComponents
		// returns.
		startButton.setText("Start");

		exitButton.setText("Exit");
		exitButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				exitButtonActionPerformed(evt);
			}
		});

		clearButton.setText("Clear");
		clearButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				clearButtonActionPerformed(evt);
			}
		});

		questionNamePrefixPanel.setBorder(BorderFactory.createTitledBorder("Question Name Prefix"));

		// The HTML text lets the label wrap over several lines within its width.
		questionNamePrefixLabel.setText("<html>Enter a prefix that will be inserted at the begiining of the question name (optional) </html>");
		questionNamePrefixLabel.setVerticalAlignment(SwingConstants.TOP);
		questionNamePrefixLabel.setVerticalTextPosition(SwingConstants.TOP);

		GroupLayout questionNamePrefixPanelLayout = new GroupLayout(questionNamePrefixPanel);
		questionNamePrefixPanel.setLayout(questionNamePrefixPanelLayout);
		questionNamePrefixPanelLayout.setHorizontalGroup(
				questionNamePrefixPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(questionNamePrefixPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(questionNamePrefixLabel, GroupLayout.DEFAULT_SIZE, 221, Short.MAX_VALUE)
				.addGap(6, 6, 6)
				.addComponent(questionNamePrefixTextField, GroupLayout.PREFERRED_SIZE, 162, GroupLayout.PREFERRED_SIZE)
				.addGap(8, 8, 8)));
		questionNamePrefixPanelLayout.setVerticalGroup(
				questionNamePrefixPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, questionNamePrefixPanelLayout.createSequentialGroup()
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addGroup(questionNamePrefixPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
				.addComponent(questionNamePrefixTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addComponent(questionNamePrefixLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addContainerGap()));

		fileMenu.setText("File");

		// Ctrl+O and Ctrl+S open the input and output choosers without the mouse.
		inputFileMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
		inputFileMenuItem.setText("Input File");
		inputFileMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				inputFileMenuItemActionPerformed(evt);
			}
		});
		fileMenu.add(inputFileMenuItem);

		outFileMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
		outFileMenuItem.setText("Output File");
		outFileMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				outFileMenuItemActionPerformed(evt);
			}
		});
		fileMenu.add(outFileMenuItem);
		fileMenu.add(jSeparator1);

		exitMenuItem.setText("Exit");
		exitMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				exitMenuItemActionPerformed(evt);
			}
		});
		fileMenu.add(exitMenuItem);

		jMenuBar1.add(fileMenu);

		helpMenu.setText("Help");
		helpMenuItem.setText("Help");
		helpMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				helpMenuItemActionPerformed(evt);
			}
		});
		helpMenu.add(helpMenuItem);
		aboutMenuItem.setText("About");
		aboutMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				aboutMenuItemActionPerformed(evt);
			}
		});
		helpMenu.add(aboutMenuItem);

		jMenuBar1.add(helpMenu);

		setJMenuBar(jMenuBar1);

		// The content pane has two columns 18 pixels apart. The left one holds the format panel
		// above Start, Clear and Exit; the right one holds the file chooser panel above the prefix
		// panel.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
				.addGap(21, 21, 21)
				.addComponent(testGeneratorPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createSequentialGroup()
				.addGap(55, 55, 55)
				.addComponent(startButton)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(clearButton)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(exitButton, GroupLayout.PREFERRED_SIZE, 59, GroupLayout.PREFERRED_SIZE)))
				.addGap(18, 18, 18)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
				.addComponent(questionNamePrefixPanel, 0, 419, Short.MAX_VALUE)
				.addComponent(fileChooserPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addContainerGap(20, 32767)));
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
				.addComponent(fileChooserPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(testGeneratorPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
				.addGap(29, 29, 29)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
				.addComponent(exitButton)
				.addComponent(clearButton)
				.addComponent(startButton)))
				.addGroup(layout.createSequentialGroup()
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(questionNamePrefixPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
				.addContainerGap()));
		// pack sizes the frame to the preferred sizes the layouts above compute, so it must come
		// after every component is added.
		pack();
	}

	/**
	 * The format choice itself is read only when Start is pressed. This handler and the other
	 * radio handlers only relabel the input field, and this one and the next set identical text.
	 */
	private void examView6RadioButtonActionPerformed(ActionEvent evt) {
		inputFileLabel.setText("ExamView Input File Name");
	}

	private void examView7PlusRadioButtonActionPerformed(ActionEvent evt) {
		inputFileLabel.setText("ExamView Input File Name");
	}

	private void ezTestRadioButtonActionPerformed(ActionEvent evt) {
		inputFileLabel.setText("EZ Test Input File Name");
	}

	private void testGenRadioButtonActionPerformed(ActionEvent evt) {
		inputFileLabel.setText("TestGen Input File Name");
	}

	private void openFileImageLabelMouseClicked(MouseEvent evt) {
		openFileDialog();	
	}
	
	private void saveFileImageLabelMouseClicked(MouseEvent evt) {
		saveFileDialog();
	}

	/**
	 * Clears only the two paths; the prefix field keeps its text. An empty output field lets the
	 * next input choice derive an output name again.
	 */
	private void clearButtonActionPerformed(ActionEvent evt) {
		saveFileTextField.setText("");
		openFileTextField.setText("");
	}

	/**
	 * Guarded by isRunning because progressMonitor and the task fields are null until a run
	 * starts. Stopping the timer before sending WINDOW_CLOSING makes formWindowClosing skip its
	 * own copy of this cleanup.
	 */
	private void exitButtonActionPerformed(ActionEvent evt) {
		if(timer.isRunning()){
			timer.stop();
			progressMonitor.close();
			if(!isBB7){
				bb6Task.stop();}
			else{
				bb7Task.stop();}
		}
		// processWindowEvent runs the window listeners and then applies EXIT_ON_CLOSE, ending the
		// application just as the title-bar close would.
		processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}

	/**
	 * Same shutdown sequence as exitButtonActionPerformed, reached from the File menu.
	 */
	private void exitMenuItemActionPerformed(ActionEvent evt) {
		if(timer.isRunning()){
			timer.stop();
			progressMonitor.close();
			if(!isBB7){
				bb6Task.stop();}
			else{
				bb7Task.stop();}
		}
		processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}

	private void inputFileMenuItemActionPerformed(ActionEvent evt) {
		openFileDialog();
	}

	private void outFileMenuItemActionPerformed(ActionEvent evt) {
		saveFileDialog();
	}
	
	/**
	 * The dialog's owner is a new frame that is never shown, not this window.
	 */
	private void aboutMenuItemActionPerformed(ActionEvent evt) {
		JFrame about = new JFrame();
		AboutBox dlg = new AboutBox(about);
		dlg.setLocationByPlatform(true);
		dlg.setVisible(true);
	}

	/**
	 * Runs on every close, including the title-bar button. After this the JVM exits through
	 * EXIT_ON_CLOSE, so any running task is stopped here first.
	 */
	private void formWindowClosing(WindowEvent evt) {
		if(timer.isRunning()){
			timer.stop();
			progressMonitor.close();
			if(!isBB7){
				bb6Task.stop();}
			else{
				bb7Task.stop();}
		}
	}

	private void blackboardRadioButtonActionPerformed(ActionEvent evt) {	
		inputFileLabel.setText("Blackboard Input File Name");
	}

	/**
	 * The help PDF is opened by a relative name, so it must sit in the working directory. Where
	 * Desktop is unsupported, the menu item does nothing.
	 */
	private void helpMenuItemActionPerformed(ActionEvent evt) {
		if (Desktop.isDesktopSupported()) {
			try {
				File myFile = new File("MoodleXMLBuilder Help.pdf");
				Desktop.getDesktop().open(myFile);
			} catch (IOException ex) {
				// Desktop.open throws IOException when no application is associated with the file
				// type or the associated application fails to launch.
				JOptionPane.showMessageDialog(this, "There is no application registered to open PDF files.", "No Application Registered",
						JOptionPane.ERROR_MESSAGE);
			} catch (IllegalArgumentException ex) { // the help file is not in the working directory
				JOptionPane.showMessageDialog(this, "The help file could not be found.", "File Not Found",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Creates and shows the window on the event thread, so the whole constructor runs there,
	 * including the splash wait and the version check.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new MoodleXMLBuilderView().setVisible(true);			
			}
		});
	}

	/**
	 * The group is held only in a local variable; each button's model keeps a reference to it, so
	 * the exclusivity lasts.
	 */
	private void groupButtons(){
		ButtonGroup bg1 = new ButtonGroup();
		bg1.add(examView6RadioButton);
		bg1.add(examView7PlusRadioButton);
		bg1.add(ezTestRadioButton);
		bg1.add(testGenRadioButton);
		bg1.add(blackboardRadioButton);
	}	

	/**
	 * Enforces .zip twice: the chooser lists only zip files and has no all-files option, and the
	 * picked name's extension is checked again, since a name can be typed in.
	 */
	private void openFileDialog() {
		FileFilter zipFilter = new FileNameExtensionFilter("Zip Files", "zip");
		// The filter of the previous call is removed first, so the shared chooser offers just one.
		openFileChooser.resetChoosableFileFilters();
		openFileChooser.addChoosableFileFilter(zipFilter);
		openFileChooser.setAcceptAllFileFilterUsed(false);
		if(openFileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION){
			return;
		}
		File file = openFileChooser.getSelectedFile();
		// The extension is everything from the last dot, lower-cased with a fixed locale.
		// "C:\tests\Quiz.ZIP" gives ".zip" and passes; "C:\tests\quiz" has no dot, so dotPos is
		// -1, the extension is empty, and the error dialog shows.
		int dotPos = file.toString().lastIndexOf(".");
		String extension = dotPos < 0 ? "" : file.toString().substring(dotPos).toLowerCase(java.util.Locale.US);
		if(extension.equals(".zip")){
			openFileTextField.setText(file.toString());
			// An output path is suggested only when the field is empty, so a path the user already
			// chose is kept. For example, "C:\tests\quiz.zip" becomes "C:\tests\quiz.xml" by
			// swapping everything from dotPos.
			if(saveFileTextField.getText().equals("")){
				StringBuilder filename = new StringBuilder(file.toString().substring(0, dotPos));
				filename.append(".xml");
				saveFileTextField.setText(filename.toString());
			}
		}else {
			JOptionPane.showMessageDialog(this, "The selected file must be a \"zip\" file."
					+'\n'+"Please try again.",  "Wrong File Type", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Mirrors openFileDialog for the output file but derives nothing. No ".xml" is appended, so a
	 * typed name such as "results" has dotPos -1, fails the check, and must be entered again with
	 * the extension.
	 */
	private void saveFileDialog() {
		FileFilter xmlFilter = new FileNameExtensionFilter("XML Files", "xml");
		saveFileChooser.resetChoosableFileFilters();
		saveFileChooser.addChoosableFileFilter(xmlFilter);
		saveFileChooser.setAcceptAllFileFilterUsed(false);
		if(saveFileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION){
			return;
		}
		File file = saveFileChooser.getSelectedFile();
		int dotPos = file.toString().lastIndexOf(".");
		String extension = dotPos < 0 ? "" : file.toString().substring(dotPos).toLowerCase(java.util.Locale.US);
		if(extension.equals(".xml")){
			saveFileTextField.setText(file.toString());
		}else {
			JOptionPane.showMessageDialog(this, "The selected file must be a \"xml\" file."
					+'\n'+"Please try again.",  "Wrong File Type", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Polls the current task once per timer tick on the event thread. When the task reports done,
	 * or the user cancelled the monitor, it tears the run down; otherwise it copies the task's
	 * message and position into the monitor.
	 */
	class TimerListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			boolean isTaskDone;
			if(!isBB7){
				isTaskDone = bb6Task.done();
			}else{
				isTaskDone = bb7Task.done();}
			// isCanceled turns true when the user presses Cancel on the monitor's popup. The task
			// is then stopped through the same path as normal completion.
			if (progressMonitor.isCanceled() || isTaskDone) {
				progressMonitor.close();
				if(!isBB7){
					bb6Task.stop();
				}else{
					bb7Task.stop();
				}
				// The beep marks the end of a run whether it finished or was cancelled. The
				// controls ButtonListener disabled are then enabled again and both paths cleared,
				// so the next conversion needs fresh file choices.
				Toolkit.getDefaultToolkit().beep();
				timer.stop();
				startButton.setEnabled(true);
				clearButton.setEnabled(true);
				saveFileTextField.setEnabled(true);
				openFileTextField.setEnabled(true);
				saveFileTextField.setText("");
				openFileTextField.setText("");
			} else {
				if(!isBB7){
					// The monitor was built with the range 0 to getLengthOfTask(), so getCurrent()
					// is shown against that range on each tick.
					progressMonitor.setNote(bb6Task.getMessage());
					progressMonitor.setProgress(bb6Task.getCurrent());
				}else{
					progressMonitor.setNote(bb7Task.getMessage());
					progressMonitor.setProgress(bb7Task.getCurrent());}
			}
		}
	}

	/**
	 * Validates the two paths and, if both pass, starts one conversion. The selected button sets
	 * both the monitor heading and isBB7. The task, monitor and disabled controls must all be in
	 * place before go() and timer.start(), because the first tick reads them.
	 */
	class ButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			StringBuilder messageBuilder = new StringBuilder("Converting ");
			if(examView6RadioButton.isSelected()){
				messageBuilder.append("ExamView to Moodle XML.");
				isBB7 = false;
			}else if(examView7PlusRadioButton.isSelected()){
				messageBuilder.append("ExamView to Moodle XML.");
				isBB7 = true;
			}else if(ezTestRadioButton.isSelected()){
				messageBuilder.append("EZ Test to Moodle XML.");
				isBB7 = false;
			}else if(testGenRadioButton.isSelected()){
				messageBuilder.append("TestGen to Moodle XML.");
				isBB7 = true;
			}else if(blackboardRadioButton.isSelected()){
				messageBuilder.append("Blackboard to Moodle XML.");
				isBB7 = true;
			}
			// The same last-dot test as the choosers, applied to the editable text fields, which
			// may hold typed paths. "C:\q\exam.Zip" gives zip true, while an empty field gives
			// dotPos -1 and false.
			int dotPos = openFileTextField.getText().lastIndexOf(".");
			String extension = dotPos < 0 ? "" : openFileTextField.getText().substring(dotPos).toLowerCase(java.util.Locale.US);
			boolean zip = extension.equals(".zip");
			dotPos = saveFileTextField.getText().lastIndexOf(".");
			extension = dotPos < 0 ? "" : saveFileTextField.getText().substring(dotPos).toLowerCase(java.util.Locale.US);
			boolean xml = extension.equals(".xml");

			// Only the first failing check reports: with both paths wrong, just the input-file
			// message appears.
			if(zip && xml){	
				if(!isBB7){
					bb6Task = new Blackboard6Task();
					bb6Task.zipFile = openFileTextField.getText();
					bb6Task.outputFile = saveFileTextField.getText();
					// An empty prefix field passes an empty string to the task.
					bb6Task.namePrefix = questionNamePrefixTextField.getText();
					progressMonitor = new ProgressMonitor(MoodleXMLBuilderView.this,
							messageBuilder.toString(),"", 0, 
							bb6Task.getLengthOfTask());
				}else{
					bb7Task = new Blackboard7plusTask();
					bb7Task.zipFile = openFileTextField.getText();
					bb7Task.outputFile = saveFileTextField.getText();
					bb7Task.namePrefix = questionNamePrefixTextField.getText();
					progressMonitor = new ProgressMonitor(MoodleXMLBuilderView.this,
							messageBuilder.toString(),"", 0, 
							bb7Task.getLengthOfTask());}
				progressMonitor.setProgress(0);
				// ProgressMonitor waits 2 * ONE_SECOND = 2000 ms before deciding whether to show
				// its dialog, so a short run may finish without it.
				progressMonitor.setMillisToDecideToPopup(2 * ONE_SECOND);
				// Disabling these stops the paths and Start from changing while the task runs;
				// TimerListener enables them again at the end.
				clearButton.setEnabled(false);
				saveFileTextField.setEnabled(false);
				openFileTextField.setEnabled(false);
				startButton.setEnabled(false);
				if(!isBB7){
					bb6Task.go();
				}else{
					bb7Task.go();
				}
				// Polling starts only after go() has been called, and the first check comes one
				// second later.
				timer.start();
			}else if(!zip){
				JOptionPane.showMessageDialog(new JFrame(), "The input file type must be a \"zip\" file." 
						+'\n'+"Please try again.",  "Wrong File Type", JOptionPane.ERROR_MESSAGE);
			}else if(!xml){
				JOptionPane.showMessageDialog(new JFrame(), "The output file type must be a \"xml\" file."
						+'\n'+"Please try again.",  "Wrong File Type", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Returns at once when the program was started without a splash image. Otherwise it keeps the
	 * splash up for two seconds by sleeping the calling thread, then closes it.
	 */
	private void splashInit() {
		final SplashScreen mySplash = SplashScreen.getSplashScreen();
		if(mySplash == null || mySplash == null){
			return;
		}
		
		try {
			// The sleep blocks the event thread, since the constructor runs there. An interrupt is
			// swallowed and just ends the wait early.
			Thread.currentThread().sleep(2000);
		} catch (Exception e) {}
		mySplash.close();
	}
}
