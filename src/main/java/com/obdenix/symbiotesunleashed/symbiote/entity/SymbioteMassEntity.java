/*
 * Runs a wild symbiote mob whose server tick is a priority chain: the first active state, such as
 * containment, weakness, sonic disruption, absorbing a player, servant or follower duty, rival
 * seeking, hosting, exorcism or a host attempt, handles the tick and returns. Synced entity data
 * carries the variant, host and bond ids, growth and render state to clients. Plain fields hold
 * server timers, UUID links and bond history, which the save and load overrides persist. Three
 * inner goals choose targets and call the host and tentacle attack methods, and the target setter
 * filters out forbidden targets. Tendril effect entities serve as legs and host links and are
 * cleared when those states end.
 */
package com.obdenix.symbiotesunleashed.symbiote.entity;
import com.obdenix.symbiotesunleashed.AddonSymbioteUtil;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteDefinition;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteRegistry;
import com.obdenix.symbiotesunleashed.AllBlackEvents;
import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.ApexPhenotypeHierarchy;
import com.obdenix.symbiotesunleashed.BiohazardWaterInfection;
import com.obdenix.symbiotesunleashed.HybridGenome;
import com.obdenix.symbiotesunleashed.LuxumbraEvents;
import com.obdenix.symbiotesunleashed.MysterySheepEvents;
import com.obdenix.symbiotesunleashed.PlayerDataPackage;
import com.obdenix.symbiotesunleashed.SeparationAbility;
import com.obdenix.symbiotesunleashed.SymbioteAffinityEvents;
import com.obdenix.symbiotesunleashed.SymbioteFearEvents;
import com.obdenix.symbiotesunleashed.VaelthornServants;
import com.obdenix.symbiotesunleashed.compat.CorpseCompatibility;
import com.obdenix.symbiotesunleashed.compat.ExternalInventoryCompatibility;
import com.obdenix.symbiotesunleashed.compat.MermaidSymbioteCompatibility;
import com.obdenix.symbiotesunleashed.compat.SporeCompatibility;
import com.obdenix.symbiotesunleashed.compat.SymbioteHunterContent;
import com.obdenix.symbiotesunleashed.expansion.ExpansionContent;
import com.obdenix.symbiotesunleashed.item.EmptySymbioteVialItem;
import com.obdenix.symbiotesunleashed.item.SymbioteDnaItem;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant.MobPhenotype;
import com.obdenix.symbiotesunleashed.item.SymbioteVialItem;
import com.obdenix.symbiotesunleashed.symbiote.LostSymbioteRecovery;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.personality.LivingSymbioteMind;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEffects;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteCompatibility;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import com.obdenix.symbiotesunleashed.symbiote.util.EntityQueryUtil;
import com.obdenix.symbiotesunleashed.symbiote.visual.TentacleMorphology;
import com.obdenix.symbiotesunleashed.symbiote.visual.TentaclePattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Nested goal classes read private state such as hostAttemptUuid, negativeVictimUuid and
 * hostDecisionCooldown directly, so changing what those fields mean also changes when the
 * targeting and attack goals may run.
 */
public final class SymbioteMassEntity extends PathfinderMob {
    /**
     * Variant stored as an enum ordinal for syncing; getVariant clamps it into range. Saves use
     * the variant id string instead, so enum order matters only for the synced value and for
     * tendril visual ordinals.
     */
    private static final EntityDataAccessor<Integer> DATA_VARIANT = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Network id of the player being absorbed, 0 for none. It mirrors bondTargetUuid: isAbsorbing
     * treats either as active, and tickAbsorption falls back to this id when the UUID lookup
     * fails.
     */
    private static final EntityDataAccessor<Integer> DATA_BOND_TARGET = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Network id of the current host, 0 for none. tickHosting rewrites it every tick from the
     * resolved host, because only hostUuid is saved and ids can differ after a reload.
     */
    private static final EntityDataAccessor<Integer> DATA_HOST_ID = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Number of symbiotes consumed or exorcised. It scales walking reach and leg girth through
     * getGrowthScale and raises stats in applyGrowthAttributes; it is saved as ConsumedSymbiotes.
     */
    private static final EntityDataAccessor<Integer> DATA_GROWTH = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Exorcism progress from 0 to 1. The exorcising negative mass writes it on the victim mass and
     * sets it back to 0 if the victim escapes.
     */
    private static final EntityDataAccessor<Float> DATA_BLEACH = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Vael decay progress from 0 to 1. Any value above zero makes the interaction handler consume
     * clicks and stops startHostAttempt.
     */
    private static final EntityDataAccessor<Float> DATA_VAEL_DECAY = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Consumption progress from 0 to 1. getConsumptionScale turns it into a shrink factor, and
     * generic consumption drives it over 60 ticks.
     */
    private static final EntityDataAccessor<Float> DATA_CONSUME_SHRINK = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Void corruption from 0 to 1, reset when the mass becomes a Vael servant or an All Black
     * follower.
     */
    private static final EntityDataAccessor<Float> DATA_VOID_CORRUPTION = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Small per-mass size factor, clamped to 0.92 to 1.08 on both read and write.
     */
    private static final EntityDataAccessor<Float> DATA_GENETIC_SCALE = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Four hybrid colour slots plus a pattern index. setHybridGenome copies them from a non-empty
     * genome; until then the values registered in the data setup apply.
     */
    private static final EntityDataAccessor<Integer> DATA_HYBRID_COLOR0 = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_HYBRID_COLOR1 = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_HYBRID_COLOR2 = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_HYBRID_COLOR3 = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_HYBRID_PATTERN = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Synced copy of glassContainmentOrigin so clients can tell that a mass is contained;
     * getGlassContainmentOrigin prefers this over the server field.
     */
    private static final EntityDataAccessor<Optional<BlockPos>> DATA_GLASS_CONTAINMENT_ORIGIN = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135039_);
    /**
     * True while a villager host's armour window is open; tickGuardianVillagerDefense keeps it
     * equal to whether guardianVillagerArmorUntil is still in the future.
     */
    private static final EntityDataAccessor<Boolean> DATA_GUARDIAN_VILLAGER_ARMOR = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Latched on when a player hurts an Agent's iron golem host. Only attaching, releasing or
     * loading resets it, so the golem mantle stays up for the rest of that hosting.
     */
    private static final EntityDataAccessor<Boolean> DATA_AGENT_GOLEM_ARMOR = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Addon species id as a string (blank for a built-in variant); also saved as AddonSpecies.
     */
    private static final EntityDataAccessor<String> DATA_ADDON_SPECIES = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Server-computed TentaclePattern id (-1 for none), refreshed every server tick.
     */
    private static final EntityDataAccessor<Integer> DATA_TENTACLE_PATTERN = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Planted walking feet for the renderer: X<i>, Y<i>, Z<i> per planted leg slot. An empty tag
     * means every walking tentacle is retracted.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_WALKING_FEET = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Hybrid genome as read from NBT. An empty tag means no hybrid data, and setHybridGenome then
     * leaves the synced colours and stats untouched.
     */
    private CompoundTag hybridGenome = new CompoundTag();

    /**
     * UUID of the player being absorbed. It is saved as BondTarget, but loading only sets it when
     * the tag is present, so a missing tag leaves whatever the field already held.
     */
    @Nullable
    private UUID bondTargetUuid;
    /**
     * Player pursued by tickHighCompatibilityPlayerAttraction. It is cleared when any blocking
     * state begins, when the player bonds, leaves, dies or moves beyond 30 blocks, and once
     * contact starts a bond.
     */
    @Nullable
    private UUID highCompatibilityPlayerUuid;
    /**
     * Countdown between attraction scans, reset to 16 plus the entity id mod 9, so that nearby
     * masses scan on different ticks.
     */
    private int highCompatibilityScanCooldown;
    /**
     * Player that triggered a hunter chestplate rejection. With the two counters below it drives a
     * 200-tick chase that strikes every 18 ticks.
     */
    @Nullable
    private UUID nanoSuitRejectedPlayerUuid;
    private int nanoSuitAggroTicks;
    private int nanoSuitAggroAttackCooldown;
    /**
     * Bonded player this mass watches as a better host than that player's current symbiote. The
     * fields below hold the incumbent's variant id, the seeker's compatibility and how long it has
     * been observing.
     */
    @Nullable
    private UUID rivalPlayerUuid;
    private String rivalResidentVariantId = "";
    private int rivalCompatibility;
    private int rivalObserveTicks;
    /**
     * Countdown between rival scans; it is only decremented while no rival is held and the setback
     * has passed.
     */
    private int rivalScanCooldown;
    /**
     * Game time before which rival scanning and escalation pause; onRivalChallengeLost sets it
     * 2400 ticks (two minutes) ahead.
     */
    private long rivalSetbackUntil;
    /**
     * Game time until which a rival who is out of range or offline is remembered instead of
     * cleared: 12 minutes normally, 60 for perfect matches.
     */
    private long rivalMemoryUntil;
    /**
     * Starts at a large negative value, so the 500-tick gap required between repeat notices is
     * already met.
     */
    private long rivalLastNoticeTick = -2305843009213693952L;
    /**
     * Identity used for compatibility rolls, tentacle morphology and the tentacle pattern. It is
     * created lazily and saved, so a mass keeps the same matches across reloads.
     */
    @Nullable
    private UUID symbioteIdentity;
    /**
     * Ticks spent absorbing the current player; the bond completes when this reaches bondTicks().
     */
    private int bondProgress;
    /**
     * While above zero, the tick only counts this down, stops pathing and clears the target.
     * Reaching zero adds a host decision cooldown of at least 20 ticks.
     */
    private int sonicDisruptionTicks;
    /**
     * Ticks until performTentacleAttack may fire again: 14 for predators and for anomalies
     * striking other masses, 20 otherwise.
     */
    private int attackCooldown;

    /**
     * Countdown shared by every path that refreshes walking legs. Resetting it to 3 means legs
     * update on every fourth tick; the corpse guard path resets it to 4, so there they update
     * every fifth tick.
     */
    private int supportCooldown;
    /**
     * Ticks until the next tryWorldInteraction. It starts from the configured initial delay and is
     * then reset to 90 plus a random offset below 130.
     */
    private int interactionCooldown;
    /**
     * Both flags start true, so a new mass behaves fully until its first staggered proximity
     * check. They gate rival seeking (128 blocks) and attraction, wild behaviour, leg refresh and
     * world interaction (48 blocks).
     */
    private boolean perfPlayerWithin48 = true;
    private boolean perfPlayerWithin128 = true;
    /**
     * Ticks without a player within 48 blocks; legs are cleared once, when this reaches exactly
     * 100.
     */
    private int perfNoNearbyPlayerTicks;
    /**
     * UUID of the hosted entity. It is saved, and together with DATA_HOST_ID it makes isHosting
     * true.
     */
    @Nullable
    private UUID hostUuid;
    /**
     * Ticks in the current host. It limits the sickness window, ends predator hosting at 6000 by
     * killing the host, does the same to anomaly hosts under 20 max health at 300, and triggers
     * negative rejection at 40.
     */
    private int hostTicks;
    /**
     * Ticks the host could not be resolved. The host is released only after more than 100, so a
     * briefly unloaded host does not end hosting at once.
     */
    private int hostMissingTicks;
    /**
     * Entity id of the HostedSymbioteFxEntity overlay on the host, -1 for none; the overlay is
     * recreated whenever it cannot be found.
     */
    private int hostVisualId = -1;
    /**
     * Villager host defence state: the end of the armour window, the villager's last seen hurt
     * timestamp (a new value means a new hit), and the next game tick a defence may fire.
     */
    private long guardianVillagerArmorUntil;
    private int guardianVillagerLastHurtTimestamp = Integer.MIN_VALUE;
    private long nextGuardianVillagerDefenseTick;

    /**
     * Iron golem host under an Agent: a hurt timestamp for detecting hits, the next tendril strike
     * time, and a pending strike whose 5 damage lands at agentGolemTendrilImpactTick.
     */
    private int agentGolemLastHurtTimestamp = Integer.MIN_VALUE;
    private long nextAgentGolemTendrilAttackTick;
    @Nullable
    private UUID agentGolemTendrilTargetUuid;
    private long agentGolemTendrilImpactTick;
    /**
     * Fixed modifier ids let ensureAgentGolemAttributes check whether the bonus is already
     * present, and let removeAgentGolemAttributes remove exactly these two modifiers.
     */
    private static final UUID AGENT_GOLEM_HEALTH_MODIFIER = UUID.fromString("e9b1cd84-6e55-4c55-b8b4-78e86d1b9d7d");
    private static final UUID AGENT_GOLEM_DAMAGE_MODIFIER = UUID.fromString("6111d52e-7925-4809-9e1c-8a2261f4eec7");
    /**
     * Non-null while the mass is entering a non-player host. Guards in the tick, the goals and the
     * target setter check it to keep other behaviour off during entry.
     */
    @Nullable
    private UUID hostAttemptUuid;
    /**
     * Entry progress and required length in ticks. forcedHostAttempt skips the canHostTarget
     * recheck on each attempt tick.
     */
    private int hostAttemptTicks;
    private int hostAttemptDurationTicks;
    private boolean forcedHostAttempt;
    /**
     * Delay before new host decisions. While above zero, the target setter lets targets be
     * replaced freely and tryHostOnContact refuses. It only counts down once the tick gets past
     * the earlier states.
     */
    private int hostDecisionCooldown;
    /**
     * Centre of a negative mass's territory, set once from the nearest villager in a 36-block box,
     * or from its own position if there is none. While null, every position counts as inside.
     */
    @Nullable
    private BlockPos negativeVillageAnchor;
    /**
     * Villager released by a rejection, and the game time 6000 ticks later after which it may be
     * hosted again. negativeHostWillReject is rolled at attach time.
     */
    @Nullable
    private UUID negativeRejectedHostUuid;
    private long negativeRejectedUntil;
    private boolean negativeHostWillReject;
    /**
     * Player being healed by a negative mass, the heal tick counter, and the player's recorded
     * starting Y.
     */
    @Nullable
    private UUID negativeHealingPlayerUuid;
    private int negativeHealingTicks;
    private double negativeHealingBaseY;
    /**
     * Negative player interactions are scanned every 10 ticks.
     */
    private int negativePlayerScanCooldown;
    /**
     * Mass being exorcised, the exorcism tick count (0 means still approaching), and the host's
     * starting Y used to lift it.
     */
    @Nullable
    private UUID negativeVictimUuid;
    private int negativeExorcismTicks;
    private double negativeExorcismHostBaseY;
    /**
     * Game times gating the negative host's strangle (every 8 ticks), its helper actions (every
     * 10) and its self-heal (every 600).
     */
    private long nextNegativeHostStrangleTick;
    private long nextNegativeHostHelperTick;
    private long nextNegativeHostHealTick;
    /**
     * Set on a mass that came out of a player. It changes stats, blocks despawn for a while, makes
     * the interaction handler accept only the former host, and enables corpse guarding and auto
     * recovery.
     */
    private boolean formerPlayerDrop;
    @Nullable
    private UUID formerHostPlayerUuid;
    /**
     * Saved profile, inventory and external inventory of the former host. They are returned on
     * recovery and dropped to the world when the mass dies or is consumed.
     */
    private CompoundTag formerHostProfile = new CompoundTag();
    private final List<ItemStack> formerHostItems = new ArrayList<>();
    private CompoundTag formerHostExternalInventory = new CompoundTag();
    @Nullable
    private UUID formerHostCorpseUuid;
    private int formerHostCorpseSearchCooldown;
    /**
     * Length of both leg arrays; slots at or beyond the variant's leg count are emptied on each
     * refresh.
     */
    private static final int MAX_WALKING_TENTACLES = 15;
    private static final String NEGATIVE_HEAL_COOLDOWN_KEY = "symbiotesunleashed_negative_heal_until";
    /**
     * Entity ids of walking-leg tendrils, -1 for an empty slot; only ids above zero are treated as
     * live.
     */
    private final int[] movementSupportIds = new int[MAX_WALKING_TENTACLES];
    /**
     * Planted foot per slot, null when there is none; syncRenderState publishes the non-null
     * entries.
     */
    private final Vec3[] movementSupportTargets = new Vec3[MAX_WALKING_TENTACLES];
    /**
     * While true, the tick holds the mass still and untargeted. It is set when the mass is
     * prepared for external consumption or is being consumed by another mass.
     */
    private boolean bondContestLocked;
    /**
     * Mass being consumed by this one and the ticks so far; consumption completes at 60.
     */
    @Nullable
    private UUID genericConsumeVictimUuid;
    private int genericConsumeTicks;
    /**
     * Follower of an All Black player: it follows and defends its owner, is refused as a host in
     * the interaction handler, and renders as ALL_BLACK.
     */
    private boolean allBlackFollower;
    @Nullable
    private UUID allBlackOwnerUuid;
    /**
     * Helper working for a player. With separationReturnTime set to Long.MAX_VALUE it is a living
     * fragment rather than a timed helper.
     */
    private boolean separationAssist;
    @Nullable
    private UUID separationOwnerUuid;
    /**
     * Bond history that writeBondHistory copies onto items and that the DNA sample dropped at
     * death carries.
     */
    private boolean previouslyBonded;
    @Nullable
    private UUID bondedOwnerUuid;
    private CompoundTag bondedProfileSnapshot = new CompoundTag();
    private CompoundTag bondedMindSnapshot = new CompoundTag();
    /**
     * Game time by which a timed helper must return; Long.MAX_VALUE marks a living fragment (see
     * isLivingFragmentAssist).
     */
    private long separationReturnTime;
    /**
     * Living fragment flight: the creature it flies to and the ticks spent. Attachment happens
     * after 14 ticks or within 0.55 blocks.
     */
    @Nullable
    private UUID fragmentTransferTargetUuid;
    private int fragmentTransferTicks;
    /**
     * Deadline for a loose fragment to reach its owner; 0 means not recovering.
     */
    private long fragmentRecoveryUntil;
    /**
     * Either 0 or 1; 1 keeps a wolf or cat host's fragment armour fully formed regardless of
     * combat.
     */
    private int fragmentDogMode;
    /**
     * Game time until which a parrot host's bite is shown, followed by the 0 to 100 ramp counters
     * for parrot armour and fragment dog armour.
     */
    private int parrotBiteUntil;
    private int parrotArmorStage;
    private int fragmentDogArmorStage;
    private static final int FRAGMENT_DOG_TRANSFORM_TICKS = 100;
    /**
     * Game time until which a fragment dog host counts as in combat; each sign of combat refreshes
     * it 100 ticks ahead.
     */
    private long fragmentDogCombatUntil;
    /**
     * Ticks left during which a former player drop is kept from despawning.
     */
    private int formerPlayerDropNoDespawnTicks;
    /**
     * Player who shot this mass; that player is refused as a host at every bonding entry, and the
     * counter below keeps the mass from despawning for a while.
     */
    @Nullable
    private UUID refusedHostPlayerUuid;
    private int refusedHostNoDespawnTicks;
    /**
     * Game time until which the mass is weakened: slowed to 0.01 speed and unable to bond or
     * attack.
     */
    private long removalWeakUntil;
    /**
     * Origin block of the 2 by 3 by 2 containment cell. Non-null means contained, and the tick
     * hands control to tickGlassContainment.
     */
    @Nullable
    private BlockPos glassContainmentOrigin;
    /**
     * Countdowns for the next wander point and the next tendril display inside the cell.
     */
    private int glassContainmentWanderCooldown;
    private int glassContainmentTendrilCooldown;

    /**
     * These helpers clamp config values so out-of-range settings cannot reach the tick logic; for
     * example, bondTicks 0 becomes 1 and tentacleReach 20 becomes 10.
     */
    private static int bondTicks() {
        return Math.max(1, ApexConfig.i("wildMass.bondTicks"));
    }

    private static double tentacleReach() {
        return Math.min(10.0, Math.max(0.5, ApexConfig.d("wildMass.tentacleReach")));
    }

    private static double hostStandoff() {
        return Math.max(1.0, ApexConfig.d("wildMass.hostStandoff"));
    }

    private static int defaultHostGrabTentacles() {
        return Math.max(1, ApexConfig.i("wildMass.hostGrabTentacles"));
    }

    private static double formerHostRecoveryRange() {
        return Math.max(1.0, ApexConfig.d("recovery.autoRecoveryRange"));
    }

    private static double formerHostBondRange() {
        return Math.max(0.5, ApexConfig.d("recovery.autoBondRange"));
    }

    private static int negativeExorcismTotalTicks() {
        return Math.max(1, ApexConfig.i("wildMass.negativeExorcismTotalTicks"));
    }

    /**
     * The eject tick stays between 0 and the total, so the host is never ejected after the
     * exorcism ends; for example, eject 150 with a total of 100 gives 100.
     */
    private static int negativeExorcismEjectTick() {
        return Math.min(negativeExorcismTotalTicks(), Math.max(0, ApexConfig.i("wildMass.negativeExorcismEjectTick")));
    }

    private static double negativeVillageRadius() {
        return Math.max(1.0, ApexConfig.d("wildMass.negativeVillageRadius"));
    }

    private static int naturalLocalCap() {
        return Math.max(0, ApexConfig.i("wildMass.naturalLocalCap"));
    }

    private static double naturalLocalCapRadius() {
        return Math.max(1.0, ApexConfig.d("wildMass.naturalLocalCapRadius"));
    }

    private static double netherrackNaturalSpawnChance() {
        return Mth.m_14008_(ApexConfig.d("wildMass.netherrackNaturalSpawnChance"), 0.0, 1.0);
    }

    private static int netherrackLocalCap() {
        return Math.max(0, ApexConfig.i("wildMass.netherrackLocalCap"));
    }

    private static double netherrackLocalCapRadius() {
        return Math.max(1.0, ApexConfig.d("wildMass.netherrackLocalCapRadius"));
    }

    private static long naturalCapCacheTicks() {
        return Math.max(1L, ApexConfig.l("wildMass.naturalCapCacheTicks"));
    }

    /**
     * Legs start empty, and the first world interaction waits for the configured initial cooldown,
     * with negative values treated as 0.
     */
    public SymbioteMassEntity(EntityType<? extends SymbioteMassEntity> type, Level level) {
        super(type, level);
        this.m_274367_(1.0F);
        this.f_21364_ = 0;
        this.interactionCooldown = Math.max(0, ApexConfig.i("wildMass.initialInteractionCooldown"));
        Arrays.fill(this.movementSupportIds, -1);
    }

    /**
     * Defaults only. applyGrowthAttributes overwrites health, attack, speed, follow range and
     * knockback resistance from config whenever the variant or growth changes.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22281_, 8.0D)
                .m_22268_(Attributes.f_22279_, 0.28D)
                .m_22268_(Attributes.f_22277_, 18.0D)
                .m_22268_(Attributes.f_22278_, 0.25D);
    }

    /**
     * Recent mass count per dimension and 2x2 chunk cell, static across all levels, so
     * canNaturalSpawn need not query entities on every attempt. A natural spawn removes the entry
     * for its own cell.
     */
    private static final Map<String, NaturalCapSample> NATURAL_CAP_CACHE = new HashMap<>();
    /**
     * These keys live in the entity's persistent data rather than in fields, so the save and load
     * overrides never read or write them; the methods below spell the same strings out.
     */
    private static final String VAEL_SERVANT_OWNER = "SU_VaelServantOwner";
    private static final String VAEL_SERVANT_ABSORB_OWNER = "SU_VaelServantAbsorbOwner";
    private static final String VAEL_SERVANT_ABSORB_TICKS = "SU_VaelServantAbsorbTicks";

    /**
     * Spawn predicate built as a chain of rejections: base mob rules and a solid block below, no
     * spawns in the mod's void dimension, a chance roll (jungle only in the overworld when
     * m_46461_ is false), End ship placement plus a 1-in-200 roll, the Nether chance and Nether
     * cap, then the cached local cap.
     */
    public static boolean canNaturalSpawn(EntityType<SymbioteMassEntity> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        if (!Mob.m_217057_(type, level, reason, pos, random)) return false;
        if (!level.m_8055_(pos.m_7495_()).m_60838_(level, pos.m_7495_())) return false;
        if (level instanceof ServerLevel server) {
            if ("symbiotesunleashed:symbiote_void".equals(server.m_46472_().m_135782_().toString())) return false;
            boolean praetyrNight = server.m_46472_().equals(Level.f_46428_) && !server.m_46461_();
            if (praetyrNight) {
                if (!SymbioteVariant.isJungleBiome(server, pos)) return false;
                // For example, praetyrNightSpawnChance 0.1 passes about one attempt in ten at this
                // step; the value is clamped to 0 to 1.
                if (random.m_188500_() >= Mth.m_14008_(ApexConfig.d("wildMass.praetyrNightSpawnChance"), 0.0, 1.0)) return false;
            } else if (random.m_188500_() >= Mth.m_14008_(ApexConfig.d("wildMass.naturalSpawnChance"), 0.0, 1.0)) {
                return false;
            }
            // In the End the general chance has already passed, so EndShipSymbioteSpawns approval
            // and a further 1 in 200 apply on top of it.
            if (server.m_46472_().equals(Level.f_46430_)) {
                if (!EndShipSymbioteSpawns.canSpawn(server, pos)) return false;
                if (random.m_188503_(200) != 0) return false;
            }
            if (server.m_46472_().equals(Level.f_46429_) && random.m_188500_() > netherrackNaturalSpawnChance()) {
                return false;
            }
        }
        // Counts living NETHERRACK masses that are neither followers nor hosting, within the
        // configured radius and 48 blocks up or down. A cap of 0 stops Nether spawns outright.
        if (level instanceof ServerLevel netherLevel && netherLevel.m_46472_().equals(Level.f_46429_)) {
            int cap = netherrackLocalCap();
            if (cap <= 0) {
                return false;
            }
            AABB netherrackArea = new AABB(pos).m_82377_(netherrackLocalCapRadius(), 48.0D, netherrackLocalCapRadius());
            int nearbyNetherrack = netherLevel.m_6443_(SymbioteMassEntity.class, netherrackArea,
                    mass -> mass.m_6084_() && mass.getVariant() == SymbioteVariant.NETHERRACK
                            && !mass.isAllBlackFollower() && !mass.isHosting()).size();
            if (nearbyNetherrack >= cap) {
                return false;
            }
        }
        if (level instanceof ServerLevel naturalLevel) {
            long now = naturalLevel.m_46467_();
            String key = naturalCapKey(naturalLevel, pos);
            NaturalCapSample sample = NATURAL_CAP_CACHE.get(key);
            // A sample older than naturalCapCacheTicks, or a missing one, is recounted over the
            // configured radius and 24 blocks vertically, excluding followers and hosting masses.
            if (sample == null || now - sample.tick >= naturalCapCacheTicks()) {
                AABB local = new AABB(pos).m_82377_(naturalLocalCapRadius(), 24.0D, naturalLocalCapRadius());
                int nearby = naturalLevel.m_6443_(SymbioteMassEntity.class, local,
                        mass -> mass.m_6084_() && !mass.isAllBlackFollower() && !mass.isHosting()).size();
                sample = new NaturalCapSample(now, nearby);
                NATURAL_CAP_CACHE.put(key, sample);
                // Pruning only runs when game time is a multiple of 2048 and the map holds more
                // than 256 entries; it then drops samples older than 6000 ticks.
                if ((now & 2047L) == 0L && NATURAL_CAP_CACHE.size() > 256) {
                    NATURAL_CAP_CACHE.entrySet().removeIf(e -> now - e.getValue().tick > 6000L);
                }
            }
            // With a cap of 0 this comparison always holds, so natural spawning stops in every
            // dimension.
            if (sample.count >= naturalLocalCap()) {
                return false;
            }
        }
        return true;
    }

    private record NaturalCapSample(long tick, int count) {}

    // Cache key covers a 2x2 block of chunks per dimension.
    private static String naturalCapKey(ServerLevel server, BlockPos pos) {
        // For example, block x 40 is chunk 2 and cell 1, while x -1 is chunk -1 and cell -1,
        // because arithmetic shifts round toward negative infinity.
        int chunkX = pos.m_123341_() >> 4;
        int chunkZ = pos.m_123343_() >> 4;
        return server.m_46472_().m_135782_() + ":" + (chunkX >> 1) + ":" + (chunkZ >> 1);
    }

    /**
     * Every accessor declared above needs a default here. The defaults mean: PREDATOR, no bond
     * target or host (0), no growth, scale 1, no containment, no tentacle pattern (-1) and
     * retracted feet (empty tag).
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_VARIANT, SymbioteVariant.PREDATOR.ordinal());
        this.f_19804_.m_135372_(DATA_BOND_TARGET, 0);
        this.f_19804_.m_135372_(DATA_HOST_ID, 0);
        this.f_19804_.m_135372_(DATA_GROWTH, 0);
        this.f_19804_.m_135372_(DATA_BLEACH, 0.0F);
        this.f_19804_.m_135372_(DATA_VAEL_DECAY, 0.0F);
        this.f_19804_.m_135372_(DATA_CONSUME_SHRINK, 0.0F);
        this.f_19804_.m_135372_(DATA_VOID_CORRUPTION, 0.0F);
        this.f_19804_.m_135372_(DATA_GENETIC_SCALE, 1.0F);
        this.f_19804_.m_135372_(DATA_HYBRID_COLOR0, 0x7A2BCB);
        this.f_19804_.m_135372_(DATA_HYBRID_COLOR1, 0xD8A83D);
        this.f_19804_.m_135372_(DATA_HYBRID_COLOR2, 0x202020);
        this.f_19804_.m_135372_(DATA_HYBRID_COLOR3, 0xF0F0F0);
        this.f_19804_.m_135372_(DATA_HYBRID_PATTERN, 0);
        this.f_19804_.m_135372_(DATA_GLASS_CONTAINMENT_ORIGIN, Optional.empty());
        this.f_19804_.m_135372_(DATA_GUARDIAN_VILLAGER_ARMOR, false);
        this.f_19804_.m_135372_(DATA_AGENT_GOLEM_ARMOR, false);
        this.f_19804_.m_135372_(DATA_ADDON_SPECIES, "");
        this.f_19804_.m_135372_(DATA_TENTACLE_PATTERN, -1);
        this.f_19804_.m_135372_(DATA_WALKING_FEET, new CompoundTag());
    }

    /**
     * Fleeing sits above attacking, so a mass that fears a nearby threat runs before it fights.
     * Among target goals, retaliation outranks phenotype targeting.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new FleeSymbioteThreatGoal(this));
        this.f_21345_.m_25352_(2, new TentacleAttackGoal(this));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.9D));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(3, new PhenotypeTargetGoal(this));
    }

    /**
     * Wall-climbing navigation, paired with the climbing override below and with the tick's upward
     * push when f_19862_ is set.
     */
    @Override
    protected PathNavigation m_6037_(Level level) {
        return new WallClimberNavigation(this, level);
    }

    /**
     * Reports climbing whenever f_19862_ is set, the same flag the tick uses to push the mass up
     * walls.
     */
    @Override
    public boolean m_6147_() {
        return this.f_19862_ || super.m_6147_();
    }

    /**
     * Every target change passes through here. Contained masses take no target, other variants
     * never target an All Black player, and fond targets (plus Enemy mobs for guardians) are
     * refused by clearing the target and path.
     */
    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // Only non-null targets are blocked here, so containment can still clear a target.
        if (this.glassContainmentOrigin != null && target != null) {
            return;
        }
        if (target instanceof ServerPlayer king
                && (AllBlackEvents.isAllBlack(king)
                && this.getVariant() != SymbioteVariant.ALL_BLACK)) {
            super.m_6710_(null);
            this.m_21573_().m_26573_();
            return;
        }
        if (target != null && SymbioteAffinityEvents.isFondTarget(this.getVariant(), target)) {
            super.m_6710_(null);
            this.m_21573_().m_26573_();
            return;
        }
        if (target instanceof Enemy && this.getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN) {
            super.m_6710_(null);
            this.m_21573_().m_26573_();
            return;
        }
        // Keeps a hostable current target when another target tries to replace it, so retaliation
        // does not break an approach to a host. Every condition must hold; a cooldown, absorption,
        // hosting, a host attempt or an exorcism lets the new target through.
        LivingEntity current = super.m_5448_();
        if (target != null && current != null
                && target != current
                && this.hostDecisionCooldown <= 0
                && current.m_6084_()
                && this.canHostTarget(current)
                && !this.isAbsorbing()
                && !this.isHosting()
                && this.hostAttemptUuid == null
                && this.negativeVictimUuid == null) {
            return;
        }
        super.m_6710_(target);
    }

    public boolean isAttemptingHost() {
        return this.hostAttemptUuid != null;
    }

    /**
     * True during absorption or entry, or when the current target is hostable and host decisions
     * are allowed. The knockback and push handlers check it to keep the mass in place.
     */
    public boolean isHostBondingOrApproach() {
        if (this.isAbsorbing() || this.hostAttemptUuid != null) return true;
        LivingEntity candidate = this.m_5448_();
        return this.hostDecisionCooldown <= 0 && candidate != null && candidate.m_6084_() && this.canHostTarget(candidate);
    }

    private boolean isCurrentHostAttemptTarget(@Nullable Entity target) {
        return target != null && this.hostAttemptUuid != null && this.hostAttemptUuid.equals(target.m_20148_());
    }

    /**
     * Covers the entity being entered, and the hostable current target while host decisions are
     * allowed; this mass will not strike either.
     */
    private boolean isBondingProtectedTarget(@Nullable Entity target) {
        if (this.isCurrentHostAttemptTarget(target)) {
            return true;
        }
        return this.hostDecisionCooldown <= 0 && target instanceof LivingEntity living
                && living == this.m_5448_() && this.canHostTarget(living);
    }

    /**
     * Any side of a bond in progress. Damage from these is ignored, so a host being entered or a
     * player being absorbed cannot break the bond by attacking.
     */
    private boolean isBondingCounterpart(@Nullable Entity entity) {
        if (entity == null) return false;
        UUID id = entity.m_20148_();
        if (this.bondTargetUuid != null && this.bondTargetUuid.equals(id)) return true;
        if (this.hostAttemptUuid != null && this.hostAttemptUuid.equals(id)) return true;
        return this.isBondingProtectedTarget(entity);
    }

    /**
     * A wild ALL_BLACK (not hosting, not a follower, not from a player) ignores all damage and
     * also ignores the parameterless override below.
     */
    public boolean isUnkillableWildAllBlack() {
        return this.getVariant() == SymbioteVariant.ALL_BLACK && !this.isHosting() && !this.allBlackFollower && !this.formerPlayerDrop;
    }

    /**
     * Returns false for an unkillable All Black, or for an attack by a bonding counterpart, before
     * the default handling runs; a null source counts as no attacker.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (this.isUnkillableWildAllBlack()) {
            return false;
        }
        Entity attacker = source == null ? null : source.m_7639_();
        if (this.isBondingCounterpart(attacker)) return false;
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_6074_() {
        if (this.isUnkillableWildAllBlack()) {
            return;
        }
        super.m_6074_();
    }

    /**
     * Refuses to strike the entity it is bonding with, however that entity is linked.
     */
    @Override
    public boolean m_7327_(Entity target) {
        if (this.isBondingProtectedTarget(target) || this.isBondingCounterpart(target)) return false;
        return super.m_7327_(target);
    }

    /**
     * Ignores knockback while bonding or approaching a host, and also while free when m_21188_
     * returns an Enemy, so hostile mobs cannot shove it off.
     */
    @Override public void m_147240_(double amount, double x, double z) {
        if (isHostBondingOrApproach()) return;
        LivingEntity target = this.m_21188_();
        if (!this.isHosting() && !this.isAbsorbing() && target instanceof Enemy) {
            return;
        }
        super.m_147240_(amount, x, z);
    }

    /**
     * Same rules for entity pushes, and it is also never pushed by its bonding target.
     */
    @Override public void m_7334_(Entity entity) {
        if (isBondingProtectedTarget(entity) || isHostBondingOrApproach()) return;
        if (!this.isHosting() && !this.isAbsorbing() && entity instanceof Enemy) {
            return;
        }
        super.m_7334_(entity);
    }

    /**
     * Also ignores the three-axis push while bonding or approaching a host.
     */
    @Override public void m_5997_(double x, double y, double z) {
        if (isHostBondingOrApproach()) return;
        super.m_5997_(x, y, z);
    }

    /**
     * Beyond the default alliances, a Vael servant counts its owner and every other servant of the
     * same owner as allies; non-servants rely only on the default.
     */
    @Override
    public boolean m_7307_(Entity entity) {
        if (super.m_7307_(entity)) return true;
        if (entity == null || !isVaelServant()) return false;
        UUID owner = this.getPersistentData().m_128342_("SU_VaelServantOwner");
        if (owner.equals(entity.m_20148_())) return true;
        return entity instanceof SymbioteMassEntity other && other.isVaelServant()
                && owner.equals(other.getPersistentData().m_128342_("SU_VaelServantOwner"));
    }

    /**
     * Clamped lookup: a synced value of -3 reads as the first variant, and one past the end reads
     * as the last.
     */
    public SymbioteVariant getVariant() {
        SymbioteVariant[] values = SymbioteVariant.values();
        return values[Mth.m_14045_(this.f_19804_.m_135370_(DATA_VARIANT), 0, values.length - 1)];
    }

    /**
     * A custom name always wins. Otherwise a registered addon's display name is used, then the
     * variant's display name when the addon id is unknown.
     */
    @Override
    public Component m_7755_() {
        Component name = this.m_7770_();
        // An addon mass is named after its registered species when the registry knows it.
        ResourceLocation addonId = getAddonSpeciesId();
        AddonSymbioteDefinition addon = addonId == null ? null : AddonSymbioteRegistry.find(addonId);
        return name != null ? name : Component.m_237113_(addon != null ? addon.displayName() : getVariant().displayName());
    }

    /**
     * Called with the changed accessor. A variant change re-runs m_6210_, the same call setVariant
     * makes on the server.
     */
    @Override
    public void m_7350_(EntityDataAccessor<?> data) {
        super.m_7350_(data);
        if (DATA_VARIANT.equals(data)) this.m_6210_();
    }

    /**
     * Created on first use and saved, so later calls and reloads see the same UUID.
     */
    public UUID getSymbioteIdentity() {
        if (symbioteIdentity == null) symbioteIdentity = UUID.randomUUID();
        return symbioteIdentity;
    }

    /**
     * Followers render as ALL_BLACK while their real variant still drives behaviour and stats.
     */
    public SymbioteVariant getVisualVariant() {
        return allBlackFollower ? SymbioteVariant.ALL_BLACK : getVariant();
    }

    public int getTentacleMorphologyStyle() {
        return TentacleMorphology.styleFor(getVariant(), getSymbioteIdentity());
    }

    /**
     * Same as the morphology style above, but for the rendered variant.
     */
    public int getVisualTentacleMorphologyStyle() {
        return TentacleMorphology.styleFor(getVisualVariant(), getSymbioteIdentity());
    }

    /**
     * The synced pattern id, matching TentaclePattern.forIdentity(species id, identity) on the server.
     */
    public int getTentaclePatternId() {
        return this.f_19804_.m_135370_(DATA_TENTACLE_PATTERN);
    }

    /**
     * Never leaves the identity null: a null argument gets a fresh random UUID.
     */
    public void setSymbioteIdentity(@Nullable UUID uuid) {
        symbioteIdentity = uuid == null ? UUID.randomUUID() : uuid;
    }

    /**
     * Returns an empty tag rather than null.
     */
    public CompoundTag getHybridGenome() {
        return hybridGenome == null ? new CompoundTag() : hybridGenome.m_6426_();
    }

    /**
     * An empty genome returns before the synced colours or stats change. For a HYBRID on the
     * server, base health, damage and speed become a blend of both parents' phenotype stats.
     */
    public void setHybridGenome(CompoundTag tag) {
        hybridGenome = tag == null ? new CompoundTag() : tag.m_6426_();
        if (hybridGenome.m_128456_()) return;
        this.f_19804_.m_135381_(DATA_HYBRID_COLOR0, hybridGenome.m_128451_("Color0"));
        this.f_19804_.m_135381_(DATA_HYBRID_COLOR1, hybridGenome.m_128451_("Color1"));
        this.f_19804_.m_135381_(DATA_HYBRID_COLOR2, hybridGenome.m_128451_("Color2"));
        this.f_19804_.m_135381_(DATA_HYBRID_COLOR3, hybridGenome.m_128451_("Color3"));
        this.f_19804_.m_135381_(DATA_HYBRID_PATTERN, hybridGenome.m_128451_("Pattern"));
        if (!this.m_9236_().f_46443_ && getVariant() == SymbioteVariant.HYBRID) {
            // For example, PREDATOR (22, 13, 0.34) and GUARDIAN (26, 8, 0.28) give health (22 +
            // 26) × 0.55 = 26.4, damage 21 × 0.55 = 11.55 and speed 0.62 × 0.50 = 0.31.
            double[] a = hybridPhenotypeStats(hybridGenome.m_128461_("ParentA"));
            double[] b = hybridPhenotypeStats(hybridGenome.m_128461_("ParentB"));
            AttributeInstance health = this.m_21051_(Attributes.f_22276_);
            AttributeInstance damage = this.m_21051_(Attributes.f_22281_);
            AttributeInstance speed = this.m_21051_(Attributes.f_22279_);
            if (health != null) health.m_22100_((a[0] + b[0]) * 0.55D);
            if (damage != null) damage.m_22100_((a[1] + b[1]) * 0.55D);
            if (speed != null) speed.m_22100_((a[2] + b[2]) * 0.50D);
            // Keeps health within the new maximum; a mass with no health yet is filled to the
            // maximum instead.
            this.m_21153_(Math.min(this.m_21223_() <= 0.0F ? this.m_21233_() : this.m_21223_(), this.m_21233_()));
        }
    }

    /**
     * Slots 1 to 3 return those colours; any other index, negative ones included, returns slot 0.
     */
    public int hybridColor(int index) {
        return switch (index) {
            case 1 -> this.f_19804_.m_135370_(DATA_HYBRID_COLOR1);
            case 2 -> this.f_19804_.m_135370_(DATA_HYBRID_COLOR2);
            case 3 -> this.f_19804_.m_135370_(DATA_HYBRID_COLOR3);
            default -> this.f_19804_.m_135370_(DATA_HYBRID_COLOR0);
        };
    }

    public int hybridPattern() {
        return this.f_19804_.m_135370_(DATA_HYBRID_PATTERN);
    }

    /**
     * Rows give health, damage and speed per parent phenotype name; a missing or unknown name uses
     * the default row.
     */
    private static double[] hybridPhenotypeStats(String parent) {
        return switch (parent == null ? "" : parent) {
            case "PREDATOR" -> new double[]{22.0D, 13.0D, 0.34D};
            case "GUARDIAN" -> new double[]{26.0D, 8.0D, 0.28D};
            case "ROYAL" -> new double[]{40.0D, 11.0D, 0.30D};
            case "NEGATIVE" -> new double[]{30.0D, 9.0D, 0.29D};
            case "ANOMALIES" -> new double[]{48.0D, 14.0D, 0.31D};
            default -> new double[]{28.0D, 10.0D, 0.29D};
        };
    }

    /**
     * Only ever raises the cooldown: a current 30 with a request of 10 stays 30, and negative
     * requests count as 0.
     */
    public void setHostDecisionCooldownTicks(int ticks) {
        hostDecisionCooldown = Math.max(hostDecisionCooldown, Math.max(0, ticks));
    }

    /**
     * The addon species this mass belongs to, or null for a built-in variant.
     */
    @Nullable
    public ResourceLocation getAddonSpeciesId() {
        String id = this.f_19804_.m_135370_(DATA_ADDON_SPECIES);
        return id == null || id.isBlank() ? null : ResourceLocation.m_135820_(id);
    }

    /**
     * Null stores an empty string, which getAddonSpeciesId reads back as null.
     */
    public void setAddonSpeciesId(@Nullable ResourceLocation id) {
        this.f_19804_.m_135381_(DATA_ADDON_SPECIES, id == null ? "" : id.toString());
    }

    /**
     * The addon species id when set, otherwise the built-in variant id (as VialData.speciesId).
     */
    public String getSpeciesId() {
        ResourceLocation addonId = getAddonSpeciesId();
        return addonId == null ? getVariant().id() : addonId.toString();
    }

    /**
     * Null is ignored. m_20225_ is switched on only for VIRELLE. On the server, growth attributes
     * are recomputed because health, attack and knockback depend on the phenotype.
     */
    public void setVariant(SymbioteVariant variant) {
        if (variant == null) return;
        this.f_19804_.m_135381_(DATA_VARIANT, variant.ordinal());
        this.m_20225_(variant == SymbioteVariant.VIRELLE);
        this.m_6210_();
        if (!this.m_9236_().f_46443_) applyGrowthAttributes();
    }

    /**
     * Only negative phenotypes take an anchor, snapped to a block position; others ignore the
     * call.
     */
    public void setNegativeVillageAnchor(BlockPos pos) {
        if (getVariant().mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE || pos == null) return;
        negativeVillageAnchor = pos.m_7949_();
    }

    /**
     * Either signal counts: the UUID survives reloads before the id is refreshed, and the id is
     * what clients see.
     */
    public boolean isHosting() {
        return this.f_19804_.m_135370_(DATA_HOST_ID) > 0 || hostUuid != null;
    }

    public int getHostEntityId() {
        return this.f_19804_.m_135370_(DATA_HOST_ID);
    }

    public boolean isGuardianVillagerArmorActive() {
        return this.f_19804_.m_135370_(DATA_GUARDIAN_VILLAGER_ARMOR);
    }

    public boolean isAgentGolemArmorActive() {
        return this.f_19804_.m_135370_(DATA_AGENT_GOLEM_ARMOR);
    }

    public int getConsumedSymbiotes() {
        return this.f_19804_.m_135370_(DATA_GROWTH);
    }

    /**
     * Each consumed symbiote adds 12 percent; for example, 5 consumed gives 1.6.
     */
    public double getGrowthScale() {
        return 1.0D + getConsumedSymbiotes() * 0.12D;
    }

    public float getGeneticVisualScale() {
        return Mth.m_14036_(this.f_19804_.m_135370_(DATA_GENETIC_SCALE), 0.92F, 1.08F);
    }

    public void setGeneticVisualScale(float scale) {
        this.f_19804_.m_135381_(DATA_GENETIC_SCALE, Mth.m_14036_(scale, 0.92F, 1.08F));
    }

    /**
     * Sets growth outright (at least 0) and trims health to the new maximum without healing,
     * unlike addConsumedSymbioteGrowth.
     */
    public void setConsumedSymbiotesForContainment(int amount) {
        this.f_19804_.m_135381_(DATA_GROWTH, Math.max(0, amount));
        applyGrowthAttributes();
        if (this.m_21223_() > this.m_21233_()) this.m_21153_(this.m_21233_());
    }

    /**
     * Positive amounts only: adds growth, recomputes stats and heals to the new maximum.
     */
    public void addConsumedSymbioteGrowth(int amount) {
        if (amount <= 0) return;
        this.f_19804_.m_135381_(DATA_GROWTH, Math.max(0, this.f_19804_.m_135370_(DATA_GROWTH) + amount));
        applyGrowthAttributes();
        this.m_21153_(this.m_21233_());
    }

    /**
     * Public entry point that messages the player for each refusal. startPlayerBond repeats the
     * checks and adds the hunter chestplate rejection.
     */
    public void beginBondWithPlayer(ServerPlayer player) {
        if (MermaidSymbioteCompatibility.isMermaid(player)) {
            if (player != null) player.m_5661_(Component.m_237113_("Mermaids cannot bond with symbiotes."), true);
            return;
        }
        if (isRemovalWeakened()) {
            if (player != null) player.m_5661_(Component.m_237113_("The symbiote is too weak to bond."), true);
            return;
        }
        if (player != null && refusesHost(player.m_20148_())) {
            player.m_5661_(Component.m_237113_("The symbiote remembers the gunfire and refuses you as a host."), true);
            return;
        }
        startPlayerBond(player);
    }

    /**
     * Players and chickens are never entered. ALL_BLACK still needs canHostTarget. Other variants,
     * except negatives, mark the attempt as forced, so tickHostAttempt skips the canHostTarget
     * recheck.
     */
    public void beginForcedHostAttempt(LivingEntity target) {
        if (isRemovalWeakened()) return;
        if (target == null || !target.m_6084_() || target instanceof Player || target instanceof Chicken) return;
        if (getVariant() == SymbioteVariant.ALL_BLACK && !canHostTarget(target)) return;
        forcedHostAttempt = getVariant() != SymbioteVariant.ALL_BLACK && getVariant().mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE;
        startHostAttempt(target);
    }

    /**
     * VIRELLE and THALASEL are immune. Otherwise it keeps the longer disruption and sets the host
     * decision cooldown to it. On the server it also cancels absorption and entry, drops legs, and
     * makes VEYL leave its host.
     */
    public void applySonicDisruption(int ticks) {
        if (getVariant() == SymbioteVariant.VIRELLE || getVariant() == SymbioteVariant.THALASEL) return;
        sonicDisruptionTicks = Math.max(sonicDisruptionTicks, Math.max(1, ticks));
        this.m_6710_(null);
        hostDecisionCooldown = sonicDisruptionTicks;
        if (this.m_9236_() instanceof ServerLevel sl) {
            if (isAbsorbing()) cancelAbsorption();
            cancelHostAttempt(sl);
            if (getVariant() == SymbioteVariant.VEYL && isHosting()) releaseHost(sl, false);
            clearMovementSupports(sl);
        } else {
            hostAttemptUuid = null;
            hostAttemptTicks = 0;
            hostAttemptDurationTicks = 0;
            forcedHostAttempt = false;
        }
        this.m_21573_().m_26573_();
    }

    /**
     * Disrupts, then launches the mass away from the source at horizontal speed 0.72 and at least
     * 0.22 upward. With no source it flees a point one block toward +Z, so it moves toward -Z.
     */
    public void panicAwayFrom(Vec3 source, int ticks) {
        applySonicDisruption(Math.max(1, ticks));
        Vec3 away = this.m_20182_().m_82546_(source == null ? this.m_20182_().m_82520_(0.0D, 0.0D, 1.0D) : source);
        away = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
        // A source straight above or below leaves no horizontal direction, so +Z is used.
        if (away.m_82556_() < 0.001D) away = new Vec3(0.0D, 0.0D, 1.0D);
        away = away.m_82541_().m_82490_(0.72D);
        this.m_20334_(away.f_82479_, Math.max(0.22D, this.m_20184_().f_82480_), away.f_82481_);
        this.f_19812_ = true;
    }

    /**
     * Sets the end of the weakness, pins base speed at 0.01 and drops the target. The tick
     * restores normal stats through applyGrowthAttributes on the first tick after the window.
     */
    public void setRemovalWeaknessTicks(int ticks) {
        removalWeakUntil = this.m_9236_().m_46467_() + Math.max(1, ticks);
        AttributeInstance attr = this.m_21051_(Attributes.f_22279_);
        if (attr != null) attr.m_22100_(0.01D);
        this.m_6710_(null);
        this.m_21573_().m_26573_();
    }

    public boolean isRemovalWeakened() {
        return removalWeakUntil > this.m_9236_().m_46467_();
    }

    public long removalWeakTicksRemaining() {
        return Math.max(0L, removalWeakUntil - this.m_9236_().m_46467_());
    }

    public float getBleachProgress() {
        return Mth.m_14036_(this.f_19804_.m_135370_(DATA_BLEACH), 0.0F, 1.0F);
    }

    public void setBleachProgress(float progress) {
        this.f_19804_.m_135381_(DATA_BLEACH, Mth.m_14036_(progress, 0.0F, 1.0F));
    }

    public float getVaelDecay() {
        return Mth.m_14036_(this.f_19804_.m_135370_(DATA_VAEL_DECAY), 0.0F, 1.0F);
    }

    public void setVaelDecay(float progress) {
        this.f_19804_.m_135381_(DATA_VAEL_DECAY, Mth.m_14036_(progress, 0.0F, 1.0F));
    }

    /**
     * Ignored while hosting. Otherwise it prepares for consumption, then sets a tiny positive
     * decay so getVaelDecay is above zero at once and blocks interaction and entry.
     */
    public void beginVaelDecay() {
        if (isHosting()) return;
        prepareForExternalConsumption();
        setVaelDecay(0.001F);
    }

    /**
     * Undoes beginVaelDecay: decay and shrink go back to 0 and the contest lock is released.
     */
    public void endVaelDecay() {
        setVaelDecay(0.0F);
        setBondContestLocked(false);
        setConsumptionProgress(0.0F);
    }

    public float getConsumptionProgress() {
        return Mth.m_14036_(this.f_19804_.m_135370_(DATA_CONSUME_SHRINK), 0.0F, 1.0F);
    }

    public void setConsumptionProgress(float progress) {
        this.f_19804_.m_135381_(DATA_CONSUME_SHRINK, Mth.m_14036_(progress, 0.0F, 1.0F));
    }

    /**
     * Linear shrink with a floor: progress 0.5 gives 0.53, and full progress gives 0.06.
     */
    public double getConsumptionScale() {
        return Math.max(0.06D, 1.0D - getConsumptionProgress() * 0.94D);
    }

    public float getVoidCorruptionProgress() {
        return Mth.m_14036_(this.f_19804_.m_135370_(DATA_VOID_CORRUPTION), 0.0F, 1.0F);
    }

    public void setVoidCorruptionProgress(float progress) {
        this.f_19804_.m_135381_(DATA_VOID_CORRUPTION, Mth.m_14036_(progress, 0.0F, 1.0F));
    }

    /**
     * Locking also stops pathing and clears the target; unlocking changes nothing else.
     */
    public void setBondContestLocked(boolean locked) {
        bondContestLocked = locked;
        if (locked) {
            this.m_21573_().m_26573_();
            this.m_6710_(null);
        }
    }

    public boolean isBondContestLocked() {
        return bondContestLocked;
    }

    /**
     * Releases any host, drops bond and entry state, resets shrink and locks the mass;
     * finishExternalConsumption is the matching end.
     */
    public void prepareForExternalConsumption() {
        if (this.m_9236_() instanceof ServerLevel sl && isHosting()) {
            releaseHost(sl, false);
        }
        hostAttemptUuid = null;
        hostAttemptTicks = 0;
        hostAttemptDurationTicks = 0;
        bondTargetUuid = null;
        this.f_19804_.m_135381_(DATA_BOND_TARGET, 0);
        bondProgress = 0;
        setConsumptionProgress(0.0F);
        setBondContestLocked(true);
    }

    /**
     * Drops stored former-host items, clears the owner's lost-symbiote marker, then removes the
     * mass; a null level does nothing.
     */
    public void finishExternalConsumption(ServerLevel level) {
        if (level == null) return;
        dropFormerHostItemsToWorld();
        clearFormerHostMarker(level);
        this.m_146870_();
    }

    /**
     * Resolves the host by synced id, then by UUID on the server. It returns null when neither
     * gives a LivingEntity, so callers must handle an unresolved host.
     */
    @Nullable
    public LivingEntity getHostedEntity() {
        Entity entity = this.f_19804_.m_135370_(DATA_HOST_ID) > 0 ? this.m_9236_().m_6815_(this.f_19804_.m_135370_(DATA_HOST_ID)) : null;
        if (entity instanceof LivingEntity living) return living;
        if (hostUuid != null && this.m_9236_() instanceof ServerLevel sl) {
            Entity byUuid = sl.m_8791_(hostUuid);
            if (byUuid instanceof LivingEntity living) return living;
        }
        return null;
    }

    /**
     * Either signal counts, as in isHosting.
     */
    public boolean isAbsorbing() {
        return this.f_19804_.m_135370_(DATA_BOND_TARGET) > 0 || bondTargetUuid != null;
    }

    /**
     * Capture needs a living, free mass: one that is not contained, following, serving, being
     * absorbed into Vael, from a player, bonding, hosting or entering.
     */
    public boolean canBeCaptured() {
        return this.m_6084_() && glassContainmentOrigin == null && !allBlackFollower && !isVaelServant() && !isVaelServantAbsorbing() && !formerPlayerDrop
                && !isAbsorbing() && !isHosting() && hostAttemptUuid == null;
    }

    /**
     * A new origin drops bond, entry, target and every owned tendril, and primes the cell
     * cooldowns. Re-setting the same origin, or clearing an already clear one, only resyncs;
     * clearing a set origin just stores null.
     */
    public void setGlassContainmentOrigin(@Nullable BlockPos origin) {
        BlockPos safeOrigin = origin == null ? null : origin.m_7949_();
        if (safeOrigin == null && glassContainmentOrigin == null) {
            this.f_19804_.m_135381_(DATA_GLASS_CONTAINMENT_ORIGIN, Optional.empty());
            return;
        }
        if (safeOrigin != null && safeOrigin.equals(glassContainmentOrigin)) {
            this.f_19804_.m_135381_(DATA_GLASS_CONTAINMENT_ORIGIN, Optional.of(safeOrigin));
            return;
        }
        glassContainmentOrigin = safeOrigin;
        this.f_19804_.m_135381_(DATA_GLASS_CONTAINMENT_ORIGIN, Optional.ofNullable(safeOrigin));
        if (glassContainmentOrigin != null) {
            bondTargetUuid = null;
            this.f_19804_.m_135381_(DATA_BOND_TARGET, 0);
            bondProgress = 0;
            hostAttemptUuid = null;
            hostAttemptTicks = 0;
            hostAttemptDurationTicks = 0;
            forcedHostAttempt = false;
            this.m_6710_(null);
            this.m_21573_().m_26573_();
            if (this.m_9236_() instanceof ServerLevel sl) clearAllOwnedTendrils(sl);
            glassContainmentWanderCooldown = 1;
            glassContainmentTendrilCooldown = 8;
        }
    }

    /**
     * Prefers the synced value so clients see containment; the field is the server fallback.
     */
    @Nullable
    public BlockPos getGlassContainmentOrigin() {
        Optional<BlockPos> tracked = this.f_19804_.m_135370_(DATA_GLASS_CONTAINMENT_ORIGIN);
        return tracked.orElse(glassContainmentOrigin);
    }

    public boolean isGlassContained() {
        return getGlassContainmentOrigin() != null;
    }


    // Keeps a point inside the 2x3x2 containment cell, with a small inset from its walls.
    public Vec3 clampGlassContainmentPoint(Vec3 point) {
        // For example, origin (10, 64, 10) keeps x and z within 10.065 to 11.935 and y within
        // 64.065 to 66.935. With no origin, or a null point, the point is returned unchanged.
        BlockPos origin = getGlassContainmentOrigin();
        if (origin != null && point != null) {
            double minX = origin.m_123341_() + 0.065;
            double maxX = origin.m_123341_() + 1.935;
            double minY = origin.m_123342_() + 0.065;
            double maxY = origin.m_123342_() + 2.935;
            double minZ = origin.m_123343_() + 0.065;
            double maxZ = origin.m_123343_() + 1.935;
            return new Vec3(Mth.m_14008_(point.f_82479_, minX, maxX), Mth.m_14008_(point.f_82480_, minY, maxY),
                    Mth.m_14008_(point.f_82481_, minZ, maxZ));
        }
        return point;
    }

    public boolean isAllBlackFollower() {
        return allBlackFollower;
    }

    public boolean isAllBlackFollowerOf(ServerPlayer player) {
        return player != null && allBlackFollower && allBlackOwnerUuid != null && allBlackOwnerUuid.equals(player.m_20148_());
    }

    @Nullable
    public UUID getAllBlackOwnerUuid() {
        return allBlackOwnerUuid;
    }

    /**
     * Servant state lives in persistent data under the owner key rather than in a field.
     */
    public boolean isVaelServant() {
        return getPersistentData().m_128403_("SU_VaelServantOwner");
    }

    public boolean isVaelServantOf(ServerPlayer player) {
        return player != null && isVaelServant() && player.m_20148_().equals(getPersistentData().m_128342_("SU_VaelServantOwner"));
    }
    public boolean isVaelServantAbsorbing() {
        return getPersistentData().m_128403_("SU_VaelServantAbsorbOwner");
    }

    public boolean isVaelServantAbsorbingFor(ServerPlayer player) {
        return player != null && isVaelServantAbsorbing()
                && player.m_20148_().equals(getPersistentData().m_128342_("SU_VaelServantAbsorbOwner"));
    }

    /**
     * Only for an owner whose servant variant matches, and only for a capturable mass. Stores the
     * owner and a zero counter, then clears bond, host, exorcism and consumption state so
     * tickVaelServantAbsorption runs on the next tick.
     */
    public void beginVaelServantAbsorption(ServerPlayer owner) {
        if (owner == null || !PlayerDataPackage.isServantVariantForOwner(owner, getVariant()) || !canBeCaptured()) return;
        getPersistentData().m_128362_("SU_VaelServantAbsorbOwner", owner.m_20148_());
        getPersistentData().m_128405_("SU_VaelServantAbsorbTicks", 0);
        bondTargetUuid = null;
        f_19804_.m_135381_(DATA_BOND_TARGET, 0);
        bondProgress = 0;
        hostAttemptUuid = null;
        hostUuid = null;
        negativeVictimUuid = null;
        genericConsumeVictimUuid = null;
        setBondContestLocked(false);
        setConsumptionProgress(0.0F);
        m_6710_(null);
        m_21573_().m_26573_();
    }
    /**
     * For this owner's servant only: removes the servant mark and starts the same absorption.
     * Returns false if the mass is ineligible or already being absorbed.
     */
    public boolean beginVaelServantRecall(ServerPlayer owner) {
        if (owner == null || !PlayerDataPackage.isServantVariantForOwner(owner, getVariant()) || !isVaelServantOf(owner) || isVaelServantAbsorbing()) return false;
        getPersistentData().m_128473_("SU_VaelServantOwner");
        getPersistentData().m_128362_("SU_VaelServantAbsorbOwner", owner.m_20148_());
        getPersistentData().m_128405_("SU_VaelServantAbsorbTicks", 0);
        bondTargetUuid = null;
        f_19804_.m_135381_(DATA_BOND_TARGET, 0);
        bondProgress = 0;
        hostAttemptUuid = null;
        hostUuid = null;
        negativeVictimUuid = null;
        genericConsumeVictimUuid = null;
        setBondContestLocked(false);
        setConsumptionProgress(0.0F);
        m_6710_(null);
        m_21573_().m_26573_();
        return true;
    }

    /**
     * Marks the servant, cancels any pending absorption, clears bond, host, consumption and
     * corruption state, and heals to full.
     */
    public void makeVaelServant(ServerPlayer owner) {
        if (owner == null) return;
        if (!PlayerDataPackage.isServantVariantForOwner(owner, getVariant())) return;
        getPersistentData().m_128362_("SU_VaelServantOwner", owner.m_20148_());
        clearVaelServantAbsorption();
        bondTargetUuid = null;
        f_19804_.m_135381_(DATA_BOND_TARGET, 0);
        bondProgress = 0;
        hostAttemptUuid = null;
        hostUuid = null;
        negativeVictimUuid = null;
        genericConsumeVictimUuid = null;
        setBondContestLocked(false);
        setConsumptionProgress(0.0F);
        setVoidCorruptionProgress(0.0F);
        m_6710_(null);
        m_21573_().m_26573_();
        m_21153_(m_21233_());
    }

    private void clearVaelServantAbsorption() {
        getPersistentData().m_128473_("SU_VaelServantAbsorbOwner");
        getPersistentData().m_128473_("SU_VaelServantAbsorbTicks");
    }


    public void makeAllBlackFollower(ServerPlayer owner) {
        bindAllBlackFollower(owner, false);
    }

    public void makeAllBlackFollowerPreserveVariant(ServerPlayer owner) {
        bindAllBlackFollower(owner, true);
    }

    /**
     * On the server, releases a host before clearing hostUuid and the synced id. The variant
     * becomes ROYAL unless it is preserved; setVariant recomputes stats, and health is then
     * filled.
     */
    private void bindAllBlackFollower(ServerPlayer owner, boolean preserveVariant) {
        if (owner == null) return;
        SymbioteVariant before = getVariant();
        allBlackFollower = true;
        allBlackOwnerUuid = owner.m_20148_();
        bondTargetUuid = null;
        f_19804_.m_135381_(DATA_BOND_TARGET, 0);
        bondProgress = 0;
        hostAttemptUuid = null;
        if (m_9236_() instanceof ServerLevel sl && isHosting()) releaseHost(sl, false);
        hostUuid = null;
        f_19804_.m_135381_(DATA_HOST_ID, 0);
        setBondContestLocked(false);
        setConsumptionProgress(0.0F);
        setVoidCorruptionProgress(0.0F);
        if (!preserveVariant) setVariant(SymbioteVariant.ROYAL);
        else setVariant(before);
        m_6710_(null);
        m_21573_().m_26573_();
        m_21153_(m_21233_());
    }

    /**
     * Vial items pass so that their own use logic runs. The client returns SUCCESS. The server
     * checks refusals in order, each with a message, then either starts a bond contest with a
     * bonded player or starts a plain bond.
     */
    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (player.m_21120_(hand).m_41720_() instanceof EmptySymbioteVialItem
                || player.m_21120_(hand).m_41720_() instanceof SymbioteVialItem
                || player.m_21120_(hand).m_41720_() instanceof ExpansionContent.ReinforcedEmptyVialItem
                || player.m_21120_(hand).m_41720_() instanceof ExpansionContent.ReinforcedSymbioteVialItem) {
            return InteractionResult.PASS;
        }
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.CONSUME;
        // Silently consumes the click while decaying, absorbing, hosting or entering.
        if (getVaelDecay() > 0.0F || isAbsorbing() || isHosting() || hostAttemptUuid != null) return InteractionResult.CONSUME;
        if (isGlassContained()) {
            serverPlayer.m_5661_(Component.m_237113_("The symbiote is sealed inside the Glass Containment Center."), true);
            return InteractionResult.CONSUME;
        }
        if (isRemovalWeakened()) {
            long seconds = Math.max(1L, removalWeakTicksRemaining() / 20L);
            serverPlayer.m_5661_(Component.m_237113_("The symbiote is too weak to bond (" + seconds + "s)."), true);
            return InteractionResult.CONSUME;
        }
        if (allBlackFollower) {
            serverPlayer.m_5661_(Component.m_237113_("This void-bound symbiote refuses every host. It belongs to All Black."), true);
            return InteractionResult.CONSUME;
        }
        if (isVaelServant()) {
            serverPlayer.m_5661_(Component.m_237113_("This Vael serves Quillmarrow and refuses another host."), true);
            return InteractionResult.CONSUME;
        }
        if (refusedHostPlayerUuid != null && refusedHostPlayerUuid.equals(serverPlayer.m_20148_())) {
            serverPlayer.m_5661_(Component.m_237113_("The symbiote remembers the gunfire and refuses you as a host."), true);
            return InteractionResult.CONSUME;
        }
        // A former player drop accepts only its former host.
        if (formerPlayerDrop && formerHostPlayerUuid != null && !formerHostPlayerUuid.equals(serverPlayer.m_20148_())) {
            serverPlayer.m_5661_(Component.m_237113_("The symbiote refuses another host."), true);
            return InteractionResult.CONSUME;
        }
        if (AllBlackEvents.isAllBlack(serverPlayer) && getVariant() != SymbioteVariant.ALL_BLACK) {
            serverPlayer.m_5661_(Component.m_237113_("We cannot control our king"), true);
            return InteractionResult.CONSUME;
        }
        SymbioteProfile targetProfile = SymbioteTracker.get(serverPlayer.m_284548_()).getOrLoad(serverPlayer);
        // A bonded player contests this mass instead of bonding, unless it is a former drop; a
        // VAELTHORN host refuses.
        if (targetProfile.stage.isBonded() && !formerPlayerDrop) {
            if (SymbioteVariant.forPlayer(serverPlayer) == SymbioteVariant.VAELTHORN) {
                serverPlayer.m_5661_(Component.m_237113_("Vael refuses to consume another symbiote."), true);
                return InteractionResult.CONSUME;
            }
            SymbioteBondContest.interact(serverPlayer, this);
            return InteractionResult.CONSUME;
        }
        startPlayerBond(serverPlayer);
        return InteractionResult.CONSUME;
    }

    /**
     * Server-only priority chain in which each early return skips every step below, so the order
     * decides which state wins. Attack and host decision cooldowns only count down when the chain
     * reaches the hosting section.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        // Runs before any early return, so clients always receive the pattern and the feet.
        syncRenderState();
        if (formerPlayerDrop && formerPlayerDropNoDespawnTicks > 0) formerPlayerDropNoDespawnTicks--;
        if (refusedHostNoDespawnTicks > 0) refusedHostNoDespawnTicks--;
        // Once a second, refreshes the former host's lost-symbiote marker while that player is
        // online.
        if (formerPlayerDrop && formerHostPlayerUuid != null && f_19797_ % 20 == 0
                && m_9236_() instanceof ServerLevel markerLevel) {
            ServerPlayer owner = markerLevel.m_7654_().m_6846_()
                    .m_11259_(formerHostPlayerUuid);
            if (owner != null) LostSymbioteRecovery.updateMarker(owner, this);
        }
        if (m_9236_() instanceof ServerLevel serverLevel) {
            if (tryGuardFormerHostCorpse(serverLevel)) return;
            if (SymbioteAffinityEvents.isAffinityVariant(getVariant())
                    && m_5448_() != null && SymbioteAffinityEvents.isFondTarget(getVariant(), m_5448_())) {
                m_6710_(null);
                m_21573_().m_26573_();
            }

            // The entity id offset spreads the proximity scans of many masses over the 20-tick
            // cycle.
            if (Math.floorMod((this.f_19797_ + m_19879_()), 20) == 0) refreshPerformanceProximity(serverLevel);
            // Naturally spawned masses other than PRAETYR are removed in the overworld whenever
            // m_46461_ is false, unless they are contained or hosting.
            if (getPersistentData().m_128471_("SU_NaturalWildSpawn") && !isGlassContained()
                    && serverLevel.m_46472_().equals(Level.f_46428_)
                    && !serverLevel.m_46461_() && getVariant() != SymbioteVariant.PRAETYR && !isHosting()) {
                m_146870_();
                return;
            }
            // Once a second, ends the assist when the owner's profile no longer names this mass as
            // its separation mass; an offline owner or a missing profile skips the check.
            if (separationAssist && separationOwnerUuid != null && f_19797_ % 20 == 0) {
                ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(separationOwnerUuid);
                if (owner != null) {
                    SymbioteProfile profile = SymbioteTracker.get(serverLevel).peek(separationOwnerUuid);
                    if (profile != null
                            && (profile.separationMassUuid == null
                            || !m_20148_().equals(profile.separationMassUuid))) {
                        finishSeparationAssist(owner);
                        return;
                    }
                }
            }
            // A fragment in flight, or one that is recovering, runs only that logic.
            if (separationAssist && !isHosting() && fragmentTransferTargetUuid != null) {
                tickLivingFragmentTransfer(serverLevel);
                return;
            }
            if (separationAssist && !isHosting() && fragmentRecoveryUntil > 0L) {
                tickLooseFragmentRecovery(serverLevel);
                return;
            }
            if (glassContainmentOrigin != null && tickGlassContainment(serverLevel)) return;
            // Whenever idle, clears the no-gravity state and f_19794_ left over from transfer or
            // hosting.
            if (!isAbsorbing() && !isHosting()) {
                if (m_20068_()) m_20242_(false);
                if (f_19794_) f_19794_ = false;
            }
            // Weakened: keeps speed pinned, drops any bond, entry and target, clears legs every 10
            // ticks and keeps only 8 percent of horizontal motion, then stops.
            if (isRemovalWeakened()) {
                AttributeInstance speed = m_21051_(Attributes.f_22279_);
                if (speed != null && speed.m_22115_() > 0.011D) speed.m_22100_(0.01D);
                m_6710_(null); bondTargetUuid = null; f_19804_.m_135381_(DATA_BOND_TARGET, 0); bondProgress = 0;
                if (hostAttemptUuid != null) cancelHostAttempt(serverLevel);
                m_21573_().m_26573_();
                if (f_19797_ % 10 == 0) clearMovementSupports(serverLevel);
                Vec3 pushback = m_20184_();
                m_20334_(pushback.f_82479_ * 0.08D, pushback.f_82480_, pushback.f_82481_ * 0.08D);
                return;
            }
            // First tick after weakness; zeroing the end value means stats are restored only once.
            if (removalWeakUntil > 0L) {
                removalWeakUntil = 0L;
                applyGrowthAttributes();
            }
            // Fire fear is checked once a second; ALL_BLACK is exempt.
            if (getVariant() != SymbioteVariant.ALL_BLACK
                    && Math.floorMod((this.f_19797_ + m_19879_()), 20) == 0) tickUniversalFireFear(serverLevel);
            if (sonicDisruptionTicks > 0) {
                sonicDisruptionTicks--;
                m_21573_().m_26573_();
                m_6710_(null);
                if (sonicDisruptionTicks % 10 == 0) clearMovementSupports(serverLevel);
                if (sonicDisruptionTicks == 0) hostDecisionCooldown = Math.max(hostDecisionCooldown, 20);
                return;
            }
            // Each of these states owns the tick while active; most still refresh legs on the
            // shared cooldown.
            if (isAbsorbing()) { tickAbsorption(serverLevel); return; }
            if (tickVaelServantAbsorption(serverLevel)) {
                if (supportCooldown-- <= 0) { supportCooldown = 3; updateMovementSupports(serverLevel); }
                return;
            }
            if (isVaelServant()) {
                tickVaelServant(serverLevel);
                if (supportCooldown-- <= 0) { supportCooldown = 3; updateMovementSupports(serverLevel); }
                return;
            }
            if (tickNanoSuitRejectionAggro(serverLevel)) {
                if (supportCooldown-- <= 0) { supportCooldown = 3; updateMovementSupports(serverLevel); }
                return;
            }
            // Rival seeking needs a player within 128 blocks; attraction needs one within 48.
            if (perfPlayerWithin128 && tickRivalBondSeeking(serverLevel)) {
                if (supportCooldown-- <= 0) { supportCooldown = 3; updateMovementSupports(serverLevel); }
                return;
            }
            if (perfPlayerWithin48 && tickHighCompatibilityPlayerAttraction(serverLevel)) {
                if (supportCooldown-- <= 0) { supportCooldown = 3; updateMovementSupports(serverLevel); }
                return;
            }
            // Spore compatibility may take over an idle mass that has no target and no entry in
            // progress.
            if (m_5448_() == null && hostAttemptUuid == null
                    && SporeCompatibility.tickWildMass(this, serverLevel)) {
                if (supportCooldown-- <= 0) { supportCooldown = 3; updateMovementSupports(serverLevel); }
                return;
            }

            // Wild behaviour runs but does not end the tick.
            if (perfPlayerWithin48) WildSymbioteBehavior.tick(this, serverLevel);
            if (allBlackFollower) { tickAllBlackFollower(serverLevel); if (supportCooldown-- <= 0) { supportCooldown = 3; updateMovementSupports(serverLevel); } return; }
            // A BIOHAZARD in water touches the water every 5 ticks.
            if (getVariant() == SymbioteVariant.BIOHAZARD && f_19797_ % 5 == 0 && m_20072_()) BiohazardWaterInfection.touch(serverLevel, m_20183_());
            if (genericConsumeVictimUuid != null) { tickGenericConsumption(serverLevel); return; }
            if (bondContestLocked) {
                m_21573_().m_26573_();
                m_6710_(null);
                if (supportCooldown-- <= 0) { supportCooldown = 3; updateMovementSupports(serverLevel); }
                return;
            }
            if (tryAutoRecoverFormerHost(serverLevel)) {
                if (supportCooldown-- <= 0) { supportCooldown = 3; updateMovementSupports(serverLevel); }
                return;
            }

            if (attackCooldown > 0) attackCooldown--;
            if (hostDecisionCooldown > 0) hostDecisionCooldown--;
            if (isHosting()) { tickHosting(serverLevel); return; }
            if (negativeVictimUuid != null) { tickNegativeExorcism(serverLevel); return; }
            if (hostAttemptUuid != null) { tickHostAttempt(serverLevel); return; }
            if (getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE) {
                ensureNegativeVillageAnchor(serverLevel);
                enforceNegativeVillageBoundary(serverLevel);
                if (negativeHealingPlayerUuid != null) {
                    tickNegativePlayerHeal(serverLevel);
                    return;
                }
                if (negativePlayerScanCooldown-- <= 0) {
                    negativePlayerScanCooldown = 10;
                    tickNegativePlayerInteractions(serverLevel);
                    if (negativeHealingPlayerUuid != null) return;
                }
            }

            // Against a wall without a hostable target, it zeroes f_19789_ and rises at 0.20 or
            // more to climb. While going after a host on land, upward motion is removed so it
            // stays grounded for entry.
            LivingEntity scanTarget = m_5448_();
            boolean targetingHost = scanTarget != null && canHostTarget(scanTarget);
            if (f_19862_ && !targetingHost) {
                f_19789_ = 0.0F;
                Vec3 motion = m_20184_();
                if (motion.f_82480_ < 0.20D) m_20334_(motion.f_82479_, 0.20D, motion.f_82481_);
            } else if (targetingHost && !m_20072_()) {
                Vec3 motion = m_20184_();
                if (motion.f_82480_ > 0.0D) m_20334_(motion.f_82479_, 0.0D, motion.f_82481_);
            }
            // Host link tendrils are cleared whenever no bond, entry or exorcism is active.
            if (hostAttemptUuid == null && bondTargetUuid == null && negativeVictimUuid == null) {
                clearHostLinkTentacles(serverLevel);
            }

            // Movement supports refresh only while a player is within 48 blocks.
            if (perfPlayerWithin48) {
                perfNoNearbyPlayerTicks = 0;
                if (supportCooldown-- <= 0) { supportCooldown = 3; updateMovementSupports(serverLevel); }
            } else {
                perfNoNearbyPlayerTicks++;
                if (perfNoNearbyPlayerTicks == 100) clearMovementSupports(serverLevel);
                supportCooldown = Math.max(supportCooldown, 10);
            }
            LivingEntity hostTarget = m_5448_();
            if (hostTarget != null && canHostTarget(hostTarget) && !m_20072_()) {
                Vec3 motion = m_20184_();
                if (motion.f_82480_ > 0.0D) m_20334_(motion.f_82479_, 0.0D, motion.f_82481_);
            }

            // World interaction happens only while idle and near a player. Far from players, the
            // cooldown is held at 40 or more, so there is a delay after a player returns.
            if (perfPlayerWithin48 && interactionCooldown-- <= 0 && m_5448_() == null) {
                interactionCooldown = 90 + m_217043_().m_188503_(130);
                tryWorldInteraction(serverLevel);
            } else if (!perfPlayerWithin48 && interactionCooldown < 40) {
                interactionCooldown = 40;
            }
        }
    }

    // Records whether any living, non-spectating player is within 48 and within 128 blocks.
    private void refreshPerformanceProximity(ServerLevel level) {
        boolean within48 = false;
        boolean within128 = false;
        double x = m_20185_();
        double y = m_20186_();
        double z = m_20189_();
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_() || player.m_5833_()) {
                continue;
            }
            double dx = player.m_20185_() - x;
            double dy = player.m_20186_() - y;
            double dz = player.m_20189_() - z;
            double d2 = dx * dx + dy * dy + dz * dz;
            // Squared distances avoid square roots. The loop stops at the first player within 48,
            // since both flags are then true; a player 60 blocks away sets only the 128 flag.
            if (d2 <= 128 * 128) {
                within128 = true;
                if (d2 <= 48 * 48) {
                    within48 = true;
                    break;
                }
            }
        }
        this.perfPlayerWithin48 = within48;
        this.perfPlayerWithin128 = within128;
    }

    /**
     * Flies toward the target's mid-height without gravity and with f_19794_ set, each step longer
     * than the last: 0.62 + 0.045 per tick, so tick 10 moves up to 1.07 blocks. Attaches after 14
     * ticks or within 0.55 blocks.
     */
    private void tickLivingFragmentTransfer(ServerLevel level) {
        Entity raw = this.fragmentTransferTargetUuid == null ? null : level.m_8791_(this.fragmentTransferTargetUuid);
        if (raw instanceof LivingEntity target && target.m_6084_()) {
            this.fragmentTransferTicks++;
            this.m_6842_(false);
            this.m_20242_(true);
            this.f_19794_ = true;
            this.m_6710_(null);
            this.m_21573_().m_26573_();
            Vec3 destination = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.52D, 0.0D);
            Vec3 delta = destination.m_82546_(this.m_20182_());
            double distance = delta.m_82553_();
            if (distance > 0.0001D) {
                double step = Math.min(distance, 0.62D + this.fragmentTransferTicks * 0.045D);
                Vec3 next = this.m_20182_().m_82549_(delta.m_82541_().m_82490_(step));
                this.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
            }
            if (this.fragmentTransferTicks % 2 == 0) {
                level.m_8767_(ParticleTypes.f_123789_, this.m_20185_(), this.m_20186_() + 0.22D, this.m_20189_(), 3, 0.12D, 0.12D, 0.12D, 0.01D);
            }
            if (this.fragmentTransferTicks >= 14 || distance <= 0.55D) {
                this.fragmentTransferTargetUuid = null;
                this.fragmentTransferTicks = 0;
                this.attachToHost(level, target);
            }
            return;
        }
        // Target lost: the fragment falls back to recovery mode for 60 seconds.
        this.fragmentTransferTargetUuid = null;
        this.fragmentTransferTicks = 0;
        this.fragmentRecoveryUntil = level.m_46467_() + 20L * 60L;
        this.f_19794_ = false;
        this.m_20242_(false);
        this.m_20256_(Vec3.f_82478_);
        ServerPlayer owner = this.separationOwnerUuid == null ? null : level.m_7654_().m_6846_().m_11259_(this.separationOwnerUuid);
        if (owner != null) {
            ModNetwork.sendGuiMessageRaw(owner, "The companion was lost during transfer. The injured fragment has 60 seconds to return.");
        }
    }

    /**
     * After the deadline, it reports the loss, marks the fragment lost and removes it. Before then
     * it follows a living owner in the same level within 50 blocks and is recovered once within
     * 2.6.
     */
    private void tickLooseFragmentRecovery(ServerLevel level) {
        long now = level.m_46467_();
        if (now >= this.fragmentRecoveryUntil) {
            ServerPlayer owner = this.separationOwnerUuid == null ? null : level.m_7654_().m_6846_().m_11259_(this.separationOwnerUuid);
            if (owner != null) {
                ModNetwork.sendGuiMessageRaw(owner, "The injured Living Fragment withered away.");
                SeparationAbility.markFragmentLost(owner, this.m_20148_());
            }
            this.m_146870_();
            return;
        }

        this.m_6710_(null);
        this.f_19794_ = false;
        this.m_20242_(false);
        if (this.f_19797_ % 8 == 0) {
            level.m_8767_(ParticleTypes.f_123789_, this.m_20185_(), this.m_20186_() + 0.25D, this.m_20189_(), 2, 0.12D, 0.10D, 0.12D, 0.003D);
        }
        ServerPlayer owner = this.separationOwnerUuid == null ? null : level.m_7654_().m_6846_().m_11259_(this.separationOwnerUuid);
        if (owner == null || owner.m_9236_() != level || !owner.m_6084_()) {
            this.m_21573_().m_26573_();
            return;
        }
        double d2 = this.m_20280_(owner);
        if (d2 <= 2.6D * 2.6D) {
            SeparationAbility.recoverLooseFragment(owner, this.m_20148_());
        } else if (d2 <= 50.0D * 50.0D) {
            this.m_21573_().m_5624_(owner, 0.85D);
        } else {
            this.m_21573_().m_26573_();
        }
    }

    /**
     * Returns true when it handled the tick. An unloaded origin freezes the mass, and a missing
     * containment block ends containment and lets the tick continue. Otherwise bond state is
     * cleared and the mass is kept, moved and displayed inside the cell.
     */
    private boolean tickGlassContainment(ServerLevel level) {
        if (this.glassContainmentOrigin == null) {
            return false;
        }
        if (!level.m_46805_(this.glassContainmentOrigin)) {
            this.m_6710_(null);
            this.m_21573_().m_26573_();
            this.m_20256_(Vec3.f_82478_);
            return true;
        }
        BlockState controllerState = level.m_8055_(this.glassContainmentOrigin);
        if (!controllerState.m_60713_(ExpansionContent.GLASS_CONTAINMENT_CENTER.get())) {
            this.setGlassContainmentOrigin(null);
            return false;
        }

        this.m_6710_(null);
        this.bondTargetUuid = null;
        this.f_19804_.m_135381_(DATA_BOND_TARGET, 0);
        this.bondProgress = 0;
        this.hostAttemptUuid = null;
        this.hostAttemptTicks = 0;
        this.hostAttemptDurationTicks = 0;
        this.forcedHostAttempt = false;
        if (this.isHosting()) {
            this.releaseHost(level, false);
        }

        // The margin is half the width plus 0.07, kept within 0.16 to 0.82. Width 0.6 gives 0.37,
        // so x runs from origin + 0.37 to origin + 1.63.
        double margin = Math.min(0.82D, Math.max(0.16D, this.m_20205_() * 0.5D + 0.07D));
        double minX = this.glassContainmentOrigin.m_123341_() + margin;
        double maxX = this.glassContainmentOrigin.m_123341_() + 2.0D - margin;
        double minZ = this.glassContainmentOrigin.m_123343_() + margin;
        double maxZ = this.glassContainmentOrigin.m_123343_() + 2.0D - margin;
        int hybridSlot = -1;
        if (level.m_7702_(this.glassContainmentOrigin) instanceof ExpansionContent.ExpansionBlockEntity chamber) {
            hybridSlot = chamber.hybridParentSlot(this.m_20148_());
        }
        if (hybridSlot >= 0) {
            // Hybrid parents are pinned at a fixed height in the chamber's centre.
            double y = this.glassContainmentOrigin.m_123342_() + (hybridSlot == 0 ? 0.22D : 1.38D);
            double x = this.glassContainmentOrigin.m_123341_() + 1.0D;
            double z = this.glassContainmentOrigin.m_123343_() + 1.0D;
            this.m_21573_().m_26573_();
            this.m_20256_(Vec3.f_82478_);
            if (this.m_20182_().m_82531_(x, y, z) > 0.0001D) {
                this.m_6034_(x, y, z);
            }
            return true;
        }

        // Other occupants hover 0.72 to 1.18 above the origin and wander at height 0.88; leaving
        // the box snaps them back and stops them.
        double floatY = this.glassContainmentOrigin.m_123342_() + 0.88D;
        double minY = this.glassContainmentOrigin.m_123342_() + 0.72D;
        double maxY = Math.max(minY, this.glassContainmentOrigin.m_123342_() + 1.18D);
        Vec3 current = this.m_20182_();
        double cx = Mth.m_14008_(current.f_82479_, minX, maxX);
        double cy = Mth.m_14008_(current.f_82480_, minY, Math.max(minY, maxY));
        double cz = Mth.m_14008_(current.f_82481_, minZ, maxZ);
        if (Math.abs(cx - current.f_82479_) > 0.001D
                || Math.abs(cy - current.f_82480_) > 0.001D
                || Math.abs(cz - current.f_82481_) > 0.001D) {
            this.m_6034_(cx, cy, cz);
            this.m_20256_(Vec3.f_82478_);
            this.m_21573_().m_26573_();
        }

        // A new wander point every 50 to 119 ticks.
        if (--this.glassContainmentWanderCooldown <= 0) {
            this.glassContainmentWanderCooldown = 50 + this.m_217043_().m_188503_(70);
            double tx = Mth.m_14139_(this.m_217043_().m_188500_(), minX, maxX);
            double tz = Mth.m_14139_(this.m_217043_().m_188500_(), minZ, maxZ);
            this.m_21573_().m_26519_(tx, floatY, tz, 0.55D);
        }
        // Tendril display every 28 to 75 ticks: one arm, or two 30 percent of the time. They aim
        // at the nearest player within 6 blocks of the cell, otherwise at a random wall.
        if (--this.glassContainmentTendrilCooldown <= 0) {
            this.glassContainmentTendrilCooldown = 28 + this.m_217043_().m_188503_(48);
            AABB noticeArea = new AABB(
                    this.glassContainmentOrigin.m_123341_(),
                    this.glassContainmentOrigin.m_123342_(),
                    this.glassContainmentOrigin.m_123343_(),
                    this.glassContainmentOrigin.m_123341_() + 2.0D,
                    this.glassContainmentOrigin.m_123342_() + 3.0D,
                    this.glassContainmentOrigin.m_123343_() + 2.0D)
                    .m_82400_(6.0D);
            Player observer = EntityQueryUtil.nearestTo(this, level.m_6443_(Player.class, noticeArea,
                    player -> player.m_6084_() && !player.m_5833_()));
            Vec3 focus = observer == null ? null : clampGlassContainmentPoint(observer.m_146892_());
            int count = 1 + (this.m_217043_().m_188501_() < 0.30F ? 1 : 0);
            for (int i = 0; i < count; i++) {
                Vec3 target = focus != null ? focus : this.randomGlassContainmentSurface();
                TendrilFxEntity arm = TendrilFxEntity.spawnArm(level, this, target,
                        28 + this.m_217043_().m_188503_(24), this.getVariant().parentStrain(), 3,
                        8 + this.m_217043_().m_188503_(6), 0.78F);
                arm.setVisualVariantOrdinal(this.getVariant().ordinal());
                arm.setArc(0.04F, this.m_217043_().m_188501_() * (float) (Math.PI * 2.0D));
            }
        }
        return true;
    }

    // Picks a random point on one of the six inner faces of the containment chamber.
    private Vec3 randomGlassContainmentSurface() {
        BlockPos o = this.glassContainmentOrigin;
        if (o == null) {
            return this.m_20182_();
        }
        double minX = o.m_123341_() + 0.07D;
        double maxX = o.m_123341_() + 1.93D;
        double minY = o.m_123342_() + 0.07D;
        double maxY = o.m_123342_() + 2.93D;
        double minZ = o.m_123343_() + 0.07D;
        double maxZ = o.m_123343_() + 1.93D;
        double x = Mth.m_14139_(this.m_217043_().m_188500_(), minX, maxX);
        double y = Mth.m_14139_(this.m_217043_().m_188500_(), minY, maxY);
        double z = Mth.m_14139_(this.m_217043_().m_188500_(), minZ, maxZ);
        // Takes a random point in the box, then snaps one chosen axis to a wall; the 0.07 inset
        // keeps it just inside the glass.
        return switch (this.m_217043_().m_188503_(6)) {
            case 0 -> new Vec3(minX, y, z);
            case 1 -> new Vec3(maxX, y, z);
            case 2 -> new Vec3(x, minY, z);
            case 3 -> new Vec3(x, maxY, z);
            case 4 -> new Vec3(x, y, minZ);
            default -> new Vec3(x, y, maxZ);
        };
    }

    /**
     * Finds the closest fire-hazard block in a 9 by 6 by 9 box, and any players within 6 blocks
     * holding a fire item, then panics for 45 ticks away from the nearest. Burning or m_20077_
     * also cause panic, even with no source.
     */
    private void tickUniversalFireFear(ServerLevel level) {
        Vec3 danger = null;
        double best = Double.MAX_VALUE;
        BlockPos center = this.m_20183_();
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-4, -2, -4), center.m_7918_(4, 3, 4))) {
            if (!SymbioteFearEvents.isFireHazard(level.m_8055_(pos))) {
                continue;
            }
            double d = center.m_123331_(pos);
            if (d < best) {
                best = d;
                danger = Vec3.m_82512_(pos);
            }
        }
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_()) {
                continue;
            }
            double d = this.m_20280_(player);
            if (d <= 36.0D && (SymbioteFearEvents.isFireRelatedItem(player.m_21205_()) || SymbioteFearEvents.isFireRelatedItem(player.m_21206_())) && d < best) {
                best = d;
                danger = player.m_20182_();
            }
        }
        if (this.m_6060_() || this.m_20077_() || danger != null) {
            this.panicAwayFrom(danger, 45);
        }
    }

    /**
     * Returns false when not absorbing, or when the owner is gone, in another level, dead or
     * ineligible, so the rest of the tick runs. Moving farther than 1.5 blocks resets the saved
     * counter; at 18 ticks the owner's store decides whether the mass is removed.
     */
    private boolean tickVaelServantAbsorption(ServerLevel level) {
        if (!this.isVaelServantAbsorbing()) {
            return false;
        }
        UUID ownerId = this.getPersistentData().m_128342_("SU_VaelServantAbsorbOwner");
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);
        if (owner == null || owner.m_284548_() != level || !owner.m_6084_() || !VaelthornServants.isEligible(owner)) {
            this.clearVaelServantAbsorption();
            this.m_21573_().m_26573_();
            return false;
        }

        this.m_6710_(null);
        this.m_21563_().m_24960_(owner, 45.0F, 45.0F);
        double d2 = this.m_20280_(owner);
        if (d2 > 1.5D * 1.5D) {
            this.getPersistentData().m_128405_("SU_VaelServantAbsorbTicks", 0);
            this.m_21573_().m_5624_(owner, 1.38D);
            return true;
        }
        this.m_21573_().m_26573_();
        int ticks = this.getPersistentData().m_128451_("SU_VaelServantAbsorbTicks");
        // The tendril and the sound play once, at the start of each close-range run.
        if (ticks == 0) {
            TendrilFxEntity arm = TendrilFxEntity.spawnGrab(level, this, owner, 22, this.getVariant().parentStrain());
            arm.setVisualVariantOrdinal(this.getVariant().ordinal());
            arm.setGirth(1.1F);
            level.m_5594_(null, this.m_20183_(), SoundEvents.f_11871_, SoundSource.NEUTRAL,
                    0.75F, 0.60F);
        }
        ticks++;
        this.getPersistentData().m_128405_("SU_VaelServantAbsorbTicks", ticks);
        Vec3 pull = owner.m_20182_().m_82520_(0.0D, 0.80D, 0.0D).m_82546_(this.m_20182_());
        if (pull.m_82556_() > 0.01D) {
            this.m_20256_(pull.m_82541_().m_82490_(0.18D));
            this.f_19864_ = true;
        }
        if (ticks >= 18) {
            boolean stored = VaelthornServants.completeAbsorption(owner, this);
            this.clearVaelServantAbsorption();
            if (stored) {
                this.m_146870_();
            }
        }
        return true;
    }

    /**
     * With an absent owner the servant idles; with an ineligible owner it is freed. It defends
     * against targets within 28 blocks, teleports near the owner beyond 32, paths every 5 ticks
     * beyond 6 and stops within 3.
     */
    private void tickVaelServant(ServerLevel level) {
        UUID ownerId = this.getPersistentData().m_128342_("SU_VaelServantOwner");
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);
        if (owner == null || owner.m_284548_() != level || !owner.m_6084_()) {
            this.m_21573_().m_26573_();
            this.m_6710_(null);
            return;
        }
        if (!VaelthornServants.isEligible(owner)) {
            this.getPersistentData().m_128473_("SU_VaelServantOwner");
            this.m_6710_(null);
            this.m_21573_().m_26573_();
            return;
        }
        // Defend the owner: its attacker, then its last target, then the nearest hostile around it.
        LivingEntity defend = owner.m_21188_();
        if (defend == null || !defend.m_6084_() || defend == this || defend == owner) {
            defend = owner.m_21214_();
        }
        if (defend == null || !defend.m_6084_() || defend == this || defend == owner || defend.m_7307_(owner)) {
            defend = EntityQueryUtil.nearestTo(owner, level.m_6443_(LivingEntity.class, owner.m_20191_().m_82400_(14.0D),
                    entity -> entity instanceof Enemy && entity.m_6084_()
                            && entity != owner && entity != this && !entity.m_7307_(owner)));
        }
        if (defend != null && this.m_20280_(defend) <= 28.0D * 28.0D) {
            this.m_6710_(defend);
        } else if (this.m_5448_() != null) {
            this.m_6710_(null);
        }
        double d2 = this.m_20280_(owner);
        if (d2 > 32.0D * 32.0D) {
            this.m_7678_(owner.m_20185_() + (this.f_19796_.m_188500_() - 0.5D) * 3.0D, owner.m_20186_() + 0.2D,
                    owner.m_20189_() + (this.f_19796_.m_188500_() - 0.5D) * 3.0D, this.m_146908_(), this.m_146909_());
            this.m_21573_().m_26573_();
        } else if (this.m_5448_() == null && d2 > 6.0D * 6.0D && this.f_19797_ % 5 == 0) {
            this.m_21573_().m_5624_(owner, 1.25D);
        } else if (this.m_5448_() == null && d2 < 3.0D * 3.0D) {
            this.m_21573_().m_26573_();
        }
    }

    /**
     * Defends against the owner's attacker or last target within 24 blocks. Teleports near the
     * owner beyond 30, paths every 5 ticks beyond 7, and stops within 3 when idle.
     */
    private void tickAllBlackFollower(ServerLevel level) {
        if (this.allBlackOwnerUuid == null) {
            return;
        }
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(this.allBlackOwnerUuid);
        if (owner == null || owner.m_9236_() != level) {
            this.m_21573_().m_26573_();
            this.m_6710_(null);
            return;
        }
        LivingEntity defend = owner.m_21188_();
        if (defend == null || !defend.m_6084_()) {
            defend = owner.m_21214_();
        }
        if (defend != null && defend.m_6084_() && defend != this && this.m_20280_(defend) < 24.0D * 24.0D) {
            this.m_6710_(defend);
        } else if (this.m_5448_() != null) {
            this.m_6710_(null);
        }
        double d2 = this.m_20280_(owner);
        if (d2 > 30.0D * 30.0D) {
            this.m_7678_(owner.m_20185_() + (this.f_19796_.m_188500_() - 0.5D) * 3.0D, owner.m_20186_() + 0.2D, owner.m_20189_() + (this.f_19796_.m_188500_() - 0.5D) * 3.0D, this.m_146908_(), this.m_146909_());
            this.m_21573_().m_26573_();
        } else if (d2 > 7.0D * 7.0D && this.f_19797_ % 5 == 0) {
            this.m_21573_().m_5624_(owner, 1.25D);
        } else if (d2 < 3.0D * 3.0D && this.m_5448_() == null) {
            this.m_21573_().m_26573_();
        }
    }


    private static final int HIGH_COMPATIBILITY_MIN_PERCENT = 81;
    private static final double HIGH_COMPATIBILITY_SEARCH_RANGE = 24.0D;
    private static final double HIGH_COMPATIBILITY_PURSUIT_RANGE = 30.0D;
    /**
     * 12 and 60 minutes in ticks, at 20 ticks per second.
     */
    private static final int RIVAL_MEMORY_NORMAL_TICKS = 20 * 60 * 12;
    private static final int RIVAL_MEMORY_PERFECT_TICKS = 20 * 60 * 60;
    private static final int RIVAL_SEARCH_INTERVAL_TICKS = 20;
    private static final int NANO_SUIT_AGGRO_TICKS = 200;

    /**
     * Returns true when it controls movement this tick. It checks the held rival, who is forgotten
     * when memory expires or they stop qualifying, and otherwise scans for a new one. It then
     * approaches and orbits, sends notices, and after the observe time escalates to a bond contest
     * or a negative exorcism.
     */
    private boolean tickRivalBondSeeking(ServerLevel serverLevel) {
        if (serverLevel == null
                || !ApexConfig.RIVAL_BOND_SEEKING_ENABLED.get()
                || isGlassContained()
                || isRemovalWeakened()
                || allBlackFollower
                || formerPlayerDrop
                || isHosting()
                || isAbsorbing()
                || hostAttemptUuid != null
                || sonicDisruptionTicks > 0
                || negativeVictimUuid != null
                || negativeHealingPlayerUuid != null
                || bondContestLocked
                || genericConsumeVictimUuid != null) {
            return false;
        }
        LivingEntity aggro = m_5448_();
        if (aggro != null && aggro.m_6084_()) {
            return false;
        }
        long now = serverLevel.m_46467_();
        // Config values are clamped: seek range 8 to 128, compatibility 1 to 100, advantage 0 to
        // 100.
        double seekRange = Mth.m_14008_(ApexConfig.RIVAL_SEEK_RANGE.get(), 8.0D, 128.0D);
        int minCompatibility = Mth.m_14045_(ApexConfig.RIVAL_MIN_COMPATIBILITY.get(), 1, 100);
        int minAdvantage = Mth.m_14045_(ApexConfig.RIVAL_MIN_ADVANTAGE.get(), 0, 100);
        int perfectThreshold = Mth.m_14045_(ApexConfig.RIVAL_PERFECT_HOST_THRESHOLD.get(), 1, 100);
        UUID seeker = getSymbioteIdentity();

        ServerPlayer target = rivalPlayerUuid == null ? null : serverLevel.m_7654_().m_6846_().m_11259_(rivalPlayerUuid);
        SymbioteProfile targetProfile = null;
        if (target != null) {
            if (target.m_284548_() != serverLevel || !target.m_6084_() || target.m_5833_()) {
                if (now > rivalMemoryUntil) {
                    clearRivalInterest(false);
                }
                return false;
            } else {
                targetProfile = SymbioteTracker.get(serverLevel).getOrLoad(target);
                if (!qualifiesAsRivalHost(target, targetProfile, seeker, minCompatibility, minAdvantage)) {
                    clearRivalInterest(false);
                    target = null;
                    targetProfile = null;
                } else {
                    // The held rival is kept up to 1.35 times its detection range; for example, a
                    // range of 20 keeps them within 27 blocks.
                    double memoryDistance = rivalDetectionRange(targetProfile, rivalCompatibility, seekRange, perfectThreshold) * 1.35D;
                    if (m_20280_(target) > memoryDistance * memoryDistance) {
                        if (now > rivalMemoryUntil) {
                            clearRivalInterest(false);
                        }
                        return false;
                    }
                }
            }
        }

        if (target == null) {
            // New scans wait for the setback and for the scan countdown, which adds the entity id
            // mod 13.
            if (now < rivalSetbackUntil || rivalScanCooldown-- > 0) {
                return false;
            }
            rivalScanCooldown = RIVAL_SEARCH_INTERVAL_TICKS + Math.floorMod(m_19879_(), 13);
            ServerPlayer best = null;
            SymbioteProfile bestProfile = null;
            int bestCompat = -1;
            int bestAdvantage = -1;
            double bestDistance = Double.MAX_VALUE;
            for (ServerPlayer candidate : serverLevel.m_6907_()) {
                if (!candidate.m_6084_()
                        || candidate.m_5833_()
                        || refusesHost(candidate.m_20148_())) {
                    continue;
                }
                SymbioteProfile profile = SymbioteTracker.get(serverLevel).getOrLoad(candidate);
                if (!profile.stage.isBonded() || profile.symbioteId == null || profile.symbioteId.equals(seeker)) {
                    continue;
                }
                if (!qualifiesAsRivalHost(candidate, profile, seeker, minCompatibility, minAdvantage)) {
                    continue;
                }
                // AGENT always counts as a perfect 100.
                int compatibility = getVariant() == SymbioteVariant.AGENT
                        ? 100
                        : SymbioteCompatibility.getOrRoll(candidate, seeker);
                double detection = rivalDetectionRange(profile, compatibility, seekRange, perfectThreshold);
                double distance = m_20280_(candidate);
                if (distance > detection * detection) {
                    continue;
                }
                // Ranking is by larger advantage, then higher compatibility, then closer distance.
                // A seeker at 95 against an incumbent at 70 has advantage 25.
                int advantage = compatibility - Mth.m_14045_(profile.compatibility, 0, 100);
                if (advantage > bestAdvantage
                        || (advantage == bestAdvantage && compatibility > bestCompat)
                        || (advantage == bestAdvantage && compatibility == bestCompat && distance < bestDistance)) {
                    best = candidate;
                    bestProfile = profile;
                    bestCompat = compatibility;
                    bestAdvantage = advantage;
                    bestDistance = distance;
                }
            }
            if (best == null) {
                return false;
            }
            target = best;
            targetProfile = bestProfile;
            rivalPlayerUuid = best.m_20148_();
            rivalCompatibility = bestCompat;
            SymbioteVariant incumbent = SymbioteVariant.byId(bestProfile.variantId);
            rivalResidentVariantId = incumbent == null ? bestProfile.variantId : incumbent.id();
            rivalObserveTicks = 0;
            // Perfect matches are remembered for 60 minutes, others for 12; memory is only ever
            // extended here.
            long memory = bestCompat >= perfectThreshold ? RIVAL_MEMORY_PERFECT_TICKS : RIVAL_MEMORY_NORMAL_TICKS;
            rivalMemoryUntil = Math.max(rivalMemoryUntil, now + memory);
            if (bestCompat >= perfectThreshold) {
                m_21530_();
            }
            sendRivalNotice(best, bestProfile, bestCompat, now, true);
        }

        if (target == null || targetProfile == null) {
            return false;
        }
        if (!targetProfile.stage.isBonded()) {
            clearRivalInterest(false);
            return false;
        }

        int compatibility = getVariant() == SymbioteVariant.AGENT
                ? 100
                : SymbioteCompatibility.getOrRoll(target, seeker);
        rivalCompatibility = compatibility;
        rivalObserveTicks++;
        m_21563_().m_24960_(target, 45.0F, 45.0F);

        // Guardians other than AGENT defend the rival player from a non-player attacker within 12
        // blocks, giving up rival control for this tick.
        if (getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN
                && getVariant() != SymbioteVariant.AGENT) {
            LivingEntity assailant = target.m_21188_();
            if (assailant != null
                    && assailant.m_6084_()
                    && assailant != this
                    && m_20280_(assailant) <= 12.0D * 12.0D
                    && !(assailant instanceof Player)
                    && isValidPhenotypeTarget(assailant, false)) {
                m_6710_(assailant);
                return false;
            }
        }

        double observeRange = 8.0D;
        double distanceSqr = m_20280_(target);
        // Beyond 8 blocks it follows at a phenotype-dependent speed and sends one inspection
        // tendril every 70 ticks.
        if (distanceSqr > observeRange * observeRange) {
            double speed = switch (getVariant().mobPhenotype()) {
                case PREDATOR, ANOMALIES -> 1.30D;
                case ROYAL -> 1.20D;
                case NEGATIVE -> 1.25D;
                case GUARDIAN -> 1.10D;
            };
            m_21573_().m_5624_(target, speed);
            if (f_19797_ % 70 == 0) {
                spawnRivalInspectionTendrils(serverLevel, target, 1);
            }
            return true;
        }

        // Circle the observed player at a phenotype-dependent radius.
        double angle = (f_19797_ * 0.035D + (m_19879_() & 7)) % (Math.PI * 2.0D);
        // The angle grows by 0.035 radians per tick, offset by the low three bits of the id, so
        // one orbit takes about 180 ticks.
        double orbitRange = getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR ? 5.0D : 6.0D;
        double tx = target.m_20185_() + Math.cos(angle) * orbitRange;
        double tz = target.m_20189_() + Math.sin(angle) * orbitRange;
        // Repaths when closer than 3 blocks, or every 16 ticks.
        if (distanceSqr < 9.0D || f_19797_ % 16 == 0) {
            m_21573_().m_26519_(tx, target.m_20186_(), tz, 0.95D);
        }
        if (f_19797_ % 55 == 0) {
            spawnRivalInspectionTendrils(serverLevel, target, compatibility >= perfectThreshold ? 2 : 1);
        }
        if (f_19797_ % 100 == 0) {
            sendRivalNotice(target, targetProfile, compatibility, now, false);
        }

        // Escalation waits for the observe time (20 to 2400 ticks), the end of the setback and the
        // challenge switch.
        int observeTicks = Mth.m_14045_(ApexConfig.RIVAL_OBSERVE_TICKS.get(), 20, 2400);
        if (rivalObserveTicks < observeTicks
                || now < rivalSetbackUntil
                || !ApexConfig.RIVAL_BOND_CHALLENGES_ENABLED.get()) {
            return true;
        }
        if (!shouldEscalateRivalChallenge(targetProfile, compatibility, minAdvantage)) {
            return true;
        }
        // A negative seeker facing a non-negative host cannot contest the bond directly.
        if (getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE
                && SymbioteVariant.forPlayer(target).mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE) {
            if (SymbioteVariant.forPlayer(target) == SymbioteVariant.VAELTHORN) {
                fleeFromVaelPlayer(target);
                rivalObserveTicks = 0;
                return true;
            }
            if (m_20280_(target) <= 5.5D * 5.5D
                    && SymbioteBondContest.beginNegativeExorcism(target, this)) {
                rivalObserveTicks = 0;
                return true;
            }
            return true;
        }

        // Contest started; observation restarts either way.
        SymbioteBondContest.interact(target, this);
        rivalObserveTicks = 0;
        return true;
    }

    /**
     * All Black hosts only interest negative seekers. For example, with a minimum advantage of 10,
     * a seeker at 82 against an incumbent at 75 fails with 7.
     */
    private boolean qualifiesAsRivalHost(ServerPlayer player, SymbioteProfile profile, UUID seeker,
            int minCompatibility, int minAdvantage) {
        if (player == null || profile == null || !profile.stage.isBonded() || profile.symbioteId == null) {
            return false;
        }
        if (SymbioteVariant.forPlayer(player) == SymbioteVariant.ALL_BLACK
                && getVariant().mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE) {
            return false;
        }
        int compatibility = getVariant() == SymbioteVariant.AGENT
                ? 100
                : SymbioteCompatibility.getOrRoll(player, seeker);
        if (compatibility < minCompatibility) {
            return false;
        }
        int existing = Mth.m_14045_(profile.compatibility, 0, 100);
        return compatibility - existing >= minAdvantage;
    }

    /**
     * Perfect matches, VHARAXIS and royal phenotypes use the full range. Otherwise a strong bond
     * hides the player: bond 90 or more keeps 30 percent, 70 or more keeps 55, 30 or more keeps
     * 85, never below 8 blocks. For example, base 48 at bond 75 gives 26.4.
     */
    private double rivalDetectionRange(SymbioteProfile profile, int seekerCompatibility, double baseRange,
            int perfectThreshold) {
        if (profile == null) {
            return baseRange;
        }
        boolean perfect = seekerCompatibility >= perfectThreshold
                || getVariant() == SymbioteVariant.VHARAXIS
                || getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.ROYAL;
        if (perfect) {
            return baseRange;
        }
        int bond = BondScale.toPercent(profile.bond);
        double reduction = bond >= 90 ? 0.30D : bond >= 70 ? 0.55D : bond >= 30 ? 0.85D : 1.0D;
        return Math.max(8.0D, baseRange * reduction);
    }

    /**
     * Incumbent strength is compatibility + 25 percent of bond + 10 percent of trust. Seeker
     * strength is compatibility + a phenotype bonus, with 10 more for VHARAXIS. Competitive means
     * seeker + 5 reaches the incumbent: compatibility 70, bond 80 and trust 50 give 95, and a
     * predator seeker at 88 gives 95.
     */
    private boolean shouldEscalateRivalChallenge(SymbioteProfile targetProfile, int seekerCompatibility, int minAdvantage) {
        if (targetProfile == null || getVariant() == SymbioteVariant.AGENT) {
            return false;
        }
        int bond = BondScale.toPercent(targetProfile.bond);
        int advantage = seekerCompatibility - Mth.m_14045_(targetProfile.compatibility, 0, 100);
        int incumbentStrength = Mth.m_14045_(targetProfile.compatibility, 0, 100)
                + Math.round(bond * 0.25F)
                + Math.round(targetProfile.trust * 0.1F);
        int seekerStrength = seekerCompatibility + switch (getVariant().mobPhenotype()) {
            case PREDATOR -> 7;
            case ANOMALIES -> 5;
            case ROYAL -> 9;
            case NEGATIVE -> 8;
            case GUARDIAN -> 2;
        };
        if (getVariant() == SymbioteVariant.VHARAXIS) {
            seekerStrength += 10;
        }
        boolean competitive = seekerStrength + 5 >= incumbentStrength;

        // HYBRID and VOIDBORN need at least 15 advantage, plus either competitiveness or a bond
        // under 70.
        if (getVariant() == SymbioteVariant.HYBRID || getVariant() == SymbioteVariant.VOIDBORN) {
            return advantage >= Math.max(15, minAdvantage) && (competitive || bond < 70);
        }
        return switch (getVariant().mobPhenotype()) {
            case PREDATOR -> advantage >= minAdvantage && (competitive || advantage >= 25 || bond < 45);
            // When not competitive, anomalies may still escalate by chance, one roll in four.
            case ANOMALIES -> advantage >= minAdvantage && (competitive || m_217043_().m_188503_(4) == 0);
            case ROYAL -> advantage >= minAdvantage && (competitive || advantage >= 20 || bond < 65);
            case NEGATIVE -> advantage >= minAdvantage;
            case GUARDIAN -> advantage >= Math.max(25, minAdvantage) && bond < 60 && competitive;
        };
    }

    /**
     * The count is clamped to 1 or 2 and spread evenly; two tendrils sit at one third and two
     * thirds of a turn.
     */
    private void spawnRivalInspectionTendrils(ServerLevel serverLevel, ServerPlayer target, int tendrilCount) {
        if (serverLevel == null || target == null) {
            return;
        }
        int count = Mth.m_14045_(tendrilCount, 1, 2);
        for (int i = 0; i < count; i++) {
            TendrilFxEntity fx = TendrilFxEntity.spawnGrab(serverLevel, this, target, 28 + i * 3, getVariant().parentStrain());
            fx.setVisualVariantOrdinal(getVariant().ordinal());
            fx.setReachTicksOverride(8);
            fx.setGirth((float) Math.max(0.28D, getVariant().walkingLegGirth() * 0.42D));
            fx.setArc(0.18F + i * 0.05F, (float) (Math.PI * 2.0D * (i + 1) / (count + 1.0D)));
        }
    }

    /**
     * First notices always send; repeat notices need 500 ticks since the last one.
     */
    private void sendRivalNotice(ServerPlayer target, SymbioteProfile targetProfile, int seekerCompatibility,
            long now, boolean firstNotice) {
        if (target == null || targetProfile == null) {
            return;
        }
        if (!firstNotice && now - rivalLastNoticeTick < 500L) {
            return;
        }
        rivalLastNoticeTick = now;
        SymbioteVariant resident = SymbioteVariant.byId(targetProfile.variantId);
        String residentName = resident == null ? "your symbiote" : resident.displayName();
        String seekerName = getVariant().displayName();
        int delta = seekerCompatibility - Mth.m_14045_(targetProfile.compatibility, 0, 100);
        String message;
        if (firstNotice) {
            message = seekerName + " senses an unusually strong match with you (" + seekerCompatibility + "%, +" + delta + "% over " + residentName + ").";
        } else if (getVariant() == SymbioteVariant.AGENT) {
            message = "Agent remains nearby, calmly observing your existing bond.";
        } else {
            message = switch (getVariant().mobPhenotype()) {
                case PREDATOR -> seekerName + " circles you. " + residentName + " recognizes the rival.";
                case ANOMALIES -> seekerName + " is still following you. Its intentions are difficult to read.";
                case ROYAL -> seekerName + " watches your bond as though it expects " + residentName + " to yield.";
                case NEGATIVE -> seekerName + " studies the symbiote already inside you.";
                case GUARDIAN -> seekerName + " stays close, watching " + residentName + " but avoiding a fight.";
            };
        }
        ModNetwork.sendGuiMessageRaw(target, message);
    }

    /**
     * Every caller passes false, which also drops memory, so the next encounter starts fresh.
     */
    private void clearRivalInterest(boolean keepMemory) {
        rivalPlayerUuid = null;
        rivalResidentVariantId = "";
        rivalCompatibility = 0;
        rivalObserveTicks = 0;
        if (!keepMemory) {
            rivalMemoryUntil = 0L;
        }
    }

    public boolean isRivalSeekerFor(ServerPlayer player) {
        return player != null && rivalPlayerUuid != null && rivalPlayerUuid.equals(player.m_20148_());
    }

    /**
     * Applies a two-minute setback, extends memory according to the match level, and launches the
     * mass away at 0.72 with 0.16 lift.
     */
    public void onRivalChallengeLost(ServerPlayer player) {
        if (player == null || !isRivalSeekerFor(player)) {
            return;
        }
        long now = player.m_284548_().m_46467_();
        int perfectThreshold = Mth.m_14045_(ApexConfig.RIVAL_PERFECT_HOST_THRESHOLD.get(), 1, 100);
        rivalSetbackUntil = now + 20L * 60L * 2L;
        rivalMemoryUntil = Math.max(rivalMemoryUntil, now + (rivalCompatibility >= perfectThreshold
                ? RIVAL_MEMORY_PERFECT_TICKS
                : RIVAL_MEMORY_NORMAL_TICKS));
        rivalObserveTicks = 0;
        m_21573_().m_26573_();
        m_6710_(null);
        Vec3 awayVec = m_20182_().m_82546_(player.m_20182_());
        if (awayVec.m_82556_() < 0.01D) awayVec = new Vec3(1.0D, 0.0D, 0.0D);
        m_20256_(awayVec.m_82541_().m_82490_(0.72D).m_82520_(0.0D, 0.16D, 0.0D));
        f_19864_ = true;
    }

    /**
     * Chases an unbonded player without an addon symbiote whose compatibility is at least 81,
     * found within 24 blocks and kept up to 30, and starts a bond on contact. Former drops never
     * use this path.
     */
    private boolean tickHighCompatibilityPlayerAttraction(ServerLevel serverLevel) {
        if (serverLevel == null
                || isGlassContained()
                || isRemovalWeakened()
                || allBlackFollower
                || isHosting()
                || isAbsorbing()
                || hostAttemptUuid != null
                || bondContestLocked
                || sonicDisruptionTicks > 0
                || negativeVictimUuid != null
                || negativeHealingPlayerUuid != null
                || genericConsumeVictimUuid != null) {
            highCompatibilityPlayerUuid = null;
            return false;
        }
        if (formerPlayerDrop && formerHostPlayerUuid != null) {
            highCompatibilityPlayerUuid = null;
            return false;
        }
        UUID symbioteId = getSymbioteIdentity();
        ServerPlayer target = highCompatibilityPlayerUuid == null
                ? null
                : serverLevel.m_7654_().m_6846_().m_11259_(highCompatibilityPlayerUuid);
        if (target != null) {
            SymbioteProfile targetProfile = SymbioteTracker.get(serverLevel).peek(target.m_20148_());
            if (!target.m_6084_()
                    || target.m_5833_()
                    || target.m_284548_() != serverLevel
                    || (targetProfile != null && targetProfile.stage.isBonded())
                    || AddonSymbioteUtil.hasAddonSymbiote(target)
                    || refusesHost(target.m_20148_())
                    || m_20280_(target) > HIGH_COMPATIBILITY_PURSUIT_RANGE * HIGH_COMPATIBILITY_PURSUIT_RANGE) {
                highCompatibilityPlayerUuid = null;
                target = null;
            }
        }
        if (target == null) {
            if (highCompatibilityScanCooldown-- > 0) return false;
            highCompatibilityScanCooldown = 16 + Math.floorMod(m_19879_(), 9);
            // Starts just below 81 so only qualifying compatibilities can win; ties go to the
            // nearer player.
            int bestCompatibility = HIGH_COMPATIBILITY_MIN_PERCENT - 1;
            double bestDistance = Double.MAX_VALUE;
            double rangeSqr = HIGH_COMPATIBILITY_SEARCH_RANGE * HIGH_COMPATIBILITY_SEARCH_RANGE;
            for (ServerPlayer candidate : serverLevel.m_6907_()) {
                if (!candidate.m_6084_() || candidate.m_5833_() || refusesHost(candidate.m_20148_())) continue;
                double distance = m_20280_(candidate);
                if (distance > rangeSqr) continue;
                SymbioteProfile targetProfile = SymbioteTracker.get(serverLevel).peek(candidate.m_20148_());
                if ((targetProfile != null && targetProfile.stage.isBonded())
                        || AddonSymbioteUtil.hasAddonSymbiote(candidate)) {
                    continue;
                }
                int compatibility = getVariant() == SymbioteVariant.AGENT
                        ? 100
                        : SymbioteCompatibility.getOrRoll(candidate, symbioteId);
                if (compatibility < HIGH_COMPATIBILITY_MIN_PERCENT) continue;
                if (compatibility > bestCompatibility
                        || (compatibility == bestCompatibility && distance < bestDistance)) {
                    target = candidate;
                    bestCompatibility = compatibility;
                    bestDistance = distance;
                }
            }
            if (target == null) return false;
            highCompatibilityPlayerUuid = target.m_20148_();
        }
        double distanceToTarget = m_20280_(target);
        m_6710_(null);
        m_21563_().m_24960_(target, 45.0F, 45.0F);
        // Contact range is half the summed widths plus 0.55, at least 1.35. Two widths of 0.6 give
        // 1.15, so 1.35 is used.
        double contactDistance = Math.max(1.35D, (m_20205_() + target.m_20205_()) * 0.5D + 0.55D);
        if (distanceToTarget > contactDistance * contactDistance) {
            m_21573_().m_5624_(target, 1.42D);
            return true;
        }
        m_21573_().m_26573_();
        highCompatibilityPlayerUuid = null;
        startPlayerBond(target);
        return true;
    }

    /**
     * Cancels absorption and starts a 200-tick hostile chase of the player wearing the hunter
     * chestplate.
     */
    private void rejectNanoSuitHost(ServerPlayer target) {
        cancelAbsorption();
        highCompatibilityPlayerUuid = null;
        nanoSuitRejectedPlayerUuid = target.m_20148_();
        nanoSuitAggroTicks = NANO_SUIT_AGGRO_TICKS;
        nanoSuitAggroAttackCooldown = 0;
        m_6710_(target);
        m_21573_().m_5624_(target, 1.35D);
        target.m_5661_(Component.m_237113_("The symbiote rejects the Nano Suit and turns hostile."), true);
    }

    /**
     * Counts down the chase and strikes every 18 ticks within half the summed widths plus 0.85 (at
     * least 1.65). It ends early if the player leaves, dies or gets beyond 24 blocks.
     */
    private boolean tickNanoSuitRejectionAggro(ServerLevel sl) {
        if (nanoSuitAggroTicks <= 0 || nanoSuitRejectedPlayerUuid == null) {
            nanoSuitAggroTicks = 0;
            nanoSuitRejectedPlayerUuid = null;
            return false;
        }
        nanoSuitAggroTicks--;
        if (nanoSuitAggroAttackCooldown > 0) {
            nanoSuitAggroAttackCooldown--;
        }
        ServerPlayer target = sl.m_7654_().m_6846_().m_11259_(nanoSuitRejectedPlayerUuid);
        if (target == null || !target.m_6084_() || target.m_284548_() != sl
                || m_20280_(target) > 24.0D * 24.0D) {
            nanoSuitAggroTicks = 0;
            nanoSuitRejectedPlayerUuid = null;
            m_6710_(null);
            return false;
        }

        m_6710_(target);
        m_21563_().m_24960_(target, 50.0F, 50.0F);
        double attackRange = Math.max(1.65D, (m_20205_() + target.m_20205_()) * 0.5D + 0.85D);
        if (m_20280_(target) > attackRange * attackRange) {
            m_21573_().m_5624_(target, 1.35D);
        } else {
            m_21573_().m_26573_();
            if (nanoSuitAggroAttackCooldown <= 0) {
                nanoSuitAggroAttackCooldown = 18;
                m_7327_(target);
            }
        }
        return true;
    }

    /**
     * Resolves the player by UUID, then by synced id; a hunter chestplate triggers rejection. It
     * follows while farther than followRange, otherwise holds still and counts bondProgress. At
     * bondTicks it applies the variant, checks that the tracker took it, and removes itself.
     */
    private void tickAbsorption(ServerLevel sl) {
        ServerPlayer target = null;
        if (bondTargetUuid != null) {
            target = sl.m_7654_().m_6846_().m_11259_(bondTargetUuid);
        }
        if (target == null) {
            Entity e = sl.m_6815_(m_20088_().m_135370_(DATA_BOND_TARGET));
            if (e instanceof ServerPlayer sp) {
                target = sp;
            }
        }
        if (target == null || !target.m_6084_()) {
            cancelAbsorption();
            return;
        }
        if (SymbioteHunterContent.hasHunterChestplate(target)) {
            rejectNanoSuitHost(target);
            return;
        }

        m_20242_(false);
        f_19794_ = false;
        m_21563_().m_24960_(target, 45.0F, 45.0F);
        maintainHostLinkTentacles(sl, target);

        double dx = m_20185_() - target.m_20185_();
        double dz = m_20189_() - target.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Two widths of 0.6 give 0.9, so the 1.05 floor applies.
        double absorbRange = Math.max(1.05D, (m_20205_() + target.m_20205_()) * 0.5D + 0.30D);
        // Follow range is max(absorbRange, min(10, max(standoff, reach))); standoff 2.5 and reach
        // 4 give 4.
        double followRange = Math.max(absorbRange, Math.min(10.0D, Math.max(hostStandoff(), tentacleReach())));
        if (horizontal > followRange) {
            m_21573_().m_5624_(target, 1.2D);
            if (supportCooldown-- <= 0) {
                supportCooldown = 3;
                updateMovementSupports(sl);
            }
            return;
        }

        m_21573_().m_26573_();
        Vec3 v = m_20184_();
        // Horizontal motion is zeroed and upward motion clipped. This is repeated after the leg
        // update, because updateMovementSupports can add a forward push.
        m_20334_(0.0D, Math.min(0.0D, v.f_82480_), 0.0D);
        if (supportCooldown-- <= 0) {
            supportCooldown = 3;
            updateMovementSupports(sl);
            Vec3 grounded = m_20184_();
            m_20334_(0.0D, Math.min(0.0D, grounded.f_82480_), 0.0D);
        }
        f_19789_ = 0.0F;
        f_19864_ = true;

        bondProgress++;
        if (bondProgress < bondTicks()) {
            return;
        }

        boolean formerHostRecovery = formerPlayerDrop
                && formerHostPlayerUuid != null
                && formerHostPlayerUuid.equals(target.m_20148_());
        // VEYL rejects 45 percent of non-recovery bonds with 6 damage and knockback. Vertical
        // speed is kept no higher than before, so the knockback cannot lift the player.
        if (getVariant() == SymbioteVariant.VEYL && !formerHostRecovery && m_217043_().m_188500_() < 0.45D) {
            target.m_5661_(Component.m_237113_("Veyl rejects you as an unworthy host."), true);
            double rejectFallVelocityY = target.m_20184_().f_82480_;
            target.m_6469_(sl.m_269111_().m_269333_(this), 6.0F);
            target.m_147240_(0.85D, m_20185_() - target.m_20185_(), m_20189_() - target.m_20189_());
            Vec3 rejectMotion = target.m_20184_();
            target.m_20334_(rejectMotion.f_82479_, Math.min(rejectMotion.f_82480_, rejectFallVelocityY), rejectMotion.f_82481_);
            target.f_19864_ = true;
            cancelAbsorption();
            hostDecisionCooldown = 200;
            return;
        }

        SymbioteVariant bondedVariant = getVariant();
        clearAllOwnedTendrils(sl);
        bondedVariant.applyTo(target, getSymbioteIdentity());
        SymbioteProfile bonded = SymbioteTracker.get(sl).getOrLoad(target);
        // The tracker is re-read after applying; if the profile did not take the variant, the mass
        // stays outside.
        if (!bonded.stage.isBonded() || !bondedVariant.id().equals(bonded.variantId)) {
            target.m_5661_(Component.m_237113_("The bond failed to stabilize. The symbiote remained outside your body."), true);
            cancelAbsorption();
            return;
        }
        // Hybrid hosts store the genome's profile id and a strain taken from its dominant parent,
        // then sync.
        if (bondedVariant == SymbioteVariant.HYBRID && hybridGenome != null && !hybridGenome.m_128456_()) {
            SymbioteProfile hp = SymbioteTracker.get(sl).getOrLoad(target);
            hp.variantId = HybridGenome.profileId(hybridGenome);
            hp.strain = switch (hybridGenome.m_128461_("Dominant")) {
                case "GUARDIAN", "NEGATIVE" -> SymbioteStrain.GUARDIAN;
                case "ROYAL" -> SymbioteStrain.ROYAL;
                default -> SymbioteStrain.PREDATOR;
            };
            SymbioteTracker.get(sl).persist(target);
            ModNetwork.syncToPlayer(sl, target);
        }
        LostSymbioteRecovery.clear(target);
        // A former host gets back the saved profile, stored compatibility and mind, with stress
        // raised by 18 (capped at 100), the mantle furled and items returned; the drop marks are
        // then cleared.
        if (formerHostRecovery) {
            SymbioteTracker tracker = SymbioteTracker.get(sl);
            tracker.restore(target, formerHostProfile.m_6426_());
            SymbioteProfile profile = tracker.getOrLoad(target);
            if (profile.symbioteId != null) {
                SymbioteCompatibility.restoreStoredCompatibility(target, profile.symbioteId, profile.compatibility);
            }
            LivingSymbioteMind.restoreSnapshot(target, bondedMindSnapshot);
            profile.stress = Math.min(100, profile.stress + 18);
            profile.mantleFurled = true;
            TendrilMantle.hardClear(target, sl);
            tracker.persist(target);
            ApexConfig.forPlayer(target);
            returnFormerHostItems(target);
            LostSymbioteRecovery.clear(target);
            if (getVariant() == SymbioteVariant.LUXUMBRA) {
                LuxumbraEvents.markTaxDue(target);
            }
            formerPlayerDrop = false;
            formerPlayerDropNoDespawnTicks = 0;
            formerHostPlayerUuid = null;
            formerHostProfile = new CompoundTag();
            formerHostCorpseUuid = null;
            formerHostCorpseSearchCooldown = 0;
        }
        sl.m_5594_(null, target.m_20183_(), SoundEvents.f_11871_, SoundSource.NEUTRAL, 0.9F, 0.55F);
        m_146870_();
    }

    /**
     * Silently ignores mermaids and dead or null players; the chestplate, weakness and refusal
     * checks tell the player why.
     */
    private void startPlayerBond(ServerPlayer target) {
        if (MermaidSymbioteCompatibility.isMermaid(target)) {
            return;
        }
        if (target == null || !target.m_6084_()) {
            return;
        }
        if (SymbioteHunterContent.hasHunterChestplate(target)) {
            rejectNanoSuitHost(target);
            return;
        }
        if (isRemovalWeakened()) {
            target.m_5661_(Component.m_237113_("The symbiote is too weak to bond."), true);
            return;
        }
        if (refusesHost(target.m_20148_())) {
            target.m_5661_(Component.m_237113_("The symbiote remembers the gunfire and refuses you as a host."), true);
            return;
        }
        bondTargetUuid = target.m_20148_();
        m_20088_().m_135381_(DATA_BOND_TARGET, target.m_19879_());
        bondProgress = 0;
        m_6710_(null);
        if (m_9236_() instanceof ServerLevel sl) {
            maintainHostLinkTentacles(sl, target);
        }
    }

    /**
     * Runs only when the corpse compatibility is loaded and the former host is offline or dead. It
     * looks the corpse up again at most once a second, drops all hosting and bond activity, and
     * stays within 3.5 blocks. It returns true even with no corpse found, so the tick ends here.
     */
    private boolean tryGuardFormerHostCorpse(ServerLevel sl) {
        if (!formerPlayerDrop
                || formerHostPlayerUuid == null
                || !CorpseCompatibility.isLoaded()) {
            return false;
        }
        ServerPlayer host = sl.m_7654_().m_6846_().m_11259_(formerHostPlayerUuid);
        if (host != null && host.m_6084_()) {
            formerHostCorpseUuid = null;
            formerHostCorpseSearchCooldown = 0;
            return false;
        }
        Entity corpse = formerHostCorpseUuid == null ? null : sl.m_8791_(formerHostCorpseUuid);
        if (!CorpseCompatibility.isCorpseFor(corpse, formerHostPlayerUuid)) {
            corpse = null;
            if (formerHostCorpseSearchCooldown-- <= 0) {
                formerHostCorpseSearchCooldown = 20;
                corpse = CorpseCompatibility.resolveOwnedCorpse(sl, formerHostPlayerUuid, formerHostCorpseUuid, m_20182_());
                formerHostCorpseUuid = corpse == null ? null : corpse.m_20148_();
            }
        }

        if (isHosting()) {
            releaseHost(sl, false);
        }
        if (hostAttemptUuid != null) {
            cancelHostAttempt(sl);
        }
        if (isAbsorbing()) {
            cancelAbsorption();
        }
        m_6710_(null);
        hostDecisionCooldown = Math.max(hostDecisionCooldown, 20);
        if (corpse == null) {
            m_21573_().m_26573_();
        } else {
            m_21563_().m_24960_(corpse, 45.0F, 45.0F);
            double distSq = m_20280_(corpse);
            if (distSq > 3.5D * 3.5D) {
                m_21573_().m_5624_(corpse, 1.05D);
            } else {
                m_21573_().m_26573_();
            }
        }
        if (supportCooldown-- <= 0) {
            supportCooldown = 4;
            updateMovementSupports(sl);
        }
        return true;
    }

    /**
     * When the former host is alive in this level within the recovery range, it drops other
     * activity and walks to them, starting the bond once within the bond range.
     */
    private boolean tryAutoRecoverFormerHost(ServerLevel sl) {
        if (!formerPlayerDrop || formerHostPlayerUuid == null || isAbsorbing()) {
            return false;
        }
        ServerPlayer host = sl.m_7654_().m_6846_().m_11259_(formerHostPlayerUuid);
        if (host == null || !host.m_6084_() || host.m_284548_() != sl) {
            return false;
        }
        double distSq = m_20280_(host);
        if (distSq > formerHostRecoveryRange() * formerHostRecoveryRange()) {
            return false;
        }

        if (isHosting()) {
            releaseHost(sl, false);
        }
        if (hostAttemptUuid != null) {
            cancelHostAttempt(sl);
        }
        hostDecisionCooldown = 0;
        m_6710_(null);
        m_21563_().m_24960_(host, 45.0F, 45.0F);
        if (distSq > formerHostBondRange() * formerHostBondRange()) {
            m_21573_().m_5624_(host, 1.38D);
        } else {
            m_21573_().m_26573_();
            startPlayerBond(host);
        }
        return true;
    }

    /**
     * Clears both bond signals, progress, no-clip and no-gravity, and on the server the host link
     * tendrils.
     */
    private void cancelAbsorption() {
        bondTargetUuid = null;
        m_20088_().m_135381_(DATA_BOND_TARGET, 0);
        bondProgress = 0;
        f_19794_ = false;
        m_20242_(false);
        if (m_9236_() instanceof ServerLevel sl) {
            clearHostLinkTentacles(sl);
        }
    }

    /**
     * Drives the walking legs. Heading comes from velocity, then look direction, then +Z. A
     * grounded, still mass only repairs broken legs, except on every 20th tick. Otherwise each leg
     * samples a point on a ring, pushed ahead when moving, and plants on nearby ground, stepping
     * in three groups.
     */
    private void updateMovementSupports(ServerLevel sl) {
        Vec3 vel = m_20184_();
        Vec3 horizontal = new Vec3(vel.f_82479_, 0.0D, vel.f_82481_);
        boolean moving = horizontal.m_82556_() > 0.0025D || f_19862_;
        if (horizontal.m_82556_() < 1.0E-5D) {
            Vec3 look = m_20154_();
            horizontal = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        }
        if (horizontal.m_82556_() < 1.0E-5D) {
            horizontal = new Vec3(0.0D, 0.0D, 1.0D);
        }
        horizontal = horizontal.m_82541_();
        Vec3 side = new Vec3(-horizontal.f_82481_, 0.0D, horizontal.f_82479_);

        SymbioteVariant variant = getVariant();
        int legCount = variant.walkingLegCount();
        double scale = variant.walkingReachScale() * getGrowthScale();
        // Slot 0 alone stands for established legs; a variant with no legs always counts as
        // established.
        boolean hasEstablishedSupport = legCount == 0 || movementSupportIds[0] > 0;
        boolean stableGrounded = !moving && !f_19862_ && hasEstablishedSupport;
        if (stableGrounded && (f_19797_ % 20) != 0) {
            // A grounded symbiote should not recalculate every foot every tick.
            // Only drop arms that are missing or planted too far away.
            boolean repairedMissingArm = false;
            for (int i = 0; i < legCount; i++) {
                Entity entity = movementSupportIds[i] > 0 ? sl.m_6815_(movementSupportIds[i]) : null;
                Vec3 target = movementSupportTargets[i];
                // 16 is 4 blocks squared; feet farther away are dropped.
                if (target != null && target.m_82557_(m_20182_()) > 16.0D) {
                    if (entity instanceof TendrilFxEntity tendril) {
                        tendril.m_146870_();
                    }
                    movementSupportIds[i] = -1;
                    movementSupportTargets[i] = null;
                    repairedMissingArm = true;
                    continue;
                }
                if (entity instanceof TendrilFxEntity tendril
                        && !tendril.m_213877_()) {
                    tendril.setVisualVariantOrdinal(variant.ordinal());
                    tendril.setHoverBaseAngle(i);
                } else {
                    movementSupportIds[i] = -1;
                    movementSupportTargets[i] = null;
                    repairedMissingArm = true;
                }
            }
            if (!repairedMissingArm) {
                return;
            }
        }
        // Empties slots beyond the variant's leg count, for example after a variant change.
        for (int i = legCount; i < movementSupportIds.length; i++) {
            Entity entity = movementSupportIds[i] > 0 ? sl.m_6815_(movementSupportIds[i]) : null;
            if (entity instanceof TendrilFxEntity tendril) {
                tendril.m_146870_();
            }
            movementSupportIds[i] = -1;
            movementSupportTargets[i] = null;
        }

        double forwardBase = moving ? 0.68D : 0.0D;
        forwardBase *= scale;
        // Legs step in three groups: ticks 0 to 6 drive legs 0, 3, 6 and so on, and ticks 7 to 13
        // drive legs 1, 4, 7 and so on.
        int step = (f_19797_ / 7) % 3;
        for (int i = 0; i < legCount; i++) {
            // Leg 0 starts at -π/2 on the ring, and the rest spread evenly around from there.
            double angle = ((float) Math.PI * 2.0F * i / legCount) - Math.PI * 0.5D;
            Vec3 ring = horizontal.m_82490_(Math.cos(angle)).m_82549_(side.m_82490_(Math.sin(angle))).m_82541_();
            // Radius is 1.00, 1.08 or 1.16 by leg index mod 3, times the reach scale.
            double radial = 1.08D + ((i % 3) - 1) * 0.08D;
            radial *= scale;
            Vec3 sample = m_20182_()
                    .m_82549_(ring.m_82490_(radial))
                    .m_82549_(horizontal.m_82490_(forwardBase))
                    .m_82520_(0.0D, 0.18D, 0.0D);
            TendrilFxEntity tendril = null;
            Entity oldEntity = movementSupportIds[i] > 0 ? sl.m_6815_(movementSupportIds[i]) : null;
            if (oldEntity instanceof TendrilFxEntity existing && !existing.m_213877_()) {
                tendril = existing;
            }

            boolean driving = (i % 3) == step;
            Vec3 oldTarget = tendril == null
                    ? null
                    : (movementSupportTargets[i] == null ? tendril.getTargetPos() : movementSupportTargets[i]);
            double maxReach = 4.0D;
            // A missing old target also counts as overstretched, and a foot more than 4 blocks
            // away is dropped for replanting.
            boolean overstretched = oldTarget == null || oldTarget.m_82557_(m_20182_()) > maxReach * maxReach;
            if (tendril != null && overstretched) {
                tendril.m_146870_();
                movementSupportIds[i] = -1;
                movementSupportTargets[i] = null;
                tendril = null;
                oldTarget = null;
            }

            // Legs outside the current step group keep their foot unless the mass is colliding.
            if (tendril != null && !driving && !f_19862_ && !overstretched) {
                tendril.setVisualVariantOrdinal(getVariant().ordinal());
                tendril.setHoverBaseAngle(i);
                continue;
            }

            // Searches one block around the sample, or two for a leg that has no tendril yet.
            Vec3 ground = findForwardGroundPoint(sample, 1);
            if (ground == null && tendril == null) {
                ground = findForwardGroundPoint(sample, 2);
            }
            if (ground == null) {
                if (tendril != null) {
                    tendril.setVisualVariantOrdinal(getVariant().ordinal());
                    tendril.setHoverBaseAngle(i);
                }
                continue;
            }

            if (tendril == null) {
                tendril = TendrilFxEntity.spawnArm(
                        sl, this, ground, 536870911, variant.parentStrain(), 4, 6,
                        (float) (variant.walkingLegGirth() * Math.sqrt(getGrowthScale())));
                // A failed spawn leaves the slot empty for the next refresh.
                if (tendril.m_213877_() || tendril.m_19879_() <= 0) {
                    movementSupportIds[i] = -1;
                    movementSupportTargets[i] = null;
                    continue;
                }
                tendril.setVisualVariantOrdinal(getVariant().ordinal());
                tendril.setHoverBaseAngle(i);
                tendril.setArc(0.24F, m_217043_().m_188501_() * ((float) Math.PI * 2.0F));
                movementSupportIds[i] = tendril.m_19879_();
                movementSupportTargets[i] = ground;
            } else {
                double ownTargetMovement = oldTarget.m_82557_(ground);
                // 6.25 is 2.5 blocks squared; beyond that, a foot moves even off its stride.
                boolean mustRelocate = ownTargetMovement > 6.25D;
                // A planted foot only moves on its stride, when the new point is far off,
                // or while the symbiote stands still.
                double relocationThreshold = moving ? 0.42D : 0.18D;
                // The thresholds are squared: about 0.65 blocks while moving, 0.42 while standing.
                if (ownTargetMovement > relocationThreshold && (driving || mustRelocate || !moving)) {
                    tendril.setTransitionFrom(oldTarget, tendril.f_19797_);
                    tendril.setTargetPos(ground);
                    tendril.setReachTicksOverride(6);
                    movementSupportTargets[i] = ground;
                }
                tendril.setVisualVariantOrdinal(getVariant().ordinal());
                tendril.setHoverBaseAngle(i);
            }
        }

        // Moving legs pull the body toward the average foot by 0.022 per update, with 0.04 lift
        // while against a wall; there is no pull during host entry.
        if (moving && hostAttemptUuid == null) {
            Vec3 planted = Vec3.f_82478_;
            int count = 0;
            for (int i = 0; i < legCount; i++) {
                Vec3 target = movementSupportTargets[i];
                if (target != null) {
                    planted = planted.m_82549_(target);
                    count++;
                }
            }
            if (count > 0) {
                planted = planted.m_82490_(1.0D / count);
                Vec3 assist = planted.m_82546_(m_20182_());
                assist = new Vec3(assist.f_82479_, 0.0D, assist.f_82481_);
                if (assist.m_82556_() > 0.04D) {
                    Vec3 cur = m_20184_();
                    Vec3 forwardBoost = assist.m_82541_().m_82490_(0.022D);
                    m_20256_(cur.m_82520_(forwardBoost.f_82479_, f_19862_ ? 0.04D : 0.0D, forwardBoost.f_82481_));
                }
            }
        }
    }

    @Nullable
    private Vec3 findForwardGroundPoint(Vec3 sample, int radius) {
        BlockPos center = BlockPos.m_274446_(sample);
        Vec3 best = null;
        double bestScore = Double.MAX_VALUE;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = 2; dy >= -3; dy--) {
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    BlockState state = m_9236_().m_8055_(pos);
                    if (state.m_60795_()) {
                        continue;
                    }
                    VoxelShape shape = state.m_60812_(m_9236_(), pos);
                    if (shape.m_83281_()) {
                        continue;
                    }
                    double topY = pos.m_123342_() + shape.m_83297_(Direction.Axis.Y);
                    if (topY > m_20186_() + 1.25D) {
                        continue;
                    }
                    Vec3 candidate = new Vec3(pos.m_123341_() + 0.5D, topY + 0.0125D, pos.m_123343_() + 0.5D);
                    double drop = Math.max(0.0D, candidate.f_82480_ - (m_20186_() + m_20206_() * 0.75D));
                    double score = candidate.m_82557_(sample) + drop * drop * 2.5D;
                    if (score < bestScore) {
                        bestScore = score;
                        best = candidate;
                    }
                    // Only the highest usable block in each column is scored.
                    break;
                }
            }
        }
        return best;
    }

    /**
     * An empty feet tag means no leg is planted.
     */
    public boolean areWalkingTentaclesRetracted() {
        return this.f_19804_.m_135370_(DATA_WALKING_FEET).m_128456_();
    }

    /**
     * The planted foot of walking leg slot leg in world coordinates, or null when that leg has none.
     */
    @Nullable
    public Vec3 getWalkingFootPoint(int leg) {
        // Keys are X, Y and Z followed by the slot index.
        CompoundTag feet = this.f_19804_.m_135370_(DATA_WALKING_FEET);
        if (!feet.m_128441_("X" + leg)) return null;
        return new Vec3(feet.m_128459_("X" + leg), feet.m_128459_("Y" + leg), feet.m_128459_("Z" + leg));
    }

    /**
     * Server side, once a tick: publishes the tentacle pattern and the planted feet to clients.
     */
    private void syncRenderState() {
        // The pattern is recomputed every tick from species id and identity, so an addon species
        // change shows on the next tick.
        this.f_19804_.m_135381_(DATA_TENTACLE_PATTERN, TentaclePattern.forIdentity(getSpeciesId(), getSymbioteIdentity()));
        CompoundTag feet = new CompoundTag();
        for (int i = 0; i < movementSupportTargets.length; i++) {
            Vec3 foot = movementSupportTargets[i];
            if (foot == null) continue;
            feet.m_128347_("X" + i, foot.f_82479_);
            feet.m_128347_("Y" + i, foot.f_82480_);
            feet.m_128347_("Z" + i, foot.f_82481_);
        }
        this.f_19804_.m_135381_(DATA_WALKING_FEET, feet);
    }

    /**
     * Removes every leg tendril, whatever the leg count, and empties all slots.
     */
    private void clearMovementSupports(ServerLevel level) {
        for (int i = 0; i < movementSupportIds.length; i++) {
            Entity existing = movementSupportIds[i] > 0 ? level.m_6815_(movementSupportIds[i]) : null;
            if (existing instanceof TendrilFxEntity arm) arm.m_146870_();
            movementSupportIds[i] = -1;
            movementSupportTargets[i] = null;
        }
    }

    /**
     * Also removes any tendril within 128 blocks whose owner has this UUID, which catches host
     * links and effect arms not held in the leg slots.
     */
    private void clearAllOwnedTendrils(ServerLevel level) {
        clearMovementSupports(level);
        UUID owner = this.m_20148_();
        for (TendrilFxEntity arm : level.m_6443_(
                TendrilFxEntity.class,
                this.m_20191_().m_82400_(128.0D),
                candidate -> {
                    Entity candidateOwner = candidate.getOwner();
                    return candidateOwner != null && owner.equals(candidateOwner.m_20148_());
                }
        )) {
            arm.m_146870_();
        }
    }

    /**
     * Cleans up tendrils once (skipped if already removed) and per-UUID state in the helper
     * classes before the default removal; the client path clears combat state without a level.
     */
    @Override
    public void m_142687_(net.minecraft.world.entity.Entity.RemovalReason reason) {
        if (this.m_9236_() instanceof ServerLevel level) {
            if (!this.m_213877_()) clearAllOwnedTendrils(level);
            HostedSymbioteCombat.clear(this.m_20148_(), level);
        } else {
            HostedSymbioteCombat.clear(this.m_20148_());
        }
        SporeCompatibility.clear(this.m_20148_());
        WildSymbioteBehavior.clear(this.m_20148_());
        TendrilFxEntity.clearOwnerRuntime(this.m_20148_());
        super.m_142687_(reason);
    }

    /**
     * Half the time it adds 45 to 225 to a reachable armour stand's m_146908_ value. Otherwise,
     * half the time it reaches a tendril toward a container, for show only; failing that it
     * toggles a random reachable door.
     */
    private void tryWorldInteraction(ServerLevel level) {
        AABB area = this.m_20191_().m_82400_(tentacleReach());
        List<ArmorStand> armorStands = level.m_6443_(ArmorStand.class, area,
                e -> e.m_6084_() && this.m_20280_(e) <= tentacleReach() * tentacleReach()
                        && TendrilPathing.canReach(this, e));
        if (!armorStands.isEmpty() && this.m_217043_().m_188499_()) {
            ArmorStand stand = armorStands.get(this.m_217043_().m_188503_(armorStands.size()));
            TendrilFxEntity arm = TendrilFxEntity.spawnGrab(level, this, stand, 24, getVariant().parentStrain());
            arm.setVisualVariantOrdinal(getVariant().ordinal());
            stand.m_146922_(stand.m_146908_() + 45.0F + this.m_217043_().m_188501_() * 180.0F);
            return;
        }
        BlockPos center = this.m_20183_();
        List<BlockPos> containers = new ArrayList<BlockPos>();
        List<BlockPos> doors = new ArrayList<BlockPos>();
        // Checks an 11 by 6 by 11 box but keeps only blocks within tentacle reach that a tendril
        // can path to.
        for (BlockPos p : BlockPos.m_121940_(center.m_7918_(-5, -2, -5), center.m_7918_(5, 3, 5))) {
            if (Vec3.m_82512_(p).m_82557_(this.m_20182_()) > tentacleReach() * tentacleReach()) continue;
            if (!TendrilPathing.canReach(this, Vec3.m_82512_(p))) continue;
            if (level.m_7702_(p) instanceof Container) containers.add(p.m_7949_());
            if (level.m_8055_(p).m_60734_() instanceof DoorBlock) doors.add(p.m_7949_());
        }
        if (!containers.isEmpty() && this.m_217043_().m_188499_()) {
            BlockPos p = containers.get(this.m_217043_().m_188503_(containers.size()));
            TendrilFxEntity arm = TendrilFxEntity.spawnArm(level, this, Vec3.m_82512_(p), 26,
                    getVariant().parentStrain(), 3, 4, 1.25F);
            arm.setVisualVariantOrdinal(getVariant().ordinal());
            return;
        }
        if (!doors.isEmpty()) {
            BlockPos p = doors.get(this.m_217043_().m_188503_(doors.size()));
            BlockState state = level.m_8055_(p);
            if (state.m_60734_() instanceof DoorBlock door) {
                TendrilFxEntity arm = TendrilFxEntity.spawnArm(level, this, Vec3.m_82512_(p), 22,
                        getVariant().parentStrain(), 3, 4, 1.25F);
                arm.setVisualVariantOrdinal(getVariant().ordinal());
                // Toggle the door: close it if open, open it otherwise.
                boolean open = state.m_61138_(BlockStateProperties.f_61446_)
                        && state.m_61143_(BlockStateProperties.f_61446_);
                door.m_153165_(this, level, state, p, !open);
            }
        }
    }

    /**
     * Blocked while contained, weakened or cooling down, for dead, protected or contained targets,
     * beyond 10 blocks, or with no tendril path. Negative masses exorcise other masses, and only
     * RAVOK strikes anything else; guardians hit only their attacker; anomalies flood and consume
     * masses; the rest whip for 8.
     */
    public void performTentacleAttack(LivingEntity target) {
        if (isGlassContained() || isRemovalWeakened() || attackCooldown > 0 || target == null || !target.m_6084_()) return;
        if (isBondingProtectedTarget(target)) return;
        if (target instanceof SymbioteMassEntity contained && contained.isGlassContained()) {
            if (this.m_5448_() == target) this.m_6710_(null);
            return;
        }
        if (this.m_20280_(target) > 100.0D) return;
        if (!TendrilPathing.canReach(this, target)) return;
        MobPhenotype phenotype = this.getVariant().mobPhenotype();
        if (phenotype == MobPhenotype.NEGATIVE && target instanceof SymbioteMassEntity other
                && other != this) {
            if (other.getVariant() == SymbioteVariant.VAELTHORN) {
                fleeFromVaelMass(other);
                return;
            }
            beginNegativeExorcism(other);
            return;
        }
        if (phenotype == MobPhenotype.NEGATIVE &&
                this.getVariant() != SymbioteVariant.RAVOK) return;
        if (phenotype == MobPhenotype.GUARDIAN && this.m_21188_() != target) return;
        if (phenotype == MobPhenotype.ANOMALIES
                && target instanceof SymbioteMassEntity anomalyTarget
                && anomalyTarget != this) {
            attackCooldown = 14;
            floodTargetWithTentacles(anomalyTarget, 8, 18);
            // Anomaly damage is 10 + 2 per consumed symbiote. With 3 consumed that is 16, and a
            // target at 17 health or less is consumed instead of hit.
            float damage = (float) (10.0D + this.getConsumedSymbiotes() * 2.0D);
            if (anomalyTarget.m_21223_() <= damage + 1.0F) {
                consumeSymbiote(anomalyTarget);
            } else {
                anomalyTarget.m_6469_(this.m_269291_().m_269333_(this), damage);
            }
            return;
        }

        attackCooldown = phenotype == MobPhenotype.PREDATOR ? 14 : 20;
        TendrilFxEntity arm = TendrilFxEntity.spawnWhip(this.m_9236_(), this, target, 14,
                this.getVariant().parentStrain());
        arm.setVisualVariantOrdinal(this.getVariant().ordinal());
        arm.setGirth((float) (1.25D * Math.sqrt(this.getGrowthScale())));
        arm.setArc(0.36F, this.m_217043_().m_188501_() * 6.2831855F);
        float damage = (float) (8.0D
                + (phenotype == MobPhenotype.ANOMALIES
                ? this.getConsumedSymbiotes() * 2.0D : 0.0D));
        Vec3 preHitMotion = target.m_20184_();
        target.m_6469_(this.m_269291_().m_269333_(this), damage);
        // Players keep their motion: cancel the knockback from the whip.
        if (target instanceof Player) {
            target.m_20256_(preHitMotion);
            target.f_19864_ = true;
        }
    }

    /**
     * Natural and chunk generation spawns are tagged, choose a variant by location, never start as
     * ALL_BLACK, get full health, and drop their cap sample so the next check recounts.
     */
    @Override
    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level,
                                 DifficultyInstance difficulty, MobSpawnType reason,
                                 @Nullable SpawnGroupData spawnData, @Nullable CompoundTag tag) {
        SpawnGroupData result = super.m_6518_(
                level, difficulty, reason, spawnData, tag);
        if (reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION) {
            getPersistentData().m_128379_("SU_NaturalWildSpawn", true);
            chooseNaturalVariant(level);
            if (getVariant() == SymbioteVariant.ALL_BLACK) {
                setVariant(SymbioteVariant.GUARDIAN);
            }
            if (level instanceof ServerLevel server
                    && server.m_46472_().equals(Level.f_46430_)) {
                EndShipSymbioteSpawns.markSpawned(server, m_20183_());
            }
            applyGrowthAttributes();
            m_21153_(m_21233_());
            if (level instanceof ServerLevel server) {
                NATURAL_CAP_CACHE.remove(naturalCapKey(server, m_20183_()));
            }
        }
        return result;
    }

    /**
     * Dimension decides first: void gives ANOMALY, the Nether NETHERRACK, the overworld with
     * m_46461_ false PRAETYR, and the End LUXUMBRA. Otherwise spruce may give VAELTHORN and swamp
     * BIOHAZARD, then a roll out of 1000 picks royal (63), predator (180) or guardian (757).
     */
    private void chooseNaturalVariant(ServerLevelAccessor accessor) {
        if (!(accessor instanceof ServerLevel server)) {
            setVariant(SymbioteVariant.GUARDIAN);
            return;
        }
        BlockPos pos = m_20183_();
        if ("symbiotesunleashed:symbiote_void".equals(server.m_46472_().m_135782_().toString())) {
            setVariant(SymbioteVariant.ANOMALY);
            return;
        }
        if (server.m_46472_().equals(Level.f_46429_)) {
            setVariant(SymbioteVariant.NETHERRACK);
            return;
        }
        if (server.m_46472_().equals(Level.f_46428_) && !server.m_46461_()) {
            setVariant(SymbioteVariant.PRAETYR);
            return;
        }
        if (server.m_46472_().equals(Level.f_46430_)) {
            setVariant(SymbioteVariant.LUXUMBRA);
            return;
        }

        // Biome-specific chances are scaled by the overall spawn chance that already let this spawn through.
        double accept = Math.max(0.000001D,
                Mth.m_14008_(ApexConfig.d("wildMass.naturalSpawnChance"), 0.0D, 1.0D));
        if (server.m_46472_().equals(Level.f_46428_) && server.m_46461_()) {
            // For example, naturalSpawnChance 0.05 and a vaelthorn chance of 0.01 give 0.2 here,
            // so about 1 in 100 raw spruce attempts becomes VAELTHORN.
            if (SymbioteVariant.isSpruceBiome(server, pos) && this.m_217043_().m_188500_() < Math.min(1.0D,
                    Mth.m_14008_(ApexConfig.d("wildMass.vaelthornNaturalSpawnChance"),
                            0.0D, 1.0D) / accept)) {
                setVariant(SymbioteVariant.VAELTHORN);
                return;
            }
            if (SymbioteVariant.isSwampBiome(server, pos) && this.m_217043_().m_188500_() < Math.min(1.0D,
                    Mth.m_14008_(ApexConfig.d("wildMass.biohazardNaturalSpawnChance"),
                            0.0D, 1.0D) / accept)) {
                setVariant(SymbioteVariant.BIOHAZARD);
                return;
            }
        }
        int roll = this.m_217043_().m_188503_(1000);
        MobPhenotype phenotype = roll < 63 ? MobPhenotype.ROYAL :
                roll < 243 ? MobPhenotype.PREDATOR : MobPhenotype.GUARDIAN;
        SymbioteVariant picked = randomVariantAt(server, pos, phenotype, SymbioteVariant.PRAETYR);
        if (picked == null) picked = fallbackOrdinaryVariant(server, pos, phenotype);
        setVariant(picked == null ? SymbioteVariant.GUARDIAN : picked);
    }

    @Nullable
    private SymbioteVariant randomVariantAt(ServerLevel server, BlockPos pos,
                                            MobPhenotype phenotype,
                                            @Nullable SymbioteVariant excluded) {
        return SymbioteVariant.randomNaturalVariantAt(
                server, pos, this.m_217043_(), phenotype, excluded);
    }

    /**
     * Tries the requested phenotype, then guardian, predator and royal, always excluding PRAETYR.
     */
    @Nullable
    private SymbioteVariant fallbackOrdinaryVariant(ServerLevel server,
                                                    BlockPos pos,
                                                    MobPhenotype requested) {
        for (MobPhenotype phenotype : new MobPhenotype[]{
                requested, MobPhenotype.GUARDIAN, MobPhenotype.PREDATOR, MobPhenotype.ROYAL}) {
            SymbioteVariant candidate = SymbioteVariant.randomNaturalVariantAt(
                    server, pos, this.m_217043_(), phenotype, SymbioteVariant.PRAETYR);
            if (candidate != null) return candidate;
        }
        return null;
    }
    /**
     * Returns true when the contact was used. Guardians will not host their attacker, and
     * negatives exorcise other masses or flee Vael. A hostable target sets the decision cooldown;
     * AGENT always enters golems and villagers, while others roll a config chance (1.0 for
     * ALL_BLACK and for passive creatures).
     */
    private boolean tryHostOnContact(LivingEntity target) {
        if (target == null || !target.m_6084_() || hostDecisionCooldown > 0) return false;
        MobPhenotype phenotype = getVariant().mobPhenotype();
        if (phenotype == MobPhenotype.GUARDIAN && this.m_21188_() == target) return false;
        if (target instanceof SymbioteMassEntity other) {
            if (other == this) return true;
            if (phenotype == MobPhenotype.NEGATIVE) {
                if (other.getVariant() == SymbioteVariant.VAELTHORN) {
                    fleeFromVaelMass(other);
                    return true;
                }
                beginNegativeExorcism(other);
                return true;
            }
            return false;
        }
        if (!canHostTarget(target)) return false;
        hostDecisionCooldown = Math.max(0,
                ApexConfig.i("wildMass.hostDecisionCooldown"));
        if (getVariant() == SymbioteVariant.AGENT
                && (target instanceof IronGolem || target instanceof Villager)) {
            startHostAttempt(target);
            return true;
        }
        double chance = getVariant() == SymbioteVariant.ALL_BLACK
                || isUniversalPassiveHost(target) ? 1.0D : switch (phenotype) {
            case PREDATOR -> ApexConfig.d("wildMass.predatorHostChance");
            case GUARDIAN -> target instanceof Villager ?
                    ApexConfig.d("wildMass.guardianVillagerHostChance") :
                    ApexConfig.d("wildMass.guardianOtherHostChance");
            case ANOMALIES -> ApexConfig.d("wildMass.anomaliesHostChance");
            case NEGATIVE -> ApexConfig.d("wildMass.negativeHostChance");
            case ROYAL -> ApexConfig.d("wildMass.royalHostChance");
        };
        if (this.m_217043_().m_188500_() <= Mth.m_14008_(chance, 0.0D, 1.0D)) {
            startHostAttempt(target);
            return true;
        }
        // Other phenotypes keep the target and report the contact as unused.
        if (phenotype != MobPhenotype.GUARDIAN &&
                phenotype != MobPhenotype.NEGATIVE) return false;
        // Guardian and negative masses give up on a target they declined to host.
        this.m_6710_(null);
        return true;
    }

    /**
     * Creature, ambient, axolotl and water categories, chickens excepted.
     */
    private boolean isUniversalPassiveHost(@Nullable LivingEntity target) {
        if (target == null || target instanceof net.minecraft.world.entity.animal.Chicken) return false;
        MobCategory category = target.m_6095_().m_20674_();
        return category == MobCategory.CREATURE
                || category == MobCategory.AMBIENT
                || category == MobCategory.AXOLOTLS
                || category == MobCategory.WATER_CREATURE
                || category == MobCategory.WATER_AMBIENT
                || category == MobCategory.UNDERGROUND_WATER_CREATURE;
    }

    /**
     * Never players, armour stands, masses, chickens or the mystery sheep. AGENT takes only
     * villagers and golems, ALL_BLACK any target at or below its health limit, and passive
     * creatures always qualify. Guardians, predators and royals refuse Enemy mobs; negatives take
     * villagers inside their territory once any rejection has expired.
     */
    private boolean canHostTarget(LivingEntity target) {
        if (target == null || !target.m_6084_()   
                || target instanceof Player || target instanceof ArmorStand
                || target instanceof SymbioteMassEntity  
                || target instanceof net.minecraft.world.entity.animal.Chicken) return false;
        if (target instanceof net.minecraft.world.entity.animal.Sheep mysterySheep
                && com.obdenix.symbiotesunleashed.MysterySheepEvents.isMysterySheep(mysterySheep)) {
            return false;  
        }   
    
        if (getVariant() == SymbioteVariant.AGENT) {
            return target instanceof Villager
                    || target instanceof net.minecraft.world.entity.animal.IronGolem;
        }
        if (getVariant() == SymbioteVariant.ALL_BLACK) {
            return target.m_21223_() <= ApexConfig.d("wildMass.allBlackMaxHostHealth");
        }
        if (isUniversalPassiveHost(target)) return true;
        MobPhenotype phenotype = getVariant().mobPhenotype();
    
        if (target instanceof Enemy && (phenotype == MobPhenotype.GUARDIAN
                || phenotype == MobPhenotype.PREDATOR
                || phenotype == MobPhenotype.ROYAL)) return false;
    
        float max = target.m_21233_();
        return switch (phenotype) {
            case GUARDIAN -> target instanceof Villager
                    || max <= ApexConfig.d("wildMass.guardianMaxHostHealth");
            case PREDATOR -> true;
            case ANOMALIES -> true;
            case NEGATIVE -> target instanceof Villager
                    && this.isWithinNegativeVillage(target.m_20183_())
                    && (!target.m_20148_().equals(negativeRejectedHostUuid)
                    || this.m_9236_().m_46467_() >= negativeRejectedUntil);
            case ROYAL -> target instanceof Villager
                    || max > ApexConfig.d("wildMass.royalMinimumHostHealth");
        };
    }

    /**
     * Applies 8 ticks of the f_19597_ effect at amplifier 4, refreshed on every entry tick; never
     * applied to players.
     */
    private void applyBondingSlowness(@Nullable LivingEntity target) {
        if (target == null || target instanceof Player || !target.m_6084_()) return;
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 8, 4, false, false, false));
    }

    /**
     * Blocked during Vael decay, on the client, and for players and chickens. Records the target
     * and duration, clears target and path, stops horizontal motion and spawns host links.
     */
    private void startHostAttempt(LivingEntity target) {
        if (getVaelDecay() > 0.0F) return;
        if (!(this.m_9236_() instanceof ServerLevel level)
                || target == null || !target.m_6084_()
                || target instanceof Player || target instanceof net.minecraft.world.entity.animal.Chicken) return;
        hostAttemptUuid = target.m_20148_();
        hostAttemptTicks = 0;
        hostAttemptDurationTicks = calculateHostEntryDurationTicks(target);
        applyBondingSlowness(target);
    
        this.m_6710_(null);
        this.m_21573_().m_26573_();
        Vec3 motion = this.m_20184_();
        this.m_20334_(0.0D, Math.min(0.0D, motion.f_82480_), 0.0D);
        this.f_19864_ = true;
        maintainHostLinkTentacles(level, target);
        if (supportCooldown-- <= 0) {
            supportCooldown = 3;
            updateMovementSupports(level);
        }
    }

    /**
     * ALL_BLACK and sheep use fixed config ticks; others scale with size. For example, with min 3
     * s, max 12 s, minimum size 0.5 and span 2, size 1.5 normalises to 0.5, giving 3 + 4.5 = 7.5,
     * rounded to 8 s or 160 ticks.
     */
    private int calculateHostEntryDurationTicks(LivingEntity target) {
        if (target == null) {
            return Math.max(1, ApexConfig.i("wildMass.minimumHostEntrySeconds")) * 20;
        }
        if (getVariant() == SymbioteVariant.ALL_BLACK) {
            return Math.max(1, ApexConfig.i("wildMass.allBlackHostEntryTicks"));
        }
        if (target instanceof net.minecraft.world.entity.animal.Sheep) {
            return Math.max(1, ApexConfig.i("wildMass.sheepHostEntryTicks"));
        }

        // Larger hosts take longer to enter, scaled linearly between the configured bounds.
        double physicalSize = Math.max(target.m_20205_(), target.m_20206_());
        double normalized = Mth.m_14008_((physicalSize
                        - ApexConfig.d("wildMass.minimumHostPhysicalSize"))
                / Math.max(0.01D, ApexConfig.d("wildMass.hostPhysicalSizeSpan")),
                0.0D, 1.0D);
        int minSeconds = Math.max(1, ApexConfig.i("wildMass.minimumHostEntrySeconds"));
        int maxSeconds = Math.max(minSeconds,
                ApexConfig.i("wildMass.maximumHostEntrySeconds"));
        int seconds = Mth.m_14045_((int) Math.round(minSeconds
                        + normalized * (maxSeconds - minSeconds)),
                minSeconds, maxSeconds);
        return seconds * 20;
    }


    /**
     * Cancels if the target is gone, dead, over the All Black health limit, or no longer hostable
     * on a non-forced attempt. The first tick only fixes the duration; later ticks count up and
     * attach once the duration is reached.
     */
    private void tickHostAttempt(ServerLevel level) {
        Entity target = hostAttemptUuid == null ? null : level.m_8791_(hostAttemptUuid);
        boolean invalidAllBlackHost = target instanceof LivingEntity living
                && getVariant() == SymbioteVariant.ALL_BLACK
                && living.m_21223_() > ApexConfig.d("wildMass.allBlackMaxHostHealth");
        if (!(target instanceof LivingEntity livingTarget) || !livingTarget.m_6084_()
                || invalidAllBlackHost
                || (!forcedHostAttempt && !canHostTarget(livingTarget))) {
            cancelHostAttempt(level);
            return;
        }
        this.m_21563_().m_24960_(livingTarget, 45.0F, 45.0F);
        this.m_21573_().m_26573_();
        applyBondingSlowness(livingTarget);
        Vec3 slowDelta = this.m_20184_();
        this.m_20334_(0.0D, Math.min(0.0D, slowDelta.f_82480_), 0.0D);
        maintainHostLinkTentacles(level, livingTarget);
        if (supportCooldown-- <= 0) {
            supportCooldown = 3;
            updateMovementSupports(level);
        }
        Vec3 afterSupport = this.m_20184_();
        this.m_20334_(0.0D, Math.min(0.0D, afterSupport.f_82480_), 0.0D);
        this.f_19789_ = 0.0F;
        this.f_19864_ = true;
        if (hostAttemptTicks == 0) {
            if (hostAttemptDurationTicks <= 0) {
                hostAttemptDurationTicks = calculateHostEntryDurationTicks(livingTarget);
            }
            hostAttemptTicks = 1;
            return;
        }
        hostAttemptTicks++;
        if (hostAttemptTicks >= hostAttemptDurationTicks) {
            attachToHost(level, livingTarget);
        }
    }

    private void cancelHostAttempt(ServerLevel level) {
        hostAttemptUuid = null;
        hostAttemptTicks = 0;
        hostAttemptDurationTicks = 0;
        forcedHostAttempt = false;
        this.m_21573_().m_26573_();
        this.f_19794_ = false;
        this.m_20242_(false);
        clearHostLinkTentacles(level);
    }

    /**
     * Keeps this mass's host link tendrils (arm kind 5) within 14 blocks aimed at the target's
     * middle. It removes those aimed elsewhere or retracting, trims extras, and spawns missing
     * ones evenly around the target.
     */
    private void maintainHostLinkTentacles(ServerLevel level, LivingEntity target) {
        if (level == null || target == null || !target.m_6084_()) return;
        int wanted = hostGrabTentacleCount();
        AABB searchBox = this.m_20191_().m_82400_(14.0D);
        List<TendrilFxEntity> existing = new ArrayList<>();
        for (TendrilFxEntity entity : level.m_6443_(TendrilFxEntity.class, searchBox,
                candidate -> candidate.m_6084_()
                        && candidate.getArmKind() == 5
                        && candidate.getOwner() == this)) {
            if (!entity.isRetracting() && entity.getTargetId() == target.m_19879_()) {
                entity.setTargetId(target.m_19879_());
                entity.setTargetPos(target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5D, target.m_20189_());
                existing.add(entity);
            } else {
                entity.m_146870_();
            }
        }
        while (existing.size() > wanted) {
            TendrilFxEntity removed = existing.remove(existing.size() - 1);
            removed.m_146870_();
        }
        for (TendrilFxEntity entity : existing) {
            entity.setVisualVariantOrdinal(getVariant().ordinal());
        }
        for (int i = existing.size(); i < wanted; i++) {
            // Lifetime covers the entry plus 40 ticks, at least 80; a 160-tick entry gives 200 to
            // 206.
            int lifetime = Math.max(80, (hostAttemptDurationTicks > 0 ? hostAttemptDurationTicks : bondTicks()) + 40 + (i % 4) * 2);
            float length = (float) (Math.max(0.38D, getVariant().walkingLegGirth()) * (0.72D + (i % 3) * 0.08D));
            float arc = 0.32F + (i % 5) * 0.065F;
            float baseAngle = (6.2831855F * i) / Math.max(1, wanted);
            TendrilFxEntity tendril = TendrilFxEntity.spawnHostLink(
                    level, this, target, getVariant().parentStrain(), getVariant().ordinal(), length, arc, baseAngle);
            if (tendril.m_213877_()) break;
            tendril.setLifetime(lifetime);
        }
    }

    private void clearHostLinkTentacles(ServerLevel level) {
        if (level == null) return;
        AABB searchBox = this.m_20191_().m_82400_(14.0D);
        for (TendrilFxEntity entity : level.m_6443_(TendrilFxEntity.class, searchBox,
                candidate -> candidate.m_6084_()
                        && candidate.getArmKind() == 5
                        && candidate.getOwner() == this)) {
            entity.m_146870_();
        }
    }

    /**
     * Keeps a flat distance from the threat: it retreats when more than 0.25 closer than desired,
     * approaches when more than 0.85 farther, and otherwise stops. With no offset it uses the
     * facing direction.
     */
    private void maintainStandoffFrom(LivingEntity threat, double desiredDistance) {
        if (threat == null) return;
        Vec3 away = this.m_20182_().m_82546_(threat.m_20182_());
        away = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
        if (away.m_82556_() < 0.0001D) {
            double yaw = Math.toRadians(this.m_146908_());
            away = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        }
        double distance = away.m_82553_();
        Vec3 direction = away.m_82541_();
        if (distance < desiredDistance - 0.25D) {
            Vec3 retreat = threat.m_20182_().m_82549_(direction.m_82490_(desiredDistance + 0.35D));
            this.m_21573_().m_26519_(retreat.f_82479_, this.m_20186_(), retreat.f_82481_, 1.2D);
        } else if (distance > desiredDistance + 0.85D) {
            Vec3 approach = threat.m_20182_().m_82549_(direction.m_82490_(desiredDistance + 0.2D));
            this.m_21573_().m_26519_(approach.f_82479_, threat.m_20186_(), approach.f_82481_, 1.12D);
        } else {
            this.m_21573_().m_26573_();
        }
    }

    /**
     * Mermaids, chickens and an over-limit ALL_BLACK target end the attempt without hosting.
     * Otherwise it records the host, resets host timers and flags, hides the mass on the host with
     * no gravity or collision, adds sickness unless this is a deferred defender, and spawns the
     * visual.
     */
    private void attachToHost(ServerLevel level, LivingEntity target) {
        if (target instanceof ServerPlayer hostPlayer && MermaidSymbioteCompatibility.isMermaid(hostPlayer)) {
            cancelHostAttempt(level);
            return;
        }
        if (target instanceof Chicken) {
            cancelHostAttempt(level);
            return;
        }
        if (getVariant() == SymbioteVariant.ALL_BLACK
                && (target == null
                || target.m_21223_() > ApexConfig.d("wildMass.allBlackMaxHostHealth"))) {
            hostAttemptUuid = null;
            hostAttemptTicks = 0;
            hostAttemptDurationTicks = 0;
            forcedHostAttempt = false;
            return;
        }

        hostAttemptUuid = null;
        hostAttemptTicks = 0;
        hostAttemptDurationTicks = 0;
        forcedHostAttempt = false;

        this.hostUuid = target.m_20148_();
        this.f_19804_.m_135381_(DATA_HOST_ID, target.m_19879_());
        this.hostTicks = 0;
        this.hostMissingTicks = 0;
        this.guardianVillagerArmorUntil = 0L;
        this.guardianVillagerLastHurtTimestamp = ((getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN
                || getVariant() == SymbioteVariant.AGENT) && target instanceof Villager)
                ? target.m_21213_()
                : Integer.MIN_VALUE;
        this.nextGuardianVillagerDefenseTick = 0L;
        this.f_19804_.m_135381_(DATA_GUARDIAN_VILLAGER_ARMOR, false);
        this.agentGolemLastHurtTimestamp = target instanceof IronGolem ? target.m_21213_() : Integer.MIN_VALUE;
        this.nextAgentGolemTendrilAttackTick = 0L;
        this.f_19804_.m_135381_(DATA_AGENT_GOLEM_ARMOR, false);

        this.m_6710_(null);
        this.m_21573_().m_26573_();
        clearMovementSupports(level);
        this.m_6842_(true);
        this.m_20242_(true);
        this.f_19794_ = true;
        this.m_20256_(Vec3.f_82478_);
        this.m_6034_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        // Living fragments give 40 ticks of sickness, others 2400 (two minutes).
        int sicknessDuration = isLivingFragmentAssist() ? 40 : 2400;
        boolean deferredDefensiveHost = ((getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN
                || getVariant() == SymbioteVariant.AGENT) && target instanceof Villager)
                || (getVariant() == SymbioteVariant.AGENT && target instanceof IronGolem);
        if (!deferredDefensiveHost) {
            target.m_7292_(new MobEffectInstance(ModEffects.SYMBIOTE_SICKNESS.get(),
                    sicknessDuration, 0, false, false, true));
        }
        if (getVariant() == SymbioteVariant.AGENT && target instanceof IronGolem ironGolem) {
            ensureAgentGolemAttributes(ironGolem, true);
        }
        ensureHostVisual(level, target);
        // A negative mass in a villager has a 75 percent chance to reject it after 40 ticks.
        if (getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE && target instanceof Villager) {
            negativeHostWillReject = this.m_217043_().m_188500_() < 0.75D;
        } else {
            negativeHostWillReject = false;
        }
    }

    // ── Hosting ──

    private void tickHosting(ServerLevel level) {
        LivingEntity host = getHostedEntity();
        if (host == null) {
            hostMissingTicks++;
            if (hostMissingTicks > 100) {
                releaseHost(level, false);
            }
            return;
        }
        if (!host.m_6084_()) {
            if (separationAssist && isLivingFragmentAssist()) {
                beginFragmentRecovery(level, host.m_20182_());
                return;
            }
            if (separationAssist && tryJumpSeparationToNewHost(level, host.m_20182_())) {
                return;
            }
            if (separationAssist) {
                ServerPlayer owner = separationOwnerUuid == null
                        ? null
                        : level.m_7654_().m_6846_().m_11259_(separationOwnerUuid);
                finishSeparationAssist(owner);
                return;
            }
            releaseHost(level, false);
            return;
        }
        hostMissingTicks = 0;
        hostTicks++;
        this.m_6842_(true);
        this.m_20242_(true);
        this.f_19794_ = true;
        this.m_20256_(Vec3.f_82478_);
        this.m_6034_(host.m_20185_(), host.m_20186_(), host.m_20189_());
        this.f_19804_.m_135381_(DATA_HOST_ID, host.m_19879_());
        int sicknessDuration = isLivingFragmentAssist() ? 40 : 2400;
        boolean deferredDefensiveHost = ((getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN
                || getVariant() == SymbioteVariant.AGENT) && host instanceof Villager)
                || (getVariant() == SymbioteVariant.AGENT && host instanceof IronGolem);
        // Sickness is topped up only when it is missing, for the remainder of its window.
        if (!deferredDefensiveHost && hostTicks <= sicknessDuration && !host.m_21023_(ModEffects.SYMBIOTE_SICKNESS.get())) {
            host.m_7292_(new MobEffectInstance(ModEffects.SYMBIOTE_SICKNESS.get(),
                    Math.max(1, sicknessDuration - hostTicks), 0, false, false, true));
        }
        if (hostVisualId <= 0 || level.m_6815_(hostVisualId) == null) {
            ensureHostVisual(level, host);
        }

        // Wolf or cat fragment hosts ramp up armour; other hosts reset it.
        if (isLivingFragmentAssist() && host instanceof TamableAnimal animal
                && (animal instanceof Wolf || animal instanceof Cat)) {
            tickFragmentDogArmor(level, animal);
        } else if (fragmentDogArmorStage != 0) {
            fragmentDogArmorStage = 0;
        }

        if (host instanceof Parrot) {
            parrotArmorStage = Math.min(100, parrotArmorStage + 1);
        } else {
            parrotArmorStage = 0;
        }

        if (separationAssist && tickSeparatedHostOrders(level, host)) {
            return;
        }
        // Living fragments and tamed parrot hosts skip the phenotype behaviour and only run hosted combat.
        if (isLivingFragmentAssist() || (host instanceof Parrot parrotHost && parrotHost.m_21824_())) {
            HostedSymbioteCombat.tick(this, host, level, level.m_46467_());
            return;
        }
        SymbioteVariant.MobPhenotype phenotype = getVariant().mobPhenotype();
        if (getVariant() == SymbioteVariant.AGENT && host instanceof IronGolem ironGolem) {
            tickAgentGolemHost(level, ironGolem);
            return;
        }
        if (getVariant() == SymbioteVariant.AGENT && host instanceof Villager villager) {
            tickGuardianVillagerDefense(level, villager);
            return;
        }
        if (phenotype == SymbioteVariant.MobPhenotype.NEGATIVE) {
            ensureNegativeVillageAnchor(level);
            if (host instanceof Villager && negativeVillageAnchor != null
                    && !isWithinNegativeVillage(host.m_20183_())) {
                // A villager host carried out of the village is healed and released.
                host.m_5634_(host.m_21233_());
                negativeHostWillReject = false;
                releaseHost(level, false);
                this.m_21573_().m_26519_(negativeVillageAnchor.m_123341_() + 0.5D, negativeVillageAnchor.m_123342_(),
                        negativeVillageAnchor.m_123343_() + 0.5D, 1.18D);
                return;
            }
            tickNegativeHostedBehavior(level, host);
            // Rejection heals the villager, blocks it for 6000 ticks and targets the next villager
            // in the territory.
            if (negativeHostWillReject && hostTicks >= 40) {
                UUID rejectedHost = host.m_20148_();
                host.m_5634_(host.m_21233_());
                negativeRejectedHostUuid = rejectedHost;
                negativeRejectedUntil = level.m_46467_() + 6000L;
                negativeHostWillReject = false;
                releaseHost(level, false);
                LivingEntity nextTarget = findNextNegativeVillager(level);
                if (nextTarget != null) {
                    this.m_6710_(nextTarget);
                }
                return;
            }
        }
        // Predators kill their host after 6000 ticks; anomalies do the same to hosts under 20 max
        // health after 300.
        if (phenotype == SymbioteVariant.MobPhenotype.PREDATOR && hostTicks >= 6000) {
            releaseHost(level, true);
            return;
        }
        if (phenotype == SymbioteVariant.MobPhenotype.ANOMALIES
                && host.m_21233_() < 20.0F && hostTicks >= 300) {
            releaseHost(level, true);
            return;
        }
        if (phenotype == SymbioteVariant.MobPhenotype.GUARDIAN && host instanceof Villager villager) {
            tickGuardianVillagerDefense(level, villager);
            return;
        }
        if (host instanceof Mob mobHost) {
            // Once a second, predator, anomaly and royal hosts are aimed at the nearest phenotype
            // target within 14 blocks.
            if (hostTicks % 20 == 0) {
                if (phenotype == SymbioteVariant.MobPhenotype.PREDATOR
                        || phenotype == SymbioteVariant.MobPhenotype.ANOMALIES
                        || phenotype == SymbioteVariant.MobPhenotype.ROYAL) {
                    LivingEntity prey = findPhenotypeTarget(level, host, 14.0, true);
                    if (prey != null && prey != host) {
                        mobHost.m_6710_(prey);
                    }
                }
            }
        }

        if (phenotype != SymbioteVariant.MobPhenotype.NEGATIVE) {
            HostedSymbioteCombat.tick(this, host, level, level.m_46467_());
        }
    }

    /**
     * Returns true when it fully handled the host. Timed helpers end when the owner is gone or
     * time runs out. Mob hosts stay near the owner, hold still when the host's m_21827_ or the
     * owner's m_6047_ is true, and attack the owner's target or attacker within 24 blocks when in
     * line of sight.
     */
    private boolean tickSeparatedHostOrders(ServerLevel level, LivingEntity host) {
        ServerPlayer owner = separationOwnerUuid == null
                ? null
                : level.m_7654_().m_6846_().m_11259_(separationOwnerUuid);
        boolean livingFragment = isLivingFragmentAssist();
        if ((!livingFragment) && (owner == null || !owner.m_6084_() || level.m_46467_() >= separationReturnTime)) {
            finishSeparationAssist(owner);
            return true;
        }
        if (host instanceof Mob mobHost) {
            if (livingFragment && level.m_46467_() % 20L == 0L) {
                applyLivingFragmentBuffs(host);
            }
            if (owner != null && owner.m_6084_() && owner.m_9236_() == host.m_9236_()) {
                double distanceToOwner = host.m_20280_(owner);
                // Beyond 32 blocks the host is placed 1.2 blocks off the owner; beyond 18 it paths
                // toward them.
                if (distanceToOwner > 32.0D * 32.0D) {
                    host.m_6021_(owner.m_20185_() + 1.2D, owner.m_20186_(), owner.m_20189_() + 1.2D);
                    mobHost.m_21573_().m_26573_();
                } else if (distanceToOwner > 18.0D * 18.0D) {
                    mobHost.m_21573_().m_5624_(owner, 1.35D);
                }

                if ((host instanceof TamableAnimal animal && animal.m_21827_()) || owner.m_6047_()) {
                    mobHost.m_21573_().m_26573_();
                    mobHost.m_6710_(null);
                    return true;
                }

                LivingEntity ownerTarget = owner.m_21214_();
                if (ownerTarget == null || !validFragmentTarget(owner, host, ownerTarget)
                        || !TendrilPathing.hasDirectLineOfSight(host, ownerTarget)) {
                    ownerTarget = owner.m_21188_();
                }
                if (ownerTarget != null
                        && validFragmentTarget(owner, host, ownerTarget)
                        && owner.m_20280_(ownerTarget) <= 24.0D * 24.0D
                        && TendrilPathing.hasDirectLineOfSight(host, ownerTarget)) {
                    mobHost.m_6710_(ownerTarget);
                    mobHost.m_21563_().m_24960_(ownerTarget, 55.0F, 55.0F);
                    if (host.m_20280_(ownerTarget) > 8.0D) {
                        mobHost.m_21573_().m_5624_(ownerTarget, 1.3D);
                    }
                } else {
                    LivingEntity currentTarget = mobHost.m_5448_();
                    if (currentTarget != null && !validFragmentTarget(owner, host, currentTarget)) {
                        mobHost.m_6710_(null);
                    }
                    if (mobHost.m_5448_() == null && distanceToOwner > 8.0D * 8.0D) {
                        mobHost.m_21573_().m_5624_(owner, 1.15D);
                    }
                }
                return false;
            }
            mobHost.m_21573_().m_26573_();
            mobHost.m_6710_(null);
            return true;
        }
        return false;
    }

    /**
     * Excludes the host, the owner and the owner's tamed animals.
     */
    private static boolean validFragmentTarget(ServerPlayer owner, LivingEntity host, LivingEntity candidate) {
        if (candidate == null || !candidate.m_6084_() || candidate == host || candidate == owner) {
            return false;
        }
        if (candidate instanceof TamableAnimal animal && animal.m_21824_() && animal.m_21830_(owner)) {
            return false;
        }
        return true;
    }

    /**
     * Refreshes 60-tick effects every second. Guardians raise the f_19606_ amplifier and predators
     * the f_19596_ one; negatives add f_19605_, and predator, royal and anomaly phenotypes add
     * f_19600_.
     */
    private void applyLivingFragmentBuffs(LivingEntity host) {
        int resistance = getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN ? 1 : 0;
        int speed = getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR ? 1 : 0;
        host.m_7292_(new MobEffectInstance(MobEffects.f_19616_, 60, 1, false, false));
        host.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, resistance, false, false));
        host.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 60, speed, false, false));
        if (getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE) {
            host.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, false, false));
        }
        if (getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR
                || getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.ROYAL
                || getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.ANOMALIES) {
            host.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 60, 0, false, false));
        }
    }

    /**
     * Moves a timed helper to the nearest visible mob within 12 blocks of the death point. Returns
     * false when the owner is gone, time is up or no mob is found.
     */
    private boolean tryJumpSeparationToNewHost(ServerLevel level, Vec3 deathPos) {
        ServerPlayer owner = separationOwnerUuid == null
                ? null
                : level.m_7654_().m_6846_().m_11259_(separationOwnerUuid);
        if (owner == null || !owner.m_6084_() || level.m_46467_() >= separationReturnTime) {
            return false;
        }
        Mob newHost = (Mob) EntityQueryUtil.nearestTo(deathPos,
                level.m_6443_(Mob.class, new AABB(deathPos, deathPos).m_82400_(12.0D), e ->
                        e.m_6084_() && e != getHostedEntity() && !(e instanceof SymbioteMassEntity)
                                && TendrilPathing.hasDirectLineOfSight(this, e)));
        if (newHost == null) {
            return false;
        }
        releaseHost(level, false);
        this.m_6034_(deathPos.f_82479_, deathPos.f_82480_ + 0.2D, deathPos.f_82481_);
        level.m_8767_(ParticleTypes.f_123789_, deathPos.f_82479_, deathPos.f_82480_ + 0.6D, deathPos.f_82481_,
                18, 0.35D, 0.45D, 0.35D, 0.025D);
        beginSeparationAssist(owner, newHost, separationReturnTime);
        return true;
    }

    /**
     * A new hit by a living attacker opens a 900-tick armour window, but only when no window is
     * already open. During the window the villager gets a short effect, and every 16 ticks a
     * reachable attacker within 10 blocks is grabbed, slowed, pushed 0.20 and hit for 34 percent
     * of attack, at least 2.
     */
    private void tickGuardianVillagerDefense(ServerLevel level, Villager villager) {
        long now = level.m_46467_();
        net.minecraft.world.entity.LivingEntity attacker = villager.m_21188_();
        int hurtStamp = villager.m_21213_();

        boolean wasActive = guardianVillagerArmorUntil > now;
        if (hurtStamp != guardianVillagerLastHurtTimestamp) {
            guardianVillagerLastHurtTimestamp = hurtStamp;
            if (!wasActive && attacker != null && attacker.m_6084_() && attacker != villager) {
                guardianVillagerArmorUntil = now + 900L;
                this.f_19804_.m_135381_(DATA_GUARDIAN_VILLAGER_ARMOR, true);
                nextGuardianVillagerDefenseTick = now;
            }
        }

        boolean active = guardianVillagerArmorUntil > now;
        if (this.f_19804_.m_135370_(DATA_GUARDIAN_VILLAGER_ARMOR) != active) {
            this.f_19804_.m_135381_(DATA_GUARDIAN_VILLAGER_ARMOR, active);
        }
        if (!active) return;

        villager.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 10, 1, false, false, false));
        if (attacker == null || !attacker.m_6084_() || attacker == villager) return;
        if (villager.m_20280_(attacker) > 100.0D) return;

        if (now < nextGuardianVillagerDefenseTick || !com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing.canReach(villager, attacker)) {
            return;
        }
        nextGuardianVillagerDefenseTick = now + 16L;

        int count = 3;
        for (int i = 0; i < count; i++) {
            TendrilFxEntity arm = TendrilFxEntity.spawnGrab(
                    level, villager, attacker, 18 + (i * 2), getVariant().parentStrain());
            arm.setVisualVariantOrdinal(getVariant().ordinal());
            arm.setReachTicksOverride(6);
            arm.setGirth(0.72F + (i * 0.07F));
            arm.setArc(0.30F + (i * 0.08F), 6.2831855F * i / count);
        }

        attacker.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 24, 3, false, false));
        Vec3 away = attacker.m_20182_().m_82546_(villager.m_20182_());
        away = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
        if (away.m_82556_() > 1.0E-5D) {
            Vec3 push = away.m_82541_().m_82490_(0.20D);
            Vec3 motion = attacker.m_20184_();
            attacker.m_20334_(
                    (motion.f_82479_ * 0.45D) + push.f_82479_,
                    Math.max(motion.f_82480_, 0.08D),
                    (motion.f_82481_ * 0.45D) + push.f_82481_);
            attacker.f_19864_ = true;
        }

        attacker.m_6469_(
                level.m_269111_().m_269333_(this),
                Math.max(2.0F, (float) this.m_21133_(Attributes.f_22281_) * 0.34F));
    }

    /**
     * Keeps the golem bonuses, and a player's hit raises the mantle. With the mantle up, slots are
     * maintained every 5 ticks and a pending strike lands for 5. A player target more than 8
     * blocks away or at least 3 higher, but within 10, draws a mantle arm strike every 18 ticks.
     */
    private void tickAgentGolemHost(ServerLevel level, IronGolem golem) {
        ensureAgentGolemAttributes(golem, false);
        int hurtStamp = golem.m_21213_();
        if (hurtStamp != agentGolemLastHurtTimestamp) {
            agentGolemLastHurtTimestamp = hurtStamp;
            net.minecraft.world.entity.LivingEntity attacker = golem.m_21188_();
            if (attacker instanceof net.minecraft.server.level.ServerPlayer) {
                this.f_19804_.m_135381_(DATA_AGENT_GOLEM_ARMOR, true);
                nextAgentGolemTendrilAttackTick = Math.min(nextAgentGolemTendrilAttackTick, level.m_46467_());
            }
        }
        if (!this.f_19804_.m_135370_(DATA_AGENT_GOLEM_ARMOR)) {
            clearAgentGolemMantle(level, golem, false);
            return;
        }

        long now = level.m_46467_();
        if ((this.hostTicks % 5) == 0) ensureAgentGolemMantle(level, golem, now);
        if (agentGolemTendrilTargetUuid != null && now >= agentGolemTendrilImpactTick) {
            Entity raw = level.m_8791_(agentGolemTendrilTargetUuid);
            if (raw instanceof net.minecraft.server.level.ServerPlayer player
                    && player.m_6084_()
                    && golem.m_20280_(player) <= 100.0D
                    && com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing.canReach(golem, player)) {
                player.m_6469_(level.m_269111_().m_269333_(golem), 5.0F);
            }
            agentGolemTendrilTargetUuid = null;
            agentGolemTendrilImpactTick = 0L;
        }
        net.minecraft.world.entity.LivingEntity current = golem.m_5448_();
        if (!(current instanceof net.minecraft.server.level.ServerPlayer player) || !player.m_6084_()) return;
        double distSq = golem.m_20280_(player);
        boolean fartherThanMeleeAssist = distSq > 64.0D;
        boolean substantiallyHigher = player.m_20186_() - golem.m_20186_() >= 3.0D;
        if (!fartherThanMeleeAssist && !substantiallyHigher) return;
        if (distSq > 100.0D) return;

        if (now < nextAgentGolemTendrilAttackTick
                || agentGolemTendrilTargetUuid != null
                || !com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing.canReach(golem, player)) {
            return;
        }

        java.util.List<TendrilFxEntity> arms = agentGolemMantleArms(level, golem);
        TendrilFxEntity chosen = null;
        // Takes the first non-retracting arm without a job, clearing finished jobs along the way.
        for (TendrilFxEntity arm : arms) {
            if (arm.isRetracting()) continue;
            if (arm.hasMantleJob()) {
                int end = arm.getMantleJobEnd();
                if (end != 0 && now > end) {
                    arm.clearMantleJob();
                }
            }
            if (!arm.hasMantleJob()) {
                chosen = arm;
                break;
            }
        }
        if (chosen == null) return;

        chosen.setArmKind(2);
        chosen.setReachTicksOverride(4);
        chosen.beginMantleJob(player.m_20191_().m_82399_(), now);
        chosen.setTargetId(player.m_19879_());
        chosen.setWrapTarget(player.m_19879_());
        chosen.endMantleJob(now + 9L);
        agentGolemTendrilTargetUuid = player.m_20148_();
        agentGolemTendrilImpactTick = now + 4L;
        nextAgentGolemTendrilAttackTick = now + 18L;
    }

    /**
     * Adds +40 health and +5 damage, once each. With healNewBonus, newly added health is also
     * granted, up to the new maximum.
     */
    private void ensureAgentGolemAttributes(IronGolem golem, boolean healNewBonus) {
        if (golem == null) return;
        AttributeInstance health = golem.m_21051_(Attributes.f_22276_);
        boolean addedHealth = false;
        if (health != null && health.m_22111_(AGENT_GOLEM_HEALTH_MODIFIER) == null) {
            health.m_22118_(new AttributeModifier(AGENT_GOLEM_HEALTH_MODIFIER, "Agent symbiote golem health", 40.0D, AttributeModifier.Operation.ADDITION));
            addedHealth = true;
        }
        AttributeInstance damage = golem.m_21051_(Attributes.f_22281_);
        if (damage != null && damage.m_22111_(AGENT_GOLEM_DAMAGE_MODIFIER) == null) {
            damage.m_22118_(new AttributeModifier(AGENT_GOLEM_DAMAGE_MODIFIER, "Agent symbiote golem damage", 5.0D, AttributeModifier.Operation.ADDITION));
        }
        if (addedHealth && healNewBonus) golem.m_21153_(Math.min(golem.m_21233_(), golem.m_21223_() + 40.0F));
    }

    /**
     * Removes both bonuses and trims health down to the restored maximum.
     */
    private void removeAgentGolemAttributes(@Nullable net.minecraft.world.entity.LivingEntity host) {
        if (!(host instanceof IronGolem golem)) return;
        AttributeInstance health = golem.m_21051_(Attributes.f_22276_);
        if (health != null) health.m_22120_(AGENT_GOLEM_HEALTH_MODIFIER);
        AttributeInstance damage = golem.m_21051_(Attributes.f_22281_);
        if (damage != null) damage.m_22120_(AGENT_GOLEM_DAMAGE_MODIFIER);
        if (golem.m_21223_() > golem.m_21233_()) golem.m_21153_(golem.m_21233_());
    }

    private java.util.List<TendrilFxEntity> agentGolemMantleArms(
            ServerLevel level, IronGolem golem) {
        java.util.UUID ownerId = golem.m_20148_();
        return level.m_6443_(TendrilFxEntity.class, golem.m_20191_().m_82400_(32.0D),
                arm -> {
                    if (arm.m_213877_()
                            || arm.getMode() != 3
                            || arm.getVisualVariantOrdinal() != SymbioteVariant.AGENT.ordinal()) {
                        return false;
                    }
                    Entity owner = arm.getOwner();
                    return owner != null && ownerId.equals(owner.m_20148_());
                });
    }

    /**
     * Keeps one arm per slot from 4 to 9: duplicates and out-of-range slots are removed, and
     * missing slots are spawned.
     */
    private void ensureAgentGolemMantle(ServerLevel level, IronGolem golem, long now) {
        java.util.List<TendrilFxEntity> existing = agentGolemMantleArms(level, golem);
        java.util.Set<Integer> found = new HashSet<>();
        for (TendrilFxEntity arm : existing) {
            int slot = arm.getMantleSlot();
            if (slot < 4 || slot > 9 || !found.add(slot)) {
                arm.m_146870_();
                continue;
            }
            if (arm.hasMantleJob()) {
                int end = arm.getMantleJobEnd();
                if (end != 0 && now > end) {
                    arm.clearMantleJob();
                }
            }
        }
        for (int slot = 4; slot <= 9; slot++) {
            if (!found.contains(slot)) {
                TendrilFxEntity.spawnMobMantleArm(
                        level, golem, SymbioteVariant.AGENT, slot);
            }
        }
    }

    /**
     * Immediate removal on release, otherwise a 20-tick retract.
     */
    private void clearAgentGolemMantle(ServerLevel level, IronGolem golem, boolean immediate) {
        for (TendrilFxEntity arm : agentGolemMantleArms(level, golem)) {
            if (immediate) arm.m_146870_();
            else if (!arm.isRetracting()) arm.beginRetract(20);
        }
    }

    /**
     * Every 8 ticks, strangles the nearest reachable Enemy within 6 blocks. Every 10 ticks it also
     * heals up to 6 (at most every 600 ticks), damps long falls, reflects mob shots within 2.7
     * blocks, gives nearby items to villager hosts and opens the first closed door. Every 80 host
     * ticks it inspects a nearby creature.
     */
    private void tickNegativeHostedBehavior(ServerLevel level, net.minecraft.world.entity.LivingEntity host) {
        long now = level.m_46467_();

        net.minecraft.world.entity.LivingEntity hostile = (net.minecraft.world.entity.LivingEntity) com.obdenix.symbiotesunleashed.symbiote.util.EntityQueryUtil.nearestTo(host,
                level.m_6443_(net.minecraft.world.entity.LivingEntity.class,
                        host.m_20191_().m_82400_(6.0D),
                        e -> e != host && e.m_6084_() && (e instanceof net.minecraft.world.entity.monster.Enemy)
                                && com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing.canReach(host, e)));
        if (hostile != null && now >= nextNegativeHostStrangleTick) {
            nextNegativeHostStrangleTick = now + 8L;
            for (int i = 0; i < 3; i++) {
                TendrilFxEntity arm =
                        TendrilFxEntity.spawnGrab(
                                level, host, hostile, 22 + i * 2, getVariant().parentStrain());
                arm.setVisualVariantOrdinal(getVariant().ordinal());
                arm.setGirth(0.78F + i * 0.08F);
                arm.setArc(0.24F + i * 0.07F, (float) (6.2831855F * i / 3.0D));
            }
            hostile.m_20256_(hostile.m_20184_().m_82490_(0.08D));
            hostile.f_19864_ = true;
            hostile.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 16, 5, false, false));
            // Damage is 42 percent of attack, at least 2.5.
            hostile.m_6469_(level.m_269111_().m_269333_(this),
                    Math.max(2.5F, (float) this.m_21133_(Attributes.f_22281_) * 0.42F));
        }

        if (now < nextNegativeHostHelperTick) return;
        nextNegativeHostHelperTick = now + 10L;

        if (host.m_21223_() < host.m_21233_() && now >= nextNegativeHostHealTick) {
            nextNegativeHostHealTick = now + 600L;
            host.m_5634_(Math.min(6.0F, host.m_21233_() - host.m_21223_()));
            floodTargetWithTentacles(host, 3, 20);
        }

        // Break a long fall by damping downward motion.
        if (host.f_19789_ > 3.0F && host.m_20184_().f_82480_ < -0.2D) {
            net.minecraft.world.phys.Vec3 motion = host.m_20184_();
            host.m_20334_(motion.f_82479_ * 0.92D, Math.max(-0.1D, motion.f_82480_ * 0.22D), motion.f_82481_ * 0.92D);
            host.f_19864_ = true;
            for (int i = 0; i < 2; i++) {
                TendrilFxEntity arm =
                        TendrilFxEntity.spawnArm(
                                level, host,
                                host.m_20182_().m_82520_(i == 0 ? 1.2D : -1.2D, -1.0D, 0.0D),
                                14, getVariant().parentStrain(), 0, 3, 0.72F);
                arm.setVisualVariantOrdinal(getVariant().ordinal());
            }
        }

        net.minecraft.world.entity.projectile.Projectile shot = (net.minecraft.world.entity.projectile.Projectile) com.obdenix.symbiotesunleashed.symbiote.util.EntityQueryUtil.nearestTo(host,
                level.m_6443_(net.minecraft.world.entity.projectile.Projectile.class,
                        host.m_20191_().m_82400_(2.7D),
                        p -> p.m_6084_() && p.m_19749_() instanceof net.minecraft.world.entity.Mob && p.m_19749_() != host));
        if (shot != null && shot.m_19749_() instanceof net.minecraft.world.entity.Mob shooter) {
            TendrilFxEntity arm =
                    TendrilFxEntity.spawnArm(
                            level, host, shot.m_20182_(), 10, getVariant().parentStrain(), 0, 2, 0.68F);
            arm.setVisualVariantOrdinal(getVariant().ordinal());
            arm.setTargetId(shot.m_19879_());
            com.obdenix.symbiotesunleashed.symbiote.ability.SymbioteProjectileDefense.reflectNow(shot, host, shooter, 2.0D);
        }

        if (host instanceof net.minecraft.world.entity.npc.Villager villager) {
            net.minecraft.world.entity.item.ItemEntity item = (net.minecraft.world.entity.item.ItemEntity) com.obdenix.symbiotesunleashed.symbiote.util.EntityQueryUtil.nearestTo(host,
                    level.m_6443_(net.minecraft.world.entity.item.ItemEntity.class,
                            host.m_20191_().m_82400_(4.0D),
                            e -> e.m_6084_()
                                    && !e.m_32055_().m_41619_()
                                    && com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing.canReach(host, e.m_20182_())));
            if (item != null && tryInsertVillagerItem(villager, item)) {
                TendrilFxEntity arm =
                        TendrilFxEntity.spawnArm(
                                level, host, item.m_20182_(), 12, getVariant().parentStrain(), 0, 3, 0.64F);
                arm.setVisualVariantOrdinal(getVariant().ordinal());
            }
        }

        // Open the first closed door near the host.
        net.minecraft.core.BlockPos origin = host.m_20183_();
        for (net.minecraft.core.BlockPos pos : net.minecraft.core.BlockPos.m_121940_(
                origin.m_7918_(-2, -1, -2), origin.m_7918_(2, 2, 2))) {
            net.minecraft.world.level.block.state.BlockState state = level.m_8055_(pos);
            if (state.m_60734_() instanceof net.minecraft.world.level.block.DoorBlock
                    && state.m_61138_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61446_)
                    && !state.m_61143_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61446_)) {
                level.m_7731_(pos, state.m_61124_(
                        net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61446_, true), 3);
                TendrilFxEntity arm =
                        TendrilFxEntity.spawnArm(
                                level, host, net.minecraft.world.phys.Vec3.m_82512_(pos), 12,
                                getVariant().parentStrain(), 0, 3, 0.62F);
                arm.setVisualVariantOrdinal(getVariant().ordinal());
                break;
            }
        }

        if ((this.hostTicks % 80) == 0) {
            net.minecraft.world.entity.LivingEntity inspect = (net.minecraft.world.entity.LivingEntity) com.obdenix.symbiotesunleashed.symbiote.util.EntityQueryUtil.nearestTo(host,
                    level.m_6443_(net.minecraft.world.entity.LivingEntity.class,
                            host.m_20191_().m_82400_(5.0D),
                            e -> e != host && e.m_6084_()
                                    && !(e instanceof net.minecraft.world.entity.monster.Enemy)
                                    && !(e instanceof SymbioteMassEntity)));
            if (inspect != null) {
                TendrilFxEntity arm =
                        TendrilFxEntity.spawnGrab(
                                level, host, inspect, 24, getVariant().parentStrain());
                arm.setVisualVariantOrdinal(getVariant().ordinal());
                arm.setGirth(0.55F);
            }
        }
    }

    /**
     * Fills empty slots, then tops up matching stacks. Returns false if nothing moved; otherwise
     * removes or shrinks the item entity. For example, 20 items into a slot holding 50 of 64 moves
     * 14 and leaves 6.
     */
    private static boolean tryInsertVillagerItem(net.minecraft.world.entity.npc.Villager villager,
            net.minecraft.world.entity.item.ItemEntity item) {
        if (villager == null || item == null || !item.m_6084_() || item.m_32055_().m_41619_()) return false;
        net.minecraft.world.SimpleContainer container = villager.m_35311_();
        net.minecraft.world.item.ItemStack moving = item.m_32055_().m_41777_();
        int before = moving.m_41613_();
        for (int slot = 0; slot < container.m_6643_() && !moving.m_41619_(); slot++) {
            net.minecraft.world.item.ItemStack slotStack = container.m_8020_(slot);
            if (slotStack.m_41619_()) {
                int moved = Math.min(moving.m_41613_(), moving.m_41741_());
                net.minecraft.world.item.ItemStack placed = moving.m_41777_();
                placed.m_41764_(moved);
                container.m_6836_(slot, placed);
                moving.m_41774_(moved);
            } else if (net.minecraft.world.item.ItemStack.m_150942_(slotStack, moving)
                    && slotStack.m_41613_() < slotStack.m_41741_()) {
                int moved = Math.min(moving.m_41613_(), slotStack.m_41741_() - slotStack.m_41613_());
                if (moved > 0) {
                    slotStack.m_41769_(moved);
                    moving.m_41774_(moved);
                    container.m_6596_();
                }
            }
        }
        if (moving.m_41613_() == before) return false;
        if (moving.m_41619_()) item.m_146870_();
        else item.m_32045_(moving);
        return true;
    }

    /**
     * Clears combat state, Agent golem extras and sickness. With killHost it deals at least 1000
     * or four times max health. A surviving host that is not carrying a fragment gets two effects,
     * particles and a sound. Then all host fields are reset, gravity and collision restored, the
     * mass moved 0.6 out on X, and a 45-tick decision cooldown set.
     */
    public void releaseHost(ServerLevel level, boolean killHost) {
        HostedSymbioteCombat.clear(this.m_20148_(), level);
        LivingEntity host = getHostedEntity();
        Vec3 exit = host == null ? this.m_20182_() : host.m_20182_().m_82520_(0.6D, 0.1D, 0.0D);

        if (getVariant() == SymbioteVariant.AGENT && host instanceof IronGolem golem) {
            clearAgentGolemMantle(level, golem, true);
            removeAgentGolemAttributes(golem);
        }

        if (host != null) {
            host.m_21195_(ModEffects.SYMBIOTE_SICKNESS.get());

            if (killHost && host.m_6084_()) {
                // Damage scales with max health so the host dies.
                host.m_6469_(this.m_269291_().m_269333_(this), Math.max(1000.0F, host.m_21233_() * 4.0F));
            } else if (host.m_6084_() && !isLivingFragmentAssist()) {
                host.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1, false, false));    // slowness
                host.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0, false, false));   // weakness
                level.m_8767_(ParticleTypes.f_123762_, host.m_20185_(), host.m_20186_() + host.m_20206_() * 0.5D,
                        host.m_20189_(), 12, 0.3D, 0.4D, 0.3D, 0.02D);
                level.m_5594_(null, host.m_20183_(), SoundEvents.f_12470_, SoundSource.NEUTRAL, 0.65F, 0.72F);
            }
        }

        Entity visual = hostVisualId > 0 ? level.m_6815_(hostVisualId) : null;
        if (visual != null) visual.m_146870_();
        hostVisualId = -1;
        hostUuid = null;
        parrotBiteUntil = 0;
        parrotArmorStage = 0;
        this.f_19804_.m_135381_(DATA_HOST_ID, 0);
        guardianVillagerArmorUntil = 0L;
        guardianVillagerLastHurtTimestamp = Integer.MIN_VALUE;
        nextGuardianVillagerDefenseTick = 0L;
        this.f_19804_.m_135381_(DATA_GUARDIAN_VILLAGER_ARMOR, false);
        agentGolemLastHurtTimestamp = Integer.MIN_VALUE;
        nextAgentGolemTendrilAttackTick = 0L;
        agentGolemTendrilTargetUuid = null;
        agentGolemTendrilImpactTick = 0L;
        this.f_19804_.m_135381_(DATA_AGENT_GOLEM_ARMOR, false);
        this.hostTicks = 0;

        this.f_19794_ = false;
        this.m_20242_(false);
        this.m_6842_(false);
        this.m_6034_(exit.f_82479_, exit.f_82480_, exit.f_82481_);
        this.hostDecisionCooldown = 45;
    }

    /**
     * Skipped when the overlay exists; the id is stored only if the level accepts the new entity.
     */
    private void ensureHostVisual(ServerLevel level, LivingEntity host) {
        Entity existing = hostVisualId > 0 ? level.m_6815_(hostVisualId) : null;
        if (existing instanceof HostedSymbioteFxEntity) return;
        HostedSymbioteFxEntity fx = ModEntities.HOSTED_SYMBIOTE_FX.get().m_20615_(level);
        if (fx == null) return;
        fx.configure(host, getVariant(), this);
        if (level.m_7967_(fx)) hostVisualId = fx.m_19879_();
    }
    /**
     * Predators use 11 tendrils, guardians 2, others the config count.
     */
    private int hostGrabTentacleCount() {
        return switch (getVariant().mobPhenotype()) {
            case ANOMALIES -> defaultHostGrabTentacles();
            case PREDATOR -> 11;
            case ROYAL -> defaultHostGrabTentacles();
            case NEGATIVE -> defaultHostGrabTentacles();
            case GUARDIAN -> 2;
        };
    }
    private void spawnHostLinkTentacles(LivingEntity target, int lifetime) {
        if (target == null || !target.m_6084_()) return;
        int hostArms = hostGrabTentacleCount();
        for (int i = 0; i < hostArms; i++) {
            TendrilFxEntity arm = TendrilFxEntity.spawnTimedHostLink(m_9236_(), this, target, lifetime + (i % 4) * 2, getVariant().parentStrain());
            arm.setVisualVariantOrdinal(getVariant().ordinal());
            arm.setReachTicksOverride(5);
            arm.setGirth((float) (Math.max(0.38, getVariant().walkingLegGirth()) * (0.72 + (i % 3) * 0.08)));
            arm.setArc(0.32f + (i % 5) * 0.065f, 6.2831855f * i / Math.max(1, hostArms));
        }
    }

    /**
     * Count is clamped to 3 to 40, spread evenly around the target.
     */
    private void floodTargetWithTentacles(LivingEntity target, int count, int lifetime) {
        if (target == null || !target.m_6084_()) return;
        int actual = Mth.m_14045_(count, 3, 40);
        for (int i = 0; i < actual; i++) {
            TendrilFxEntity arm = TendrilFxEntity.spawnGrab(m_9236_(), this, target, lifetime + (i % 4) * 2, getVariant().parentStrain());
            arm.setVisualVariantOrdinal(getVariant().ordinal());
            arm.setReachTicksOverride(5);
            arm.setGirth((float) (Math.max(0.38, getVariant().walkingLegGirth()) * (0.72 + (i % 3) * 0.08)));
            arm.setArc(0.32f + (i % 5) * 0.065f, 6.2831855f * i / actual);
        }
    }

    /**
     * Only a negative mass exorcises, and only a non-negative, uncontained, non-Vael mass inside
     * its territory; a Vael victim makes it flee instead.
     */
    private void beginNegativeExorcism(SymbioteMassEntity victim) {
        if (victim == null || victim.isGlassContained() || victim == this
                || getVariant().mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE
                || victim.getVariant() == SymbioteVariant.VAELTHORN
                || victim.getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE
                || !isWithinNegativeVillage(victim.m_20183_())) {
            if (victim != null && victim.getVariant() == SymbioteVariant.VAELTHORN) {
                fleeFromVaelMass(victim);
            }
            return;
        }
        negativeVictimUuid = victim.m_20148_();
        victim.setBleachProgress(0f);
        negativeExorcismTicks = 0;
        negativeExorcismHostBaseY = 0;
        m_6710_(null);
        m_21573_().m_26573_();
        if (m_9236_() instanceof ServerLevel level) clearMovementSupports(level);
    }

    /**
     * Ends if the victim is contained, gone, Vael, negative or outside the territory. At tick 0 it
     * waits at standoff. While the victim has a host, that host is lifted one block and ejected at
     * the eject tick. The victim is then pulled in, bleaching to 1, and removed at the total,
     * adding one growth.
     */
    private void tickNegativeExorcism(ServerLevel level) {
        if (negativeVictimUuid != null
                && level.m_8791_(negativeVictimUuid) instanceof SymbioteMassEntity protectedVictim
                && protectedVictim.isGlassContained()) {
            negativeVictimUuid = null;
            negativeExorcismTicks = 0;
            return;
        }
        if (supportCooldown-- <= 0) {
            supportCooldown = 3;
            updateMovementSupports(level);
        }
        Entity raw = negativeVictimUuid == null ? null : level.m_8791_(negativeVictimUuid);
        if (!(raw instanceof SymbioteMassEntity victim) || !victim.m_6084_()
                || victim.getVariant() == SymbioteVariant.VAELTHORN
                || victim.getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE
                || !isWithinNegativeVillage(victim.m_20183_())) {
            if (raw instanceof SymbioteMassEntity escaped && escaped.m_6084_()) {
                escaped.setBleachProgress(0f);
                if (escaped.getVariant() == SymbioteVariant.VAELTHORN) fleeFromVaelMass(escaped);
            }
            negativeVictimUuid = null;
            negativeExorcismTicks = 0;
            negativeExorcismHostBaseY = 0;
            clearHostLinkTentacles(level);
            return;
        }
        LivingEntity hosted = victim.getHostedEntity();
        LivingEntity initialFocus = hosted != null ? hosted : victim;
        if (negativeExorcismTicks == 0) {
            // Wait at standoff range before latching on.
            maintainStandoffFrom(initialFocus, hostStandoff());
            m_21563_().m_24960_(initialFocus, 45f, 45f);
            double dx = m_20185_() - initialFocus.m_20185_();
            double dz = m_20189_() - initialFocus.m_20189_();
            double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
            // Latches only within -0.25 to +0.75 of the standoff distance.
            if (horizontalDistance < hostStandoff() - 0.25 || horizontalDistance > hostStandoff() + 0.75) return;
            negativeExorcismTicks = 1;
            if (hosted != null) negativeExorcismHostBaseY = hosted.m_20186_();
            spawnHostLinkTentacles(initialFocus, hosted != null ? negativeExorcismEjectTick() : negativeExorcismTotalTicks());
            return;
        }
        negativeExorcismTicks++;
        if (negativeExorcismTicks <= negativeExorcismEjectTick() && hosted != null) {
            // Lift the host until the symbiote is ejected from it.
            maintainStandoffFrom(hosted, hostStandoff());
            m_21563_().m_24960_(hosted, 45f, 45f);
            if (hosted instanceof Mob hostedMob) hostedMob.m_21573_().m_26573_();
            double desiredY = negativeExorcismHostBaseY + 1.0;
            // Lift speed is 28 percent of the remaining rise, within -0.09 to 0.16.
            double yMotion = Mth.m_14008_((desiredY - hosted.m_20186_()) * 0.28, -0.09, 0.16);
            hosted.m_20334_(0, yMotion, 0);
            hosted.f_19789_ = 0;
            hosted.f_19864_ = true;
            if (negativeExorcismTicks == negativeExorcismEjectTick()) {
                Vec3 hostPos = hosted.m_20182_();
                victim.releaseHost(level, false);
                hosted.m_5634_(hosted.m_21233_());
                hosted.m_20256_(Vec3.f_82478_);
                victim.m_6034_(hostPos.f_82479_, hostPos.f_82480_ + 0.15, hostPos.f_82481_);
                victim.m_21573_().m_26573_();
                victim.m_6710_(null);
                spawnHostLinkTentacles(victim, negativeExorcismTotalTicks() - negativeExorcismEjectTick() + 2);
            }
            return;
        }
        m_21573_().m_26573_();
        m_21563_().m_24960_(victim, 45f, 45f);
        victim.m_21573_().m_26573_();
        victim.m_6710_(null);
        // A victim with no host is pulled from tick 1, so bleaching spans the whole exorcism.
        int pullStart = hosted == null && negativeExorcismTicks <= negativeExorcismEjectTick()
                ? 1
                : negativeExorcismEjectTick();
        double phase = Mth.m_14008_((double) (negativeExorcismTicks - pullStart) / Math.max(1, negativeExorcismTotalTicks() - pullStart), 0, 1);
        victim.setBleachProgress((float) phase);
        Vec3 mouth = m_20182_().m_82520_(0, Math.max(0.35, m_20206_() * 0.55), 0);
        Vec3 victimCenter = victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.45, 0);
        Vec3 pull = mouth.m_82546_(victimCenter);
        if (pull.m_82556_() > 0.01) {
            // Pull speed grows with the square of progress, from 0.018 to 0.093.
            double speed = 0.018 + 0.075 * phase * phase;
            Vec3 motion = pull.m_82541_().m_82490_(speed);
            victim.m_20334_(motion.f_82479_, Math.max(-0.03, motion.f_82480_), motion.f_82481_);
            victim.f_19789_ = 0;
            victim.f_19864_ = true;
        }
        if (negativeExorcismTicks >= negativeExorcismTotalTicks()) {
            victim.setBleachProgress(1f);
            spawnHostLinkTentacles(victim, 18);
            victim.dropFormerHostItemsToWorld();
            victim.clearFormerHostMarker(level);
            TendrilFxEntity.clearTransientForOwner(level, this);
            victim.m_146870_();
            if (getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE) {
                f_19804_.m_135381_(DATA_GROWTH, f_19804_.m_135370_(DATA_GROWTH) + 1);
            }
            negativeVictimUuid = null;
            negativeExorcismTicks = 0;
            negativeExorcismHostBaseY = 0;
        }
    }

    /**
     * Ignores ALL_BLACK, contained or self victims, and any second victim. Frees the victim's
     * host, locks it and floods it with tendrils for tickGenericConsumption.
     */
    private void consumeSymbiote(SymbioteMassEntity victim) {
        if (!(m_9236_() instanceof ServerLevel level) || victim == null
                || victim.getVariant() == SymbioteVariant.ALL_BLACK || victim.isGlassContained() || victim == this
                || genericConsumeVictimUuid != null) return;
        if (victim.isHosting()) victim.releaseHost(level, false);
        genericConsumeVictimUuid = victim.m_20148_();
        genericConsumeTicks = 0;
        victim.setBondContestLocked(true);
        victim.setConsumptionProgress(0f);
        floodTargetWithTentacles(victim, Math.max(6, getVariant().walkingLegCount()), 72);
        m_6710_(null);
        m_21573_().m_26573_();
    }

    /**
     * Pulls and shrinks the victim over 60 ticks (negatives do not shrink it) and refloods it
     * every 18 ticks. It then drops the victim's items, removes it, and grows by one with a full
     * heal.
     */
    private void tickGenericConsumption(ServerLevel level) {
        Entity raw = genericConsumeVictimUuid == null ? null : level.m_8791_(genericConsumeVictimUuid);
        if (!(raw instanceof SymbioteMassEntity victim) || !victim.m_6084_() || victim.isGlassContained()) {
            genericConsumeVictimUuid = null;
            genericConsumeTicks = 0;
            return;
        }
        genericConsumeTicks++;
        m_21573_().m_26573_();
        m_6710_(null);
        victim.setBondContestLocked(true);
        float phase = Mth.m_14036_(genericConsumeTicks / 60f, 0f, 1f);
        if (getVariant().mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE) {
            victim.setConsumptionProgress(phase);
        }
        Vec3 mouth = m_20182_().m_82520_(0, Math.max(0.25, m_20206_() * 0.45), 0);
        Vec3 pull = mouth.m_82546_(victim.m_20182_());
        if (pull.m_82556_() > 0.01) {
            // Pull speed rises from 0.035 to 0.125 with progress.
            victim.m_20256_(pull.m_82541_().m_82490_(0.035 + 0.09 * phase));
            victim.f_19864_ = true;
        }
        if (genericConsumeTicks % 18 == 0) floodTargetWithTentacles(victim, Math.max(6, getVariant().walkingLegCount()), 28);
        if (genericConsumeTicks < 60) return;
        victim.dropFormerHostItemsToWorld();
        victim.clearFormerHostMarker(level);
        TendrilFxEntity.clearTransientForOwner(level, this);
        victim.m_146870_();
        genericConsumeVictimUuid = null;
        genericConsumeTicks = 0;
        f_19804_.m_135381_(DATA_GROWTH, f_19804_.m_135370_(DATA_GROWTH) + 1);
        applyGrowthAttributes();
        m_21153_(m_21233_());
    }

    /**
     * Sets stats from config by phenotype and growth. For example, with base health 20 and attack
     * 8, a predator with 3 growth gets 32 health and 16.4 attack, and an anomaly with 3 gets 78
     * and 14.
     */
    private void applyGrowthAttributes() {
        int growth = getConsumedSymbiotes();
        AttributeInstance maxHealth = m_21051_(Attributes.f_22276_);
        AttributeInstance attack = m_21051_(Attributes.f_22281_);
        SymbioteVariant.MobPhenotype phenotype = getVariant().mobPhenotype();
        boolean anomalies = phenotype == SymbioteVariant.MobPhenotype.ANOMALIES;
        boolean predator = phenotype == SymbioteVariant.MobPhenotype.PREDATOR;
        // Predator growth counts only up to 10.
        int predatorGrowth = Mth.m_14045_(growth, 0, 10);
        double baseHealth = Math.max(1.0, ApexConfig.d("wildMass.baseMaxHealth"));
        double baseAttack = Math.max(0.0, ApexConfig.d("wildMass.baseAttackDamage"));
        double healthBase = getVariant() == SymbioteVariant.ALL_BLACK ? 80.0 : switch (phenotype) {
            case ANOMALIES -> baseHealth * 3.0 + growth * 6.0;
            case ROYAL -> baseHealth * 2.0;
            case NEGATIVE -> baseHealth * 1.4;
            case PREDATOR -> baseHealth + predatorGrowth * 4.0;
            case GUARDIAN -> baseHealth * 1.5;
        };
        double attackBase = getVariant() == SymbioteVariant.ALL_BLACK ? 30.0
                : predator ? Math.min(36.0, baseAttack + predatorGrowth * 2.8)
                : baseAttack + (anomalies ? growth * 2.0 : 0.0);
        if (getVariant() == SymbioteVariant.VAELTHORN) attackBase = 46.0;
        if (getVariant() == SymbioteVariant.MIRRA) {
            healthBase = baseHealth * 1.3;
            attackBase = baseAttack * 1.75;
        }
        // Former drops: predators get 60 health and double attack capped at 36; others triple
        // their health and double their attack.
        if (formerPlayerDrop) {
            if (predator) {
                healthBase = Math.min(60.0, Math.max(60.0, healthBase));
                attackBase = Math.min(36.0, attackBase * 2.0);
            } else {
                healthBase *= 3.0;
                attackBase *= 2.0;
            }
        }
        if (maxHealth != null) maxHealth.m_22100_(healthBase);
        if (attack != null) attack.m_22100_(attackBase);

        var speed = m_21051_(Attributes.f_22279_);
        var follow = m_21051_(Attributes.f_22277_);
        var knockback = m_21051_(Attributes.f_22278_);
        if (speed != null) speed.m_22100_(Math.max(0.01, ApexConfig.d("wildMass.baseMovementSpeed")
                * (getVariant() == SymbioteVariant.MIRRA ? 1.3 : 1.0)));
        if (follow != null) follow.m_22100_(Math.max(1.0, ApexConfig.d("wildMass.baseFollowRange")));
        if (knockback != null) {
            double phenotypeKnockback = switch (phenotype) {
                case PREDATOR -> ApexConfig.d("wildMass.baseKnockbackResistance");
                case GUARDIAN -> 0.45;
                case NEGATIVE -> 0.35;
                case ANOMALIES -> 0.65;
                case ROYAL -> 0.4;
            };
            // Knockback resistance is the larger of the config base and the phenotype value,
            // within 0 to 1.
            knockback.m_22100_(Mth.m_14008_(Math.max(ApexConfig.d("wildMass.baseKnockbackResistance"), phenotypeKnockback), 0, 1));
        }
        if (m_21223_() > m_21233_()) m_21153_(m_21233_());
    }
    /**
     * Non-Vael masses flee VAELTHORN. Masses also flee variants they fear, non-negative masses
     * flee negatives, and guardians flee predators. ALL_BLACK and followers never flee.
     */
    private boolean shouldFleeFrom(SymbioteMassEntity other) {
        if (other == null || other == this) return false;
        if (getVariant() == SymbioteVariant.ALL_BLACK || allBlackFollower) return false;
        if (other.getVariant() == SymbioteVariant.VAELTHORN && getVariant() != SymbioteVariant.VAELTHORN) {
            return true;
        }
        if (ApexPhenotypeHierarchy.fears(getVariant(), other.getVariant())) {
            return true;
        }
        SymbioteVariant.MobPhenotype mine = getVariant().mobPhenotype();
        SymbioteVariant.MobPhenotype theirs = other.getVariant().mobPhenotype();
        if (mine != SymbioteVariant.MobPhenotype.NEGATIVE && theirs == SymbioteVariant.MobPhenotype.NEGATIVE) {
            return true;
        }
        return mine == SymbioteVariant.MobPhenotype.GUARDIAN && theirs == SymbioteVariant.MobPhenotype.PREDATOR;
    }
    /**
     * Only bonded, living, non-spectating players whose variant this one fears.
     */
    private boolean shouldFleeFromApexPlayer(ServerPlayer other) {
        if (other == null || !other.m_6084_() || other.m_5833_()) return false;
        SymbioteProfile profile = SymbioteTracker.get(other.m_284548_()).peek(other.m_20148_());
        return profile != null && profile.stage.isBonded()
                && ApexPhenotypeHierarchy.fears(getVariant(), SymbioteVariant.forPlayer(other));
    }
    /**
     * Guardians find nothing here.
     */
    @Nullable LivingEntity findHostedRoutineTarget(ServerLevel level, LivingEntity host, double range) {
        if (getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN) return null;
        return findPhenotypeTarget(level, host, range, true);
    }
    /**
     * Scores by squared distance, cut for preferred prey: × 0.2 on Enemy mobs for predators, × 0.1
     * on masses for negatives, and × 0.28 on Enemy mobs near villagers for RAVOK. A predator
     * therefore prefers an Enemy at 10 blocks (100, cut to 20) over an animal at 5 (25).
     */
    @Nullable private LivingEntity findPhenotypeTarget(
            ServerLevel level, LivingEntity origin, double range, boolean hostedBody) {
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
                origin.m_20191_().m_82400_(range),
                e -> e != origin && e.m_6084_()
                        && !(e instanceof Player)
                        && !(e instanceof ArmorStand));
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity candidate : candidates) {
            if (candidate == this || !isValidPhenotypeTarget(candidate, hostedBody)) continue;
            double score = origin.m_20280_(candidate);
            if (getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR && candidate instanceof Enemy) score *= 0.2;
            if (getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE && candidate instanceof SymbioteMassEntity) score *= 0.1;
            if (getVariant() == SymbioteVariant.RAVOK && candidate instanceof Enemy) {
                // Prefer hostiles that are near villagers.
                boolean threatensVillage = !level.m_6443_(Villager.class, candidate.m_20191_().m_82400_(8)
                        , LivingEntity::m_6084_).isEmpty();
                if (threatensVillage) score *= 0.28;
            }
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * On a hosted body, passive creatures do not qualify through the passive shortcut, and AGENT
     * bodies take nothing. Enemies suit predators, anomalies and RAVOK; masses suit predators and
     * anomalies, and negatives inside their territory. Otherwise MIRRA skips the f_21641_ mob
     * type, and the phenotype rules apply.
     */
    private boolean isValidPhenotypeTarget(LivingEntity candidate, boolean hostedBody) {
        if (candidate == null || candidate == this || candidate instanceof Player || candidate instanceof ArmorStand || candidate instanceof Chicken) {
            return false;
        }
        if (candidate instanceof Sheep mysterySheep && MysterySheepEvents.isMysterySheep(mysterySheep)) {
            return false;
        }
        SymbioteVariant.MobPhenotype mine = getVariant().mobPhenotype();
        if (getVariant() == SymbioteVariant.AGENT && !hostedBody) {
            return candidate instanceof Villager || candidate instanceof IronGolem;
        }
        if (getVariant() == SymbioteVariant.AGENT && hostedBody) {
            return false;
        }
        if (!hostedBody && getVariant() == SymbioteVariant.ALL_BLACK && !(candidate instanceof SymbioteMassEntity)) {
            return candidate.m_21223_() <= ApexConfig.d("wildMass.allBlackMaxHostHealth");
        }
        if (!hostedBody && isUniversalPassiveHost(candidate)) {
            return true;
        }
        if (candidate instanceof Enemy) {
            return switch (mine) {
                case PREDATOR -> true;
                case NEGATIVE -> getVariant() == SymbioteVariant.RAVOK;
                case ANOMALIES -> true;
                case ROYAL -> false;
                case GUARDIAN -> false;
            };
        }
        if (candidate instanceof SymbioteMassEntity other) {
            if (other.getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE && mine != SymbioteVariant.MobPhenotype.NEGATIVE) {
                return false;
            }
            return switch (mine) {
                case PREDATOR, ANOMALIES -> true;
                case NEGATIVE -> other.getVariant().mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE
                        && isWithinNegativeVillage(other.m_20183_());
                case ROYAL, GUARDIAN -> false;
            };
        }
        if (getVariant() == SymbioteVariant.MIRRA) {
            return candidate.m_6336_() != MobType.f_21641_;
        }
        if (getVariant() == SymbioteVariant.RAVOK && candidate instanceof Enemy) {
            return true;
        }
        return switch (mine) {
            case PREDATOR -> true;
            case ANOMALIES -> true;
            case ROYAL -> candidate instanceof Villager || candidate.m_21233_() > 20.0F;
            case NEGATIVE -> candidate instanceof Villager && isWithinNegativeVillage(candidate.m_20183_())
                    && (!candidate.m_20148_().equals(negativeRejectedHostUuid)
                    || m_9236_().m_46467_() >= negativeRejectedUntil);
            case GUARDIAN -> candidate instanceof Villager || candidate.m_21233_() <= 20.0F;
        };
    }

    /**
     * Uses the nearest villager in a 36-block box or, with none, the mass's own position; the
     * anchor is set only once.
     */
    private void ensureNegativeVillageAnchor(ServerLevel level) {
        if (getVariant().mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE || negativeVillageAnchor != null) {
            return;
        }
        List<Villager> villagers = level.m_6443_(Villager.class, m_20191_().m_82400_(36.0D), LivingEntity::m_6084_);
        Villager nearest = villagers.stream().min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
        negativeVillageAnchor = nearest == null ? m_20183_() : nearest.m_20183_();
    }

    /**
     * Compares block centres horizontally only. For example, with radius 32 and anchor (0, 64, 0),
     * the position (20, 80, 20) is inside at 28.3.
     */
    private boolean isWithinNegativeVillage(BlockPos pos) {
        if (negativeVillageAnchor == null || pos == null) {
            return true;
        }
        double dx = pos.m_123341_() + 0.5D - (negativeVillageAnchor.m_123341_() + 0.5D);
        double dz = pos.m_123343_() + 0.5D - (negativeVillageAnchor.m_123343_() + 0.5D);
        return dx * dx + dz * dz <= negativeVillageRadius() * negativeVillageRadius();
    }

    /**
     * Free negative masses outside the territory drop target and entry and walk back to the
     * anchor.
     */
    private void enforceNegativeVillageBoundary(ServerLevel level) {
        if (negativeVillageAnchor == null || isHosting() || isAbsorbing() || negativeVictimUuid != null || isWithinNegativeVillage(m_20183_())) {
            return;
        }
        m_6710_(null);
        hostAttemptUuid = null;
        hostAttemptTicks = 0;
        hostAttemptDurationTicks = 0;
        m_21573_().m_26519_(negativeVillageAnchor.m_123341_() + 0.5D, negativeVillageAnchor.m_123342_(),
                negativeVillageAnchor.m_123343_() + 0.5D, 1.22D);
    }

    /**
     * Nearest eligible villager inside the territory, within 16 blocks up or down of the anchor.
     */
    @Nullable
    private LivingEntity findNextNegativeVillager(ServerLevel level) {
        if (negativeVillageAnchor == null) {
            return null;
        }
        AABB search = new AABB(negativeVillageAnchor.m_123341_() - negativeVillageRadius(), negativeVillageAnchor.m_123342_() - 16.0D,
                negativeVillageAnchor.m_123343_() - negativeVillageRadius(), negativeVillageAnchor.m_123341_() + negativeVillageRadius() + 1.0D,
                negativeVillageAnchor.m_123342_() + 16.0D, negativeVillageAnchor.m_123343_() + negativeVillageRadius() + 1.0D);
        return EntityQueryUtil.nearestTo(this, level.m_6443_(Villager.class, search, v -> v.m_6084_()
                && isWithinNegativeVillage(v.m_20183_())
                && (!v.m_20148_().equals(negativeRejectedHostUuid) || level.m_46467_() >= negativeRejectedUntil)));
    }

    /**
     * Acts on the first handled player within 12 blocks. Vael players are fled and All Black
     * players ignored. Other bonded players are exorcised within 5.5 blocks unless resisted or
     * busy, or are walk-seized 20 blocks away. Unbonded players within 8 blocks may be healed once
     * per cooldown.
     */
    private void tickNegativePlayerInteractions(ServerLevel level) {
        if (getVariant().mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE || isHosting() || isAbsorbing() || hostAttemptUuid != null || negativeVictimUuid != null) {
            return;
        }
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_() || player.m_5833_() || m_20280_(player) > 144.0D) {
                continue;
            }
            SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
            boolean bonded = (profile != null && profile.stage.isBonded()) || AddonSymbioteUtil.hasAddonSymbiote(player);
            boolean negativeBond = bonded && SymbioteVariant.forPlayer(player).mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE;
            if (bonded && SymbioteVariant.forPlayer(player) == SymbioteVariant.VAELTHORN) {
                fleeFromVaelPlayer(player);
                continue;
            }
            if (bonded && AllBlackEvents.isAllBlack(player)) {
                m_6710_(null);
                m_21573_().m_26573_();
                continue;
            }
            if (bonded && !negativeBond) {
                if (SymbioteBondContest.isBusy(player)) {
                    continue;
                }
                if (SymbioteBondContest.hasNegativeResistance(player)) {
                    if (profile != null) {
                        forceBondedPlayerAway(level, player, profile);
                    }
                    continue;
                }
                if (m_20280_(player) <= 30.25D) {
                    if (!SymbioteBondContest.beginNegativeExorcism(player, this)) {
                        continue;
                    }
                } else {
                    if (profile != null) {
                        forceBondedPlayerAway(level, player, profile);
                    }
                    m_21573_().m_5624_(player, 1.3D);
                    m_21563_().m_24960_(player, 45.0F, 45.0F);
                    continue;
                }
            } else {
                if (negativeHealingPlayerUuid != null || m_5448_() != null || player.getPersistentData().m_128454_("symbiotesunleashed_negative_heal_until") > level.m_46467_()
                        || !(m_20280_(player) <= 64.0D)) {
                    continue;
                }
                beginNegativePlayerHeal(level, player);
            }
            return;
        }
    }

    /**
     * Seizes the player toward a surface point 20 blocks farther from this mass.
     */
    private void forceBondedPlayerAway(ServerLevel level, ServerPlayer player, SymbioteProfile profile) {
        Vec3 away = player.m_20182_().m_82546_(m_20182_());
        away = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
        if (away.m_82556_() < 0.01D) {
            away = new Vec3(1.0D, 0.0D, 0.0D);
        }
        away = away.m_82541_().m_82490_(20.0D);
        int x = Mth.m_14107_(player.m_20185_() + away.f_82479_);
        int z = Mth.m_14107_(player.m_20189_() + away.f_82481_);
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos destination = new BlockPos(x, y, z);
        WalkSeizure.start(player, level, profile, destination, true);
    }

    /**
     * Both flee helpers clear the target and path 12 blocks straight away at speed 1.38.
     */
    private void fleeFromVaelPlayer(ServerPlayer player) {
        if (player == null) {
            return;
        }
        m_6710_(null);
        negativeHealingPlayerUuid = null;
        negativeHealingTicks = 0;
        Vec3 away = m_20182_().m_82546_(player.m_20182_());
        away = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
        if (away.m_82556_() < 0.01D) {
            away = new Vec3(1.0D, 0.0D, 0.0D);
        }
        away = away.m_82541_().m_82490_(12.0D);
        m_21573_().m_26519_(m_20185_() + away.f_82479_, m_20186_(), m_20189_() + away.f_82481_, 1.38D);
    }

    private void fleeFromVaelMass(SymbioteMassEntity vael) {
        if (vael == null) {
            return;
        }
        m_6710_(null);
        Vec3 away = m_20182_().m_82546_(vael.m_20182_());
        away = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
        if (away.m_82556_() < 0.01D) {
            away = new Vec3(1.0D, 0.0D, 0.0D);
        }
        away = away.m_82541_().m_82490_(12.0D);
        m_21573_().m_26519_(m_20185_() + away.f_82479_, m_20186_(), m_20189_() + away.f_82481_, 1.38D);
    }

    /**
     * Sets a 6000-tick cooldown on the player, holds still and sends a grab tendril.
     */
    private void beginNegativePlayerHeal(ServerLevel level, ServerPlayer player) {
        negativeHealingPlayerUuid = player.m_20148_();
        negativeHealingTicks = 0;
        negativeHealingBaseY = player.m_20186_();
        player.getPersistentData().m_128356_("symbiotesunleashed_negative_heal_until", level.m_46467_() + 6000L);
        m_21573_().m_26573_();
        m_6710_(null);
        TendrilFxEntity arm = TendrilFxEntity.spawnGrab(level, this, player, 34, getVariant().parentStrain());
        arm.setVisualVariantOrdinal(getVariant().ordinal());
        arm.setGirth(0.92F);
        arm.setArc(0.31F, m_217043_().m_188501_() * (float) (Math.PI * 2.0D));
    }

    /**
     * Slows the player's horizontal motion, fully heals them at tick 16 and ends at 28. A player
     * who bonded to a non-negative symbiote in the meantime is exorcised or seized instead.
     */
    private void tickNegativePlayerHeal(ServerLevel level) {
        ServerPlayer player = negativeHealingPlayerUuid == null ? null : level.m_7654_().m_6846_().m_11259_(negativeHealingPlayerUuid);
        if (player == null || !player.m_6084_() || m_20280_(player) > 144.0D) {
            negativeHealingPlayerUuid = null;
            negativeHealingTicks = 0;
            return;
        }
        SymbioteProfile profile = SymbioteTracker.get(level).getOrLoad(player);
        if (profile.stage.isBonded() && SymbioteVariant.forPlayer(player).mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE) {
            negativeHealingPlayerUuid = null;
            negativeHealingTicks = 0;
            if (SymbioteVariant.forPlayer(player) == SymbioteVariant.VAELTHORN) {
                fleeFromVaelPlayer(player);
                return;
            }
            if (!SymbioteBondContest.isBusy(player) && !SymbioteBondContest.hasNegativeResistance(player)
                    && m_20280_(player) <= 30.25D) {
                SymbioteBondContest.beginNegativeExorcism(player, this);
            } else {
                forceBondedPlayerAway(level, player, profile);
            }
            return;
        }

        negativeHealingTicks++;
        m_21573_().m_26573_();
        m_21563_().m_24960_(player, 45.0F, 45.0F);
        Vec3 motion = player.m_20184_();
        player.m_20334_(motion.f_82479_ * 0.35D, motion.f_82480_, motion.f_82481_ * 0.35D);
        player.f_19812_ = true;
        if (negativeHealingTicks == 16) {
            player.m_5634_(player.m_21233_());
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11871_, SoundSource.NEUTRAL, 0.85F, 0.72F);
        }

        if (negativeHealingTicks >= 28) {
            negativeHealingPlayerUuid = null;
            negativeHealingTicks = 0;
        }
    }

    /**
     * Adds the no-despawn cases to the default: contained, assisting, weakened, serving, being
     * absorbed into Vael, and the two no-despawn counters.
     */
    @Override
    public boolean m_8023_() {
        return isGlassContained() || separationAssist || glassContainmentOrigin != null
                || isRemovalWeakened()
                || isVaelServant()
                || isVaelServantAbsorbing()
                || (formerPlayerDrop && formerPlayerDropNoDespawnTicks > 0)
                || refusedHostNoDespawnTicks > 0
                || super.m_8023_();
    }

    public boolean isFormerPlayerDrop() {
        return formerPlayerDrop;
    }

    @Nullable
    public UUID getRefusedHostPlayerUuid() {
        return refusedHostPlayerUuid;
    }

    public boolean refusesHost(UUID playerId) {
        return playerId != null && refusedHostPlayerUuid != null && refusedHostPlayerUuid.equals(playerId);
    }

    public void setRefusedHostPlayerUuid(@Nullable UUID playerId) {
        this.refusedHostPlayerUuid = playerId;
    }

    /**
     * Refuses this player as a host and keeps the mass from despawning for the configured time.
     */
    public void initializeGunRejectedHost(UUID playerId) {
        this.refusedHostPlayerUuid = playerId;
        this.refusedHostNoDespawnTicks = Math.max(0, ApexConfig.i("recovery.playerDropNoDespawnTicks"));
        m_6710_(null);
        m_21573_().m_26573_();
    }

    /**
     * Records the former host and profile, marks bond history, recomputes stats (boosted for
     * former drops), then heals.
     */
    public void initializeFormerPlayerDrop(UUID playerId, CompoundTag profile) {
        this.previouslyBonded = true;
        this.bondedOwnerUuid = playerId;
        this.bondedProfileSnapshot = profile == null ? new CompoundTag() : profile.m_6426_();
        this.formerPlayerDrop = true;
        this.formerPlayerDropNoDespawnTicks = Math.max(0, ApexConfig.i("recovery.playerDropNoDespawnTicks"));
        this.formerHostPlayerUuid = playerId;
        this.formerHostProfile = profile == null ? new CompoundTag() : profile.m_6426_();
        applyGrowthAttributes();
        m_21153_(m_21233_());
    }

    /**
     * Moves to the owner and shows tendrils toward the target, then either starts a fragment
     * flight (for a living fragment) or attaches to the target at once.
     */
    public void beginSeparationAssist(ServerPlayer owner, LivingEntity target, long returnTime) {
        if (owner == null || target == null || !(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        separationAssist = true;
        separationOwnerUuid = owner.m_20148_();
        separationReturnTime = Math.max(level.m_46467_() + 1L, returnTime);
        m_6034_(owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.55D, owner.m_20189_());
        m_20334_(0.0D, 0.18D, 0.0D);
        m_6710_(null);
        m_21573_().m_26573_();
        for (int i = 0; i < 4; i++) {
            TendrilFxEntity arm = TendrilFxEntity.spawnArm(level, owner,
                    target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.45D, 0.0D),
                    18 + i * 2,
                    getVariant().parentStrain(), 0, 3, 0.8F);
            arm.setVisualVariantOrdinal(getVariant().ordinal());
        }
        level.m_8767_(ParticleTypes.f_123789_, owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.55D, owner.m_20189_(), 18, 0.35D, 0.45D, 0.35D, 0.03D);
        level.m_8767_(ParticleTypes.f_123810_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.45D, target.m_20189_(), 14, 0.35D, 0.45D, 0.35D, 0.02D);
        if (isLivingFragmentAssist()) {
            fragmentTransferTargetUuid = target.m_20148_();
            fragmentTransferTicks = 0;
            fragmentRecoveryUntil = 0L;
            m_6842_(false);
            m_20242_(true);
            this.f_19794_ = true;
            return;
        }
        attachToHost(level, target);
    }

    public boolean isSeparationAssist() {
        return separationAssist;
    }

    /**
     * Living fragments are marked by a return time of Long.MAX_VALUE.
     */
    public boolean isLivingFragmentAssist() {
        return separationAssist && separationReturnTime == Long.MAX_VALUE;
    }

    @Nullable
    public UUID getSeparationOwnerUuid() {
        return separationOwnerUuid;
    }

    /**
     * Combat (a target, f_20916_ above zero, or a hit within 100 ticks) keeps armour wanted for
     * 100 ticks. The stage ramps by 1 per tick, so full armour takes 100 ticks.
     */
    private void tickFragmentDogArmor(ServerLevel level, TamableAnimal wolf) {
        long now = level.m_46467_();
        boolean activeCombat = wolf.m_5448_() != null || wolf.f_20916_ > 0 || (wolf.m_21188_() != null && wolf.f_19797_ - wolf.m_21213_() <= 100);
        if (activeCombat) {
            fragmentDogCombatUntil = now + 100L;
        }
        boolean wanted = fragmentDogMode == 1 || now <= fragmentDogCombatUntil;
        if (wanted) {
            fragmentDogArmorStage = Math.min(100, fragmentDogArmorStage + 1);
        } else {
            fragmentDogArmorStage = Math.max(0, fragmentDogArmorStage - 1);
        }
    }

    public int getParrotArmorStage() {
        return Mth.m_14045_(parrotArmorStage, 0, 100);
    }

    public int getParrotBiteUntil() {
        return parrotBiteUntil;
    }

    /**
     * Shows a 25-tick bite, only on a parrot host and not while a bite is already showing.
     */
    public void markParrotBite() {
        if (getHostedEntity() instanceof Parrot && m_9236_() instanceof ServerLevel level && level.m_46467_() >= parrotBiteUntil) {
            parrotBiteUntil = (int) Math.min(Integer.MAX_VALUE, level.m_46467_() + 25L);
        }
    }

    public int getFragmentDogMode() {
        return Mth.m_14045_(fragmentDogMode, 0, 1);
    }

    public int getFragmentDogArmorStage() {
        return Mth.m_14045_(fragmentDogArmorStage, 0, 100);
    }

    /**
     * Mode 1 pushes the combat end to a far-future time, so the armour stays up.
     */
    public void toggleFragmentDogMode() {
        fragmentDogMode = fragmentDogMode == 1 ? 0 : 1;
        if (fragmentDogMode == 1) {
            fragmentDogCombatUntil = Long.MAX_VALUE / 8L;
        } else {
            fragmentDogCombatUntil = 0L;
        }
    }


    /**
     * Releases the dead host, gives the fragment 60 seconds to return, sets 20 percent health and
     * tells the owner.
     */
    private void beginFragmentRecovery(ServerLevel level, Vec3 origin) {
        ServerPlayer owner = separationOwnerUuid == null ? null : level.m_7654_().m_6846_().m_11259_(separationOwnerUuid);
        fragmentTransferTargetUuid = null;
        fragmentTransferTicks = 0;
        releaseHost(level, false);
        fragmentRecoveryUntil = level.m_46467_() + 1200L;
        m_6034_(origin.f_82479_, origin.f_82480_ + 0.15D, origin.f_82481_);
        m_21153_(Math.max(1.0F, m_21233_() * 0.20F));
        m_6710_(null);
        m_21573_().m_26573_();
        level.m_8767_(ParticleTypes.f_123789_, origin.f_82479_, origin.f_82480_ + 0.45D, origin.f_82481_,
                24, 0.35D, 0.35D, 0.35D, 0.035D);
        if (owner != null) {
            ModNetwork.sendGuiMessageRaw(owner, "Your symbiote companion died. The injured fragment has 60 seconds to return before it is lost.");
        }
    }

    public void markPreviouslyBonded() { previouslyBonded = true; }

    /**
     * Stores the owner and snapshots of their mind and profile when given.
     */
    public void markPreviouslyBonded(ServerPlayer owner, SymbioteProfile profile) {
        previouslyBonded = true;
        if (owner != null) {
            bondedOwnerUuid = owner.m_20148_();
            bondedMindSnapshot = LivingSymbioteMind.snapshot(owner);
        }
        if (profile != null) bondedProfileSnapshot = profile.save();
    }

    public boolean wasPreviouslyBonded() { return previouslyBonded; }

    public void setRevivalMindSnapshot(@Nullable CompoundTag memory) {
        bondedMindSnapshot = memory == null ? new CompoundTag() : memory.m_6426_();
    }

    /**
     * Only for previously bonded masses; prefers the former host and its profile over the bond
     * snapshots.
     */
    public void writeBondHistory(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !previouslyBonded) return;
        CompoundTag h = new CompoundTag();
        h.m_128379_("PreviouslyBonded", true);
        UUID owner = formerHostPlayerUuid != null ? formerHostPlayerUuid : bondedOwnerUuid;
        if (owner != null) {
            h.m_128362_("Owner", owner);
        }
        CompoundTag profile = formerHostProfile != null && !formerHostProfile.m_128456_() ? formerHostProfile : bondedProfileSnapshot;
        if (profile != null && !profile.m_128456_()) h.m_128365_("Profile", profile.m_6426_());
        if (bondedMindSnapshot != null && !bondedMindSnapshot.m_128456_()) h.m_128365_("Mind", bondedMindSnapshot.m_6426_());
        stack.m_41784_().m_128365_("BondHistory", h);
    }

    /**
     * Reads the same tag back; a HYBRID also takes an embedded genome.
     */
    public void readBondHistory(ItemStack stack) {
        if (stack == null || !stack.m_41782_() || !stack.m_41783_().m_128425_("BondHistory", 10)) return;
        CompoundTag h = stack.m_41783_().m_128469_("BondHistory");
        previouslyBonded = h.m_128471_("PreviouslyBonded");
        bondedOwnerUuid = h.m_128403_("Owner") ? h.m_128342_("Owner") : null;
        bondedProfileSnapshot = h.m_128425_("Profile", 10) ? h.m_128469_("Profile").m_6426_() : new CompoundTag();
        bondedMindSnapshot = h.m_128425_("Mind", 10) ? h.m_128469_("Mind").m_6426_() : new CompoundTag();
        if (getVariant() == SymbioteVariant.HYBRID && h.m_128425_("HybridGenome", 10)) setHybridGenome(h.m_128469_("HybridGenome"));
    }

    /**
     * Clears fragment state, releases the host, shows return tendrils to an owner who is present,
     * then removes the mass.
     */
    public void finishSeparationAssist(ServerPlayer owner) {
        if (!(m_9236_() instanceof ServerLevel level)) { m_146870_(); return; }
        fragmentTransferTargetUuid = null;
        fragmentTransferTicks = 0;
        fragmentRecoveryUntil = 0L;
        LivingEntity host = getHostedEntity();
        Vec3 origin = host != null
                ? host.m_20182_().m_82520_(0.0D, host.m_20206_() * 0.5D, 0.0D)
                : m_20182_();
        if (host != null) releaseHost(level, false);
        if (owner != null && owner.m_6084_() && owner.m_9236_() == level) {
            for (int i = 0; i < 4; i++) {
                TendrilFxEntity arm = TendrilFxEntity.spawnArm(level, owner, origin, 14 + i * 2,
                        getVariant().parentStrain(), 0, 3, 0.78F);
                arm.setVisualVariantOrdinal(getVariant().ordinal());
            }
            level.m_8767_(ParticleTypes.f_123789_, owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.55D,
                    owner.m_20189_(), 20, 0.35D, 0.45D, 0.35D, 0.03D);
        }
        level.m_8767_(ParticleTypes.f_123762_, origin.f_82479_, origin.f_82480_, origin.f_82481_, 16, 0.35D, 0.45D, 0.35D, 0.01D);
        m_146870_();
    }

    /**
     * Skipped when a corpse owns the death inventory or the game rule f_46133_ is on. Otherwise it
     * captures external inventories, moves every main inventory stack and the carried stack into
     * storage, and empties those slots.
     */
    public void captureFormerHostInventory(ServerPlayer player) {
        if (player == null) return;
        if (CorpseCompatibility.corpseOwnsDeathInventory(player)) {
            formerHostItems.clear();
            formerHostExternalInventory = new CompoundTag();
            return;
        }
        if (player.m_284548_().m_46469_().m_46207_(GameRules.f_46133_)) {
            formerHostItems.clear();
            formerHostExternalInventory = new CompoundTag();
            return;
        }
        formerHostExternalInventory = ExternalInventoryCompatibility.capture(player);
        formerHostItems.clear();
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_()) {
                formerHostItems.add(stack.m_41777_());
                player.m_150109_().m_6836_(i, ItemStack.f_41583_);
            }
        }
        ItemStack carried = player.f_36096_.m_142621_();
        if (!carried.m_41619_()) {
            formerHostItems.add(carried.m_41777_());
            player.f_36096_.m_142503_(ItemStack.f_41583_);
        }
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
    }

    /**
     * Inserts each stored stack and drops whatever does not fit, for both main and external items,
     * then clears storage.
     */
    private void returnFormerHostItems(ServerPlayer player) {
        if (player == null) return;
        for (ItemStack stored : new ArrayList<>(formerHostItems)) {
            if (stored.m_41619_()) continue;
            ItemStack remainder = stored.m_41777_();
            player.m_150109_().m_36054_(remainder);
            if (!remainder.m_41619_()) player.m_36176_(remainder, false);
        }
        formerHostItems.clear();

        for (ItemStack stored : ExternalInventoryCompatibility.restore(player, formerHostExternalInventory)) {
            if (stored.m_41619_()) continue;
            ItemStack remainder = stored.m_41777_();
            player.m_150109_().m_36054_(remainder);
            if (!remainder.m_41619_()) {
                player.m_36176_(remainder, false);
            }
        }
        formerHostExternalInventory = new CompoundTag();
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
    }

    /**
     * Drops all stored items at the mass and empties storage; does nothing when both stores are
     * empty.
     */
    void dropFormerHostItemsToWorld() {
        if (formerHostItems.isEmpty() && (formerHostExternalInventory == null || formerHostExternalInventory.m_128456_())) return;
        for (ItemStack stored : new ArrayList<>(formerHostItems)) {
            if (!stored.m_41619_()) this.m_19983_(stored.m_41777_());
        }
        formerHostItems.clear();
        for (ItemStack stored : ExternalInventoryCompatibility.allStoredItems(formerHostExternalInventory)) {
            if (!stored.m_41619_()) this.m_19983_(stored.m_41777_());
        }
        formerHostExternalInventory = new CompoundTag();
    }

    private void clearFormerHostMarker(ServerLevel level) {
        if (formerPlayerDrop && formerHostPlayerUuid != null) LostSymbioteRecovery.clearForOwner(level, formerHostPlayerUuid, m_20148_());
    }

    /**
     * Releases the host and clears the former host's marker before the default handling.
     */
    @Override
    public void m_6667_(DamageSource source) {
        if (m_9236_() instanceof ServerLevel server) {
            if (isHosting()) releaseHost(server, false);
            if (formerPlayerDrop && formerHostPlayerUuid != null) LostSymbioteRecovery.clearForOwner(server, formerHostPlayerUuid, m_20148_());
        }
        super.m_6667_(source);
    }

    /**
     * Previously bonded masses and former drops, unless assisting, also drop a DNA sample.
     * Integrity is 72 for f_268745_ damage, 82 for f_268415_, otherwise 100.
     */
    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        super.m_7472_(source, looting, recentlyHit);
        if (!separationAssist && (previouslyBonded || formerPlayerDrop)) {
            UUID owner = formerHostPlayerUuid != null ? formerHostPlayerUuid : bondedOwnerUuid;
            CompoundTag saved = formerHostProfile != null && !formerHostProfile.m_128456_() ? formerHostProfile : bondedProfileSnapshot;
            SymbioteProfile profile = saved != null && !saved.m_128456_() ? SymbioteProfile.load(saved) : null;
            CompoundTag memory = bondedMindSnapshot == null ? new CompoundTag() : bondedMindSnapshot.m_6426_();
            int integrity = 100;
            if (source != null && source.m_269533_(DamageTypeTags.f_268745_)) integrity = 72;
            else if (source != null && source.m_269533_(DamageTypeTags.f_268415_)) integrity = 82;
            m_19983_(SymbioteDnaItem.sample(getVariant(), getSymbioteIdentity(), owner, profile, memory, integrity));
        }
        dropFormerHostItemsToWorld();
    }

    /**
     * Restores everything saved below. setVariant runs first so later stat steps see the right
     * phenotype, and growth is applied last.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        setVariant(SymbioteVariant.byId(tag.m_128461_("Variant")) == null ? SymbioteVariant.PREDATOR : SymbioteVariant.byId(tag.m_128461_("Variant")));
        setHybridGenome(tag.m_128425_("HybridGenome", 10) ? tag.m_128469_("HybridGenome") : new CompoundTag());
        setAddonSpeciesId(tag.m_128441_("AddonSpecies") ? ResourceLocation.m_135820_(tag.m_128461_("AddonSpecies")) : null);
        symbioteIdentity = tag.m_128403_("SymbioteIdentity") ? tag.m_128342_("SymbioteIdentity") : UUID.randomUUID();
        if (tag.m_128403_("BondTarget")) bondTargetUuid = tag.m_128342_("BondTarget");
        bondProgress = tag.m_128451_("BondProgress");
        rivalPlayerUuid = tag.m_128403_("RivalPlayer") ? tag.m_128342_("RivalPlayer") : null;
        rivalResidentVariantId = tag.m_128441_("RivalResidentVariant") ? tag.m_128461_("RivalResidentVariant") : "";
        rivalCompatibility = Mth.m_14045_(tag.m_128451_("RivalCompatibility"), 0, 100);
        rivalObserveTicks = Math.max(0, tag.m_128451_("RivalObserveTicks"));
        rivalSetbackUntil = Math.max(0L, tag.m_128454_("RivalSetbackUntil"));
        rivalMemoryUntil = Math.max(0L, tag.m_128454_("RivalMemoryUntil"));
        hostAttemptUuid = tag.m_128403_("HostAttempt") ? tag.m_128342_("HostAttempt") : null;
        hostAttemptTicks = Math.max(0, tag.m_128451_("HostAttemptTicks"));
        hostAttemptDurationTicks = Math.max(0, tag.m_128451_("HostAttemptDuration"));
        forcedHostAttempt = tag.m_128471_("ForcedHostAttempt");
        if (tag.m_128403_("Host")) hostUuid = tag.m_128342_("Host");
        hostTicks = tag.m_128451_("HostTicks");
        guardianVillagerArmorUntil = Math.max(0L, tag.m_128454_("GuardianVillagerArmorUntil"));
        // Armour sync comes from comparing the saved end time with the current game time.
        f_19804_.m_135381_(DATA_GUARDIAN_VILLAGER_ARMOR, guardianVillagerArmorUntil > m_9236_().m_46467_());
        f_19804_.m_135381_(DATA_AGENT_GOLEM_ARMOR, tag.m_128471_("AgentGolemArmorActive"));
        agentGolemLastHurtTimestamp = Integer.MIN_VALUE;
        nextAgentGolemTendrilAttackTick = 0L;
        agentGolemTendrilTargetUuid = null;
        agentGolemTendrilImpactTick = 0L;
        if (tag.m_128441_("NegativeVillageAnchor")) negativeVillageAnchor = BlockPos.m_122022_(tag.m_128454_("NegativeVillageAnchor"));
        if (tag.m_128403_("NegativeRejectedHost")) negativeRejectedHostUuid = tag.m_128342_("NegativeRejectedHost");
        negativeRejectedUntil = tag.m_128454_("NegativeRejectedUntil");
        negativeHostWillReject = tag.m_128471_("NegativeHostWillReject");
        previouslyBonded = tag.m_128471_("PreviouslyBonded");
        setGeneticVisualScale(tag.m_128441_("GeneticVisualScale") ? tag.m_128457_("GeneticVisualScale") : 1.0F);
        bondedOwnerUuid = tag.m_128403_("BondedOwner") ? tag.m_128342_("BondedOwner") : null;
        bondedProfileSnapshot = tag.m_128425_("BondedProfile", 10) ? tag.m_128469_("BondedProfile").m_6426_() : new CompoundTag();
        bondedMindSnapshot = tag.m_128425_("BondedMind", 10) ? tag.m_128469_("BondedMind").m_6426_() : new CompoundTag();
        separationAssist = tag.m_128471_("SeparationAssist");
        if (tag.m_128403_("SeparationOwner")) separationOwnerUuid = tag.m_128342_("SeparationOwner");
        separationReturnTime = Math.max(0L, tag.m_128454_("SeparationReturnTime"));
        fragmentTransferTargetUuid = tag.m_128403_("FragmentTransferTarget") ? tag.m_128342_("FragmentTransferTarget") : null;
        fragmentTransferTicks = Math.max(0, tag.m_128451_("FragmentTransferTicks"));
        fragmentRecoveryUntil = Math.max(0L, tag.m_128454_("FragmentRecoveryUntil"));
        fragmentDogMode = Mth.m_14045_(tag.m_128451_("FragmentDogMode"), 0, 1);
        parrotArmorStage = Mth.m_14045_(tag.m_128451_("ParrotArmorStage"), 0, 100);
        fragmentDogArmorStage = Mth.m_14045_(tag.m_128451_("FragmentDogArmorStage"), 0, 100);
        fragmentDogCombatUntil = 0L;
        formerPlayerDrop = tag.m_128471_("FormerPlayerDrop");
        formerHostCorpseUuid = tag.m_128403_("FormerHostCorpse") ? tag.m_128342_("FormerHostCorpse") : null;
        // Data without this tag gets the configured no-despawn time if the mass is a former drop.
        formerPlayerDropNoDespawnTicks = tag.m_128441_("FormerPlayerDropNoDespawnTicks")
                ? Math.max(0, tag.m_128451_("FormerPlayerDropNoDespawnTicks"))
                : formerPlayerDrop ? Math.max(0, ApexConfig.i("recovery.playerDropNoDespawnTicks")) : 0;
        if (tag.m_128403_("FormerHostPlayer")) formerHostPlayerUuid = tag.m_128342_("FormerHostPlayer");
        if (tag.m_128403_("RefusedHostPlayer")) refusedHostPlayerUuid = tag.m_128342_("RefusedHostPlayer");
        refusedHostNoDespawnTicks = Math.max(0, tag.m_128451_("RefusedHostNoDespawnTicks"));
        removalWeakUntil = Math.max(0L, tag.m_128454_("RemovalWeakUntil"));
        glassContainmentOrigin = tag.m_128441_("GlassContainmentOrigin") ? BlockPos.m_122022_(tag.m_128454_("GlassContainmentOrigin")) : null;
        f_19804_.m_135381_(DATA_GLASS_CONTAINMENT_ORIGIN, Optional.ofNullable(glassContainmentOrigin));
        if (isRemovalWeakened()) {
            AttributeInstance weakSpeed = m_21051_(Attributes.f_22279_);
            if (weakSpeed != null) weakSpeed.m_22100_(0.01D);
        }
        allBlackFollower = tag.m_128471_("AllBlackFollower");
        // This must come after the variant read above. A follower whose saved variant cannot be
        // read falls back to ROYAL; otherwise the saved variant is kept.
        if (allBlackFollower && SymbioteVariant.byId(tag.m_128461_("Variant")) == null) {
            setVariant(SymbioteVariant.ROYAL);
        }
        if (tag.m_128403_("AllBlackOwner")) allBlackOwnerUuid = tag.m_128342_("AllBlackOwner");
        formerHostProfile = tag.m_128425_("FormerHostProfile", 10) ? tag.m_128469_("FormerHostProfile").m_6426_() : new CompoundTag();
        formerHostItems.clear();
        ListTag storedItems = tag.m_128437_("FormerHostItems", 10);
        for (int i = 0; i < storedItems.size(); i++) {
            ItemStack stack = ItemStack.m_41712_(storedItems.m_128728_(i));
            if (!stack.m_41619_()) formerHostItems.add(stack);
        }
        formerHostExternalInventory = tag.m_128425_("FormerHostExternalInventory", 10)
                ? tag.m_128469_("FormerHostExternalInventory").m_6426_()
                : new CompoundTag();
        // Older saves stored growth under a legacy key
        int savedGrowth = tag.m_128441_("ConsumedSymbiotes")
                ? tag.m_128451_("ConsumedSymbiotes")
                : tag.m_128451_("__LEGACY_ANOMALIES_GROWTH_KEY__");
        f_19804_.m_135381_(DATA_GROWTH, Math.max(0, savedGrowth));
        applyGrowthAttributes();
        if (formerPlayerDrop) {
            m_21153_(Math.min(m_21223_(), m_21233_()));
        }
    }

    /**
     * Most optional fields are written only when set or non-default; FormerHostCorpse is removed
     * from the tag when unset.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("Variant", getVariant().id());
        if (getAddonSpeciesId() != null) tag.m_128359_("AddonSpecies", getAddonSpeciesId().toString());
        if (hybridGenome != null && !hybridGenome.m_128456_()) tag.m_128365_("HybridGenome", hybridGenome.m_6426_());
        tag.m_128362_("SymbioteIdentity", getSymbioteIdentity());
        if (bondTargetUuid != null) tag.m_128362_("BondTarget", bondTargetUuid);
        tag.m_128405_("BondProgress", bondProgress);
        if (rivalPlayerUuid != null) tag.m_128362_("RivalPlayer", rivalPlayerUuid);
        if (rivalResidentVariantId != null && !rivalResidentVariantId.isBlank()) tag.m_128359_("RivalResidentVariant", rivalResidentVariantId);
        tag.m_128405_("RivalCompatibility", Mth.m_14045_(rivalCompatibility, 0, 100));
        tag.m_128405_("RivalObserveTicks", Math.max(0, rivalObserveTicks));
        if (rivalSetbackUntil > 0L) tag.m_128356_("RivalSetbackUntil", rivalSetbackUntil);
        if (rivalMemoryUntil > 0L) tag.m_128356_("RivalMemoryUntil", rivalMemoryUntil);
        if (hostAttemptUuid != null) tag.m_128362_("HostAttempt", hostAttemptUuid);
        tag.m_128405_("HostAttemptTicks", Math.max(0, hostAttemptTicks));
        tag.m_128405_("HostAttemptDuration", Math.max(0, hostAttemptDurationTicks));
        tag.m_128379_("ForcedHostAttempt", forcedHostAttempt);
        if (hostUuid != null) tag.m_128362_("Host", hostUuid);
        tag.m_128405_("HostTicks", hostTicks);
        if (guardianVillagerArmorUntil > m_9236_().m_46467_()) tag.m_128356_("GuardianVillagerArmorUntil", guardianVillagerArmorUntil);
        tag.m_128379_("AgentGolemArmorActive", f_19804_.m_135370_(DATA_AGENT_GOLEM_ARMOR));
        if (negativeVillageAnchor != null) tag.m_128356_("NegativeVillageAnchor", negativeVillageAnchor.m_121878_());
        if (negativeRejectedHostUuid != null) tag.m_128362_("NegativeRejectedHost", negativeRejectedHostUuid);
        tag.m_128356_("NegativeRejectedUntil", negativeRejectedUntil);
        tag.m_128379_("NegativeHostWillReject", negativeHostWillReject);
        tag.m_128379_("PreviouslyBonded", previouslyBonded);
        tag.m_128350_("GeneticVisualScale", getGeneticVisualScale());
        if (bondedOwnerUuid != null) tag.m_128362_("BondedOwner", bondedOwnerUuid);
        if (bondedProfileSnapshot != null && !bondedProfileSnapshot.m_128456_()) {
            tag.m_128365_("BondedProfile", bondedProfileSnapshot.m_6426_());
        }
        if (bondedMindSnapshot != null && !bondedMindSnapshot.m_128456_()) {
            tag.m_128365_("BondedMind", bondedMindSnapshot.m_6426_());
        }
        tag.m_128379_("SeparationAssist", separationAssist);
        if (separationOwnerUuid != null) tag.m_128362_("SeparationOwner", separationOwnerUuid);
        if (separationReturnTime > 0L) tag.m_128356_("SeparationReturnTime", separationReturnTime);
        if (fragmentTransferTargetUuid != null) tag.m_128362_("FragmentTransferTarget", fragmentTransferTargetUuid);
        if (fragmentTransferTicks > 0) tag.m_128405_("FragmentTransferTicks", fragmentTransferTicks);
        if (fragmentRecoveryUntil > 0L) tag.m_128356_("FragmentRecoveryUntil", fragmentRecoveryUntil);
        tag.m_128405_("FragmentDogMode", Mth.m_14045_(fragmentDogMode, 0, 1));
        tag.m_128405_("ParrotArmorStage", Mth.m_14045_(parrotArmorStage, 0, 100));
        tag.m_128405_("FragmentDogArmorStage", Mth.m_14045_(fragmentDogArmorStage, 0, 100));
        tag.m_128379_("FormerPlayerDrop", formerPlayerDrop);
        if (formerHostCorpseUuid != null) tag.m_128362_("FormerHostCorpse", formerHostCorpseUuid);
        else tag.m_128473_("FormerHostCorpse");
        tag.m_128405_("FormerPlayerDropNoDespawnTicks", Math.max(0, formerPlayerDropNoDespawnTicks));
        if (formerHostPlayerUuid != null) tag.m_128362_("FormerHostPlayer", formerHostPlayerUuid);
        if (refusedHostPlayerUuid != null) tag.m_128362_("RefusedHostPlayer", refusedHostPlayerUuid);
        tag.m_128405_("RefusedHostNoDespawnTicks", Math.max(0, refusedHostNoDespawnTicks));
        if (isRemovalWeakened()) tag.m_128356_("RemovalWeakUntil", removalWeakUntil);
        if (glassContainmentOrigin != null) tag.m_128356_("GlassContainmentOrigin", glassContainmentOrigin.m_121878_());
        tag.m_128379_("AllBlackFollower", allBlackFollower);
        if (allBlackOwnerUuid != null) tag.m_128362_("AllBlackOwner", allBlackOwnerUuid);
        if (formerHostProfile != null && !formerHostProfile.m_128456_()) tag.m_128365_("FormerHostProfile", formerHostProfile.m_6426_());
        ListTag storedItems = new ListTag();
        for (ItemStack stack : formerHostItems) {
            if (stack.m_41619_()) continue;
            CompoundTag itemTag = new CompoundTag();
            stack.m_41739_(itemTag);
            storedItems.add(itemTag);
        }
        tag.m_128365_("FormerHostItems", storedItems);
        if (formerHostExternalInventory != null && !formerHostExternalInventory.m_128456_()) tag.m_128365_("FormerHostExternalInventory", formerHostExternalInventory.m_6426_());
        tag.m_128405_("ConsumedSymbiotes", getConsumedSymbiotes());
    }
    /**
     * Target goal that picks a phenotype target every 8 to 15 ticks while the mass is free; it
     * hands the target over on start and never continues.
     */
    private static final class PhenotypeTargetGoal extends Goal {
        private final SymbioteMassEntity mob;
        private LivingEntity candidate;
        private int cooldown;

        private PhenotypeTargetGoal(SymbioteMassEntity mob) {
            this.mob = mob;
            m_7021_(EnumSet.of(Goal.Flag.TARGET));
        }

        /**
         * Refused in any busy or bonding state, then rate-limited. The search range is the follow
         * range, at least 12.
         */
        @Override
        public boolean m_8036_() {
            if (mob.isGlassContained() || mob.isRemovalWeakened() || mob.isAbsorbing() || mob.isHosting() || mob.isVaelServant() || mob.isVaelServantAbsorbing()
                    || mob.hostAttemptUuid != null || mob.negativeVictimUuid != null || mob.isHostBondingOrApproach()) return false;
            if (cooldown-- > 0) return false;
            cooldown = 8 + mob.m_217043_().m_188503_(8);
            if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
            candidate = mob.findPhenotypeTarget(level, mob, Math.max(12.0D, mob.m_21133_(Attributes.f_22277_)), false);
            return candidate != null;
        }

        @Override
        public void m_8056_() {
            if (candidate != null) mob.m_6710_(candidate);
        }

        /**
         * Returning false ends the goal right after it starts, so the target stays set and the
         * goal can pick again after its cooldown.
         */
        @Override
        public boolean m_8045_() {
            return false;
        }
    }

    /**
     * Flees the nearest feared mass or apex player within 14 blocks, rescanning every 8 ticks, and
     * strikes back only at a threat that hurt it and is within reach.
     */
    private static final class FleeSymbioteThreatGoal extends Goal {
        private final SymbioteMassEntity mob;
        private LivingEntity threat;
        private int rescan;

        private FleeSymbioteThreatGoal(SymbioteMassEntity mob) {
            this.mob = mob;
            m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            if (mob.isGlassContained() || mob.isRemovalWeakened() || mob.isHosting() || mob.isAbsorbing() || mob.isVaelServant() || mob.isVaelServantAbsorbing()
                    || mob.hostAttemptUuid != null || mob.negativeVictimUuid != null) return false;
            if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
            // Keep the current threat between rescans while it stays valid and close.
            if (rescan-- > 0 && threat != null && threat.m_6084_() && isValidThreat(threat)
                    && mob.m_20280_(threat) < 14.0D * 14.0D) return true;
            rescan = 8;
            List<LivingEntity> nearby = new ArrayList<>();
            nearby.addAll(level.m_6443_(SymbioteMassEntity.class, mob.m_20191_().m_82400_(14.0D),
                    other -> other != mob && other.m_6084_() && mob.shouldFleeFrom(other)));
            for (ServerPlayer player : level.m_6907_()) {
                if (player.m_20280_(mob) <= 14.0D * 14.0D && mob.shouldFleeFromApexPlayer(player)) {
                    nearby.add(player);
                }
            }
            threat = nearby.stream()
                    .min(Comparator.comparingDouble(mob::m_20280_))
                    .orElse(null);
            return threat != null;
        }

        private boolean isValidThreat(LivingEntity candidate) {
            if (candidate instanceof SymbioteMassEntity mass) {
                return mob.shouldFleeFrom(mass);
            }
            if (candidate instanceof ServerPlayer player) {
                return mob.shouldFleeFromApexPlayer(player);
            }
            return false;
        }

        /**
         * Continues while the threat is valid, alive and within 15 blocks, slightly beyond the 14
         * used to start.
         */
        @Override
        public boolean m_8045_() {
            return threat != null && threat.m_6084_() && isValidThreat(threat)
                    && mob.m_20280_(threat) < 15.0D * 15.0D;
        }

        /**
         * Each tick, paths to a point 9 blocks directly away from the threat.
         */
        @Override
        public void m_8037_() {
            if (threat == null) return;
            Vec3 away = mob.m_20182_().m_82546_(threat.m_20182_());
            if (away.m_82556_() < 0.01D) away = new Vec3(1.0D, 0.0D, 0.0D);
            away = away.m_82541_().m_82490_(9.0D);
            mob.m_21573_().m_26519_(mob.m_20185_() + away.f_82479_, mob.m_20186_(),
                    mob.m_20189_() + away.f_82481_, 1.28D);
            mob.m_21563_().m_24960_(threat, 35.0F, 35.0F);
            if (mob.m_21188_() == threat
                    && mob.m_20280_(threat) <= SymbioteMassEntity.tentacleReach() * SymbioteMassEntity.tentacleReach()) {
                mob.performTentacleAttack(threat);
            }
        }

        @Override
        public void m_8041_() {
            threat = null;
        }
    }
    /**
     * Drives the mass at its target. Hostable targets are approached to standoff and offered to
     * tryHostOnContact; other targets are chased to tentacle reach and whipped.
     */
    private static final class TentacleAttackGoal extends Goal {
        private final SymbioteMassEntity mob;

        private TentacleAttackGoal(SymbioteMassEntity mob) {
            this.mob = mob;
            m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            if (mob.isGlassContained() || mob.isRemovalWeakened() || mob.isVaelServantAbsorbing()) return false;
            LivingEntity target = mob.m_5448_();
            if (target == null) return false;
            // Negatives other than RAVOK keep only masses, villagers and sheep as targets and
            // clear anything else.
            if (mob.getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE && mob.getVariant() != SymbioteVariant.RAVOK
                    && !(target instanceof SymbioteMassEntity) && !(target instanceof Villager) && !(target instanceof Sheep)) {
                mob.m_6710_(null);
                return false;
            }
            return target.m_6084_() && !mob.isAbsorbing() && !mob.isHosting()
                    && mob.hostAttemptUuid == null && mob.negativeVictimUuid == null;
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public void m_8037_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) return;
            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
            double targetDistSq = mob.m_20280_(target);
            // Within standoff + 0.75 blocks horizontally it stops and tries to host. It never
            // whips a hostable target while host decisions are allowed.
            if (!mob.isVaelServant() && mob.canHostTarget(target) && mob.hostDecisionCooldown <= 0) {
                double dx = mob.m_20185_() - target.m_20185_();
                double dz = mob.m_20189_() - target.m_20189_();
                double hostD2 = dx * dx + dz * dz;
                if (hostD2 > (SymbioteMassEntity.hostStandoff() + 0.75D) * (SymbioteMassEntity.hostStandoff() + 0.75D)) {
                    mob.m_21573_().m_5624_(target, 1.1D);
                } else {
                    mob.m_21573_().m_26573_();
                    if (mob.tryHostOnContact(target)) {
                        return;
                    }
                }
                return;
            }
            if (targetDistSq > SymbioteMassEntity.tentacleReach() * SymbioteMassEntity.tentacleReach()) {
                mob.m_21573_().m_5624_(target, 1.1D);
            } else {
                mob.m_21573_().m_26573_();
                mob.performTentacleAttack(target);
            }
        }
    }
}
