package dev.brivezo.platform.plugin;

/**
 * Stand-in for the host's plug-in API (the real one comes with Brivezo Commander): a menu entry
 * bound to a function key that sends {@code actionType}.
 */
public record BrivezoMenuResource(String label, String functionKey, String actionType) {
}
