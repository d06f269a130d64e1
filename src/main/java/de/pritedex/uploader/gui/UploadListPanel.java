/*
 * Vertical list container that owns the upload rows, keeping them in uploadPanels and rebuilding
 * the visible children from that list after each change.
 */
package de.pritedex.uploader.gui;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class UploadListPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final ArrayList<UploadPanel> uploadPanels = new ArrayList<UploadPanel>();

	public UploadListPanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	}

	public void addUploadPanel(UploadPanel upPanel) {
		uploadPanels.add(upPanel);
		this.add(upPanel);
		rearrange();
	}
	
	public void removePanel(UploadPanel panel){
		uploadPanels.remove(panel);
		this.remove(panel);
		rearrange();
	}

	public void removeFinishedAndCanceled() {
		Iterator<UploadPanel> iter = uploadPanels.iterator();
		while (iter.hasNext()) {
			UploadPanel panel = iter.next();
			if (panel.isCanceled() || panel.isFinished()) {
				// Removing from the list alone is enough, because rearrange drops and re-adds
				// every child.
				iter.remove();
			}
		}
		rearrange();
	}

	public void rearrange() {
		this.removeAll();
		// Adds from the end backwards, so the newest upload appears at the top.
		for (int i = uploadPanels.size() - 1; i >= 0; i--) {
			this.add(uploadPanels.get(i));
		}
		revalidate();
		repaint();
	}

	public boolean isInProgress() {
		for (UploadPanel p : uploadPanels) {
			if (!p.isFinished()) {
				return true;
			}
		}
		return false;
		}
}
