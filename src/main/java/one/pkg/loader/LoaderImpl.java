package one.pkg.loader;

import java.nio.file.Path;

/**
 * Interface methods are implicitly public, so both declarations have identical access.
 */
public interface LoaderImpl {
    public Path getConfigPath();
    boolean isClient();
}
