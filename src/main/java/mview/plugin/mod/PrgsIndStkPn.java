package mview.plugin.mod;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Progress overlay centred on its parent pane: a ProgressIndicator, a message, a count and a
 * Cancel button. Workers poll isActive() and the counts, which are volatile; the changing calls
 * run on the FX thread. When cur reaches tot the overlay shows "done" and the button becomes
 * Close; isActive() turns false only by hide(), end() or the button.
 */
public class PrgsIndStkPn extends StackPane {
	protected static Logger log = LoggerFactory.getLogger(PrgsIndStkPn.class);

	private final AnchorPane host;
	private final ProgressIndicator pi = new ProgressIndicator();
	private final Label lbText = new Label();
	private final Label lbCount = new Label();
	private final Button btn = new Button("Cancel");
	private volatile boolean bActive = false;
	private volatile int cur = 0;
	private volatile int tot = 0;
	/**
	 * Not volatile; only the FX thread reads or writes it.
	 */
	private boolean bWaiting = true;

	/** Adds itself to parent, hidden. */
	public PrgsIndStkPn(AnchorPane parent, double w, double h) {
		this.host = parent;
		setPrefSize(w, h);
		setMaxSize(w, h);
		setStyle("-fx-background-color: rgba(0,0,0,0.7); -fx-background-radius: 12;");
		lbText.setStyle("-fx-text-fill: white; -fx-font-size: 14;");
		lbText.setWrapText(true);
		lbCount.setStyle("-fx-text-fill: white;");
		pi.setPrefSize(w / 3, h / 3);
		// Cancel and Close both just hide, so a worker sees isActive() false either way.
		btn.setOnAction(e -> hide());
		VBox vb = new VBox(10, pi, lbText, lbCount, btn);
		vb.setAlignment(Pos.CENTER);
		getChildren().add(vb);
		setVisible(false);
		// The overlay joins the parent at construction, so each instance adds one more child.
		parent.getChildren().add(this);
		// The parent may not have a size yet; show() centres it again.
		reallocate();
	}

	public void show() {
		bActive = true;
		setVisible(true);
		reallocate();
		// Brings it above siblings added after it.
		toFront();
	}

	/** Closes the overlay; a worker polling isActive() stops. */
	public void hide() {
		bActive = false;
		setVisible(false);
	}

	public boolean isActive() {
		return bActive;
	}

	/** Indeterminate mode. */
	public void waiting() {
		bWaiting = true;
		refresh();
	}

	/** Starts determinate progress from 0. */
	public void beg() {
		bWaiting = false;
		cur = 0;
		refresh();
	}

	/** Finished with success: shows 100 % and closes. */
	public void end() {
		// With tot 0 this leaves cur at 0 and no "done" is shown.
		cur = tot;
		refresh();
		hide();
	}

	public void setText(String s) {
		lbText.setText(s);
	}

	public void setTot(int tot) {
		this.tot = tot;
		refresh();
	}

	public int getTot() {
		return tot;
	}

	public void setCur(int cur) {
		this.cur = cur;
		refresh();
	}

	public int getCur() {
		return cur;
	}

	public void inc() {
		// cur++ on a volatile is not atomic; it relies on every changing call running on the FX
		// thread.
		cur++;
		refresh();
	}

	/** Re-centres on the parent, e.g. after it was resized. */
	public void reallocate() {
		// Example: a parent 800 wide and an overlay 300 wide give x=250.
		setLayoutX((host.getWidth() - getPrefWidth()) / 2);
		setLayoutY((host.getHeight() - getPrefHeight()) / 2);
	}

	private void refresh() {
		// With tot 0 the progress is never done and the count label is empty.
		boolean bDone = tot > 0 && cur >= tot;
		lbCount.setText(tot > 0 ? cur + " / " + tot + (bDone ? "  done" : "") : "");
		if (bDone) pi.setProgress(1);
		else pi.setProgress(bWaiting || tot <= 0 ? ProgressIndicator.INDETERMINATE_PROGRESS : (double) cur / tot);
		btn.setText(bDone ? "Close" : "Cancel");
	}
}
