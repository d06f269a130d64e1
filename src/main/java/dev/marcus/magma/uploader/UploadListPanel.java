/*
 * Vertical stack of upload rows; removeComponent takes one row out and relays out and repaints at
 * once, so the gap closes.
 */
package dev.marcus.magma.uploader;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class UploadListPanel extends JPanel {

    public UploadListPanel() {
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    public void removeComponent(final Component c) {
        this.remove(c);
        this.revalidate();
        this.repaint();
    }
}
