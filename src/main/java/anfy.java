import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.MemoryImageSource;

// Image producer that init() falls back on when MemoryImageSource can't animate:
// it keeps the consumer an image registers and sends it the grid again on each startProduction()
public class anfy extends MemoryImageSource {
	ImageConsumer consumer;

	public anfy(int w, int h, ColorModel cm, byte[] pix, int off, int scan) {
		super(w, h, cm, pix, off, scan);
		setAnimated(true);
	}

	public anfy(int w, int h, ColorModel cm, int[] pix, int off, int scan) {
		super(w, h, cm, pix, off, scan);
		setAnimated(true);
	}

	public synchronized void addConsumer(ImageConsumer ic) {
		consumer = ic;
		super.addConsumer(ic);
	}

	public synchronized ImageConsumer getConsumer() {
		return consumer;
	}

	// The grid's current pixels as a new frame
	public synchronized void startProduction(ImageConsumer ic) {
		if (isConsumer(ic)) {
			newPixels();
		} else if (ic != null) {
			addConsumer(ic);
		}
	}
}
