// Stand-in for the host class net.minecraft.world.entity.EntityType: only what the mod calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/** A kind of entity: its factory, category, size, tracking and the id it was built with. */
public class EntityType<T extends Entity> {
    public static final EntityType<ArmorStand> f_20529_ = vanilla("armor_stand", Builder.<ArmorStand>m_20704_(ArmorStand::new, MobCategory.MISC).m_20699_(0.5F, 1.975F));
    public static final EntityType<Sheep> f_20520_ = vanilla("sheep", Builder.<Sheep>m_20704_(Sheep::new, MobCategory.CREATURE).m_20699_(0.9F, 1.3F));
    /**
     * The player type keeps the builder's defaults here (summon allowed, tracking range 5,
     * interval 3), while Minecraft's player type disables summoning and uses range 32 and interval
     * 2.
     */
    public static final EntityType<Player> f_20532_ = vanilla("player", Builder.<Player>m_20710_(MobCategory.MISC).m_20699_(0.6F, 1.8F));
    public static final EntityType<ItemEntity> f_20461_ = vanilla("item", Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<FallingBlockEntity> f_20450_ = vanilla("falling_block", Builder.<FallingBlockEntity>m_20704_(FallingBlockEntity::new, MobCategory.MISC).m_20699_(0.98F, 0.98F));
    /**
     * Spider, zombie and skeleton are built with no factory, so m_20615_ gives null for them,
     * unlike Minecraft, which creates those mobs.
     */
    public static final EntityType<?> f_20479_ = vanilla("spider", Builder.m_20710_(MobCategory.MONSTER).m_20699_(1.4F, 0.9F));
    public static final EntityType<?> f_20501_ = vanilla("zombie", Builder.m_20710_(MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<?> f_20524_ = vanilla("skeleton", Builder.m_20710_(MobCategory.MONSTER).m_20699_(0.6F, 1.99F));

    @Nullable private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune, summon;
    private final int clientTrackingRange, updateInterval;
    private final String descriptionId;

    EntityType(@Nullable EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune, boolean summon,
               int clientTrackingRange, int updateInterval, String descriptionId) {
        this.factory = factory; this.category = category; this.dimensions = dimensions; this.fireImmune = fireImmune; this.summon = summon;
        this.clientTrackingRange = clientTrackingRange; this.updateInterval = updateInterval; this.descriptionId = descriptionId;
    }

    private static <T extends Entity> EntityType<T> vanilla(String name, Builder<T> builder) {
        EntityType<T> type = builder.m_20712_("minecraft:" + name);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("minecraft", name), type);
        return type;
    }

    /** A new entity of this kind in the level, or null when this kind cannot be made. */
    @Nullable public T m_20615_(Level level) { return factory == null ? null : factory.m_20721_(this, level); }
    public MobCategory m_20674_() { return category; }
    public EntityDimensions m_20680_() { return dimensions; }
    public boolean m_20672_() { return fireImmune; }
    public Component m_20676_() { return Component.m_237115_(descriptionId); }
    public boolean m_204039_(TagKey<EntityType<?>> tag) { return tag.contains(this); }
    @Override public String toString() { return descriptionId; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        @Nullable private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private boolean fireImmune, summon = true;
        private int clientTrackingRange = 5, updateInterval = 3;

        private Builder(@Nullable EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public static <T extends Entity> Builder<T> m_20710_(MobCategory category) { return new Builder<>(null, category); }
        public Builder<T> m_20699_(float width, float height) { dimensions = EntityDimensions.m_20395_(width, height); return this; }
        public Builder<T> m_20719_() { fireImmune = true; return this; }
        public Builder<T> m_20716_() { summon = false; return this; }
        public Builder<T> m_20702_(int range) { clientTrackingRange = range; return this; }
        public Builder<T> m_20717_(int interval) { updateInterval = interval; return this; }
        /** Builds the type; the id ("namespace:path") names its description "entity.namespace.path". */
        public EntityType<T> m_20712_(String id) {
            String desc = "entity." + id.replace(':', '.');
            return new EntityType<>(factory, category, dimensions, fireImmune, summon, clientTrackingRange, updateInterval, desc);
        }
    }
}
