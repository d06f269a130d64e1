package de.pritedex.uploader;

import static org.junit.Assert.fail;

import de.pritedex.uploader.util.Translation;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

/**
 * Test helpers: an HTTP server on localhost that records each request and answers a set status,
 * and ways to find and answer the modal dialogs that the applets open.
 */
public class TestSupport {

	public static class Server {

		public final List<String> bodies = new ArrayList<String>();

		public final List<String> cookies = new ArrayList<String>();

		public final List<String> uris = new ArrayList<String>();

		public volatile int status = 200;

		/** When set, answers wait until it is counted down. */
		public volatile CountDownLatch hold;

		private final HttpServer server;

		public Server() throws IOException {
			server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			server.createContext("/", exchange -> {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int read; (read = in.read(buffer)) != -1;) {
					body.write(buffer, 0, read);
				}
				synchronized (Server.this) {
					bodies.add(body.toString("ISO-8859-1"));
					cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
					uris.add(exchange.getRequestURI().toString());
				}
				try {
					if (hold != null) {
						hold.await();
					}
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				exchange.sendResponseHeaders(status, -1);
				exchange.close();
			});
			server.start();
		}

		public int getPort() {
			return server.getAddress().getPort();
		}

		public synchronized int requests() {
			return bodies.size();
		}

		public void stop() {
			server.stop(0);
		}
	}

	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
		// let the event thread finish what it was doing
		try {
			SwingUtilities.invokeAndWait(() -> { });
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static <T> List<T> findAll(Component component, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(component)) {
			found.add(type.cast(component));
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				found.addAll(findAll(child, type));
			}
		}
		return found;
	}

	/** The button in component whose tooltip is the bundle's text for toolTipKey. */
	public static JButton button(Component component, String toolTipKey) {
		for (JButton button : findAll(component, JButton.class)) {
			if (Translation.getInstance().getMessage(toolTipKey).equals(button.getToolTipText())) {
				return button;
			}
		}
		throw new AssertionError("no button for " + toolTipKey);
	}

	/** Waits for a shown modal dialog holding a component of type and returns that component. */
	public static <T> T waitForDialog(Class<T> type) throws InterruptedException {
		final List<T> found = new ArrayList<T>();
		waitUntil(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					found.addAll(findAll(window, type));
				}
			}
			return !found.isEmpty();
		});
		return found.get(0);
	}

	/** Answers the shown option dialog with value and returns its message. */
	public static Object answerDialog(Object value) throws InterruptedException {
		final JOptionPane pane = waitForDialog(JOptionPane.class);
		SwingUtilities.invokeLater(() -> pane.setValue(value));
		waitUntil(() -> !pane.isShowing());
		return pane.getMessage();
	}

	/** Picks files in the shown file chooser and approves them. */
	public static void choose(File... files) throws InterruptedException {
		final JFileChooser chooser = waitForDialog(JFileChooser.class);
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFiles(files);
			chooser.approveSelection();
		});
		waitUntil(() -> !chooser.isShowing());
	}

	/** Whether this process holds file open, from its descriptors in /proc. */
	public static boolean isOpen(File file) throws IOException {
		final Path path = file.toPath().toRealPath();
		try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
			return descriptors.anyMatch(descriptor -> {
				try {
					return Files.readSymbolicLink(descriptor).equals(path);
				} catch (IOException e) {
					return false; // closed meanwhile
				}
			});
		}
	}

	/** Closes every dialog left open, so that no test blocks the run. */
	public static void closeDialogs() {
		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog) {
				window.dispose();
			}
		}
	}
}
