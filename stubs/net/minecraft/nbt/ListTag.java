// Stand-in for the host class net.minecraft.nbt.ListTag: only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of tags of one type (the type of its first element). */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = 0;

    public ListTag() {}
    public byte elementType() { return type; }
    @Override public byte id() { return 9; }
    @Override public int size() { return list.size(); }
    @Override public Tag get(int i) { return list.get(i); }
    @Override public Tag set(int i, Tag t) { check(t); return list.set(i, t); }
    @Override public void add(int i, Tag t) { check(t); list.add(i, t); }
    @Override public Tag remove(int i) { Tag t = list.remove(i); if (list.isEmpty()) type = 0; return t; }
    private void check(Tag t) {
        if (t.id() == 0) throw new UnsupportedOperationException("end tag in list");
        if (type == 0) type = t.id(); else if (type != t.id()) throw new UnsupportedOperationException("Trying to add tag of type " + t.id() + " to list of " + type);
    }
    public CompoundTag m_128728_(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    public String m_128778_(int i) { if (i < 0 || i >= list.size()) return ""; Tag t = list.get(i); return t instanceof StringTag s ? s.getAsString() : t.toString(); }
    @Override public ListTag m_6426_() { ListTag copy = new ListTag(); for (Tag t : list) copy.add(t.m_6426_()); return copy; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(type); out.writeInt(list.size()); for (Tag t : list) t.write(out); }
    /**
     * Minecraft prints lists with no space after each comma, as [1,2], while this prints [1, 2].
     */
    @Override public String toString() { return list.toString(); }
}
