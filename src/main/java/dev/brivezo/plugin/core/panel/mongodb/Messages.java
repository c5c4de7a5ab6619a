package dev.brivezo.plugin.core.panel.mongodb;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import lombok.extern.slf4j.Slf4j;

/**
 * User-facing text from {@code messages*.properties}.
 *
 * <p>An unresolved key shows itself rather than failing, and a broken template shows as written.
 */
@Slf4j
public final class Messages {

	static final String BUNDLE = "dev.brivezo.plugin.core.panel.mongodb.messages";

	// no fallback to the system default locale: a missing language goes straight to the base bundle
	private static final ResourceBundle.Control NO_SYSTEM_FALLBACK =
			ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

	private static volatile Locale locale = Locale.ENGLISH;

	/**
	 * Loaded eagerly; a missing base bundle fails class initialization.
	 */
	private static volatile ResourceBundle bundle = load(Locale.ENGLISH);

	private Messages() {
	}

	/** Switches the plugin to the given language; {@code null} means English. */
	public static void use(final Locale language) {
		final Locale target = language == null ? Locale.ENGLISH : language;
		// The bundle is loaded before the locale is published, so a missing bundle throws and
		// leaves both fields as they were.
		bundle = load(target);
		locale = target;
	}

	public static Locale locale() {
		return locale;
	}

	/** Plain: the text is looked up and used as-is. */
	public static String tr(final String key) {
		try {
			return bundle.getString(key);
		} catch (final MissingResourceException missing) {
			// the key itself stands in for the missing text
			log.warn("Missing message: {}", key);
			return key;
		}
	}

	/** Templated: {@link MessageFormat} placeholders ({@code {0}}, {@code {1}}, ...) take {@code args} by position. */
	public static String tr(final String key, final Object... args) {
		final String pattern = tr(key);
		// With no arguments the text is returned unformatted, so a stray apostrophe or brace in it
		// is shown as written.
		if (args == null || args.length == 0) {
			return pattern;
		}
		try {
			// The locale decides how numbers and dates in the arguments are formatted.
			return new MessageFormat(pattern, locale).format(args);
		} catch (final IllegalArgumentException malformed) {
			// a broken template degrades to the template, not a blank label in the middle of the UI
			log.warn("Malformed message {}: {}", key, malformed.getMessage());
			return pattern;
		}
	}

	static ResourceBundle load(final Locale language) {
		return ResourceBundle.getBundle(BUNDLE, language, Messages.class.getClassLoader(), NO_SYSTEM_FALLBACK);
	}
}
