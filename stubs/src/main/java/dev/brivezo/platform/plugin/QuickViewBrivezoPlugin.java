package dev.brivezo.platform.plugin;

/** Stand-in for the host's plug-in API (the real one comes with Brivezo Commander): the Quick View pane. */
public interface QuickViewBrivezoPlugin extends BaseBrivezoPlugin {
}
