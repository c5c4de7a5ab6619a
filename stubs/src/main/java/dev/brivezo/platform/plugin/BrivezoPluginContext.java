package dev.brivezo.platform.plugin;

import dev.brivezo.platform.BrivezoCredentialStore;
import dev.brivezo.platform.BrivezoSettings;

import java.util.Locale;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Stand-in for the host's plug-in API (the real one comes with Brivezo Commander): what the host
 * hands a plug-in at start.
 */
@Getter
@RequiredArgsConstructor
public class BrivezoPluginContext {

    private final Locale locale;
    private final BrivezoSettings settings;
    private final BrivezoCredentialStore credentialStore;
}
