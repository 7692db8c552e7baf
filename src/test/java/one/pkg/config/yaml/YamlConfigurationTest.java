/*
 * JUnit tests of YamlConfiguration that cover loading from files and strings, typed getters and
 * their fallbacks, saving, defaults, dotted paths and comments. Each test works either on
 * in-memory text or on files in a fresh temporary directory, so no state carries between tests.
 * Comments are checked both as read back by path and as written out, with the header first, then a
 * blank line, then each comment above its key.
 */
package one.pkg.config.yaml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YamlConfigurationTest {
    /**
     * The comment before the blank line is the header; the first test expects it to be returned
     * together with the next comment for "database", and the header to be marked as written.
     */
    private static final String COMMENTED = """
        # My header

        # database settings
        database:
          # host name
          host: localhost
          port: 5432
          ratio: 0.5
          enabled: true
          tags:
          - a
          - b
        """;

    /**
     * JUnit injects a new temporary directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    private File write(String name, String text) throws IOException {
        // writeString returns the path it wrote, converted to a File for the load methods; writing
        // the same name again overwrites it.
        return Files.writeString(dir.resolve(name), text).toFile();
    }

    @Test
    void loadsValuesCommentsAndHeaderFromFile() throws IOException {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(write("c.yml", COMMENTED));

        assertEquals("localhost", config.get("database.host"));
        // The same stored number must read through getInt and getLong; comparing 0.5 exactly works
        // because 0.5 is exact in both float and double.
        assertEquals(5432, config.getInt("database.port"));
        assertEquals(5432L, config.getLong("database.port"));
        assertEquals(0.5, config.getDouble("database.ratio"));
        assertEquals(0.5f, config.getFloat("database.ratio"));
        assertTrue(config.getBoolean("database.enabled"));
        assertEquals(List.of("a", "b"), config.getList("database.tags"));
        assertEquals(List.of("host name"), config.getComments("database.host"));
        assertEquals(List.of("My header", "database settings"), config.getComments("database"));
        assertTrue(config.options().isHeaderWritten());

        // A file that does not exist loads as an empty configuration instead of throwing.
        YamlConfiguration missing = YamlConfiguration.loadConfiguration(dir.resolve("none.yml").toFile());
        assertTrue(missing.getValues(true).isEmpty());
    }

    @Test
    void typedGettersFallBackOnOtherTypes() throws IOException {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString("name: text\ncount: 3\n");
        // The stored value is the string "text" and the default is the number 7, so getInt rejects
        // the stored value and returns 7; with an explicit 9, the registered default is not
        // consulted.
        config.addDefault("name", 7);

        assertEquals(7, config.getInt("name"));
        assertEquals(9, config.getInt("name", 9));
        assertEquals(3.0, config.getDouble("count"));
        assertEquals("3", config.getString("count"));
        assertNull(config.getString("absent"));
        assertEquals("x", config.getString("absent", "x"));
        // The string is not a Boolean, and neither is the default 7, so the result falls to false.
        assertFalse(config.getBoolean("name"));
        // A stored 3 is not a List, so a new empty list comes back.
        assertTrue(config.getList("count").isEmpty());
    }

    @Test
    void loadFromStringRejectsTextThatIsNotAMap() throws IOException {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString("a:\n  b: 1\n");
        assertEquals(1, config.getInt("a.b"));

        // One text is not valid YAML and the other parses to a list rather than a map; both must
        // be reported as IOException.
        assertThrows(IOException.class, () -> config.loadFromString("key: value: other"));
        assertThrows(IOException.class, () -> config.loadFromString("- one\n- two\n"));
    }

    @Test
    void saveThenLoadKeepsValuesAndComments() throws IOException {
        File file = dir.resolve("saved.yml").toFile();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(write("c.yml", COMMENTED));
        config.save(file);

        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(file);
        // The deep maps compare sections with equals, so every nested value must survive the round
        // trip.
        assertEquals(config.getValues(true), loaded.getValues(true));
        assertEquals(List.of("host name"), loaded.getComments("database.host"));
    }

    @Test
    void saveToStringWritesHeaderThenCommentsAboveKeys() throws IOException {
        YamlConfiguration config = new YamlConfiguration();
        config.set("server.port", 8080);
        config.setComments("server.port", List.of("the port"));
        config.options().setHeader(List.of("Header"));

        String saved = config.saveToString();
        // The expected text uses a two-space indent and has no trailing newline; the reloaded copy
        // gets the header again before its output must match byte for byte.
        assertEquals("# Header\n\nserver:\n  # the port\n  port: 8080", saved);

        YamlConfiguration reloaded = new YamlConfiguration();
        reloaded.loadFromString(saved);
        reloaded.options().setHeader(List.of("Header"));
        assertEquals(saved, reloaded.saveToString());
    }

    @Test
    void defaultsFillOnlyWhatIsMissing() {
        YamlConfiguration config = new YamlConfiguration();
        config.set("kept", "mine");
        config.addDefault("kept", "default");
        config.addDefault("added.value", 2);
        config.addDefault("ignored", null);

        // get falls back on the default by its full path even though no "added" section is stored,
        // and contains ignores defaults.
        assertEquals(2, config.get("added.value"));
        assertFalse(config.contains("added.value"));
        assertThrows(IllegalArgumentException.class, () -> config.addDefault("", 1));

        // After copyDefaults, the stored "mine" must win over its default, "added.value" must
        // become stored, and the null default must be absent from getDefaults.
        config.options().copyDefaults(true);
        assertEquals("mine", config.get("kept"));
        assertTrue(config.contains("added.value"));
        assertFalse(config.getDefaults().containsKey("ignored"));
    }

    @Test
    void dottedSetMakesSectionsAndNullRemoves() {
        YamlConfiguration config = new YamlConfiguration();
        config.set("a.b", 1);
        config.set("c", 2);

        assertTrue(config.contains("a.b"));
        // Top-level keys keep insertion order, a before c.
        assertEquals(List.of("a", "c"), List.copyOf(config.getValues(false).keySet()));
        assertEquals(Map.of("b", 1), config.getValues(true).get("a"));
        assertEquals(1, config.getValues(true).get("a.b"));

        // Setting a section to null must remove its whole subtree.
        config.set("a", null);
        assertFalse(config.contains("a.b"));
        assertFalse(config.contains("a"));
    }

    @Test
    void commentsOfLaterSectionsKeepTheirPath() throws IOException {
        // The closing delimiter on the last line leaves no trailing newline, so the saved text can
        // equal the input exactly; after the list and the nested keys, the comment before server
        // must be filed under the top-level path.
        String text = """
            # database settings
            database:
              # host name
              host: localhost
              port: 5432
              tags:
              - a
              # user name
              user: admin
            # web server
            server:
              port: 8080""";
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(text);

        assertEquals(List.of("web server"), config.getComments("server"));
        assertEquals(List.of("host name"), config.getComments("database.host"));
        assertEquals(text, config.saveToString());
    }

    @Test
    void safeLoadGivesEmptyConfigurationForInvalidText() throws IOException {
        for (String text : List.of("key: value: other", "- one\n- two\n")) {
            File file = write("bad.yml", text);
            // Both texts that loadFromString rejects must load here as an empty configuration
            // rather than throwing.
            assertTrue(YamlConfiguration.loadConfigurationSafe(file).getValues(true).isEmpty());
        }
    }
}
