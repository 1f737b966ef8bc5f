package games.my.mrgs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.utils.PrefsWrapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared helpers: the SDK preferences, the current time in seconds, the storage cipher, hashes and
 * the request query string.
 */
public final class MRGSHelper {
    private static final String PREFS_NAME = "MRGService";
    private static final String REF_KEY = "MRGSRef";
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_SIZE = 16;
    private static final Pattern HASH_PATTERN = Pattern.compile("[0-9a-fA-F]{32}");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static volatile String ref;

    private MRGSHelper() {
    }

    // preferences

    /**
     * The SDK preferences of the app, or null before the SDK has an app context.
     */
    @Nullable
    private static SharedPreferences prefs() {
        final Context context = MRGService.getAppContext();
        return context == null ? null : PrefsWrapper.create(context, PREFS_NAME);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        final SharedPreferences prefs = prefs();
        return prefs == null ? defaultValue : prefs.getBoolean(key, defaultValue);
    }

    public static boolean getBooleanPref(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        final SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    public static String getString(String key, String defaultValue) {
        final SharedPreferences prefs = prefs();
        return prefs == null ? defaultValue : prefs.getString(key, defaultValue);
    }

    public static String getStringPref(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        final SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putString(key, value).apply();
        }
    }

    public static int getInt(String key, int defaultValue) {
        final SharedPreferences prefs = prefs();
        return prefs == null ? defaultValue : prefs.getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        final SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putInt(key, value).apply();
        }
    }

    /**
     * A reference string made once per install and kept in the SDK preferences.
     */
    @NonNull
    public static synchronized String getRef() {
        if (ref == null) {
            final SharedPreferences prefs = prefs();
            String stored = prefs == null ? null : prefs.getString(REF_KEY, null);
            if (stored == null || stored.length() == 0) {
                stored = UUID.randomUUID().toString();
                if (prefs == null) {
                    // Not kept without an app context; a later call makes the stored one.
                    return stored;
                }
                prefs.edit().putString(REF_KEY, stored).apply();
            }
            ref = stored;
        }
        return ref;
    }

    // time

    /**
     * The current Unix time in seconds. The other time names give this value.
     */
    public static int currentTimeSeconds() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public static int getCurrentTime() {
        return currentTimeSeconds();
    }

    public static int getCurrentTimeSeconds() {
        return currentTimeSeconds();
    }

    public static int nowSeconds() {
        return currentTimeSeconds();
    }

    public static int getLocalTime() {
        return currentTimeSeconds();
    }

    /**
     * The local date as yyyyMMdd, e.g. 20240131; it changes once a day.
     */
    public static int todayKey() {
        final Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR) * 10000
                + (calendar.get(Calendar.MONTH) + 1) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }

    // cipher

    /**
     * AES-256/CBC with the SHA-256 of the key bytes as the key (so any key, the empty one too,
     * works). The output is a random 16-byte IV followed by the cipher text. Null input gives null.
     */
    @Nullable
    public static byte[] encrypt(@Nullable byte[] data, @Nullable byte[] key) {
        if (data == null) {
            return null;
        }
        try {
            final byte[] iv = new byte[IV_SIZE];
            RANDOM.nextBytes(iv);
            final Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
            final byte[] body = cipher.doFinal(data);
            final byte[] result = new byte[IV_SIZE + body.length];
            System.arraycopy(iv, 0, result, 0, IV_SIZE);
            System.arraycopy(body, 0, result, IV_SIZE, body.length);
            return result;
        } catch (GeneralSecurityException e) {
            MRGSLog.error("MRGSHelper.encrypt failed", e);
            return null;
        }
    }

    /**
     * Reverses {@link #encrypt(byte[], byte[])}. Gives null for null input, a wrong key or data
     * that is not such a cipher text.
     */
    @Nullable
    public static byte[] decrypt(@Nullable byte[] data, @Nullable byte[] key) {
        if (data == null || data.length < 2 * IV_SIZE || (data.length - IV_SIZE) % IV_SIZE != 0) {
            return null;
        }
        try {
            final Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(Arrays.copyOf(data, IV_SIZE)));
            return cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE);
        } catch (GeneralSecurityException e) {
            MRGSLog.d("MRGSHelper.decrypt failed: " + e);
            return null;
        }
    }

    private static SecretKeySpec secretKey(@Nullable byte[] key) throws NoSuchAlgorithmException {
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(key == null ? new byte[0] : key);
        return new SecretKeySpec(digest, "AES");
    }

    // hashes

    /**
     * The request hash: lowercase hex MD5 of the UTF-8 bytes (null hashes as "").
     */
    @NonNull
    public static String computeHash(@Nullable String value) {
        final MessageDigest md5 = md5();
        return toHex(md5.digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8)));
    }

    @NonNull
    public static String hashString(@Nullable String value) {
        return computeHash(value);
    }

    /**
     * Lowercase hex MD5 of the file's bytes, the form an ETag carries; "" when the file cannot be
     * read.
     */
    @NonNull
    public static String getFileHash(String path) {
        final MessageDigest md5 = md5();
        final byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(path)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                md5.update(buffer, 0, read);
            }
        } catch (IOException e) {
            MRGSLog.d("MRGSHelper.getFileHash cannot read " + path + ": " + e.getMessage());
            return "";
        }
        return toHex(md5.digest());
    }

    /**
     * True for a 32-character hex string, the form of {@link #getFileHash(String)}.
     */
    public static boolean isValidHash(@Nullable String hash) {
        return hash != null && HASH_PATTERN.matcher(hash).matches();
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lowercase hex of the bytes, two digits each.
     */
    @NonNull
    public static String toHex(@NonNull byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    // query string

    /**
     * The URL-encoded "k=v&k=v" form of the map, keys in the map's iteration order. Nested maps
     * give k[sub]=v and lists k[0]=v; a non-null prefix puts every key inside prefix[...]. A null
     * map gives "".
     */
    @NonNull
    public static String buildQueryString(@Nullable Map<?, ?> map, @Nullable String prefix) {
        final StringBuilder sb = new StringBuilder();
        if (map != null) {
            for (final Map.Entry<?, ?> entry : map.entrySet()) {
                appendParam(sb, nestedKey(prefix, entry.getKey()), entry.getValue());
            }
        }
        return sb.toString();
    }

    private static void appendParam(StringBuilder sb, String key, Object value) {
        if (value instanceof Map) {
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                appendParam(sb, nestedKey(key, entry.getKey()), entry.getValue());
            }
        } else if (value instanceof List) {
            final List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                appendParam(sb, nestedKey(key, i), list.get(i));
            }
        } else {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(key).append('=').append(urlEncode(value == null ? "" : String.valueOf(value)));
        }
    }

    private static String nestedKey(@Nullable String prefix, Object key) {
        final String encoded = urlEncode(String.valueOf(key));
        return prefix == null ? encoded : prefix + "[" + encoded + "]";
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
