package dev.brivezo.platform.plugin;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in for the host's plug-in API (the real one comes with Brivezo Commander): one entry of a
 * panel listing, backed by a file or, with a {@code null} path, virtual.
 */
@Getter
@Setter
public class BrivezoResource implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The backing file as text, so the resource stays serializable; {@code null} when virtual. */
    @Getter(AccessLevel.NONE)
    private final String path;
    private String uuid;
    private String fullPath;
    private String name;
    private boolean folder;
    private long length;
    private boolean readable = true;
    /** Column name to the text shown in that column. */
    private final Map<String, String> metadata = new LinkedHashMap<>();

    public BrivezoResource(Path path) {
        this.path = path == null ? null : path.toString();
    }

    public InputStream openInputStream(OpenOption... options) throws Exception {
        if (path == null) {
            throw new FileNotFoundException("No file behind " + fullPath);
        }
        return Files.newInputStream(Path.of(path), options);
    }
}
