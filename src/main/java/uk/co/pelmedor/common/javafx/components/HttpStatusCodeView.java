/*
 * Shows a flippable panel of HTTP errors. The front face pictures the newest entry in the shared
 * error list, and the back face lists every entry with its time, code and texts. Both faces read
 * the same httpErrors list, so adding or clearing entries updates the image, the labels and the
 * list together. The close, clear and snooze controls call the onClose and onSnooze callbacks, and
 * each stays disabled while a callback it needs is null.
 */
package uk.co.pelmedor.common.javafx.components;

import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.ParallelCamera;
import javafx.scene.PerspectiveCamera;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material.Material;

public class HttpStatusCodeView extends FlipPanel {
	/**
	 * This is the single source for both faces. A ListProperty also invalidates when its contents
	 * change, so bindings that name it as a dependency recompute on every add, remove or clear.
	 */
	private final ListProperty<HttpError> httpErrors = new SimpleListProperty<>(FXCollections.observableArrayList());
	/**
	 * While this is null, every close and clear button and both snooze menus are disabled.
	 */
	private final ObjectProperty<Runnable> onClose = new SimpleObjectProperty<>(this, "onClose");
	/**
	 * Receives the chosen snooze type after onClose has run; while it is null, the snooze menu on
	 * both faces is disabled.
	 */
	private final ObjectProperty<Consumer<SnoozeType>> onSnooze = new SimpleObjectProperty<>(this, "onSnooze");

	public HttpStatusCodeView() {
		getStyleClass().add("http-status-code-view");
		// restore the default camera on the scene this view leaves (the flip switches to a perspective camera)
		sceneProperty().addListener((ov, o, n) -> {
			if (o != null) {
				o.setCamera(new ParallelCamera());
			}
			// Moves the view to the top of its parent's stacking order whenever it joins a scene.
			if (n != null) {
				toFront();
			}
		});

		FrontView frontView = new FrontView();
		BackView backView = new BackView();

		getFront().getChildren().add(frontView);
		getBack().getChildren().add(backView);
	}

	@Override
	public String getUserAgentStylesheet() {
		// Throws NullPointerException if the stylesheet is missing from the class's package,
		// instead of passing on a null URL.
		return Objects.requireNonNull(HttpStatusCodeView.class.getResource("http-status-code-view.css")).toExternalForm();
	}

	public final ListProperty<HttpError> httpErrorsProperty() {
		return httpErrors;
	}

	public ObservableList<HttpError> getHttpErrors() {
		return httpErrors.get();
	}

	public final Runnable getOnClose() {
		return onClose.get();
	}

	public final ObjectProperty<Runnable> onCloseProperty() {
		return onClose;
	}

	public final void setOnClose(Runnable onClose) {
		this.onClose.set(onClose);
	}

	public final Consumer<SnoozeType> getOnSnooze() {
		return onSnooze.get();
	}

	public final ObjectProperty<Consumer<SnoozeType>> onSnoozeProperty() {
		return onSnooze;
	}

	public final void setOnSnooze(Consumer<SnoozeType> onSnooze) {
		this.onSnooze.set(onSnooze);
	}

	/**
	 * Each face builds its own copy, because a node can have only one parent. A click runs onClose
	 * first and then empties the shared list, which blanks the front image and labels and the back
	 * list at once. The disable binding keeps the click from reaching a null handler.
	 */
	private Button createClearAllButton() {
		Button clearAll = new Button("Clear");
		clearAll.setFocusTraversable(false);
		clearAll.disableProperty().bind(onCloseProperty().isNull());
		clearAll.setOnAction(evt -> {
			getOnClose().run();
			getHttpErrors().clear();
		});
		return clearAll;
	}

	private MenuButton createSnoozeButton() {
		MenuButton snoozeButton = new MenuButton("Snooze");
		snoozeButton.setFocusTraversable(false);
		// The menu needs both callbacks, because each item runs onClose before it hands its type
		// to onSnooze.
		snoozeButton.disableProperty().bind(onSnoozeProperty().isNull().or(onCloseProperty().isNull()));
		MenuItem snoozeOff = new MenuItem("Off");
		snoozeOff.setOnAction(evt -> {
			getOnClose().run();
			getOnSnooze().accept(SnoozeType.NONE);
		});
		MenuItem snoozeSession = new MenuItem("For this session");
		snoozeSession.setOnAction(evt -> {
			getOnClose().run();
			getOnSnooze().accept(SnoozeType.SESSION);
		});
		MenuItem snoozeToday = new MenuItem("For today");
		snoozeToday.setOnAction(evt -> {
			getOnClose().run();
			getOnSnooze().accept(SnoozeType.TODAY);
		});
		MenuItem snoozeAlways = new MenuItem("Always");
		snoozeAlways.setOnAction(evt -> {
			getOnClose().run();
			getOnSnooze().accept(SnoozeType.ALWAYS);
		});
		snoozeButton.getItems().setAll(snoozeOff, snoozeSession, snoozeToday, snoozeAlways);
		return snoozeButton;
	}

	public enum SnoozeType {

		NONE,
		SESSION,
		TODAY,
		ALWAYS;

		/**
		 * Maps each constant to a lowercase word that fromString turns back, for example TODAY
		 * gives "today" and "today" gives TODAY. A null argument throws NullPointerException from
		 * the switch.
		 */
		public static String toString(SnoozeType duration) {
			return switch (duration) {
				case NONE -> "none";
				case SESSION -> "session";
				case TODAY -> "today";
				case ALWAYS -> "always";
			};
		}

		/**
		 * Matching is exact and case-sensitive, so "Today" throws IllegalArgumentException, and a
		 * null name throws NullPointerException.
		 */
		public static SnoozeType fromString(String name) {
			return switch (name) {
				case "none" -> NONE;
				case "session" -> SESSION;
				case "today" -> TODAY;
				case "always" -> ALWAYS;
				default -> throw new IllegalArgumentException(name + " is not a valid snooze type");
			};
		}
	}

	private class FrontView extends StackPane {
		/**
		 * All six images load when the front face is built. If any resource is missing,
		 * requireNonNull throws and the view cannot be created.
		 */
		private final Image imageBadRequest = new Image(Objects.requireNonNull(HttpStatusCodeView.class.getResource("errors/error-400.jpg")).toExternalForm());
		private final Image imageUnauthorized = new Image(Objects.requireNonNull(HttpStatusCodeView.class.getResource("errors/error-401.jpg")).toExternalForm());
		private final Image imageForbidden = new Image(Objects.requireNonNull(HttpStatusCodeView.class.getResource("errors/error-403.jpg")).toExternalForm());
		private final Image imageNotFound = new Image(Objects.requireNonNull(HttpStatusCodeView.class.getResource("errors/error-404.jpg")).toExternalForm());
		private final Image imageInternalServer = new Image(Objects.requireNonNull(HttpStatusCodeView.class.getResource("errors/error-500.jpg")).toExternalForm());
		private final Image imageOthers = new Image(Objects.requireNonNull(HttpStatusCodeView.class.getResource("errors/error-others.jpg")).toExternalForm());

		public FrontView() {
			getStyleClass().add("front-view");

			ImageView imageView = new ImageView();
			imageView.setFitWidth(700);
			imageView.setPreserveRatio(true);
			// With an empty list the image is null. Otherwise the newest error's code picks one of
			// five specific images, and any other code falls through to imageOthers.
			imageView.imageProperty().bind(Bindings.createObjectBinding(() -> {
				if (getHttpErrors().isEmpty()) {
					return null;
				}
				// The newest error is the last one in the list, so the front face always shows the
				// most recently added error.
				HttpError newestError = getHttpErrors().get(getHttpErrors().size() - 1);

				return switch (newestError.getCode()) {
					case BAD_REQUEST -> imageBadRequest;
					case UNAUTHORIZED -> imageUnauthorized;
					case FORBIDDEN -> imageForbidden;
					case NOT_FOUND -> imageNotFound;
					case INTERNAL_SERVER_ERROR -> imageInternalServer;
					default -> imageOthers;
				};
			}, httpErrors));
			getChildren().add(imageView);

			Label errorCodeLabel = new Label();
			errorCodeLabel.getStyleClass().add("error-code-label");
			// Reads the same newest entry as the image binding, and shows empty text when the list
			// is empty.
			errorCodeLabel.textProperty().bind(Bindings.createStringBinding(() -> getHttpErrors().isEmpty()
					? ""
					: Integer.toString(getHttpErrors().get(getHttpErrors().size() - 1).getCode().getStatusCode()), httpErrors));

			Label errorReasonPhraseLabel = new Label();
			errorReasonPhraseLabel.getStyleClass().add("error-reason-phrase-label");
			errorReasonPhraseLabel.textProperty().bind(Bindings.createStringBinding(() -> getHttpErrors().isEmpty()
					? ""
					: getHttpErrors().get(getHttpErrors().size() - 1).getCode().getReasonPhrase(), httpErrors));

			VBox othersBox = new VBox(errorCodeLabel, errorReasonPhraseLabel);
			othersBox.getStyleClass().add("others-box");
			// The box with the numeric code and reason phrase shows only for codes that have no
			// picture of their own. With an empty list the image is null, so the box stays hidden.
			// Binding managed as well means the hidden box takes no layout space.
			othersBox.visibleProperty().bind(imageView.imageProperty().isEqualTo(imageOthers));
			othersBox.managedProperty().bind(imageView.imageProperty().isEqualTo(imageOthers));
			StackPane.setAlignment(othersBox, Pos.CENTER);
			getChildren().add(othersBox);

			MenuButton snoozeButton = createSnoozeButton();
			Button clearAll = createClearAllButton();

			Button showAll = new Button("Show All");
			showAll.setFocusTraversable(false);
			// Switches the scene's camera before flipToBack runs; the button can only be clicked
			// while it is in a scene, so getScene() has a value here.
			showAll.setOnAction(evt -> {
				getScene().setCamera(new PerspectiveCamera());
				flipToBack();
			});

			Button close = new Button();
			close.getStyleClass().add("close-button");
			close.setFocusTraversable(false);
			close.setGraphic(new FontIcon(Material.CLOSE));
			close.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
			close.disableProperty().bind(onCloseProperty().isNull());
			// Unlike the close button on the back face, this one also brings the whole view to the
			// top of its parent after the callback.
			close.setOnAction(evt -> {
				getOnClose().run();
				HttpStatusCodeView.this.toFront();
			});

			HBox buttonBar = new HBox(showAll, clearAll, snoozeButton, close);
			// Capping the bar at its preferred height stops the StackPane from stretching it over
			// the image.
			buttonBar.setMaxHeight(Region.USE_PREF_SIZE);
			buttonBar.getStyleClass().add("button-bar");
			StackPane.setAlignment(buttonBar, Pos.TOP_RIGHT);
			getChildren().add(buttonBar);
		}
	}

	private class BackView extends VBox {
		public BackView() {
			getStyleClass().add("back-view");
			
			MenuButton snoozeButton = createSnoozeButton();
			Button clearAll = createClearAllButton();

			Button backButton = new Button("Back");
			backButton.setGraphic(new FontIcon(Material.CHEVRON_LEFT));
			// Only flips the face; the perspective camera stays in place until the view leaves its
			// scene.
			backButton.setOnAction(evt -> flipToFront());

			Button close = new Button("Close");
			close.setGraphic(new FontIcon(Material.CLOSE));
			close.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
			close.disableProperty().bind(onCloseProperty().isNull());
			// Only runs the callback and leaves the list untouched, unlike Clear.
			close.setOnAction(evt -> getOnClose().run());

			HBox buttonBar = new HBox(backButton, clearAll, snoozeButton, close);
			buttonBar.setMaxHeight(Region.USE_PREF_SIZE);
			buttonBar.getStyleClass().add("button-bar");
			getChildren().add(buttonBar);

			ListView<HttpError> listView = new ListView<>();
			// With a zero preferred height the list asks for no space of its own and takes
			// whatever height the Vgrow setting gives it below the button bar.
			listView.setPrefHeight(0);
			// Binding to httpErrors shows the same list the front face reads, so entries appear
			// and disappear here as well.
			listView.itemsProperty().bind(httpErrors);
			listView.setCellFactory(view -> new HttpErrorListCell());
			getChildren().add(listView);
			VBox.setVgrow(listView, Priority.ALWAYS);
		}

		private static class HttpErrorListCell extends ListCell<HttpError> {
			/**
			 * Formats in the default locale's short date-time style, and one formatter is shared
			 * by every cell.
			 */
			private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT);

			private final Label timeLabel = new Label();
			private final Label codeLabel = new Label();
			private final Label messageLabel = new Label();
			private final Label nameLabel = new Label();

			/**
			 * The graphic tree is built once per cell. updateItem only rewrites the label texts as
			 * the ListView reuses the cell for other rows.
			 */
			public HttpErrorListCell() {
				getStyleClass().add("http-error-list-cell");

				// Lets the code label stretch to the full row height inside the outer HBox.
				codeLabel.setMaxHeight(Double.MAX_VALUE);
				codeLabel.getStyleClass().add("code-label");

				messageLabel.getStyleClass().add("message-label");
				messageLabel.setWrapText(true);
				// Keeping the minimum height at the preferred height stops a wrapped message from
				// being squeezed into one cut-off line.
				messageLabel.setMinHeight(Region.USE_PREF_SIZE);

				nameLabel.getStyleClass().add("name-label");
				nameLabel.setWrapText(true);
				nameLabel.setMinHeight(Region.USE_PREF_SIZE);
				nameLabel.setMaxWidth(Double.MAX_VALUE);
				HBox.setHgrow(nameLabel, Priority.ALWAYS);
				timeLabel.getStyleClass().add("time-label");
				// The time label never shrinks below its text, so the growing name label absorbs
				// any shortfall in width.
				timeLabel.setMinWidth(Region.USE_PREF_SIZE);
				HBox nameTimeBox = new HBox(nameLabel, timeLabel);
				nameTimeBox.getStyleClass().add("name-time-box");

				VBox vbox = new VBox(nameTimeBox, messageLabel);
				vbox.getStyleClass().add("text-box");
				HBox.setHgrow(vbox, Priority.ALWAYS);

				HBox hbox = new HBox(10, codeLabel, vbox);
				hbox.getStyleClass().add("box");

				setGraphic(hbox);
				setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
				// A zero preferred width makes the cell follow the list's width rather than its
				// content's, so long texts wrap instead of widening the row.
				setPrefWidth(0);
			}

			@Override
			protected void updateItem(HttpError item, boolean empty) {
				super.updateItem(item, empty);
				// Empty and reused cells blank every label and hide the code label, so no text
				// from an earlier item stays on screen.
				if (!empty && item != null) {
					codeLabel.setText(Integer.toString(item.getCode().getStatusCode()));
					codeLabel.setVisible(true);
					timeLabel.setText(DATE_TIME_FORMATTER.format(item.getZonedDateTime()));
					messageLabel.setText(item.getDescription());
					// The name line shows getMessage, while the wrapped line below it shows
					// getDescription.
					nameLabel.setText(item.getMessage());
				} else {
					codeLabel.setText("");
					codeLabel.setVisible(false);
					timeLabel.setText("");
					messageLabel.setText("");
					nameLabel.setText("");
				}
			}
		}
	}
}
