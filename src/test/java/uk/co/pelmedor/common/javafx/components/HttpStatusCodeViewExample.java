package uk.co.pelmedor.common.javafx.components;

import java.time.ZonedDateTime;

import jakarta.ws.rs.core.Response;
import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

/**
 * The library's start: a window whose content is covered by the view, with one error for each
 * status code given as an argument, doing the caller's part and no more.
 */
public class HttpStatusCodeViewExample extends Application {
	@Override
	public void start(Stage stage) {
		StackPane root = new StackPane(new Label("The program's own content, behind the errors"));
		HttpStatusCodeView view = new HttpStatusCodeView();
		// Each argument must parse as an int, and fromStatusCode gives null for a code
		// Response.Status does not list.
		for (String code : getParameters().getRaw()) {
			view.getHttpErrors().add(new HttpError(Response.Status.fromStatusCode(Integer.parseInt(code)),
					"Request answered with " + code, "The server answered the example's request with status " + code + ".",
					ZonedDateTime.now()));
		}
		// The view does not remove itself, so closing it is left to this handler.
		view.setOnClose(() -> root.getChildren().remove(view));
		view.setOnSnooze(type -> System.out.println(HttpStatusCodeView.SnoozeType.toString(type)));
		root.getChildren().add(view);

		stage.setTitle("HttpStatusCodeView example");
		stage.setScene(new Scene(root, 800, 600));
		stage.show();
	}

	public static void main(String[] args) {
		launch(args);
	}
}
