/*
 * Tests a voxel applet that sits in a 320x200 Frame and gets one proxy as both its AppletStub and
 * AppletContext. The proxy answers parameters from a map, serves a temporary folder as the
 * document base, records showDocument calls and counts showStatus calls. Apart from the
 * credits-check test, each test fills in the fields init() would fill, then calls the rendering,
 * loading, drawing and mouse methods directly and checks the fields and pixels they leave. JUnit
 * makes a new instance per test, so the applet, frame and maps start fresh each time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// init() stays in its credits check here, so each test begins behind it:
// it sets the fields that init() sets from its parameters, then calls what init() and run() call.
public class voxelTest {
	/**
	 * The folder root is the document base, so relative names such as "map.png" load files that a
	 * test writes here.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * getParameter answers from this map, so a name a test never puts gives null.
	 */
	final Map<String, String> params = new HashMap<>();
	final List<String> documents = new ArrayList<>();
	/**
	 * The proxy throws on the 301st showStatus call, which is the only way the credits-check test
	 * gets out of init().
	 */
	int statusCalls;
	final Frame frame = new Frame();
	final voxel v = new voxel();

	@Before public void setUp() throws Exception {
		URL base = folder.getRoot().toURI().toURL();
		// getAppletContext returns the proxy itself, so context calls reach the same handler as
		// stub calls.
		Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getParameter": return params.get(args[0]);
			case "getDocumentBase": return base;
			case "getAppletContext": return proxy;
			case "showDocument": documents.add(Arrays.toString(args)); return null;
			case "showStatus": if (++statusCalls > 300) throw new IllegalStateException(); return null;
			default: return null;
			}
		});
		v.setStub((AppletStub) host);
		v.setSize(320, 200);
		frame.add(v);
		// Creates the native peers of the frame and applet before any test draws through them.
		frame.addNotify();
	}

	@After public void tearDown() {
		frame.dispose();
	}

	@Test public void initStaysInItsCreditsCheckWithoutParameters() {
		// init() keeps calling showStatus until the proxy throws, so exactly 301 calls are
		// counted.
		assertThrows(IllegalStateException.class, v::init);
		assertEquals(301, statusCalls);
		// init() stopped before it set its frame field.
		assertNull(v.frame);
	}

	@Test public void indexedLandscapeReachesTheImageThroughAnfy() {
		flyOver(false);
	}

	@Test public void trueColourLandscapeReachesTheImageThroughAnfy() {
		flyOver(true);
	}

	// The grid, palette and producer as init() makes them for a 320x200 applet with factor 1
	void flyOver(boolean direct) {
		v.directColor = direct;
		// The fill bounds below come to fillStart 320*50 = 16000, fillEnd 320*(int)133.33 = 42560
		// and fillLength 26560.
		v.mode = 2; v.contrast = 3; v.heightScale = 100; v.rayQuality = 100;
		v.red = 40; v.green = 80; v.blue = 200;
		// With red 40, green 80 and blue 200 this is 0xFF2850C8.
		v.packedColor = 0xFF000000 | v.red << 16 | v.green << 8 | v.blue;
		int w = v.gridWidth = 320, h = v.gridHeight = 200;
		v.horizon = h / 4;
		v.fillStart = w * v.horizon;
		v.fillEnd = w * (int)(h / 1.5);
		v.fillLength = v.fillEnd - v.fillStart;
		v.reds = new byte[128]; v.greens = new byte[128]; v.blues = new byte[128];
		v.buildPalette(new byte[64], new byte[64], new byte[64]);
		// Index 65, past the 64 landscape entries, holds the colour that fills the rows above
		// fillStart.
		v.reds[65] = (byte)v.red; v.greens[65] = (byte)v.green; v.blues[65] = (byte)v.blue;
		v.colorModel = new IndexColorModel(7, 128, v.reds, v.greens, v.blues);
		// The RGB values of the 64 landscape entries, which every true-colour pixel from fillEnd
		// on must match.
		v.paletteColors = IntStream.range(0, 64).map(v.colorModel::getRGB).toArray();
		v.colorGrid = new int[w * h];
		v.indexGrid = new byte[w * h];
		Arrays.fill(v.colorGrid, 0, v.fillStart, v.packedColor);
		Arrays.fill(v.indexGrid, 0, v.fillStart, (byte)65);
		v.fillRowInt = new int[v.fillLength];
		v.fillRowByte = new byte[v.fillLength];
		Arrays.fill(v.fillRowInt, v.packedColor);
		Arrays.fill(v.fillRowByte, (byte)65);
		// 65536 entries is one 256x256 map.
		v.heights = new short[65536]; v.shades = new short[65536];
		v.columnTop = new int[w]; v.columnValue = new int[w];
		v.generateHeights();

		anfy sprite = direct
				? new anfy(w, h, new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF), v.colorGrid, 0, w)
				: new anfy(w, h, v.colorModel, v.indexGrid, 0, w);
		Image image = v.createImage(sprite);
		// The two calls differ in position (3<<20 = 3145728, 1<<20 = 1048576) and angle, so the
		// two frames must differ.
		int[] first = frame(sprite, image, 0, 0, 0f);
		int[] second = frame(sprite, image, 3 << 20, 1 << 20, 1f);
		assertFalse(Arrays.equals(first, second));
	}

	// One frame as run() makes it: render, resend the grid to the image's consumer, draw the image
	int[] frame(anfy sprite, Image image, int x, int y, float angle) {
		if (v.directColor) v.renderDirect(x, y, angle); else v.renderIndexed(x, y, angle);
		// On the first frame no consumer is registered yet, so getConsumer() gives null and
		// startProduction does nothing; drawImage then registers the image's consumer. On later
		// frames newPixels() sends that consumer the re-rendered grid.
		sprite.startProduction(sprite.getConsumer());
		BufferedImage drawn = new BufferedImage(v.gridWidth, v.gridHeight, BufferedImage.TYPE_INT_RGB);
		drawn.getGraphics().drawImage(image, 0, 0, v);
		int[] rgb = drawn.getRGB(0, 0, v.gridWidth, v.gridHeight, null, 0, v.gridWidth);

		for (int i = 0; i < rgb.length; i++) {
			// The mask turns the signed byte into 0..255, so stored index 200 reads as 200 and not
			// -56.
			int index = v.indexGrid[i] & 0xFF, colour = rgb[i];
			if (v.directColor) {
				assertEquals(v.colorGrid[i], rgb[i]);
				if (i < v.fillStart) assertEquals(v.packedColor, v.colorGrid[i]);
				if (i >= v.fillEnd) assertTrue(IntStream.of(v.paletteColors).anyMatch(c -> c == colour));
			} else {
				// Every drawn pixel must be the palette colour of its index, rows above fillStart
				// must be 65 and rows from fillEnd on must be a landscape index.
				assertEquals(v.colorModel.getRGB(index), rgb[i]);
				if (i < v.fillStart) assertEquals(65, index);
				if (i >= v.fillEnd) assertTrue(index < 64);
			}
		}
		return rgb;
	}

	@Test public void heightmapImageGivesTheHeights() throws Exception {
		// Column 64 of every row lies in the white half and column 192 in the black half.
		writeImage("map.png", 256, Color.white, 128);
		params.put("", "map.png");
		v.heights = new short[65536]; v.shades = new short[65536];
		v.generateHeights();

		// One step per map row: 256 rows of 256.
		for (int row = 0; row < 65536; row += 256) {
			assertEquals(0, v.heights[row + 64]);
			assertTrue(v.heights[row + 192] >= 250);
		}
	}

	@Test public void overlayIsDrawnAtItsPlace() throws Exception {
		writeImage("pic.png", 8, Color.red, 8);
		BufferedImage buffer = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
		set("picImage", v.loadImage("pic.png"));
		set("renderGraphics", buffer.getGraphics());
		// The overlay is fully red and 8x8, so it covers x 20..27 and y 30..37, and the pixels
		// just outside stay black.
		v.overlayX = 20; v.overlayY = 30;
		v.drawOverlay();

		assertEquals(0xFFFF0000, buffer.getRGB(20, 30));
		assertEquals(0xFFFF0000, buffer.getRGB(27, 37));
		assertEquals(0xFF000000, buffer.getRGB(19, 30));
		assertEquals(0xFF000000, buffer.getRGB(28, 38));
	}

	// A square image file beside the page, black but for a colour on its left
	void writeImage(String name, int size, Color colour, int width) throws Exception {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, width, size);
		ImageIO.write(image, "png", folder.newFile(name));
	}

	void set(String name, Object value) throws Exception {
		Field field = voxel.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(v, value);
	}

	@Test public void textFromAFileScrollsAndCycles() throws Exception {
		Files.write(folder.newFile("text.txt").toPath(), "one\r\ntwo\n".getBytes());
		// In mode 0 each line-break character becomes a space, so "one\r\ntwo\n" gives "one  two
		// ".
		v.loadText("text.txt", 0);
		assertEquals("one  two ", v.text);
		v.loadText("text.txt", 1);
		// In mode 1 the \r is dropped and the trailing newline adds no empty line; a last line
		// without a newline is still kept.
		assertArrayEquals(new String[] {"one", "two"}, v.lines);
		Files.write(folder.newFile("last.txt").toPath(), "one\nlast".getBytes());
		v.loadText("last.txt", 1);
		assertArrayEquals(new String[] {"one", "last"}, v.lines);

		Graphics g = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB).getGraphics();
		v.smoothfont = new Font("Dialog", Font.PLAIN, 12);
		v.textColour = Color.white; v.shadowColor = Color.black; v.hasShadow = true;
		v.areawidth = 320; v.areaheight = 200; v.fspeed = 3;

		v.tx = 50; v.tx2 = 10;
		v.drawText(g);
		// Each drawText moves tx2 left by fspeed: 10 - 3 = 7.
		assertEquals(7, v.tx2);
		v.tx2 = -48;
		v.drawText(g);
		// Starting from -48, the text has left the area, so tx2 restarts at areawidth.
		assertEquals(320, v.tx2);

		v.lineheight = 20; v.lineoffset = new int[2]; v.scroll = -20;
		v.drawScroll(g);
		// drawScroll moves scroll by fspeed: -20 + 3 = -17; from 239 it wraps back to -lineheight.
		assertEquals(-17, v.scroll);
		v.scroll = 239;
		v.drawScroll(g);
		assertEquals(-20, v.scroll);

		v.fnum = 4; v.fspeed = 1; v.fcenterx = 160; v.fcentery = 100;
		v.smoothfonts = new Font[] {v.smoothfont, v.smoothfont, v.smoothfont, v.smoothfont};
		v.textmode = 2; v.findex = 3;
		v.drawCycle(g);
		assertEquals(0, v.findex);
		assertEquals(1, v.lineIndex);
		v.findex = 3;
		v.drawCycle(g);
		assertEquals(0, v.lineIndex);
		v.textmode = 3; v.findex = 2;
		v.drawCycle(g);
		// In textmode 3, findex moves from 2 to 3 and the line also moves on.
		assertEquals(3, v.findex);
		assertEquals(1, v.lineIndex);
	}

	@Test public void mouseMoveTurnsAndChangesSpeed() {
		v.speedStep = 4096.0F; v.speed = 44000.0F; v.turnSpeed = 0.01F;
		// Moving to (10,10) raises turnSpeed by half, to 0.015, and takes one speedStep off speed;
		// moving back to (5,5) undoes both.
		v.mouseMove(null, 10, 10);
		assertEquals(0.015F, v.turnSpeed, 1e-6);
		assertEquals(44000.0F - 4096.0F, v.speed, 0);
		v.mouseMove(null, 5, 5);
		assertEquals(0.01F, v.turnSpeed, 1e-6);
		assertEquals(44000.0F, v.speed, 0);
	}

	@Test public void clickShowsLwareUnregisteredAndFollowsTheLinkRegistered() throws Exception {
		v.RedirURL = new URL("http://localhost/next.html");
		v.lWare = new Lware(v.getAppletContext(), new Label(""));
		v.lWare.setTitle("");
		v.lWare.hide();
		// hostok is still false, so the click shows lWare and opens no page.
		click();
		assertTrue(v.lWare.isVisible());
		assertEquals(0, documents.size());
		// Old-style handleEvent gets this as WINDOW_DESTROY, which has the same id as
		// WINDOW_CLOSING, so Lware hides.
		v.lWare.dispatchEvent(new WindowEvent(v.lWare, WindowEvent.WINDOW_CLOSING));
		assertFalse(v.lWare.isVisible());
		v.lWare.dispose();

		v.hostok = true;
		click();
		// With useTargetFrame set, the click passes the target read from params along with the
		// URL.
		params.put("", "_blank");
		v.useTargetFrame = true;
		click();
		assertEquals(Arrays.asList("[http://localhost/next.html]", "[http://localhost/next.html, _blank]"), documents);
	}

	// A click always goes back to the starting flight
	void click() {
		// Motion, speed and turnSpeed are set away from the starting flight, so the asserts show
		// that the click reset them.
		v.motion = 3; v.speed = 1; v.turnSpeed = 1;
		v.mouseDown(null, 0, 0);
		assertEquals(0, v.motion);
		assertEquals(44000.0F, v.speed, 0);
		assertEquals(0.01F, v.turnSpeed, 0);
	}
}
