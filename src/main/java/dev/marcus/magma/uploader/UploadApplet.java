/*
 * Applet that lets the user pick files or a whole directory, shows one UploadPanel row per file,
 * and starts or clears rows from a toolbar. The list uploadPanels is the record of rows and
 * uploadListPanel is their view. Adding a file appends to both; clear first drops rows marked
 * canceled or finished from the list, then rebuilds the view from what is left. The GUI is built
 * on the event thread after init, and all four toolbar buttons share one actionPerformed that
 * tells them apart by event source. Each row owns its own worker, so upload-all only asks every
 * open row to start.
 */
package dev.marcus.magma.uploader;

import de.pritedex.uploader.util.UploadFile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class UploadApplet extends JApplet implements ActionListener {

    private JToolBar toolBar = new JToolBar();
    private JButton addButton = new JButton();
    private JButton addDirButton = new JButton();
    private JButton clearButton = new JButton();
    private JButton uploadAllButton = new JButton();

    private UploadListPanel uploadListPanel;
    /**
     * Rows are kept in the order they were added. The view is rebuilt from this list on clear, so
     * a row that is missing here disappears from the view at the next clear.
     */
    private ArrayList<UploadPanel> uploadPanels = new ArrayList<UploadPanel>();

    /**
     * Swing components must be built on the event dispatch thread, so init only schedules
     * createGUI there and returns at once.
     */
    public void init() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createGUI();
            }
        });
    }

    private void createGUI() {
        this.setSize(450, 500);
        toolBar.setFloatable(false);
        toolBar.setRollover(true);
        // Icons are loaded from paths relative to the working directory; a missing image gives an
        // empty icon, not an exception.
        addButton.setIcon(new ImageIcon("../pics/file_add.png"));
        addButton.setFocusable(false);
        addButton.setHorizontalTextPosition(SwingConstants.CENTER);
        addButton.setVerticalTextPosition(SwingConstants.BOTTOM);

        toolBar.add(addButton);
        addButton.addActionListener(this);

        addDirButton.setIcon(new ImageIcon("../pics/folder_add.png"));
        addDirButton.setFocusable(false);
        addDirButton.setHorizontalTextPosition(SwingConstants.CENTER);
        addDirButton.setVerticalTextPosition(SwingConstants.BOTTOM);

        toolBar.add(addDirButton);
        addDirButton.addActionListener(this);

        uploadAllButton.setIcon(new ImageIcon("../pics/foo.png"));
        uploadAllButton.setFocusable(false);
        uploadAllButton.setHorizontalTextPosition(SwingConstants.CENTER);
        uploadAllButton.setVerticalTextPosition(SwingConstants.BOTTOM);

        toolBar.add(uploadAllButton);
        uploadAllButton.addActionListener(this);

        clearButton.setIcon(new ImageIcon("../pics/clear.png"));
        clearButton.setFocusable(false);
        clearButton.setHorizontalTextPosition(SwingConstants.CENTER);
        clearButton.setVerticalTextPosition(SwingConstants.BOTTOM);

        toolBar.add(clearButton);
        clearButton.addActionListener(this);

        uploadListPanel = new UploadListPanel();

        // The row list sits in a scroll pane so that any number of rows fits the fixed 450 by 500
        // area.
        JScrollPane uploadListScrollPane = new JScrollPane(uploadListPanel);
        uploadListScrollPane.setBorder(null);
        uploadListScrollPane.setAutoscrolls(true);


        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Toolbar and list stretch to the full width; vertically the toolbar keeps its preferred
        // height and the list takes the rest.
        layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(toolBar, GroupLayout.DEFAULT_SIZE, 594, Short.MAX_VALUE)
                        .addComponent(uploadListScrollPane, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(toolBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(uploadListScrollPane, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        setVisible(true);
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source.equals(this.addButton)) {
            this.addUploadPanel();

        } else if (source.equals(this.addDirButton)) {
            this.addDirUploadPanel();

        } else if (source.equals(this.clearButton)) {

            // The iterator's remove lets rows be dropped while walking the list. A finished or
            // canceled row is removed; a waiting or running row stays.
            Iterator<UploadPanel> it = this.uploadPanels.iterator();
            while (it.hasNext()) {
                UploadPanel up = it.next();
                if (up.isCanceled() || up.isFinished()) {
                    it.remove();
                }
            }
            // The view is rebuilt from the pruned list and then revalidated, because removing and
            // adding children does not trigger a relayout by itself.
            this.addAllUploadPanels();
            this.uploadListPanel.revalidate();
            this.uploadListPanel.repaint();
        } else if (source.equals(this.uploadAllButton)) {

            Iterator<UploadPanel> it = this.uploadPanels.iterator();
            while (it.hasNext()) {
                UploadPanel up = it.next();
                // Rows that are already running also pass this check, but a SwingWorker's second
                // execute does not run doInBackground again, so no file is sent twice.
                if (!up.isCanceled() && !up.isFinished()) {
                    up.startUpload();
                }
            }
        }
    }

    /**
     * Each chosen file becomes an UploadFile with the same three attributes, which the worker
     * later sends as form fields ahead of the file data.
     */
    private void addUploadPanel() {
        JFileChooser fileChooser = new JFileChooser();

        fileChooser.setMultiSelectionEnabled(true);
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            for (File file : fileChooser.getSelectedFiles()) {
                UploadFile uploadFile = new UploadFile(file);
                uploadFile.addAttribute("foo", "Foo");
                uploadFile.addAttribute("bar", "Bar");
                uploadFile.addAttribute("baz", "Baz");
                try {
                    UploadPanel up = new UploadPanel(uploadFile);
                    this.uploadPanels.add(up);
                    this.uploadListPanel.add(up);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        // Runs whether or not the dialog was approved.
        this.uploadAllButton.setEnabled(true);
        this.clearButton.setEnabled(true);
    }

    /**
     * Adds one row for each entry directly inside the chosen directory. listFiles does not descend
     * into subdirectories, and a subdirectory entry becomes a row like a file.
     */
    private void addDirUploadPanel() {
        JFileChooser dirChooser = new JFileChooser();

        dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        if (dirChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            for (File file : dirChooser.getSelectedFile().listFiles()) {
                UploadFile uploadFile = new UploadFile(file);
                uploadFile.addAttribute("foo", "Foo");
                uploadFile.addAttribute("bar", "Bar");
                uploadFile.addAttribute("baz", "Baz");
                try {
                    UploadPanel up = new UploadPanel(uploadFile);
                    this.uploadPanels.add(up);
                    this.uploadListPanel.add(up);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * removeAll followed by re-adding keeps the view in the list's order and drops any child that
     * is no longer in the list.
     */
    private void addAllUploadPanels() {
        this.uploadListPanel.removeAll();

        Iterator<UploadPanel> it = this.uploadPanels.iterator();
        while (it.hasNext()) {
            this.uploadListPanel.add(it.next());
        }
    }
}
