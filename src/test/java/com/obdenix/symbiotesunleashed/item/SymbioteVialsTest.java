/*
 * Exercises vials against live symbiote masses spawned by command near the harness player:
 * catching a mass into an empty vial, releasing it onto a block, and vials shattering on their own
 * in the Black Expanse dimension. A second test kills a mass marked as previously bonded to check
 * the DNA it drops, then posts entity-interact events at an armor stand to check vial display.
 * masses() finds live masses within 12 blocks, and tidy discards every non-player entity in that
 * box in both the player's level and the Black Expanse and empties the hand and inventory. Tests
 * also call tidy before spawning so get(0) finds the new mass.
 */
package com.obdenix.symbiotesunleashed.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdenix.symbiotesunleashed.Game;
import com.obdenix.symbiotesunleashed.VariantFormsTest;
import com.obdenix.symbiotesunleashed.expansion.ExpansionContent;
import com.obdenix.symbiotesunleashed.portal.SymbiotePortalEvents;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 14: vials capture and release masses, break out on their own, masses leave DNA, stands display vials. */
class SymbioteVialsTest {
    private final ServerPlayer p = Game.player();

    private static List<SymbioteMassEntity> masses(ServerLevel level, ServerPlayer near) {
        // The box is the player's block grown by 12 on every side; only entities passing m_6084_
        // count, the same check the kill test expects to fail after its hit.
        return level.m_6443_(SymbioteMassEntity.class, new AABB(near.m_20183_()).m_82400_(12.0D), e -> e.m_6084_());
    }

    @AfterEach
    void tidy() {
        ServerLevel blackExpanse = p.m_20194_().m_129880_(SymbiotePortalEvents.SYMBIOTE_VOID);
        // The Black Expanse is swept around the player's coordinates too, since that is where
        // masses() counts the breakout masses.
        for (ServerLevel level : List.of(p.m_284548_(), blackExpanse))
            for (var e : level.m_6443_(net.minecraft.world.entity.Entity.class, new AABB(p.m_20183_()).m_82400_(12.0D), e -> !(e instanceof ServerPlayer))) e.m_146870_();
        p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) p.m_150109_().m_6836_(i, ItemStack.f_41583_);
    }

    @Test
    void captureReleaseAndBreakout() {
        ServerLevel level = p.m_284548_();
        // Tidied first so the only mass in range is the one the command spawns and get(0) picks
        // it.
        tidy();
        Game.run("/symbiote mass spawn guardian");
        SymbioteMassEntity wild = masses(level, p).get(0);
        UUID identity = wild.getSymbioteIdentity();

        ItemStack empties = new ItemStack(VialItems.EMPTY_VIAL.get(), 2);
        p.m_21008_(InteractionHand.MAIN_HAND, empties);
        // The vial's entity-use method is called directly on the wild mass; the filled vial is
        // then read back from the main hand.
        assertEquals(InteractionResult.CONSUME, empties.m_41720_().m_6880_(empties, p, wild, InteractionHand.MAIN_HAND));
        ItemStack filled = p.m_21205_();
        assertTrue(filled.m_150930_(VialItems.symbioteVialItem(SymbioteVariant.GUARDIAN)), "the mass is now in the held vial");
        assertEquals(identity, filled.m_41783_().m_128342_("SymbioteIdentity"));
        assertTrue(wild.m_213877_());
        assertTrue(masses(level, p).isEmpty());

        // The ground block is two along x and one below the player; the hit is its top face, so
        // the mass should appear in the block above it.
        BlockPos ground = p.m_20183_().m_7918_(2, -1, 0);
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(ground), Direction.UP, ground, false);
        p.f_8941_.m_7179_(p, level, filled, InteractionHand.MAIN_HAND, hit);
        List<SymbioteMassEntity> released = masses(level, p);
        assertEquals(1, released.size(), "using the vial on a block releases the mass above it");
        assertEquals(identity, released.get(0).getSymbioteIdentity());
        assertEquals(ground.m_7494_(), released.get(0).m_20183_());
        assertTrue(p.m_21205_().m_150930_(VialItems.EMPTY_VIAL.get()), "an empty vial comes back");

        ServerLevel blackExpanse = p.m_20194_().m_129880_(SymbiotePortalEvents.SYMBIOTE_VOID);
        ItemStack standard = new ItemStack(VialItems.symbioteVialItem(SymbioteVariant.GUARDIAN), 2);
        // Slot 0, not selected: in the normal level this first inventory tick only stamps
        // SymbioteBreakoutNext in the future and leaves both vials.
        standard.m_41720_().m_6883_(standard, level, p, 0, false);
        assertEquals(2, standard.m_41613_(), "outside the Black Expanse a fresh vial only schedules its first check");
        assertTrue(standard.m_41783_().m_128454_("SymbioteBreakoutNext") > level.m_46467_());
        ItemStack reinforced = new ItemStack(ExpansionContent.reinforcedVial(SymbioteVariant.GUARDIAN));
        // A reinforced vial ticked inside the Black Expanse still waits for its interval and stays
        // whole.
        reinforced.m_41720_().m_6883_(reinforced, blackExpanse, p, 1, false);
        assertEquals(1, reinforced.m_41613_(), "a reinforced vial still waits for its interval");
        // The same standard stack ticked in the Black Expanse breaks whole: both vials empty and
        // two masses appear there.
        standard.m_41720_().m_6883_(standard, blackExpanse, p, 0, false);
        assertTrue(standard.m_41619_(), "in the Black Expanse every standard vial shatters at once");
        assertEquals(2, masses(blackExpanse, p).size());
    }

    @Test
    void deadFormerHostSymbioteLeavesDnaAndStandsShowVials() {
        ServerLevel level = p.m_284548_();
        // Bonding supplies the profile the mass is then marked with as a former host's symbiote.
        SymbioteProfile profile = VariantFormsTest.bondAs("guardian");
        tidy();
        Game.run("/symbiote mass spawn guardian");
        SymbioteMassEntity mass = masses(level, p).get(0);
        mass.markPreviouslyBonded(p, profile);
        mass.f_19802_ = 0;
        mass.m_6469_(mass.m_269291_().m_269549_(), 10000.0F);
        assertFalse(mass.m_6084_());
        // The DNA is looked for among item entities within 3 blocks of where the mass died, and
        // get(0) expects at least one.
        ItemStack dna = level.m_6443_(ItemEntity.class, new AABB(mass.m_20183_()).m_82400_(3.0D),
                e -> e.m_32055_().m_150930_(VialItems.SYMBIOTE_DNA.get())).get(0).m_32055_();
        assertEquals(SymbioteVariant.GUARDIAN, SymbioteDnaItem.variant(dna));
        assertEquals(mass.getSymbioteIdentity(), SymbioteDnaItem.identity(dna));
        assertEquals(p.m_20148_(), SymbioteDnaItem.originalHost(dna));
        assertEquals(72, SymbioteDnaItem.integrity(dna), "fire damages the DNA");

        ArmorStand stand = EntityType.f_20529_.m_20615_(level);
        stand.m_6034_(p.m_20185_() + 1.0D, p.m_20186_(), p.m_20189_());
        // The stand starts invisible so the test can see the display step make it visible.
        stand.m_6842_(true);
        level.m_7967_(stand);
        ItemStack vials = new ItemStack(VialItems.symbioteVialItem(SymbioteVariant.GUARDIAN), 3);
        p.m_21008_(InteractionHand.MAIN_HAND, vials);
        PlayerInteractEvent.EntityInteract click = new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, stand);
        MinecraftForge.EVENT_BUS.post(click);
        assertTrue(click.isCanceled());
        // Only one of the three held vials is moved to the chest slot, leaving 2 in hand.
        assertEquals(1, stand.m_6844_(EquipmentSlot.CHEST).m_41613_(), "one vial goes on display");
        assertEquals(2, vials.m_41613_());
        assertFalse(stand.m_20145_(), "the stand is made visible while it shows a vial");
        // A second click with the same stack must change nothing because the chest slot is already
        // filled.
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, stand));
        assertEquals(2, vials.m_41613_(), "a stand that already shows a vial keeps it");
    }
}
