/*
 * SharedPreferences implementation that forwards reads and writes to one app-private preferences
 * file, opened from a given Context or from MRGService.getAppContext(). Each edit() returns a new
 * EditorWrapper over a new underlying editor, and its setters return the wrapper so chained calls
 * stay on it. Change listeners are ignored. commit() on Gingerbread and later queues an
 * asynchronous apply and reports true. String sets are stored and read only from Honeycomb on:
 * below that, writes are dropped and reads give an empty set.
 */
package games.my.mrgs.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGService;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper around the preferences obtained with
 * {@link Context#getSharedPreferences(String, int)}.
 */
public final class PrefsWrapper implements SharedPreferences
{
    private final SharedPreferences preferences;

    @NonNull
    public static SharedPreferences create(@NonNull final Context context, final String preferencesName)
    {
        return new PrefsWrapper(context, preferencesName);
    }

    @NonNull
    public static SharedPreferences createDefault(final String preferenceName)
    {
        return new PrefsWrapper(MRGService.getAppContext(), preferenceName);
    }

    @VisibleForTesting
    PrefsWrapper(@NonNull final Context context, final String preferencesName)
    {
        // The platform keeps one preferences instance per name, so wrappers created with the same
        // name share the same data.
        this.preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    @Override
    public boolean contains(final String key)
    {
        return preferences.contains(key);
    }

    @Override
    public Editor edit()
    {
        // Each call starts an independent batch of changes, and nothing is written until apply()
        // or commit() is called on that batch.
        return new EditorWrapper(preferences);
    }

    @Override
    public Map<String, ?> getAll()
    {
        return preferences.getAll();
    }

    @Override
    public boolean getBoolean(final String key, final boolean defValue)
    {
        return preferences.getBoolean(key, defValue);
    }

    @Override
    public float getFloat(final String key, final float defValue)
    {
        return preferences.getFloat(key, defValue);
    }

    @Override
    public int getInt(final String key, final int defValue)
    {
        return preferences.getInt(key, defValue);
    }

    @Override
    public long getLong(final String key, final long defValue)
    {
        return preferences.getLong(key, defValue);
    }

    @Override
    public String getString(final String key, final String defValue)
    {
        return preferences.getString(key, defValue);
    }

    @Override
    public Set<String> getStringSet(final String key, final Set<String> defValues)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            return preferences.getStringSet(key, defValues);
        }

        // Below Honeycomb the defValues argument is ignored too, and the caller gets a new empty
        // set.
        return new HashSet<String>();
    }

    /**
     * Listeners are neither stored nor passed on to the underlying preferences, so they are never
     * notified of changes.
     */
    @Override
    public void registerOnSharedPreferenceChangeListener(
        final OnSharedPreferenceChangeListener listener)
    {
        // Not supported.
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(
        final OnSharedPreferenceChangeListener listener)
    {}

    private static class EditorWrapper implements SharedPreferences.Editor
    {
        private final Editor editor;

        public EditorWrapper(final SharedPreferences preferences)
        {
            this.editor = preferences.edit();
        }

        @Override
        public void apply()
        {
            editor.apply();
        }

        @Override
        public SharedPreferences.Editor clear()
        {
            editor.clear();
            // Returning the wrapper rather than the underlying editor keeps chained calls going
            // through this class, so a final commit() still gets the behaviour below.
            return this;
        }

        @Override
        public boolean commit()
        {
            // From Gingerbread on, commit() is the non-blocking apply(). The true it returns means
            // the changes were queued, not that they reached disk, and a failed write is not
            // reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            {
                apply();
                return true;
            }
            return editor.commit();
        }

        @Override
        public Editor putBoolean(final String key, final boolean value)
        {
            editor.putBoolean(key, value);
            return this;
        }

        @Override
        public Editor putFloat(final String key, final float value)
        {
            editor.putFloat(key, value);
            return this;
        }

        @Override
        public Editor putInt(final String key, final int value)
        {
            editor.putInt(key, value);
            return this;
        }

        @Override
        public Editor putLong(final String key, final long value)
        {
            editor.putLong(key, value);
            return this;
        }

        @Override
        public Editor putString(final String key, final String value)
        {
            editor.putString(key, value);
            return this;
        }

        @Override
        public Editor putStringSet(final String key, final Set<String> values)
        {
            // Below Honeycomb the set is not stored, but the chain continues as if it were.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                editor.putStringSet(key, values);
            }
            return this;
        }

        @Override
        public Editor remove(final String key)
        {
            editor.remove(key);
            return this;
        }
    }
}
