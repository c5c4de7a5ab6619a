/*
 * Holds the plugin's identifier, fixed as its package name.
 */
package dev.brivezo.plugin.core.panel.mongodb;

/**
 * Identifiers of this plugin.
 */
public final class PluginIds {

	public static final String PLUGIN_ID = "dev.brivezo.plugin.core.panel.mongodb";

	private PluginIds() {
	}
}
