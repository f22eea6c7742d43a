// Stand-in for the host class net.minecraft.world.entity.LivingEntity: only what the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;

/**
 * A living entity: health from the max-health attribute, attributes with modifiers, effects that
 * tick down, equipment, hurt/heal/death with Forge's living events, knockback, and simple movement.
 */
public abstract class LivingEntity extends Entity {
    public float f_20883_, f_20884_;   // yBodyRot, yBodyRotO
    public float f_20885_, f_20886_;   // yHeadRot, yHeadRotO
    public int f_20916_, f_20917_;     // hurtTime, hurtDuration
    public int f_20919_;               // deathTime
    public float f_20900_, f_20901_, f_20902_; // xxa, yya, zza
    public boolean f_20911_;           // swinging
    public InteractionHand f_20912_ = InteractionHand.MAIN_HAND;
    public int f_20913_;               // swingTime
    protected boolean f_20899_;        // jumping
    protected boolean f_20890_;        // dead
    protected int f_20889_;            // lastHurtByPlayerTime
    @Nullable protected Player f_20888_; // lastHurtByPlayer
    protected float f_20898_;          // lastHurt

    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float speed;
    @Nullable private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp = Integer.MIN_VALUE;
    @Nullable private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private ItemStack useItem = ItemStack.f_41583_;
    private int useItemRemaining;
    @Nullable List<ItemEntity> capturedDrops;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        for (EquipmentSlot slot : EquipmentSlot.values()) { equipment.put(slot, ItemStack.f_41583_); lastEquipment.put(slot, ItemStack.f_41583_); }
        this.health = m_21233_();
        this.f_20885_ = this.f_20883_ = m_146908_();
    }

    /**
     * Only the five vanilla living attributes are listed, while Forge's builder also adds its own
     * attributes, such as swim speed and entity gravity.
     */
    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_).m_22266_(Attributes.f_22279_)
                .m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_);
    }

    @Override protected void m_8097_() {}
    @Override public void m_7378_(CompoundTag tag) {}
    @Override public void m_7380_(CompoundTag tag) {}

    // ---- attributes ----
    /** The instance for the attribute; made on first use with the type's base value (or the attribute's default). */
    @SuppressWarnings("unchecked")
    public AttributeInstance m_21051_(Attribute attribute) {
        if (attribute == null) return null;
        AttributeInstance inst = attributes.get(attribute);
        if (inst != null) return inst;
        AttributeSupplier supplier = m_6095_() == null ? null : DefaultAttributes.m_22297_((EntityType<? extends LivingEntity>) m_6095_());
        // An attribute the type's supplier lacks still gets an instance here, at the attribute's
        // default. In Minecraft, getAttribute gives null for it and reading its value throws.
        double base = supplier != null && supplier.m_22258_(attribute) ? supplier.m_22245_(attribute) : attribute.m_22082_();
        inst = new AttributeInstance(attribute, base, () -> onAttributeChanged(attribute));
        attributes.put(attribute, inst);
        return inst;
    }
    private void onAttributeChanged(Attribute attribute) {
        if (attribute == Attributes.f_22276_ && health > m_21233_()) health = m_21233_();
    }
    public double m_21133_(Attribute attribute) { return m_21051_(attribute).m_22135_(); }

    // ---- health ----
    public float m_21223_() { return health; }
    public void m_21153_(float value) { health = Mth.m_14036_(value, 0.0F, m_21233_()); }
    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
    public boolean m_21224_() { return health <= 0.0F; }
    @Override public boolean m_6084_() { return !m_213877_() && health > 0.0F; }
    public void m_5634_(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        amount = event.getAmount();
        if (amount > 0.0F && health > 0.0F) m_21153_(health + amount);
    }
    public int m_21230_() { return Mth.m_14107_(m_21133_(Attributes.f_22284_)); }
    public MobType m_6336_() { return MobType.f_21640_; }

    // ---- effects ----
    public Collection<MobEffectInstance> m_21220_() { return activeEffects.values(); }
    public boolean m_21023_(MobEffect effect) { return activeEffects.containsKey(effect); }
    @Nullable public MobEffectInstance m_21124_(MobEffect effect) { return activeEffects.get(effect); }
    public final boolean m_7292_(MobEffectInstance instance) { return m_147207_(instance, null); }
    public boolean m_147207_(MobEffectInstance instance, @Nullable Entity source) {
        if (!m_7301_(instance)) return false;
        // An instant effect (instant health, instant damage) works once, now, and is not kept.
        if (instance.m_19544_() == MobEffects.f_19601_ || instance.m_19544_() == MobEffects.f_19602_) { instance.m_19544_().m_6742_(this, instance.m_19564_()); return true; }
        MobEffectInstance old = activeEffects.get(instance.m_19544_());
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, instance, source));
        if (old == null) {
            activeEffects.put(instance.m_19544_(), instance);
            instance.m_19544_().m_6385_(this, instance.m_19564_());
            return true;
        }
        if (old.m_19558_(instance)) {
            old.m_19544_().m_6386_(this, old.m_19564_());
            old.m_19544_().m_6385_(this, old.m_19564_());
            return true;
        }
        return false;
    }
    public boolean m_7301_(MobEffectInstance instance) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, instance);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() != Event.Result.DEFAULT) return event.getResult() == Event.Result.ALLOW;
        if (m_6336_() == MobType.f_21641_) return instance.m_19544_() != MobEffects.f_19605_ && instance.m_19544_() != MobEffects.f_19614_;
        return true;
    }
    @Nullable public MobEffectInstance m_6234_(@Nullable MobEffect effect) { return activeEffects.remove(effect); }
    /**
     * No MobEffectEvent.Remove is posted, so removal cannot be cancelled, unlike Forge's
     * removeEffect.
     */
    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance removed = m_6234_(effect);
        if (removed == null) return false;
        effect.m_6386_(this, removed.m_19564_());
        return true;
    }
    public boolean m_21219_() {
        if (activeEffects.isEmpty()) return false;
        for (MobEffect e : new ArrayList<>(activeEffects.keySet())) m_21195_(e);
        return true;
    }
    /** The host's effect packets on the client: this entity shows the other's effects as they stand (no event, no attribute change). */
    public void showEffectsOf(LivingEntity other) {
        activeEffects.clear();
        for (MobEffectInstance e : other.activeEffects.values()) activeEffects.put(e.m_19544_(), new MobEffectInstance(e));
    }
    protected void m_21217_() {
        for (MobEffect effect : new ArrayList<>(activeEffects.keySet())) {
            MobEffectInstance inst = activeEffects.get(effect);
            // Expiry posts no MobEffectEvent.Expired here, unlike Forge.
            if (inst != null && !inst.m_19552_(this, () -> {})) m_21195_(effect);
        }
    }

    // ---- equipment ----
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack); }
    public Iterable<ItemStack> m_6168_() {
        return List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS), m_6844_(EquipmentSlot.CHEST), m_6844_(EquipmentSlot.HEAD));
    }
    public ItemStack m_21120_(InteractionHand hand) { return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void m_21008_(InteractionHand hand, ItemStack stack) { m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public ItemStack m_21205_() { return m_21120_(InteractionHand.MAIN_HAND); }
    public ItemStack m_21206_() { return m_21120_(InteractionHand.OFF_HAND); }
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }
    public void m_21190_(InteractionHand hand) {}
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = m_6844_(slot), before = lastEquipment.get(slot);
            if (!(ItemStack.m_150942_(now, before) && now.m_41613_() == before.m_41613_())) {
                MinecraftForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, before, now));
                lastEquipment.put(slot, now.m_41777_());
            }
        }
    }

    // ---- using items and swinging ----
    public void m_21011_(InteractionHand hand, boolean updateSelf) { f_20911_ = true; f_20913_ = 0; f_20912_ = hand; }
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        useItem = stack;
        // Use always lasts 32 ticks and then just stops (see m_8119_). Minecraft takes the item's
        // own use duration, fires Forge's item-use events and completes the use when it runs out.
        useItemRemaining = 32;
    }
    public boolean m_6117_() { return !useItem.m_41619_(); }
    public void m_5810_() { useItem = ItemStack.f_41583_; useItemRemaining = 0; }

    // ---- combat memory ----
    @Nullable public LivingEntity m_21188_() { return lastHurtByMob; }
    public int m_21213_() { return lastHurtByMobTimestamp; }
    public void m_6703_(@Nullable LivingEntity mob) { lastHurtByMob = mob; lastHurtByMobTimestamp = f_19797_; }
    @Nullable public LivingEntity m_21214_() { return lastHurtMob; }
    public void m_21335_(Entity target) { lastHurtMob = target instanceof LivingEntity l ? l : null; lastHurtMobTimestamp = f_19797_; }
    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) return false;
        Vec3 from = m_146892_(), to = other.m_146892_();
        if (to.m_82554_(from) > 128.0D) return false;
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }
    public boolean m_6779_(LivingEntity target) { return target.m_6084_() && !(target instanceof Player p && (p.m_5833_() || p.m_7500_())); }

    // ---- damage ----
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || m_9236_().f_46443_ || m_21224_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (source.m_269533_(DamageTypeTags.f_268745_) && m_21023_(MobEffects.f_19607_)) return false;
        boolean full = true;
        if (f_19802_ > 10) {
            if (amount <= f_20898_) return false;
            m_6475_(source, amount - f_20898_);
            f_20898_ = amount;
            full = false;
        } else {
            f_20898_ = amount;
            f_19802_ = 20;
            m_6475_(source, amount);
            f_20917_ = 10;
            f_20916_ = f_20917_;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living) m_6703_(living);
        if (attacker instanceof Player player) { f_20889_ = 100; f_20888_ = player; }
        if (attacker instanceof LivingEntity living) living.m_21335_(this);
        if (full) {
            f_19864_ = true;
            Entity direct = source.m_7640_();
            if (direct != null && !source.m_269533_(DamageTypeTags.f_268415_)) {
                double dx = direct.m_20185_() - m_20185_(), dz = direct.m_20189_() - m_20189_();
                while (dx * dx + dz * dz < 1.0E-4D) { dx = (Math.random() - Math.random()) * 0.01D; dz = (Math.random() - Math.random()) * 0.01D; }
                m_147240_(0.4D, dx, dz);
            }
        }
        // There is no totem of undying check and no shield blocking here, while Minecraft's hurt
        // has both.
        if (m_21224_()) m_6667_(source);
        return true;
    }

    /** Runs the hurt and damage events, armor and resistance, then takes health. */
    protected void m_6475_(DamageSource source, float amount) {
        if (m_6673_(source)) return;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return;
        amount = hurt.getAmount();
        if (amount <= 0) return;
        // Minecraft also wears down armor, applies protection enchantments after resistance and
        // lets absorption hearts soak damage before health, none of which happens here.
        if (!source.m_269533_(DamageTypeTags.f_268490_)) {
            float armor = m_21230_(), toughness = (float) m_21133_(Attributes.f_22285_);
            float t = 2.0F + toughness / 4.0F;
            float f = Mth.m_14036_(armor - amount / t, armor * 0.2F, 20.0F);
            amount = amount * (1.0F - f / 25.0F);
        }
        MobEffectInstance resistance = m_21124_(MobEffects.f_19606_);
        if (resistance != null && !source.m_269533_(DamageTypeTags.f_268738_)) amount = Math.max(amount * (1.0F - (resistance.m_19564_() + 1) * 0.2F), 0.0F);
        LivingDamageEvent damage = new LivingDamageEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(damage)) return;
        amount = damage.getAmount();
        if (amount != 0.0F) m_21153_(m_21223_() - amount);
    }

    public void m_6667_(DamageSource source) {
        if (m_213877_() || f_20890_) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        f_20890_ = true;
        Entity killer = source.m_7639_();
        if (killer instanceof LivingEntity living) living.m_21335_(this);
        if (!m_9236_().f_46443_) m_6668_(source);
    }

    protected void m_6668_(DamageSource source) {
        capturedDrops = new ArrayList<>();
        boolean recentlyHit = f_20889_ > 0;
        // Only the custom-drops hook runs, with looting 0. Minecraft also drops loot-table items,
        // equipment and experience, and passes the killer's looting level.
        m_7472_(source, 0, recentlyHit);
        List<ItemEntity> drops = capturedDrops;
        capturedDrops = null;
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops))) {
            for (ItemEntity item : drops) m_9236_().m_7967_(item);
        }
    }
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {}

    @Override
    public ItemEntity m_20000_(ItemStack stack, float yOffset) {
        if (capturedDrops == null) return super.m_20000_(stack, yOffset);
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20186_() + yOffset, m_20189_(), stack);
        item.m_32010_(10);
        capturedDrops.add(item);
        return item;
    }

    @Override public void m_6074_() { m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE); }

    public void m_147240_(double strength, double x, double z) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength, x, z);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        strength = event.getStrength() * (1.0D - m_21133_(Attributes.f_22278_));
        x = event.getRatioX(); z = event.getRatioZ();
        if (strength <= 0.0D) return;
        f_19812_ = true;
        Vec3 old = m_20184_();
        double len = Math.sqrt(x * x + z * z);
        Vec3 push = len < 1.0E-7D ? Vec3.f_82478_ : new Vec3(x / len * strength, 0, z / len * strength);
        m_20334_(old.f_82479_ / 2.0D - push.f_82479_, m_20096_() ? Math.min(0.4D, old.f_82480_ / 2.0D + strength) : old.f_82480_, old.f_82481_ / 2.0D - push.f_82481_);
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = new LivingFallEvent(this, distance, multiplier);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        MobEffectInstance jump = m_21124_(MobEffects.f_19603_);
        float reduce = jump == null ? 0.0F : jump.m_19564_() + 1;
        int damage = Mth.m_14167_((event.getDistance() - 3.0F - reduce) * event.getDamageMultiplier());
        if (damage <= 0) return false;
        m_6469_(source, damage);
        return true;
    }

    // ---- rotation ----
    @Override public float m_6080_() { return f_20885_; }
    @Override public void m_5616_(float yHeadRot) { f_20885_ = yHeadRot; }
    @Override public void m_5618_(float yBodyRot) { f_20883_ = yBodyRot; }

    // ---- states ----
    public boolean m_5803_() { return false; }
    public boolean m_6147_() { return false; }
    public boolean m_21255_() { return false; }
    public boolean m_6162_() { return false; }
    public float m_6113_() { return speed; }
    public void m_7910_(float speed) { this.speed = speed; }
    public void m_6862_(boolean jumping) { f_20899_ = jumping; }
    @Override public boolean m_6087_() { return !m_213877_(); }

    // ---- ticking ----
    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        if (!m_9236_().f_46443_) detectEquipmentUpdates();
        if (f_20913_ >= 0 && f_20911_ && ++f_20913_ >= 6) { f_20911_ = false; f_20913_ = 0; }
        if (m_6117_() && --useItemRemaining <= 0) m_5810_();
        m_8107_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
    }

    @Override
    public void m_6075_() {
        super.m_6075_();
        if (m_6084_()) {
            if (m_6060_() && m_20094_() % 20 == 0 && !m_21023_(MobEffects.f_19607_)) m_6469_(m_269291_().m_269549_(), 1.0F);
            if (isUnderWater() && !m_21023_(MobEffects.f_19608_) && m_6040_()) {
                m_20301_(m_20146_() - 1);
                if (m_20146_() == -20) { m_20301_(0); m_6469_(m_269291_().m_269063_(), 2.0F); }
            } else if (m_20146_() < m_6062_()) {
                m_20301_(Math.min(m_6062_(), m_20146_() + 4));
            }
        }
        if (f_20916_ > 0) f_20916_--;
        if (f_20889_ > 0) f_20889_--; else f_20888_ = null;
        if (m_21224_()) m_6153_();
        m_21217_();
    }
    protected boolean m_6040_() { return true; }

    protected void m_6153_() {
        f_20919_++;
        // Removal happens on the client too. Minecraft removes the dead entity only on the server.
        if (f_20919_ >= 20 && !m_213877_()) m_142687_(RemovalReason.KILLED);
    }

    @Override
    protected void m_6088_() { m_6469_(m_269291_().m_269341_(), 4.0F); }

    /** Movement: AI input turned into motion, gravity, the move itself and friction. */
    public void m_8107_() {
        Vec3 v = m_20184_();
        double x = Math.abs(v.f_82479_) < 0.003D ? 0 : v.f_82479_, y = Math.abs(v.f_82480_) < 0.003D ? 0 : v.f_82480_, z = Math.abs(v.f_82481_) < 0.003D ? 0 : v.f_82481_;
        m_20334_(x, y, z);
        if (m_21224_()) { f_20899_ = false; f_20900_ = 0; f_20902_ = 0; }
        else if (!m_9236_().f_46443_) m_6140_();
        // The jump sets a fixed upward speed of 0.42, while Minecraft adds 0.1 per Jump Boost
        // level and scales by the block's jump factor.
        if (f_20899_ && m_20096_()) { m_20334_(m_20184_().f_82479_, 0.42D, m_20184_().f_82481_); m_6853_(false); }
        m_7023_(new Vec3(f_20900_, f_20901_, f_20902_));
    }
    protected void m_6140_() {}

    public void m_7023_(Vec3 input) {
        if (input.m_82556_() > 1.0E-7D && speed > 0) {
            double len = Math.max(1.0D, input.m_82553_());
            double ix = input.f_82479_ / len * speed, iz = input.f_82481_ / len * speed;
            float s = Mth.m_14031_(m_146908_() * ((float) Math.PI / 180F)), c = Mth.m_14089_(m_146908_() * ((float) Math.PI / 180F));
            m_20256_(m_20184_().m_82520_(ix * c - iz * s, 0, iz * c + ix * s));
        }
        Vec3 v = m_20184_();
        boolean gravity = !m_20068_() && !m_20096_() && !(this instanceof Player p && p.m_150110_().f_35935_);
        if (v.m_82556_() < 1.0E-9D && !gravity) return;
        m_6478_(MoverType.SELF, v);
        double vy = m_20184_().f_82480_;
        MobEffectInstance levitation = m_21124_(MobEffects.f_19620_);
        if (levitation != null) vy += (0.05D * (levitation.m_19564_() + 1) - vy) * 0.2D;
        else if (gravity) vy -= 0.08D;
        // Ground friction is fixed at 0.546 (0.6 × 0.91), while Minecraft takes the friction of
        // the block below and has separate water and lava movement.
        double friction = m_20096_() ? 0.546D : 0.91D;
        m_20334_(m_20184_().f_82479_ * friction, vy * 0.98D, m_20184_().f_82481_ * friction);
    }
}
