// Stand-in for the Paper API: typed values under namespaced keys, kept in an item's meta.
package org.bukkit.persistence;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) {
        // A null value is stored here and afterwards reads as absent (get gives null, has gives
        // false), whereas Paper's container rejects a null value with an IllegalArgumentException.
        values.put(key, type.getComplexType().cast(value));
    }

    /** Null when absent; a value stored as another type fails, as on the server. */
    public <T> T get(NamespacedKey key, PersistentDataType<T> type) {
        Object value = values.get(key);
        if (value == null) return null;
        if (!type.getComplexType().isInstance(value)) {
            throw new IllegalArgumentException("The value under " + key + " is not a " + type.getComplexType().getSimpleName());
        }
        return type.getComplexType().cast(value);
    }

    public <T> T getOrDefault(NamespacedKey key, PersistentDataType<T> type, T defaultValue) {
        T value = get(key, type);
        return value == null ? defaultValue : value;
    }

    public <T> boolean has(NamespacedKey key, PersistentDataType<T> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    /** Host side: writes each entry as key, type letter and value. */
    public void write(DataOutput out) throws IOException {
        out.writeInt(values.size());
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            out.writeUTF(entry.getKey().asString());
            Object value = entry.getValue();
            if (value instanceof Byte b) { out.writeChar('B'); out.writeByte(b); }
            else if (value instanceof Integer i) { out.writeChar('I'); out.writeInt(i); }
            else if (value instanceof Long l) { out.writeChar('L'); out.writeLong(l); }
            else { out.writeChar('S'); writeLongUtf(out, (String) value); }
        }
    }

    /** Host side: reads what write wrote. */
    public static PersistentDataContainer read(DataInput in) throws IOException {
        PersistentDataContainer pdc = new PersistentDataContainer();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            NamespacedKey key = NamespacedKey.fromString(in.readUTF());
            char type = in.readChar();
            Object value = switch (type) {
                case 'B' -> in.readByte();
                case 'I' -> in.readInt();
                case 'L' -> in.readLong();
                case 'S' -> readLongUtf(in);
                default -> throw new IOException("Unknown persistent data type " + type);
            };
            pdc.values.put(key, value);
        }
        return pdc;
    }

    // Strings such as snapshot payloads can pass writeUTF's 64 KiB limit.
    private static void writeLongUtf(DataOutput out, String value) throws IOException {
        byte[] bytes = value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readLongUtf(DataInput in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > (1 << 24)) throw new IOException("Bad string length " + length);
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }

    @Override
    public boolean equals(Object other) { return other instanceof PersistentDataContainer p && p.values.equals(values); }

    @Override
    public int hashCode() { return values.hashCode(); }
}
