package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Binary form of a value tree: maps (read back as MRGSMap), lists (read back as MRGSList),
 * strings, Integer, Long, Float, Double, Boolean and null, each kept with its type.
 *
 * Layout: the 4 header bytes 'A' 'R' 'C' 1, then one value. A value is a tag byte and its data:
 * null (no data), boolean (1 byte), int (4), long (8), float (4), double (8), string (int length
 * and UTF-8 bytes), list (int count and the values), map (int count and key/value pairs, keys
 * written as values too). Numbers are big-endian (DataOutputStream).
 */
public final class MRGSArchive {
    private static final byte[] HEADER = {'A', 'R', 'C', 1};

    private static final int TAG_NULL = 0;
    private static final int TAG_BOOLEAN = 1;
    private static final int TAG_INT = 2;
    private static final int TAG_LONG = 3;
    private static final int TAG_FLOAT = 4;
    private static final int TAG_DOUBLE = 5;
    private static final int TAG_STRING = 6;
    private static final int TAG_LIST = 7;
    private static final int TAG_MAP = 8;

    @Nullable
    private final Object root;
    @Nullable
    private final byte[] bytes;

    private MRGSArchive(@Nullable Object root, @Nullable byte[] bytes) {
        this.root = root;
        this.bytes = bytes;
    }

    /**
     * An archive of the value, to be turned into bytes with {@link #toBytes()}.
     */
    @NonNull
    public static MRGSArchive fromObject(@Nullable Object root) {
        return new MRGSArchive(root, null);
    }

    /**
     * An archive of bytes made by {@link #toBytes()}, to be read with {@link #readRootObject()}.
     */
    @NonNull
    public static MRGSArchive fromBytes(@NonNull byte[] bytes) {
        return new MRGSArchive(null, bytes);
    }

    /**
     * The value read from the bytes, or null when they are null or cannot be read.
     */
    @Nullable
    public static Object decode(@Nullable byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            return fromBytes(bytes).readRootObject();
        } catch (IOException e) {
            MRGSLog.d("MRGSArchive.decode: " + e.getMessage());
            return null;
        }
    }

    /**
     * @throws IllegalArgumentException when the tree holds a value of another type.
     */
    @NonNull
    public byte[] toBytes() {
        if (bytes != null) {
            return Arrays.copyOf(bytes, bytes.length);
        }
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.write(HEADER);
            writeValue(out, root);
            out.flush();
        } catch (IOException e) {
            // A ByteArrayOutputStream does not fail.
            throw new IllegalStateException(e);
        }
        return buffer.toByteArray();
    }

    /**
     * @throws IOException when the bytes are not a whole archive.
     */
    @Nullable
    public Object readRootObject() throws IOException {
        if (bytes == null) {
            return root;
        }
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        final byte[] header = new byte[HEADER.length];
        in.readFully(header);
        if (!Arrays.equals(header, HEADER)) {
            throw new IOException("not an archive");
        }
        final Object value = readValue(in);
        if (in.available() > 0) {
            throw new IOException("trailing bytes after the root value");
        }
        return value;
    }

    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(TAG_NULL);
        } else if (value instanceof Boolean) {
            out.writeByte(TAG_BOOLEAN);
            out.writeBoolean((Boolean) value);
        } else if (value instanceof Integer) {
            out.writeByte(TAG_INT);
            out.writeInt((Integer) value);
        } else if (value instanceof Long) {
            out.writeByte(TAG_LONG);
            out.writeLong((Long) value);
        } else if (value instanceof Float) {
            out.writeByte(TAG_FLOAT);
            out.writeFloat((Float) value);
        } else if (value instanceof Double) {
            out.writeByte(TAG_DOUBLE);
            out.writeDouble((Double) value);
        } else if (value instanceof String) {
            final byte[] utf8 = ((String) value).getBytes(StandardCharsets.UTF_8);
            out.writeByte(TAG_STRING);
            out.writeInt(utf8.length);
            out.write(utf8);
        } else if (value instanceof List) {
            final List<?> list = (List<?>) value;
            out.writeByte(TAG_LIST);
            out.writeInt(list.size());
            for (final Object item : list) {
                writeValue(out, item);
            }
        } else if (value instanceof Map) {
            final Map<?, ?> map = (Map<?, ?>) value;
            out.writeByte(TAG_MAP);
            out.writeInt(map.size());
            for (final Map.Entry<?, ?> entry : map.entrySet()) {
                writeValue(out, entry.getKey());
                writeValue(out, entry.getValue());
            }
        } else {
            throw new IllegalArgumentException("MRGSArchive cannot store " + value.getClass().getName());
        }
    }

    private static Object readValue(DataInputStream in) throws IOException {
        final int tag = in.readUnsignedByte();
        switch (tag) {
            case TAG_NULL:
                return null;
            case TAG_BOOLEAN:
                return in.readBoolean();
            case TAG_INT:
                return in.readInt();
            case TAG_LONG:
                return in.readLong();
            case TAG_FLOAT:
                return in.readFloat();
            case TAG_DOUBLE:
                return in.readDouble();
            case TAG_STRING: {
                final byte[] utf8 = new byte[readCount(in)];
                in.readFully(utf8);
                return new String(utf8, StandardCharsets.UTF_8);
            }
            case TAG_LIST: {
                final int count = readCount(in);
                final MRGSList list = new MRGSList(count);
                for (int i = 0; i < count; i++) {
                    list.add(readValue(in));
                }
                return list;
            }
            case TAG_MAP: {
                final int count = readCount(in);
                final MRGSMap map = new MRGSMap();
                for (int i = 0; i < count; i++) {
                    final Object key = readValue(in);
                    map.put(key, readValue(in));
                }
                return map;
            }
            default:
                throw new IOException("unknown tag " + tag);
        }
    }

    /**
     * A length or element count; each element takes at least one byte, so a count above the bytes
     * left is broken data.
     */
    private static int readCount(DataInputStream in) throws IOException {
        final int count = in.readInt();
        if (count < 0 || count > in.available()) {
            throw new IOException("bad length " + count);
        }
        return count;
    }
}
