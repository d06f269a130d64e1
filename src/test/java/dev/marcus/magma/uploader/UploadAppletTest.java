package dev.marcus.magma.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pritedex.uploader.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UploadAppletTest {

    private TestSupport.Server server;

    private final UploadApplet applet = new UploadApplet();

    @Before
    public void startApplet() throws Exception {
        // The uploads go to a fixed URL; the proxy settings send them to the test's server.
        server = new TestSupport.Server();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        applet.init();
        SwingUtilities.invokeAndWait(() -> { });
    }

    @After
    public void stop() {
        TestSupport.closeDialogs();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /** Clicks a toolbar button: 0 add files, 1 add a folder, 2 upload all, 3 clear. */
    private void click(int index) {
        SwingUtilities.invokeLater(
                () -> ((JButton) TestSupport.findAll(applet, JToolBar.class).get(0).getComponent(index)).doClick());
    }

    private List<UploadPanel> rows() {
        return TestSupport.findAll(applet, UploadPanel.class);
    }

    @Test
    public void addedFilesAndFolderUploadWithTheirPartsAndClearRemovesThem() throws Exception {
        File file = File.createTempFile("one", ".txt");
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
        TestSupport.waitUntil(() -> rows().size() == 2);
        click(2);
        TestSupport.waitUntil(() -> server.requests() == 2 && rows().stream().allMatch(UploadPanel::isFinished));

        for (File sent : new File[] {file, inFolder}) {
            String content = new String(Files.readAllBytes(sent.toPath()), "ISO-8859-1");
            String part = "filename=\"" + sent.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n"
                    + content + "\r\n--";
            assertTrue(server.bodies.stream().anyMatch(body -> body.contains(part)));
        }
        for (String body : server.bodies) {
            for (String field : new String[] {"foo\"\r\n\r\nFoo", "bar\"\r\n\r\nBar", "baz\"\r\n\r\nBaz"}) {
                assertTrue(body.contains("Content-Disposition: form-data; name=\"" + field + "\r\n"));
            }
        }
        assertEquals("http://uploads.example/test/upload/foo.php", server.uris.get(0));

        click(3);
        TestSupport.waitUntil(() -> rows().isEmpty());
    }
}
