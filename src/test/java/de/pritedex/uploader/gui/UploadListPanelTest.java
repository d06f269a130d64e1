/*
 * Checks which rows UploadListPanel.removeFinishedAndCanceled drops. Four UploadPanel rows upload
 * through a cached executor to a TestSupport.Server: one finished with 200, two failed with 403
 * and 404, and one canceled while the server holds its request open. Changing status or hold
 * before a row is added sets the answer that row's upload gets. Only the failed rows must remain.
 */
package de.pritedex.uploader.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.pritedex.uploader.TestSupport;
import de.pritedex.uploader.util.Translation;
import de.pritedex.uploader.util.UploadFile;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UploadListPanelTest {

	private TestSupport.Server server;

	/**
	 * Runs the rows' uploads; shutdownNow after each test interrupts any left running.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();

	private final UploadListPanel list = new UploadListPanel();

	@Before
	public void startServer() throws Exception {
		server = new TestSupport.Server();
	}

	@After
	public void stop() {
		TestSupport.closeDialogs();
		// A held request would keep a server thread waiting, so it is released before the server
		// stops.
		if (server.hold != null) {
			server.hold.countDown();
		}
		server.stop();
		executor.shutdownNow();
	}

	/** Creates and lists a row on the event thread, as the applet does. */
	private UploadPanel addRow() throws Exception {
		File file = File.createTempFile("upload", ".txt");
		file.deleteOnExit();
		// The lambda cannot assign a local, so the row comes back through this one-element array.
		final UploadPanel[] row = new UploadPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				row[0] = new UploadPanel(new UploadFile(file), "http://localhost:" + server.getPort() + "/uploader",
						executor, "SID");
				list.addUploadPanel(row[0]);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		return row[0];
	}

	@Test
	public void clearDropsFinishedAndCanceledRowsAndKeepsFailedOnes() throws Exception {
		UploadPanel finished = addRow();
		TestSupport.waitUntil(() -> finished.isFinished());
		assertFalse(list.isInProgress());

		server.status = 403;
		UploadPanel failed = addRow();
		// A 403 answer must show invalidAppletError and leave the row neither finished nor
		// canceled.
		assertEquals(Translation.getInstance().getMessage("invalidAppletError"), TestSupport.answerDialog(0));
		assertFalse(failed.isFinished() || failed.isCanceled());
		server.status = 404;
		UploadPanel notFound = addRow();
		assertEquals(Translation.getInstance().getMessage("ServletUploadError"), TestSupport.answerDialog(0));

		server.hold = new CountDownLatch(1);
		UploadPanel canceled = addRow();
		// Three requests came earlier, so the fourth is this row's, now held by the server and
		// still in flight.
		TestSupport.waitUntil(() -> server.requests() == 4);
		SwingUtilities.invokeLater(() -> TestSupport.button(canceled, "toolTipCancel").doClick());
		assertEquals(Translation.getInstance().getMessage("cancelUploadDialog"),
				TestSupport.answerDialog(JOptionPane.YES_OPTION));
		TestSupport.waitUntil(() -> canceled.isCanceled());
		server.hold.countDown();

		// Unlike with only the finished row listed, the list now counts as in progress.
		assertTrue(list.isInProgress());
		SwingUtilities.invokeAndWait(() -> list.removeFinishedAndCanceled());
		// The failed rows remain, in the reverse of the order they were added.
		assertArrayEquals(new Object[] {notFound, failed}, list.getComponents());
	}
}
