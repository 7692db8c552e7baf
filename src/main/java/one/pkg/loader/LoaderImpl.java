package one.pkg.loader;

import java.nio.file.Path;

/**
 * Implemented by callers: the path of their configuration, and whether they run as a client.
 */
public interface LoaderImpl {
    Path getConfigPath();
    boolean isClient();
}
