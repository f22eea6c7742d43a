/*
 * Builds fifteen landmark shapes in a world-generation level. `generate` first checks a vertical
 * band, a minimum distance from the origin and the block at `pos.m_7495_()`, then passes control
 * to one builder per `Type`. The builders share a few placement helpers. `airOnly` writes only
 * into cells that pass `m_60795_`, so a landmark never overwrites earlier blocks, including its
 * own. `setStructure` also replaces biomass. `beam` traces a line of cells, and `chest` places a
 * loot container. Each builder draws its geometry in a fixed order, so blocks placed early win
 * over later `airOnly` writes to the same cell.
 */
package com.obdenix.symbiotesunleashed;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BlackExpanseLandmarks {

    /**
     * The first seven constants use the shallow depth margin in `generate`; the other eight need
     * the deep one.
     */
    public enum Type {
        PETRIFIED_TREE,
        TITAN_REMAINS,
        ASHEN_CHASM,
        HOLLOW_SPIRE,
        COCOON_CRYPT,
        BURIED_HIVE,
        DORMANT_HEART,
        CROWN_TREE,
        SOVEREIGN_SPIRE,
        ROYAL_GARDEN,
        ARTERIAL_CHANNEL,
        THRONE_MASSIF,
        LIVING_PALACE,
        ROYAL_ASCENDANT,
        SENTINEL
    }

    private BlackExpanseLandmarks() {}

    /**
     * Returns false only from the gate checks, because every builder shown returns true. The
     * surface check reads the block at `pos.m_7495_()`, and `isBiomass` must accept it.
     */
    public static boolean generate(WorldGenLevel level, BlockPos pos, RandomSource random, Type type) {
        // The switch expression must cover every constant, so a new `Type` needs an entry here (or
        // it falls to false) and a case in the dispatch switch below.
        boolean traversable = switch (type) {
            case PETRIFIED_TREE, TITAN_REMAINS, ASHEN_CHASM, HOLLOW_SPIRE,
                    COCOON_CRYPT, BURIED_HIVE, DORMANT_HEART -> true;
            default -> false;
        };
        // For example, a traversable type passes only if `m_123342_()` of pos exceeds `m_141937_()
        // + 6`. The top limit is the same 82-block margin for every type.
        int requiredDepth = traversable ? 6 : 24;
        if (pos.m_123342_() <= level.m_141937_() + requiredDepth || pos.m_123342_() >= level.m_151558_() - 82) return false;
        // Skip positions within 64 blocks of the world origin.
        if (Math.hypot(pos.m_123341_(), pos.m_123343_()) < 64.0D) return false;
        if (!BlackExpanseWorldgen.isBiomass(level.m_8055_(pos.m_7495_()))) return false;
        // No default branch is needed because the switch is exhaustive over the enum; adding a
        // constant without a case fails to compile.
        return switch (type) {
            case PETRIFIED_TREE -> petrifiedTree(level, pos, random);
            case TITAN_REMAINS -> titanRemains(level, pos, random);
            case ASHEN_CHASM -> ashenChasm(level, pos, random);
            case HOLLOW_SPIRE -> hollowSpire(level, pos, random);
            case COCOON_CRYPT -> cocoonCrypt(level, pos, random);
            case BURIED_HIVE -> buriedHive(level, pos, random);
            case DORMANT_HEART -> dormantHeart(level, pos, random);
            case CROWN_TREE -> crownTree(level, pos, random);
            case SOVEREIGN_SPIRE -> sovereignSpire(level, pos, random);
            case ROYAL_GARDEN -> royalGarden(level, pos, random);
            case ARTERIAL_CHANNEL -> arterialChannel(level, pos, random);
            case THRONE_MASSIF -> throneMassif(level, pos, random);
            case LIVING_PALACE -> livingPalace(level, pos, random);
            case ROYAL_ASCENDANT -> royalAscendant(level, pos, random);
            case SENTINEL -> sentinel(level, pos, random);
        };
    }

    /**
     * Each helper returns the `m_49966_()` state of a registered block, fetched fresh on every
     * call.
     */
    private static BlockState dead() { return BlackExpanseContent.DEAD_BIOMASS.get().m_49966_(); }
    private static BlockState bone() { return BlackExpanseContent.OSSIFIED_BIOMASS.get().m_49966_(); }
    private static BlockState root() { return BlackExpanseContent.BIOMASS_ROOTS.get().m_49966_(); }
    private static BlockState hard() { return BlackExpanseContent.HARDENED_BIOMASS.get().m_49966_(); }
    private static BlockState royal() { return BlackExpanseContent.ROYAL_BIOMASS.get().m_49966_(); }
    private static BlockState vein() { return BlackExpanseContent.VEIN_BIOMASS.get().m_49966_(); }
    private static BlockState brick() { return BlackExpanseContent.CHITIN_BRICKS.get().m_49966_(); }
    private static BlockState membrane() { return BlackExpanseContent.NURSERY_MEMBRANE.get().m_49966_(); }

    /**
     * Rows at or below `m_141937_() + 2` and rows at or above `m_151558_() - 2` are skipped
     * silently. Among the remaining cells, only those whose current state passes `m_60795_` are
     * written, using flag 2.
     */
    private static void airOnly(WorldGenLevel level, BlockPos pos, BlockState state) {
        if (pos.m_123342_() < level.m_141937_() + 3 || pos.m_123342_() >= level.m_151558_() - 2) return;
        if (level.m_8055_(pos).m_60795_()) level.m_7731_(pos, state, 2);
    }

    /**
     * Its lower bound (`<= +2`) admits the same integer rows as the `< +3` test in `airOnly`.
     * Unlike `airOnly`, it also overwrites any state that `isBiomass` accepts, which lets floors
     * cut into the terrain.
     */
    private static void setStructure(WorldGenLevel level, BlockPos pos, BlockState state) {
        if (pos.m_123342_() <= level.m_141937_() + 2 || pos.m_123342_() >= level.m_151558_() - 2) return;
        BlockState old = level.m_8055_(pos);
        if (old.m_60795_() || BlackExpanseWorldgen.isBiomass(old)) level.m_7731_(pos, state, 2);
    }

    /**
     * Samples a line from a to b at one point per step of the largest axis difference. For
     * example, a=(0,0,0) and b=(6,-1,0) give steps=6 and seven centers at t=0, 1/6 … 1, each
     * rounded by adding 0.5 before `m_14107_`.
     */
    private static void beam(WorldGenLevel level, BlockPos a, BlockPos b, BlockState state, int radius) {
        // The `Math.max(1, …)` keeps steps at least 1, so a==b still yields two samples at the
        // same cell instead of a division by zero.
        int steps = Math.max(1, Math.max(Math.abs(b.m_123341_() - a.m_123341_()),
                Math.max(Math.abs(b.m_123342_() - a.m_123342_()), Math.abs(b.m_123343_() - a.m_123343_()))));
        for (int s = 0; s <= steps; s++) {
            double t = s / (double) steps;
            BlockPos center = new BlockPos(
                    Mth.m_14107_(Mth.m_14139_(t, a.m_123341_(), b.m_123341_()) + 0.5D),
                    Mth.m_14107_(Mth.m_14139_(t, a.m_123342_(), b.m_123342_()) + 0.5D),
                    Mth.m_14107_(Mth.m_14139_(t, a.m_123343_(), b.m_123343_()) + 0.5D));
            // Fills a flat disc at each center; every call in this class passes radius 0, so only
            // the center cell is written.
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (x * x + z * z <= radius * radius) airOnly(level, center.m_7918_(x, 0, z), state);
                }
            }
        }
    }

    /**
     * Placement happens only if the target cell passes `m_60795_`. A builder that has already
     * filled that cell loses its chest with no error.
     */
    private static void chest(WorldGenLevel level, BlockPos pos, RandomSource random, String lootTable) {
        if (!level.m_8055_(pos).m_60795_()) return;
        level.m_7731_(pos, Blocks.f_50087_.m_49966_(), 2);
        // The loot table path is always resolved in the "minecraft" namespace and seeded from
        // `random.m_188505_()`. If the placed block has no such block entity, the block stays
        // without loot.
        if (level.m_7702_(pos) instanceof RandomizableContainerBlockEntity chest) {
            chest.m_59626_(new ResourceLocation("minecraft", lootTable), random.m_188505_());
        }
    }

    /**
     * Height is 21–49 and radius is 1 or 2; the trunk is solid for the bottom third and a
     * plus-shaped cross above it.
     */
    private static boolean petrifiedTree(WorldGenLevel level, BlockPos pos, RandomSource random) {
        int height = 21 + random.m_188503_(29);
        int radius = 1 + random.m_188503_(2);
        for (int y = 0; y < height; y++) {
            // The bend grows with y/height, so the base stays centered and the top drifts up to
            // about two cells; the random term only nudges the phase.
            int bend = Mth.m_14107_(Math.sin(y * 0.15D + random.m_188500_() * 0.01D) * y / height * 2.0D);
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // The `+1` admits the diagonal cells at radius 1 (1+1 ≤ 2), so a radius-1
                    // trunk is a full 3×3 square in its lower third.
                    if (x * x + z * z <= radius * radius + 1 && (y < height / 3 || x == 0 || z == 0)) {
                        airOnly(level, pos.m_7918_(bend + x, y, z), y % 9 == 0 ? bone() : dead());
                    }
                }
            }
            // With height 30, branches start at y=21 and y=28, which are the multiples of 7 above
            // 15. Each rises 3–7 cells over a horizontal reach of 5–10.
            if (y > height / 2 && y % 7 == 0) {
                double angle = random.m_188500_() * Math.PI * 2.0D;
                int len = 5 + random.m_188503_(6);
                beam(level, pos.m_7918_(bend, y, 0), pos.m_7918_(bend + Mth.m_14107_(Math.cos(angle) * len), y + 3 + random.m_188503_(5), Mth.m_14107_(Math.sin(angle) * len)), bone(), 0);
            }
        }
        // Dead roots spread outward and one block down from the base.
        for (int i = 0; i < 5; i++) {
            // Five roots, 72 degrees apart, six cells out.
            double angle = i * 2.0D * Math.PI / 5.0D;
            beam(level, pos, pos.m_7918_(Mth.m_14107_(Math.cos(angle) * 6.0D), -1, Mth.m_14107_(Math.sin(angle) * 6.0D)), dead(), 0);
        }
        return true;
    }

    /**
     * Picks an axis, then lays a spine 17–24 long at vertical offset 2, with paired ribs and a box
     * skull beyond one end.
     */
    private static boolean titanRemains(WorldGenLevel level, BlockPos pos, RandomSource random) {
        boolean x = random.m_188499_();
        int length = 17 + random.m_188503_(8);
        for (int i = -length / 2; i <= length / 2; i++) {
            BlockPos spine = pos.m_7918_(x ? i : 0, 2, x ? 0 : i);
            airOnly(level, spine, bone());
            // Ribs appear on multiples of 3 away from the spine ends; with length 20, i runs
            // −10…10 and ribs fall at −6, −3, 0, 3, 6.
            if (i % 3 == 0 && Math.abs(i) <= length / 2 - 2) {
                for (int side = -1; side <= 1; side += 2) {
                    for (int y = 0; y <= 8; y++) {
                        // Both offsets follow one half sine over y=0…8. For example, y=4 gives rib
                        // 6 and arc 7, which traces a 7-wide, 7-high curve on each side.
                        int rib = Mth.m_14107_(Math.sin(y / 9.0D * Math.PI) * 7.0D);
                        int arc = Mth.m_14107_(Math.sin(y / 9.0D * Math.PI) * 8.0D);
                        airOnly(level, spine.m_7918_(x ? 0 : rib * side, arc, x ? rib * side : 0), bone());
                    }
                }
            }
        }
        // The skull center sits two cells past the spine end on the chosen axis.
        BlockPos skullBase = pos.m_7918_(x ? length / 2 + 2 : 0, 1, x ? 0 : length / 2 + 2);
        for (int sx = -2; sx <= 2; sx++) {
            for (int sy = 0; sy <= 4; sy++) {
                for (int sz = -2; sz <= 2; sz++) {
                    boolean shell = Math.abs(sx) == 2 || Math.abs(sz) == 2 || sy == 4;
                    // Draws the walls and top of a 5×5×5 box with no floor. The extra test leaves
                    // a 3-wide, 2-high opening in the sz=+2 face, whichever axis the spine uses.
                    if (shell && (sy >= 2 || sz != 2 || Math.abs(sx) >= 2)) {
                        airOnly(level, skullBase.m_7918_(sx, sy, sz), sy == 3 ? dead() : bone());
                    }
                }
            }
        }
        return true;
    }

    /**
     * Carves a 13×7 trench whose centre line wiggles sideways by `offset` (−2 to 1). Cells whose
     * surface block at offset −1 fails `isBiomass` are skipped entirely.
     */
    private static boolean ashenChasm(WorldGenLevel level, BlockPos pos, RandomSource random) {
        boolean alongX = random.m_188499_();
        int baseDepth = 12 + random.m_188503_(7);
        for (int length = -6; length <= 6; length++) {
            for (int width = -3; width <= 3; width++) {
                int x = alongX ? length : width;
                int z = alongX ? width : length;
                // For example, length=4 gives floor(1.195)=1, and length=−4 gives
                // floor(−1.195)=−2.
                int offset = Mth.m_14107_(Math.sin(length * 0.37D) * 1.2D);
                BlockPos surface = pos.m_7918_(x + (alongX ? 0 : offset), -1, z + (alongX ? offset : 0));
                if (!BlackExpanseWorldgen.isBiomass(level.m_8055_(surface))) continue;
                // Cut depth tapers toward both ends and the edges.
                int depth = Math.max(2, baseDepth - Math.max(0, Math.abs(length) - 3) * 2 - Math.max(0, Math.abs(width) - 1) * 3);
                // With baseDepth 15, the middle column goes 15 deep and the corner at length 6,
                // width 3 goes 15−6−6=3; the `max(2, …)` floor keeps every column at least 2 deep.
                for (int y = 0; y < depth; y++) {
                    BlockPos remove = surface.m_6625_(y);
                    // The dig stops four rows above `m_141937_()`, and only biomass is replaced,
                    // so other blocks survive inside the cut.
                    if (remove.m_123342_() <= level.m_141937_() + 4) break;
                    BlockState old = level.m_8055_(remove);
                    if (BlackExpanseWorldgen.isBiomass(old)) level.m_7731_(remove, Blocks.f_50016_.m_49966_(), 2);
                }
                // About one in five cells on the two long rims gets a single bone spike at
                // `surface.m_7494_()`.
                if (Math.abs(width) == 3 && random.m_188503_(5) == 0) airOnly(level, surface.m_7494_(), bone());
            }
        }
        return true;
    }

    /**
     * Height is 23–47; the radius steps from 3 to 2 to 1, and the last 12 rows are thinnest.
     */
    private static boolean hollowSpire(WorldGenLevel level, BlockPos pos, RandomSource random) {
        int height = 23 + random.m_188503_(25);
        for (int y = 0; y < height; y++) {
            // With height 23, rows 0–7 are radius 3, rows 8–10 radius 2 and rows 11–22 radius 1.
            int radius = y < 8 ? 3 : y < height - 12 ? 2 : 1;
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    int d = x * x + z * z;
                    // The hollow removes 13 inner columns (d < 5). It applies only while radius is
                    // 3, so in practice it covers rows 2–7 even though the test reaches y < 13.
                    if (d <= radius * radius + 1 && !(radius == 3 && d < 5 && y >= 2 && y < 13)) {
                        airOnly(level, pos.m_7918_(x, y, z), y % 8 == 0 ? bone() : dead());
                    }
                }
            }
        }
        // The chest is placed only if the spire's own blocks have not already filled that cell.
        chest(level, pos.m_6630_(2), random, "chests/simple_dungeon");
        return true;
    }

    /**
     * The floor goes in first through `setStructure`, so it can replace biomass. Walls, membranes
     * and the roof follow, and they only fill empty cells.
     */
    private static boolean cocoonCrypt(WorldGenLevel level, BlockPos pos, RandomSource random) {
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                // The floor is 9×9 at vertical offset −1.
                setStructure(level, pos.m_7918_(x, -1, z), hard());
                if (Math.abs(x) == 4 || Math.abs(z) == 4) {
                    for (int y = 0; y <= 4; y++) airOnly(level, pos.m_7918_(x, y, z), y == 4 ? bone() : dead());
                } else if (random.m_188503_(9) == 0) {
                    // The loop bound re-rolls on every pass, so a column always gets at least 2
                    // membranes and stops at the first y that reaches the newly rolled bound,
                    // never past 4.
                    for (int y = 0; y < 2 + random.m_188503_(3); y++) airOnly(level, pos.m_7918_(x, y, z), membrane());
                }
            }
        }
        for (int x = -4; x <= 4; x++) {
            // The roof rim is always solid, while about one interior cell in five gets bone,
            // leaving an open, patchy lid.
            for (int z = -4; z <= 4; z++) if (Math.abs(x) == 4 || Math.abs(z) == 4 || random.m_188503_(5) == 0) {
                airOnly(level, pos.m_7918_(x, 5, z), bone());
            }
        }
        // If a membrane column was rolled at the center, that cell is already filled and the chest
        // is skipped.
        chest(level, pos.m_7918_(0, 0, 0), random, "chests/simple_dungeon");
        return true;
    }

    /**
     * Draws a 5-high ring wall where 16 ≤ d ≤ 25, with bone on rows 0 and 4 and random membrane
     * columns inside d < 12. Seven roots then converge from radius 4 to a point 6 up.
     */
    private static boolean buriedHive(WorldGenLevel level, BlockPos pos, RandomSource random) {
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                int d = x * x + z * z;
                if (d <= 25) {
                    // The membrane columns are 2–5 cells tall, and about one inner cell in three
                    // gets one.
                    if (d >= 16) for (int y = 0; y < 5; y++) airOnly(level, pos.m_7918_(x, y, z), y % 4 == 0 ? bone() : dead());
                    if (d < 12 && random.m_188503_(3) == 0) {
                        int h = 2 + random.m_188503_(4);
                        for (int y = 0; y < h; y++) airOnly(level, pos.m_7918_(x, y, z), membrane());
                    }
                }
            }
        }
        // Roots run from height 2 on the ring up to the center at 6; the ring wall claims any
        // overlapping cells first.
        for (int i = 0; i < 7; i++) {
            double angle = i * Math.PI * 2.0D / 7.0D;
            beam(level, pos.m_7918_(Mth.m_14107_(Math.cos(angle) * 4.0D), 2, Mth.m_14107_(Math.sin(angle) * 4.0D)), pos.m_7918_(0, 6, 0), root(), 0);
        }
        chest(level, pos.m_7918_(0, 0, 0), random, "chests/abandoned_mineshaft");
        return true;
    }

    /**
     * The floor disc covers d ≤ 26. The outer band 17–26 is always filled, while inner cells have
     * a one-in-nine chance.
     */
    private static boolean dormantHeart(WorldGenLevel level, BlockPos pos, RandomSource random) {
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                int d = x * x + z * z;
                if (d <= 26) {
                    if (d >= 17 || random.m_188503_(9) == 0) airOnly(level, pos.m_7918_(x, 0, z), dead());
                    // Integer points with d exactly 16 are only (±4,0) and (0,±4), so this gives
                    // four 2-high bone posts.
                    if (d == 16) for (int y = 1; y <= 2; y++) airOnly(level, pos.m_7918_(x, y, z), bone());
                }
            }
        }
        // The core goes in before the roots, whose beams start in its cell.
        airOnly(level, pos.m_6630_(1), BlackExpanseContent.DORMANT_HEART_CORE.get().m_49966_());
        // Eight roots, 45 degrees apart, reach five cells out and one row up from the start row.
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4.0D;
            beam(level, pos.m_7918_(0, 1, 0), pos.m_7918_(Mth.m_14107_(Math.cos(a) * 5.0D), 2, Mth.m_14107_(Math.sin(a) * 5.0D)), root(), 0);
        }
        return true;
    }

    /**
     * Height is 40–70, and `phase` (0–6) shifts the sine and cosine so trees differ. The trunk
     * drifts up to about two cells on both axes as y approaches height.
     */
    private static boolean crownTree(WorldGenLevel level, BlockPos pos, RandomSource random) {
        int height = 40 + random.m_188503_(31);
        int phase = random.m_188503_(7);
        for (int y = 0; y < height; y++) {
            // The drift scales with y/height, so the base stays centered.
            int x = Mth.m_14107_(Math.sin(y * 0.055D + phase) * y / height * 2.0D);
            int z = Mth.m_14107_(Math.cos(y * 0.045D + phase) * y / height * 2.0D);
            int radius = y < 12 ? 2 : 1;
            for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
                if (dx * dx + dz * dz <= radius * radius + 1) {
                    airOnly(level, pos.m_7918_(x + dx, y, z + dz), y % 8 == 0 ? vein() : royal());
                }
            }
        }
        // Nine branches sit 40 degrees apart, offset by 0.3 radians. Each starts 7 to 18 rows
        // below the top on the pos column, not on the drifted trunk.
        for (int i = 0; i < 9; i++) {
            double angle = i * Math.PI * 2.0D / 9.0D + 0.3D;
            int length = 5 + random.m_188503_(5);
            // Each branch reaches 5–9 cells out and rises 4; its tip then climbs 5–9 more, and
            // three membranes are scattered in a 3×3 patch at rows 0–2 of the tip.
            int y = height - 18 + random.m_188503_(12);
            BlockPos start = pos.m_7918_(0, y, 0);
            BlockPos end = pos.m_7918_(Mth.m_14107_(Math.cos(angle) * length), y + 4, Mth.m_14107_(Math.sin(angle) * length));
            beam(level, start, end, royal(), 0);
            // Upturned branch tips with small membrane clusters.
            beam(level, end, end.m_6630_(5 + random.m_188503_(5)), i % 3 == 0 ? vein() : royal(), 0);
            for (int j = 0; j < 3; j++) airOnly(level, end.m_7918_(random.m_188503_(3) - 1, j, random.m_188503_(3) - 1), membrane());
        }
        // Six roots, 60 degrees apart, eight cells out and one row down.
        for (int i = 0; i < 6; i++) {
            double angle = i * Math.PI / 3.0D;
            beam(level, pos, pos.m_7918_(Mth.m_14107_(Math.cos(angle) * 8.0D), -1, Mth.m_14107_(Math.sin(angle) * 8.0D)), royal(), 0);
        }
        return true;
    }

    /**
     * Height is 38–69. The radius goes 3 below row 8, 2 up to half height and 1 above, and a sine
     * sway shifts only x.
     */
    private static boolean sovereignSpire(WorldGenLevel level, BlockPos pos, RandomSource random) {
        int height = 38 + random.m_188503_(32);
        for (int y = 0; y < height; y++) {
            int radius = y < 8 ? 3 : y < height / 2 ? 2 : 1;
            int sway = Mth.m_14107_(Math.sin(y * 0.045D) * y / height * 2.0D);
            for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
                // The center-skip clause needs radius 3 and 6 < y < height−6; radius 3 ends at row
                // 7, so only the center cell of row 7 is left out.
                if (x * x + z * z <= radius * radius + 1 && (y <= 6 || y >= height - 6 || radius != 3 || x != 0 || z != 0)) {
                    airOnly(level, pos.m_7918_(x + sway, y, z), y % 7 == 0 ? vein() : royal());
                }
            }
        }
        // Four vein struts leave the center 18 below the top, run six cells out to 11 below the
        // top, and each ends in a 9-tall royal upright.
        for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI / 2.0D;
            BlockPos outer = pos.m_7918_(Mth.m_14107_(Math.cos(angle) * 6.0D), height - 11, Mth.m_14107_(Math.sin(angle) * 6.0D));
            beam(level, pos.m_6630_(height - 18), outer, vein(), 0);
            beam(level, outer, outer.m_6630_(9), royal(), 0);
        }
        return true;
    }

    /**
     * A radius-6 disc of scattered root stalks topped with membrane. Each cell has a one-in-five
     * chance of a stalk 2–6 tall.
     */
    private static boolean royalGarden(WorldGenLevel level, BlockPos pos, RandomSource random) {
        for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) {
            if (x * x + z * z > 36) continue;
            // Within the disc, |x|==6 or |z|==6 holds only at the four axis points, so at most
            // four vein markers appear, each with a one-in-three chance.
            if (Math.abs(x) == 6 || Math.abs(z) == 6) if (random.m_188503_(3) == 0) airOnly(level, pos.m_7918_(x, 0, z), vein());
            if (random.m_188503_(5) != 0) continue;
            int height = 2 + random.m_188503_(5);
            for (int y = 0; y < height; y++) airOnly(level, pos.m_7918_(x, y, z), y == height - 1 ? membrane() : root());
        }
        return true;
    }

    /**
     * Recolors a 15×5 strip of biomass at offset −1 along a random axis. It writes directly rather
     * than through the helpers, so only the `isBiomass` test guards each cell.
     */
    private static boolean arterialChannel(WorldGenLevel level, BlockPos pos, RandomSource random) {
        boolean alongX = random.m_188499_();
        for (int p = -7; p <= 7; p++) {
            for (int side = -2; side <= 2; side++) {
                // The bend ranges from −2 to 1; for example, p=4 gives floor(1.5·sin 1.6) = 1.
                int bend = Mth.m_14107_(Math.sin(p * 0.4D) * 1.5D);
                BlockPos cell = pos.m_7918_(alongX ? p : side + bend, -1, alongX ? side + bend : p);
                BlockState old = level.m_8055_(cell);
                if (!BlackExpanseWorldgen.isBiomass(old)) continue;
                level.m_7731_(cell, side == 0 ? BlackExpanseContent.PULSATING_BIOMASS.get().m_49966_() : vein(), 2);
                // About one center cell in twelve gets a vent above it. `airOnly` re-checks the
                // cell and the height band.
                if (side == 0 && level.m_8055_(cell.m_7494_()).m_60795_() && random.m_188503_(12) == 0) {
                    airOnly(level, cell.m_7494_(), BlackExpanseContent.BIOMASS_VENT.get().m_49966_());
                }
            }
        }
        return true;
    }

    /**
     * Stacks discs whose radius shrinks from 7 at the base as y/height rises. Vein marks every
     * seventh row and the outermost ring of each disc.
     */
    private static boolean throneMassif(WorldGenLevel level, BlockPos pos, RandomSource random) {
        int height = 18 + random.m_188503_(12);
        for (int y = 0; y < height; y++) {
            // The floor term stays at most 5 because y < height, so the radius never drops below
            // 2. For example, height 20 and y=10 gives 7−3=4.
            int radius = Math.max(1, 7 - Mth.m_14107_((y / (double) height) * 6.0D));
            for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
                int d = x * x + z * z;
                // Above half height, on rows divisible by 5, the five core cells with d < 2 stay
                // empty.
                if (d <= radius * radius && (y <= height / 2 || d >= 2 || y % 5 != 0)) {
                    airOnly(level, pos.m_7918_(x, y, z), y % 7 == 0 || d > radius * radius - 3 ? vein() : royal());
                }
            }
        }
        // Five roots run from ground level six cells out to the axis five rows below the top.
        for (int i = 0; i < 5; i++) {
            double angle = i * Math.PI * 2.0D / 5.0D;
            beam(level, pos.m_7918_(Mth.m_14107_(Math.cos(angle) * 6.0D), 0, Mth.m_14107_(Math.sin(angle) * 6.0D)), pos.m_7918_(0, height - 5, 0), root(), 0);
        }
        return true;
    }

    /**
     * A 15×15 walled hall. The floor goes down through `setStructure`, then walls, pillars, a vein
     * band and a raised dais, followed by a core block and a chest near the back wall at z=+6.
     */
    private static boolean livingPalace(WorldGenLevel level, BlockPos pos, RandomSource random) {
        for (int x = -7; x <= 7; x++) for (int z = -7; z <= 7; z++) {
            setStructure(level, pos.m_7918_(x, -1, z), Math.abs(x) == 7 || Math.abs(z) == 7 ? royal() : brick());
            if (Math.abs(x) == 7 || Math.abs(z) == 7) {
                // The doorway leaves a 5-wide gap in the z=−7 wall for rows 0–3; row 4 is closed
                // above it by the vein ring.
                boolean doorway = z == -7 && Math.abs(x) <= 2;
                if (!doorway) for (int y = 0; y <= 3; y++) airOnly(level, pos.m_7918_(x, y, z), y % 3 == 0 ? vein() : royal());
            }
            // Five 10-tall pillars stand at the four (±5,±5) corners and at (0,5).
            if (Math.abs(x) == 5 && Math.abs(z) == 5 || x == 0 && z == 5) for (int y = 0; y < 10; y++) {
                airOnly(level, pos.m_7918_(x, y, z), y % 4 == 0 ? vein() : royal());
            }
        }
        for (int x = -7; x <= 7; x++) for (int z = -7; z <= 7; z++) if (Math.abs(x) == 7 || Math.abs(z) == 7) airOnly(level, pos.m_7918_(x, 4, z), vein());
        // The dais is a 7×5 royal slab at row 0 with a 5×3 brick step at row 1. Both use
        // `setStructure`, so they can replace biomass there.
        for (int x = -3; x <= 3; x++) for (int z = 2; z <= 6; z++) setStructure(level, pos.m_7918_(x, 0, z), royal());
        for (int x = -2; x <= 2; x++) for (int z = 4; z <= 6; z++) setStructure(level, pos.m_7918_(x, 1, z), brick());
        airOnly(level, pos.m_7918_(0, 2, 6), BlackExpanseContent.ROYAL_SENTINEL_CORE.get().m_49966_());
        chest(level, pos.m_7918_(0, 2, 4), random, "chests/stronghold_corridor");
        return true;
    }

    /**
     * Floats an island 23–36 rows up, propped by four roots, with a 3×3 grid of posts and a chest
     * on top.
     */
    private static boolean royalAscendant(WorldGenLevel level, BlockPos pos, RandomSource random) {
        int rise = 23 + random.m_188503_(14);
        BlockPos island = pos.m_6630_(rise);
        for (int y = -3; y <= 0; y++) for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) {
            // The radius grows with y, giving layers of 3, 4, 5 and 6 from bottom to top: an
            // inverted cone with a royal top surface over hardened layers.
            int radius = 6 + y;
            if (x * x + z * z <= radius * radius) airOnly(level, island.m_7918_(x, y, z), y == 0 ? royal() : hard());
        }
        // The roots start four cells out on each axis at ground level and end at the same x,z
        // under the island's bottom layer.
        for (int i = 0; i < 4; i++) {
            double a = i * Math.PI / 2.0D;
            int x = Mth.m_14107_(Math.cos(a) * 4.0D), z = Mth.m_14107_(Math.sin(a) * 4.0D);
            beam(level, pos.m_7918_(x, 0, z), island.m_7918_(x, -3, z), root(), 0);
        }
        // Nine 5-tall posts stand at offsets −4, 0 and 4 on both axes, including the center. Vein
        // marks row 3.
        for (int x = -4; x <= 4; x += 4) for (int z = -4; z <= 4; z += 4) for (int y = 1; y < 6; y++) {
            airOnly(level, island.m_7918_(x, y, z), y % 3 == 0 ? vein() : royal());
        }
        chest(level, island.m_7918_(2, 1, 2), random, "chests/stronghold_corridor");
        return true;
    }

    /**
     * Places a brick pad, a 12-tall column with a narrow waist, four arms that fan out at the top,
     * and a core on the column's side.
     */
    private static boolean sentinel(WorldGenLevel level, BlockPos pos, RandomSource random) {
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) setStructure(level, pos.m_7918_(x, -1, z), brick());
        for (int y = 0; y < 12; y++) {
            // Rows 0–2 and 8–11 use radius 2 (5×5 minus corners); rows 3–7 use radius 1 (a full
            // 3×3).
            int radius = y < 3 ? 2 : y < 8 ? 1 : 2;
            for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
                if (x * x + z * z <= radius * radius + 1) airOnly(level, pos.m_7918_(x, y, z), y % 5 == 0 ? vein() : royal());
            }
        }
        // The arms run from row 9 on the axis to five cells out at row 13.
        for (int i = 0; i < 4; i++) {
            double a = i * Math.PI / 2.0D;
            beam(level, pos.m_6630_(9), pos.m_7918_(Mth.m_14107_(Math.cos(a) * 5.0D), 13, Mth.m_14107_(Math.sin(a) * 5.0D)), royal(), 0);
        }
        // At row 5 the column is radius 1, so the cell at (0,5,−2) lies just outside it. The core
        // is placed there through `setStructure`.
        setStructure(level, pos.m_7918_(0, 5, -2), BlackExpanseContent.ROYAL_SENTINEL_CORE.get().m_49966_());
        return true;
    }
}
