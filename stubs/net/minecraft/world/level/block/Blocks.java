// Stand-in for the host class net.minecraft.world.level.block.Blocks: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.registries.ForgeRegistries;

/** The vanilla blocks the mod names, registered as minecraft:<name>; names the stand-in cannot tell are given as block_<number>. */
public final class Blocks {
    private Blocks() {}
    /** air */
    public static final Block f_50016_ = reg("air", new Block(BlockBehaviour.Properties.m_284310_().air()));
    /** water */
    public static final LiquidBlock f_49990_ = reg("water", new LiquidBlock(() -> Fluids.WATER, BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(100.0F).replaceable()));
    /** lava */
    public static final LiquidBlock f_49991_ = reg("lava", new LiquidBlock(() -> Fluids.LAVA, BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(100.0F).replaceable().m_60953_(s -> 15)));
    /** sand */
    public static final Block f_49992_ = reg("sand", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.5F)));
    /** red_sand */
    public static final Block f_49993_ = reg("red_sand", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.5F)));
    /** gravel */
    public static final Block f_49994_ = reg("gravel", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.5F)));
    /** cobweb */
    public static final Block f_50033_ = reg("cobweb", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(4.0F)));
    /** block_50037 */
    public static final Block f_50037_ = reg("block_50037", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** glass */
    public static final Block f_50058_ = reg("glass", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.3F).m_60955_()));
    /** sandstone */
    public static final Block f_50062_ = reg("sandstone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** stone */
    public static final Block f_50069_ = reg("stone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** obsidian */
    public static final Block f_50080_ = reg("obsidian", new Block(BlockBehaviour.Properties.m_284310_().m_60999_().m_60913_(50.0F, 1200.0F)));
    /** torch */
    public static final Block f_50081_ = reg("torch", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_().m_60953_(s -> 14)));
    /** wall_torch */
    public static final Block f_50082_ = reg("wall_torch", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_().m_60953_(s -> 14)));
    /** fire */
    public static final Block f_50083_ = reg("fire", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_().replaceable().m_60953_(s -> 15)));
    /** soul_fire */
    public static final Block f_50084_ = reg("soul_fire", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_().replaceable().m_60953_(s -> 15)));
    /** chest */
    public static final Block f_50087_ = reg("chest", new ChestBlock(BlockBehaviour.Properties.m_284310_().m_60978_(2.5F)));
    /** diamond_ore */
    public static final Block f_50089_ = reg("diamond_ore", new Block(BlockBehaviour.Properties.m_284310_().m_60999_().m_60913_(3.0F, 3.0F)));
    /** snow */
    public static final Block f_50125_ = reg("snow", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(0.1F).replaceable()));
    /** ice */
    public static final Block f_50126_ = reg("ice", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** snow_block */
    public static final Block f_50127_ = reg("snow_block", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.5F)));
    /** cactus */
    public static final Block f_50128_ = reg("cactus", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** netherrack */
    public static final Block f_50134_ = reg("netherrack", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** soul_sand */
    public static final Block f_50137_ = reg("soul_sand", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.5F)));
    /** soul_torch */
    public static final Block f_50139_ = reg("soul_torch", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_().m_60953_(s -> 14)));
    /** soul_wall_torch */
    public static final Block f_50140_ = reg("soul_wall_torch", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_().m_60953_(s -> 14)));
    /** end_stone */
    public static final Block f_50259_ = reg("end_stone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** emerald_ore */
    public static final Block f_50264_ = reg("emerald_ore", new Block(BlockBehaviour.Properties.m_284310_().m_60999_().m_60913_(3.0F, 3.0F)));
    /** anvil */
    public static final Block f_50322_ = reg("anvil", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** packed_ice */
    public static final Block f_50354_ = reg("packed_ice", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** block_50377 */
    public static final Block f_50377_ = reg("block_50377", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** block_50449 */
    public static final Block f_50449_ = reg("block_50449", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** magma_block */
    public static final Block f_50450_ = reg("magma_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** block_50490 */
    public static final Block f_50490_ = reg("block_50490", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** block_50491 */
    public static final Block f_50491_ = reg("block_50491", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** dirt */
    public static final Block f_50493_ = reg("dirt", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.5F)));
    /** blue_ice */
    public static final Block f_50568_ = reg("blue_ice", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** block_50575 */
    public static final Block f_50575_ = reg("block_50575", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** block_50576 */
    public static final Block f_50576_ = reg("block_50576", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** cobblestone */
    public static final Block f_50652_ = reg("cobblestone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** bell */
    public static final Block f_50680_ = reg("bell", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** campfire */
    public static final Block f_50683_ = reg("campfire", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(2.0F).m_60955_().m_60953_(s -> 15)));
    /** soul_campfire */
    public static final Block f_50684_ = reg("soul_campfire", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(2.0F).m_60955_().m_60953_(s -> 15)));
    /** block_50685 */
    public static final Block f_50685_ = reg("block_50685", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** oak_planks */
    public static final Block f_50705_ = reg("oak_planks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2.0F, 3.0F)));
    /** ancient_debris */
    public static final Block f_50722_ = reg("ancient_debris", new Block(BlockBehaviour.Properties.m_284310_().m_60999_().m_60913_(3.0F, 3.0F)));
    /** crying_obsidian */
    public static final Block f_50723_ = reg("crying_obsidian", new Block(BlockBehaviour.Properties.m_284310_().m_60999_().m_60913_(50.0F, 1200.0F)));
    /** block_50730 */
    public static final Block f_50730_ = reg("block_50730", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** spruce_planks */
    public static final Block f_50741_ = reg("spruce_planks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2.0F, 3.0F)));
    /** birch_planks */
    public static final Block f_50742_ = reg("birch_planks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2.0F, 3.0F)));
    /** jungle_planks */
    public static final Block f_50743_ = reg("jungle_planks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2.0F, 3.0F)));
    /** acacia_planks */
    public static final Block f_50744_ = reg("acacia_planks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2.0F, 3.0F)));
    /** dark_oak_planks */
    public static final Block f_50745_ = reg("dark_oak_planks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2.0F, 3.0F)));
    /** bedrock */
    public static final Block f_50752_ = reg("bedrock", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(-1.0F, 3600000.0F)));
    /** deepslate_diamond_ore */
    public static final Block f_152474_ = reg("deepslate_diamond_ore", new Block(BlockBehaviour.Properties.m_284310_().m_60999_().m_60913_(3.0F, 3.0F)));
    /** deepslate_emerald_ore */
    public static final Block f_152479_ = reg("deepslate_emerald_ore", new Block(BlockBehaviour.Properties.m_284310_().m_60999_().m_60913_(3.0F, 3.0F)));
    /** light */
    public static final Block f_152480_ = reg("light", new LightBlock(BlockBehaviour.Properties.m_284310_().m_60910_().replaceable().m_60913_(-1.0F, 3600000.8F)));
    /** block_152496 */
    public static final Block f_152496_ = reg("block_152496", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** block_152497 */
    public static final Block f_152497_ = reg("block_152497", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** powder_snow */
    public static final Block f_152499_ = reg("powder_snow", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(0.1F).replaceable()));
    /** sculk_sensor */
    public static final Block f_152500_ = reg("sculk_sensor", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** deepslate */
    public static final Block f_152550_ = reg("deepslate", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** cobbled_deepslate */
    public static final Block f_152551_ = reg("cobbled_deepslate", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** block_152588 */
    public static final Block f_152588_ = reg("block_152588", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.5F)));
    /** sculk */
    public static final Block f_220855_ = reg("sculk", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** sculk_vein */
    public static final Block f_220856_ = reg("sculk_vein", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(4.0F)));
    /** sculk_catalyst */
    public static final Block f_220857_ = reg("sculk_catalyst", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** sculk_shrieker */
    public static final Block f_220858_ = reg("sculk_shrieker", new SculkShriekerBlock(BlockBehaviour.Properties.m_284310_().m_60978_(3.0F)));
    /** mangrove_planks */
    public static final Block f_220865_ = reg("mangrove_planks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2.0F, 3.0F)));
    /** bamboo_planks */
    public static final Block f_244477_ = reg("bamboo_planks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2.0F, 3.0F)));
    /** cherry_planks */
    public static final Block f_271304_ = reg("cherry_planks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2.0F, 3.0F)));

    static {
        // Named only by the mod's data (the portal shell palette), so it has no field.
        reg("deepslate_bricks", new Block(BlockBehaviour.Properties.m_284310_().m_60999_().m_60913_(3.5F, 6.0F)));
        // The logs (the tree trunks) are named by no mod file, so they have no fields either.
        for (String wood : new String[] {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry"}) {
            // Each log is a plain block with no axis property, whereas the game's logs are pillar
            // blocks that carry an axis in their state.
            Block log = reg(wood + "_log", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(2.0F)));
            BlockTags.f_13106_.bind(log);
            BlockTags.f_144280_.bind(log);
        }
        // All tag contents here are bound in code when the class loads and stay fixed, whereas the
        // game fills block tags from data packs, so membership here covers only the blocks this
        // class defines.
        BlockTags.f_144282_.bind(f_50069_, f_50652_, f_152550_, f_152551_, f_50080_, f_50723_, f_50089_, f_152474_, f_50264_, f_152479_, f_50722_, f_50134_, f_50259_, f_50062_, f_50126_, f_50354_, f_50568_, f_50450_, f_50322_, f_50680_);
        BlockTags.f_144283_.bind(f_49992_, f_49993_, f_49994_, f_50493_, f_50137_, f_50125_, f_50127_, f_152499_, f_152588_);
        BlockTags.f_144280_.bind(f_50705_, f_50741_, f_50742_, f_50743_, f_50744_, f_50745_, f_220865_, f_244477_, f_271304_, f_50087_, f_50683_, f_50684_);
        BlockTags.f_144281_.bind(f_220855_, f_220856_, f_220857_, f_220858_, f_152500_);
        // Only the diamond and emerald ores, in both stone and deepslate forms, join Forge's ores
        // tag here, while Forge's own data also puts the other vanilla ores in it.
        net.minecraftforge.common.Tags.Blocks.ORES.bind(f_50089_, f_152474_, f_50264_, f_152479_);
    }

    private static <B extends Block> B reg(String name, B block) {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", name), block);
        return block;
    }
}
