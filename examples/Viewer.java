// Example host for the ImPlayer applet: Java 17 has no applet viewer, so this does the host's
// part and no more. Build: mvn -B -q compile dependency:copy-dependencies -DincludeScope=runtime
// Run: java --add-exports java.desktop/sun.awt.image=ALL-UNNAMED
//   -cp "target/classes:target/dependency/*" examples/Viewer.java examples/sample.imp 320 240
package examples;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import com.melrolin.ImPlayer;

/**
 * Hosts one ImPlayer as both its AppletStub and its AppletContext, so every call the applet makes
 * on its stub or context lands in this frame.
 */
public class Viewer extends Frame implements AppletStub, AppletContext
{
	public final ImPlayer player = new ImPlayer();
	final URL base;
	final String file;

	public Viewer(String path, int width, int height) throws Exception
	{
		super("ImPlayer");
		File movie = new File(path).getAbsoluteFile();
		// The movie's folder, as a URL, serves as both document base and code base. For
		// examples/sample.imp the base is the absolute examples/ folder and FILE is sample.imp.
		base = movie.getParentFile().toURI().toURL();
		file = movie.getName();
		// Applet's getParameter and getDocumentBase go through the stub, so the stub is set before
		// init.
		player.setStub(this);
		add(player);
		player.setBounds(0, 0, width, height);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				player.stop();
				System.exit(0);
			}
		});
		// Follows the applet life cycle: init runs before the frame is packed and shown, and start
		// only once the frame is visible.
		player.init();
		pack();
		setVisible(true);
		player.start();
	}

	public static void main(String[] args) throws Exception
	{
		// The arguments are the movie path, then width and height in pixels.
		new Viewer(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]));
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return base; }
	public URL getCodeBase() { return base; }
	/**
	 * Only the exact name FILE has a value; every other parameter is null.
	 */
	public String getParameter(String name) { return "FILE".equals(name) ? file : null; }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { player.setSize(width, height); }

	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton((Applet) player)); }
	public void showDocument(URL url) { showDocument(url, "_self"); }
	/**
	 * Prints instead of opening a browser, so tests can read the URL and target from standard
	 * output.
	 */
	public void showDocument(URL url, String target) { System.out.println("showDocument " + url + " " + target); }
	public void showStatus(String status) {}
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return null; }
}
