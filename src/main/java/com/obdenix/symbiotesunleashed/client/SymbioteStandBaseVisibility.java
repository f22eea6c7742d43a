/*
 * Hides a chest-slot filled-vial armour stand's model parts during its render and restores them
 * after. pre saves the visibility of the seven body parts, plus four support parts read by
 * reflection, under the model instance, then hides them. post restores whatever was saved for that
 * model. The saved state is shared between the two handlers and expects pre to be followed by post
 * for the same model.
 */
package com.obdenix.symbiotesunleashed.client;

import com.obdenix.symbiotesunleashed.item.SymbioteStandDisplayEvents;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.ArmorStandModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * When an armour stand wears a filled vial in its chest slot, hides the stand's base plate,
 * support bars and body parts while it renders, and restores them afterwards. Other stands
 * are left unchanged.
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed",
        value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SymbioteStandBaseVisibility {
    /**
     * Keyed by object identity, so each model instance has at most one saved entry, whatever
     * equals would say.
     */
    private static final Map<ArmorStandModel, Visibility> ORIGINAL = new IdentityHashMap<>();

    private SymbioteStandBaseVisibility() {}

    @SubscribeEvent
    public static void pre(RenderLivingEvent.Pre<?, ?> event) {
        // Only armour stands whose chest slot holds a filled vial and whose renderer's model is an
        // ArmorStandModel are changed.
        if (!(event.getEntity() instanceof ArmorStand stand)) return;
        if (!SymbioteStandDisplayEvents.isFilledVial(stand.m_6844_(EquipmentSlot.CHEST))) return;
        if (!(event.getRenderer().m_7200_() instanceof ArmorStandModel model)) return;

        // Put back any state still saved for this model before saving it again.
        restore(model);

        Map<ModelPart, Boolean> bars = new LinkedHashMap<>();
        // Each named field is read by reflection. Its part's current f_104207_ is saved, in this
        // order, before being set to false.
        for (String name : new String[] {"rightBodyStick", "leftBodyStick", "shoulderStick", "basePlate"}) {
            try {
                Field field = ArmorStandModel.class.getDeclaredField(name);
                field.setAccessible(true);
                if (field.get(model) instanceof ModelPart part) {
                    bars.put(part, part.f_104207_);
                    part.f_104207_ = false;
                }
            } catch (ReflectiveOperationException | SecurityException ignored) {
                // Parts whose field can't be read are left as they are.
            }
        }
        // Saves the seven body parts' f_104207_ values together with the support parts already
        // hidden above.
        ORIGINAL.put(model, new Visibility(
                model.f_102808_.f_104207_,
                model.f_102809_.f_104207_,
                model.f_102810_.f_104207_,
                model.f_102811_.f_104207_,
                model.f_102812_.f_104207_,
                model.f_102813_.f_104207_,
                model.f_102814_.f_104207_,
                bars
        ));

        // Hide every body part of the stand.
        model.m_8009_(false);
    }

    @SubscribeEvent
    public static void post(RenderLivingEvent.Post<?, ?> event) {
        // Runs for every armour-stand model; restore returns at once when pre saved nothing, so
        // other stands keep their state.
        if (event.getRenderer().m_7200_() instanceof ArmorStandModel model) {
            restore(model);
        }
    }

    private static void restore(ArmorStandModel model) {
        Visibility previous = ORIGINAL.remove(model);
        if (previous == null) return;
        // Everything is made visible first, then each part is set back to its saved value, so
        // parts hidden before pre stay hidden.
        model.m_8009_(true);
        model.f_102808_.f_104207_ = previous.head();
        model.f_102809_.f_104207_ = previous.hat();
        model.f_102810_.f_104207_ = previous.body();
        model.f_102811_.f_104207_ = previous.rightArm();
        model.f_102812_.f_104207_ = previous.leftArm();
        model.f_102813_.f_104207_ = previous.rightLeg();
        model.f_102814_.f_104207_ = previous.leftLeg();
        // The support parts go back to their saved visibility too, using the part references
        // captured in pre.
        previous.bars().forEach((part, visible) -> part.f_104207_ = visible);
    }

    /**
     * Visibility saved before pre hid the parts; bars maps each support part to its earlier value.
     */
    private record Visibility(boolean head, boolean hat, boolean body,
                              boolean rightArm, boolean leftArm,
                              boolean rightLeg, boolean leftLeg,
                              Map<ModelPart, Boolean> bars) {}
}
