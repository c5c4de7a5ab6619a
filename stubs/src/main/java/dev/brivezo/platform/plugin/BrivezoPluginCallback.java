package dev.brivezo.platform.plugin;

/**
 * Stand-in for the host's plug-in API (the real one comes with Brivezo Commander): the host's
 * handle for an action, passed along by the plug-in.
 */
public interface BrivezoPluginCallback {
}
