package dev.brivezo.platform.plugin;

import java.util.List;
import java.util.Map;

/** Stand-in for the host's plug-in API (the real one comes with Brivezo Commander): every plug-in. */
public interface BaseBrivezoPlugin {

    void preinit(BrivezoPluginContext context);

    void init();

    void unload();

    BrivezoPluginContext getContext();

    String uuid();

    boolean onFocusGained();

    void onFocusLost();

    boolean isFocused();

    /**
     * Runs an action. {@code other} is the plug-in of the other panel, or {@code null}; answers go
     * into {@code data}.
     */
    void act(BaseBrivezoPlugin other, String actionType, List<BrivezoResource> selectedResources,
            BrivezoResource focusedResource, Map<String, Object> data, BrivezoPluginCallback callback);
}
