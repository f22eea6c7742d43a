// Stand-in for the host class net.minecraft.nbt.CompoundTag: only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** A map from names to tags; getters answer 0 / "" / empty when the key is missing or of another type. */
public class CompoundTag implements Tag {
    /**
     * Minecraft keeps these entries in a HashMap, so its key order is not insertion order as it is
     * here.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override public byte id() { return 10; }
    public Set<String> m_128431_() { return tags.keySet(); }
    public boolean m_128456_() { return tags.isEmpty(); }
    public boolean m_128441_(String key) { return tags.containsKey(key); }
    /** contains with a type id; 99 means any number. */
    public boolean m_128425_(String key, int type) {
        Tag t = tags.get(key);
        if (t == null) return false;
        return t.id() == type || (type == 99 && t instanceof Tag.NumericTag);
    }
    public Tag m_128423_(String key) { return tags.get(key); }
    /**
     * A null value throws NullPointerException here, while Minecraft throws
     * IllegalArgumentException.
     */
    public Tag m_128365_(String key, Tag value) { return tags.put(key, java.util.Objects.requireNonNull(value)); }
    public void m_128473_(String key) { tags.remove(key); }

    public void m_128344_(String key, byte v) { tags.put(key, new Tag.NumericTag((byte) 1, v)); }
    public void m_128379_(String key, boolean v) { m_128344_(key, (byte) (v ? 1 : 0)); }
    public void m_128405_(String key, int v) { tags.put(key, new Tag.NumericTag((byte) 3, v)); }
    public void m_128356_(String key, long v) { tags.put(key, new Tag.NumericTag((byte) 4, v)); }
    public void m_128350_(String key, float v) { tags.put(key, new Tag.NumericTag((byte) 5, v)); }
    public void m_128347_(String key, double v) { tags.put(key, new Tag.NumericTag((byte) 6, v)); }
    public void m_128359_(String key, String v) { tags.put(key, StringTag.m_129297_(v)); }
    public void m_128385_(String key, int[] v) { tags.put(key, new Tag.ArrayTag(v)); }
    public void m_128388_(String key, long[] v) { tags.put(key, new Tag.ArrayTag(v)); }
    public void m_128362_(String key, UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        m_128385_(key, new int[]{(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
    }

    /**
     * Int and byte reads from a float or double tag truncate toward zero here, so -1.5f gives -1,
     * while Minecraft floors the value to -2.
     */
    private Number number(String key) { return tags.get(key) instanceof Tag.NumericTag n ? n.value : 0; }
    public byte m_128445_(String key) { return number(key).byteValue(); }
    public boolean m_128471_(String key) { return m_128445_(key) != 0; }
    public int m_128451_(String key) { return number(key).intValue(); }
    public long m_128454_(String key) { return number(key).longValue(); }
    public float m_128457_(String key) { return number(key).floatValue(); }
    public double m_128459_(String key) { return number(key).doubleValue(); }
    public String m_128461_(String key) { return tags.get(key) instanceof StringTag s ? s.getAsString() : ""; }
    public int[] m_128465_(String key) { return tags.get(key) instanceof Tag.ArrayTag a && a.array instanceof int[] v ? v : new int[0]; }
    public long[] m_128467_(String key) { return tags.get(key) instanceof Tag.ArrayTag a && a.array instanceof long[] v ? v : new long[0]; }
    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.elementType() == type)) return l;
        return new ListTag();
    }
    public boolean m_128403_(String key) { return m_128465_(key).length == 4; }
    public UUID m_128342_(String key) {
        int[] a = m_128465_(key);
        if (a.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + a.length);
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    @Override public CompoundTag m_6426_() { CompoundTag c = new CompoundTag(); tags.forEach((k, v) -> c.tags.put(k, v.m_6426_())); return c; }
    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) { out.writeByte(e.getValue().id()); out.writeUTF(e.getKey()); e.getValue().write(out); }
        out.writeByte(0);
    }
    /** Reads a compound written by write (the stand-in's binary form). */
    public static CompoundTag read(DataInput in) throws IOException { return (CompoundTag) Tag.read((byte) 10, in); }
    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    /**
     * Minecraft sorts the keys and quotes any key that needs it, while this prints them in
     * insertion order and unquoted.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        tags.forEach((k, v) -> { if (b.length() > 1) b.append(','); b.append(k).append(':').append(v); });
        return b.append('}').toString();
    }
}
