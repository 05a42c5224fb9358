/*
 * Renders an endless flight over a wrapping 256 by 256 height map inside an applet, with an
 * optional overlay image and scrolling text drawn on top. init reads the parameters, builds the
 * palette and the height and shade maps, and sizes a low-resolution pixel grid (applet size
 * divided by factor). It then wires that grid either to an animated MemoryImageSource or to an
 * anfy source. The run thread renders the grid each frame front to back, moves the camera, pushes
 * the pixels, scales them into an offscreen buffer, adds the overlay and text, and copies the
 * result to the screen. Mouse handlers change the speed and turn fields that the loop reads, and a
 * host key check made in init decides what a click does.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

/**
 * Runs the render loop on its own thread through run, and receives image loading progress through
 * imageUpdate.
 */
public class voxel extends Applet implements Runnable, ImageObserver {
	Thread thread;

	/**
	 * Half of the 90 degree field of view: each depth slice spans from angle minus this to angle
	 * plus this.
	 */
	static final double QUARTER_PI = 0.7853981633974483;
	/**
	 * Working 128-entry palette, only valid during init, which sets them to null at its end;
	 * buildPalette and copyPalette must therefore run before that.
	 */
	byte[] reds, greens, blues;
	int mode, frameCount;
	int factor, gridWidth, gridHeight, drawWidth, drawHeight;
	/**
	 * horizon is the first grid row that is refilled every frame. fillStart and fillEnd are grid
	 * offsets (row times gridWidth) of the band from horizon down to gridHeight / 1.5 that is
	 * reset from the fill row. Rows above horizon keep the sky colour written once in init.
	 */
	int gcTime, horizon, fillStart, fillEnd, fillLength, fillIndex;
	int contrast, heightScale, red, green, blue;
	/**
	 * Both maps are indexed as row * 256 + column and every access masks with 0xFF, so the
	 * landscape tiles seamlessly in both directions.
	 */
	short[] heights, shades;
	/**
	 * Per screen column, reset each frame: the highest grid row filled so far, and the shade of
	 * the previous depth slice (-1 before the first slice).
	 */
	int columnTop[], columnValue[];
	byte[] indexGrid;
	int[] colorGrid;
	/**
	 * The first 64 palette entries as opaque ARGB ints, used by rasterDirect.
	 */
	int[] paletteColors;
	int index, motion;
	int startX, startY;
	MemoryImageSource mImage;
	anfy fallbackSource;
	IndexColorModel colorModel;
	/**
	 * One frame's worth of the refilled band, already holding the sky colour, copied over the grid
	 * at the start of each render.
	 */
	byte[] fillRowByte;
	int[] fillRowInt;
	/**
	 * Camera position in 16.16 fixed point map cells. Only the low 8 bits of the integer part pick
	 * a cell, and 2^32 / 65536 is a multiple of 256, so int overflow still lands on the matching
	 * tile.
	 */
	int x, y;
	/**
	 * speed is in 1/65536 of a cell per frame (44000 is about 0.67 cells), turnSpeed is radians
	 * per frame, and speedStep is the speed change per mouse move event.
	 */
	float angle, speed, speedStep, turnSpeed;
	int packedColor;
	/**
	 * true once the MemoryImageSource animation calls succeed; otherwise frames are pushed through
	 * fallbackSource.
	 */
	boolean directColor, animated = false;
	int pausePeriod, priority;
	long lastTime;
	String nPause;
	String factorParam, contrastParam, modeParam, heightParam, colorParam;
	String redParam, greenParam, blueParam, gcParam, priorityParam;

	// Target Frame
	boolean useTargetFrame;
	Frame   frame;

	// Voxel rendering
	int tx, ty, rayQuality;

	// Smoothscroller
	private int bounceAmplitude;
	int bounce, bounceStep, bottomY, fspeed, areawidth, areaheight, tx2, ty2;
	/**
	 * wave and waver are per-column tables of the sine text position, indexed from wavePos.
	 * waveheight2 is the extra offscreen height used as scratch rows for wave text, and stays 0
	 * when there is no wave.
	 */
	int wave[], waver[], waveamplitude, wavestep, sinfreq, wavePos, waveheight, waveheight2;
	Font smoothfont;
	Font[] smoothfonts;
	String text;
	String[] lines;
	int fheight, maxdescent, lineheight, scroll, lineoffset[];
	int textmode, smallsize, largesize, fnum, findex, lineIndex;
	float fcenterx, fcentery;
	Color textColour, shadowColor;
	boolean hasText, hasShadow;

	// Background image
	private Image picImage;
	int overlayX, overlayY;
	/**
	 * frameReady is written by imageUpdate on an image loading thread and read in polling loops,
	 * hence volatile. frameSync enables waiting for each overlay animation frame.
	 */
	volatile boolean frameSync, frameReady;
	String statusText;

	private Image renderImage;
	private Image offscreenImage;
	private Graphics renderGraphics;

	final String bstr;
	Toolkit toolkit;

	// Redirector and LWare
	URL RedirURL;
	Lware lWare;
	boolean hostok;

	private final void lockStatus() {
		while (true) {
			showStatus(decode(""));
		}
	}

	/**
	 * Starts loading the overlay and, when the animation API is in use, gives it about 300 ms
	 * (three 100 ms sleeps) to report a frame. The result becomes frameSync, so only overlays that
	 * deliver frames make drawOverlay wait per frame.
	 */
	public synchronized boolean waitForFrame() {
		prepareImage(picImage, this);
		if (animated) {
			for (int i = 0; i < 3; i++) {
				notifyAll();
				Thread.yield();
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) { }
			}
			return frameReady;
		}
		return false;
	}

	/**
	 * Must run before start: it creates every array, image and buffer that run and paint use. A
	 * non-numeric numeric parameter makes Integer.valueOf throw out of init.
	 */
	public void init() {
		int ta, tb, tc;
		String s1;
		byte c;
		byte hst[], ishost[];

		// addNotify creates the peer now, so that createImage and getGraphics return usable
		// objects during init.
		setLayout(null); addNotify();

		// Status line text shown while the mouse is over the applet
		statusText = getParameter(decode(""));
		toolkit = getToolkit();

		// If this parameter is missing, or has the wrong value, init never returns and repeats a
		// status message.
		s1 = getParameter(decode(""));
		if (s1 != null) {
			if (!s1.equals(decode(""))) {
				do {
					showStatus(decode(""));
				} while(true);
			} else {
				// A page with no host, such as one loaded from a local file, passes without a key.
				String host = (this.getDocumentBase()).getHost();
				if (host.length() == 0) {
					hostok = true;
				} else {
					s1 = getParameter(decode(""));

					// Keys are joined with '+'. For example, "abc+def" gives ta 2, ends {3, 7} and
					// the keys "abc" and "def".
					if ((s1 != null) && (!s1.equals("")) && (s1.length() > 10)) {
						// Count the keys, separated by '+'
						ta = 1;
						try  {
							for (tb=0;tb<s1.length();tb++) {
								if (s1.charAt(tb) == '+') {
									ta++;
								}
							}
						} catch (StringIndexOutOfBoundsException e) { }

						// End position of each key in the entire string
						int ends[] = new int[ta];
						// A single key ends at the string end. Otherwise each '+' position ends
						// one key, and the last key ends at the string end.
						if (ta == 1) {
							ends[0] = s1.length();
						} else {
							tb = 0;
							try  {
								for (tc=0;tc<s1.length();tc++) {
									if (s1.charAt(tc) == '+')  {
										ends[tb] = tc;
										tb++;
									}
								}
							} catch (StringIndexOutOfBoundsException e) { }
							ends[tb] = s1.length();
						}

						String allkeys[] = new String[ta];

						// Chop out each key
						tc=0;
						for (tb=0;tb<ta;tb++) {
							try {
								allkeys[tb] = s1.substring(tc, ends[tb]);
							} catch(StringIndexOutOfBoundsException e) { }

							// The next key starts one past the separator.
							tc=ends[tb]+1;
						}

						// Check each key in loop
						for (tb=0;tb<ta;tb++) {

							// The host part of the key, followed by an 8 digit checksum
							int keyLength = allkeys[tb].length() - 8;

							// hst receives the host part of the key and ishost receives the 8
							// trailing check characters, using the deprecated byte-copying
							// getBytes.
							hst = new byte[keyLength];
							ishost = new byte[8];
							allkeys[tb].getBytes(0, keyLength, hst, 0);
							allkeys[tb].getBytes(keyLength, keyLength + 8, ishost, 0);

							// Rotate letters and digits back, swap '-' and '.'
							int shift = keyLength % 7;
							int step = keyLength % 3;
							// shift starts at keyLength % 7 and grows by keyLength % 3 after each
							// character, restarting at 1 once it passes 7. For example, keyLength
							// 10 gives shifts 3,4,5,6,7,1,2,3,4,5, and keyLength 12 gives a
							// constant 5.
							for (tc=0;tc<keyLength;tc++) {
								c=hst[tc];
								if ((c >= 48) && (c <= 57)) {
									hst[tc] = shiftChar(c, shift, 48, 57);
								} else if ((c >= 65) && (c <= 90)) {
									hst[tc] = shiftChar(c, shift, 65, 90);
								} else if ((c >= 97) && (c <= 122)) {
									hst[tc] = shiftChar(c, shift, 97, 122);
								} else if (c == 45) {
									hst[tc] = 46;
								} else if (c == 46) {
									hst[tc] = 45;
								}

								if ((shift += step) > 7) shift=1;
							}

							// Checksum: sums of the bytes at even and odd positions
							String sr,sr2;
							int sumEven = 0;
							int sumOdd = 0;
							// The eight check characters are lowered by fixed offsets, four and
							// four, before being compared as text with the two digit strings built
							// below.
							for (tc=0;tc<4;tc++)	ishost[tc] -= 52;
							for (tc=4;tc<8;tc++)	ishost[tc] -= 55;
							for (tc=0;tc<keyLength;tc+=2)	sumEven += hst[tc];
							for (tc=1;tc<keyLength;tc+=2)	sumOdd += hst[tc];

							// Each sum becomes a decimal string, zero-padded to four digits (812
							// becomes "0812"), and the two are joined into the eight expected
							// characters.
							sr  = String.valueOf(sumEven);
							sr2 = String.valueOf(sumOdd);

							while (sr.length() < 4)  sr = "0"+sr;
							while (sr2.length() < 4) sr2 = "0"+sr2;

							byte[] ca = new byte[8];
							sr.getBytes(0,4,ca,0);
							sr2.getBytes(0,4,ca,4);

							// A key passes when both its checksum and its decoded host match the
							// page's host, compared ignoring case. One passing key among several
							// is enough.
							if ( (new String(ca,0).equals(new String(ishost,0)))
							      && (host.equalsIgnoreCase(new String(hst,0)))) {
								hostok = true;
							}
						}
					}
				}
			}
		} else {
			do {
				showStatus(decode(""));
			} while(true);
		}

		// The click target is resolved against the page URL. A malformed value leaves RedirURL
		// null, so a click only resets the flight.
		s1 = getParameter(decode(""));
		if ((s1 != null) && (!s1.equalsIgnoreCase(""))) {
			try {
				RedirURL = new URL(this.getDocumentBase(),s1);
			} catch(MalformedURLException e) { RedirURL = null; }
		}

		if (decode("").equalsIgnoreCase(getParameter(decode("")))) {
			useTargetFrame = true;
 		}

		// Walks up the container chain to the enclosing Frame, whose cursor shows a wait cursor
		// until run switches it.
		Container container = getParent();
		while (!(container instanceof Frame)) container = container.getParent();
		frame = (Frame) container;
		frame.setCursor(Frame.WAIT_CURSOR);

		// Background image
		s1 = getParameter(decode(""));
		if ((s1 != null) && (!s1.equalsIgnoreCase(""))) {
			picImage = loadImage(s1);

			// The overlay offsets default to 0 only when an overlay image loaded.
			if (picImage != null) {
				s1 = getParameter(decode(""));
				if (s1 == null) s1 = "0";
				overlayX = Integer.valueOf(s1).intValue();

				s1 = getParameter(decode(""));
				if (s1 == null) s1 = "0";
				overlayY = Integer.valueOf(s1).intValue();
			}
		}

		// Pause between frames
		nPause = getParameter(decode(""));
		if (nPause == null) nPause = "0";
		// Extra milliseconds slept after every frame in throttle.
		pausePeriod = Integer.valueOf(nPause).intValue();

		factorParam = getParameter(decode(""));
		if (factorParam == null) factorParam = "0";
		contrastParam = getParameter(decode(""));
		if (contrastParam == null) contrastParam = "0";
		modeParam = getParameter(decode(""));
		if (modeParam == null) modeParam = "0";
		heightParam = getParameter(decode(""));
		if (heightParam == null) heightParam = decode("");

		colorParam = getParameter(decode(""));
		// The pixel format is chosen once here and selects which grid, fill row, image source and
		// render method are used from then on.
		if (decode("").equalsIgnoreCase(colorParam)) {
			directColor = true;
		} else {
			directColor = false;
		}

		redParam = getParameter(decode(""));
		if (redParam == null) redParam = "0";
		greenParam = getParameter(decode(""));
		if (greenParam == null) greenParam = "0";
		blueParam = getParameter(decode(""));
		if (blueParam == null) blueParam = "0";
		gcParam = getParameter(decode(""));
		if (gcParam == null) gcParam = "0";
		priorityParam = getParameter(decode(""));
		if (priorityParam == null) priorityParam = "0";

		red = Integer.valueOf(redParam).intValue();
		green = Integer.valueOf(greenParam).intValue();
		blue = Integer.valueOf(blueParam).intValue();
		gcTime = Integer.valueOf(gcParam).intValue();
		priority = Integer.valueOf(priorityParam).intValue();
		// A gcTime of 0 disables the periodic collection in run, because the frame counter is
		// incremented before the comparison and so never equals 0.
		if (gcTime < 0) gcTime = 0;
		// Clamped into Thread's valid range of 1 to 10, because run passes it to setPriority.
		if (priority > Thread.MAX_PRIORITY) priority = Thread.MAX_PRIORITY;
		else if (priority < Thread.MIN_PRIORITY) priority = Thread.MIN_PRIORITY;

		// Opaque ARGB sky colour used by the direct-colour grid.
		packedColor = 0xFF000000 | red << 16 | green << 8 | blue;
		contrast = Integer.valueOf(contrastParam).intValue();

		// heightScale stretches terrain vertically in rasterIndexed and rasterDirect, and is
		// limited to 50..200.
		heightScale = Integer.valueOf(heightParam).intValue();
		if (heightScale > 200) heightScale = 200;
		else if (heightScale < 50) heightScale = 50;

		mode = Integer.valueOf(modeParam).intValue();
		// Clamping to 1..27 means buildPalette always takes one of its copy cases.
		if (mode > 27) mode = 27;
		else if (mode < 1) mode = 1;

		factor = Integer.valueOf(factorParam).intValue();
		if (factor > 8) factor = 8;
		else if (factor < 1) factor = 1;

		// The factorParam variable is reused here for a different parameter. rayQuality adds depth
		// slices beyond the base 100.
		factorParam = getParameter(decode(""));
		if (factorParam == null) factorParam = "0";
		rayQuality = Integer.valueOf(factorParam).intValue();

		// Grid size from applet size
		Dimension d = size();
		// For example, a 400x300 applet with factor 2 gives a 200x150 grid, drawn 400x300. That
		// makes horizon 37, fillStart 7400, fillEnd 200 * 100 = 20000 and fillLength 12600.
		gridWidth = d.width / factor;
		gridHeight = d.height / factor;
		drawWidth = gridWidth * factor;
		drawHeight = gridHeight * factor;
		horizon = gridHeight / 4;
		fillStart = gridWidth * horizon;
		fillEnd = gridWidth * (int)(gridHeight / 1.5);
		fillLength = fillEnd - fillStart;

		// Entries 0..63 hold the terrain ramp, entry 65 holds the sky colour, and the others stay
		// black.
		reds = new byte[128];
		greens = new byte[128];
		blues = new byte[128];
		buildPalette(new byte[64], new byte[64], new byte[64]);
		reds[65] = (byte)red;
		greens[65] = (byte)green;
		blues[65] = (byte)blue;
		// Seven bits index 128 entries. The byte casts in buildPalette wrap values above 127, but
		// the colour model reads the bytes as unsigned.
		colorModel = new IndexColorModel(7, 128, reds, greens, blues);

		if (directColor) {
			colorGrid = new int[gridWidth * gridHeight];
			// Sky rows above the horizon are painted once, because renderDirect never writes
			// there.
			for (fillIndex = 0; fillIndex < fillStart; fillIndex++) colorGrid[fillIndex] = packedColor;

			paletteColors = new int[64];
			// Masking with 0xFF undoes the sign extension of the palette bytes.
			for (index = 0; index < 64; index++) {
				paletteColors[index] = 0xFF000000 | (reds[index] & 0xFF) << 16
						| (greens[index] & 0xFF) << 8 | blues[index] & 0xFF;
			}

			fillRowInt = new int[fillLength];
			for (fillIndex = 0; fillIndex < fillLength; fillIndex++) fillRowInt[fillIndex] = packedColor;
		} else {
			indexGrid = new byte[gridWidth * gridHeight];
			// Index 65 is the sky entry set above.
			for (fillIndex = 0; fillIndex < fillStart; fillIndex++) indexGrid[fillIndex] = 65;

			fillRowByte = new byte[fillLength];
			for (fillIndex = 0; fillIndex < fillLength; fillIndex++) fillRowByte[fillIndex] = 65;
		}

		heights = new short[65536];
		shades = new short[65536];
		columnTop = new int[gridWidth];
		columnValue = new int[gridWidth];
		// Needs contrast and the maps allocated, both done above.
		generateHeights();

		angle = 0.0F;
		y = 0;
		x = 0;
		motion = 0;
		speedStep = 4096.0F;
		speed = 44000.0F;
		turnSpeed = 0.01F;

		if (!directColor) {
			// Both sources read the grid array directly, so later writes by the render methods
			// appear once new pixels are announced.
			mImage = new MemoryImageSource(gridWidth, gridHeight, colorModel, indexGrid, 0, gridWidth);
		} else {
			mImage = new MemoryImageSource(gridWidth, gridHeight,
					new DirectColorModel(24,0xFF0000,0xFF00,0xFF), colorGrid, 0, gridWidth);
		}

		String sysvm;
		try {
			// The VM identification is read from a system property; when the read is refused, a
			// fixed value is used instead, and the result decides whether the animation API is
			// tried.
			sysvm = System.getProperty(decode(""));
		} catch(SecurityException e) {
			sysvm = decode("");
		}

		if (!sysvm.startsWith(decode(""))) {

			// MemoryImageSource animation needs JDK 1.1
			try {
				// These calls exist only on newer runtimes; an older one throws NoSuchMethodError,
				// which selects the anfy path below.
				mImage.setAnimated(true);
				mImage.setFullBufferUpdates(true);
				renderImage = this.createImage(mImage);
				mImage.newPixels();
				animated = true;
			} catch (NoSuchMethodError e) {
				animated=false;
			}
		}

		// run drives this source each frame through startProduction on its consumer.
		if (!animated)  {
			mImage = null;

			if (!directColor) {
				fallbackSource = new anfy(gridWidth, gridHeight, colorModel,
					    	indexGrid, 0, gridWidth);
			} else {
				fallbackSource =   new anfy(gridWidth, gridHeight,
				new DirectColorModel(24,0xFF0000,0xFF00,0xFF),
					    	colorGrid, 0, gridWidth);
			}

			renderImage = this.createImage(fallbackSource);
		}

		// Load and initalize the smooth scroller
		setupText();

		// Offscreen buffer, with room below for the wave text
		try {
			// This must follow setupText, which sets waveheight2. The extra rows below drawHeight
			// are the scratch area used by drawText for wave text.
			offscreenImage = createImage(drawWidth, drawHeight+waveheight2);
			renderGraphics  = offscreenImage.getGraphics();
		} catch (Exception e) {
			offscreenImage=null;
			showStatus(decode(""));
		}

		// Without a passing key, a hidden window is prepared that mouseDown shows on click.
		if (!hostok) {
			Label label1 = new Label(decode(""));

			lWare = new Lware(getAppletContext(), label1);
			lWare.setTitle(decode(""));
			lWare.hide();
		}

		// The palette arrays are only needed to build colorModel and paletteColors.
		reds=null;
		greens=null;
		blues=null;
	}

	/**
	 * Builds a 64-step terrain ramp in the three scratch arrays, then copies them into reds,
	 * greens and blues in a channel order chosen by mode.
	 */
	public final void buildPalette(byte red[], byte green[], byte blue[]) {
		int ta = 0;

		// Entries 0..15: no red, green 16..31 and blue 32..92 in steps of 4, the darkest shades.
		for (int i = 0; i < 16; i++) {
			red[ta] = 0;
			green[ta] = (byte)(16 + i);
			blue[ta] = (byte)(32 + i * 4);
			ta++;
		}

		// Entries 16..31: red rises 0..240 while green and blue rise slowly.
		for (int i = 0; i < 16; i++) {
			red[ta] = (byte)(i * 16);
			green[ta] = (byte)(32 + i * 2);
			blue[ta] = (byte)(96 + i * 2);
			ta++;
		}

		// Entries 32..63: red saturated. Entry 63, for example, has green 64 + 31*5 = 219 and blue
		// 128 + 31*4 = 252.
		for (int i = 0; i < 32; i++) {
			red[ta] = (byte)255;
			green[ta] = (byte)(64 + i * 5);
			blue[ta] = (byte)(128 + i * 4);
			ta++;
		}

		// The arguments name which ramp feeds the red, green and blue output. For example, mode 2
		// passes (red, blue, green), so the output green channel gets the blue ramp. Modes 25..27
		// give a grey ramp from one channel.
		switch (mode) {
			case 0:
			default:
				break;

			case 1:
				copyPalette(red, green, blue);
				break;

			case 2:
				copyPalette(red, blue, green);
				break;

			case 3:
				copyPalette(green, red, blue);
				break;

			case 4:
				copyPalette(green, blue, red);
				break;

			case 5:
				copyPalette(blue, red, green);
				break;

			case 6:
				copyPalette(blue, green, red);
				break;

			case 7:
				copyPalette(red, red, green);
				break;

			case 8:
				copyPalette(red, red, blue);
				break;

			case 9:
				copyPalette(red, green, red);
				break;

			case 10:
				copyPalette(red, green, green);
				break;

			case 11:
				copyPalette(red, blue, red);
				break;

			case 12:
				copyPalette(red, blue, blue);
				break;

			case 13:
				copyPalette(green, green, red);
				break;

			case 14:
				copyPalette(green, green, blue);
				break;

			case 15:
				copyPalette(green, red, red);
				break;

			case 16:
				copyPalette(green, red, green);
				break;

			case 17:
				copyPalette(green, blue, green);
				break;

			case 18:
				copyPalette(green, blue, blue);
				break;

			case 19:
				copyPalette(blue, blue, red);
				break;

			case 20:
				copyPalette(blue, blue, green);
				break;

			case 21:
				copyPalette(blue, red, red);
				break;

			case 22:
				copyPalette(blue, red, blue);
				break;

			case 23:
				copyPalette(blue, green, green);
				break;

			case 24:
				copyPalette(blue, green, blue);
				break;

			case 25:
				copyPalette(red, red, red);
				break;

			case 26:
				copyPalette(blue, blue, blue);
				break;

			case 27:
				copyPalette(green, green, green);
				break;
		}
	}

	/**
	 * Limits a height or shade to 0..255; the mask then leaves the value unchanged.
	 */
	final short clampShort(int i) {
		return (short)(((i < 0) ? 0 : ((i > 255) ? 255 : i)) & 0xFF);
	}

	/**
	 * Fills heights from an optional 256x256 image, or else by midpoint displacement, then smooths
	 * the result and derives shades from the slope. contrast must be set first.
	 */
	final void generateHeights() {
		boolean frac = true;

		String param = getParameter(decode(""));

		if ((param != null) && (!param.equalsIgnoreCase(""))) {
			Image heightImage = loadImage(param);
			if (heightImage != null)  {
				frac=false;
				int pix[] = new int[65536];
				// Grabs exactly 256x256 pixels. When grabPixels reports failure, frac is set again
				// so the fractal overwrites the map.
				PixelGrabber pg = new PixelGrabber(heightImage,0,0,256,256,pix,0,256);
				try {
					if (!pg.grabPixels()) frac=true;
				} catch (InterruptedException e) { }

				for (int i = 0; i < 65536; i++) {
					// Only the low byte of each pixel (blue) is used, inverted, so brighter pixels
					// give smaller height values.
					heights[i] = (short)(255 - (pix[i] & 0xFF));
				}
			}
		}

		// Fractal landscape by midpoint displacement
		if (frac) {
			// Only heights[0] is seeded, and the first pass reads it for all four corners, because
			// index 256 wraps back to 0.
			heights[0] = 128;

			for (int i = 256; i > 1; i >>= 1) {
				int j = i >> 1;
				// The random offset is drawn from -halfSpread .. spread-halfSpread-1 and shrinks
				// with the square size. For example, i 256 gives -1039..1038, and i 2 gives
				// -23..22; clampShort keeps the results within 0..255.
				int spread = i * 8 + 30;
				int halfSpread = spread >> 1;

				for (int k = 0; k < 256; k += i) {
					for (int l = 0; l < 256; l += i) {
						// The four corners of the current square, wrapping at the map edge.
						short h00 = heights[(k << 8) + l];
						short h01 = heights[((k + i & 0xFF) << 8) + l];
						short h10 = heights[(k << 8) + (l + i & 0xFF)];
						short h11 = heights[((k + i & 0xFF) << 8) + (l + i & 0xFF)];
						// Sets the midpoint of one edge, the centre and the other edge of the
						// square; the remaining midpoints come from neighbouring squares.
						heights[(k << 8) + (l + j & 0xFF)] = clampShort((h00 + h10 >> 1) + (int)(Math.random() * 10000D) % spread - halfSpread);
						heights[((k + j & 0xFF) << 8) + (l + j & 0xFF)] = clampShort((h00 + h01 + h10 + h11 >> 2) + (int)(Math.random() * 10000D) % spread - halfSpread);
						heights[((k + j & 0xFF) << 8) + l] = clampShort((h00 + h01 >> 1) + (int)(Math.random() * 10000D) % spread - halfSpread);
					}
				}
			}
		}

		// Smooth the heights
		for (int pass = 0; pass < 3; pass++) {
			// Three in-place passes: each cell becomes the mean of its four wrapped neighbours
			// (not itself). Cells updated earlier in a pass already feed later ones.
			for (int row = 0; row < 65536; row += 256) {
				for (int col = 0; col < 256; col++) {
					int average =
					heights[(row + 256 & 0xFF00) + col] + heights[row + (col + 1 & 0xFF)] + heights[(row - 256 & 0xFF00) + col] + heights[row + (col - 1 & 0xFF)] >> 2;
					heights[row + col] = (short)average;
				}

			}

		}

		// Shade from the slope towards the next diagonal neighbour
		for (int row = 0; row < 65536; row += 256) {
			for (int col = 0; col < 256; col++) {
				// The slope toward the cell one row down and one column right is scaled by
				// contrast. For example, a rise of 10 with contrast 4 gives 128 + 40 = 168,
				// clamped to 0..255.
				int shade = 128 + (heights[(row + 256 & 0xFF00) + (col + 1 & 0xFF)] - heights[row + col]) * contrast;

				if (shade < 0)
					shade = 0;

				if (shade > 255)
					shade = 255;

				shades[row + col] = (short)shade;
			}

		}

	}

	/**
	 * Releases the overlay, offscreen buffer and its Graphics.
	 */
	public void destroy() {
		if (picImage   != null) picImage.flush();   picImage = null;
		if (offscreenImage != null) offscreenImage.flush();    offscreenImage = null;
		if (renderGraphics != null) renderGraphics.dispose();    renderGraphics = null;

		System.gc();
	}

	/**
	 * Overwrites only entries 0..63, leaving the sky entry 65 set in init untouched.
	 */
	public final void copyPalette(byte red[], byte green[], byte blue[]) {
		for (int i = 0; i < 64; i++) {
			reds[i] = red[i];
			greens[i] = green[i];
			blues[i] = blue[i];
		}

	}

	/**
	 * Returns the image fully sized, or null after a failure. It tries the class path, then up to
	 * five alternating getImage calls checked with a MediaTracker.
	 */
	synchronized Image loadImage(String uri) {
		URL url = null;
		Image image=null;
		InputStream in;

		try {
			url = new URL(this.getDocumentBase(), uri);
		} catch (MalformedURLException e) { return null; }

		// Try the class path first
		try {
			// The full resolved URL string is used as the resource name.
			if((in=getClass().getResourceAsStream(url.toString())) != null) {
				ByteArrayOutputStream bytes =new ByteArrayOutputStream(1024);
				byte[] buffer = new byte[512];
				byte[] data;

				int nread = 0;
				boolean more=false;

				try {
					do {
						nread = in.read(buffer, 0, buffer.length);
						if (nread != -1)  {
							bytes.write(buffer, 0, nread);
							bytes.flush();
						} else more=true;
					} while (!more);

					data = bytes.toByteArray();
					bytes.close();
					in.close();
				} catch(IOException e) { data = null; try { in.close(); } catch(IOException e2) { } }

				System.gc();

				if (data!=null) {
					image = getToolkit().createImage(data);
					prepareImage(image, this);
				}
			}

		} catch (NoSuchMethodError noSuchMethodError) {}
		  catch (SecurityException securityException) {}

		// Even attempts use the default Toolkit and odd ones the applet's own getImage. Setting
		// attempt to 6 on success ends the loop.
		if (image==null) {
			   int attempt=0;
			   do {
				    try{
					    if (attempt % 2==0) {
					    	  image = Toolkit.getDefaultToolkit().getImage(url);
					    } else {
						  image = this.getImage(url);
					    }

					    attempt++;
					    MediaTracker mt = new MediaTracker(this);
					    notifyAll();
					    Thread.yield();

					    try {
						    mt.addImage(image, 0);
						    mt.waitForID(0);
					    } catch (InterruptedException e) {
						    image = null;
					    }

					    if (mt.isErrorID(0)) {
							image = null;
						} else attempt=6;
					} catch (NullPointerException e) {
							System.gc();
						}
				} while(attempt < 5);
		}

		// On failure, a status message naming the file is shown 25 times at 250 ms intervals
		// (about 6 s) before returning null.
		if (image==null) {
			int notice=0;

			do {
					showStatus(decode("")+uri+decode(""));
					try
					{
						Thread.sleep(250L);
					}
					catch (InterruptedException interruptedexception) { }
					notice++;
			} while(notice < 25);
			return image;
		}

		// Polls until the width is known, so callers can rely on the size.
		while(image.getWidth(this) < 0) {
			notifyAll();

			Thread.yield();

			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {}
		}
		return image;
	}

	/**
	 * Reads the whole file. Type 0 produces one string in text, and any other type produces lines
	 * split at LF into lines. On an IOException, the fields are left unchanged.
	 */
	public void loadText(String textFile, int TypeOfText) {
		URL u;
		int i=0,byteCount=0;
		DataInputStream in=null;

		try {
			u = new URL(this.getDocumentBase(), textFile);
		} catch (MalformedURLException e) { return; }

		try {
			in = new DataInputStream(u.openStream());

			if (in != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
				byte[] buffer = new byte[512];
				byte[] strbytes;
				int nread = 0;
				boolean more=false;

				do {
					nread = in.read(buffer, 0, buffer.length);
					if (nread == -1) {
						more=true;
					} else {
						bytes.write(buffer, 0, nread);
						bytes.flush();
						byteCount+=nread;
					}
				} while (!more);

				strbytes = bytes.toByteArray();

				bytes.close();
				in.close();
				System.gc();

				if (TypeOfText == 0) {
					// Single line: line breaks become spaces
					for(i=0;i<byteCount;i++)
						if ((strbytes[i] == 13) || (strbytes[i] == 10)) strbytes[i] = 32;

					text = new String(strbytes, 0);
				} else {

					// numlines is one more than the line count. For example, "a\nb" has one LF and
					// no final LF, giving 3 and two lines. "a\nb\n" also gives two lines, and an
					// empty file gives none.
					int numlines = 1;
					for(i=0;i<byteCount;i++)
						if (strbytes[i] == 10) numlines++;
					// A last line without a line end counts too
					if ((byteCount > 0) && (strbytes[byteCount-1] != 10)) numlines++;

					lines = new String[numlines-1];
					// Sized numlines + 1 so that writing the last line's entries stays within
					// bounds.
					int [] byteOffsets = new int [numlines+1];
					int [] lengths = new int [numlines+1];

					int line = 0;
					byte previous = 0;

					byteOffsets [0] = 0;

					for(i=0;i<byteCount;i++) {
						byte b = strbytes[i];
						if (b == 10) {
							byteOffsets[line + 1] = i + 1;
							// Leave out the carriage return of a CRLF line end
							if (previous == 13)
								lengths[line] = i - byteOffsets[line] - 1;
							else
								lengths[line] = i - byteOffsets[line];

							line++;
						}
						previous = b;
					}
					// The text after the last LF, which is empty when the file ends with LF.
					lengths[line] = byteCount - byteOffsets[line];

					try {
						for (i=0; i < numlines-1; i++) {
							// The deprecated constructor with high byte 0 maps each byte straight
							// to a char.
							lines[i] = new String(strbytes, 0,
									  byteOffsets[i],
									  lengths[i]);
						}
					} catch (StringIndexOutOfBoundsException e) {
						lines=null;
					}
				}
			}
		} catch (IOException e) {
			try { if (in != null) in.close(); } catch (IOException e2) { }
		}
	}

	// Initalize the Smooth Scroller
	public void setupText()
	{
		// Loads the text named by a parameter and precomputes what the chosen draw mode needs. It
		// must run after the grid size is known and before the offscreen buffer is created.
		hasText = false;

		String param = getParameter(decode(""));

		if ((param != null) && (!param.equalsIgnoreCase(""))) {
			String style = getParameter(decode(""));
			if (style == null) style = decode("");

			// An unrecognised style leaves textmode at its current value, 0 on first use. Style 0
			// is a horizontal line, 1 a vertical scroll, and 2 or 3 a zoom cycle.
			if (style.equals(decode("")))
				textmode=0;
			else if (style.equals(decode("")))
				textmode=1;
			else if (style.equals(decode("")))
				textmode=2;
			else if (style.equals(decode("")))
				textmode=3;

			if (textmode==0) {
				loadText(param, 0);
				if (text != null) hasText = true;
			} else {
				loadText(param, 1);
				if (lines != null) hasText = true;
			}
		}

		// When the text did not load, the fields below stay unset and paint never draws text.
		if (hasText) {
			// Init Scroller Step
			param = getParameter(decode(""));
			if (param == null) param="0";

			fspeed = Integer.valueOf(param).intValue();

			String fontName = getParameter(decode(""));
			if (fontName == null) fontName=decode("");

			// Init Style
			int fontStyle = Font.PLAIN;

			if (decode("").equalsIgnoreCase(getParameter(decode("")))) {
				fontStyle += Font.BOLD;
			}
			param = getParameter(decode(""));
			if (param == null) param = "";
			if (param.equalsIgnoreCase(decode(""))) {
				fontStyle += Font.ITALIC;
			}
			param = getParameter(decode(""));
			if (param == null) param = "0";
			int pointSize = Integer.valueOf(param).intValue();

			smoothfont = new Font(fontName, fontStyle, pointSize);

			// Init Shadows
			if (decode("").equalsIgnoreCase(getParameter(decode("")))) hasShadow = true;
			else hasShadow = false;

			// Each colour component defaults to 0, so a missing parameter gives black.
			textColour = new Color(Integer.valueOf(Objects.toString(getParameter(decode("")), "0")).intValue(),
							Integer.valueOf(Objects.toString(getParameter(decode("")), "0")).intValue(),
							Integer.valueOf(Objects.toString(getParameter(decode("")), "0")).intValue());

			shadowColor = new Color(Integer.valueOf(Objects.toString(getParameter(decode("")), "0")).intValue(),
							Integer.valueOf(Objects.toString(getParameter(decode("")), "0")).intValue(),
							Integer.valueOf(Objects.toString(getParameter(decode("")), "0")).intValue());

			areawidth = (this.size()).width;
			areaheight = (this.size()).height;

			if (textmode==0) {

				param = getParameter(decode(""));
				if (param == null) param="0";
				bottomY = Integer.valueOf(param).intValue();
				if (bottomY<0) bottomY=0;

				param = getParameter(decode(""));
				if (param == null) param="0";
				bounceAmplitude = Integer.valueOf(param).intValue();

				param = getParameter(decode(""));
				if (param == null) param="0";
				bounceStep = Integer.valueOf(param).intValue();

				param = getParameter(decode(""));
				if (param == null) param="0";
				waveamplitude = Integer.valueOf(param).intValue();

				param = getParameter(decode(""));
				if (param == null) param="0";
				wavestep = Integer.valueOf(param).intValue();

				param = getParameter(decode(""));
				if (param == null) param="0";
				sinfreq = Integer.valueOf(param).intValue();

				FontMetrics fm = this.getGraphics().getFontMetrics(smoothfont);
				tx = fm.stringWidth(text);
				fheight = fm.getHeight();
				maxdescent = fm.getMaxDescent();
				tx2 = areawidth;

				// Keeps the baseline low enough for the ascent to fit and high enough for the
				// descent.
				if (bottomY < fheight-maxdescent) bottomY = fheight-maxdescent;
				else if (bottomY > areaheight-maxdescent) bottomY = areaheight-maxdescent;

				// The tables have areawidth + 360 entries because wavePos runs 0..360 and is added
				// to column indexes up to areawidth - 1. wave holds each column's strip top, and
				// waver the offset from the scratch rows back to that top.
				if (waveamplitude != 0)  {
					// Precalculate the sine(degree*pi/180) for all x-pixel coords
					wave=new int[areawidth+360];
					waver=new int[areawidth+360];
					for (int j=0;j<areawidth+360;j++) {
					    wave[j]=(int)(waveamplitude*Math.sin((double)sinfreq*j*Math.PI/180.0))
						    -fheight-maxdescent+bottomY;
					    waver[j]=wave[j]-drawHeight;
					}
					wavePos=360;
					waveheight2 = fheight+maxdescent+1;
					waveheight = waveheight2-1;
				}
			} else if (textmode==1) {
				param = getParameter(decode(""));

				if (param == null) param="0";
				int extent = Integer.valueOf(param).intValue();

				FontMetrics fm = this.getGraphics().getFontMetrics(smoothfont);
				// Line spacing is the font height plus an extra gap taken from a parameter.
				lineheight = fm.getHeight() + extent;
				lineoffset = new int[lines.length];
				for (index=0; index < lines.length; index++) {
				     // Each line is centred horizontally.
				     lineoffset[index] = (areawidth - fm.stringWidth(lines[index])) / 2;
				}
				// Starting at -lineheight puts the first baseline one line below the bottom edge.
				scroll = -lineheight;
			} else if (textmode >= 2) {
				param = getParameter(decode(""));

				if (param == null) param="0";
				smallsize = Integer.valueOf(param).intValue();

				param = getParameter(decode(""));

				if (param == null) param="0";
				largesize = Integer.valueOf(param).intValue();

				// One font per size from smallsize up to largesize - 1.
				fnum = largesize - smallsize;
				smoothfont = null;

				smoothfonts = new Font[fnum];
				int fontSize = smallsize;
				for (index=0; index < fnum; index++)
				     smoothfonts[index] = new Font(fontName, fontStyle, fontSize++);

				fcenterx = areawidth / 2.0f;
				fcentery = areaheight / 2.0f;
				// Mode 3 starts at the largest font and shrinks; mode 2 starts at the smallest and
				// grows.
				if (textmode==3) findex = fnum-1; else findex = 0;
			}
		}
	}

	/**
	 * Styles 2 and 3 share drawCycle, which reads textmode itself.
	 */
	public void drawByMode(Graphics g) {
		switch (textmode) {
		case 0:
			drawText(g);
			break;
		case 1:
			drawScroll(g);
			break;
		default:
			drawCycle(g);
			break;
		}
	}

	// Horizontal scroller, optionally bouncing or waving
	public void drawText(Graphics g) {
		// Draws the single-line text and moves it left by fspeed. Wave mode draws the text in the
		// scratch rows and copies it up column by column; otherwise the text sits on a baseline
		// that may bounce.
		g.setFont(smoothfont);

		if (bounceAmplitude == 0) {
			ty2 = bottomY;
		} else {
			bounce += bounceStep;
			// With the absolute value the hop repeats every 90 bounce units; bounceStep 3 gives a
			// 30-frame hop.
			ty2 = bottomY - (int)Math.abs(bounceAmplitude * Math.sin(bounce / 90.0 * Math.PI));
		}

		if (waveamplitude != 0) {
			// Move the columns into the spare area below, draw the text, move them back shifted
			for (int i = 0; i < areawidth; i++) {
				// Saves each column's strip of the frame into the scratch rows below drawHeight,
				// so the text is drawn over the matching background.
				int top = wave[wavePos + i];
				g.copyArea(i, top, 1, waveheight2, 0, drawHeight - top);
			}

			if (hasShadow) {
				g.setColor(shadowColor);
				g.drawString(text, tx2 + 1, drawHeight + fheight + 1);
			}
			g.setColor(textColour);
			g.drawString(text, tx2, drawHeight + fheight);

			for (int i = 0; i < areawidth; i++) {
				// Copies each column back up, offset by its sine value, so the text follows the
				// wave; the bounce is not applied in this path.
				g.copyArea(i, drawHeight, 1, waveheight, 0, waver[wavePos + i]);
			}

			// Wraps into 0..360 to stay within the tables.
			wavePos -= wavestep;
			if (wavePos < 0) wavePos += 360;
		} else {
			if (hasShadow) {
				g.setColor(shadowColor);
				g.drawString(text, tx2 + 1, ty2 + 1);
			}
			g.setColor(textColour);
			g.drawString(text, tx2, ty2);
		}

		tx2 -= fspeed;
		// Restarts at the right edge once the whole text width has left on the left.
		if (tx2 < -tx) tx2 = areawidth;
	}

	// Vertical scroller of centred lines
	public void drawScroll(Graphics g) {
		// Moves all lines up by fspeed, with line i's baseline at areaheight - scroll + i *
		// lineheight.
		g.setFont(smoothfont);

		scroll += fspeed;
		// Restarts after the last line has passed the top. For example, areaheight 200 with 5
		// lines of 20 resets once scroll exceeds 300.
		if (scroll > areaheight + lines.length * lineheight) scroll = -lineheight;

		if (hasShadow) {
			for (int i = 0; i < lines.length; i++) {
				String s = lines[i];
				int lx = lineoffset[i];
				int ly = areaheight - scroll + i * lineheight;
				g.setColor(shadowColor);
				g.drawString(s, lx + 1, ly + 1);
				g.setColor(textColour);
				g.drawString(s, lx, ly);
			}
			return;
		}

		g.setColor(textColour);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], lineoffset[i], areaheight - scroll + i * lineheight);
		}
	}

	// One centred line at a time, zooming in or out
	public void drawCycle(Graphics g) {
		// Draws the current line centred in the current zoom size, then steps the size. When a
		// size run ends, it moves to the next line, wrapping to the first.
		String s = lines[lineIndex];
		g.setFont(smoothfonts[findex]);
		FontMetrics fm = g.getFontMetrics(smoothfonts[findex]);
		int lx = (int)(fcenterx - fm.stringWidth(s) / 2.0F);
		// A quarter of the font height below the centre roughly centres the text vertically.
		int ly = (int)(fcentery + fm.getHeight() / 4.0F);

		if (hasShadow) {
			g.setColor(shadowColor);
			g.drawString(s, lx + 1, ly + 1);
		}
		g.setColor(textColour);
		g.drawString(s, lx, ly);

		if (textmode == 3) {
			findex -= fspeed;
			// A check at or below 1 rather than 0 means the smallest font is never shown when
			// shrinking.
			if (findex <= 1) {
				findex = fnum - 1;
				lineIndex++;
				if (lineIndex >= lines.length) {
					lineIndex = 0;
				}
			}
		} else {
			findex += fspeed;
			if (findex >= fnum) {
				findex = 0;
				lineIndex++;
				if (lineIndex >= lines.length) {
					lineIndex = 0;
				}
			}
		}
	}

	/**
	 * Only one render thread at a time; a second start is ignored while one exists.
	 */
	public void start() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Clearing thread also ends run's loop condition.
	 */
	public void stop() {
		if ((thread != null) && thread.isAlive()) {
				thread.stop();
		}

		thread = null;
	}

	/**
	 * Skips the default background clear; paint redraws the whole area from the offscreen buffer.
	 */
	public final void update(Graphics g) {
		paint(g);
	}

	/**
	 * Without a passing key, shows the prepared window. Otherwise it opens the link, in a named
	 * target frame when that option is set. Every click also restores the starting speed and turn.
	 */
	public final synchronized boolean mouseDown(Event e, int x, int y) {
		if (!hostok) {
			lWare.show();
			lWare.toFront();
			lWare.requestFocus();
		} else {
			if (RedirURL != null) {
				if (useTargetFrame) {
					getAppletContext().showDocument(RedirURL,getParameter(decode("")));
				} else {
					getAppletContext().showDocument(RedirURL);
				}
			}
		}

		// Back to the starting flight
		motion = 0;
		speed = 44000.0F;
		turnSpeed = 0.01F;
		return true;
	}

	public final boolean mouseEnter(Event e, int x, int y) {
		showStatus(statusText);

		return true;
	}

	public final boolean mouseExit(Event e, int x, int y) {
		showStatus("");

		return true;
	}

	/**
	 * Compares against the previous mouse position. Any horizontal move, or a vertical-only move,
	 * adds 0.005 to turnSpeed, and only a move left subtracts. Each vertical move changes speed by
	 * speedStep, and speed may become negative, which flies backwards.
	 */
	public final synchronized boolean mouseMove(Event e, int x, int y) {
		// Horizontal movement turns, vertical movement changes the speed
		if (x < startX) {
			turnSpeed -= 0.005;
		} else {
			turnSpeed += 0.005;
		}

		if (y > startY) {
			speed -= speedStep;
		} else if (y < startY) {
			speed += speedStep;
		}

		startX = x;
		startY = y;

		return true;
	}

	/**
	 * Recomposes the last rendered grid, overlay and text into the offscreen buffer before copying
	 * it out. Each call also advances the text animation by one step.
	 */
	public final void paint(Graphics g) {
		if (renderImage != null) {
			if (factor == 1)  {
				renderGraphics.drawImage(renderImage, 0, 0,this);

			} else {
				// When scaling, waits until the scaled copy is ready so a partial image is not
				// drawn.
				waitForProduction();

				renderGraphics.drawImage(renderImage, 0, 0, drawWidth,
							 drawHeight, this);
			}

			if (picImage != null) drawOverlay();
			if (hasText)  drawByMode(renderGraphics);

			g.drawImage(offscreenImage, 0, 0, this);
		}
	}

	/**
	 * Ignores its last argument.
	 */
	public final void copyPalette(byte red[], byte green[], byte blue[], int unused) {
		copyPalette(red, green, blue);
	}

	/**
	 * For an animated overlay, polls every 8 ms, holding the lock, until imageUpdate reports a new
	 * frame, then consumes that frame.
	 */
	public synchronized void drawOverlay() {
		// Wait for the next frame of an animated overlay
		if (frameSync) {
			notifyAll();
			while (!frameReady) {
				Thread.yield();
				try {
					Thread.sleep(8L);
				} catch (InterruptedException e) { }
			}
			frameReady = false;
		}

		renderGraphics.drawImage(picImage, overlayX, overlayY, this);
	}

	/**
	 * Requests a scaled version of the frame and yields until checkImage reports FRAMEBITS,
	 * ALLBITS, ERROR or ABORT (the 0xF0 bits).
	 */
	public synchronized void waitForProduction() {
		int status = 0;

		prepareImage(renderImage, drawWidth, drawHeight, this);

		notifyAll();

		while ((status & 0xF0) == 0) {
			Thread.yield();

			status = checkImage(renderImage, drawWidth, drawHeight, this);
		}
	}

	/**
	 * Returning true keeps updates coming for every image. Only an update whose flags are exactly
	 * FRAMEBITS marks a new overlay frame.
	 */
	public boolean imageUpdate(Image image, int flags, int x, int y, int width,
				     int height) {
		if (image == picImage) {
			if (flags == FRAMEBITS) frameReady=true;
			return true;
		}

		return true;
	}

	/**
	 * The render loop runs until stop clears thread. Each pass renders the grid, moves the camera,
	 * announces the new pixels, composes the frame and throttles.
	 */
	public void run() {
		thread.setPriority(priority);
		showStatus("");

		System.gc();

		lastTime = System.currentTimeMillis();

		Graphics g = this.getGraphics();

		// The overlay frame check is made only once, before the loop.
		if ((picImage != null) && (!frameSync)) {
			frameSync = waitForFrame();
		}

		if (RedirURL != null) {
			// The hand cursor signals that a click opens a link.
			frame.setCursor(Frame.HAND_CURSOR);
		} else {
			frame.setCursor(Frame.DEFAULT_CURSOR);
		}

		while (thread != null) {
			if (!directColor) {
				renderIndexed(x, y, angle);
			} else {
				renderDirect(x, y, angle);
			}

			// Moves along the heading before turning, so the next frame starts from the new
			// position.
			x = (int)(x + speed * Math.cos(angle));
			y = (int)(y + speed * Math.sin(angle));
			angle += turnSpeed;

			if (++frameCount == gcTime) {
				System.gc();
				frameCount = 0;
			}

			// Announcing the new pixels must come after rendering, or the frame shown would be the
			// previous one.
			if (animated) {
				mImage.newPixels();
			} else {
				fallbackSource.startProduction(fallbackSource.getConsumer());
			}

			if (factor==1)  {
				renderGraphics.drawImage(renderImage, 0, 0, this);
			} else {
				waitForProduction();

				renderGraphics.drawImage(renderImage, 0, 0, drawWidth,
					     		 drawHeight, this);
			}

			if (picImage != null) {
				drawOverlay();
			}

			if (hasText) drawByMode(renderGraphics);

			g.drawImage(offscreenImage, 0, 0, this);

			throttle();
		}
	}

	// Rotates a character back by shift within the range low..high
	byte shiftChar(int j, int i, int k, int l) {
		// Example: shift 3 on '1' (49) in the range '0'..'9' gives 46, which is below the range,
		// so the result is 57 - 2 + 1 = 56, '8'.
		int i1 = j - i;
		if (i1 >= k) {
			return (byte)i1;
		} else {
			return (byte)(l - (k - i1) + 1);
		}
	}

	// Draws one row of the landscape from (x0, y0) to (x1, y1) in 16.16 map coordinates
	void rasterIndexed(int x0, int y0, int x1, int y1, int scale) {
		// Samples one depth slice across the screen and fills, in each column, only the part that
		// rises above what nearer slices already drew.
		int stepX = (x1 - x0) / this.gridWidth;
		int stepY = (y1 - y0) / this.gridWidth;
		int width = this.gridWidth;
		short[] heights = this.heights;
		short[] shades = this.shades;
		byte[] grid = this.indexGrid;
		int bottom = gridHeight - 1;

		for (int col = 0; col < width; col++) {
			// Bilinear interpolation between the four surrounding map cells
			int u = x0 >> 16 & 0xFF;
			// fu and fv are the weights of the lower cell (255 minus the fraction byte), so each
			// weight pair sums to 256.
			int fu = 255 - (x0 >> 8 & 0xFF);
			// Gives the row offset ((y >> 16) & 0xFF) * 256 directly.
			int v = y0 >> 8 & 0xFF00;
			int fv = 255 - (y0 >> 8 & 0xFF);
			int u1 = u + 1 & 0xFF;
			int v1 = v + 256 & 0xFF00;

			short h00 = heights[u + v];
			short h01 = heights[u + v1];
			// The bilinear weights total 65536, so the shift returns a height in 0..255.
			int h = fv * (fu * h00 + (256 - fu) * heights[u1 + v])
					+ (256 - fv) * (fu * h01 + (256 - fu) * heights[u1 + v1]) >> 16;

			short c00 = shades[u + v];
			short c01 = shades[u + v1];
			// The shade keeps its 65536 scale: 255 * 65536 >> 18 is 63, the top palette index.
			int shade = fv * (fu * c00 + (256 - fu) * shades[u1 + v])
					+ (256 - fv) * (fu * c01 + (256 - fu) * shades[u1 + v1]);

			// scale falls with distance. For example, heightScale 100 at d 9 gives 2560, so h 128
			// puts the top at 160 rows below the horizon; larger h sits lower on screen.
			int top = (h * scale >> 11) + horizon;
			int prev = columnTop[col];

			// A column is drawn only when this slice rises above the highest row already filled,
			// which hides terrain behind nearer hills.
			if (top < prev) {
				int pos = prev * width + col;
				// On the first visible slice there is no earlier shade, so the strip is flat.
				if (columnValue[col] == -1) {
					columnValue[col] = shade;
				}
				// Per-row change that blends the shade from the previous slice's value at the old
				// top to this slice's value at the new top.
				int delta = (shade - columnValue[col]) / (prev - top);
				int value = columnValue[col];

				// Only the first slice can start below the grid; the skipped rows still advance
				// the shade.
				if (prev > bottom) {
					pos -= (prev - bottom) * width;
					value += (prev - bottom) * delta;
					prev = bottom;
				}
				if (top < 0) {
					top = 0;
				}

				// Fills upward from row prev to row top + 1; the next slice continues from
				// columnTop.
				for (; top < prev; prev--) {
					grid[pos] = (byte)(value >> 18);
					value += delta;
					pos -= width;
				}
				columnTop[col] = top;
			}

			// Updated even when hidden, so the next visible slice blends from the latest sample.
			columnValue[col] = shade;
			x0 += stepX;
			y0 += stepY;
		}
	}

	/**
	 * The same slice fill as rasterIndexed, but it writes ARGB values taken from paletteColors.
	 */
	void rasterDirect(int x0, int y0, int x1, int y1, int scale) {
		int stepX = (x1 - x0) / this.gridWidth;
		int stepY = (y1 - y0) / this.gridWidth;
		int width = this.gridWidth;
		short[] heights = this.heights;
		short[] shades = this.shades;
		int[] grid = this.colorGrid;
		int[] palette = this.paletteColors;
		int bottom = gridHeight - 1;

		for (int col = 0; col < width; col++) {
			// Bilinear interpolation between the four surrounding map cells
			int u = x0 >> 16 & 0xFF;
			int fu = 255 - (x0 >> 8 & 0xFF);
			int v = y0 >> 8 & 0xFF00;
			int fv = 255 - (y0 >> 8 & 0xFF);
			int u1 = u + 1 & 0xFF;
			int v1 = v + 256 & 0xFF00;

			short h00 = heights[u + v];
			short h01 = heights[u + v1];
			int h = fv * (fu * h00 + (256 - fu) * heights[u1 + v])
					+ (256 - fv) * (fu * h01 + (256 - fu) * heights[u1 + v1]) >> 16;

			short c00 = shades[u + v];
			short c01 = shades[u + v1];
			int shade = fv * (fu * c00 + (256 - fu) * shades[u1 + v])
					+ (256 - fv) * (fu * c01 + (256 - fu) * shades[u1 + v1]);

			int top = (h * scale >> 11) + horizon;
			int prev = columnTop[col];

			if (top < prev) {
				int pos = prev * width + col;
				if (columnValue[col] == -1) {
					columnValue[col] = shade;
				}
				int delta = (shade - columnValue[col]) / (prev - top);
				int value = columnValue[col];

				if (prev > bottom) {
					pos -= (prev - bottom) * width;
					value += (prev - bottom) * delta;
					prev = bottom;
				}
				if (top < 0) {
					top = 0;
				}

				for (; top < prev; prev--) {
					grid[pos] = palette[value >> 18];
					value += delta;
					pos -= width;
				}
				columnTop[col] = top;
			}

			columnValue[col] = shade;
			x0 += stepX;
			y0 += stepY;
		}
	}

	// Renders the view from (x, y) looking along angle, front to back
	final synchronized void renderIndexed(int x, int y, float angle) {
		// Renders one frame into indexGrid: it resets the band below the horizon, clears the
		// column state, then draws slices from near to far.
		try {
			System.arraycopy(fillRowByte, 0, indexGrid, fillStart, fillLength);
		} catch (ArrayIndexOutOfBoundsException | ArrayStoreException e) {
			stop();
		}

		// Every column starts with nothing drawn and no previous shade.
		for (int i = 0; i < gridWidth; i++) {
			columnTop[i] = gridHeight;
			columnValue[i] = -1;
		}

		// Slices are 1 cell apart up to d 63, 2 apart up to 127, and so on. With rayQuality 0 that
		// is 64 + 18 = 82 slices, d 0..98.
		int depth = rayQuality + 100;
		for (int d = 0; d < depth; d += 1 + (d >> 6)) {
			// The slice endpoints sit d cells away along the two field-of-view edges, so slices
			// widen with distance; scale divides by d + 1 for perspective.
			rasterIndexed((int)(x + d * 65536 * Math.cos(angle - QUARTER_PI)),
					(int)(y + d * 65536 * Math.sin(angle - QUARTER_PI)),
					(int)(x + d * 65536 * Math.cos(angle + QUARTER_PI)),
					(int)(y + d * 65536 * Math.sin(angle + QUARTER_PI)), heightScale * 256 / (d + 1));
		}
	}

	/**
	 * The same steps as renderIndexed, writing into colorGrid through rasterDirect.
	 */
	final synchronized void renderDirect(int x, int y, float angle) {
		try {
			System.arraycopy(fillRowInt, 0, colorGrid, fillStart, fillLength);
		} catch (ArrayIndexOutOfBoundsException | ArrayStoreException e) {
			stop();
		}

		for (int i = 0; i < gridWidth; i++) {
			columnTop[i] = gridHeight;
			columnValue[i] = -1;
		}

		int depth = rayQuality + 100;
		for (int d = 0; d < depth; d += 1 + (d >> 6)) {
			rasterDirect((int)(x + d * 65536 * Math.cos(angle - QUARTER_PI)),
					(int)(y + d * 65536 * Math.sin(angle - QUARTER_PI)),
					(int)(x + d * 65536 * Math.cos(angle + QUARTER_PI)),
					(int)(y + d * 65536 * Math.sin(angle + QUARTER_PI)), heightScale * 256 / (d + 1));
		}
	}

	/**
	 * Defaults that init relies on: indexed colour, no overlay sync, no passing key and no target
	 * frame.
	 */
	public voxel() {
		directColor = false;
		frameReady = false;
		frameSync = false;
		bstr = decode("");
		hostok = false;
		useTargetFrame = false;
	}

	// Keeps at least 10 ms per frame, then waits the configured pause
	public synchronized void throttle() {
		// toolkit.sync flushes pending drawing before the frame is timed.
		Thread.yield();
		toolkit.sync();

		// Pads each frame to at least 10 ms since lastTime. For example, a 4 ms frame sleeps 6 ms,
		// and a slower one still sleeps 1 ms.
		long remaining = 10L - (System.currentTimeMillis() - lastTime);
		if (remaining > 0L) {
			try {
				Thread.sleep(remaining);
			} catch (InterruptedException e) { }
		} else {
			try {
				Thread.sleep(1L);
			} catch (InterruptedException e) { }
		}

		lastTime = System.currentTimeMillis();

		try {
			// lastTime is taken before this pause, so the pause counts toward the next frame's 10
			// ms.
			Thread.sleep(pausePeriod);
		} catch (InterruptedException e) { }
	}

	/**
	 * Lowers each character by the matching key character, repeating the key, and adds 127 to any
	 * result at or below zero.
	 */
	private static String decode(String s) {
		char[] cs = s.toCharArray();
		char[] key = "".toCharArray();
		int length = cs.length;
		int keyLength = key.length;
		for (int i = 0; i < length; i++) {
			int c = cs[i] - key[i % keyLength];
			if (c <= 0) {
				c += 127;
			}
			cs[i] = (char) c;
		}
		return new String(cs);
	}
}
