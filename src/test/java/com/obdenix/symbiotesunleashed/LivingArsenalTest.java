/*
 * Exercises the Living Arsenal, which lends items kept in the Apex inventory's tool row to the
 * host and takes them back. The cases are a pickaxe that comes out on a left click and vein-mines,
 * a totem, elytra, food and potions that are used when their trigger fires, and a building stack
 * whose dropped block returns, plus the click and insert rules that keep the row typed. Before
 * each test, bondWithHelper bonds a guardian host with the helper on and full hiding off, empties
 * the Apex bag and the hotbar, and selects hotbar slot 0. After each test, tidy retracts any lent
 * tool and elytra and wipes the bag again, so no test sees another's items.
 */
package com.obdenix.symbiotesunleashed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdenix.symbiotesunleashed.inventory.ApexInventory;
import com.obdenix.symbiotesunleashed.network.ApexInventoryClickPacket;
import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.network.ArsenalActionPacket;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 10: the Living Arsenal lends tools, food, potions, a totem and an elytra from the Apex inventory's tool row. */
class LivingArsenalTest {
    /**
     * The host that every test acts on; bondWithHelper reassigns it before each test.
     */
    private ServerPlayer p;
    /**
     * Profile of the guardian bond; its helper and hiding flags are changed and then persisted.
     */
    private SymbioteProfile profile;

    /** Bag index of a tool-row category (0 sword .. 8 shovel). */
    private static int slot(int category) {
        // The tool row starts at firstToolSlot of the bag size, and the category is added as an
        // offset, so category 1 is the row's first index plus one; nothing here checks that
        // category stays in 0..8.
        return ApexInventory.firstToolSlot(ApexInventory.size()) + category;
    }

    /**
     * Replaces one tool-row slot by a full load, set and save round trip; the assertions read the
     * bag back through load, so an edit that was not saved would not be seen.
     */
    private void store(int category, ItemStack stack) {
        NonNullList<ItemStack> bag = ApexInventory.load(p);
        bag.set(slot(category), stack);
        ApexInventory.save(p, bag);
    }

    @BeforeEach
    void bondWithHelper() {
        p = Game.player();
        // bondAs releases any earlier bond and bonds again at full compatibility, so each test
        // starts without the last test's skills or effects.
        profile = VariantFormsTest.bondAs("guardian");
        profile.helperEnabled = true;
        profile.fullHiding = false;
        // persist is called after both flag changes so that the stored profile carries them.
        SymbioteTracker.get(p.m_284548_()).persist(p);
        // A bag of size() empty stacks wipes every slot, the tool row included, that an earlier
        // test left filled.
        ApexInventory.save(p, NonNullList.m_122780_(ApexInventory.size(), ItemStack.f_41583_));
        // Selects hotbar slot 0 and empties all nine hotbar slots, so a lent tool has a known slot
        // to go into and the test controls what gets parked.
        p.m_150109_().f_35977_ = 0;
        for (int i = 0; i < 9; i++) p.m_150109_().m_6836_(i, ItemStack.f_41583_);
        p.m_6853_(true);
    }

    @AfterEach
    void tidy() {
        // The lent tool and the elytra are returned before the bag is wiped, so anything still out
        // goes back to the bag and is cleared with the rest instead of staying on the host.
        LivingArsenal.retract(p);
        LivingArsenal.restoreElytra(p);
        ApexInventory.save(p, NonNullList.m_122780_(ApexInventory.size(), ItemStack.f_41583_));
        p.m_150109_().f_35977_ = 0;
        p.m_21153_(p.m_21233_());
        p.m_36324_().m_38705_(20); // a hungry host would keep the tendril autonomy's helper on in later tests
    }

    @Test
    void miningToolComesOutVeinMinesAndGoesBack() {
        ServerLevel level = p.m_284548_();
        // The vein is base, two blocks stacked on it by repeated m_7494_, and one neighbour from
        // m_122029_: four positions in all.
        BlockPos base = p.m_20183_().m_7918_(2, 0, 0);
        List<BlockPos> vein = List.of(base, base.m_7494_(), base.m_7494_().m_7494_(), base.m_122029_());
        // Every vein position gets the same block state with flag 3, so a single break can spread
        // through all four; the finally block sets them back to Blocks.f_50016_.
        for (BlockPos pos : vein) level.m_7731_(pos, Blocks.f_50089_.m_49966_(), 3);
        try {
            // Category 1 holds the pickaxe; a different item is placed in hotbar slot 0 so the
            // test can check that it is parked and later returned.
            store(1, new ItemStack(Items.f_42390_));
            p.m_150109_().m_6836_(0, new ItemStack(Items.f_42687_));
            // Posting the left-click event lends the tool: afterwards the active tool slot is the
            // bag index, and that bag slot is empty because the item is now in the hand.
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(p, base, Direction.UP));
            assertEquals(slot(1), LivingArsenal.activeToolSlot(p));
            assertTrue(p.m_21205_().m_150930_(Items.f_42390_), "the pickaxe is lent into the selected slot");
            assertTrue(ApexInventory.load(p).get(slot(1)).m_41619_());

            // Breaking base must succeed; the 30 ticks that follow give the vein mining time to
            // clear the other three blocks.
            assertTrue(p.f_8941_.m_9280_(base));
            Game.tick(30);
            for (BlockPos pos : vein) assertTrue(level.m_8055_(pos).m_60795_(), "vein block mined: " + pos);

            // Moving the selection to slot 1 and ticking once is enough to retract; activeToolSlot
            // reports -1 when nothing is lent.
            p.m_150109_().f_35977_ = 1;
            Game.tick(1);
            assertEquals(-1, LivingArsenal.activeToolSlot(p), "changing the selection retracts the tool");
            ItemStack back = ApexInventory.load(p).get(slot(1));
            assertTrue(back.m_150930_(Items.f_42390_));
            // The lent copy carried an su_living_arsenal_tool key; the stored copy must either
            // have no tag at all or lack that key.
            assertFalse(back.m_41782_() && back.m_41783_().m_128441_("su_living_arsenal_tool"), "the stored tool loses its marker");
            assertTrue(p.m_150109_().m_8020_(0).m_150930_(Items.f_42687_), "the parked item returns to its slot");
        } finally {
            for (BlockPos pos : vein) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void totemElytraFoodAndPotionAreUsedWhenNeeded() {
        // Category 6 holds the totem; posting a death event for the host must use it up, cancel
        // the death, leave health at exactly 1.0 and apply an effect.
        store(6, new ItemStack(Items.f_42747_));
        LivingDeathEvent death = new LivingDeathEvent(p, p.m_269291_().m_269264_());
        MinecraftForge.EVENT_BUS.post(death);
        assertTrue(death.isCanceled(), "the stored totem cancels the death");
        assertEquals(1.0F, p.m_21223_());
        assertTrue(p.m_21023_(MobEffects.f_19617_));
        assertTrue(ApexInventory.load(p).get(slot(6)).m_41619_());
        // Health is refilled so that the later low-health check starts from full.
        p.m_21153_(p.m_21233_());

        // Category 5 holds the elytra; the host is lifted three blocks and marked as off the
        // ground before the glide request.
        store(5, new ItemStack(Items.f_42741_));
        p.m_6034_(p.m_20185_(), p.m_20186_() + 3.0D, p.m_20189_());
        p.m_6853_(false);
        // ArsenalActionPacket(1) is the glide request; the chest slot is checked as soon as
        // sendToServer returns, so the request must be handled within that call.
        ApexNetwork.CHANNEL.sendToServer(new ArsenalActionPacket(1));
        ItemStack chest = p.m_6844_(EquipmentSlot.CHEST);
        assertTrue(chest.m_150930_(Items.f_42741_), "a glide request straps on the stored elytra");
        assertTrue(ApexInventory.load(p).get(slot(5)).m_41619_());
        // Moving the host back down, marking it on the ground and ticking five times is the
        // landing that puts the elytra back in slot 5.
        p.m_6034_(p.m_20185_(), p.m_20186_() - 3.0D, p.m_20189_());
        p.m_6853_(true);
        Game.tick(5);
        assertTrue(p.m_6844_(EquipmentSlot.CHEST).m_41619_(), "landing takes the elytra off again");
        assertTrue(ApexInventory.load(p).get(slot(5)).m_150930_(Items.f_42741_));

        // Two food items go in category 3 and a regeneration potion in category 4; food level 5
        // and 40 percent health leave the host both hungry and hurt, so after 40 ticks one item is
        // eaten (2 becomes 1) and the potion is gone.
        store(3, new ItemStack(Items.f_42579_, 2));
        store(4, potion("minecraft:regeneration"));
        p.m_36324_().m_38705_(5);
        p.m_21153_(p.m_21233_() * 0.4F);
        Game.tick(40);
        assertTrue(p.m_36324_().m_38702_() > 5, "a hungry host is fed");
        assertEquals(1, ApexInventory.load(p).get(slot(3)).m_41613_());
        assertTrue(p.m_21023_(MobEffects.f_19605_), "a hurt host drinks a healing-type potion");
        assertTrue(ApexInventory.load(p).get(slot(4)).m_41619_());

        // Same slot and same number of ticks, but the custom effect is poison; the stack still
        // being there is the check that a harmful effect blocks drinking.
        store(4, potion("minecraft:poison"));
        Game.tick(40);
        assertFalse(ApexInventory.load(p).get(slot(4)).m_41619_(), "a potion with a harmful effect is never drunk");
    }

    @Test
    void aBlockDroppedFromTheBuildingStackComesBack() {
        // Category 7 is the building row; 16 hardened biomass are stored, and
        // ArsenalActionPacket(2) is the line request that lends them.
        store(7, new ItemStack(BlackExpanseContent.HARDENED_BIOMASS.get().m_5456_(), 16));
        ApexNetwork.CHANNEL.sendToServer(new ArsenalActionPacket(2));
        assertEquals(slot(7), LivingArsenal.activeToolSlot(p), "a line request puts the blocks in hand");
        // Q drops one block: the host takes it from the hand and posts the toss.
        ItemStack hand = p.m_21205_();
        // One block is split off as the dropped item and the hand shrinks by one, from 16 to 15,
        // before the toss is posted.
        ItemStack one = hand.m_255036_(1);
        hand.m_41774_(1);
        ItemTossEvent toss = new ItemTossEvent(new ItemEntity(p.m_9236_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), one), p);
        MinecraftForge.EVENT_BUS.post(toss);
        // The handler cancels the toss and puts the block back, which brings the hand from 15 to
        // 16.
        assertTrue(toss.isCanceled(), "a lent block is never dropped");
        assertEquals(16, p.m_21205_().m_41613_(), "the dropped block comes back to the stack in hand");
    }

    @Test
    void apexInventoryKeepsTheToolRowTyped() {
        // Three cookies are put on the container's cursor; a button-0 click on the pickaxe slot
        // must leave that slot empty and all three cookies on the cursor.
        p.f_36095_.m_142503_(new ItemStack(Items.f_42687_, 3));
        ApexNetwork.CHANNEL.sendToServer(new ApexInventoryClickPacket(slot(1), 0));
        assertTrue(ApexInventory.load(p).get(slot(1)).m_41619_(), "cookies do not fit the pickaxe slot");
        assertEquals(3, p.f_36095_.m_142621_().m_41613_());
        // Slot 0 is an ordinary bag slot, and button 1 places a single item: 3 on the cursor
        // become 1 in the slot and 2 left over.
        ApexNetwork.CHANNEL.sendToServer(new ApexInventoryClickPacket(0, 1));
        assertEquals(1, ApexInventory.load(p).get(0).m_41613_(), "a right click puts one item down");
        assertEquals(2, p.f_36095_.m_142621_().m_41613_());
        // The cursor is cleared so that leftover cookies do not carry into the insert check.
        p.f_36095_.m_142503_(ItemStack.f_41583_);

        // insert returns whatever did not fit, so an empty rest means the whole pickaxe was
        // placed; it lands at index 1 because slot 0 still holds the cookie.
        ItemStack rest = ApexInventory.insert(p, new ItemStack(Items.f_42390_));
        assertTrue(rest.m_41619_());
        assertTrue(ApexInventory.load(p).get(slot(1)).m_41619_(), "insert fills normal slots, never the tool row");
        assertTrue(ApexInventory.load(p).get(1).m_150930_(Items.f_42390_));
    }

    /**
     * Builds a potion stack whose only effect is one CustomPotionEffects entry lasting 200 ticks
     * at amplifier 0, so the arsenal's choice depends only on the effect id passed in.
     */
    private static ItemStack potion(String effect) {
        ItemStack stack = new ItemStack((Item) Items.f_42589_);
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("Id", effect);
        entry.m_128405_("Duration", 200);
        entry.m_128405_("Amplifier", 0);
        ListTag list = new ListTag();
        list.add(entry);
        stack.m_41784_().m_128365_("CustomPotionEffects", list);
        return stack;
    }
}
