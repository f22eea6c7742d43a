/*
 * Drives the Nano Hunter suit through the shared Game harness. It puts the chestplate in the
 * nano_tech Curios slot, toggles deployment through ModNetwork as the key would, advances ticks,
 * and posts LivingHurtEvents to check damage reduction, wear and the break into regrowth. Both
 * tests use the one harness player, so takeOff empties the slot, clears tentacle-autonomy state
 * and refills health after each test.
 */
package com.obdenix.symbiotesunleashed.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdenix.symbiotesunleashed.Game;
import com.obdenix.symbiotesunleashed.VariantFormsTest;
import com.obdenix.symbiotesunleashed.integration.curios.NanoTechCurios;
import com.obdenix.symbiotesunleashed.symbiote.ability.SymbioteTentacleAutonomy;
import com.obdenix.symbiotesunleashed.symbiote.network.CoreActionPacket;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 16: the Nano Hunter suit worn in the Curios slot nano_tech deploys, protects, wears and regrows. */
class NanoHunterSuitTest {
    /**
     * Every test works on the same harness player, so anything left on it carries into later tests
     * unless takeOff removes it.
     */
    private final ServerPlayer p = Game.player();

    @AfterEach
    void takeOff() {
        NanoTechCurios.clearEquippedStack(p);
        SymbioteTentacleAutonomy.clear(p.m_20148_()); // the 200-damage event noted a near-death the host never lived through
        // Health is refilled so the next test starts from the same state.
        p.m_21153_(p.m_21233_());
    }

    @Test
    void suitDeploysOnTheKeyProtectsAndBreaksIntoRegrowth() {
        // Bonding first lets the first toggle check that a bonded host is not given the suit.
        VariantFormsTest.bondAs("guardian");
        NanoTechCurios.setEquippedStack(p, new ItemStack(SymbioteHunterContent.CHESTPLATE.get()));
        assertTrue(SymbioteHunterContent.hasHunterChestplate(p), "the suit controller is read from the nano_tech slot");
        ArmorStand stand = EntityType.f_20529_.m_20615_(p.m_9236_());
        NanoTechCurios.setEquippedStack(stand, new ItemStack(SymbioteHunterContent.CHESTPLATE.get()));
        // The armor stand gets the same chestplate only to show that the slot check refuses
        // non-players.
        assertFalse(NanoTechCurios.hasNanoTechEquipped(stand), "the shipped Curios data gives the nano_tech slot to players only");
        ModNetwork.toggleHunterArmor();
        assertFalse(SymbioteHunterContent.isDeploying(p), "a bonded host gets living armor instead of the suit");

        // Releasing the symbiote removes the bond, so the next toggle starts deployment.
        Game.run("/symbiote release");
        ModNetwork.toggleHunterArmor();
        assertTrue(SymbioteHunterContent.isDeploying(p));
        // Five ticks past DEPLOY_TICKS gives deployment a margin to finish before isDeployed is
        // read.
        Game.tick(SymbioteHunterContent.DEPLOY_TICKS + 5);
        assertTrue(SymbioteHunterContent.isDeployed(p));
        assertEquals(1.0F, SymbioteHunterContent.protectionScale(p), 1.0E-4F);

        // Worked case at protection scale 1.0: a quarter off 8 leaves 6, and wear of ten per point
        // of damage gives 8 × 10 = 80 durability lost.
        LivingHurtEvent hit = new LivingHurtEvent(p, p.m_269291_().m_269264_(), 8.0F);
        MinecraftForge.EVENT_BUS.post(hit);
        assertEquals(6.0F, hit.getAmount(), 1.0E-4F, "full protection takes a quarter off ordinary damage");
        ItemStack suit = SymbioteHunterContent.getControllerStack(p);
        assertEquals(SymbioteHunterContent.MAX_DURABILITY - 80, SymbioteHunterContent.durability(suit), "and wears ten points per damage");

        // With durability at 1, the 200-damage hit below is far more than what is left, so the
        // suit wears out; only non-empty command output is asserted.
        assertTrue(Game.run("/symbiote nano durability set 1 Host").length() > 0);
        MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(p, p.m_269291_().m_269264_(), 200.0F));
        // The controller stack is read again after the hit, not reused from before it.
        suit = SymbioteHunterContent.getControllerStack(p);
        assertFalse(SymbioteHunterContent.isDeployed(p), "a worn-out suit comes off");
        assertTrue(SymbioteHunterContent.isRegrowing(suit));
        ModNetwork.toggleHunterArmor();
        assertFalse(SymbioteHunterContent.isDeploying(p), "a regrowing suit cannot be deployed");
    }

    @Test
    void eyeScannerKeyWhileTheSuitRetractsOnlyQueuesTheEye() {
        Game.run("/symbiote release");
        NanoTechCurios.setEquippedStack(p, new ItemStack(SymbioteHunterContent.CHESTPLATE.get()));
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SymbioteHunterContent.NANO_EYE_MODULE.get()));
        // The eye module is used from the main hand before the suit deploys, so the later slot
        // action has an eye to queue.
        SymbioteHunterContent.NANO_EYE_MODULE.get().m_7203_(p.m_9236_(), p, InteractionHand.MAIN_HAND);
        ModNetwork.toggleHunterArmor();
        Game.tick(SymbioteHunterContent.DEPLOY_TICKS + 5);
        // The second toggle starts the retraction, which then runs for 20 ticks.
        ModNetwork.toggleHunterArmor();
        Game.tick(20);
        ModNetwork.sendAutonomyAction(CoreActionPacket.NANO_ACTIVATE_SLOT);
        assertTrue(SymbioteHunterContent.isRetracting(p));
        // After 20 ticks the expected progress is 20 / RETRACT_TICKS; had the slot action
        // restarted the retraction, progress would be back near zero.
        assertEquals(20.0F / SymbioteHunterContent.RETRACT_TICKS, SymbioteHunterContent.retractionProgress(p, 0.0F), 1.0E-4F,
                "the retraction goes on where it was");
    }
}
