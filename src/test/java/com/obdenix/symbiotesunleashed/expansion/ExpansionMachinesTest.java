/*
 * Places expansion machine blocks beside the harness player, each at its own z offset, and
 * right-clicks them through the player's game-mode handler while capturing the chat text each use
 * prints. The tests check which block entity each machine gets, the DNA sequencer's intake,
 * progress and culture output, the research terminal and containment field messages, and that
 * breaking a machine whose saved variant cannot be resolved leaves it standing. Every placed
 * position is recorded so tidy can set it back to air and empty the hand and inventory after each
 * test.
 */
package com.obdenix.symbiotesunleashed.expansion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdenix.symbiotesunleashed.Game;
import com.obdenix.symbiotesunleashed.VariantFormsTest;
import com.obdenix.symbiotesunleashed.item.SymbioteDnaItem;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.RegistryObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 15: the expansion machines share one block entity; the DNA sequencer and research terminal work through right-clicks. */
class ExpansionMachinesTest {
    private final ServerPlayer p = Game.player();
    private final ServerLevel level = p.m_284548_();
    /**
     * Positions placed by place(), turned back to air by tidy; a position listed twice is just set
     * to air twice.
     */
    private final List<BlockPos> placed = new ArrayList<>();

    @AfterEach
    void tidy() {
        // Flag 3 both updates neighbours and sends the change to clients.
        for (BlockPos pos : placed) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // Clearing every slot also removes any culture the sequencer handed out.
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) p.m_150109_().m_6836_(i, ItemStack.f_41583_);
    }

    /**
     * Sets the block's default state at (-3, 0, dz) from the player's block position and records
     * it; callers pass distinct dz values so blocks do not replace each other.
     */
    private BlockPos place(Block block, int dz) {
        BlockPos pos = p.m_20183_().m_7918_(-3, 0, dz);
        level.m_7731_(pos, block.m_49966_(), 3);
        placed.add(pos);
        return pos;
    }

    private String use(BlockPos pos, ItemStack held) {
        p.m_21008_(InteractionHand.MAIN_HAND, held);
        // The hit targets the top face at the block's centre and runs the server-side use of the
        // held item on that block; the returned string is whatever Game.capture collected.
        return Game.capture(() -> p.f_8941_.m_7179_(p, level, held, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
    }

    @Test
    void everyMachineGetsTheSharedBlockEntityAndTheTunnelNone() {
        List<RegistryObject<Block>> machines = List.of(ExpansionContent.OBSERVATION_CHAMBER, ExpansionContent.VIAL_INJECTOR,
                ExpansionContent.TRANSFER_CHAMBER, ExpansionContent.INCUBATION_TANK, ExpansionContent.CONTAINMENT_FIELD,
                ExpansionContent.GLASS_CONTAINMENT_CENTER, ExpansionContent.RESEARCH_TERMINAL, ExpansionContent.DNA_SEQUENCER);
        // dz += 3 gives offsets 3, 6, …, 24 for the eight machines, and the tunnel then goes at
        // 27.
        int dz = 0;
        for (RegistryObject<Block> machine : machines) {
            BlockEntity be = level.m_7702_(place(machine.get(), dz += 3));
            assertTrue(be instanceof ExpansionContent.ExpansionBlockEntity, machine.getId() + " has the machine block entity");
            assertEquals(ExpansionContent.MACHINE_BE.get(), be.getType());
        }
        // The glass transfer tunnel is the one block here expected to have no block entity.
        assertNull(level.m_7702_(place(ExpansionContent.GLASS_TRANSFER_TUNNEL.get(), dz + 3)));
    }

    @Test
    void dnaSequencerResearchTerminalAndContainmentFieldAnswerRightClicks() {
        VariantFormsTest.bondAs("guardian");
        BlockPos sequencer = place(ExpansionContent.DNA_SEQUENCER.get(), 3);
        // A nutrient pack on an empty sequencer only reports it empty.
        assertTrue(use(sequencer, new ItemStack(ExpansionContent.NUTRIENT_PACK.get())).contains("DNA Sequencer empty"));
        // The sample has a fresh identity; the sequencer takes it from the held stack, so this
        // same ItemStack reads as empty afterwards.
        ItemStack dna = SymbioteDnaItem.sample(SymbioteVariant.GUARDIAN, UUID.randomUUID());
        assertTrue(use(sequencer, dna).contains("Sequencing has begun"));
        assertTrue(dna.m_41619_(), "the raw sample is taken in");
        // After 150 ticks the sequencer reports 50%, so the second 150-tick wait should finish the
        // run.
        Game.tick(150);
        assertTrue(use(sequencer, ItemStack.f_41583_).contains("Sequencing Venom: 50%"));
        Game.tick(150);
        // A nutrient pack on a finished sequencer puts the culture into the inventory, so the loop
        // searches every slot; if several match, the last one wins.
        use(sequencer, new ItemStack(ExpansionContent.NUTRIENT_PACK.get()));
        ItemStack culture = ItemStack.f_41583_;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++)
            if (p.m_150109_().m_8020_(i).m_150930_(ExpansionContent.GENETIC_CULTURE.get())) culture = p.m_150109_().m_8020_(i);
        assertTrue(culture.m_41782_() && culture.m_41783_().m_128471_("Sequenced"), "sequenced DNA plus a nutrient pack gives a culture");
        assertEquals("guardian", culture.m_41783_().m_128461_("Variant"));

        // The terminal is expected to list the bonded guardian identity, shown as Venom, among
        // those documented.
        String research = use(place(ExpansionContent.RESEARCH_TERMINAL.get(), 6), ItemStack.f_41583_);
        assertTrue(research.contains("identities documented") && research.contains("• Venom"), research);
        String field = use(place(ExpansionContent.CONTAINMENT_FIELD.get(), 9), ItemStack.f_41583_);
        assertTrue(field.contains("Containment field radius:"), field);
    }

    @Test
    void breakingAMachineWhoseAddonSpeciesIsNotInstalledKeepsTheSymbiote() {
        // The chamber is loaded with a variant id whose addon is not installed, so no item can be
        // made to drop for it.
        BlockPos chamber = place(ExpansionContent.OBSERVATION_CHAMBER.get(), 3);
        CompoundTag saved = new CompoundTag();
        saved.m_128359_("Variant", "removedaddon:drifter"); // saved while that addon was still installed
        level.m_7702_(chamber).m_142466_(saved);
        // Breaking goes through the player's game-mode destroy path, as a click would.
        p.f_8941_.m_9280_(chamber);
        assertTrue(level.m_8055_(chamber).m_60713_(ExpansionContent.OBSERVATION_CHAMBER.get()), "nothing can drop, so the machine stays");
        assertFalse(((ExpansionContent.ExpansionBlockEntity) level.m_7702_(chamber)).isEmpty(), "and keeps its symbiote");
    }
}
