/*
 * Tests the error view by building a fresh one in its own shown Stage before each test, over a
 * label that stands in for the program's content. Every touch of the scene goes through fx, which
 * runs the work on the FX thread and waits for it. Handlers that tests install write to calls, so
 * one assertion checks both which handlers ran and in what order. Flips animate on the FX thread,
 * so waitForFace polls from the test thread until the turn has ended.
 */
package uk.co.pelmedor.common.javafx.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import jakarta.ws.rs.core.Response.Status;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.ParallelCamera;
import javafx.scene.PerspectiveCamera;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import uk.co.pelmedor.common.javafx.components.HttpStatusCodeView.SnoozeType;

/**
 * Drives a real view in a shown Stage on the FX thread, through its own buttons and menu items.
 */
class HttpStatusCodeViewTest {
	/**
	 * JUnit makes a new test instance for each test, so this list starts empty every time.
	 */
	private final List<String> calls = new ArrayList<>();
	private HttpStatusCodeView view;
	private StackPane root;
	private Stage stage;

	@BeforeAll
	static void startToolkit() {
		// The toolkit can be started only once per JVM, which is why this runs once for the class.
		Platform.startup(() -> {});
		// Without this, hiding the only window in hideView could shut the toolkit down and leave
		// later tests nothing to run on.
		Platform.setImplicitExit(false);
	}

	@BeforeEach
	void showView() throws Exception {
		// Stages may only be created and shown on the FX thread.
		fx(() -> {
			view = new HttpStatusCodeView();
			root = new StackPane(new Label("behind"), view);
			stage = new Stage();
			stage.setScene(new Scene(root, 800, 600));
			stage.show();
		});
	}

	@AfterEach
	void hideView() throws Exception {
		fx(() -> stage.hide());
	}

	@Test
	void frontShowsNewestErrorWithCodeAndReasonOnlyOverGenericPicture() throws Exception {
		fx(() -> {
			assertNull(image().getImage());
			assertEquals("", text(view.getFront(), ".error-code-label"));
			// With 404 and then 503 added, the newest error, 503, fills the labels; it has no
			// picture of its own, so the generic picture and the others box are expected.
			add(Status.NOT_FOUND, Status.SERVICE_UNAVAILABLE);
			assertTrue(image().getImage().getUrl().endsWith("errors/error-others.jpg"));
			assertTrue(view.getFront().lookup(".others-box").isVisible());
			assertEquals("503", text(view.getFront(), ".error-code-label"));
			assertEquals("Service Unavailable", text(view.getFront(), ".error-reason-phrase-label"));
			add(Status.NOT_FOUND);
			assertTrue(image().getImage().getUrl().endsWith("errors/error-404.jpg"));
			assertFalse(view.getFront().lookup(".others-box").isVisible());
		});
	}

	@Test
	void showAllTurnsToListOfEveryErrorAndBackTurnsToFront() throws Exception {
		ZonedDateTime time = ZonedDateTime.now();
		fx(() -> {
			view.getHttpErrors().add(new HttpError(Status.FORBIDDEN, "Forbidden call", "Not allowed", time));
			view.getHttpErrors().add(new HttpError(Status.CONFLICT, "Conflicting call", "Changed meanwhile", time));
			button(view.getFront(), "Show All").fire();
			// The camera is expected to change as soon as the button fires, before the turn has
			// finished.
			assertInstanceOf(PerspectiveCamera.class, stage.getScene().getCamera());
		});
		// The wait must happen outside fx, because blocking the FX thread would also stop the
		// animation being waited on.
		waitForFace(view.getBack(), view.getFront());
		fx(() -> {
			// Laying out first makes the list create its cells, so the lookup below finds them.
			root.layout();
			List<String> rows = new ArrayList<>();
			for (Node node : view.getBack().lookupAll(".http-error-list-cell")) {
				// Empty rows of a list are cells too, with a null item, and are skipped.
				if (((ListCell<?>) node).getItem() != null) {
					rows.add(String.join("|", text(node, ".code-label"), text(node, ".name-label"), text(node, ".message-label"), text(node, ".time-label")));
				}
			}
			// The expected time is formatted the same way under the default locale, so the test
			// does not depend on that locale.
			String shown = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).format(time);
			assertEquals(List.of("403|Forbidden call|Not allowed|" + shown, "409|Conflicting call|Changed meanwhile|" + shown), rows);
			button(view.getBack(), "Back").fire();
		});
		waitForFace(view.getFront(), view.getBack());
	}

	@Test
	void clearRunsOnCloseWhileErrorsShowThenEmptiesBothFaces() throws Exception {
		fx(() -> {
			add(Status.NOT_FOUND, Status.BAD_REQUEST);
			// The handler reads the size while it runs, so "close 2" shows that onClose ran before
			// the list was emptied.
			view.setOnClose(() -> calls.add("close " + view.getHttpErrors().size()));
			// Clear is fired on the back face while the front is showing; fire works whether or
			// not the button can be seen.
			button(view.getBack(), "Clear").fire();
			assertEquals(List.of("close 2"), calls);
			assertTrue(view.getHttpErrors().isEmpty());
			assertNull(image().getImage());
		});
	}

	@Test
	void snoozeChoicesCloseThenReportTheirType() throws Exception {
		fx(() -> {
			view.setOnClose(() -> calls.add("close"));
			view.setOnSnooze(type -> calls.add(SnoozeType.toString(type)));
			// Each choice is expected to add "close" and then its type name; for example, "Off"
			// adds "close" and then "none".
			for (String choice : List.of("Off", "For this session", "For today", "Always")) {
				((MenuButton) button(view.getFront(), "Snooze")).getItems().stream()
						.filter(item -> choice.equals(item.getText())).findFirst().orElseThrow().fire();
			}
			assertEquals(List.of("close", "none", "close", "session", "close", "today", "close", "always"), calls);
		});
	}

	@Test
	void frontCloseRaisesViewAboveWhatOnCloseAddedButBackCloseDoesNot() throws Exception {
		fx(() -> {
			view.setOnClose(() -> root.getChildren().add(new Label("added by the handler")));
			((ButtonBase) view.getFront().lookup(".close-button")).fire();
			// The handler added a label after the view, but the view is expected back on top after
			// a front close.
			assertSame(view, last());
			button(view.getBack(), "Close").fire();
			// After a back close, the handler's new label stays last.
			assertInstanceOf(Label.class, last());
		});
	}

	@Test
	void buttonsAreDisabledWhileTheHandlersTheyCallAreUnset() throws Exception {
		fx(() -> {
			view.setOnSnooze(type -> {});
			for (Pane face : List.of(view.getFront(), view.getBack())) {
				assertTrue(button(face, "Clear").isDisabled());
				assertTrue(button(face, "Snooze").isDisabled());
			}
			assertTrue(view.getFront().lookup(".close-button").isDisabled());
			assertTrue(button(view.getBack(), "Close").isDisabled());
			view.setOnSnooze(null);
			view.setOnClose(() -> {});
			for (Pane face : List.of(view.getFront(), view.getBack())) {
				assertFalse(button(face, "Clear").isDisabled());
				assertTrue(button(face, "Snooze").isDisabled());
			}
			assertFalse(view.getFront().lookup(".close-button").isDisabled());
			assertFalse(button(view.getBack(), "Close").isDisabled());
		});
	}

	@Test
	void snoozeTypeNamesRoundTrip() {
		for (SnoozeType type : SnoozeType.values()) {
			String name = SnoozeType.toString(type);
			// Locale.ROOT keeps the lower-casing independent of the default locale.
			assertEquals(type.name().toLowerCase(Locale.ROOT), name);
			assertSame(type, SnoozeType.fromString(name));
		}
	}

	@Test
	void snoozeTypeRefusesOtherText() {
		// Matching is exact: "Today" and "ALWAYS" are refused even though their lower-case forms
		// are accepted.
		for (String text : List.of("Today", "ALWAYS", "later", "")) {
			assertThrows(IllegalArgumentException.class, () -> SnoozeType.fromString(text));
		}
	}

	@Test
	void sceneLeftGetsParallelCameraAndSceneJoinedRaisesView() throws Exception {
		fx(() -> {
			Scene left = stage.getScene();
			left.setCamera(new PerspectiveCamera());
			// Putting the view into a new parent takes it out of root, so it leaves the scene it
			// was shown in.
			StackPane other = new StackPane(view, new Label("added later"));
			assertInstanceOf(ParallelCamera.class, left.getCamera());
			stage.setScene(new Scene(other));
			// The view was added first, yet it is expected to end up last once it joins the new
			// scene.
			assertSame(view, other.getChildren().get(other.getChildren().size() - 1));
		});
	}

	@Test
	void stylesheetAndSixPicturesLoadFromClasspath() throws Exception {
		fx(() -> {
			assertTrue(view.getUserAgentStylesheet().endsWith("http-status-code-view.css"));
			// CSS is normally applied only on a pulse, so it is forced here before the background
			// is read.
			root.applyCss();
			assertEquals(Color.WHITE, ((Region) view.getFront().lookup(".front-view")).getBackground().getFills().get(0).getFill());
			for (Status code : List.of(Status.BAD_REQUEST, Status.UNAUTHORIZED, Status.FORBIDDEN, Status.NOT_FOUND, Status.INTERNAL_SERVER_ERROR, Status.GONE)) {
				add(code);
				assertFalse(image().getImage().isError(), code.toString());
				// A width of 700 shows that a picture was actually decoded, not merely that
				// loading raised no error.
				assertEquals(700, image().getImage().getWidth());
			}
		});
	}

	/**
	 * Uses the reason phrase as the message and an empty description, which is enough for tests
	 * that only look at codes.
	 */
	private void add(Status... codes) {
		for (Status code : codes) {
			view.getHttpErrors().add(new HttpError(code, code.getReasonPhrase(), "", ZonedDateTime.now()));
		}
	}

	private ImageView image() {
		return (ImageView) view.getFront().lookup(".image-view");
	}

	private Node last() {
		return root.getChildren().get(root.getChildren().size() - 1);
	}

	private static String text(Node parent, String styleClass) {
		return ((Label) parent.lookup(styleClass)).getText();
	}

	private static ButtonBase button(Pane face, String text) {
		// Every child of a button bar is cast to ButtonBase; orElseThrow fails the test when no
		// button has the given text.
		return face.lookupAll(".button-bar > *").stream().map(ButtonBase.class::cast)
				.filter(button -> text.equals(button.getText())).findFirst().orElseThrow();
	}

	/** A flip has ended once the panel lies flat again with only the expected face visible. */
	private void waitForFace(Pane shown, Pane hidden) throws Exception {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
		// Each check runs on the FX thread, so visibility and rotation are read together; the
		// second half of the turn ends at exactly 0, while the visibility checks rule out the 0
		// before the flip starts.
		while (!fx(() -> shown.isVisible() && !hidden.isVisible() && view.getRotate() == 0)) {
			assertTrue(System.nanoTime() < end, "the flip did not end");
			Thread.sleep(20);
		}
	}

	/**
	 * Wraps the work as a Callable that returns null, so both kinds of work share one wait and one
	 * way of rethrowing.
	 */
	private static void fx(Runnable work) throws Exception {
		fx(() -> {
			work.run();
			return null;
		});
	}

	/** Runs work on the FX thread and waits for it, passing on what it throws. */
	private static <T> T fx(Callable<T> work) throws Exception {
		FutureTask<T> task = new FutureTask<>(work);
		Platform.runLater(task);
		try {
			// The ten-second limit throws a TimeoutException if the FX thread is stuck, so the
			// test fails instead of hanging.
			return task.get(10, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			// Unwrapping rethrows the work's own exception, so a failed assertion, which is an
			// Error, is reported as itself rather than as an ExecutionException.
			if (e.getCause() instanceof Exception cause) {
				throw cause;
			}
			throw (Error) e.getCause();
		}
	}
}
