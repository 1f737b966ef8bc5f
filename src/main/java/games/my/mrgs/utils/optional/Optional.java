/*
 * Wraps a value that may be absent, with a null field standing for absence, so a present value is
 * never null. Absence is always the one shared EMPTY instance; ofNullable and map turn a null into
 * it, and equals and hashCode look only at the held value.
 */
package games.my.mrgs.utils.optional;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.validation.Checks;

import java.util.NoSuchElementException;

/**
 * A value that may be absent.
 */
public final class Optional<T> {
    /**
     * The cast in empty() lets every type share this instance, as it holds no value.
     */
    private static final Optional<?> EMPTY = new Optional<>(null);

    @Nullable
    private final T value;

    private Optional(@Nullable T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    /**
     * @throws NullPointerException when value is null.
     */
    @NonNull
    public static <T> Optional<T> of(@NonNull T value) {
        // Unlike ofNullable, a null value throws here instead of giving empty.
        return new Optional<>(Checks.checkNotNull(value, "value is null"));
    }

    @NonNull
    public static <T> Optional<T> ofNullable(@Nullable T value) {
        return value == null ? Optional.<T>empty() : new Optional<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    /**
     * @throws NoSuchElementException when no value is present.
     */
    @NonNull
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    /**
     * other is not checked, so orElse(null) returns null when empty.
     */
    public T orElse(T other) {
        return value != null ? value : other;
    }

    public T orElseGet(@NonNull Supplier<? extends T> other) {
        // The supplier runs only when empty, whereas the argument of orElse is computed before the
        // call.
        return value != null ? value : other.get();
    }

    @NonNull
    public <U> Optional<U> map(@NonNull Function<? super T, ? extends U> mapper) {
        if (value == null) {
            return empty();
        }
        // A mapper returning null gives empty, so mapping a present value with x -> null yields
        // Optional.empty.
        return ofNullable(mapper.apply(value));
    }

    public void ifPresent(@NonNull Consumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Optional)) {
            return false;
        }
        final Object other = ((Optional<?>) o).value;
        // Two empty optionals are equal, and Optional.of("a") equals Optional.ofNullable("a").
        return value == null ? other == null : value.equals(other);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return value == null ? "Optional.empty" : "Optional[" + value + "]";
    }
}
