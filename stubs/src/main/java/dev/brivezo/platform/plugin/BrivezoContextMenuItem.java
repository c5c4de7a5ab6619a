package dev.brivezo.platform.plugin;

import lombok.Builder;
import lombok.Getter;

/**
 * Stand-in for the host's plug-in API (the real one comes with Brivezo Commander): an entry of a
 * row's context menu, or a separator.
 */
@Getter
@Builder
public class BrivezoContextMenuItem {

    private final String label;
    private final String actionType;
    private final boolean destructive;
    @Builder.Default
    private final boolean enabled = true;
    private final boolean separator;

    public static BrivezoContextMenuItem separator() {
        return builder().separator(true).build();
    }
}
