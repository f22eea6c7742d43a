/*
 * Checks each optional-mod compatibility hook twice: with the mods absent from Forge's ModList,
 * and after their ids are added to it, without loading any of their classes. A static listener on
 * the Forge event bus stands in for another mod that cuts and cancels damage on one chosen entity,
 * and gunHit aims it at a symbiote mass struck by a bullet carrying MARKER. The tests then see
 * whether the marker lets the hit through in full. Both tests share the harness player and undo
 * its tag, inventory slot 5 and the ModList change in finally blocks.
 */
package com.obdenix.symbiotesunleashed.compat;

import static org.junit.jupiter.api.Assertions.*;

import com.obdenix.symbiotesunleashed.Game;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;
import org.junit.jupiter.api.Test;

/** Job 22: the optional mods. The game runs without them; where the code needs none of their classes, their presence is tried too. */
class OptionalModsTest {
    /**
     * Persistent-data key that gunHit sets to true on the bullet; with tacz and daffas_arsenal
     * listed as loaded, a hit from a bullet so marked is expected to land uncut.
     */
    static final String MARKER = "symbiotesunleashed_daffas_ssg69s_full_damage";
    /** A listener that stands for another mod's handler cutting the hit on the test's target only. */
    static Entity cutTarget;

    static {
        // The true argument makes the listener receive events already cancelled by others; it cuts
        // the amount to 1 and cancels, but only when the hurt entity is cutTarget.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, true, LivingHurtEvent.class, event -> {
            if (event.getEntity() == cutTarget) { event.setAmount(1.0F); event.setCanceled(true); }
        });
    }

    /**
     * When present is true the ids go in through ModList.addLoaded; otherwise they are removed
     * from the private loaded set reached by reflection, which is how the tests undo the add. Ids
     * not in the set are simply not removed.
     */
    @SuppressWarnings("unchecked")
    static void loaded(List<String> ids, boolean present) throws ReflectiveOperationException {
        if (present) { ModList.get().addLoaded(ids); return; }
        Field field = ModList.class.getDeclaredField("loaded");
        field.setAccessible(true);
        ((Set<String>) field.get(ModList.get())).removeAll(ids);
    }

    static LivingHurtEvent gunHit(SymbioteMassEntity mass) {
        // The bullet is created but not added to the level; it only carries MARKER and goes into
        // the damage source together with the harness player.
        Entity bullet = EntityType.f_20461_.m_20615_(mass.m_9236_());
        bullet.getPersistentData().m_128379_(MARKER, true);
        LivingHurtEvent event = new LivingHurtEvent(mass, mass.m_9236_().m_269111_().m_269390_(bullet, Game.player()), 30.0F);
        // cutTarget is set only while the event is posted and cleared in finally, so the listener
        // cannot touch any other hurt event, even if posting throws.
        cutTarget = mass;
        try {
            MinecraftForge.EVENT_BUS.post(event);
        } finally {
            cutTarget = null;
        }
        return event;
    }

    /** What capture() stores for one Curios slot and one Cosmetic Armor slot. */
    static CompoundTag stored(ItemStack stack) {
        // One entry holds the saved stack under Stack; its list goes under Curios and a copy under
        // CosmeticArmorReworked, so restore should return two items.
        CompoundTag entry = new CompoundTag(), root = new CompoundTag();
        entry.m_128365_("Stack", stack.m_41739_(new CompoundTag()));
        ListTag list = new ListTag();
        list.add(entry);
        root.m_128365_("Curios", list);
        root.m_128365_("CosmeticArmorReworked", list.m_6426_());
        return root;
    }

    @Test
    void withTheOtherModsAbsentTheirHooksStandAside() {
        ServerPlayer player = Game.player();
        ServerLevel level = player.m_284548_();
        SymbioteMassEntity mass = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
        mass.m_6034_(player.m_20185_() + 3.0D, player.m_20186_(), player.m_20189_());
        // The tag is added first so isMermaid is asked about a tagged player and must still say no
        // while the mod is absent.
        player.m_19880_().add("mermaidsunleashed_mermaid");
        try {
            assertFalse(MermaidSymbioteCompatibility.isMermaid(player), "mermaidsunleashed: no mermaid without the mod");
            assertEquals(100, MermaidNanoVisuals.legVisibilityStage(Minecraft.m_91087_().f_91074_), "legs stay fully shown");
            assertFalse(CorpseCompatibility.corpseOwnsDeathInventory(player), "corpse: the mass keeps the death inventory");
            // Slot 5 is filled so captureFormerHostInventory has something to take.
            player.m_150109_().m_6836_(5, new ItemStack(Items.f_42395_));
            mass.captureFormerHostInventory(player);
            assertTrue(player.m_150109_().m_8020_(5).m_41619_(), "so the mass takes it");
            assertNull(CorpseCompatibility.resolveOwnedCorpse(level, player.m_20148_(), null, player.m_20182_()));
            List<ItemStack> back = ExternalInventoryCompatibility.restore(player, stored(new ItemStack(Items.f_42395_)));
            assertEquals(2, back.size(), "curios and cosmeticarmorreworked: stored slots come back as plain items");
            assertFalse(SporeCompatibility.tickWildMass(mass, level), "spore: the mass keeps its own AI");
            LivingHurtEvent hit = gunHit(mass);
            assertTrue(hit.isCanceled() && hit.getAmount() == 1.0F, "tacz and daffas_arsenal: the marker means nothing without them");
        } finally {
            player.m_19880_().remove("mermaidsunleashed_mermaid");
        }
    }

    @Test
    void presentModsTakeOverWhereNoneOfTheirClassesAreNeeded() throws Exception {
        ServerPlayer player = Game.player();
        ServerLevel level = player.m_284548_();
        SymbioteMassEntity mass = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
        List<String> mods = List.of("mermaidsunleashed", "corpse", "tacz", "daffas_arsenal");
        // Only the ids are marked loaded; none of these checks needs a class from those mods.
        loaded(mods, true);
        try {
            // Asked before the tag is added: the mod being loaded does not by itself make a player
            // a mermaid.
            assertFalse(MermaidSymbioteCompatibility.isMermaid(player));
            player.m_19880_().add("mermaidsunleashed_mermaid");
            assertTrue(MermaidSymbioteCompatibility.isMermaid(player), "a tagged player is a mermaid");
            assertTrue(CorpseCompatibility.corpseOwnsDeathInventory(player), "the corpse mod keeps the death inventory");
            player.m_150109_().m_6836_(5, new ItemStack(Items.f_42395_));
            mass.captureFormerHostInventory(player);
            // With the corpse mod present the mass leaves slot 5 alone, which is why finally
            // clears the slot.
            assertFalse(player.m_150109_().m_8020_(5).m_41619_(), "so the mass takes nothing");
            LivingHurtEvent hit = gunHit(mass);
            assertFalse(hit.isCanceled(), "an SSG69S hit on a symbiote is not cancelled");
            assertEquals(30.0F, hit.getAmount(), 1.0E-4F, "and lands in full");
        } finally {
            // The ModList change is undone first so later tests see these mods absent again.
            loaded(mods, false);
            player.m_19880_().remove("mermaidsunleashed_mermaid");
            player.m_150109_().m_6836_(5, ItemStack.f_41583_);
        }
    }
}
