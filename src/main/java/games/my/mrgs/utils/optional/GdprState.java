package games.my.mrgs.utils.optional;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.validation.Checks;

/**
 * An {@link Optional} with the names its callers use: hasValue is isPresent, getValue is get and
 * getOrDefault is orElse.
 */
public final class GdprState<T> extends Optional<T> {
    private static final GdprState<?> EMPTY = new GdprState<>(null);

    private GdprState(@Nullable T value) {
        super(value);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static <T> GdprState<T> empty() {
        return (GdprState<T>) EMPTY;
    }

    /**
     * @throws NullPointerException when value is null.
     */
    @NonNull
    public static <T> GdprState<T> of(@NonNull T value) {
        return new GdprState<>(Checks.checkNotNull(value, "value is null"));
    }

    @NonNull
    public static <T> GdprState<T> ofNullable(@Nullable T value) {
        return value == null ? GdprState.<T>empty() : new GdprState<>(value);
    }

    public boolean hasValue() {
        return isPresent();
    }

    @NonNull
    public T getValue() {
        return get();
    }

    public T getOrDefault(T other) {
        return orElse(other);
    }
}
