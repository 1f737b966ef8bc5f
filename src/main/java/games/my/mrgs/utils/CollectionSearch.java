/*
 * Linear search that returns the first element, in the collection's iteration order, that the
 * matcher accepts for the given conditions, or an empty Optional when none does.
 */
package games.my.mrgs.utils;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.optional.Optional;

import java.util.Collection;

public class CollectionSearch {

    public interface Matcher<T,U> {
        boolean matches(T object, U conditions);
    }

    public static <T,U> Optional<T> find(@NonNull final Collection<T> collection, final U conditions, @NonNull final Matcher<T,U> matcher) {
        for (T element : collection) {
            if (matcher.matches(element, conditions)) {
                return Optional.of(element);
            }
        }
        return Optional.empty();
    }
}
