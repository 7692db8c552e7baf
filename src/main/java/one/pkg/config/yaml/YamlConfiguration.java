package one.pkg.config.yaml;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import one.pkg.config.core.FileConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * YAML implementation with comment preservation
 */
public class YamlConfiguration extends FileConfiguration {
    private static final Logger LOGGER = LoggerFactory.getLogger(YamlConfiguration.class);

    /**
     * These options are bound to this instance and are shared with every YamlWriter created by
     * saveToString.
     */
    private final YamlConfigurationOptions options = new YamlConfigurationOptions(this);

    /**
     * Loads configuration from the specified file
     */
    public static YamlConfiguration loadConfiguration(@NotNull File file) throws IOException {
        YamlConfiguration config = new YamlConfiguration();

        // A missing file is not an error. It yields an empty configuration with no comments.
        if (!file.exists()) {
            return config;
        }

        try {
            String content = Files.readString(file.toPath());

            @SuppressWarnings("unchecked")
            Map<String, Object> loadedData = createYaml().load(content);
            // SnakeYAML returns null for an empty document, and in that case data stays empty.
            if (loadedData != null) {
                config.data.putAll(loadedData);
            }

            // Detect if file has header comments
            List<String> lines = Arrays.asList(content.split("\n"));
            if (config.detectHeader(lines)) {
                // This flag is only ever set to true here. Loading content without a header leaves
                // an earlier true value in place.
                config.options().setHeaderWritten(true);
            }

            // Load comments from file
            config.loadCommentsFromFile(file.toPath());

        } catch (IOException e) {
            LOGGER.error("Failed to load configuration from file: {}", file.getAbsolutePath(), e);
            throw e;
        }

        return config;
    }

    /**
     * Loads configuration from the specified file, returns empty config on error
     */
    public static YamlConfiguration loadConfigurationSafe(@NotNull File file) {
        try {
            return loadConfiguration(file);
        } catch (IOException | RuntimeException e) {
            // The caller gets a fresh empty configuration instead of an exception, also for text
            // that is not YAML or not a map. An IOException is logged again after
            // loadConfiguration's own log.
            LOGGER.error("Failed to load configuration from file: {}", file.getAbsolutePath(), e);
            return new YamlConfiguration();
        }
    }

    private static Yaml createYaml() {
        DumperOptions options = new DumperOptions();
        // Block style with an indent of 2 gives one key per line with consistent indentation. The
        // comment writer depends on this to rebuild paths.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        options.setIndent(2);
        return new Yaml(options);
    }

    private void loadCommentsFromFile(Path filePath) {
        try {
            List<String> lines = Files.readAllLines(filePath);
            this.comments.putAll(new CommentParser().parseComments(lines));
        } catch (IOException e) {
            LOGGER.error("Failed to load comments: {}", filePath, e);
        }
    }

    @Override
    @NotNull
    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    @NotNull
    public String saveToString() {
        String yamlContent = createYaml().dump(this.data);
        YamlWriter writer = new YamlWriter(options, comments);
        return writer.writeWithComments(yamlContent);
    }

    @Override
    public void loadFromString(@NotNull String contents) throws IOException {
        Objects.requireNonNull(contents, "Contents cannot be null");
        // Only data is cleared. Parsed comments are merged into the existing map, so entries from
        // earlier loads stay unless they are overwritten.
        this.data.clear();

        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> loadedData = createYaml().load(contents);
            if (loadedData != null) {
                this.data.putAll(loadedData);
            }

            // Detect if contents have header comments
            List<String> lines = Arrays.asList(contents.split("\n"));
            if (detectHeader(lines)) {
                this.options.setHeaderWritten(true);
            }

            // Load comments
            this.comments.putAll(new CommentParser().parseComments(lines));

        } catch (Exception e) {
            // Any failure, including a YAML syntax error or a top-level value that is not a map,
            // surfaces as IOException.
            throw new IOException("Failed to load YAML configuration", e);
        }
    }

    /**
     * This is true only when the first non-blank line is a comment. Leading blank lines are
     * skipped, and empty input gives false.
     */
    private boolean detectHeader(List<String> lines) {
        boolean foundComment = false;
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            if (trimmed.startsWith("#")) {
                foundComment = true;
            } else {
                break;
            }
        }
        return foundComment;
    }

    @Override
    public void setComments(@NotNull String path, @Nullable List<String> comments) {
        super.setComments(path, comments);
    }

    @Override
    @Nullable
    public List<String> getComments(@NotNull String path) {
        return super.getComments(path);
    }

    @Override
    @NotNull
    public Map<String, List<String>> getAllComments() {
        return super.getAllComments();
    }

    @Override
    public void addDefault(@NotNull String path, @Nullable Object value) {
        // Paths must be non-null and non-empty.
        Objects.requireNonNull(path, "Path cannot be null");
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Path cannot be empty");
        }

        // Don't add null values
        if (value != null) {
            super.addDefault(path, value);
        }
    }

    @Override
    @Nullable
    public Object getDefault(@NotNull String path) {
        return super.getDefault(path);
    }

    @Override
    @NotNull
    public Map<String, Object> getDefaults() {
        return super.getDefaults();
    }

    // Delegate basic operations to parent
    @Override
    public boolean contains(@NotNull String path) {
        return super.contains(path);
    }

    @Override
    @Nullable
    public Object get(@NotNull String path) {
        return super.get(path);
    }

    @Override
    @Nullable
    public Object get(@NotNull String path, @Nullable Object defaultValue) {
        return super.get(path, defaultValue);
    }

    @Override
    public void set(@NotNull String path, @Nullable Object value) {
        super.set(path, value);
    }

    @Override
    @NotNull
    public Map<String, Object> getValues(boolean deep) {
        return super.getValues(deep);
    }

    // Type-specific getters - delegate to parent
    @Override
    public boolean getBoolean(@NotNull String path) {
        return super.getBoolean(path);
    }

    @Override
    public boolean getBoolean(@NotNull String path, boolean defaultValue) {
        return super.getBoolean(path, defaultValue);
    }

    @Override
    @Nullable
    public String getString(@NotNull String path) {
        return super.getString(path);
    }

    @Override
    @NotNull
    public String getString(@NotNull String path, @NotNull String defaultValue) {
        return super.getString(path, defaultValue);
    }

    @Override
    public int getInt(@NotNull String path) {
        return super.getInt(path);
    }

    @Override
    public int getInt(@NotNull String path, int defaultValue) {
        return super.getInt(path, defaultValue);
    }

    @Override
    public float getFloat(@NotNull String path) {
        return super.getFloat(path);
    }

    @Override
    public float getFloat(@NotNull String path, float defaultValue) {
        return super.getFloat(path, defaultValue);
    }

    @Override
    public double getDouble(@NotNull String path) {
        return super.getDouble(path);
    }

    @Override
    public double getDouble(@NotNull String path, double defaultValue) {
        return super.getDouble(path, defaultValue);
    }

    @Override
    public long getLong(@NotNull String path) {
        return super.getLong(path);
    }

    @Override
    public long getLong(@NotNull String path, long defaultValue) {
        return super.getLong(path, defaultValue);
    }

    @Override
    @NotNull
    public <T> List<T> getList(@NotNull String path) {
        return super.getList(path);
    }

    @Override
    @NotNull
    public <T> List<T> getList(@NotNull String path, @NotNull List<T> defaultValue) {
        return super.getList(path, defaultValue);
    }

    @Override
    public void save(@NotNull File file) throws IOException {
        super.save(file);
    }

    private static class CommentParser {
        public Map<String, List<String>> parseComments(List<String> lines) {
            Map<String, List<String>> result = new HashMap<>();
            List<String> currentComments = new ArrayList<>();
            // Open sections by the indentation of their key line
            TreeMap<Integer, String> sections = new TreeMap<>();

            for (String line : lines) {
                String trimmed = line.trim();

                if (trimmed.startsWith("#")) {
                    // Only the text after '#' is stored, trimmed. The writer adds "# " back when
                    // it emits the comment.
                    currentComments.add(trimmed.substring(1).trim());
                } else if (!trimmed.isEmpty() && trimmed.contains(":")) {
                    int colonIndex = trimmed.indexOf(':');
                    String key = trimmed.substring(0, colonIndex).trim();
                    // A key closes every section at its own indentation or deeper
                    int indent = line.length() - line.stripLeading().length();
                    sections.tailMap(indent, true).clear();
                    String currentPath = sections.isEmpty() ? null : sections.lastEntry().getValue();
                    String path = currentPath != null ? currentPath + "." + key : key;

                    if (!currentComments.isEmpty()) {
                        // Comments attach to the next line that contains a colon, and blank lines
                        // in between do not break that link. Comments with no following key are
                        // never stored.
                        result.put(path, new ArrayList<>(currentComments));
                        currentComments.clear();
                    }

                    // Check if this is a section
                    String value = trimmed.substring(colonIndex + 1).trim();
                    if (value.isEmpty()) {
                        // The path is extended only when a key has no inline value.
                        sections.put(indent, path);
                    }
                }
            }

            return result;
        }
    }

    // Inner classes with YAML-specific logic
    public class YamlConfigurationOptions extends FileConfigurationOptions {
        private List<String> header;
        private boolean copyDefaults = false;
        private boolean headerWritten = false;

        YamlConfigurationOptions(YamlConfiguration configuration) {
            super(configuration);
        }

        /**
         * @return true if a header was detected when loading or has been written
         */
        public boolean isHeaderWritten() {
            return headerWritten;
        }

        /**
         * Marks whether the header has been written
         *
         * @param headerWritten true if the header has been written
         * @return This object, for chaining
         */
        public YamlConfigurationOptions setHeaderWritten(boolean headerWritten) {
            this.headerWritten = headerWritten;
            return this;
        }

        @Override
        @Nullable
        public List<String> getHeader() {
            // A copy is returned, so callers cannot change the stored header.
            return header != null ? new ArrayList<>(header) : null;
        }

        @Override
        @NotNull
        public YamlConfigurationOptions setHeader(@Nullable List<String> header) {
            // A defensive copy is kept, so later changes to the caller's list have no effect.
            this.header = header != null ? new ArrayList<>(header) : null;
            return this;
        }

        @Override
        public boolean isCopyDefaults() {
            return copyDefaults;
        }

        @Override
        @NotNull
        public YamlConfigurationOptions copyDefaults(boolean copyDefaults) {
            this.copyDefaults = copyDefaults;

            // If enabling copyDefaults, apply defaults to configuration
            if (copyDefaults) {
                // Only keys that are missing are filled from the defaults, and existing values are
                // kept. Passing false later does not remove values that were already copied.
                YamlConfiguration config = configuration();
                Map<String, Object> defaults = config.getDefaults();
                for (Map.Entry<String, Object> entry : defaults.entrySet()) {
                    if (!config.contains(entry.getKey())) {
                        config.set(entry.getKey(), entry.getValue());
                    }
                }
            }

            return this;
        }

        @Override
        @NotNull
        public YamlConfiguration configuration() {
            return YamlConfiguration.this;
        }
    }

    private record YamlWriter(YamlConfigurationOptions options, Map<String, List<String>> comments) {

        public String writeWithComments(String yamlContent) {
            // String.split drops trailing empty strings, so the final newline of the dump is lost
            // and the joined output has none.
            List<String> lines = Arrays.asList(yamlContent.split("\n"));
            List<String> result = new ArrayList<>();

            // Process lines with comments
            processLinesWithComments(lines, result);

            // Add header if needed, once the lines are there, so a header read back as comments
            // of the first key is replaced and not written twice
            addHeader(result);

            return String.join("\n", result);
        }

        private void addHeader(List<String> result) {
            List<String> header = options.getHeader();
            if (header == null || header.isEmpty()) {
                return; // No header to add
            }

            // Format header comments
            List<String> formattedHeader = header.stream()
                .map(line -> "# " + line)
                .collect(Collectors.toList());

            // Remove any existing header
            removeExistingHeaders(result, formattedHeader);

            // Add empty line after header
            List<String> headerWithEmptyLine = new ArrayList<>(formattedHeader);
            headerWithEmptyLine.add("");

            // Mark that we've written the header
            options.setHeaderWritten(true);

            // Insert the header at the beginning or after the leading comments
            if (result.isEmpty()) {
                result.addAll(headerWithEmptyLine);
            } else {
                // Find the leading comment lines
                boolean hasExistingComments = false;
                int lastCommentIndex = -1;

                for (int i = 0; i < result.size(); i++) {
                    String line = result.get(i).trim();
                    if (!line.isEmpty()) {
                        if (line.startsWith("#")) {
                            // Stop if this is part of our header already
                            if (isPartOfHeader(line, formattedHeader)) {
                                break;
                            }
                            hasExistingComments = true;
                            lastCommentIndex = i;
                        } else {
                            // Found first non-comment, non-empty line
                            break;
                        }
                    }
                }

                // If there are existing comments, add our header after them
                if (hasExistingComments) {
                    // Add empty line after existing comments
                    result.add(lastCommentIndex + 1, "");

                    // Add header after the comments
                    for (int i = formattedHeader.size() - 1; i >= 0; i--) {
                        // The header is inserted in reverse order at one fixed index, so each line
                        // pushes the previous ones down and the block ends up in its original
                        // order. For example, with header [A, B] and lastCommentIndex 1, the blank
                        // line goes to 2, then B is inserted at 3, then A is inserted at 3, giving
                        // A, B after the blank line.
                        result.add(lastCommentIndex + 2, formattedHeader.get(i));
                    }
                } else {
                    // No existing comments, add header at top
                    result.addAll(0, headerWithEmptyLine);
                }
            }
        }

        private void removeExistingHeaders(List<String> lines, List<String> headerLines) {
            if (lines.isEmpty() || headerLines.isEmpty())
                return;

            // Find and remove any matching header blocks
            for (int i = 0; i <= lines.size() - headerLines.size(); i++) {
                boolean matchesHeader = true;

                // Check if this position contains our header
                for (int j = 0; j < headerLines.size(); j++) {
                    if (i + j >= lines.size() || !lines.get(i + j).equals(headerLines.get(j))) {
                        matchesHeader = false;
                        break;
                    }
                }

                if (matchesHeader) {
                    // Remove the header
                    for (int j = 0; j < headerLines.size(); j++) {
                        lines.remove(i);
                    }

                    // Remove any empty line after header
                    if (i < lines.size() && lines.get(i).trim().isEmpty()) {
                        lines.remove(i);
                    }

                    // Adjust index after removal
                    i--;
                }
            }
        }

        private boolean isPartOfHeader(String line, List<String> headerLines) {
            // Check if this line was already processed as part of the header
            return headerLines.contains(line);
        }

        private void processLinesWithComments(List<String> lines, List<String> result) {
            Map<String, List<String>> pendingComments = new HashMap<>(comments);
            String currentPath = null;
            int currentIndent = 0;
            Map<Integer, String> indentPathMap = new HashMap<>();

            for (String line : lines) {
                String trimmed = line.trim();

                // Keep empty lines as they are
                if (trimmed.isEmpty()) {
                    result.add(line);
                    continue;
                }

                // Calculate indentation
                String indent = getIndentation(line);
                int indentLevel = indent.length();

                // Extract key from line
                String key = extractKeyFromLine(line);
                if (key == null) {
                    result.add(line);
                    continue;
                }

                // Update path based on indentation
                if (indentLevel > currentIndent) {
                    // Going deeper - store current path
                    indentPathMap.put(indentLevel, currentPath);
                } else {
                    // Same level or shallower - retrieve the parent path, also after a list
                    currentPath = indentPathMap.get(indentLevel);
                }

                currentIndent = indentLevel;

                // Build full path
                String fullPath;
                if (currentPath != null) {
                    fullPath = currentPath + "." + key;
                } else {
                    fullPath = key;
                }

                // Update current path for sections
                if (trimmed.endsWith(":") || (trimmed.contains(":") &&
                        trimmed.substring(trimmed.indexOf(":") + 1).trim().isEmpty())) {
                    currentPath = fullPath;
                }

                // Write comment if exists
                if (pendingComments.containsKey(fullPath)) {
                    pendingComments.get(fullPath).stream()
                        .map(comment -> indent + "# " + comment)
                        .forEach(result::add);
                }

                // Write original line
                result.add(line);
            }
        }

        private String extractKeyFromLine(String line) {
            String trimmed = line.trim();
            if (!trimmed.contains(":")) {
                return null;
            }
            // The key is the text before the first colon. The rest of the line is ignored here.
            int colonIndex = trimmed.indexOf(':');
            return trimmed.substring(0, colonIndex).trim();
        }

        private String getIndentation(String line) {
            int indent = 0;
            // Any whitespace character counts as one column, so a tab and a space give the same
            // indent level.
            while (indent < line.length() && Character.isWhitespace(line.charAt(indent))) {
                indent++;
            }
            return line.substring(0, indent);
        }
    }
}
