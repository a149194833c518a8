// Stand-in for Minecraft's list NBT tag.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class ListTag extends AbstractList<Tag> implements CollectionTag {
    private final List<Tag> list = new ArrayList<>();

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    /** The compounds of the list, skipping anything else. */
    public Stream<CompoundTag> compoundStream() {
        return list.stream().filter(CompoundTag.class::isInstance).map(CompoundTag.class::cast);
    }

    @Override
    public ListTag copy() {
        ListTag out = new ListTag();
        list.forEach(t -> out.add(t.copy()));
        return out;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(list.get(i));
        }
        return sb.append(']').toString();
    }
}
