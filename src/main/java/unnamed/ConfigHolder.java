/*
 * Copies a source's config snapshot reference once, at construction.
 */
package unnamed;

public final class ConfigHolder {
    public final ConfigSnapshot config;

    public ConfigHolder(ConfigSource configSource) {
        this.config = configSource.config;
    }
}
