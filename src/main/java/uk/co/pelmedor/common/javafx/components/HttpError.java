/*
 * Holds one error as a JAX-RS status, a message, a description and a time, all fixed when built
 * and only read afterwards; the constructor checks nothing, so any of them may be null.
 */
package uk.co.pelmedor.common.javafx.components;

import java.time.ZonedDateTime;

import jakarta.ws.rs.core.Response;

/**
 * One error a server answered with, as the view lists it.
 */
public class HttpError {
	private final Response.Status code;
	private final String message;
	private final String description;
	private final ZonedDateTime zonedDateTime;

	public HttpError(Response.Status code, String message, String description, ZonedDateTime zonedDateTime) {
		this.code = code;
		this.message = message;
		this.description = description;
		this.zonedDateTime = zonedDateTime;
	}

	public final Response.Status getCode() {
		return code;
	}

	public final String getMessage() {
		return message;
	}

	public final String getDescription() {
		return description;
	}

	public final ZonedDateTime getZonedDateTime() {
		return zonedDateTime;
	}
}
