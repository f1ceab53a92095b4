/*
 * Lazily computes a boolean about a ConfigHolder and returns it boxed from invoke, with kind
 * choosing the check. Kind 0 passes the whole holder to ConfigChecks.isMet, while any other kind
 * tests only the holder's config field through ConfigCompanion.matches.
 */
package unnamed;

import kotlin.jvm.functions.Function0;

public final class BooleanCheck implements Function0 {

    public final int kind;
    public final ConfigHolder holder;

    public BooleanCheck(ConfigHolder configHolder, int i) {
        kind = i;
        holder = configHolder;
    }

    @Override
    public final Object invoke() {
        boolean z;
        int i = kind;
        ConfigHolder configHolder = holder;
        switch (i) {
            case 0:
                z = ConfigChecks.isMet(configHolder);
                break;
            default:
                ConfigCompanion companion = Config.Companion;
                Config config = configHolder.config;
                companion.getClass();
                z = ConfigCompanion.matches(config);
                break;
        }
        return Boolean.valueOf(z);
    }
}
