/*
 * Bundles the expansion's symbiote items and the personality text for each variant; every item
 * handler does its work only when the level is a ServerLevel and the player a ServerPlayer. The
 * Sonic Disruptor pulses nearby symbiote masses and marked players. The Nutrient Pack and Bond
 * Catalyst act only on a player whose SymbioteProfile is bonded, and the catalyst shares one
 * persistent-data key with catalystActive, which reads its deadline back. The Genetic Culture and
 * Regrowth Capsule read the same NBT layout (Variant, BondProfile, Integrity and others) on an
 * item stack, one for tooltips and one to spawn a SymbioteMassEntity.
 */
package com.obdenix.symbiotesunleashed.expansion;

import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.VeylState;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * Only static nested item classes and static helpers live here, so the class is never meant to
 * hold per-instance state.
 */
public final class ExpansionContent {
    /**
     * The switch expression has no default branch, so it must name every SymbioteVariant constant;
     * adding a variant without a case here stops the code compiling. RESERVED_A and RESERVED_B
     * share one placeholder line.
     */
    private static String personalityFor(SymbioteVariant variant) {
        return switch (variant) {
            case MIRRA -> "Violent Royal that cannot stand nearby living pulses; hostile early in the bond but slowly learns respect through fighting beside its host";
            case NETHERRACK -> "The Nether Hound; a hunting-obsessed Guardian with a heavy living netherrack body and frequent aggressive control";
            case DESICORIAN -> "The Desecrator; an extremely volatile Royal driven by desecration that only takes control to kill or devour";
            case ECLIPSE -> "The Black Sun; aggressive and confident but cooperative, specializing in heavy defense and protection against dangerous enemies";
            case THALASEL -> "Primal, animalistic Royal focused on survival and hunger; respects a well-fed host, craves oceans and aquatic meat, and becomes apathetically predatory as food falls";
            case ROSE -> "Kind, irritable, and curious Guardian; gentle by default but easily overwhelmed by loud noise";
            case VOIDBORN -> "Quiet, calculating, fiercely territorial Guardian/Predator Hybrid; patient stalker, ruthless protector, proud adaptive hunter, and constantly curious about new forms";
            case ORRYX -> "Childlike curiosity toward plants, flowers, trees and unusual animals; proud, initially distrustful, protective, arrogant about its superior physical ability, and deeply uncomfortable in cold biomes";
            case GOLDEN_KNIGHT -> "Overly curious, demanding, and increasingly overprotective; rewards cooperation, assists with mining, and becomes controlling when it believes its host is seeking danger";
            case CYANIDE -> "Sadistic, volatile and predatory; enjoys poisoning threats, spreading corrosive pressure and learning how repeated attacks affect its biomass";
            case VEYL -> "Proud, intelligent, possessive; treats its host as sovereign";
            case VIRELLE -> "Extremely curious, observant, cautious, and defensive";
            case LUXUMBRA -> "Cold, dryly morbid archivist; possessive, curious about ruin and crisis, protective of what its host loves";
            case PRAETYR -> "The Bloom / The Hothead; plant-mimic ambusher with 400 stamina, six vine tendrils, 5 unarmed damage, 4-damage blinding passive jabs at 7 blocks, 12-block manual ability reach, Speed II, daytime Regeneration II, adaptation-based environmental respiration, living-armor silence, and seismic root-sense";
            case RAVOK -> "Aggressive, villager-protective, and curious Negative with powerful long-range tendrils";
            case MAUL -> "Absolutely submissive Negative devoted to protecting its host; unusually strong, mobile, regenerative, and immune to fire and sound";
            case AGENT -> "Calm, fully compatible Royal variant with no demanding personality; defensive and ranged-focused but physically weaker than most Royals";
            case VHARAXIS -> "Ruthless Mythic Predator built around marking, pursuing, adapting to, and executing the strongest prey";
            case GUARDIAN -> "Protective, cautious, and relatively docile";
            case PREDATOR -> "Restless, territorial, and prey-driven";
            case ROYAL -> "Proud, dominant, and selective";
            case ANOMALY -> "Erratic, invasive, and aggressively adaptive";
            case NEGATIVE -> "Calm toward hosts, feared by other symbiotes";
            case FAESARAL -> "Highly active, predatory, and intensely protective";
            case PLASMA -> "Fast, aggressive, energetic Royal";
            case VIRIDIAN -> "Protective Guardian with poisonous aggression";
            case MAEVE -> "Protective Royal focused on host survival";
            case VEXREN -> "Quiet, observant Predator that escalates under danger";
            case TENACITY -> "Persistent hunter that dislikes abandoning prey";
            case HYPERION -> "Patient Anomaly stalker that studies living targets";
            case REAPER -> "Extremely aggressive high-speed Predator";
            case BLIGHT -> "Curious exterior hiding an assassin instinct";
            case NEXUS -> "Playful, curious Royal with strong protective instincts";
            case JUGGERNAUT -> "Heroic Predator that prefers protecting others";
            case BIOHAZARD -> "Calm until crisis, then violently survival-driven";
            case NOCTYRA -> "Curious Anomaly with strong survival instincts";
            case NYCTUS -> "Playful, observant, dangerous assassin Predator";
            case VAELTHORN -> "Calm, proud and surgical Royal; the King Of Toxins currently uses a reworked Agent-style armor shell while its dedicated thorn-blade combat kit is being developed";
            case HYBRID -> "Artificially grown blend whose temperament and instincts are inherited from both living parents";
            case COLOSSUS -> "Hungry, proud, and protective; prefers overwhelming physical strength and carefully hoards stored biomass for moments when brute force is needed";
            case VESPERA -> "Gentle Negative devoted to protection and healing";
            case ALL_BLACK -> "Ancient, calm, absolute, and terrifying; speaks as a sovereign rather than a passenger";
            case RESERVED_A, RESERVED_B -> "Unavailable legacy identity slot";
        };
    }

    public static final class SonicDisruptorItem extends Item {
        public SonicDisruptorItem(Properties props) { super(props); }
        /**
         * The whole effect runs server-side; the stack is returned on both sides with the level's
         * f_46443_ flag passed through.
         */
        @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            var used = player.m_21120_(hand);
            if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
                // Counts both the masses disrupted and the marked players hit, and that total is
                // what the action-bar message reports.
                int affected = 0;
                // The radius comes from config but is raised to at least 1.0, so a zero or
                // negative setting still gives a small pulse around the user.
                double radius = Math.max(1.0, ApexConfig.d("machines.sonicDisruptorRadius"));
                for (SymbioteMassEntity mass : server.m_6443_(SymbioteMassEntity.class, sp.m_20191_().m_82400_(radius), LivingEntity::m_6084_)) {
                    // VIRELLE and THALASEL masses are left untouched and not counted.
                    if (mass.getVariant() == SymbioteVariant.VIRELLE || mass.getVariant() == SymbioteVariant.THALASEL) continue;
                    // The tick count from config is likewise clamped to at least 1.
                    mass.applySonicDisruption(Math.max(1, ApexConfig.i("machines.sonicDisruptorTicks")));
                    affected++;
                }
                // Reaches marked players outside the box above: any other player whose m_20280_
                // value against the user is at most 144.0 and who passes VeylState.isMarked.
                for (ServerPlayer other : server.m_6907_()) {
                    if (other == sp || other.m_20280_(sp) > 144.0 || !VeylState.isMarked(other)) continue;
                    // A marked player with no profile is skipped and not counted, because there is
                    // nothing to set grieving on.
                    SymbioteProfile otherProfile = SymbioteTracker.get(server).peek(other.m_20148_());
                    if (otherProfile != null) {
                        // Takes the later of the existing deadline and now plus 160, so a pulse
                        // never shortens grieving already in progress; with grievingUntil 1000 at
                        // time 900 it stays max(1000, 1060) = 1060.
                        otherProfile.grievingUntil = Math.max(otherProfile.grievingUntil, server.m_46467_() + 160L);
                        TendrilMantle.dismiss(other, server);
                        affected++;
                    }
                }
                server.m_8767_(ParticleTypes.f_235902_, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
                server.m_5594_(null, sp.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 0.7F, 1.35F);
                used.m_41622_(1, sp, user -> user.m_21190_(hand));
                sp.m_5661_(Component.m_237113_("Sonic pulse disrupted " + affected + " symbiote target(s)."), true);
                // The 80 cooldown is set on this item only after a pulse has fired, whether or not
                // anything was hit.
                sp.m_36335_().m_41524_(this, 80);
            }
            return InteractionResultHolder.m_19092_(used, level.f_46443_);
        }
    }

    public static final class NutrientPackItem extends Item {
        public NutrientPackItem(Properties props) { super(props); }
        @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            var used = player.m_21120_(hand);
            if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
                SymbioteProfile profile = SymbioteTracker.get(server).peek(sp.m_20148_());
                // Without a bonded profile the pack is refused with a fail result before any
                // hunger change or stack shrink, so the item is kept.
                if (profile == null || !profile.stage.isBonded()) {
                    sp.m_5661_(Component.m_237113_("No bonded symbiote can consume this."), true);
                    return InteractionResultHolder.m_19100_(used);
                }
                // Adds a fixed 35 hunger per pack; any cap is up to SymbioteProfile.addHunger.
                profile.addHunger(35);
                // Persisting right after the change writes the new hunger back for this player, so
                // it is not lost between the tracker and saved data.
                SymbioteTracker.get(server).persist(sp);
                // One item is used up unless the player's ability flag f_35937_ is set, in which
                // case the stack stays whole.
                if (!sp.m_150110_().f_35937_) used.m_41774_(1);
                server.m_5594_(null, sp.m_20183_(), SoundEvents.f_11970_, SoundSource.PLAYERS, 0.7F, 0.75F);
            }
            return InteractionResultHolder.m_19092_(used, level.f_46443_);
        }
    }

    public static final class BondCatalystItem extends Item {
        public BondCatalystItem(Properties props) { super(props); }
        @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            var used = player.m_21120_(hand);
            if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
                SymbioteProfile profile = SymbioteTracker.get(server).peek(sp.m_20148_());
                // A player with no bonded symbiote gets a plain fail with no message and keeps the
                // item.
                if (profile == null || !profile.stage.isBonded()) return InteractionResultHolder.m_19100_(used);
                // Stores an absolute deadline, not a duration, under the key catalystActive reads.
                // Using another catalyst overwrites it instead of adding: used at time 5000 it
                // stores 17000; used again at 10000 it stores 22000, not 29000.
                sp.getPersistentData().m_128356_("symbiotesunleashed_bond_catalyst_until", server.m_46467_() + 12000L);
                if (!sp.m_150110_().f_35937_) used.m_41774_(1);
                sp.m_5661_(Component.m_237113_("Bond Catalyst active for 10 minutes: relationship gains are amplified."), true);
            }
            return InteractionResultHolder.m_19092_(used, level.f_46443_);
        }
    }

    public static final class GeneticCultureItem extends Item {
        public GeneticCultureItem(Properties props) { super(props); }
        /**
         * Builds the tooltip purely from the stack's tag, so it works client-side with no world
         * access; a stack with no tag only gets the unprepared line.
         */
        @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
            if (stack.m_41782_()) {
                SymbioteVariant variant = SymbioteVariant.byId(stack.m_41783_().m_128461_("Variant"));
                // An unknown or missing Variant id gives null from byId, and the two variant lines
                // are then left out instead of failing.
                if (variant != null) {
                    tooltip.add(Component.m_237113_("Viable culture: " + variant.fullDisplayName()));
                    tooltip.add(Component.m_237113_("Phenotype: " + variant.phenotypeDisplayName()));
                }
                // Type 10 is the NBT compound tag id, so the bond lines appear only when
                // BondProfile is stored as a compound.
                if (stack.m_41783_().m_128425_("BondProfile", 10)) {
                    SymbioteProfile profile = SymbioteProfile.load(stack.m_41783_().m_128469_("BondProfile"));
                    tooltip.add(Component.m_237113_("Bond preserved: " + BondScale.toPercent(profile.bond) + "%"));
                    tooltip.add(Component.m_237113_("Compatibility preserved: " + profile.compatibility + "%"));
                }
                tooltip.add(Component.m_237113_("DNA integrity: " + stack.m_41783_().m_128451_("Integrity") + "%"));
                if (stack.m_41783_().m_128471_("CloneMode")) tooltip.add(Component.m_237113_("Clone culture: new individual identity"));
                if (stack.m_41783_().m_128441_("GeneticDrift")) tooltip.add(Component.m_237113_("Genetic drift: " + stack.m_41783_().m_128461_("GeneticDrift")));
            }
            // The closing hint depends only on the Sequenced flag, so a tagged but unsequenced
            // stack can show variant and bond lines followed by the red unprepared line.
            if (stack.m_41782_() && stack.m_41783_().m_128471_("Sequenced")) {
                tooltip.add(Component.m_237113_("Synthesized from Sequenced DNA + Nutrient Pack.").m_130940_(ChatFormatting.GRAY));
                tooltip.add(Component.m_237113_("Grow in an Incubation Tank.").m_130940_(ChatFormatting.AQUA));
            } else {
                tooltip.add(Component.m_237113_("Unprepared culture. Synthesize a viable culture in a DNA Sequencer.").m_130940_(ChatFormatting.RED));
            }
        }
    }

    public static final class EmergencyRegrowthCapsuleItem extends Item {
        public EmergencyRegrowthCapsuleItem(Properties props) { super(props); }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
            // Only the Loaded flag decides which text appears; a loaded capsule with an unreadable
            // Variant still shows as loaded, naming "Unknown symbiote".
            if (stack.m_41782_() && stack.m_41783_().m_128471_("Loaded")) {
                SymbioteVariant variant = SymbioteVariant.byId(stack.m_41783_().m_128461_("Variant"));
                tooltip.add(Component.m_237113_("Loaded: " + (variant == null ? "Unknown symbiote" : variant.fullDisplayName())));
                tooltip.add(Component.m_237113_("Emergency regrowth preserves the original identity, bond, and compatibility."));
                tooltip.add(Component.m_237113_("The reconstructed mass emerges weak and stressed."));
            } else {
                tooltip.add(Component.m_237113_("Load a completed DNA sequence at a DNA Sequencer."));
            }
        }

        @Override
        public InteractionResult m_6225_(UseOnContext context) {
            // On the client, or with a non-server player, it returns early with the level's
            // f_46443_ flag and does nothing else.
            if (!(context.m_43725_() instanceof ServerLevel level) || !(context.m_43723_() instanceof ServerPlayer player)) {
                return InteractionResult.m_19078_(context.m_43725_().f_46443_);
            }
            ItemStack stack = context.m_43722_();
            // An empty capsule and an unreadable variant both return CONSUME without shrinking the
            // stack, so the click is taken but the capsule survives.
            if (!stack.m_41782_() || !stack.m_41783_().m_128471_("Loaded")) {
                player.m_5661_(Component.m_237113_("This Emergency Regrowth Capsule is empty."), true);
                return InteractionResult.CONSUME;
            }
            CompoundTag dna = stack.m_41783_();
            SymbioteVariant variant = SymbioteVariant.byId(dna.m_128461_("Variant"));
            if (variant == null) {
                player.m_5661_(Component.m_237113_("The capsule cannot read this genetic sequence."), true);
                return InteractionResult.CONSUME;
            }
            // The entity is created from the registered SYMBIOTE_MASS type and filled in fully
            // before it is added, so it joins the world already carrying its variant, scale and
            // identity.
            SymbioteMassEntity mass = (SymbioteMassEntity) ((EntityType) ModEntities.SYMBIOTE_MASS.get()).m_20615_(level);
            if (mass == null) return InteractionResult.FAIL;

            mass.setVariant(variant);
            if (dna.m_128441_("GeneticVisualScale")) mass.setGeneticVisualScale(dna.m_128457_("GeneticVisualScale"));
            // Keeping SymbioteIdentity when present makes the regrown mass the same individual,
            // unlike a clone culture.
            if (dna.m_128403_("SymbioteIdentity")) mass.setSymbioteIdentity(dna.m_128342_("SymbioteIdentity"));
            UUID owner = dna.m_128403_("OriginalHost") ? dna.m_128342_("OriginalHost") : player.m_20148_();
            CompoundTag profile = dna.m_128425_("BondProfile", 10) ? dna.m_128469_("BondProfile").m_6426_() : new CompoundTag();
            // Former-owner bond data is applied only when the stored profile is non-empty and
            // OriginalHost was recorded; otherwise the mass spawns with no prior bond.
            if (!profile.m_128456_() && dna.m_128403_("OriginalHost")) mass.initializeFormerPlayerDrop(owner, profile);
            // The mind snapshot is restored only at Integrity 60 or more, so a capsule at 59
            // regrows the body without the stored MindMemory.
            if (dna.m_128425_("MindMemory", 10) && dna.m_128451_("Integrity") >= 60) mass.setRevivalMindSnapshot(dna.m_128469_("MindMemory"));

            // The mass spawns in the block next to the clicked one, on the clicked face, centred
            // with +0.5 on x and z and lifted 0.05 on y.
            BlockPos pos = context.m_8083_().m_121945_(context.m_43719_());
            mass.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.05, pos.m_123343_() + 0.5, player.m_146908_(), 0.0F);
            // If the spot fails the level's check or the add fails, the method returns before
            // health, effects and stack use, so the capsule is kept, as the message says.
            if (!level.m_45786_(mass) || !level.m_7967_(mass)) {
                player.m_5661_(Component.m_237113_("The regrowth site is obstructed; the capsule was not consumed."), true);
                return InteractionResult.FAIL;
            }
            // Health is set after a successful add, to 35% of m_21233_ with a floor of 1; a value
            // of 40 gives 14, and 2 gives 0.7, which is raised to 1.
            mass.m_21153_(Math.max(1.0F, mass.m_21233_() * 0.35F));
            level.m_8767_(ParticleTypes.f_123789_, mass.m_20185_(), mass.m_20186_() + 0.5, mass.m_20189_(), 26, 0.4, 0.5, 0.4, 0.04);
            level.m_5594_(null, pos, SoundEvents.f_12388_, SoundSource.BLOCKS, 1.0F, 0.45F);
            // The capsule is spent only on this success path, and not when the player's f_35937_
            // flag is set.
            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
            player.m_5661_(Component.m_237113_("Emergency regrowth complete. The reconstructed symbiote is weak but retains its original bond and compatibility."), true);
            return InteractionResult.CONSUME;
        }
    }

    /**
     * Gives false for a null player. Otherwise the catalyst is active while the stored deadline is
     * strictly later than the current time of the player's level, so at the exact deadline tick it
     * already reads as inactive.
     */
    public static boolean catalystActive(ServerPlayer player) {
        return player != null
            && player.getPersistentData().m_128454_("symbiotesunleashed_bond_catalyst_until") > player.m_284548_().m_46467_();
    }

}
