import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import one.pkg.config.yaml.YamlConfiguration;

/**
 * Loads the YAML file named on the command line, prints its values with their comments, changes
 * it, saves it and prints the saved text.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        File file = new File(args[0]);
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);

        for (Map.Entry<String, Object> entry : config.getValues(true).entrySet()) {
            System.out.println(entry.getKey() + " = " + entry.getValue()
                + " " + config.getComments(entry.getKey()));
        }

        config.set("server.port", 9090);
        config.addDefault("server.timeout", 30);
        config.options().copyDefaults(true);
        config.options().setHeader(List.of("Saved by the example"));
        config.save(file);

        System.out.println("--- saved " + file);
        System.out.println(Files.readString(file.toPath()));
    }
}
