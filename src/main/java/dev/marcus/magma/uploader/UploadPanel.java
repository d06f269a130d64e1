/*
 * One row of the upload list: file name, progress bar and upload, cancel and clear buttons, tied
 * to its own worker for one file. The worker's progress and state events arrive on the event
 * thread. They drive the bar and set the finished or canceled flags that the applet reads to
 * decide which rows to start or clear. The buttons move through three states set by enableButtons:
 * ready (upload and clear), running (cancel only) and ended (clear only). Because a worker runs
 * only once, a row that was canceled or failed never uploads again.
 */
package dev.marcus.magma.uploader;

import de.pritedex.uploader.util.UploadFile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;

public class UploadPanel extends JPanel implements ActionListener {

    /**
     * Created in the constructor for this row's file; there is one worker per row and it is never
     * replaced.
     */
    private Uploader uploader;

    private UploadFile file;

    private JButton cancelButton = new JButton(new ImageIcon("../pics/stop.png"));
    private JButton clearButton = new JButton(new ImageIcon("../pics/remove.png"));
    private JButton uploadButton = new JButton(new ImageIcon("../pics/upload.png"));
    private JLabel fileNameLabel = null;
    private JProgressBar uploadProgressBar;
    private JSeparator separator = new JSeparator();

    /**
     * Read by the applet. canceled is set on user cancel, on a failed upload and on row removal;
     * finished is set only on a normal end.
     */
    private boolean canceled = false;
    private boolean finished = false;

    /**
     * Opening the worker's connection can throw IOException. It is passed on, so the caller skips
     * this file.
     */
    public UploadPanel(UploadFile file) throws IOException {
        this.uploadProgressBar = new JProgressBar(0, 100);

        this.uploader = new Uploader("http://uploads.example/test/upload/foo.php", file);
        this.file = file;

        // createGUI is queued for the event thread instead of running here. Until it runs, the row
        // has no label or layout, so the bar and buttons are placed only once the queue reaches
        // it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createGUI();
            }
        });

        // Registered before the worker can be started, so no progress or state event is missed.
        this.uploader.addPropertyChangeListener(new PropertyChangeListener() {

            //add callback for ProgressBar, to change the progress
            public void propertyChange(PropertyChangeEvent event) {
                // Progress values arrive as an Integer from the worker's setProgress in 0..100,
                // the same range as the bar set above.
                if (event.getPropertyName().equals("progress")){
                    int progress = (Integer)event.getNewValue();
                    uploadProgressBar.setValue(progress);
                } else if(event.getPropertyName().equals("state")){
                    // The state value is a SwingWorker.StateValue and only DONE matters here,
                    // split by whether the worker was cancelled. On the cancel path,
                    // actionPerformed has already set the flag and the buttons.
                    if(event.getNewValue().toString().equals("DONE") && UploadPanel.this.uploader.isCancelled()){
                        uploadProgressBar.setString("Canceled!");
                    } else if(event.getNewValue().toString().equals("DONE") && !UploadPanel.this.uploader.isCancelled()){
                        // The finished flag lets the applet's clear and upload-all actions tell
                        // this row apart. get() rethrows what made the upload fail, so only an
                        // upload that ended normally counts as finished.
                        try {
                            UploadPanel.this.uploader.get();
                            UploadPanel.this.finished = true;
                            uploadProgressBar.setString("Finished!");
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A worker runs only once, so a failed row, like a canceled one, is
                            // skipped by upload-all and dropped by clear.
                            UploadPanel.this.canceled = true;
                            uploadProgressBar.setString("Failed!");
                        }
                        // Success and failure both end with only clear enabled.
                        UploadPanel.this.enableButtons(false, false, true);
                    }
                }
            }
        });
    }

    private void createGUI() {
        this.fileNameLabel = new JLabel(this.file.getFile().getName());
        // The painted string shows the percent until the Finished, Failed or Canceled text
        // replaces it.
        this.uploadProgressBar.setStringPainted(true);

        this.uploadButton.setBorder(BorderFactory.createEmptyBorder());
        this.uploadButton.setContentAreaFilled(false);
        this.uploadButton.addActionListener(this);

        this.cancelButton.setBorder(BorderFactory.createEmptyBorder());
        this.cancelButton.setContentAreaFilled(false);
        this.cancelButton.addActionListener(this);

        this.clearButton.setBorder(BorderFactory.createEmptyBorder());
        this.clearButton.setContentAreaFilled(false);
        this.clearButton.addActionListener(this);

        // Starting state: upload and clear are on; cancel stays off until a transfer starts.
        this.enableButtons(true, false, true);

        GroupLayout groupLayout = new GroupLayout(this);
        this.setLayout(groupLayout);

        // The bar stretches with the row while the three buttons keep their size to its right; the
        // name label sits above and the separator below.
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(this.separator, GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
                        .addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
                            .addComponent(this.uploadProgressBar, GroupLayout.DEFAULT_SIZE, 304, Short.MAX_VALUE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(uploadButton)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(cancelButton)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(clearButton))
                        .addComponent(fileNameLabel))
                    .addContainerGap())
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(fileNameLabel)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(cancelButton)
                        .addComponent(uploadButton)
                        .addComponent(clearButton)
                        .addComponent(uploadProgressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(separator, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap())
        );
    }

    public void actionPerformed(ActionEvent e) {
        if(e.getSource().equals(this.cancelButton)) 	{
            // cancel(true) interrupts the worker, and its read loop stops at the next isCancelled
            // check; canceled marks the row for the applet's clear. A canceled worker cannot run
            // again, so only clear stays enabled.
            this.uploader.cancel(true);
            this.canceled = true;
            this.enableButtons(false, false, true);
        }else if(e.getSource().equals(this.uploadButton)) {
            this.startUpload();
        }else if (e.getSource().equals(this.clearButton)) {
            // Marked canceled so that the applet's list, which its clear rebuilds the view from and
            // upload-all starts rows from, drops the removed row too.
            this.canceled = true;
            ((UploadListPanel) this.getParent()).removeComponent(this);
        }
    }

    /**
     * Arguments are given in the order upload, cancel, clear.
     */
    private void enableButtons(final boolean upload, final boolean cancel, final boolean clear){
        this.uploadButton.setEnabled(upload);
        this.cancelButton.setEnabled(cancel);
        this.clearButton.setEnabled(clear);
    }


    public boolean isCanceled() {
        return this.canceled;
    }

    /**
     * Used by the row's upload button and by the applet's upload-all. It sets the running button
     * state, then execute runs doInBackground on a worker thread.
     */
    public void startUpload() {
        this.enableButtons(false, true, false);
        this.uploader.execute();
    }

    public boolean isFinished() {
        return this.finished;
    }
}
