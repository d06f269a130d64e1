/*
 * Runs the UploadApplet end to end against a TestSupport.Server on a free localhost port. Each
 * test starts the applet through a hand-made AppletStub whose code base points at that server and
 * whose parameters give appletid, respURL and jsessionid. The test clicks buttons found by their
 * translated tooltips, answers the file chooser and option dialogs the clicks open, and then
 * checks what the server recorded: request URI, cookie and multipart body. After each test,
 * leftover dialogs are closed so that a modal one cannot block the next test.
 */
package de.pritedex.uploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pritedex.uploader.gui.UploadListPanel;
import de.pritedex.uploader.gui.UploadPanel;
import de.pritedex.uploader.util.Translation;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UploadAppletTest {

	private TestSupport.Server server;

	private UploadApplet applet;

	@Before
	public void startApplet() throws Exception {
		server = new TestSupport.Server();
		// The server bound port 0, so getPort gives the port it actually got, and requests made
		// against this code base reach it.
		final URL codeBase = new URL("http://localhost:" + server.getPort() + "/uploader/");
		final Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("appletid", "42");
		parameters.put("respURL", "/uploader");
		parameters.put("jsessionid", "SID1");
		applet = new UploadApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return codeBase;
			}

			public URL getCodeBase() {
				return codeBase;
			}

			public String getParameter(String name) {
				return parameters.get(name);
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		applet.init();
		applet.start();
		// An empty invokeAndWait returns only after what init and start queued on the event thread
		// has run, so the components exist before a test searches for them.
		SwingUtilities.invokeAndWait(() -> { });
	}

	@After
	public void stop() {
		TestSupport.closeDialogs();
		server.stop();
	}

	private static String message(String key) {
		return Translation.getInstance().getMessage(key);
	}

	private void click(String toolTipKey) {
		// Posted with invokeLater, not invokeAndWait, because the click may open a modal dialog
		// that does not return until the test answers it.
		SwingUtilities.invokeLater(() -> TestSupport.button(applet, toolTipKey).doClick());
	}

	@Test
	public void initShowsWiredButtonsAndAnEmptyList() {
		for (String key : new String[] {"toolTipAdd", "toolTipClear", "toolTipHelp"}) {
			assertTrue(Arrays.asList(TestSupport.button(applet, key).getActionListeners()).contains(applet));
		}
		JScrollPane scrollPane = TestSupport.findAll(applet, JScrollPane.class).get(0);
		assertEquals(1, TestSupport.findAll(scrollPane, UploadListPanel.class).size());
		// With no rows listed, the applet already reports finished.
		assertTrue(applet.isFinished());
	}

	@Test
	public void addedFileUploadsAtOnceAndClearRemovesIt() throws Exception {
		File file = File.createTempFile("upload", ".bin");
		file.deleteOnExit();
		// The cast cycles through every byte value, e.g. i = 255 gives -1 and 256 gives 0, so the
		// check below covers all 256 values.
		byte[] bytes = new byte[3000];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		Files.write(file.toPath(), bytes);

		click("toolTipAdd");
		TestSupport.choose(file);
		TestSupport.waitUntil(() -> !TestSupport.findAll(applet, UploadPanel.class).isEmpty() && applet.isFinished());

		assertEquals("/uploader/upload/", server.uris.get(0));
		// The cookie carries the jsessionid parameter, SID1.
		assertEquals("JSESSIONID=SID1", server.cookies.get(0));
		String body = server.bodies.get(0);
		assertTrue(body.contains("name=\"appletid\"\r\n\r\n42\r\n"));
		assertTrue(body.contains("name=\"filesize\"\r\n\r\n2\r\n"));
		String fileHeader = "filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
		int start = body.indexOf(fileHeader) + fileHeader.length();
		// The server kept the body as ISO-8859-1, one char per byte, so getBytes with that charset
		// gives back the exact bytes sent.
		assertArrayEquals(bytes, body.substring(start, start + bytes.length).getBytes("ISO-8859-1"));
		// Nothing may follow the data except CRLF and the closing boundary, which is digits
		// between "--" and "--".
		assertTrue(body.substring(start + bytes.length).matches("\r\n--\\d+--\r\n"));

		click("toolTipClear");
		TestSupport.waitUntil(() -> TestSupport.findAll(applet, UploadPanel.class).isEmpty());
	}

	@Test
	public void helpShowsTheBundleText() throws Exception {
		click("toolTipHelp");
		assertEquals(message("helpDialogMessage"), TestSupport.answerDialog(0));
	}

	@Test
	public void directoriesAndCanceledChoicesAreReportedAndNotUploaded() throws Exception {
		click("toolTipAdd");
		// The temp directory is a folder, so the applet must refuse it with the
		// directoriesForbidden message.
		TestSupport.choose(new File(System.getProperty("java.io.tmpdir")));
		assertEquals(message("directoriesForbidden"), TestSupport.answerDialog(0));

		click("toolTipAdd");
		JFileChooser chooser = TestSupport.waitForDialog(JFileChooser.class);
		SwingUtilities.invokeLater(() -> chooser.cancelSelection());
		assertEquals(message("actionCanceledDialog"), TestSupport.answerDialog(0));
		assertTrue(TestSupport.findAll(applet, UploadPanel.class).isEmpty());
		// Neither choice may have reached the server.
		assertEquals(0, server.requests());
	}
}
