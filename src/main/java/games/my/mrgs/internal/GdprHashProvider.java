package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.optional.Optional;

/**
 * The hash of the consent a user gave, which requests carry as gdprHash.
 */
final class GdprHashProvider {

    private GdprHashProvider() {}

    /**
     * No consent module is part of this build, so there is never a hash and requests go without
     * one.
     */
    @NonNull
    static Optional<String> getGdprHash() {
        return Optional.empty();
    }
}
