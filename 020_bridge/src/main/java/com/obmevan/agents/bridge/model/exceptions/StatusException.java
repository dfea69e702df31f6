/*
 * Unchecked exception carrying a type and a message that ExceptionUtils annotations may inject;
 * each getter falls back to a default when its field is unset.
 */
package com.obmevan.agents.bridge.model.exceptions;

import cattura.utils.exception.ExceptionUtils;

public class StatusException extends RuntimeException {

	@ExceptionUtils.Inject.Type
	private String _type;

	@ExceptionUtils.Inject.Message
	private String _message;

	public String getType() {
		// When no type is injected, the runtime class name is used, so each subclass reports its
		// own name.
		return _type == null ? getClass().getName() : _type;
	}

	@Override
	public String getMessage() {
		return _message == null ? super.getMessage() : _message;
	}

	public StatusException() {
	}

	public StatusException(String message) {
		super(message);
	}

	public StatusException(String message, Throwable cause) {
		super(message, cause);
	}

}
