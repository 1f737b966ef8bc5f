/*
 * Maps one value to a result that may be of another type.
 */
package games.my.mrgs.utils.optional;

public interface Function<T, R> {
    R apply(T value);
}
