/*
 * Builds nano-scanner readouts for living entities and keeps them as a per-player database in
 * persistent data. analyze sorts a target into one of three cases: a symbiote mass, a player
 * (checked through the SymbioteTracker profile), or an ordinary mob that may carry a hosted mass.
 * It scores a threat tier and fills an Entry with descriptive texts. Entries serialize to compound
 * tags. store reads the whole list through load, moves the new entry to the newest position, trims
 * it to LIMIT and writes it back, and a clone-event handler carries the list to the respawned
 * player.
 */
package com.obdenix.symbiotesunleashed.compat;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Monster;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "symbiotesunleashed")
public final class NanoScannerData {
    public static final int RANGE = 24;
    /**
     * Key in the player's persistent data under which load, store and the respawn copy all read or
     * write the entry list.
     */
    private static final String DATABASE_KEY = "SymbiotesUnleashedNanoScanner";
    /**
     * Upper bound on stored entries; store evicts the least recently stored keys beyond it.
     */
    private static final int LIMIT = 160;

    private NanoScannerData() {}

    /**
     * One scan result. key has the form "mob:<registry id>" or "symbiote:<id>" and is the
     * database's deduplication key. symbiote optionally nests a second entry for a mass hosted
     * inside the target, and purpose is a usage hint derived from the key when not supplied.
     */
    public record Entry(String key, String name, String species, String phenotype, String threat,
                        String weakness, String abilities, String behavior, String containment,
                        String host, float health, float maxHealth, @Nullable Entry symbiote,
                        String purpose) {

        /**
         * Convenience form with no nested entry; purpose comes from purposeForKey.
         */
        public Entry(String key, String name, String species, String phenotype, String threat,
                     String weakness, String abilities, String behavior, String containment,
                     String host, float health, float maxHealth) {
            this(key, name, species, phenotype, threat, weakness, abilities, behavior,
                    containment, host, health, maxHealth, null, purposeForKey(key));
        }

        /**
         * Convenience form with an optional nested entry; purpose still comes from purposeForKey.
         */
        public Entry(String key, String name, String species, String phenotype, String threat,
                     String weakness, String abilities, String behavior, String containment,
                     String host, float health, float maxHealth, @Nullable Entry symbiote) {
            this(key, name, species, phenotype, threat, weakness, abilities, behavior,
                    containment, host, health, maxHealth, symbiote, purposeForKey(key));
        }

        /**
         * Writes each component under a fixed string key. The nested entry is saved recursively
         * and left out when null, which read relies on to restore null.
         */
        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128359_("id", key); t.m_128359_("name", name); t.m_128359_("species", species);
            t.m_128359_("phenotype", phenotype); t.m_128359_("threat", threat); t.m_128359_("weakness", weakness);
            t.m_128359_("abilities", abilities); t.m_128359_("behavior", behavior); t.m_128359_("containment", containment);
            t.m_128359_("host", host); t.m_128350_("health", health); t.m_128350_("maxHealth", maxHealth);
            if (symbiote != null) t.m_128365_("symbiote", symbiote.save());
            t.m_128359_("purpose", purpose);
            return t;
        }

        /**
         * Rebuilds an entry from save's layout, recursing into the nested compound only when one
         * is present. A tag without purpose gets it recomputed from the stored id, so tags written
         * without that field still yield a hint.
         */
        public static Entry read(CompoundTag t) {
            // 10 = compound tag type
            return new Entry(t.m_128461_("id"), t.m_128461_("name"), t.m_128461_("species"),
                    t.m_128461_("phenotype"), t.m_128461_("threat"), t.m_128461_("weakness"),
                    t.m_128461_("abilities"), t.m_128461_("behavior"), t.m_128461_("containment"),
                    t.m_128461_("host"), t.m_128457_("health"), t.m_128457_("maxHealth"),
                    t.m_128425_("symbiote", 10) ? read(t.m_128469_("symbiote")) : null,
                    t.m_128441_("purpose") ? t.m_128461_("purpose") : purposeForKey(t.m_128461_("id")));
        }
    }

    /**
     * Maps the entity path to a fixed hint. The path is the text after the last colon, so
     * "mob:minecraft:sheep" gives "sheep". A key without a colon gives lastIndexOf -1, so the
     * whole key is used.
     */
    public static String purposeForKey(String key) {
        // Guard is required because lastIndexOf on a null key would throw.
        if (key == null) return "Observe for useful drops, farming, or behavioral traits.";
        String path = key.substring(key.lastIndexOf(':') + 1);
        return switch (path) {
            case "sheep" -> "Can be sheared for wool or killed for meat.";
            case "cow" -> "Provides milk, beef, and leather; can be bred.";
            case "pig" -> "Provides porkchops; can be bred and ridden with a saddle.";
            case "chicken" -> "Lays eggs; provides feathers and chicken meat.";
            case "rabbit" -> "Provides rabbit meat, hide, and rare rabbit feet.";
            case "mooshroom" -> "Provides mushroom stew, milk, and beef.";
            case "goat" -> "Provides milk and occasionally goat horns.";
            case "horse" -> "Can be tamed and ridden for faster transportation.";
            case "donkey", "mule" -> "Can be tamed to carry supplies and riders.";
            case "llama", "trader_llama" -> "Can carry chests and form supply caravans.";
            case "wolf" -> "Can be tamed with bones to defend its owner.";
            case "cat" -> "Can be tamed; frightens creepers and phantoms.";
            case "parrot" -> "Can be tamed; mimics nearby hostile mobs.";
            case "bee" -> "Pollinates crops and produces honey at beehives.";
            case "villager" -> "Trades goods and maintains village professions.";
            case "iron_golem" -> "Protects villages from hostile creatures.";
            case "dolphin" -> "Offers Dolphin's Grace and can lead to treasure.";
            case "turtle" -> "Lays eggs; hatchlings drop scutes for helmets.";
            case "axolotl" -> "Can assist in underwater combat.";
            case "sniffer" -> "Digs up ancient plant seeds.";
            case "frog" -> "Eats small slimes and magma cubes; produces froglights.";
            case "allay" -> "Collects matching dropped items for its player.";
            case "zombie", "husk", "drowned" -> "Hostile undead; drops rotten flesh and occasional equipment.";
            case "skeleton", "stray", "wither_skeleton" -> "Hostile ranged undead; drops bones and arrows.";
            case "spider", "cave_spider" -> "Hostile at night; provides string and spider eyes.";
            case "creeper" -> "Explodes near players; drops gunpowder.";
            case "enderman" -> "Teleports; provides ender pearls.";
            case "blaze" -> "Provides blaze rods for brewing and Eyes of Ender.";
            case "slime" -> "Provides slimeballs for sticky pistons and leads.";
            case "magma_cube" -> "Provides magma cream for brewing.";
            case "witch" -> "Throws potions and drops brewing ingredients.";
            case "guardian", "elder_guardian" -> "Provides prismarine materials for ocean monuments.";
            case "warden" -> "Extremely dangerous; avoid activating sculk shriekers.";
            case "ender_dragon" -> "Defeating it unlocks End progression and dragon breath.";
            case "wither" -> "Defeating it provides a Nether Star for beacons.";
            // Symbiote keys land here unless a variant id happens to equal one of the mob paths
            // above; the test uses the full key, not the path.
            default -> key.startsWith("symbiote:") ? "Biological protection, combat, and special strain abilities."
                    : "Observe for useful drops, farming, transport, or behavior.";
        };
    }

    /**
     * Reports whether the target is tamed and by whom. Only TamableAnimal and AbstractHorse are
     * checked, so any other target, including players and monsters, reads WILD.
     */
    private static String tameStatus(ServerPlayer scanner, LivingEntity target) {
        UUID owner = null;
        boolean tamed = false;
        if (target instanceof TamableAnimal pet && pet.m_21824_()) {
            tamed = true;
            owner = pet.m_21805_();
        } else if (target instanceof AbstractHorse horse && horse.m_30614_()) {
            tamed = true;
            owner = horse.m_21805_();
        }
        if (!tamed) return "WILD";
        // A tamed animal can report no owner; that case gets its own label instead of a name
        // lookup.
        if (owner == null) return "TAMED - OWNER UNKNOWN";

        // Looks the owner up through the server, and a name is shown only when that lookup returns
        // a player.
        net.minecraft.server.MinecraftServer server = scanner.m_284548_().m_7654_();
        ServerPlayer online = server.m_6846_().m_11259_(owner);
        if (online != null) return "TAMED BY " + online.m_36316_().getName();
        // Otherwise the first 8 characters of the UUID string, which is always 36 characters long,
        // are shown.
        return "TAMED BY " + owner.toString().substring(0, 8);
    }

    /**
     * Builds the secondary entry for a mass hosted inside a mob, returning null for a null
     * variant. Texts match the variant branch of analyze, but danger is a fixed per-phenotype
     * score rather than one from stats. Health fields are 0 because no mass entity is measured
     * here.
     */
    private static Entry symbioteEntry(SymbioteVariant variant, String hostStatus) {
        if (variant == null) return null;
        String weakness = switch (variant) {
            case MAUL -> "Poison and corrosive agents";
            case NETHERRACK -> "Slow movement; fire resistance";
            case DESICORIAN -> "Fire; sonic resistant";
            case RAVOK -> "Fire, bells, and sonic attacks";
            case AGENT -> "No confirmed special weakness";
            case ALL_BLACK -> "Extreme multi-symbiote restraint";
            default -> "Fire, bells, or sonic disruption (varies by strain)";
        };
        String ability = switch (variant.mobPhenotype()) {
            case NEGATIVE -> "Extraction tendrils, purification, restraint";
            case PREDATOR -> "Offensive tendrils, hunting and rapid strikes";
            case GUARDIAN -> "Protective tendrils and host defense";
            case ROYAL -> "Command-class tendril control";
            case ANOMALIES -> "Anomalous tendril adaptation";
        };
        String behavior = switch (variant.mobPhenotype()) {
            case NEGATIVE -> "May attempt extraction from bonded hosts";
            case PREDATOR -> "Hostile; hunts and attacks other symbiotes";
            case GUARDIAN -> "Defensive; generally less aggressive";
            case ROYAL -> "Territorial and commanding";
            case ANOMALIES -> "Unstable and difficult to predict";
        };
        String containment = switch (variant.mobPhenotype()) {
            case PREDATOR, GUARDIAN -> "Ordinary vial: 25% escape/check; reinforced: 5%";
            case NEGATIVE, ROYAL, ANOMALIES -> "Ordinary vial: 50% escape/check; reinforced: 15%";
        } + "; Black Expanse: ordinary instant, reinforced normal-rate";
        // Uses the same thresholds as analyze. NEGATIVE 21, ANOMALIES 24 and ROYAL 20 give HIGH.
        // PREDATOR 18 falls just below 19 and gives ELEVATED, and GUARDIAN 7 gives LOW.
        int danger = switch (variant.mobPhenotype()) {
            case NEGATIVE -> 21;
            case ANOMALIES -> 24;
            case PREDATOR -> 18;
            case ROYAL -> 20;
            case GUARDIAN -> 7;
        };
        String threat = danger >= 32 ? "EXTREME" : danger >= 19 ? "HIGH" : danger >= 9 ? "ELEVATED" : "LOW";
        return new Entry("symbiote:" + variant.id(),
                variant.displayName(), "SYMBIOTE", variant.phenotypeDisplayName().toUpperCase(Locale.ROOT),
                threat, weakness, ability, behavior, containment, hostStatus, 0F, 0F, null);
    }

    /**
     * Looks for a SymbioteMassEntity hosting the target. Candidates come from the target's
     * bounding box grown by 1.2 in each direction and are filtered to those passing both checks in
     * the lambda, so the mass must sit at or near its host.
     */
    @Nullable
    private static Entry hostedMobSymbiote(LivingEntity target) {
        if (target == null || target.m_9236_() == null) return null;
        for (SymbioteMassEntity mass : target.m_9236_().m_6443_(SymbioteMassEntity.class,
                target.m_20191_().m_82400_(1.2),
                m -> m.m_6084_() && m.isHosting())) {
            LivingEntity hosted = mass.getHostedEntity();
            // Matches on the identifiers both entities return, so a mass hosting some other nearby
            // mob is skipped.
            if (hosted != null && hosted.m_20148_().equals(target.m_20148_())) {
                return symbioteEntry(mass.getVariant(), "HOSTED INSIDE "
                        + target.m_6095_().m_20676_().getString().toUpperCase(Locale.ROOT));
            }
        }
        return null;
    }

    /**
     * Produces a full Entry for one target. Each branch first fixes key, species, host and
     * possibly variant or a nested symbiote entry. The text fields and threat tier are then chosen
     * from those.
     */
    public static Entry analyze(ServerPlayer scanner, LivingEntity target) {
        SymbioteVariant variant = null;
        Entry symbiote = null;
        ResourceLocation registryId = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        // Default key for ordinary mobs, falling back to "mob:unknown" when the type has no
        // registry id.
        String key = "mob:" + (registryId == null ? "unknown" : registryId.toString());
        String species = target.m_6095_().m_20676_().getString();
        // Computed for every target, then overwritten by the mass and player branches.
        String host = tameStatus(scanner, target);
        if (target instanceof SymbioteMassEntity mass) {
            variant = mass.getVariant();
            key = "symbiote:" + variant.id();
            species = "SYMBIOTE";
            host = mass.isHosting() ? "HOSTED" : "WILD / UNBONDED";
        } else if (target instanceof ServerPlayer other) {
            SymbioteProfile profile = SymbioteTracker.get(other.m_284548_()).peek(other.m_20148_());
            if (profile != null && profile.stage.isBonded()) {
                variant = SymbioteVariant.byId(profile.variantId); species = "SYMBIOTE / HUMAN HOST";
                host = profile.livingArmorActive ? "BONDED - ARMOR ACTIVE" : "BONDED - ARMOR HIDDEN";
                key = "symbiote:" + (variant == null ? "unidentified" : variant.id());
            } else host = "UNBONDED HUMAN";
        } else {
            // Other mobs keep variant null, so their texts come from the non-variant branches and
            // the hosted mass appears only as the nested entry.
            symbiote = hostedMobSymbiote(target);
            if (symbiote != null) host = "BONDED HOST - BIOMASS DETECTED";
        }
        // The unidentified-symbiote key is checked explicitly, because a null variant would
        // otherwise fall back to the target's type name.
        String name = variant == null ? (key.equals("symbiote:unidentified") ? "UNIDENTIFIED SYMBIOTE" : target.m_6095_().m_20676_().getString()) : variant.displayName();
        String phenotype = variant == null ? (key.equals("symbiote:unidentified") ? "UNCLASSIFIED BIOMASS" : target instanceof Monster ? "HOSTILE MOB" : target instanceof Animal ? "PASSIVE MOB" : "OTHER LIFEFORM") : variant.phenotypeDisplayName().toUpperCase(Locale.ROOT);
        // max is floored at 1. Example: max 20 and attack 3 give 20/12 + 3*1.7 = 6.77, truncated
        // to 6. A Monster adds 5 for a total of 11, which is ELEVATED.
        double max = Math.max(1.0D, target.m_21233_());
        // Targets without an attack attribute contribute 0 attack.
        double attack = target.m_21051_(Attributes.f_22281_) != null ? target.m_21133_(Attributes.f_22281_) : 0;
        int danger = (int) (max / 12.0D + attack * 1.7D);
        if (target instanceof Monster) danger += 5;
        // The phenotype bonus applies to masses and bonded players, but not to mobs whose symbiote
        // was found only as a hosted mass.
        if (variant != null) danger += switch (variant.mobPhenotype()) {
            case NEGATIVE -> 13;
            case PREDATOR -> 11;
            case GUARDIAN -> 2;
            case ROYAL -> 12;
            case ANOMALIES -> 16;
        };
        // 35 alone exceeds the EXTREME threshold of 32, so these bosses always read EXTREME.
        if (target instanceof WitherBoss || target instanceof EnderDragon) danger += 35;
        String threat = danger >= 32 ? "EXTREME" : danger >= 19 ? "HIGH" : danger >= 9 ? "ELEVATED" : "LOW";
        String weakness = variant == null ? "No confirmed biological weakness" : switch (variant) {
            case MAUL -> "Poison and corrosive agents";
            case NETHERRACK -> "Slow movement; fire resistance";
            case DESICORIAN -> "Fire; sonic resistant";
            case RAVOK -> "Fire, bells, and sonic attacks";
            case AGENT -> "No confirmed special weakness";
            case ALL_BLACK -> "Extreme multi-symbiote restraint";
            default -> "Fire, bells, or sonic disruption (varies by strain)";
        };
        String ability = variant == null ? (symbiote != null ? "Host organism detected; secondary biomass scan available" : target instanceof Monster ? "Mob-specific melee, ranged, or AI abilities" : "No symbiote powers detected") : switch (variant.mobPhenotype()) {
            case NEGATIVE -> "Extraction tendrils, purification, restraint";
            case PREDATOR -> "Offensive tendrils, hunting and rapid strikes";
            case GUARDIAN -> "Protective tendrils and host defense";
            case ROYAL -> "Command-class tendril control";
            case ANOMALIES -> "Anomalous tendril adaptation";
        };
        String behavior = variant == null ? (symbiote != null ? "Carrier behavior may be altered by hosted biomass" : target instanceof Monster ? "Hostile behavior possible" : "Observe for territorial or defensive behavior") : switch (variant.mobPhenotype()) {
            case NEGATIVE -> "May attempt extraction from bonded hosts";
            case PREDATOR -> "Hostile; hunts and attacks other symbiotes";
            case GUARDIAN -> "Defensive; generally less aggressive";
            case ROYAL -> "Territorial and commanding";
            case ANOMALIES -> "Unstable and difficult to predict";
        };
        String containment = variant == null ? (symbiote != null ? "Host is not containable by vial; see secondary biomass profile" : "Not a symbiote: containment vial inapplicable") : switch (variant.mobPhenotype()) {
            case PREDATOR, GUARDIAN -> "Ordinary vial: 25% escape/check; reinforced: 5%";
            case NEGATIVE, ROYAL, ANOMALIES -> "Ordinary vial: 50% escape/check; reinforced: 15%";
        };
        // The suffix is added only for a known variant; symbioteEntry appends it unconditionally.
        if (variant != null) containment += "; Black Expanse: ordinary instant, reinforced normal-rate";
        return new Entry(key, name, species, phenotype, threat, weakness, ability, behavior, containment,
                host, target.m_21223_(), target.m_21233_(), symbiote);
    }

    /**
     * Rebuilds the database in saved order. Entries with blank keys are dropped. When a key
     * repeats, the later entry replaces the value but keeps the first occurrence's position.
     */
    public static Map<String, Entry> load(ServerPlayer player) {
        Map<String, Entry> entries = new LinkedHashMap<>();
        // 10 = compound tag type
        ListTag list = player.getPersistentData().m_128437_(DATABASE_KEY, 10);
        for (int i = 0; i < list.size(); i++) {
            Entry entry = Entry.read(list.m_128728_(i));
            if (!entry.key().isBlank()) entries.put(entry.key(), entry);
        }
        return entries;
    }

    /**
     * Does a read-modify-write of the whole list on every call, so each store costs a full load
     * and rewrite.
     */
    public static void store(ServerPlayer player, Entry entry) {
        Map<String, Entry> entries = load(player);
        // Removing first makes put append the key at the end. A plain put on an existing
        // LinkedHashMap key keeps its old position, so a re-scanned kind would be evicted as if it
        // were old.
        entries.remove(entry.key());
        entries.put(entry.key(), entry);
        while (entries.size() > LIMIT) entries.remove(entries.keySet().iterator().next());
        // The rebuilt list replaces the old tag wholesale instead of editing it.
        ListTag list = new ListTag();
        for (Entry saved : entries.values()) list.add(saved.save());
        player.getPersistentData().m_128365_(DATABASE_KEY, list);
    }

    // Survive death/respawn so collected scanner analysis is not lost.
    @SubscribeEvent
    public static void copyUponRespawn(PlayerEvent.Clone event) {
        // Only server-side players carry the database forward.
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // 9 = list tag type, 10 = compound tag type
        if (event.getOriginal().getPersistentData().m_128425_(DATABASE_KEY, 9)) {
            p.getPersistentData().m_128365_(DATABASE_KEY,
                    event.getOriginal().getPersistentData().m_128437_(DATABASE_KEY, 10).m_6426_());
        }
    }
}
