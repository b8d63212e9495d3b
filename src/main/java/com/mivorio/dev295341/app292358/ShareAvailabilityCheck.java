/*
 * Reports share availability by delegating to the provider's e field. It gives false when that
 * field is null, otherwise whatever its check() returns at call time.
 */
package com.mivorio.dev295341.app292358;

final class ShareAvailabilityCheck implements ShareAvailability {

    final ShareActionProvider provider;

    private ShareAvailabilityCheck(ShareActionProvider provider) {
        this.provider = provider;
    }

    /**
     * The byte argument is ignored; only the provider is kept.
     */
    ShareAvailabilityCheck(ShareActionProvider provider, byte marker) {
        this(provider);
    }

    @Override
    public final boolean isAvailable() {
        if (provider.e != null) {
            return provider.e.check();
        }

        return false;
    }
}
