// Stand-in for the web page that hosts an applet: no browser or appletviewer runs applets any more.
// It gives the applet a code base and parameters, shows it in a window and calls init() then start().
// Usage: java -cp CLASSPATH AppletHost.java APPLET_CLASS CODE_BASE_URL [name=value ...]

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AppletHost {

    public static void main(final String[] args) throws Exception {
        final Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        final URL codeBase = new URL(args[1]);
        final Map<String, String> parameters = new HashMap<String, String>();
        for (int i = 2; i < args.length; i++) {
            int equals = args[i].indexOf('=');
            parameters.put(args[i].substring(0, equals), args[i].substring(equals + 1));
        }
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
        // Shown after what init() left on the event thread, as a page lays out a started applet.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new JFrame(args[0]);
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                // the size that a page's applet tag would give it
                applet.setPreferredSize(new Dimension(450, 500));
                frame.add(applet);
                frame.pack();
                frame.setVisible(true);
            }
        });
    }
}
