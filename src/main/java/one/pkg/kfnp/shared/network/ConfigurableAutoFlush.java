/*
 * Declares one method that implementers use to receive a boolean auto-flush setting.
 */
package one.pkg.kfnp.shared.network;

public interface ConfigurableAutoFlush {
    void setShouldAutoFlush(boolean shouldAutoFlush);
}
