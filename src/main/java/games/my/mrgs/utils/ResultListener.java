/*
 * Callback that receives an Optional result, which is empty when no value is available.
 */
package games.my.mrgs.utils;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.optional.Optional;

public interface ResultListener<T> {
    void onResult(@NonNull final Optional<T> result);
}
