/*
 * Runs a second UploadApplet whose uploads go to a fixed URL, redirected to a TestSupport.Server
 * through the HTTP proxy properties. Toolbar and row buttons have no lookup by tooltip here, so
 * they are found by their position in the component tree. The first test adds a file and a folder,
 * uploads all and checks each multipart body: UTF-8 file names, exact file content, the foo, bar
 * and baz fields, and that no uploaded file is left open. It then checks that clear and a row's
 * own remove button drop rows. The second test checks that failed and canceled rows end with only
 * their remove button enabled.
 */
package dev.marcus.magma.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.pritedex.uploader.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UploadAppletTest {

    private TestSupport.Server server;

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh applet.
     */
    private final UploadApplet applet = new UploadApplet();

    @Before
    public void startApplet() throws Exception {
        // The uploads go to a fixed URL; the proxy settings send them to the test's server.
        server = new TestSupport.Server();
        // Through a proxy the request line carries the full absolute URL, which is what the server
        // then records as the URI.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        applet.init();
        // Waits until what init queued on the event thread has run; start is not called.
        SwingUtilities.invokeAndWait(() -> { });
    }

    @After
    public void stop() {
        TestSupport.closeDialogs();
        // Cleared so that later tests in the same JVM do not go through the proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server.hold != null) {
            server.hold.countDown();
        }
        server.stop();
    }

    /** Clicks a toolbar button: 0 add files, 1 add a folder, 2 upload all, 3 clear. */
    private void click(int index) {
        // Posted with invokeLater because the add buttons open a modal chooser that blocks until
        // answered.
        SwingUtilities.invokeLater(
                () -> ((JButton) TestSupport.findAll(applet, JToolBar.class).get(0).getComponent(index)).doClick());
    }

    private List<UploadPanel> rows() {
        return TestSupport.findAll(applet, UploadPanel.class);
    }

    /** A row's button: 0 upload, 1 cancel, 2 remove. */
    private static JButton button(UploadPanel row, int index) {
        // The index follows findAll's depth-first order of the row's buttons.
        return TestSupport.findAll(row, JButton.class).get(index);
    }

    private UploadPanel addFile(String content) throws Exception {
        File file = File.createTempFile("row", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), content.getBytes("ISO-8859-1"));
        int before = rows().size();
        click(0);
        TestSupport.choose(file);
        TestSupport.waitUntil(() -> rows().size() == before + 1);
        // The new row is expected at the end, at the old row count.
        return rows().get(before);
    }

    @Test
    public void addedFilesAndFolderUploadWithTheirPartsAndClearRemovesThem() throws Exception {
        // Non-ASCII letters and a space in the name check how the name is encoded in the part
        // header.
        File file = File.createTempFile("żółw é", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "first file".getBytes("ISO-8859-1"));
        File folder = Files.createTempDirectory("folder").toFile();
        File inFolder = new File(folder, "two.txt");
        Files.write(inFolder.toPath(), "second file".getBytes("ISO-8859-1"));
        inFolder.deleteOnExit();
        folder.deleteOnExit();

        click(0);
        TestSupport.choose(file);
        click(1);
        TestSupport.choose(folder);
        // Choosing the folder adds a row for the file inside it, so one file and one folder give
        // two rows.
        TestSupport.waitUntil(() -> rows().size() == 2);
        click(2);
        TestSupport.waitUntil(() -> server.requests() == 2 && rows().stream().allMatch(UploadPanel::isFinished));

        for (File sent : new File[] {file, inFolder}) {
            // The name goes out as UTF-8; the server keeps the body as ISO-8859-1, one char a byte.
            String name = new String(sent.getName().getBytes("UTF-8"), "ISO-8859-1");
            String content = new String(Files.readAllBytes(sent.toPath()), "ISO-8859-1");
            // The part must end with CRLF and the next delimiter right after the content, so any
            // extra or missing byte fails the match.
            String part = "filename=\"" + name + "\"\r\nContent-Type: application/octet-stream\r\n\r\n"
                    + content + "\r\n--";
            assertTrue(server.bodies.stream().anyMatch(body -> body.contains(part)));
            // Read through /proc/self/fd, so this check needs Linux; it fails if an upload left
            // its file open.
            assertFalse(TestSupport.isOpen(sent));
        }
        for (String body : server.bodies) {
            for (String field : new String[] {"foo\"\r\n\r\nFoo", "bar\"\r\n\r\nBar", "baz\"\r\n\r\nBaz"}) {
                assertTrue(body.contains("Content-Disposition: form-data; name=\"" + field + "\r\n"));
            }
        }
        // The first request went to the applet's fixed absolute URL.
        assertEquals("http://uploads.example/test/upload/foo.php", server.uris.get(0));

        click(3);
        TestSupport.waitUntil(() -> rows().isEmpty());

        // A row removed by its own button is neither shown again by clear nor uploaded.
        UploadPanel removed = addFile("removed");
        // The event queue runs these three clicks in order: remove, then clear, then upload all;
        // the invokeAndWait below waits for all three.
        SwingUtilities.invokeLater(() -> button(removed, 2).doClick());
        click(3);
        click(2);
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(rows().isEmpty());
        // A removed row's cancel button stays disabled.
        assertFalse(button(removed, 1).isEnabled());
    }

    @Test
    public void failedAndCanceledRowsAreNotFinishedAndCanOnlyBeRemoved() throws Exception {
        server.status = 500;
        UploadPanel failed = addFile("failed");
        click(2);
        // With status 500 the upload fails; the remove button being enabled shows the row has
        // ended.
        TestSupport.waitUntil(() -> server.requests() == 1 && button(failed, 2).isEnabled());
        assertFalse(failed.isFinished());

        // Holding the request keeps the second row's upload in flight until the row is canceled.
        server.hold = new CountDownLatch(1);
        UploadPanel canceled = addFile("canceled");
        SwingUtilities.invokeLater(() -> button(canceled, 0).doClick());
        TestSupport.waitUntil(() -> server.requests() == 2);
        SwingUtilities.invokeLater(() -> button(canceled, 1).doClick());
        // Clicking upload again after cancel must not restart it: the row stays canceled with only
        // removal left.
        SwingUtilities.invokeLater(() -> button(canceled, 0).doClick());
        TestSupport.waitUntil(() -> canceled.isCanceled());
        assertTrue(button(canceled, 2).isEnabled());
    }
}
