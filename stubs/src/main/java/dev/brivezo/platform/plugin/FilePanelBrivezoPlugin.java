package dev.brivezo.platform.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in for the host's plug-in API (the real one comes with Brivezo Commander): a plug-in that
 * fills a file panel.
 */
public interface FilePanelBrivezoPlugin extends BaseBrivezoPlugin {

    void closeResource();

    BrivezoResource getCurrentResource();

    boolean supports(BrivezoResource resource);

    /** The entries the host offers to open this panel with. */
    MenuItemsHolder getPluginMenuItems();

    /** The listing of a folder, or {@code null} when the resource is not openable. */
    BrivezoResourceData openResource(BrivezoResource resourceToOpen, AtomicBoolean cancelled);

    /** The same, streaming each row into {@code sink} as it is made. */
    BrivezoResourceData openResource(BrivezoResource resourceToOpen, AtomicBoolean cancelled, EntrySink sink);

    List<BrivezoMenuResource> menuItems(BrivezoResource resource);

    List<BrivezoContextMenuItem> contextMenuItems(BrivezoResource focusedResource,
            List<BrivezoResource> selectedResources);

    String getCurrentLocationDisplayText();

    String getSelectionSummaryText(List<BrivezoResource> selectedResources);

    /** One entry of the host's menu that opens the panel at {@code path}. */
    @Getter
    @Setter
    class MenuItem {
        private String text;
        private BrivezoResource path;
        private String uuid;
    }

    @Getter
    @Setter
    class MenuItemsHolder {
        private String title;
        private List<MenuItem> menuItems;
    }

    /** A listing: its column headers and its rows. */
    @Getter
    class BrivezoResourceData {
        private final List<String> columnNames = new ArrayList<>();
        private final List<BrivezoResource> entries = new ArrayList<>();
    }

    /** Receives a listing while it is being built. */
    interface EntrySink {
        void columns(List<String> columnNames);

        void add(BrivezoResource entry);
    }
}
