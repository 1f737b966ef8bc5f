package games.my.mrgs.advertising.internal.history;

import androidx.annotation.RestrictTo;

/**
 * Частный интерфейс для абстрагирования от механизма хранения истории показанных рекламных кампаний.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface HistoryStorage<T> {

    T read();

    /**
     * Replaces the whole stored history with the given data.
     */
    void write(T data);

}
