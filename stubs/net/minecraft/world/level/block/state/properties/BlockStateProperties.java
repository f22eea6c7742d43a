// Stand-in for the host class net.minecraft.world.level.block.state.properties.BlockStateProperties: only what the mod calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    private BlockStateProperties() {}
    /** lit */
    public static final BooleanProperty f_61443_ = BooleanProperty.m_61465_("lit");
    /** open */
    public static final BooleanProperty f_61446_ = BooleanProperty.m_61465_("open");
    /** horizontal axis (x or z) */
    public static final EnumProperty<Direction.Axis> f_61364_ = EnumProperty.create("axis", Direction.Axis.class, Direction.Axis.X, Direction.Axis.Z);
    /** fluid level 0..15 */
    public static final IntegerProperty LEVEL = IntegerProperty.m_61631_("level", 0, 15);
    /** full axis (x, y, z) */
    public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.create("axis", Direction.Axis.class);
    /** can_summon */
    public static final BooleanProperty CAN_SUMMON = BooleanProperty.m_61465_("can_summon");
    /** age 0..7 */
    public static final IntegerProperty AGE_7 = IntegerProperty.m_61631_("age", 0, 7);
}
