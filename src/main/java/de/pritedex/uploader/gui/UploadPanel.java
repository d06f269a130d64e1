/*
 * One row of the upload list that starts and tracks the upload of a single file. The constructor
 * builds an Uploader for serviceUrl plus /upload/, queues createGUI on the event thread, listens
 * to the worker's progress and state changes, and then hands the worker to the shared executor.
 * When the state becomes DONE, the listener shows a canceled, finished or error result.
 * UploadListPanel reads the canceled and finished flags to clear and count rows.
 */
package de.pritedex.uploader.gui;

import de.pritedex.uploader.util.Translation;
import de.pritedex.uploader.util.UploadFile;
import de.pritedex.uploader.util.Uploader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

public class UploadPanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	private final JButton cancelButton = new JButton();

	private final JButton clearButton = new JButton();

	private JLabel fileNameLabel = null;

	private final JProgressBar uploadProgressBar = new JProgressBar(0, 100);

	private final JSeparator separator = new JSeparator();

	private Uploader worker;

	private UploadFile file;
	
	/**
	 * canceled is set by the cancel button or a failed construction; finished is set only after a
	 * successful worker.get(), so failed uploads stay unfinished.
	 */
	private boolean canceled = false;
	
	private boolean finished = false;
	
	private final String SERVICE_DIR = "/upload/";

	public UploadPanel(final UploadFile file,
			String serviceUrl, Executor executor, String jsessionid) throws Exception {
		String uploadUrl = serviceUrl + SERVICE_DIR;
		try {
			worker = new Uploader(uploadUrl, file, jsessionid);
			this.file = file;
		} catch (Exception exception) {
			// The row is marked as ended before rethrowing; because the exception escapes the
			// constructor, the caller never adds the row to the list.
			uploadProgressBar.setValue(100);
			canceled = true;
			throw exception; // throw it immediately so the UploadPanel is
								// displayed NOT AT ALL
		}
		// Layout happens later on the event thread. The progress bar and buttons already exist as
		// fields, so events that arrive before then still have targets.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createGUI();
			}
		});

		worker.addPropertyChangeListener(new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent event) {
				if (event.getPropertyName().equals("progress")) {
					uploadProgressBar.setIndeterminate(false);
					// The bar's range is 0 to 100, and its text combines remaining time and
					// transfer speed as "time (speed)".
					int progress = (Integer) event.getNewValue();
					uploadProgressBar.setValue(progress);
					String progressText = String.format("%s (%s)", worker.getTimeRemaining(), worker.getTransSpeed());
					uploadProgressBar.setString(progressText);
				} else if (event.getPropertyName().equals("state")) {
					// A cancelled worker still reaches DONE; the row then only switches to the
					// canceled text and enables removal.
					if(event.getNewValue().toString().equals("DONE") && worker.isCancelled()){
						try {
							cancelButton.setEnabled(false);
							clearButton.setEnabled(true);
							uploadProgressBar.setString(Translation.getInstance()
								.getMessage("progressCanceled"));
						} catch (CancellationException e) {
							showInformationMessage(Translation.getInstance()
									.getMessage("actionCanceledDialog"));
							e.printStackTrace();
						}catch (Exception e) {
							e.printStackTrace();
							showErrorMessage(e.getCause().getMessage());
						}
					}else if (event.getNewValue().toString().equals("DONE") && !worker.isCancelled()) {
						try {
							uploadProgressBar.setString(Translation.getInstance()
									.getMessage("progressFinalizing"));
							
							// get() rethrows an upload failure as ExecutionException, so finished
							// is set only when the upload succeeded; otherwise showErrorMessage
							// shows the cause.
							worker.get();
							finished = true;
							
							cancelButton.setEnabled(false);
							clearButton.setEnabled(true);
							uploadProgressBar.setString(Translation.getInstance()
									.getMessage("progressFinished"));
							uploadProgressBar.setIndeterminate(false);
						} catch (ExecutionException e) {
							e.printStackTrace();
							showErrorMessage(e.getCause().getMessage());
						} catch (InterruptedException e) {
							e.printStackTrace();
							showErrorMessage(e.getCause().getMessage());
						}
					}
				}
			}
		});

		// The worker is submitted last, after the listener is registered, so its first events
		// already have a receiver.
		executor.execute(worker);
	}

	private void createGUI() {

		// Ikons
		this.cancelButton.setIcon(new ImageIcon(getClass().getResource(
				"/pics/stop.png")));
		this.clearButton.setIcon(new ImageIcon(getClass().getResource(
				"/pics/remove.png")));

		// Components
		this.fileNameLabel = new JLabel(file.getFile().getName());
		this.uploadProgressBar.setStringPainted(true);
		// The bar stays indeterminate until the first progress event, and clear stays disabled
		// until the upload ends.
		this.uploadProgressBar.setIndeterminate(true);
		this.uploadProgressBar.setString(Translation.getInstance().getMessage(
				"progressInit"));
		this.cancelButton.setBorder(BorderFactory.createEmptyBorder());
		this.cancelButton.setContentAreaFilled(false);
		this.cancelButton.addActionListener(this);
		this.cancelButton.setToolTipText(Translation.getInstance().getMessage(
				"toolTipCancel"));
		this.clearButton.setBorder(BorderFactory.createEmptyBorder());
		this.clearButton.setContentAreaFilled(false);
		this.clearButton.addActionListener(this);
		this.clearButton.setToolTipText(Translation.getInstance().getMessage(
				"toolTipRemove"));
		this.clearButton.setEnabled(false);

		// Layout
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Horizontally, the separator spans the width and the bar stretches from a preferred 304
		// pixels beside the two icon buttons; vertically, the label sits above that row and the
		// separator is fixed at 10 pixels.
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(separator, GroupLayout.DEFAULT_SIZE, 376,
										Short.MAX_VALUE).addGroup(
										GroupLayout.Alignment.TRAILING,
										layout
												.createSequentialGroup()
												.addComponent(uploadProgressBar,
														GroupLayout.DEFAULT_SIZE,
														304, Short.MAX_VALUE)
												.addPreferredGap(
														LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(cancelButton)
												.addPreferredGap(
														LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(clearButton))
								.addComponent(fileNameLabel)).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout
						.createSequentialGroup()
						.addContainerGap()
						.addComponent(fileNameLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
								layout
										.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addComponent(cancelButton)
										.addComponent(clearButton)
										.addComponent(uploadProgressBar,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(separator, GroupLayout.PREFERRED_SIZE, 10,
								GroupLayout.PREFERRED_SIZE).addContainerGap()));
	}

	/**
	 * Clearing casts the parent to UploadListPanel, so the row must sit directly inside one.
	 */
	public void actionPerformed(ActionEvent event) {
		if (event.getSource().equals(cancelButton)) {
			if (showYesNoDialog(Translation.getInstance().getMessage(
					"cancelUploadDialog"), "Uploader")) {
				// cancel(true) may interrupt the running upload; the state listener later shows
				// the canceled text and enables removal.
				worker.cancel(true);
				canceled = true;
				cancelButton.setEnabled(false);
			}
		} else if (event.getSource().equals(clearButton)) {
			((UploadListPanel) getParent()).removePanel(this);
		}
	}
	
	public boolean isFinished(){
		return this.finished;
	}

	public boolean isCanceled() {
		return canceled;
	}

	private void showInformationMessage(String cause) {
		// Dialogs are owned by the grandparent component, one level above the list.
		JOptionPane.showMessageDialog(getParent().getParent(), cause,
				Translation.getInstance().getMessage("informationDialogTitle"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	private void showErrorMessage(String cause) {
		// Marks the row as ended with an error: full bar, error text, cancel off and clear on so
		// that the row can be removed.
		uploadProgressBar.setValue(100);
		uploadProgressBar.setIndeterminate(false);
		uploadProgressBar.setString(Translation.getInstance().getMessage(
				"progressError"));
		cancelButton.setEnabled(false);
		clearButton.setEnabled(true);

		JOptionPane.showMessageDialog(getParent().getParent(), cause,
				Translation.getInstance().getMessage("errorDialogTitle"),
				JOptionPane.ERROR_MESSAGE);
	}

	private boolean showYesNoDialog(String cause, String title) {
		int answer = JOptionPane.showConfirmDialog(getParent(), cause, title,
				JOptionPane.YES_NO_OPTION);
		// Any answer other than yes, including closing the dialog, returns false.
		return (answer == JOptionPane.YES_OPTION);
	}

}
