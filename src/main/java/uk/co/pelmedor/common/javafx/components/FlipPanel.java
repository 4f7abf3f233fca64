package uk.co.pelmedor.common.javafx.components;

import javafx.animation.RotateTransition;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.scene.transform.Rotate;
import javafx.util.Duration;

/**
 * A panel with two faces, of which one is shown at a time; a flip turns the panel about its
 * vertical axis to show the other face.
 */
public class FlipPanel extends StackPane {
	/**
	 * Each half of a flip takes this long, so a whole flip lasts 400 ms.
	 */
	private static final Duration HALF_FLIP = Duration.millis(200);

	private final StackPane front = new StackPane();
	private final StackPane back = new StackPane();

	public FlipPanel() {
		setRotationAxis(Rotate.Y_AXIS);
		// A hidden face takes no clicks, so only the face in view can be used.
		back.setVisible(false);
		// A StackPane draws its last child on top, so the front is added after the back to be
		// shown first.
		getChildren().addAll(back, front);
	}

	public final StackPane getFront() {
		return front;
	}

	public final StackPane getBack() {
		return back;
	}

	public void flipToBack() {
		flip(front, back);
	}

	public void flipToFront() {
		flip(back, front);
	}

	private void flip(Node from, Node to) {
		// The panel turns as a whole, so both faces turn with it.
		RotateTransition toEdge = new RotateTransition(HALF_FLIP, this);
		toEdge.setFromAngle(0);
		toEdge.setToAngle(90);
		RotateTransition toFlat = new RotateTransition(HALF_FLIP, this);
		// Going on from the other edge keeps the turn in one direction and leaves the new face
		// the right way round.
		toFlat.setFromAngle(-90);
		toFlat.setToAngle(0);
		// The faces swap while the panel is edge-on, where neither can be seen.
		toEdge.setOnFinished(evt -> {
			from.setVisible(false);
			to.setVisible(true);
			toFlat.play();
		});
		toEdge.play();
	}
}
