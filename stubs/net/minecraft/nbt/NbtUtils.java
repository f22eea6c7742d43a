// Stand-in for the host class net.minecraft.nbt.NbtUtils: only what the mod calls.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** A block state as {Name: "ns:id", Properties: {name: value}}. */
public final class NbtUtils {
    private NbtUtils() {}
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", String.valueOf(net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(state.m_60734_())));
        if (!state.getValues().isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet()) props.m_128359_(e.getKey().getName(), ((Property) e.getKey()).valueName(e.getValue()));
            tag.m_128365_("Properties", props);
        }
        return tag;
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static BlockState m_247651_(Registry<Block> blocks, CompoundTag tag) {
        // A name that cannot be parsed gives air here, while Minecraft builds the id directly and
        // throws.
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Name"));
        Block block = id == null ? null : blocks.m_6246_(net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256747_, id));
        if (block == null) return Blocks.f_50016_.m_49966_();
        Map<Property<?>, Comparable<?>> values = new HashMap<>(block.m_49966_().getValues());
        CompoundTag props = tag.m_128469_("Properties");
        for (String name : props.m_128431_()) {
            Property<?> p = block.m_49965_().m_61081_(name);
            // A value the property rejects is skipped silently here, while Minecraft logs a
            // warning for it.
            if (p != null) p.m_6215_(props.m_128461_(name)).ifPresent(v -> values.put(p, (Comparable) v));
        }
        return block.m_49965_().intern(values);
    }
}
