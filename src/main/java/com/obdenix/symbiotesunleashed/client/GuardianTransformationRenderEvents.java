/*
 * Temporarily hides parts of the player model while a player is in one of the mod's
 * transformations, then puts them back after the render. For each player render, a
 * highest-priority Pre handler first restores any snapshot left over for that model. A
 * lowest-priority Pre handler then records the twelve part flags in HIDDEN, picks the first
 * transformation that applies, and clears part flags according to that transformation's reveal
 * progress. The Post handler removes the snapshot and writes the recorded flags back. HIDDEN is
 * static state shared by all three handlers and keyed by model instance, so the next Pre for the
 * same model cleans up a snapshot that never reached a Post.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the mod's event bus subscriber for the client side only, so every handler below is
 * a static listener and the class is never instantiated.
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT)
public final class GuardianTransformationRenderEvents {
    private GuardianTransformationRenderEvents() {
    }

    /**
     * Maps each model instance to the flag values it had before this class changed them.
     * IdentityHashMap compares keys by reference, so the lookup finds the snapshot taken for
     * exactly the model the renderer returns, even if another model compares equal. Because put
     * replaces, there is at most one entry per model.
     */
    private static final Map<PlayerModel<?>, VisibilityState> HIDDEN = new IdentityHashMap<>();

    /**
     * Runs before other Pre listeners, and also for cancelled events, so a snapshot stored by an
     * earlier Pre whose Post never ran is restored before anything else reads or changes the
     * model's flags.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void recoverPreviousPlayerRender(RenderPlayerEvent.Pre event) {
        PlayerModel<AbstractClientPlayer> model = event.getRenderer().m_7200_();
        // Removing rather than reading empties the entry, so the same snapshot is never restored
        // twice and the map cannot keep growing for one model.
        VisibilityState stale = HIDDEN.remove(model);
        if (stale != null) {
            stale.restore(model);
        }
    }

    /**
     * Runs last among Pre listeners, so it sees whether any earlier listener cancelled the render.
     * Receiving cancelled events only lets it return early, and in that case no snapshot is stored
     * and the Post handler finds nothing to restore.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onPlayerRenderPre(RenderPlayerEvent.Pre event) {
        // Cancelled renders leave the vanilla body untouched.
        if (event.isCanceled() || !(event.getEntity() instanceof AbstractClientPlayer player)) {
            return;
        }
        // This must be the same instance that recoverPreviousPlayerRender and onPlayerRenderPost
        // get from m_7200_(), because HIDDEN compares keys by identity.
        PlayerModel<AbstractClientPlayer> model = event.getRenderer().m_7200_();
        // Every check is evaluated before any branching, and each one asks its own layer class
        // about the player's current state. When several are true, the order of the if/else chain
        // below decides which one wins, not the order of this list.
        boolean nanoSuit = SymbioteHunterTransformationLayer.isNanoSuitVisualPresent(player);
        boolean luxumbra = LuxumbraLivingArmorRenderLayer.isLuxumbraTransformation(player);
        boolean guardian = GuardianLivingArmorRenderLayer.isBasicGuardianTransformation(player);
        boolean predator = PredatorLivingArmorRenderLayer.isBasicPredatorTransformation(player);
        boolean cyanide = CyanideLivingArmorRenderLayer.isCyanideTransformation(player);
        boolean maul = MaulLivingArmorRenderLayer.isMaulTransformation(player);
        boolean vespera = VesperaLivingArmorRenderLayer.isVesperaTransformation(player);
        boolean orryx = OrryxLivingArmorRenderLayer.isOrryxTransformation(player);
        boolean reaper = ReaperLivingArmorRenderLayer.isReaperTransformation(player);
        boolean nyctus = NyctusLivingArmorRenderLayer.isNyctusTransformation(player);
        boolean juggernaut = JuggernautLivingArmorRenderLayer.isJuggernautTransformation(player);
        boolean fallbackArmor = LivingArmorPlayerRenderLayer.isFallbackArmorVisualPresent(player);
        boolean maeve = MaeveLivingArmorRenderLayer.isMaeveTransformation(player);
        boolean hybrid = HybridLivingArmorRenderLayer.isHybridTransformation(player);
        boolean praetyr = PraetyrLivingArmorRenderLayer.isPraetyrTransformation(player);
        boolean vharaxis = VharaxisLivingArmorRenderLayer.isVharaxisTransformation(player);
        boolean prince = PrinceLivingArmorRenderLayer.isBasicRoyalTransformation(player);
        boolean thalasel = ThalaselLivingArmorRenderLayer.isThalaselTransformation(player);
        boolean mirra = MirraLivingArmorRenderLayer.isMirraTransformation(player);
        boolean plasma = PlasmaLivingArmorRenderLayer.isPlasmaTransformation(player);
        boolean biohazard = BiohazardLivingArmorRenderLayer.isBiohazardTransformation(player);
        boolean virelle = VirelleLivingArmorRenderLayer.isVirelleTransformation(player);
        boolean eclipse = EclipseLivingArmorRenderLayer.isEclipseTransformation(player);
        boolean rose = RoseLivingArmorRenderLayer.isRoseTransformation(player);
        boolean netherrack = NetherackLivingArmorRenderLayer.isNetherackTransformation(player);
        boolean viridian = ViridianLivingArmorRenderLayer.isViridianTransformation(player);
        boolean voidborn = VoidbornLivingArmorRenderLayer.isVoidbornTransformation(player);
        boolean allBlack = AllBlackRenderEvents.isAllBlackTransformation(player);
        boolean agent = AgentLivingArmorRenderLayer.isAgentTransformation(player);
        boolean vaelthorn = VaelthornLivingArmorRenderLayer.isVaelthornTransformation(player);
        boolean ravok = RavokLivingArmorRenderLayer.isRavokTransformation(player);
        boolean negative = NegativeLivingArmorRenderLayer.isNegativeTransformation(player);
        boolean goldenKnight = GoldenKnightLivingArmorRenderLayer.isGoldenKnightTransformation(player);
        // When no transformation applies, returning before the capture leaves HIDDEN without an
        // entry, so the model is rendered with whatever flags it already had and Post does
        // nothing.
        if (!luxumbra && !nanoSuit && !guardian && !predator && !cyanide && !maul && !vespera && !orryx && !reaper
                && !nyctus && !juggernaut && !fallbackArmor && !maeve && !hybrid && !praetyr && !vharaxis
                && !prince && !thalasel && !mirra && !plasma && !biohazard && !virelle && !eclipse && !rose
                && !netherrack && !viridian && !voidborn && !allBlack && !agent
                && !vaelthorn && !ravok && !negative && !goldenKnight) {
            return;
        }
        // The snapshot is taken before any flag is cleared, so Post restores the exact earlier
        // values, including parts that something else had already hidden.
        VisibilityState existingVisibility = VisibilityState.capture(model);
        HIDDEN.put(model, existingVisibility);
        // Only the first true check is handled. For example, a player for whom both guardian and
        // agent report true gets the guardian handling, and allBlack is tested last even though it
        // is computed earlier.
        if (luxumbra) {
            applyAgentTransformationVisibility(model, LuxumbraTransformationClientCache.progress(player.m_20148_()));
        } else if (nanoSuit) {
            // The nano suit reveal is computed from the player and the event's partial tick. The
            // other branches read a cached value looked up by the result of player.m_20148_().
            applyAgentTransformationVisibility(model, SymbioteHunterTransformationLayer.nanoSuitRevealProgress(player, event.getPartialTick()));
        } else if (guardian) {
            // Replacement-model transformations hide all twelve parts at once, and only once
            // TransformationModelHandoff reports that the reveal is in its model phase. Before
            // that the model is left as captured.
            GuardianTransformationClientCache.RenderState state = GuardianTransformationClientCache.renderState(player.m_20148_());
            applyReplacementModelVisibility(model, state.reveal());
        } else if (predator) {
            PredatorTransformationClientCache.RenderState state = PredatorTransformationClientCache.renderState(player.m_20148_());
            applyReplacementModelVisibility(model, state.reveal());
        } else if (cyanide) {
            CyanideTransformationClientCache.RenderState state = CyanideTransformationClientCache.renderState(player.m_20148_());
            applyReplacementModelVisibility(model, state.reveal());
        } else if (maul) {
            MaulTransformationClientCache.RenderState state = MaulTransformationClientCache.renderState(player.m_20148_());
            applyReplacementModelVisibility(model, state.reveal());
        } else if (vespera) {
            VesperaTransformationClientCache.RenderState state = VesperaTransformationClientCache.renderState(player.m_20148_());
            applyReplacementModelVisibility(model, state.reveal());
        } else if (orryx) {
            OrryxTransformationClientCache.RenderState state = OrryxTransformationClientCache.renderState(player.m_20148_());
            applyReplacementModelVisibility(model, state.reveal());
        } else if (reaper) {
            ReaperTransformationClientCache.RenderState state = ReaperTransformationClientCache.renderState(player.m_20148_());
            applyReplacementModelVisibility(model, state.reveal());
        } else if (nyctus) {
            NyctusTransformationClientCache.RenderState state = NyctusTransformationClientCache.renderState(player.m_20148_());
            applyReplacementModelVisibility(model, state.reveal());
        } else if (juggernaut) {
            JuggernautTransformationClientCache.RenderState state = JuggernautTransformationClientCache.renderState(player.m_20148_());
            applyReplacementModelVisibility(model, state.reveal());
        } else if (fallbackArmor) {
            // The fallback armor hides the whole body immediately and does not depend on any
            // progress value.
            setVanillaBodyVisible(model, false);
        } else if (maeve) {
            MaeveTransformationClientCache.RenderState state = MaeveTransformationClientCache.renderState(player.m_20148_());
            applyReplacementModelVisibility(model, state.reveal());
        } else if (hybrid) {
            HybridTransformationClientCache.RenderState state = HybridTransformationClientCache.renderState(player.m_20148_());
            applyReplacementModelVisibility(model, state.reveal());
        } else if (praetyr) {
            PraetyrTransformationClientCache.RenderState state = PraetyrTransformationClientCache.renderState(player.m_20148_());
            applyReplacementModelVisibility(model, state.reveal());
        } else if (vharaxis) {
            VharaxisTransformationClientCache.RenderState state = VharaxisTransformationClientCache.renderState(player.m_20148_());
            applyReplacementModelVisibility(model, state.reveal());
        } else if (prince) {
            PrinceTransformationClientCache.RenderState state = PrinceTransformationClientCache.renderState(player.m_20148_());
            applyReplacementModelVisibility(model, state.reveal());
        } else if (thalasel) {
            ThalaselTransformationClientCache.RenderState state = ThalaselTransformationClientCache.renderState(player.m_20148_());
            applyReplacementModelVisibility(model, state.reveal());
        } else if (mirra) {
            MirraTransformationClientCache.RenderState state = MirraTransformationClientCache.renderState(player.m_20148_());
            applyReplacementModelVisibility(model, state.reveal());
        } else if (plasma) {
            PlasmaTransformationClientCache.RenderState state = PlasmaTransformationClientCache.renderState(player.m_20148_());
            applyReplacementModelVisibility(model, state.reveal());
        } else if (biohazard) {
            BiohazardTransformationClientCache.RenderState state = BiohazardTransformationClientCache.renderState(player.m_20148_());
            applyReplacementModelVisibility(model, state.reveal());
        } else if (virelle) {
            VirelleTransformationClientCache.RenderState state = VirelleTransformationClientCache.renderState(player.m_20148_());
            applyReplacementModelVisibility(model, state.reveal());
        } else if (eclipse) {
            EclipseTransformationClientCache.RenderState state = EclipseTransformationClientCache.renderState(player.m_20148_());
            applyReplacementModelVisibility(model, state.reveal());
        } else if (rose) {
            RoseTransformationClientCache.RenderState state = RoseTransformationClientCache.renderState(player.m_20148_());
            applyReplacementModelVisibility(model, state.reveal());
        } else if (netherrack) {
            NetherackTransformationClientCache.RenderState state = NetherackTransformationClientCache.renderState(player.m_20148_());
            applyReplacementModelVisibility(model, state.reveal());
        } else if (viridian) {
            ViridianTransformationClientCache.RenderState state = ViridianTransformationClientCache.renderState(player.m_20148_());
            applyReplacementModelVisibility(model, state.reveal());
        } else if (voidborn) {
            VoidbornTransformationClientCache.RenderState state = VoidbornTransformationClientCache.renderState(player.m_20148_());
            applyReplacementModelVisibility(model, state.reveal());
        } else if (agent) {
            // Agent, Ravok, Negative and Golden Knight use the same staged limb-by-limb hiding as
            // Luxumbra and the nano suit, each driven by its own cached progress.
            applyAgentTransformationVisibility(model, AgentTransformationClientCache.progress(player.m_20148_()));
        } else if (vaelthorn) {
            // Vaelthorn uses its own thresholds, under which the head is hidden only at full
            // progress.
            applyVaelthornTransformationVisibility(model, VaelthornTransformationClientCache.progress(player.m_20148_()));
        } else if (ravok) {
            applyAgentTransformationVisibility(model, RavokTransformationClientCache.progress(player.m_20148_()));
        } else if (negative) {
            applyAgentTransformationVisibility(model, NegativeTransformationClientCache.progress(player.m_20148_()));
        } else if (goldenKnight) {
            applyAgentTransformationVisibility(model, GoldenKnightTransformationClientCache.progress(player.m_20148_()));
        } else if (allBlack) {
            // All Black takes separate progress values for the body and the head, so the head can
            // be hidden before or after the limbs.
            applyAllBlackTransformationVisibility(model, AllBlackClientCache.bodyRevealProgress(player.m_20148_()),
                    AllBlackClientCache.headRevealProgress(player.m_20148_()));
        } else {
            setVanillaBodyVisible(model, false);
        }
    }

    /**
     * Post events do not need receiveCanceled here, because a cancelled Pre stores no snapshot.
     * Running last means other Post listeners still see the cleared flags before they are
     * restored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerRenderPost(RenderPlayerEvent.Post event) {
        PlayerModel<AbstractClientPlayer> model = event.getRenderer().m_7200_();
        // remove clears the entry so the next Pre's recovery step does not restore this snapshot
        // again.
        VisibilityState old = HIDDEN.remove(model);
        if (old != null) {
            old.restore(model);
        }
    }

    /**
     * All or nothing: below the model phase no part is touched, and from the phase onward all
     * twelve parts are cleared together.
     */
    private static void applyReplacementModelVisibility(PlayerModel<?> model, float reveal) {
        if (TransformationModelHandoff.isModelPhase(reveal)) {
            setVanillaBodyVisible(model, false);
        }
    }

    private static void applySimpleModelTransformationVisibility(PlayerModel<?> model, float reveal) {
        reveal = Math.max(0.0F, Math.min(1.0F, reveal));
        boolean legs = reveal >= 0.35F;
        boolean body = reveal >= 0.55F;
        boolean arms = reveal >= 0.72F;
        boolean head = reveal >= 0.90F;
        if (legs) {
            model.f_102813_.f_104207_ = false;
            model.f_103377_.f_104207_ = false;
            model.f_102814_.f_104207_ = false;
            model.f_103376_.f_104207_ = false;
        }
        if (body) {
            model.f_102810_.f_104207_ = false;
            model.f_103378_.f_104207_ = false;
        }
        if (arms) {
            model.f_102811_.f_104207_ = false;
            model.f_103375_.f_104207_ = false;
            model.f_102812_.f_104207_ = false;
            model.f_103374_.f_104207_ = false;
        }
        if (head) {
            model.f_102808_.f_104207_ = false;
            model.f_102809_.f_104207_ = false;
        }
        if (reveal >= 0.995F) {
            setVanillaBodyVisible(model, false);
        }
    }

    /**
     * Clamps reveal to the 0..1 range, then hides parts in this order: the right-leg pair at 0.20,
     * the left-leg pair at 0.35, the body pair at 0.50, the right-arm pair at 0.65, the left-arm
     * pair at 0.80 and the head pair at 0.95. For example, 0.70 hides both legs, the body and the
     * right arm, while the left arm and head keep their captured values. Flags are only ever
     * cleared here, never set, so a part hidden by something else stays hidden. A NaN reveal fails
     * every comparison, so nothing is hidden.
     */
    private static void applyAgentTransformationVisibility(PlayerModel<?> model, float reveal) {
        reveal = Math.max(0.0F, Math.min(1.0F, reveal));
        boolean hideRightLeg = reveal >= 0.20F;
        boolean hideLeftLeg = reveal >= 0.35F;
        boolean hideBody = reveal >= 0.50F;
        boolean hideRightArm = reveal >= 0.65F;
        boolean hideLeftArm = reveal >= 0.80F;
        boolean hideHead = reveal >= 0.95F;
        if (hideRightLeg) {
            model.f_102813_.f_104207_ = false;
            model.f_103377_.f_104207_ = false;
        }
        if (hideLeftLeg) {
            model.f_102814_.f_104207_ = false;
            model.f_103376_.f_104207_ = false;
        }
        if (hideBody) {
            model.f_102810_.f_104207_ = false;
            model.f_103378_.f_104207_ = false;
        }
        if (hideRightArm) {
            model.f_102811_.f_104207_ = false;
            model.f_103375_.f_104207_ = false;
        }
        if (hideLeftArm) {
            model.f_102812_.f_104207_ = false;
            model.f_103374_.f_104207_ = false;
        }
        if (hideHead) {
            model.f_102808_.f_104207_ = false;
            model.f_102809_.f_104207_ = false;
        }
        // At 0.995 or above, all twelve parts are cleared in one call as well.
        if (reveal >= 0.995F) {
            setVanillaBodyVisible(model, false);
        }

    }

    /**
     * After clamping, the body pair is hidden from 0.78, both arm pairs from 0.79 and both leg
     * pairs from 0.80, so the limbs disappear within a narrow band near the end. For example,
     * 0.785 hides only the body pair. The head pair is hidden only at exactly 1.0, which any input
     * of 1.0 or more reaches after clamping.
     */
    private static void applyVaelthornTransformationVisibility(PlayerModel<?> model, float reveal) {
        reveal = Math.max(0.0F, Math.min(1.0F, reveal));
        boolean hideRightLeg = reveal >= 0.80F;
        boolean hideLeftLeg = reveal >= 0.80F;
        boolean hideBody = reveal >= 0.78F;
        boolean hideRightArm = reveal >= 0.79F;
        boolean hideLeftArm = reveal >= 0.79F;
        if (hideRightLeg) {
            model.f_102813_.f_104207_ = false;
            model.f_103377_.f_104207_ = false;
        }
        if (hideLeftLeg) {
            model.f_102814_.f_104207_ = false;
            model.f_103376_.f_104207_ = false;
        }
        if (hideBody) {
            model.f_102810_.f_104207_ = false;
            model.f_103378_.f_104207_ = false;
        }
        if (hideRightArm) {
            model.f_102811_.f_104207_ = false;
            model.f_103375_.f_104207_ = false;
        }
        if (hideLeftArm) {
            model.f_102812_.f_104207_ = false;
            model.f_103374_.f_104207_ = false;
        }
        if (reveal >= 1.0F) {
            model.f_102808_.f_104207_ = false;
            model.f_102809_.f_104207_ = false;
        }
    }

    /**
     * No clamping is done here. The eight body and limb parts are all hidden together, only when
     * body is at least 0.999 and AllBlackArmorBlockbenchModel reports that it is available. For
     * example, body 1.0 with the model unavailable leaves the limbs as captured, while a head
     * value of 0.70 still hides the head pair on its own.
     */
    private static void applyAllBlackTransformationVisibility(PlayerModel<?> model, float body, float head) {
        boolean covered = body >= 0.999F && AllBlackArmorBlockbenchModel.isAvailable();
        if (covered) {
            model.f_102810_.f_104207_ = false;
            model.f_103378_.f_104207_ = false;
        }
        if (covered) {
            model.f_102812_.f_104207_ = false;
            model.f_103374_.f_104207_ = false;
        }
        if (covered) {
            model.f_102811_.f_104207_ = false;
            model.f_103375_.f_104207_ = false;
        }
        if (covered) {
            model.f_102814_.f_104207_ = false;
            model.f_103376_.f_104207_ = false;
        }
        if (covered) {
            model.f_102813_.f_104207_ = false;
            model.f_103377_.f_104207_ = false;
        }
        // The head pair depends only on the head progress and is independent of whether the armor
        // model is available.
        if (head >= 0.67F) {
            model.f_102808_.f_104207_ = false;
            model.f_102809_.f_104207_ = false;
        }
    }

    /**
     * Writes the same value to all twelve parts. The shown callers pass false, and the earlier
     * per-part values come back through VisibilityState.restore rather than through this method.
     */
    private static void setVanillaBodyVisible(PlayerModel<?> model, boolean visible) {
        model.f_102808_.f_104207_ = visible;
        model.f_102809_.f_104207_ = visible;
        model.f_102810_.f_104207_ = visible;
        model.f_103378_.f_104207_ = visible;
        model.f_102811_.f_104207_ = visible;
        model.f_103375_.f_104207_ = visible;
        model.f_102812_.f_104207_ = visible;
        model.f_103374_.f_104207_ = visible;
        model.f_102813_.f_104207_ = visible;
        model.f_103377_.f_104207_ = visible;
        model.f_102814_.f_104207_ = visible;
        model.f_103376_.f_104207_ = visible;
    }

    /**
     * One boolean per model part, so that a render can be fully undone. capture and restore must
     * read and write the parts in the same order, and any part added to one must be added to both
     * and to setVanillaBodyVisible.
     */
    private record VisibilityState(boolean head, boolean hat, boolean body, boolean jacket, boolean rightArm,
                                   boolean rightSleeve, boolean leftArm, boolean leftSleeve, boolean rightLeg,
                                   boolean rightPants, boolean leftLeg, boolean leftPants) {

        /**
         * Reads all twelve flags in constructor order, pairing each field with the record
         * component in the same position.
         */
        static VisibilityState capture(PlayerModel<?> m) {
            return new VisibilityState(m.f_102808_.f_104207_, m.f_102809_.f_104207_, m.f_102810_.f_104207_,
                    m.f_103378_.f_104207_, m.f_102811_.f_104207_, m.f_103375_.f_104207_, m.f_102812_.f_104207_,
                    m.f_103374_.f_104207_, m.f_102813_.f_104207_, m.f_103377_.f_104207_, m.f_102814_.f_104207_,
                    m.f_103376_.f_104207_);
        }

        /**
         * Writes every part back, including parts that the transformation left untouched, which is
         * harmless because those still hold their captured values.
         */
        void restore(PlayerModel<?> m) {
            m.f_102808_.f_104207_ = head;
            m.f_102809_.f_104207_ = hat;
            m.f_102810_.f_104207_ = body;
            m.f_103378_.f_104207_ = jacket;
            m.f_102811_.f_104207_ = rightArm;
            m.f_103375_.f_104207_ = rightSleeve;
            m.f_102812_.f_104207_ = leftArm;
            m.f_103374_.f_104207_ = leftSleeve;
            m.f_102813_.f_104207_ = rightLeg;
            m.f_103377_.f_104207_ = rightPants;
            m.f_102814_.f_104207_ = leftLeg;
            m.f_103376_.f_104207_ = leftPants;
        }
    }
}
