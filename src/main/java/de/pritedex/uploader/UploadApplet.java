/*
 * Applet that lets a user pick local files and starts one upload row per file. init creates a
 * shared thread pool and queues createGUI, which reads the page parameters, derives the service
 * address from the code base and loads the layout from appletGUI.xml. Button clicks go through
 * actionPerformed, which adds rows, clears ended ones or shows help, and isFinished reports
 * whether any upload is still pending.
 */
package de.pritedex.uploader;

import de.pritedex.uploader.gui.UploadListPanel;
import de.pritedex.uploader.gui.UploadPanel;
import de.pritedex.uploader.util.Translation;
import de.pritedex.uploader.util.UploadFile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.swixml.SwingEngine;

public class UploadApplet extends JApplet implements ActionListener {

	private static final long serialVersionUID = 1L;

	// GUI components
	private UploadListPanel uploadListPanel;

	private JButton addButton;

	private JButton clearButton;

	private JButton helpButton;

	private JFileChooser fileChooser;

	private String appletId;

	private String serviceUrl;

	/**
	 * First file of the last approved selection; the chooser preselects it when it next opens.
	 */
	private File selectedFile;

	/**
	 * Cached pool shared by every UploadPanel, so each upload's worker runs on a pooled thread.
	 */
	private Executor executor;

	private String jsessionid;

	@Override
	public void init() {
		executor = Executors.newCachedThreadPool();
		// Swing components must be built on the event dispatch thread, so createGUI is queued here
		// rather than called directly.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createGUI();
			}
		});
	}

	public void createGUI() {
		// get parameters from HTML-Site
		this.appletId = this.getParameter("appletid");
		String respUrl = this.getParameter("respURL");
		
		//just need to append the respUrl to the code base
		String url = getCodeBase().toString();
		int doubleSlash = url.indexOf("//");
		//need to find the 3rd thing "/" after the url (www.example.com/)
		if(doubleSlash > 2){
			int third = url.indexOf("/", doubleSlash+2);
			if(third > 0){
				url = url.substring(0,url.indexOf("/", doubleSlash + 2)) + respUrl;
			}
		}
		
		System.err.println("writing to " + url);
		
		// retrive JSESSIONID from applet parameters
		this.jsessionid = this.getParameter("jsessionid");
		
		this.serviceUrl = url;

		// load GUI
		SwingEngine se;
		try {
			// The three buttons and uploadListPanel are never assigned in this class; SwingEngine
			// fills them from the ids in appletGUI.xml, so listeners can only be attached after
			// insert.
			se = new SwingEngine(this);
			se.getTaglib().registerTag("uploadListPanel",
					UploadListPanel.class);
			se.insert(getClass().getClassLoader().getResource("appletGUI.xml"), this);

			addButton.addActionListener(this);
			addButton.setToolTipText(Translation.getInstance().getMessage(
					"toolTipAdd"));
			clearButton.addActionListener(this);
			clearButton.setToolTipText(Translation.getInstance().getMessage(
					"toolTipClear"));
			helpButton.addActionListener(this);
			helpButton.setToolTipText(Translation.getInstance().getMessage(
					"toolTipHelp"));

			// make appplet visible nicely
			this.setVisible(true);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();

		if (source.equals(addButton)) {
			try {
				// Errors from creating rows, such as an Uploader that could not be built, reach
				// the user as a dialog with the exception message.
				addUploadPanel();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(
						UploadApplet.this,
						e.getMessage(),
						Translation.getInstance().getMessage(
								"errorDialogTitle"), JOptionPane.ERROR_MESSAGE);
			}
		} else if (source.equals(clearButton)) {
			uploadListPanel.removeFinishedAndCanceled();
		} else if (source.equals(helpButton)) {
			JOptionPane.showMessageDialog(UploadApplet.this,
					Translation.getInstance().getMessage("helpDialogMessage"),
					"Foo", JOptionPane.PLAIN_MESSAGE);
		}
	}

	private void addUploadPanel() throws Exception {
		// file selection block
		fileChooser = new JFileChooser();
		fileChooser.setFileHidingEnabled(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		fileChooser.setMultiSelectionEnabled(true);
		if (selectedFile != null) {
			fileChooser.setSelectedFile(selectedFile);
		}

		// check if the user selected a file or not
		int returnValue = fileChooser.showOpenDialog(UploadApplet.this);

		// Any other result, including closing the dialog, counts as cancellation.
		if (returnValue == JFileChooser.APPROVE_OPTION) {
			File[] selectedFiles = fileChooser.getSelectedFiles();

			if (selectedFiles.length > 0) {
				selectedFile = selectedFiles[0]; // for later use
			}

			for (File file : selectedFiles) {
				// Directories are rejected one at a time with a dialog, while the other selected
				// files are still added.
				if (file.isDirectory()) {
					JOptionPane.showMessageDialog(UploadApplet.this,
							Translation.getInstance().getMessage(
									"directoriesForbidden"),
							Translation.getInstance().getMessage(
									"errorDialogTitle"),
							JOptionPane.ERROR_MESSAGE);
				} else {
					UploadFile uploadFile = new UploadFile(file);
					uploadFile.addAttribute("appletid", appletId);
					// Integer division truncates: 1500 gives 1, and anything under 1024 gives 0.
					uploadFile.addAttribute("filesize", String.valueOf(uploadFile.getFileSize()/1024L));
					uploadListPanel.addUploadPanel(new UploadPanel(uploadFile,
							serviceUrl, executor, jsessionid));
				}
			}
		} else { // if user canceled file choosing
			showCancellationMessage();
		}
	}

	private void showCancellationMessage() {
		JOptionPane.showMessageDialog(
				UploadApplet.this,
				Translation.getInstance().getMessage(
						"actionCanceledDialog"),
				Translation.getInstance().getMessage(
						"informationDialogTitle"),
				JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * True only when no row is unfinished; an empty list also counts as finished.
	 */
	public boolean isFinished(){
		return !this.uploadListPanel.isInProgress();
	}
}
