package mview.plugin.bus;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.layout.Region;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells a callback the new size of a pane whenever its width or height changes. A width and a
 * height change in the same pulse give one call.
 */
public class MyFxResizedTracker {
	protected static Logger log = LoggerFactory.getLogger(MyFxResizedTracker.class);

	public interface IResizedTracker {
		void onResized(double w, double h);
	}

	private final Region pane;
	private IResizedTracker tracker = null;
	/**
	 * Set while a refresh is queued; further changes in the same pulse queue nothing, since the
	 * queued refresh reads the size then.
	 */
	private boolean bPending = false;

	public MyFxResizedTracker(Region pane) {
		this.pane = pane;
		ChangeListener<Number> l = (o, oldVal, newVal) -> {
			if (bPending) return;
			bPending = true;
			// Runs after the current change handling, so width and height both hold their new
			// values.
			Platform.runLater(() -> {
				bPending = false;
				refresh();
			});
		};
		pane.widthProperty().addListener(l);
		pane.heightProperty().addListener(l);
	}

	public void tracking(IResizedTracker tracker) {
		this.tracker = tracker;
	}

	/** Calls the callback now with the pane's current size. */
	public void refresh() {
		// Nothing happens until tracking has set a callback.
		if (tracker != null) tracker.onResized(pane.getWidth(), pane.getHeight());
	}
}
