// Stand-in for the host class net.minecraft.nbt.Tag: only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** A tag value. Type ids as the host uses them: 1 byte, 3 int, 4 long, 5 float, 6 double, 8 string, 9 list, 10 compound, 11 int[], 12 long[]. */
public interface Tag {
    byte id();
    Tag m_6426_();
    void write(DataOutput out) throws IOException;

    /** Reads one payload of the given type (the stand-in's binary form, used by its byte buffers). */
    static Tag read(byte type, DataInput in) throws IOException {
        switch (type) {
            case 1: return new NumericTag((byte) 1, in.readByte());
            case 2: return new NumericTag((byte) 2, in.readShort());
            case 3: return new NumericTag((byte) 3, in.readInt());
            case 4: return new NumericTag((byte) 4, in.readLong());
            case 5: return new NumericTag((byte) 5, in.readFloat());
            case 6: return new NumericTag((byte) 6, in.readDouble());
            case 8: return StringTag.m_129297_(in.readUTF());
            case 9: { ListTag l = new ListTag(); byte et = in.readByte(); int n = in.readInt(); for (int i = 0; i < n; i++) l.add(read(et, in)); return l; }
            case 10: { CompoundTag c = new CompoundTag(); byte t; while ((t = in.readByte()) != 0) { String k = in.readUTF(); c.m_128365_(k, read(t, in)); } return c; }
            case 11: { int n = in.readInt(); int[] a = new int[n]; for (int i = 0; i < n; i++) a[i] = in.readInt(); return new ArrayTag(a); }
            case 12: { int n = in.readInt(); long[] a = new long[n]; for (int i = 0; i < n; i++) a[i] = in.readLong(); return new ArrayTag(a); }
            // Byte-array tags (type 7) throw here, though Minecraft's reader handles them.
            default: throw new IOException("unknown tag type " + type);
        }
    }

    /** Byte, short, int, long, float and double tags. */
    final class NumericTag implements Tag {
        final byte type; final Number value;
        NumericTag(byte type, Number value) { this.type = type; this.value = value; }
        @Override public byte id() { return type; }
        @Override public Tag m_6426_() { return this; }
        @Override public void write(DataOutput out) throws IOException {
            switch (type) { case 1 -> out.writeByte(value.byteValue()); case 2 -> out.writeShort(value.shortValue()); case 3 -> out.writeInt(value.intValue());
                case 4 -> out.writeLong(value.longValue()); case 5 -> out.writeFloat(value.floatValue()); default -> out.writeDouble(value.doubleValue()); }
        }
        /**
         * Float and double values compare with Number.equals here, so NaN equals NaN and 0.0
         * differs from -0.0, while Minecraft compares the primitive values with ==.
         */
        @Override public boolean equals(Object o) { return o instanceof NumericTag n && n.type == type && n.value.equals(value); }
        @Override public int hashCode() { return value.hashCode() * 31 + type; }
        @Override public String toString() { return value + switch (type) { case 1 -> "b"; case 2 -> "s"; case 4 -> "L"; case 5 -> "f"; case 6 -> "d"; default -> ""; }; }
    }

    /** int[] and long[] tags. */
    final class ArrayTag implements Tag {
        final Object array;
        ArrayTag(Object array) { this.array = array; }
        @Override public byte id() { return array instanceof int[] ? (byte) 11 : (byte) 12; }
        @Override public Tag m_6426_() { return new ArrayTag(array instanceof int[] a ? a.clone() : ((long[]) array).clone()); }
        @Override public void write(DataOutput out) throws IOException {
            if (array instanceof int[] a) { out.writeInt(a.length); for (int v : a) out.writeInt(v); }
            else { long[] a = (long[]) array; out.writeInt(a.length); for (long v : a) out.writeLong(v); }
        }
        @Override public boolean equals(Object o) { return o instanceof ArrayTag t && java.util.Objects.deepEquals(t.array, array); }
        @Override public int hashCode() { return array instanceof int[] a ? java.util.Arrays.hashCode(a) : java.util.Arrays.hashCode((long[]) array); }
        /**
         * Minecraft prints these with a type prefix, as [I;1,2] and [L;1L,2L], while this prints
         * [1, 2].
         */
        @Override public String toString() { return array instanceof int[] a ? java.util.Arrays.toString(a) : java.util.Arrays.toString((long[]) array); }
    }
}
