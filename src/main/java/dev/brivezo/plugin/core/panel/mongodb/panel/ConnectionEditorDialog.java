/*
 * A modal Swing editor for one MongoDB connection profile: showNew or showEdit builds the dialog,
 * blocks in setVisible until it is disposed, and then returns the result field. The auth and proxy
 * combo listeners re-run onAuthChanged and onProxyChanged, which enable fields and relabel them
 * for the chosen type. absorbUriCredentials moves credentials out of the URI on blur and again
 * before each test or OK. OK validates the form, builds a profile, and pairs it with typed secrets
 * only where they apply; Test runs the Tester on a virtual thread and posts its outcome back to
 * the Swing event thread.
 */
package dev.brivezo.plugin.core.panel.mongodb.panel;

import dev.brivezo.plugin.core.panel.mongodb.Messages;
import dev.brivezo.plugin.core.panel.mongodb.connection.AuthType;
import dev.brivezo.plugin.core.panel.mongodb.connection.MongoConnectionProfile;
import dev.brivezo.plugin.core.panel.mongodb.connection.MongoConnector;
import dev.brivezo.plugin.core.panel.mongodb.connection.ProxyType;
import dev.brivezo.plugin.core.panel.mongodb.connection.UriCredentials;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Modal dialog that creates or edits one {@link MongoConnectionProfile}.
 *
 * <p>The connection URI drives what the credential fields contain, while the
 * authentication method and the proxy type switch which credential fields apply.
 * Fields that do not apply are disabled rather than hidden, so the dialog keeps
 * a stable layout.
 *
 * <h2>Blur-absorbs-credentials</h2>
 * When the URI field loses focus, any {@code user:password@host} credential
 * is pulled out of the URI and moved into the dedicated fields, and the auth
 * type is inferred from {@code authMechanism}.
 *
 * <h2>Secrets never silently round-trip</h2>
 * The password fields start empty. When editing an existing profile, a remembered
 * secret shows only a tooltip telling the user it is kept — it is never copied
 * into the field.
 */
public final class ConnectionEditorDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** The outcome of a successful dialog: the profile plus any typed secrets. */
	public record Result(
			MongoConnectionProfile profile,
			String secret,
			boolean rememberSecret,
			String tlsSecret,
			boolean rememberTlsSecret,
			String proxySecret,
			boolean rememberProxySecret) {
	}

	/**
	 * Which secrets already exist for the profile being edited. The dialog uses
	 * this only to label the password fields — the values are never loaded here.
	 */
	public record Stored(boolean secret, boolean tlsSecret, boolean proxySecret) {
		/**
		 * Used by showEdit when the caller passes null, so no password field gets the keep tooltip
		 * and each remember box follows only the profile's settings.
		 */
		static final Stored NONE = new Stored(false, false, false);
	}

	/** Runs the connection test off the EDT. Throws to report failure. */
	@FunctionalInterface
	public interface Tester {
		/**
		 * Called from a virtual thread started by runTest. The returned text is shown in the
		 * status area, and a thrown exception's message is shown through the editor.test.failed
		 * message instead.
		 */
		String test(MongoConnectionProfile profile, MongoConnector.Secrets secrets) throws Exception;
	}

	// --- identity / connection string --------------------------------------

	private final JTextField nameField = new JTextField(36);
	/**
	 * Losing focus runs absorbUriCredentials, and runTest and onOk run it again. Pressing Enter
	 * triggers the default OK button without the field losing focus.
	 */
	private final JTextField uriField = new JTextField(36);

	// --- authentication -----------------------------------------------------

	private final JComboBox<AuthType> authCombo = new JComboBox<>(AuthType.values());
	/**
	 * The text is set by onAuthChanged, not at construction, so it stays empty until that method
	 * first runs.
	 */
	private final JLabel usernameLabel = new JLabel();
	private final JTextField usernameField = new JTextField(20);
	private final JLabel secretLabel = new JLabel();
	private final JPasswordField secretField = new JPasswordField(20);
	/**
	 * The three remember boxes start checked; populateFrom overrides them when editing.
	 */
	private final JCheckBox rememberBox = new JCheckBox(Messages.tr("secret.remember"), true);
	private final JTextField authSourceField = new JTextField(20);
	private final JTextField mechanismPropertiesField = new JTextField(28);

	// --- TLS ----------------------------------------------------------------

	private final JCheckBox tlsBox = new JCheckBox(Messages.tr("editor.tls"));
	private final JTextField caField = new JTextField(26);
	private final JTextField certificateField = new JTextField(26);
	/**
	 * No listener enables or disables the TLS fields, so they stay editable whatever tlsBox shows.
	 */
	private final JPasswordField certificatePasswordField = new JPasswordField(20);
	private final JCheckBox rememberCertificatePasswordBox = new JCheckBox(Messages.tr("secret.remember"), true);
	private final JCheckBox invalidHostnamesBox = new JCheckBox(Messages.tr("editor.tls.invalid.hostnames"));
	private final JCheckBox invalidCertificatesBox = new JCheckBox(Messages.tr("editor.tls.invalid.certificates"));

	// --- proxy ---------------------------------------------------------------

	private final JComboBox<ProxyType> proxyCombo = new JComboBox<>(ProxyType.values());
	private final JTextField proxyHostField = new JTextField(24);
	private final JTextField proxyPortField = new JTextField(6);
	private final JTextField proxyUsernameField = new JTextField(20);
	private final JLabel proxyPasswordLabel = new JLabel();
	private final JPasswordField proxyPasswordField = new JPasswordField(20);
	private final JCheckBox rememberProxyBox = new JCheckBox(Messages.tr("secret.remember"), true);
	private final JTextField sshKeyField = new JTextField(22);
	/**
	 * Kept as a field, unlike the browse buttons made in withBrowse, so onProxyChanged can enable
	 * it for SSH alone.
	 */
	private final JButton sshKeyBrowse = new JButton(Messages.tr("editor.browse"));

	/**
	 * Holds validation errors, test progress and results, and the credentials-moved notice. It is
	 * read-only and wraps on word boundaries.
	 */
	private final JTextArea statusArea = new JTextArea(3, 1);
	private final JButton testButton = new JButton(Messages.tr("editor.test"));

	private final Tester tester;
	/**
	 * Null for a new connection. For an edit it is passed to the builder so the saved profile
	 * keeps its identity.
	 */
	private String idBeingEdited;

	/**
	 * Set only by onOk after validation passes. Cancel, Escape and the window close button dispose
	 * without setting it, so the show methods return null.
	 */
	private Result result;

	/**
	 * APPLICATION_MODAL is what makes setVisible(true) in the show methods block until dispose.
	 */
	private ConnectionEditorDialog(Window owner, String title, Tester tester) {
		super(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
		this.tester = tester;
		buildUi();
	}

	/** Shows the dialog for a brand-new connection. Returns {@code null} on cancel. */
	public static Result showNew(Window owner, Tester tester) {
		ConnectionEditorDialog dialog = new ConnectionEditorDialog(owner, Messages.tr("editor.title.new"), tester);
		dialog.uriField.setText("mongodb://localhost:27017");
		// Called explicitly so labels and enabled states match the combos' first items, even
		// though the user has changed nothing.
		dialog.onAuthChanged();
		dialog.onProxyChanged();
		dialog.setVisible(true);
		return dialog.result;
	}

	/** Shows the dialog pre-filled from {@code existing}. Returns {@code null} on cancel. */
	public static Result showEdit(Window owner, MongoConnectionProfile existing, Stored stored, Tester tester) {
		ConnectionEditorDialog dialog = new ConnectionEditorDialog(owner, Messages.tr("editor.title.edit"), tester);
		// populateFrom runs after buildUi, so any keep tooltip it sets replaces the tooltip
		// buildUi gave that field.
		dialog.populateFrom(existing, stored == null ? Stored.NONE : stored);
		dialog.setVisible(true);
		return dialog.result;
	}

	private void populateFrom(MongoConnectionProfile p, Stored stored) {
		idBeingEdited = p.getId();
		nameField.setText(p.getName());
		uriField.setText(p.getConnectionString());
		authCombo.setSelectedItem(p.getEffectiveAuthType());
		usernameField.setText(p.getUsername());
		authSourceField.setText(p.getAuthSource());
		mechanismPropertiesField.setText(p.getAuthMechanismProperties());
		// Checked when a secret is already stored, or when the auth type takes no secret (the box
		// is then disabled anyway). For example, a password-type profile with nothing stored
		// starts unchecked, so a newly typed password is not remembered unless the user ticks the
		// box.
		rememberBox.setSelected(stored.secret() || !p.getEffectiveAuthType().takesSecret());
		keepTooltip(secretField, stored.secret());

		tlsBox.setSelected(p.isTls());
		caField.setText(p.getTlsCaFile());
		certificateField.setText(p.getTlsCertificateFile());
		invalidHostnamesBox.setSelected(p.isTlsAllowInvalidHostnames());
		invalidCertificatesBox.setSelected(p.isTlsAllowInvalidCertificates());
		// Same rule for the certificate password: checked if one is stored or if the profile has
		// no client certificate.
		rememberCertificatePasswordBox.setSelected(stored.tlsSecret() || !p.hasClientCertificate());
		keepTooltip(certificatePasswordField, stored.tlsSecret());

		proxyCombo.setSelectedItem(p.getEffectiveProxyType());
		proxyHostField.setText(p.getProxyHost());
		proxyPortField.setText(p.getProxyPort());
		proxyUsernameField.setText(p.getProxyUsername());
		sshKeyField.setText(p.getSshKeyPath());
		// Same rule for the proxy password: checked if one is stored or if no proxy is configured.
		rememberProxyBox.setSelected(stored.proxySecret() || p.getEffectiveProxyType() == ProxyType.NONE);
		keepTooltip(proxyPasswordField, stored.proxySecret());

		// Called explicitly so enabled states and labels reflect the loaded types, whatever the
		// combo listeners did during loading.
		onAuthChanged();
		onProxyChanged();
	}

	/** Marks a password field whose value is kept untouched when left blank. */
	private static void keepTooltip(JPasswordField field, boolean stored) {
		// Only adds a tooltip. When nothing is stored, the field keeps whatever tooltip buildUi
		// set.
		if (stored) {
			field.setToolTipText(Messages.tr("editor.secret.keep.tooltip"));
		}
	}

	// --- layout --------------------------------------------------------------

	private void buildUi() {
		// Shows each enum through a message key built from its lowercased name: an AuthType named
		// X509 looks up "auth.x509". Values that are not AuthType, such as null, are passed
		// through unchanged.
		authCombo.setRenderer(labels(value -> value instanceof AuthType auth
				? Messages.tr("auth." + auth.name().toLowerCase(Locale.ROOT))
				: value));
		proxyCombo.setRenderer(labels(value -> value instanceof ProxyType proxy
				? Messages.tr("proxy." + proxy.name().toLowerCase(Locale.ROOT))
				: value));
		authCombo.addActionListener(e -> onAuthChanged());
		proxyCombo.addActionListener(e -> onProxyChanged());
		testButton.addActionListener(e -> runTest());
		// Blur is the trigger for moving credentials out of the URI into the dedicated fields.
		uriField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				absorbUriCredentials();
			}
		});

		nameField.setToolTipText(Messages.tr("editor.name.tooltip"));
		uriField.setToolTipText(Messages.tr("editor.uri.tooltip"));
		authSourceField.setToolTipText(Messages.tr("editor.auth.source.tooltip"));
		mechanismPropertiesField.setToolTipText(Messages.tr("editor.mechanism.properties.tooltip"));
		tlsBox.setToolTipText(Messages.tr("editor.tls.tooltip"));
		caField.setToolTipText(Messages.tr("editor.tls.ca.tooltip"));
		certificateField.setToolTipText(Messages.tr("editor.tls.certificate.tooltip"));
		certificatePasswordField.setToolTipText(Messages.tr("editor.tls.certificate.password.tooltip"));
		invalidCertificatesBox.setToolTipText(Messages.tr("editor.tls.invalid.certificates.tooltip"));
		proxyHostField.setToolTipText(Messages.tr("editor.proxy.host.tooltip"));
		proxyPortField.setToolTipText(Messages.tr("editor.proxy.port.tooltip"));
		proxyUsernameField.setToolTipText(Messages.tr("editor.proxy.username.tooltip"));
		sshKeyField.setToolTipText(Messages.tr("editor.ssh.key.tooltip"));

		// addRow returns the next grid row, so each call places one row below the last. Every tab
		// restarts the count at 0.
		JPanel connection = form();
		int row = 0;
		row = addRow(connection, row, new JLabel(Messages.tr("editor.name")), nameField);
		row = addRow(connection, row, new JLabel(Messages.tr("editor.uri")), uriField);
		// A null label leaves column 0 empty, so the hint sits under the field column.
		row = addRow(connection, row, null, hint(Messages.tr("editor.uri.hint")));
		row = addRow(connection, row, new JLabel(Messages.tr("editor.auth")), authCombo);
		row = addRow(connection, row, usernameLabel, usernameField);
		row = addRow(connection, row, secretLabel, secretField);
		row = addRow(connection, row, null, rememberBox);
		row = addRow(connection, row, new JLabel(Messages.tr("editor.auth.source")), authSourceField);
		row = addRow(connection, row, new JLabel(Messages.tr("editor.mechanism.properties")), mechanismPropertiesField);

		JPanel tls = form();
		row = 0;
		row = addRow(tls, row, null, tlsBox);
		row = addRow(tls, row, new JLabel(Messages.tr("editor.tls.ca")),
				withBrowse(caField, Messages.tr("editor.tls.ca")));
		row = addRow(tls, row, new JLabel(Messages.tr("editor.tls.certificate")),
				withBrowse(certificateField, Messages.tr("editor.tls.certificate")));
		row = addRow(tls, row, new JLabel(Messages.tr("editor.tls.certificate.password")), certificatePasswordField);
		row = addRow(tls, row, null, rememberCertificatePasswordBox);
		row = addRow(tls, row, null, invalidHostnamesBox);
		row = addRow(tls, row, null, invalidCertificatesBox);

		JPanel proxy = form();
		row = 0;
		row = addRow(proxy, row, new JLabel(Messages.tr("editor.proxy.type")), proxyCombo);
		row = addRow(proxy, row, new JLabel(Messages.tr("editor.proxy.host")), proxyHostField);
		row = addRow(proxy, row, new JLabel(Messages.tr("editor.proxy.port")), proxyPortField);
		row = addRow(proxy, row, new JLabel(Messages.tr("editor.proxy.username")), proxyUsernameField);
		row = addRow(proxy, row, proxyPasswordLabel, proxyPasswordField);
		row = addRow(proxy, row, null, rememberProxyBox);
		// Built inline rather than through withBrowse so that the button is the sshKeyBrowse
		// field, which onProxyChanged can disable.
		JPanel keyRow = new JPanel(new BorderLayout(4, 0));
		keyRow.add(sshKeyField, BorderLayout.CENTER);
		keyRow.add(sshKeyBrowse, BorderLayout.EAST);
		sshKeyBrowse.addActionListener(e -> browse(sshKeyField, Messages.tr("editor.ssh.key")));
		row = addRow(proxy, row, new JLabel(Messages.tr("editor.ssh.key")), keyRow);
		// The returned row index is not needed after the last row.
		addRow(proxy, row, null, hint(Messages.tr("editor.proxy.hint")));

		JTabbedPane tabs = new JTabbedPane();
		// top pins each form to the north, so shorter tabs do not stretch their rows to the height
		// of the tallest.
		tabs.addTab(Messages.tr("editor.tab.connection"), top(connection));
		tabs.addTab(Messages.tr("editor.tab.tls"), top(tls));
		tabs.addTab(Messages.tr("editor.tab.proxy"), top(proxy));

		statusArea.setEditable(false);
		statusArea.setLineWrap(true);
		statusArea.setWrapStyleWord(true);
		// Non-opaque, so the status text blends with the dialog background like a label.
		statusArea.setOpaque(false);
		JScrollPane statusScroll = new JScrollPane(statusArea,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		statusScroll.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));

		JButton ok = new JButton(Messages.tr("common.ok"));
		JButton cancel = new JButton(Messages.tr("common.cancel"));
		ok.addActionListener(e -> onOk());
		// Dispose without setting result, so the caller receives null.
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(testButton);
		buttons.add(ok);
		buttons.add(cancel);

		JPanel south = new JPanel(new BorderLayout());
		south.add(statusScroll, BorderLayout.CENTER);
		south.add(buttons, BorderLayout.SOUTH);

		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
		content.add(tabs, BorderLayout.CENTER);
		content.add(south, BorderLayout.SOUTH);
		setContentPane(content);

		// Enter activates OK from any field. Escape disposes just as Cancel does.
		getRootPane().setDefaultButton(ok);
		getRootPane().registerKeyboardAction(e -> dispose(),
				KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// pack sizes the dialog to its preferred size at build time, and setResizable(false) then
		// fixes that size.
		pack();
		setResizable(false);
		setLocationRelativeTo(getOwner());
	}

	/**
	 * Wraps the default renderer and swaps in the labeler's display value before the standard
	 * rendering, so the combos hold enums but show localized text.
	 */
	private static DefaultListCellRenderer labels(Labeler labeler) {
		return new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean selected, boolean focus) {
				return super.getListCellRendererComponent(list, labeler.label(value), index, selected, focus);
			}
		};
	}

	@FunctionalInterface
	private interface Labeler {
		Object label(Object value);
	}

	private static JPanel form() {
		JPanel form = new JPanel(new GridBagLayout());
		form.setBorder(BorderFactory.createEmptyBorder(10, 10, 6, 10));
		return form;
	}

	private static JPanel top(JPanel form) {
		JPanel wrapper = new JPanel(new BorderLayout());
		wrapper.add(form, BorderLayout.NORTH);
		return wrapper;
	}

	private static JLabel hint(String text) {
		// The fixed 300px HTML width makes long hints wrap instead of widening the form. The
		// disabled state renders the text in a dimmed colour.
		JLabel label = new JLabel("<html><div style='width:300px'>" + text + "</div></html>");
		label.setEnabled(false);
		return label;
	}

	private JPanel withBrowse(JTextField field, String title) {
		JButton browse = new JButton(Messages.tr("editor.browse"));
		browse.addActionListener(e -> browse(field, title));
		JPanel row = new JPanel(new BorderLayout(4, 0));
		row.add(field, BorderLayout.CENTER);
		row.add(browse, BorderLayout.EAST);
		return row;
	}

	private void browse(JTextField field, String title) {
		JFileChooser chooser = new JFileChooser();
		// Strips colons so that a label message ending in ':' reads as a plain title.
		chooser.setDialogTitle(title.replace(":", ""));
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			// Only an approved choice writes the absolute path; cancelling leaves the field as it
			// was.
			field.setText(chooser.getSelectedFile().getAbsolutePath());
		}
	}

	/**
	 * The label goes in column 0, anchored west with no fill. The component goes in column 1,
	 * filling horizontally with weightx 1 so it absorbs extra width. Reusing one constraints
	 * object works because GridBagLayout copies the constraints on add.
	 */
	private static int addRow(JPanel form, int row, JLabel label, JComponent field) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		if (label != null) {
			c.gridx = 0;
			form.add(label, c);
		}
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		form.add(field, c);
		return row + 1;
	}

	// --- dependency wiring ---------------------------------------------------

	private AuthType authType() {
		// A combo with no selection counts as NONE, so later callers never see null.
		AuthType selected = (AuthType) authCombo.getSelectedItem();
		return selected == null ? AuthType.NONE : selected;
	}

	private ProxyType proxyType() {
		ProxyType selected = (ProxyType) proxyCombo.getSelectedItem();
		return selected == null ? ProxyType.NONE : selected;
	}

	/**
	 * NONE disables the username, auth source and mechanism properties. External types also
	 * disable the auth source. The secret field and its remember box follow takesSecret. Disabled
	 * fields keep their text.
	 */
	private void onAuthChanged() {
		AuthType type = authType();
		usernameField.setEnabled(type != AuthType.NONE);
		usernameLabel.setText(type == AuthType.AWS ? Messages.tr("editor.username.aws")
				: type == AuthType.X509 ? Messages.tr("editor.username.x509")
				: Messages.tr("editor.username"));
		boolean secret = type.takesSecret();
		secretField.setEnabled(secret);
		rememberBox.setEnabled(secret);
		secretLabel.setText(switch (type) {
			case AWS -> Messages.tr("editor.secret.aws");
			case OIDC -> Messages.tr("editor.secret.oidc");
			default -> Messages.tr("editor.secret.password");
		});
		authSourceField.setEnabled(type != AuthType.NONE && !type.external());
		mechanismPropertiesField.setEnabled(type != AuthType.NONE);
	}

	/**
	 * Host, port, username, password and remember all turn on together for any proxy type; the SSH
	 * key and its browse button only for SSH. Disabled fields keep their text, and profileFromForm
	 * still reads them.
	 */
	private void onProxyChanged() {
		ProxyType type = proxyType();
		boolean any = type != ProxyType.NONE;
		proxyHostField.setEnabled(any);
		proxyPortField.setEnabled(any);
		proxyUsernameField.setEnabled(any);
		proxyPasswordField.setEnabled(any);
		rememberProxyBox.setEnabled(any);
		sshKeyField.setEnabled(type == ProxyType.SSH);
		sshKeyBrowse.setEnabled(type == ProxyType.SSH);
		proxyPasswordLabel.setText(type == ProxyType.SSH
				? Messages.tr("editor.ssh.password")
				: Messages.tr("editor.proxy.password"));
	}

	// --- blur-absorbs-credentials ---------------------------------------------

	/**
	 * Pulls any {@code user:password@host} credentials out of the URI field and
	 * into the dedicated fields, and infers the auth type from
	 * {@code authMechanism}.
	 */
	void absorbUriCredentials() {
		// When found() is false, the method returns before touching any field or the status area.
		UriCredentials.Extracted found = UriCredentials.extract(uriField.getText());
		if (!found.found()) {
			return;
		}
		// The URI field is replaced with the connection string extract returned.
		uriField.setText(found.connectionString());
		// An authMechanism recognized by ofMechanism always wins. Otherwise a username switches
		// the type to DEFAULT only if the current type is NONE. For example, a URI holding a user
		// but no mechanism, while the type is NONE, becomes DEFAULT, and an auth type already
		// chosen is left alone.
		AuthType mechanism = AuthType.ofMechanism(found.mechanism());
		if (mechanism != null) {
			authCombo.setSelectedItem(mechanism);
		} else if (found.username() != null && authType() == AuthType.NONE) {
			authCombo.setSelectedItem(AuthType.DEFAULT);
		}
		// Only parts present in the URI overwrite; fields for absent parts keep their existing
		// text.
		if (found.username() != null) {
			usernameField.setText(found.username());
		}
		if (found.password() != null) {
			secretField.setText(found.password());
		}
		if (found.authSource() != null) {
			authSourceField.setText(found.authSource());
		}
		if (found.mechanismProperties() != null) {
			mechanismPropertiesField.setText(found.mechanismProperties());
		}
		// Re-applies the enabled states and labels after a possible type change.
		onAuthChanged();
		statusArea.setText(Messages.tr("editor.uri.credentials.moved"));
	}

	// --- validation and results -------------------------------------------------

	private MongoConnectionProfile profileFromForm() {
		// The name and URI are trimmed but never nulled; other text fields go through blankToNull.
		// Secrets are not part of the profile: they travel separately in Result or Secrets.
		return MongoConnectionProfile.builder()
				.id(idBeingEdited)
				.name(nameField.getText().trim())
				.connectionString(uriField.getText().trim())
				.authType(authType())
				.username(blankToNull(usernameField.getText()))
				.authSource(blankToNull(authSourceField.getText()))
				.authMechanismProperties(blankToNull(mechanismPropertiesField.getText()))
				.tls(tlsBox.isSelected())
				.tlsCaFile(blankToNull(caField.getText()))
				.tlsCertificateFile(blankToNull(certificateField.getText()))
				.tlsAllowInvalidHostnames(invalidHostnamesBox.isSelected())
				.tlsAllowInvalidCertificates(invalidCertificatesBox.isSelected())
				.proxyType(proxyType())
				.proxyHost(blankToNull(proxyHostField.getText()))
				.proxyPort(blankToNull(proxyPortField.getText()))
				.proxyUsername(blankToNull(proxyUsernameField.getText()))
				.sshKeyPath(blankToNull(sshKeyField.getText()))
				.build();
	}

	private static String typed(JPasswordField field) {
		// Blank becomes null, meaning no new secret was typed, which matches the keep tooltip.
		// Unlike blankToNull there is no trim, so surrounding spaces in a non-blank password are
		// kept.
		String value = new String(field.getPassword());
		return value.isBlank() ? null : value;
	}

	/**
	 * Returns the first failing check's message, in the order name, URI scheme, username, proxy
	 * host, or null when all pass.
	 */
	private String validateForm() {
		if (nameField.getText().isBlank()) {
			return Messages.tr("editor.error.name");
		}
		String uri = uriField.getText().trim();
		if (!uri.startsWith("mongodb://") && !uri.startsWith("mongodb+srv://")) {
			return Messages.tr("editor.error.uri");
		}
		AuthType type = authType();
		// A username is required when the type needs a password or is GSSAPI.
		if ((type.passwordRequired() || type == AuthType.GSSAPI) && usernameField.getText().isBlank()) {
			return Messages.tr("editor.error.username");
		}
		if (proxyType() != ProxyType.NONE && proxyHostField.getText().isBlank()) {
			return Messages.tr("editor.error.proxy.host");
		}
		return null;
	}

	private void runTest() {
		// Absorbs again because a URI still holding credentials may never have lost focus.
		absorbUriCredentials();
		String problem = validateForm();
		if (problem != null) {
			statusArea.setText(problem);
			return;
		}
		MongoConnectionProfile profile = profileFromForm();
		// The profile and secrets are read here on the event thread, so the background thread only
		// receives plain values and never touches Swing components.
		MongoConnector.Secrets secrets = new MongoConnector.Secrets(
				typed(secretField), typed(certificatePasswordField), typed(proxyPasswordField));
		// Disabled so tests cannot overlap; the invokeLater block re-enables it when the test
		// finishes.
		testButton.setEnabled(false);
		statusArea.setText(Messages.tr("editor.testing"));
		Thread.ofVirtual().name("mongodb-test-connection").start(() -> {
			String text;
			try {
				text = tester.test(profile, secrets);
			} catch (Exception ex) {
				// getMessage may be null, and it is passed to the message as is.
				text = Messages.tr("editor.test.failed", ex.getMessage());
			}
			// An effectively final copy, since the lambda cannot capture text, which is assigned
			// in two branches.
			String shown = text;
			SwingUtilities.invokeLater(() -> {
				statusArea.setText(shown);
				// Moves the caret to 0 so a long result is shown from its first line.
				statusArea.setCaretPosition(0);
				testButton.setEnabled(true);
			});
		});
	}

	private void onOk() {
		// Absorbs and validates exactly as runTest does, so OK and Test judge the same form state.
		absorbUriCredentials();
		String problem = validateForm();
		if (problem != null) {
			statusArea.setText(problem);
			return;
		}
		MongoConnectionProfile profile = profileFromForm();
		// Each secret and remember flag is kept only when it applies to the built profile. For
		// example, with proxy type NONE, proxySecret is null and rememberProxySecret false even if
		// a password was typed.
		boolean takesSecret = profile.getEffectiveAuthType().takesSecret();
		boolean certificate = profile.hasClientCertificate();
		boolean proxy = profile.getEffectiveProxyType() != ProxyType.NONE;
		result = new Result(
				profile,
				takesSecret ? typed(secretField) : null,
				takesSecret && rememberBox.isSelected(),
				certificate ? typed(certificatePasswordField) : null,
				certificate && rememberCertificatePasswordBox.isSelected(),
				proxy ? typed(proxyPasswordField) : null,
				proxy && rememberProxyBox.isSelected());
		// Disposing ends the modal loop, so the waiting show method returns the result just set.
		dispose();
	}

	private static String blankToNull(String value) {
		// Unlike typed, this trims the value it returns, so " admin " becomes "admin" and spaces
		// alone become null.
		return value == null || value.isBlank() ? null : value.trim();
	}
}
