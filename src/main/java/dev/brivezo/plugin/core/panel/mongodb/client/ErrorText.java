package dev.brivezo.plugin.core.panel.mongodb.client;

import com.mongodb.MongoCommandException;
import com.mongodb.MongoSecurityException;
import com.mongodb.MongoTimeoutException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Driver exception → one line a human can act on.
 *
 * <p>A security failure is described by its cause, the {@code MongoCommandException} the driver
 * wrapped. A timeout is described per server address, with the last exception the driver reported
 * for it.
 */
public final class ErrorText {

	private static final int MAX = 600;

	private ErrorText() {
	}

	public static String describe(final Throwable e) {
		if (e instanceof MongoSecurityException security) {
			// The driver wraps the real reason; the cause's text is preferred over the wrapper's.
			final Throwable cause = security.getCause();
			final String reason;
			if (cause instanceof MongoCommandException command) {
				reason = command.getErrorMessage();
			} else if (cause != null && cause.getMessage() != null) {
				reason = cause.getMessage();
			} else {
				reason = security.getMessage();
			}
			// Every result goes through clip, so no returned line exceeds 600 characters plus
			// "...".
			return clip("Authentication failed: " + reason);
		}
		if (e instanceof MongoTimeoutException) {
			return clip(serversUnreachable(e.getMessage()));
		}
		if (e instanceof MongoCommandException command) {
			return clip(command.getErrorCodeName() + " (" + command.getErrorCode() + "): " + command.getErrorMessage());
		}
		final String message = e.getMessage();
		return clip(message == null || message.isBlank() ? e.getClass().getSimpleName() : message);
	}

	/**
	 * Splits the driver's timeout message into one block per server address and reports, for each,
	 * the last braced {@code *Exception}/{@code *Error} found in it.
	 */
	static String serversUnreachable(final String message) {
		final String text = message == null ? "" : message;
		final List<String> reasons = new ArrayList<>();
		final Matcher server = SERVER.matcher(text);
		// where each server block starts, and its address
		final List<Integer> starts = new ArrayList<>();
		final List<String> addresses = new ArrayList<>();
		while (server.find()) {
			starts.add(server.start());
			addresses.add(server.group(1));
		}
		for (int i = 0; i < starts.size(); i++) {
			// a block runs to the next address, or to the end of the message
			final String segment = text.substring(starts.get(i), i + 1 < starts.size() ? starts.get(i + 1) : text.length());
			final Matcher exception = EXCEPTION.matcher(segment);
			String last = null;
			while (exception.find()) {
				final String found = exception.group(1);
				// strip the package from the exception class name
				final int colon = found.indexOf(':');
				final String type = colon < 0 ? found : found.substring(0, colon);
				// "java.net.UnknownHostException: h" becomes "UnknownHostException: h", which hint
				// matches by prefix.
				last = type.substring(type.lastIndexOf('.') + 1) + (colon < 0 ? "" : found.substring(colon));
			}
			reasons.add(addresses.get(i) + ": " + (last == null ? "no answer yet" : last.strip()) + hint(last));
		}
		if (reasons.isEmpty()) {
			// No address found: the raw text is kept rather than an empty list.
			return "No server could be reached: " + text;
		}
		return "No server could be reached. " + String.join("; ", reasons);
	}

	/**
	 * Suggests a remedy for an untrusted server certificate or an unknown host.
	 */
	private static String hint(final String reason) {
		if (reason == null) {
			return "";
		}
		if (reason.contains("certification path") || reason.contains("PKIX")) {
			return " (the server's certificate is not trusted: set its CA certificate on the TLS tab)";
		}
		if (reason.startsWith("UnknownHostException")) {
			return " (unknown host: check the name, or connect through the SSH tunnel that can see it)";
		}
		return "";
	}

	// "{address=host:port, ..." — the start of one server block
	private static final Pattern SERVER = Pattern.compile("\\{address=([^,}]+)");

	// a braced exception or error class name, with an optional message after a colon
	private static final Pattern EXCEPTION =
			Pattern.compile("\\{([\\w.$]+(?:Exception|Error)(?::[^{}]*)?)\\}");

	/** True when any exception in the cause chain is a {@link MongoSecurityException}. */
	public static boolean isAuthenticationFailure(final Throwable e) {
		// Walks the whole cause chain; a security failure wrapped in another exception still
		// counts.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof MongoSecurityException) {
				return true;
			}
		}
		return false;
	}

	private static String clip(final String text) {
		return text.length() <= MAX ? text : text.substring(0, MAX) + "...";
	}
}
