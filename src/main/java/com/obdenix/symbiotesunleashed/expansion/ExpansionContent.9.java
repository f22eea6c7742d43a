/*
 * Defines a reinforced symbiote vial item, a scanner item and the chat report they share for
 * symbiote mass entities. The vial names itself from its variant or from a stored hybrid genome,
 * and passes every inventory tick to VialBreakoutLogic. When used on a block on the server, it
 * builds a SymbioteMassEntity from the data in the stack's tag, places it, and swaps the stack for
 * an empty reinforced vial only after the level accepts the entity. The scanner, used on a living
 * target, finds either that mass, a mass hosting the target, or a bonded player's profile, then
 * records research and prints a report through showVariantInfo.
 */
package com.obdenix.symbiotesunleashed.expansion;

import com.obdenix.symbiotesunleashed.HybridGenome;
import com.obdenix.symbiotesunleashed.SymbioteBalance;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.item.VialBreakoutLogic;
import com.obdenix.symbiotesunleashed.item.VialStackExchange;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import java.util.Locale;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.RegistryObject;

public final class ExpansionContent {
    /**
     * The supplier creates the ReinforcedEmptyVialItem lazily, at registration time. The placement
     * code below hands this item back as the replacement once a filled vial has been emptied into
     * the world.
     */
    public static final RegistryObject<Item> REINFORCED_EMPTY_VIAL = ITEMS.register("reinforced_empty_symbiote_vial", () -> new ReinforcedEmptyVialItem(new Item.Properties().m_41487_(16)));

    /**
     * Each instance carries one fixed SymbioteVariant that is set at construction, so naming,
     * breakout ticking and placement all branch on the same value for every stack of this item.
     */
    public static final class ReinforcedSymbioteVialItem extends Item {
        private final SymbioteVariant variant;
        public ReinforcedSymbioteVialItem(SymbioteVariant variant, Item.Properties props){ super(props); this.variant=variant; }
        public SymbioteVariant variant(){ return variant; }
        @Override
        public Component m_7626_(ItemStack stack) {
            // A hybrid-specific name needs the whole chain to exist: a tag on the stack, a
            // compound "BondHistory", and inside it a compound "HybridGenome". If any link is
            // missing, including for every non-hybrid variant, the code falls through to the
            // variant's own full display name plus the same suffix.
            if (variant == SymbioteVariant.HYBRID && stack.m_41782_()) {
                CompoundTag tag = stack.m_41783_();
                // 10 is the NBT type id of a compound tag
                if (tag.m_128425_("BondHistory", 10)) {
                    CompoundTag history = tag.m_128469_("BondHistory");
                    if (history.m_128425_("HybridGenome", 10)) {
                        String id = HybridGenome.profileId(history.m_128469_("HybridGenome"));
                        return Component.m_237113_(HybridGenome.phenotypeLabel(id) + " Reinforced Symbiote Vial");
                    }
                }
            }
            return Component.m_237113_(variant.fullDisplayName() + " Reinforced Symbiote Vial");
        }
        @Override
        public void m_6883_(ItemStack stack, Level level, Entity e, int slot, boolean selected) {
            super.m_6883_(stack, level, e, slot, selected);
            // The superclass tick runs first, then the shared breakout logic. It receives the
            // owning entity, this vial's variant and a literal true as its final argument on every
            // tick, selected or not.
            VialBreakoutLogic.inventoryTick(stack, level, e, variant, true);
        }
        @Override
        public InteractionResult m_6225_(UseOnContext context) {
            // Hybrid and Voidborn vials can never be emptied onto a block. They fail here on both
            // client and server, before any entity is created.
            if (variant == SymbioteVariant.HYBRID || variant == SymbioteVariant.VOIDBORN) {
                return InteractionResult.FAIL;
            }
            // Off the server nothing is spawned, and SUCCESS is returned. All entity creation, tag
            // reading and vial replacement happen only on the ServerLevel path.
            if (!(context.m_43725_() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
            BlockPos place = context.m_8083_().m_121945_(context.m_43719_());
            SymbioteMassEntity mass = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
            // If the entity type yields no entity, placement fails and the vial stays filled.
            if (mass == null) return InteractionResult.FAIL;
            mass.setVariant(variant);
            mass.readBondHistory(context.m_43722_());
            if (variant == SymbioteVariant.HYBRID && context.m_43722_().m_41782_()) {
                CompoundTag tag = context.m_43722_().m_41783_();
                if (tag.m_128425_("BondHistory", 10)) {
                    CompoundTag history = tag.m_128469_("BondHistory");
                    if (history.m_128425_("HybridGenome", 10)) {
                        mass.setHybridGenome(history.m_128469_("HybridGenome"));
                    }
                }
            }
            // Each optional field is copied only when the stack has a tag and the key is present,
            // so a missing key leaves the mass's own default in place instead of overwriting it.
            if (context.m_43722_().m_41782_() && context.m_43722_().m_41783_().m_128403_("SymbioteIdentity")) mass.setSymbioteIdentity(context.m_43722_().m_41783_().m_128342_("SymbioteIdentity"));
            // With no tag at all, growth is forced to 0 rather than read, and it becomes the
            // mass's consumed-symbiote count.
            int growth = context.m_43722_().m_41782_() ? context.m_43722_().m_41783_().m_128451_("Growth") : 0;
            mass.setConsumedSymbiotesForContainment(growth);
            if (context.m_43722_().m_41782_() && context.m_43722_().m_41783_().m_128403_("RefusedHostPlayer")) mass.setRefusedHostPlayerUuid(context.m_43722_().m_41783_().m_128342_("RefusedHostPlayer"));
            if (context.m_43722_().m_41782_() && context.m_43722_().m_41783_().m_128441_("GeneticVisualScale")) mass.setGeneticVisualScale(context.m_43722_().m_41783_().m_128457_("GeneticVisualScale"));
            boolean removalWeak = false;
            if (context.m_43722_().m_41782_() && context.m_43722_().m_41783_().m_128441_("RemovalWeakTicks")) {
                // Negative stored values are clamped to 0 and count as no weakness. Large values
                // are capped to fit an int, so 5,000,000,000 ticks becomes 2,147,483,647.
                long ticks = Math.max(0L, context.m_43722_().m_41783_().m_128454_("RemovalWeakTicks"));
                if (ticks > 0L) {
                    mass.setRemovalWeaknessTicks((int)Math.min(Integer.MAX_VALUE, ticks));
                    removalWeak = true;
                }
            }
            // The mass is centred on the chosen block in x and z and raised 0.05 above its floor,
            // with both angle arguments set to zero.
            mass.m_7678_(place.m_123341_()+0.5, place.m_123342_()+0.05, place.m_123343_()+0.5, 0F, 0F);
            // A weakened mass starts at 20% of m_21233_() but never below 1. For example, 50 gives
            // 10, and 4 gives 0.8, which is raised to 1. Otherwise it starts at the full
            // m_21233_() value.
            mass.m_21153_(removalWeak ? Math.max(1F, mass.m_21233_() * 0.20F) : mass.m_21233_());
            // Both level checks come before the vial is touched. If either fails, the method
            // returns FAIL with the filled stack intact, so no symbiote is lost.
            if (!level.m_45786_(mass)) return InteractionResult.FAIL;
            if (!level.m_7967_(mass)) return InteractionResult.FAIL;
            Player player = context.m_43723_();
            // The empty reinforced vial replaces exactly one filled vial in the used hand. When
            // the context carries no player, the stack is left as it was even though the mass was
            // spawned.
            if (player != null) VialStackExchange.replaceOne(player, context.m_43724_(), context.m_43722_(), new ItemStack(REINFORCED_EMPTY_VIAL.get()));
            return InteractionResult.CONSUME;
        }
    }

    /**
     * The scanner works only when used on a living entity. Every server-side outcome returns
     * CONSUME, including a failed scan, but the stack takes damage only on a successful one.
     */
    public static final class SymbioteScannerItem extends Item {
        public SymbioteScannerItem(Item.Properties props){ super(props); }
        @Override
        public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
            // Client calls return SUCCESS with no messages, research or damage. The report is
            // built only for a ServerPlayer.
            if (!(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
            // A direct hit on a mass takes priority. Otherwise the target is treated as a possible
            // host, and a nearby mass bound to it is looked up.
            SymbioteMassEntity mass = target instanceof SymbioteMassEntity m ? m : findHostedMass(sp.m_284548_(), target);
            if (mass != null) {
                SymbioteResearch.record(sp, mass.getSpeciesId());
                // The addon line appears only when the mass reports a non-null addon species id.
                // It shows the mass's display name next to its species id.
                if (mass.getAddonSpeciesId() != null) sp.m_213846_(Component.m_237113_("Addon species: " + mass.m_7755_().getString() + " (" + mass.getSpeciesId() + ")"));
                showVariantInfo(sp, mass.getVariant(), mass.getConsumedSymbiotes(), mass.getHostedEntity(), mass.isFormerPlayerDrop());
                sp.m_213846_(Component.m_237113_("Current health: " + String.format(Locale.ROOT, "%.1f", mass.m_21223_()) + "/" + String.format(Locale.ROOT, "%.1f", mass.m_21233_()) + " HP"));
                // m_41622_ is called with an amount of 1 only after a successful scan. Its
                // callback passes the hand used, so the effect lands on that hand's item.
                stack.m_41622_(1, sp, p -> p.m_21190_(hand));
                return InteractionResult.CONSUME;
            }
            if (target instanceof ServerPlayer other) {
                // Players are scanned through the tracker's stored profile rather than an entity.
                // A missing profile, or one whose stage is not bonded, falls through to the
                // no-biology message.
                SymbioteProfile prof = SymbioteTracker.get(other.m_284548_()).peek(other.m_20148_());
                if (prof != null && prof.stage.isBonded()) {
                    SymbioteVariant v = SymbioteVariant.forPlayer(other);
                    // The profile's own variant id is recorded when it is non-null and not blank.
                    // Otherwise the id of the variant resolved for that player is used instead.
                    SymbioteResearch.record(sp, prof.variantId != null && !prof.variantId.isBlank() ? prof.variantId : v.id());
                    // Bonded players are reported with zero growth and never flagged as a former
                    // player symbiote. Their hunger, bond percentage and trust come from the
                    // profile on the next line.
                    showVariantInfo(sp, v, 0, other, false);
                    sp.m_213846_(Component.m_237113_("Host hunger: " + prof.hunger + "% | Bond: " + BondScale.toPercent(prof.bond) + "% | Trust: " + prof.trust + "%"));
                    stack.m_41622_(1, sp, p -> p.m_21190_(hand));
                    return InteractionResult.CONSUME;
                }
            }
            // The failure message is sent with a true flag, unlike the report lines, which all go
            // through m_213846_.
            sp.m_5661_(Component.m_237113_("No symbiote biology detected."), true);
            return InteractionResult.CONSUME;
        }
    }

    /**
     * Searches masses inside the host's m_20191_() box grown by 2.0 in each direction, kept only
     * if they pass LivingEntity::m_6084_. It returns the first whose hosted entity is the very
     * same object as host (== identity), or null when none is in range.
     */
    @Nullable
    public static SymbioteMassEntity findHostedMass(ServerLevel level, LivingEntity host) {
        for (SymbioteMassEntity m : level.m_6443_(SymbioteMassEntity.class, host.m_20191_().m_82400_(2.0), LivingEntity::m_6084_)) {
            if (m.getHostedEntity() == host) return m;
        }
        return null;
    }

    /**
     * Prints a fixed sequence of chat lines to one player. Growth affects only the displayed scale
     * factor, and host and formerPlayer affect only the host line. Everything else comes from the
     * variant or its phenotype.
     */
    public static void showVariantInfo(ServerPlayer player, SymbioteVariant variant, int growth, @Nullable LivingEntity host, boolean formerPlayer) {
        SymbioteVariant.MobPhenotype phenotype = variant.mobPhenotype();
        // The health shown comes from the balance table, not a live entity. It is rounded half up,
        // so a max health of 37.5 prints as 38.
        int hp = (int)Math.round(SymbioteBalance.stats(variant).maxHealth());
        String aggression = switch (variant) {
            case MIRRA -> "Extremely aggressive toward living targets";
            case NETHERRACK -> "Aggressive hunter; actively seeks combat";
            case DESICORIAN -> "Extreme; violence and devouring are its only takeover goals";
            case ECLIPSE -> "Aggressive but defensive; prioritizes strong threats";
            case THALASEL -> "Primal survival hunter; increasingly aggressive as hunger falls";
            case ROSE -> "Low; kind and curious, irritable when overstimulated";
            case VOIDBORN -> "Controlled and selective; stalks threats and fiercely protects its domain, host, and chosen allies";
            case ORRYX -> "Usually restrained, but increasingly assertive in dangerous combat and completely dominant after resurrection";
            case GOLDEN_KNIGHT -> "Low aggression toward ordinary life; intense retaliation once it considers the host or allies worth protecting";
            case CYANIDE -> "Extremely offensive; hunts through poison pressure, corrosion, gas control and sustained Predator aggression";
            // Variants without a dedicated line fall back to their phenotype's generic text. These
            // inner switch expressions have no default branch, so adding a MobPhenotype constant
            // stops this from compiling until every switch covers it.
            default -> switch (phenotype) { case GUARDIAN -> "Defensive / curious"; case PREDATOR -> "Aggressive hunter"; case ROYAL -> "Selective dominance"; case ANOMALIES -> "Extremely aggressive"; case NEGATIVE -> "Protective / exorcist"; };
        };
        // The weakness and bond-potential switches list more variants than the aggression switch.
        // For example, VEYL gets custom weakness text but phenotype-based aggression text, and
        // VHARAXIS is special-cased only for bond potential.
        String weakness = switch (variant) {
            case MIRRA -> "Loud/high-frequency sound, lightning/electricity (2x), very fast hunger drain, low defenses";
            case NETHERRACK -> "Water exposure, reduced movement speed, very high food demand";
            case DESICORIAN -> "Fire (1.5x)";
            case ECLIPSE -> "Fire and sonic attacks (1.5x), reduced mobility under Living Armor, low-stamina control instability";
            case THALASEL -> "Fire (2x), land weakness, hot-biome stress, extremely fast hunger drain; loud sound has no effect";
            case ROSE -> "Loud noises: Warden sonic attacks/roars, sculk shriekers, explosions, bells, thunder and other major sound shocks";
            case VOIDBORN -> "Pride and territorial fixation; may resist a weak host and overcommit to defending its chosen domain";
            case ORRYX -> "Extreme heat, high-frequency sound, and severe cold; cold reduces movement, strength and regeneration";
            case GOLDEN_KNIGHT -> "Overwhelming curiosity, punitive demands below 50% Bond, and overprotective restraint after repeated near-death incidents";
            case CYANIDE -> "Fire and high-frequency sound remain Predator vulnerabilities; toxins are ineffective against Cyanide";
            case VEYL -> "Extreme heat, high-frequency sound, energy exhaustion";
            case VIRELLE -> "Fire only; immune to loud/sonic disruption";
            case LUXUMBRA -> "Cold, sonic/vibration/microwave disruption, deprivation of day/night/meat/sugar";
            case PRAETYR -> "Fire (2.0x damage), only 7 extra hearts, reduced defensive assistance, half stamina regeneration at night, camouflage disruption when struck";
            case RAVOK -> "Flame (1.5x), bells/high-pitch sound force it inside the host, accelerated hunger drain";
            case MAUL -> "Poison; slightly increased hunger";
            case AGENT -> "Fire, explosions, and sound";
            default -> switch (phenotype) { case GUARDIAN -> "Phenotype-dependent"; case PREDATOR -> "Phenotype-dependent"; case ROYAL -> "Heat/sound resistance varies"; case ANOMALIES -> "Unstable biology"; case NEGATIVE -> "Few ordinary metabolic weaknesses"; };
        };
        String bondPotential = switch (variant) {
            case MIRRA -> "Violent early bond with frequent control; respect rises through shared combat, but bloodlust/combat/boredom can still trigger seizures later";
            case NETHERRACK -> "High control pressure; frequently hunts through the host during aggressive encounters";
            case DESICORIAN -> "Extremely volatile; takeover is frequent at low/medium bond, calms sharply at high bond, but crowds can trigger slaughter control";
            case ECLIPSE -> "Rare control; mainly seizes the host in severe danger, with low stamina making control more difficult";
            case THALASEL -> "Rare while fed; below 70% hunger it increasingly seizes control to hunt, feed, or reach water; low host health prioritizes escape";
            case ROSE -> "Cooperative under normal conditions; only loud-noise stress can trigger involuntary control";
            case VOIDBORN -> "Demanding partnership; highly protective but may disobey or seize initiative if it judges the host weak or tactically reckless";
            case ORRYX -> "Host normally retains control; Orryx may briefly intervene in dangerous combat and fully controls the body after resurrection until the host is completely recovered";
            case GOLDEN_KNIGHT -> "Below 50% Bond it treats the host as a tool for exploration and can become dangerous if repeatedly ignored; above 50% Bond it becomes fiercely protective and may forcibly remove the host from danger";
            case CYANIDE -> "Predator-level control pressure; favors ruthless solutions and increasingly adapts when the same threat keeps hurting the host";
            case VEYL -> "High power; elevated rejection risk until respect is earned";
            case VIRELLE -> "Moderate control early; increasingly cooperative with Bond/Trust";
            case LUXUMBRA -> "Low reactive control; high Trust makes it defer, deprivation makes it possessive";
            case PRAETYR -> "Very low control; cooperative, quiet, ambush-focused, and strongly environment-aware";
            case RAVOK -> "Usually cooperative, but may seize movement in extreme danger to eliminate a threat";
            case MAUL -> "Absolute loyalty; only takes control to protect a critically wounded host";
            case AGENT -> "Always 100% compatible and fully bonded; no demands or involuntary control";
            case VHARAXIS -> "Very difficult; judges the host, hunts the greatest threat, and may seize control at very low Trust to finish weakened prey";
            default -> switch (phenotype) { case GUARDIAN -> "Usually cooperative and relatively easy to stabilize"; case PREDATOR -> "Slow Bond/Trust growth; strong hunting instincts"; case ROYAL -> "Strong-willed partnership; higher control pressure"; case ANOMALIES -> "Very high control pressure and volatile bonding"; case NEGATIVE -> "Permanent full trust/bond behavior once bonded"; };
        };
        player.m_213846_(Component.m_237113_("=== " + variant.fullDisplayName() + " ==="));
        player.m_213846_(Component.m_237113_("Phenotype: " + phenotype.name() + " | Gender: " + variant.genderDisplayName() + " | Estimated mass health: " + hp + " HP"));
        // Blank monikers and dossier summaries are skipped entirely, so the report can be two
        // lines shorter for some variants.
        if (!variant.moniker().isBlank()) player.m_213846_(Component.m_237113_("Moniker: " + variant.moniker()));
        // Each colour is printed as six uppercase hex digits with leading zeros, so 0x00FF0A
        // becomes #00FF0A.
        player.m_213846_(Component.m_237113_(String.format(Locale.ROOT, "Colors: #%06X / #%06X | Control: %s", variant.primaryColor(), variant.secondaryColor(), variant.controlRating())));
        if (!variant.dossierSummary().isBlank()) player.m_213846_(Component.m_237113_("Dossier: " + variant.dossierSummary()));
        player.m_213846_(Component.m_237113_("Personality: " + personalityFor(variant)));
        // The scale factor grows by 0.12 per growth point and is printed to two decimals. For
        // example, growth 5 shows x1.60, and growth 0 shows x1.00.
        player.m_213846_(Component.m_237113_("Aggression: " + aggression + " | Growth: " + growth + " (scale x" + String.format(Locale.ROOT, "%.2f", 1.0 + growth * 0.12) + ")"));
        player.m_213846_(Component.m_237113_("Hunger: N/A while wild/mob-hosted; tracked after player bonding"));
        // A null host prints "None". Otherwise the host's m_7755_() text is used.
        player.m_213846_(Component.m_237113_("Host: " + (host == null ? "None" : host.m_7755_().getString()) + " | Former player symbiote: " + (formerPlayer ? "YES" : "NO")));
        player.m_213846_(Component.m_237113_("Bond potential: " + bondPotential));
        player.m_213846_(Component.m_237113_("Weaknesses: " + weakness));
    }

}
