/*
 * Keeps configuration values in a tree of insertion-ordered maps addressed by dotted paths, with
 * separate per-path maps of comment lines and default values. Path lookups and writes go through
 * sectionOf, which walks every part but the last to reach the map that holds the last key, and
 * creates sections only when a non-null value is written. The typed getters read the stored value
 * with no fallback. When that value is missing or of another type, they substitute the caller's
 * default or one derived from the registered default. Subclasses supply the text format through
 * saveToString and loadFromString and their settings through options, and save writes that text to
 * a file.
 */
package one.pkg.config.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of a configuration kept in a file. Values are reached by dotted paths, where each part but
 * the last names a section, held as a nested map.
 */
public abstract class FileConfiguration {
    /**
     * The values, in insertion order. Sections are nested maps.
     */
    protected final Map<String, Object> data = new LinkedHashMap<>();

    /**
     * Comment lines by path, without the leading '#'.
     */
    protected final Map<String, List<String>> comments = new LinkedHashMap<>();

    /**
     * Keyed by the full dotted path string rather than nested, so a default for "a.b" exists
     * without any section "a"; get consults it only when the stored value is missing or null.
     */
    private final Map<String, Object> defaults = new LinkedHashMap<>();

    @NotNull
    public abstract FileConfigurationOptions options();

    @NotNull
    public abstract String saveToString();

    public abstract void loadFromString(@NotNull String contents) throws IOException;

    /**
     * Writes saveToString to the file
     */
    public void save(@NotNull File file) throws IOException {
        // Files.writeString with no open options creates the file or truncates an existing one,
        // and writes UTF-8.
        Files.writeString(file.toPath(), saveToString());
    }

    /**
     * The section that holds the last key of the path, or null when it does not exist and create
     * is false. With create, missing sections and values that are not sections are replaced by
     * new sections.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    private Map<String, Object> sectionOf(@NotNull String path, boolean create) {
        Map<String, Object> section = data;
        // The -1 limit keeps trailing empty parts, so "a." splits into "a" and "" and addresses
        // the empty key inside section a rather than a itself.
        String[] keys = path.split("\\.", -1);
        // For "server.port" the loop visits only "server" and returns that map, leaving "port" to
        // lastKey.
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.get(keys[i]);
            // A scalar or list at an intermediate key counts as no section: lookups return null,
            // and with create it is overwritten, so set("a.b", 1) after set("a", 5) discards the
            // 5.
            if (!(child instanceof Map)) {
                if (!create) {
                    return null;
                }
                child = new LinkedHashMap<String, Object>();
                section.put(keys[i], child);
            }
            section = (Map<String, Object>) child;
        }
        return section;
    }

    private static String lastKey(@NotNull String path) {
        // With no dot, lastIndexOf gives -1 and the whole path is the key; "a.b.c" gives "c",
        // matching the last part of sectionOf's split.
        return path.substring(path.lastIndexOf('.') + 1);
    }

    /**
     * Defaults are not consulted here.
     */
    public boolean contains(@NotNull String path) {
        Map<String, Object> section = sectionOf(path, false);
        return section != null && section.containsKey(lastKey(path));
    }

    /**
     * @return the value, else the path's default
     */
    @Nullable
    public Object get(@NotNull String path) {
        return get(path, getDefault(path));
    }

    @Nullable
    public Object get(@NotNull String path, @Nullable Object defaultValue) {
        Map<String, Object> section = sectionOf(path, false);
        // A missing section and a stored null both fall through to defaultValue.
        Object value = section != null ? section.get(lastKey(path)) : null;
        return value != null ? value : defaultValue;
    }

    /**
     * Creates the sections on the way. A null value removes the key.
     */
    public void set(@NotNull String path, @Nullable Object value) {
        // Sections are created only when a value is written, so removing along a missing path
        // creates nothing and does nothing.
        Map<String, Object> section = sectionOf(path, value != null);
        if (value != null) {
            section.put(lastKey(path), value);
        } else if (section != null) {
            // Removing a section key drops every nested value with it, while entries for those
            // paths in the comments map stay untouched.
            section.remove(lastKey(path));
        }
    }

    /**
     * @param deep false for the top-level keys, true for every value and section under its full
     *             path
     */
    @NotNull
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        // The empty prefix leaves top-level keys bare, and nested keys get "parent." prepended.
        collectValues(data, "", deep, values);
        return values;
    }

    private static void collectValues(Map<?, ?> section, String prefix, boolean deep,
                                      Map<String, Object> values) {
        for (Map.Entry<?, ?> entry : section.entrySet()) {
            String path = prefix + entry.getKey();
            // A section is recorded before its children, so the deep result holds both "a" with
            // the section map itself, not a copy, and "a.b" with 1.
            values.put(path, entry.getValue());
            if (deep && entry.getValue() instanceof Map<?, ?> child) {
                collectValues(child, path + ".", true, values);
            }
        }
    }

    // Typed getters: a value of another type, or none, gives the default.
    @Nullable
    private static <T> T valueAs(@Nullable Object value, @NotNull Class<T> type, @Nullable T defaultValue) {
        // isInstance is false for null, so a missing value yields the default; a Long passes a
        // Number check and is later narrowed, so 5000000000L read by getInt becomes 705032704.
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    @Nullable
    private static String textOf(@Nullable Object value, @Nullable String defaultValue) {
        // Only scalars become text, so 3 gives "3" and true gives "true", while a list or section
        // gives the default instead of its toString.
        return value instanceof String || value instanceof Number || value instanceof Boolean
            ? value.toString() : defaultValue;
    }

    public boolean getBoolean(@NotNull String path) {
        // The registered default goes through the same type check, and a default of another type
        // gives false.
        return getBoolean(path, valueAs(getDefault(path), Boolean.class, false));
    }

    public boolean getBoolean(@NotNull String path, boolean defaultValue) {
        return valueAs(get(path, null), Boolean.class, defaultValue);
    }

    @Nullable
    public String getString(@NotNull String path) {
        // Both the value and the registered default pass through textOf, so a numeric default 7
        // yields "7"; with neither present the result is null.
        return textOf(get(path, null), textOf(getDefault(path), null));
    }

    @NotNull
    public String getString(@NotNull String path, @NotNull String defaultValue) {
        return textOf(get(path, null), defaultValue);
    }

    public int getInt(@NotNull String path) {
        // Reading with get(path, null) keeps the raw registered default from bypassing the Number
        // check; a non-numeric default becomes 0.
        return getInt(path, valueAs(getDefault(path), Number.class, 0).intValue());
    }

    public int getInt(@NotNull String path, int defaultValue) {
        return valueAs(get(path, null), Number.class, defaultValue).intValue();
    }

    public float getFloat(@NotNull String path) {
        return getFloat(path, valueAs(getDefault(path), Number.class, 0).floatValue());
    }

    public float getFloat(@NotNull String path, float defaultValue) {
        return valueAs(get(path, null), Number.class, defaultValue).floatValue();
    }

    public double getDouble(@NotNull String path) {
        return getDouble(path, valueAs(getDefault(path), Number.class, 0).doubleValue());
    }

    public double getDouble(@NotNull String path, double defaultValue) {
        return valueAs(get(path, null), Number.class, defaultValue).doubleValue();
    }

    public long getLong(@NotNull String path) {
        return getLong(path, valueAs(getDefault(path), Number.class, 0).longValue());
    }

    public long getLong(@NotNull String path, long defaultValue) {
        return valueAs(get(path, null), Number.class, defaultValue).longValue();
    }

    @NotNull
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(@NotNull String path) {
        // The last fallback is a new empty ArrayList on each call; the unchecked List cast does
        // not check the element types.
        return getList(path, valueAs(getDefault(path), List.class, new ArrayList<T>()));
    }

    @NotNull
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(@NotNull String path, @NotNull List<T> defaultValue) {
        return valueAs(get(path, null), List.class, defaultValue);
    }

    // Defaults, by path
    public void addDefault(@NotNull String path, @Nullable Object value) {
        // A null default is stored as given, and getDefault cannot tell it from an absent one.
        defaults.put(path, value);
    }

    @Nullable
    public Object getDefault(@NotNull String path) {
        return defaults.get(path);
    }

    @NotNull
    public Map<String, Object> getDefaults() {
        // Changes to the returned copy do not alter the defaults.
        return new LinkedHashMap<>(defaults);
    }

    // Comments, by path
    public void setComments(@NotNull String path, @Nullable List<String> comments) {
        if (comments == null) {
            this.comments.remove(path);
        } else {
            // The list is copied on entry, so later changes to the caller's list are not seen;
            // getComments returns the stored list itself, and getAllComments copies only the outer
            // map.
            this.comments.put(path, new ArrayList<>(comments));
        }
    }

    @Nullable
    public List<String> getComments(@NotNull String path) {
        return comments.get(path);
    }

    @NotNull
    public Map<String, List<String>> getAllComments() {
        return new LinkedHashMap<>(comments);
    }

    /**
     * Options of a configuration. Each subclass keeps its own settings.
     */
    public abstract static class FileConfigurationOptions {
        private final FileConfiguration configuration;

        protected FileConfigurationOptions(@NotNull FileConfiguration configuration) {
            this.configuration = configuration;
        }

        @NotNull
        public FileConfiguration configuration() {
            return configuration;
        }

        @Nullable
        public abstract List<String> getHeader();

        @NotNull
        public abstract FileConfigurationOptions setHeader(@Nullable List<String> header);

        public abstract boolean isCopyDefaults();

        @NotNull
        public abstract FileConfigurationOptions copyDefaults(boolean copyDefaults);
    }
}
