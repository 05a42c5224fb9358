// Stand-in for the browser's Java plug-in that hosts the applet: it reads the page's <applet> and <param> tags,
// loads the applet class from the codebase, shows it in a Frame above a status line, then calls init() and start().
// Closing the window calls stop() and destroy() and exits. After the build: java stubs/AppletViewer.java examples/voxel.html

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("removal")
public class AppletViewer implements AppletStub, AppletContext {
	static final Pattern TAG = Pattern.compile("<(applet|param)\\s([^>]*)>", Pattern.CASE_INSENSITIVE);
	static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^\\s>]+))");

	final Map<String, String> params = new HashMap<>();
	final Label status = new Label();
	URL page, codeBase;

	public static void main(String[] args) throws Exception {
		AppletViewer viewer = new AppletViewer();
		Map<String, String> tag = new HashMap<>();
		viewer.page = Path.of(args[0]).toAbsolutePath().toUri().toURL();

		Matcher tags = TAG.matcher(Files.readString(Path.of(args[0])));
		while (tags.find()) {
			Map<String, String> attributes = new HashMap<>();
			Matcher a = ATTRIBUTE.matcher(tags.group(2));
			while (a.find()) attributes.put(a.group(1).toLowerCase(), a.group(2) != null ? a.group(2) : a.group(3));

			if (tags.group(1).equalsIgnoreCase("applet")) tag = attributes;
			else viewer.params.put(attributes.get("name").toLowerCase(), attributes.get("value"));
		}

		viewer.codeBase = new URL(viewer.page, tag.getOrDefault("codebase", ".").replaceAll("/?$", "/"));
		String name = tag.get("code").replaceAll("\\.class$", "");
		Applet applet = (Applet) new URLClassLoader(new URL[] {viewer.codeBase}).loadClass(name)
				.getDeclaredConstructor().newInstance();
		applet.setStub(viewer);
		applet.setPreferredSize(new Dimension(Integer.parseInt(tag.get("width")), Integer.parseInt(tag.get("height"))));

		Frame frame = new Frame(name);
		frame.add(applet, BorderLayout.CENTER);
		frame.add(viewer.status, BorderLayout.SOUTH);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		frame.pack();
		frame.setVisible(true);

		applet.init();
		applet.start();
	}

	public String getParameter(String name) {
		return params.get(name.toLowerCase());
	}

	public URL getDocumentBase() {
		return page;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void showStatus(String text) {
		status.setText(text);
	}

	// Where a browser would go to the page
	public void showDocument(URL url) {
		System.out.println(url);
	}

	public void showDocument(URL url, String target) {
		System.out.println(url + " " + target);
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public boolean isActive() {
		return true;
	}

	/**
	 * This stub ignores the requested size; a browser plug-in resizes the applet.
	 */
	public void appletResize(int width, int height) { }

	/**
	 * Always null here; a real AppletContext returns a playable clip for the URL.
	 */
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	/**
	 * Always null and no applets are listed, even the one this viewer hosts; a browser lists the
	 * applets on the page.
	 */
	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.emptyEnumeration();
	}

	/**
	 * The stream is dropped, so getStream always gives null; a real AppletContext keeps it under
	 * the key.
	 */
	public void setStream(String key, InputStream stream) { }

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
