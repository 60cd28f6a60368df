/*
 * An IOException subtype for an unexpected HTTP response code, so IOException handlers also catch
 * it.
 */
package biz.rallerio.newsfeed.net;

import java.io.IOException;

public class UnexpectedHttpResponseCodeException extends IOException {

	private static final long serialVersionUID = 587257954009283762L;

	public UnexpectedHttpResponseCodeException() {
		super();
	}

	public UnexpectedHttpResponseCodeException(String message) {
		super(message);
	}
}
