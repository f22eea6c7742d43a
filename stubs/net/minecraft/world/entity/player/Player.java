// Stand-in for the host class net.minecraft.world.entity.player.Player: only what the mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stat;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * A player: profile, inventory and menus, abilities, food, experience, cooldowns, attack strength,
 * fall flying. Ticking fires Forge's player tick event before and after the living tick.
 */
public abstract class Player extends LivingEntity {
    public final InventoryMenu f_36095_;           // inventoryMenu
    public AbstractContainerMenu f_36096_;         // containerMenu
    @Nullable public FishingHook f_36083_;         // fishing
    public int f_36078_;                           // experienceLevel
    public int f_36079_;                           // totalExperience
    public float f_36080_;                         // experienceProgress
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final GameProfile gameProfile;
    private Component displayName;
    private boolean fallFlying;
    private int attackStrengthTicker;

    public Player(Level level, BlockPos spawn, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        m_20084_(profile.getId());
        this.f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        this.f_36096_ = f_36095_;
        m_7678_(spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D, yRot, 0.0F);
        m_6853_(true);
    }

    public static AttributeSupplier.Builder m_36340_() {
        // Luck is not added here, unlike Minecraft, whose player attributes include it.
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0D).m_22268_(Attributes.f_22279_, 0.1D).m_22266_(Attributes.f_22283_);
    }

    // ---- identity ----
    public GameProfile m_36316_() { return gameProfile; }
    @Override public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }
    @Override public String m_6302_() { return gameProfile.getName(); }
    @Override public Component m_5446_() { if (displayName == null) refreshDisplayName(); return displayName; }
    /** Forge: asks the name-format event for this player's display name again. */
    public void refreshDisplayName() {
        PlayerEvent.NameFormat event = new PlayerEvent.NameFormat(this, m_7755_());
        MinecraftForge.EVENT_BUS.post(event);
        displayName = event.getDisplayname();
    }
    /**
     * Eye height is fixed here, unlike Minecraft, which lowers it when crouching, swimming or
     * gliding.
     */
    @Override protected float m_6380_(net.minecraft.world.entity.Pose pose, net.minecraft.world.entity.EntityDimensions dims) { return 1.62F; }

    // ---- inventory and equipment ----
    public Inventory m_150109_() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    public FoodData m_36324_() { return foodData; }
    public ItemCooldowns m_36335_() { return cooldowns; }
    @Override public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }
    @Override public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (stack == null) stack = ItemStack.f_41583_;
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }
    @Override public Iterable<ItemStack> m_6168_() { return inventory.f_35975_; }
    /**
     * The main arm is always the right one here, unlike Minecraft, where the player's setting
     * picks it.
     */
    @Override public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }
    public boolean m_36356_(ItemStack stack) { return inventory.m_36054_(stack); }

    /** Drops the stack in front of the player (or around it) as an item entity with a pickup delay. */
    @Nullable public ItemEntity m_36176_(ItemStack stack, boolean dropAround) { return m_7197_(stack, dropAround, false); }
    /**
     * includeThrower is ignored here: unlike Minecraft, the dropped item never records this player
     * as its thrower.
     */
    @Nullable public ItemEntity m_7197_(ItemStack stack, boolean dropAround, boolean includeThrower) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3D, m_20189_(), stack);
        item.m_32010_(40);
        if (dropAround) {
            float r = m_217043_().m_188501_() * 0.5F, a = m_217043_().m_188501_() * ((float) Math.PI * 2F);
            item.m_20334_(-Mth.m_14031_(a) * r, 0.2D, Mth.m_14089_(a) * r);
        } else {
            item.m_20256_(m_20154_().m_82490_(0.3D).m_82520_(0.0D, 0.1D, 0.0D));
        }
        if (!m_9236_().f_46443_) m_9236_().m_7967_(item);
        return item;
    }
    /**
     * Only mayBuild decides here, unlike Minecraft, which also allows adventure-mode items tagged
     * for that block.
     */
    public boolean m_36204_(BlockPos pos, Direction face, ItemStack stack) { return abilities.f_35938_; }

    /** A chat or action-bar message for this player (shown by the server player). */
    public void m_5661_(Component message, boolean actionBar) {}

    // ---- game mode ----
    @Override public boolean m_5833_() { return false; }
    public boolean m_7500_() { return abilities.f_35937_; }
    public void m_6885_() {}
    public void m_6915_() { f_36096_ = f_36095_; }

    // ---- experience, food, stats ----
    public void m_6749_(int levels) {
        f_36078_ += levels;
        if (f_36078_ < 0) { f_36078_ = 0; f_36080_ = 0.0F; f_36079_ = 0; }
    }
    public void m_6756_(int points) {
        f_36080_ += (float) points / m_36323_();
        f_36079_ = Mth.m_14045_(f_36079_ + points, 0, Integer.MAX_VALUE);
        while (f_36080_ < 0.0F) { float f = f_36080_ * m_36323_(); if (f_36078_ > 0) { m_6749_(-1); f_36080_ = 1.0F + f / m_36323_(); } else { m_6749_(-1); f_36080_ = 0.0F; } }
        while (f_36080_ >= 1.0F) { f_36080_ = (f_36080_ - 1.0F) * m_36323_(); m_6749_(1); f_36080_ /= m_36323_(); }
    }
    public int m_36323_() { return f_36078_ >= 30 ? 112 + (f_36078_ - 30) * 9 : f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2; }
    public void m_36399_(float exhaustion) { if (!abilities.f_35934_ && !m_9236_().f_46443_) foodData.m_38703_(exhaustion); }
    public void m_36246_(Stat<?> stat) { m_6278_(stat, 1); }
    public void m_6278_(Stat<?> stat, int amount) {}

    // ---- flying ----
    @Override public boolean m_21255_() { return fallFlying; }
    public void m_36320_() { fallFlying = true; }
    public void m_36321_() { fallFlying = false; }

    // ---- combat ----
    public float m_36333_() { return (float) (1.0D / m_21133_(Attributes.f_22283_) * 20.0D); }
    public float m_36403_(float partialTick) { return Mth.m_14036_((attackStrengthTicker + partialTick) / m_36333_(), 0.0F, 1.0F); }
    public void m_36334_() { attackStrengthTicker = 0; }

    /** A melee hit: damage from the attack attribute scaled by the attack strength, with knockback. */
    public void m_5706_(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        // Only the base hit happens here, unlike Minecraft, whose melee attack also adds critical
        // hits, sweeping and enchantment damage.
        float damage = (float) m_21133_(Attributes.f_22281_);
        float strength = m_36403_(0.5F);
        damage *= 0.2F + strength * strength * 0.8F;
        m_36334_();
        if (damage <= 0.0F) return;
        boolean hit = target.m_6469_(m_269291_().m_269075_(this), damage);
        if (hit) {
            // Knockback here follows any near-full-strength hit, unlike Minecraft, which adds it
            // only when sprinting or with a knockback enchantment.
            if (strength > 0.9F && target instanceof LivingEntity living) {
                float yaw = m_146908_() * ((float) Math.PI / 180F);
                living.m_147240_(0.5D, Mth.m_14031_(yaw), -Mth.m_14089_(yaw));
            }
            m_21335_(target);
            m_36399_(0.1F);
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        if (abilities.f_35934_ && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)) return false;
        if (m_21224_()) return false;
        // Damage is never scaled by difficulty here, unlike Minecraft, which adjusts
        // difficulty-scaled damage to players first.
        return amount == 0.0F ? false : super.m_6469_(source, amount);
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        if (abilities.f_35936_) return false;
        return super.m_142535_(distance, multiplier, source);
    }

    // ---- ticking ----
    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        attackStrengthTicker++;
        cooldowns.tick();
        inventory.tick();
        if (!m_9236_().f_46443_ && m_6084_()) foodData.m_38710_(this);
        if (fallFlying && (m_20096_() || m_20069_())) fallFlying = false;
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    /** A dead player waits for respawn instead of being removed. */
    @Override protected void m_6153_() { f_20919_++; }

    @Override
    public void m_7380_(CompoundTag tag) {
        // The inventory, abilities and score are not saved here, unlike Minecraft, which writes
        // them too.
        super.m_7380_(tag);
        tag.m_128405_("XpLevel", f_36078_); tag.m_128405_("XpTotal", f_36079_); tag.m_128350_("XpP", f_36080_);
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        foodData.m_38719_(tag);
    }
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        f_36078_ = tag.m_128451_("XpLevel"); f_36079_ = tag.m_128451_("XpTotal"); f_36080_ = tag.m_128457_("XpP");
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        foodData.m_38715_(tag);
    }
}
