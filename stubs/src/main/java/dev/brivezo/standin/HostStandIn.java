package dev.brivezo.standin;

import dev.brivezo.platform.BrivezoCredentialStore;
import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoContextMenuItem;
import dev.brivezo.platform.plugin.BrivezoMenuResource;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoPluginContext;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.plugin.core.panel.mongodb.MongoFilePanelPlugin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import tools.jackson.databind.ObjectMapper;

/**
 * Stand-in for the host, a two-panel file manager: loads the MongoDB Explorer panel plug-in as
 * the host does and drives it from typed commands. The other panel is a local folder that accepts
 * copies. Arguments: {@code <settings file> <copy folder> [locale]}.
 */
public final class HostStandIn {

    private static final String HELP = """
        Commands:
          ls                        list the current listing again
          home                      open the panel's entry from the plug-in menu
          open N                    open row N (a folder, .. included)
          cat N                     show the text of file row N
          menu N                    show the menu and context menu for row N
          act TYPE [N,M...] [JSON]  run an action on rows N,M... (the first is focused) with a JSON data map
          where [N,M...]            show the location and the selection summary
          help                      this text
          quit                      unload the plug-in and stop""";

    private static final ObjectMapper JSON = new ObjectMapper();

    private final FilePanelBrivezoPlugin plugin = new MongoFilePanelPlugin();
    private final LocalFolderPanel otherPanel;
    private final BrivezoPluginCallback callback = new BrivezoPluginCallback() {
    };
    private BrivezoResource current;
    private final List<BrivezoResource> rows = new ArrayList<>();

    private HostStandIn(Path copyFolder) {
        otherPanel = new LocalFolderPanel(copyFolder);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("Arguments: <settings file> <copy folder> [locale]");
            return;
        }
        Files.createDirectories(Path.of(args[1]));
        Path settings = Path.of(args[0]).toAbsolutePath();
        Files.createDirectories(settings.getParent());
        Locale locale = args.length > 2 ? Locale.forLanguageTag(args[2]) : Locale.ENGLISH;
        HostStandIn host = new HostStandIn(Path.of(args[1]));
        host.plugin.preinit(new BrivezoPluginContext(locale, new BrivezoSettings(settings), new BrivezoCredentialStore()));
        host.plugin.init();
        FilePanelBrivezoPlugin.MenuItemsHolder menu = host.plugin.getPluginMenuItems();
        System.out.println(menu.getTitle() + ": " + menu.getMenuItems().get(0).getText());
        host.home();
        System.out.println(HELP);
        host.loop();
        host.plugin.unload();
        System.exit(0);
    }

    private void loop() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        System.out.print("> ");
        while ((line = in.readLine()) != null) {
            String[] words = line.strip().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                    case "" -> { }
                    case "ls" -> open(current);
                    case "home" -> home();
                    case "open" -> open(row(rest));
                    case "cat" -> cat(row(rest));
                    case "menu" -> menu(row(rest));
                    case "act" -> act(rest);
                    case "where" -> {
                        System.out.println(plugin.getCurrentLocationDisplayText());
                        System.out.println(plugin.getSelectionSummaryText(selection(rest)));
                    }
                    case "help" -> System.out.println(HELP);
                    case "quit" -> {
                        return;
                    }
                    default -> System.out.println("Unknown command; type help");
                }
            } catch (Exception e) {
                System.out.println("Failed: " + e);
            }
            System.out.print("> ");
        }
    }

    private void home() {
        open(plugin.getPluginMenuItems().getMenuItems().get(0).getPath());
    }

    private BrivezoResource row(String number) {
        return rows.get(Integer.parseInt(number.strip()) - 1);
    }

    private List<BrivezoResource> selection(String numbers) {
        List<BrivezoResource> selected = new ArrayList<>();
        for (String number : numbers.split(",")) {
            if (!number.isBlank()) {
                selected.add(row(number));
            }
        }
        return selected;
    }

    /** Opens a folder and prints its rows as they stream in; it becomes the current listing. */
    private void open(BrivezoResource folder) {
        List<String> columns = new ArrayList<>();
        List<BrivezoResource> listed = new ArrayList<>();
        FilePanelBrivezoPlugin.BrivezoResourceData data = plugin.openResource(folder, new AtomicBoolean(),
            new FilePanelBrivezoPlugin.EntrySink() {
                @Override
                public void columns(List<String> names) {
                    columns.addAll(names);
                    System.out.println("   #  " + String.join(" | ", names));
                }

                @Override
                public void add(BrivezoResource entry) {
                    listed.add(entry);
                    List<String> cells = new ArrayList<>();
                    for (String column : columns) {
                        String cell = entry.getMetadata().get(column);
                        cells.add(column.equals("Name")
                            ? entry.getName() + (entry.isFolder() && !entry.getName().equals("..") ? "/" : "")
                            : cell == null ? "" : cell);
                    }
                    System.out.printf("%4d  %s%n", listed.size(), String.join(" | ", cells));
                }
            });
        if (data == null) {
            System.out.println("Not a folder");
            return;
        }
        current = folder;
        rows.clear();
        rows.addAll(listed);
        if (listed.isEmpty()) {
            System.out.println("(empty)");
        }
    }

    private static void cat(BrivezoResource file) throws Exception {
        try (InputStream in = file.openInputStream()) {
            System.out.print(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private void menu(BrivezoResource row) {
        System.out.println("Menu:");
        for (BrivezoMenuResource item : plugin.menuItems(row)) {
            System.out.printf("  %-10s %-28s %s%n", item.functionKey(), item.label(), item.actionType());
        }
        System.out.println("Context menu:");
        for (BrivezoContextMenuItem item : plugin.contextMenuItems(row, List.of(row))) {
            System.out.println(item.isSeparator() ? "  ----" : String.format("  %-28s %s%s%s", item.getLabel(),
                item.getActionType(), item.isDestructive() ? " (destructive)" : "", item.isEnabled() ? "" : " (disabled)"));
        }
    }

    @SuppressWarnings("unchecked")
    private void act(String arguments) {
        String[] words = arguments.split("\\s+", 2);
        String rest = words.length > 1 ? words[1].strip() : "";
        List<BrivezoResource> selected = List.of();
        if (!rest.isEmpty() && !rest.startsWith("{")) {
            String[] split = rest.split("\\s+", 2);
            selected = selection(split[0]);
            rest = split.length > 1 ? split[1] : "";
        }
        Map<String, Object> data = new HashMap<>(rest.isBlank() ? Map.of() : JSON.readValue(rest, Map.class));
        plugin.act(otherPanel, words[0], selected, selected.isEmpty() ? null : selected.get(0), data, callback);
        System.out.println(JSON.writerWithDefaultPrettyPrinter().writeValueAsString(data));
        if (Boolean.TRUE.equals(data.get("result.refresh"))) {
            open(current);
        }
    }

    /** The other panel: a local folder that takes copies. */
    private static final class LocalFolderPanel implements BaseBrivezoPlugin {

        private final Path folder;
        private final String uuid = UUID.randomUUID().toString();
        private boolean focused;

        LocalFolderPanel(Path folder) {
            this.folder = folder;
        }

        @Override
        public void act(BaseBrivezoPlugin other, String actionType, List<BrivezoResource> selectedResources,
                BrivezoResource focusedResource, Map<String, Object> data, BrivezoPluginCallback callback) {
            if (!"accept.copy".equals(actionType)) {
                return;
            }
            for (BrivezoResource resource : selectedResources) {
                Path target = folder.resolve(resource.getName());
                try (InputStream in = resource.openInputStream()) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("Copied " + resource.getName() + " to " + target);
                } catch (Exception e) {
                    System.out.println("Not copied " + resource.getName() + ": " + e);
                }
            }
        }

        @Override
        public void preinit(BrivezoPluginContext context) {
        }

        @Override
        public void init() {
        }

        @Override
        public void unload() {
        }

        @Override
        public BrivezoPluginContext getContext() {
            return null;
        }

        @Override
        public String uuid() {
            return uuid;
        }

        @Override
        public boolean onFocusGained() {
            focused = true;
            return true;
        }

        @Override
        public void onFocusLost() {
            focused = false;
        }

        @Override
        public boolean isFocused() {
            return focused;
        }
    }
}
