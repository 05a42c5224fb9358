import java.applet.AppletContext;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;

// The window that a click on a copy not registered for its web host shows
public class Lware extends Frame {

	public Lware(AppletContext context, Label label) {
		add(label);
		pack();
	}

	// Closing the window hides it until the next click
	public boolean handleEvent(Event e) {
		if (e.id == Event.WINDOW_DESTROY) {
			hide();
			return true;
		}
		return super.handleEvent(e);
	}
}
