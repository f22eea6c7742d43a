/*
 * Carries one integer action code from the client's key bindings to the server, where `handle`
 * routes it to the matching symbiote, hunter or variant system. The code is written as a
 * variable-length int and the handler runs on the server thread through `enqueueWork`. Dispatch is
 * a fixed chain of early-return checks. Some actions apply to any player. Bond-contest keys work
 * before bonding. Everything else needs a bonded profile and then passes the toxin-disruption gate
 * and the Full Hiding gate, in that order. The last if/else chain works on the shared
 * `SymbioteProfile` fetched from `SymbioteTracker`, and then
 * `SymbioteLivingBehaviorEvents.onCommand` sees any action that got that far.
 */
package com.obdenix.symbiotesunleashed.symbiote.network;

import com.obdenix.symbiotesunleashed.AllBlackEvents;
import com.obdenix.symbiotesunleashed.ApexPhenotypeEncounterEvents;
import com.obdenix.symbiotesunleashed.ClimbingState;
import com.obdenix.symbiotesunleashed.FaesaralFormState;
import com.obdenix.symbiotesunleashed.LuxumbraEvents;
import com.obdenix.symbiotesunleashed.PraetyrEvents;
import com.obdenix.symbiotesunleashed.PredatorWeaponSystem;
import com.obdenix.symbiotesunleashed.SeparationAbility;
import com.obdenix.symbiotesunleashed.SymbioteFearEvents;
import com.obdenix.symbiotesunleashed.SymbioteLivingBehaviorEvents;
import com.obdenix.symbiotesunleashed.TendrilOreMining;
import com.obdenix.symbiotesunleashed.ToxinInstability;
import com.obdenix.symbiotesunleashed.VaelthornAdaptiveCore;
import com.obdenix.symbiotesunleashed.VaelthornDreadEvents;
import com.obdenix.symbiotesunleashed.VaelthornEvents;
import com.obdenix.symbiotesunleashed.VaelthornMiningEvents;
import com.obdenix.symbiotesunleashed.VharaxisEvents;
import com.obdenix.symbiotesunleashed.compat.MermaidTridentSuppression;
import com.obdenix.symbiotesunleashed.compat.NanoDragonflySystem;
import com.obdenix.symbiotesunleashed.compat.SymbioteHunterContent;
import com.obdenix.symbiotesunleashed.compat.SymbioteHunterEvents;
import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.skilltree.SymbioteSkillEvents;
import com.obdenix.symbiotesunleashed.skilltree.SymbioteSkillTree;
import com.obdenix.symbiotesunleashed.sound.SymbioteSounds;
import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmor;
import com.obdenix.symbiotesunleashed.symbiote.ability.MassGrasp;
import com.obdenix.symbiotesunleashed.symbiote.ability.SymbioteTentacleAutonomy;
import com.obdenix.symbiotesunleashed.symbiote.ability.SymbioteTentacleFinishers;
import com.obdenix.symbiotesunleashed.symbiote.ability.SymbioteTentacleMode;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilLash;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilYank;
import com.obdenix.symbiotesunleashed.symbiote.ability.UniversalSymbioteAbilities;
import com.obdenix.symbiotesunleashed.symbiote.autonomy.AutonomousHostControl;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteBondContest;
import com.obdenix.symbiotesunleashed.symbiote.helper.SymbioteHelper;
import com.obdenix.symbiotesunleashed.symbiote.personality.SymbiotePersonality;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.NetworkEvent;

/**
 * The action code is the only payload, and the codes are not contiguous. Several dispatch checks
 * are range tests, so a new constant must not land inside 18..21, 29..48 or 65..67, or it would be
 * read as a key press, an ability selection or a weapon index.
 */
public record CoreActionPacket(int action) {
    public static final int TOGGLE_ARMOR = 1;
    public static final int SYMBIOTE_ATTACK = 2;
    public static final int SYMBIOTE_GRAB = 3;
    public static final int TOGGLE_COLLECTION = 4;
    public static final int PASSIVE_ATTACK_MODE = 5;
    public static final int SYMBIOTE_EAT = 6;
    public static final int TENTACLE_LAUNCH = 7;
    public static final int TOGGLE_INTERACTION = 8;
    public static final int TOGGLE_FARMING = 9;
    public static final int TOGGLE_BREEDING = 10;
    public static final int TOGGLE_CROPS = 11;
    public static final int TOGGLE_HELPER = 12;
    public static final int GRAB_THROW = 13;
    public static final int TOGGLE_JUMP_AUTO_CATCH = 14;

    public static final int LUXUMBRA_BLACKOUT = 15;
    public static final int PRAETYR_CAMOUFLAGE = 17;
    /**
     * W, A, S and D must stay consecutive at 18..21, because `handle` tests the whole block with
     * one range check before mapping each code to a key character.
     */
    public static final int BOND_OVERRIDE_W = 18;
    public static final int BOND_OVERRIDE_A = 19;
    public static final int BOND_OVERRIDE_S = 20;
    public static final int BOND_OVERRIDE_D = 21;
    public static final int ALL_BLACK_CYCLE = 22;
    public static final int ALL_BLACK_USE = 23;
    public static final int VHARAXIS_CYCLE = 24;
    public static final int VHARAXIS_USE = 25;
    public static final int TOGGLE_FULL_HIDING = 26;
    public static final int TENTACLE_MODE_CYCLE = 27;
    public static final int UNIVERSAL_ABILITY_USE = 28;
    /**
     * Together with the count below, this defines the selection block 29..48 inclusive, so code 35
     * selects ability index 35 - 29 = 6. Code 60 (`SKILL_INVISIBILITY`) sits past the end of the
     * block.
     */
    public static final int UNIVERSAL_ABILITY_SELECT_BASE = 29;
    public static final int UNIVERSAL_ABILITY_SELECT_COUNT = 20;
    public static final int SKILL_INVISIBILITY = 60;
    public static final int SKILL_BERSERK = 61;
    public static final int CYCLE_BIO_WEAPON = 62;
    public static final int OPEN_SYMBIOTE_CODEX = 63;
    // ============ HUNTER ARMOR ACTIONS ============
    public static final int HUNTER_ARMOR_TOGGLE = 64;
    /**
     * The nano module codes sit far above the other groups, so they never fall inside any range
     * test in `handle`.
     */
    public static final int NANO_NEXT_SLOT = 178;
    public static final int NANO_ACTIVATE_SLOT = 179;
    public static final int NANO_DRAGONFLY_DEPLOY = 180;

    // Predator weapon selection
    public static final int PREDATOR_WEAPON_SELECT_CLAW = 65;
    /**
     * Claw, spear and blade must stay at consecutive values starting from claw (65). `handle`
     * subtracts the claw code to get the weapon index, so spear becomes 66 - 65 = 1.
     */
    public static final int PREDATOR_WEAPON_SELECT_SPEAR = 66;
    public static final int PREDATOR_WEAPON_SELECT_BLADE = 67;
    public static final int PREDATOR_WEAPON_TOGGLE = 68; // Toggle/use selected weapon

    // Vael'Thorn abilities
    public static final int VAEL_EXCAVATION_TOGGLE = 69;
    public static final int VAEL_TOXIN_FOCUS_TOGGLE = 70;
    public static final int TOXIN_D_TOGGLE = 171;
    public static final int TOXIN_E_CLEAR = 172;
    public static final int VAEL_ADAPTATION_TOGGLE = 173;
    public static final int VAEL_GRAB_DESTABILIZE_TOGGLE = 174;
    public static final int VAEL_GRAB_DESTABILIZE_QUERY = 175;
    public static final int VAEL_ADAPTATION_QUERY = 176;
    public static final int ALL_BLACK_FACE_COVER_TOGGLE = 177;
    // Manual return to normal
    public static final int NATURE_RETURN_TO_NORMAL = 71;

    // Luxumbra lance actions
    public static final int LUXUMBRA_LANCE_LEFT = 72;
    public static final int LUXUMBRA_LANCE_RIGHT = 73;
    public static final int LUXUMBRA_LANCE_SINGLE = 74;
    // Fragment ability: toggle dog mode
    public static final int FRAGMENT_DOG_MODE_TOGGLE = 75;
    public static final int MASS_GRASP_BEGIN = 181;
    public static final int MASS_GRASP_CANCEL = 182;
    public static final int AUTONOMY_VOLUNTARY = 190;
    public static final int AUTONOMY_STRUGGLE_PULSE = 191;
    public static final int AUTONOMY_EMERGENCY = 192;
    public static final int FAESARAL_BEAST_TOGGLE = 193;

    /**
     * Uses a VarInt, so codes below 128 take one byte and the 170-193 codes take two. `decode`
     * must read the same type.
     */
    public static void encode(CoreActionPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.action);
    }

    /**
     * Any int is accepted here, and an unknown code simply matches no branch in `handle`. It only
     * reaches `onCommand` if the player is bonded and neither the disruption gate nor the Full
     * Hiding gate stops it.
     */
    public static CoreActionPacket decode(FriendlyByteBuf buffer) {
        return new CoreActionPacket(buffer.m_130242_());
    }

    /**
     * `getSender` is null when no server player is attached, and then nothing is queued. The
     * packet is still marked handled in every case, so Forge does not report it as unhandled.
     */
    public static void handle(CoreActionPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        ServerPlayer player = context.getSender();

        if (player != null) {
            // The handlers change world and profile state, so they are deferred to the main server
            // thread instead of running on the network thread.
            context.enqueueWork(() -> {
                // This first group runs before any profile lookup or bond check, so these actions
                // reach their systems whatever the player's symbiote stage. Returning also keeps
                // them out of `onCommand`.
                if (packet.action == FAESARAL_BEAST_TOGGLE) {
                    FaesaralFormState.toggleManual(player);
                    return;
                }
                if (packet.action == AUTONOMY_EMERGENCY) {
                    AutonomousHostControl.emergencyRecovery(player, true);
                    return;
                }
                if (packet.action == AUTONOMY_STRUGGLE_PULSE) {
                    AutonomousHostControl.strugglePulse(player);
                    return;
                }
                if (packet.action == AUTONOMY_VOLUNTARY) {
                    AutonomousHostControl.toggleVoluntary(player);
                    return;
                }

                if (packet.action == MASS_GRASP_BEGIN) {
                    MassGrasp.beginCharge(player);
                    return;
                }
                if (packet.action == MASS_GRASP_CANCEL) {
                    MassGrasp.cancelCharge(player);
                    return;
                }

                // Returning here also keeps the codex key out of `onCommand` at the end.
                if (packet.action == OPEN_SYMBIOTE_CODEX) {
                    // Nothing to do on the server.
                    return;
                }

                if (packet.action == NANO_DRAGONFLY_DEPLOY) {
                    NanoDragonflySystem.requestDeploy(player);
                    return;
                }
                // Nano-armor module controls only act for players without a bonded symbiote.
                if (packet.action == NANO_NEXT_SLOT) {
                    if (!SymbioteHunterContent.playerHasBondedSymbiote(player)) {
                        SymbioteHunterEvents.cycleSelectedModule(player);
                    }
                    return;
                }
                if (packet.action == NANO_ACTIVATE_SLOT) {
                    if (!SymbioteHunterContent.playerHasBondedSymbiote(player)) {
                        SymbioteHunterEvents.activateSelectedModule(player);
                    }
                    return;
                }
                if (packet.action == HUNTER_ARMOR_TOGGLE) {
                    // This branch loads its own profile because the shared lookup further down has
                    // not run yet. A null or unbonded profile sends the key to hunter-armor
                    // deployment instead. For a bonded player it goes to the same
                    // `toggleLivingArmor` as `TOGGLE_ARMOR`, but it skips the toxin-disruption
                    // gate and is held back only by Full Hiding without a bell override.
                    ServerLevel level = player.m_284548_();
                    SymbioteProfile profile = SymbioteTracker.get(level).getOrLoad(player);
                    if (profile == null || !profile.stage.isBonded()) {
                        SymbioteHunterEvents.toggleDeployment(player);
                        return;
                    }
                    if (profile.fullHiding && !SymbioteFearEvents.isBellOverride(player)) {
                        ModNetwork.sendGuiMessageRaw(player, "I am hiding. Disable Full Hiding first.");
                        return;
                    }
                    toggleLivingArmor(player, level, profile);
                    return;
                }
                // Unbonded hunters wearing the hunter chestplate can't use universal abilities.
                if (!SymbioteHunterContent.playerHasBondedSymbiote(player)
                        && SymbioteHunterContent.hasHunterChestplate(player)
                        && (packet.action == UNIVERSAL_ABILITY_USE
                        || (packet.action >= UNIVERSAL_ABILITY_SELECT_BASE
                        && packet.action < UNIVERSAL_ABILITY_SELECT_BASE + UNIVERSAL_ABILITY_SELECT_COUNT))) {
                    // The range test matches the same 29..48 block as the selection branch below.
                    // For example, code 35 from an unbonded player wearing the hunter chestplate
                    // stops here without selecting anything.
                    return;
                }
                if (packet.action == FRAGMENT_DOG_MODE_TOGGLE) {
                    SeparationAbility.toggleDogMode(player);
                    return;
                }
                // From here on every branch shares this one profile instance. Toggles below flip
                // its fields directly and then call `persist` so the change is saved.
                ServerLevel level = player.m_284548_();
                SymbioteProfile profile = SymbioteTracker.get(level).getOrLoad(player);
                // Bond-contest keys are handled before the bonded check, so they work while the
                // profile is not yet bonded. Code 19 maps to 'A'. The default branch can only be
                // reached by 21 because of the range test.
                if (packet.action >= BOND_OVERRIDE_W && packet.action <= BOND_OVERRIDE_D) {
                    char key = switch (packet.action) {
                        case BOND_OVERRIDE_W -> 'W';
                        case BOND_OVERRIDE_A -> 'A';
                        case BOND_OVERRIDE_S -> 'S';
                        default -> 'D';
                    };
                    SymbioteBondContest.handleKey(player, key);
                    return;
                }
                // Every action below needs a bonded stage. For an unbonded player the action is
                // dropped with no message and no `onCommand` call.
                if (!profile.stage.isBonded()) {
                    return;
                }
                // Predator weapon selection
                if (packet.action >= PREDATOR_WEAPON_SELECT_CLAW && packet.action <= PREDATOR_WEAPON_SELECT_BLADE) {
                    // The three select codes become weapon indices 0 to 2, so 67 (blade) passes 2.
                    PredatorWeaponSystem.select(player, packet.action - PREDATOR_WEAPON_SELECT_CLAW);
                    return;
                }

                // Luxumbra lance bank: 72, 73 and 74 pick fire modes 1 (left), 2 (right) and 3 (single).
                if (packet.action >= LUXUMBRA_LANCE_LEFT && packet.action <= LUXUMBRA_LANCE_SINGLE) {
                    LuxumbraEvents.setLanceFireMode(player, packet.action - LUXUMBRA_LANCE_LEFT + 1, true);
                    return;
                }

                // Predator weapon toggle
                if (packet.action == PREDATOR_WEAPON_TOGGLE) {
                    PredatorWeaponSystem.toggle(player);
                    return;
                }

                // Vael'Thorn excavation toggle
                if (packet.action == VAEL_EXCAVATION_TOGGLE) {
                    VaelthornMiningEvents.toggleExcavation(player);
                    return;
                }
                // Vael'Thorn Toxin Instability controls, handled before the Full Hiding check.
                if (packet.action == TOXIN_D_TOGGLE) {
                    ToxinInstability.toggle(player);
                    return;
                }
                if (packet.action == TOXIN_E_CLEAR) {
                    ToxinInstability.clearNearby(player);
                    return;
                }
                // While disrupted, only the armor toggle gets through, and not while locked.
                if (ToxinInstability.disrupted(player)) {
                    // A disrupted player can send only `TOGGLE_ARMOR`, and that action then still
                    // has to pass the Full Hiding check before reaching `toggleLivingArmor`.
                    // `HUNTER_ARMOR_TOGGLE` already returned above and is never affected by this
                    // gate.
                    if (packet.action != TOGGLE_ARMOR) {
                        return;
                    }
                    if (ToxinInstability.locked(player)) {
                        return;
                    }
                }
                // All-Black face cover toggle.
                if (packet.action == ALL_BLACK_FACE_COVER_TOGGLE) {
                    // For any other variant the key does nothing: no flag change and no message,
                    // but it still returns, so it never reaches `onCommand`.
                    if ("all_black".equals(profile.variantId)) {
                        profile.allBlackFaceCover = !profile.allBlackFaceCover;
                        // The flipped flag is saved and then broadcast through `syncAround`. The
                        // on/off text reads the new value.
                        SymbioteTracker.get(level).persist(player);
                        ApexNetwork.syncAround(player);
                        ModNetwork.sendGuiMessageRaw(player,
                                profile.allBlackFaceCover
                                        ? "Face Cover: ON"
                                        : "Face Cover: OFF");
                    }
                    return;
                }
                // Vael'Thorn toxin focus, grab destabilization and adaptation controls.
                if (packet.action == VAEL_TOXIN_FOCUS_TOGGLE) {
                    VaelthornEvents.toggleToxinFocus(player);
                    return;
                }
                if (packet.action == VAEL_GRAB_DESTABILIZE_TOGGLE) {
                    ToxinInstability.toggleGrab(player);
                    return;
                }
                // The two query codes only push the current state back to the client through the
                // sync calls, and change nothing.
                if (packet.action == VAEL_GRAB_DESTABILIZE_QUERY) {
                    ToxinInstability.syncGrab(player);
                    return;
                }
                if (packet.action == VAEL_ADAPTATION_QUERY) {
                    VaelthornAdaptiveCore.syncAdaptation(player);
                    return;
                }
                if (packet.action == VAEL_ADAPTATION_TOGGLE) {
                    VaelthornAdaptiveCore.toggleAdaptation(player);
                    return;
                }
                // Manual return to normal.
                if (packet.action == NATURE_RETURN_TO_NORMAL) {
                    // This call takes the profile already loaded above rather than looking it up
                    // again.
                    VaelthornAdaptiveCore.startManualReturnToNormal(player, profile);
                    return;
                }
                // Ability selection is handled before the Full Hiding check, so the player can
                // change the selected ability while hiding. Code 29 selects index 0 and code 48
                // selects index 19.
                if (packet.action >= UNIVERSAL_ABILITY_SELECT_BASE
                        && packet.action < UNIVERSAL_ABILITY_SELECT_BASE + UNIVERSAL_ABILITY_SELECT_COUNT) {
                    UniversalSymbioteAbilities.select(
                            player,
                            packet.action - UNIVERSAL_ABILITY_SELECT_BASE
                    );
                    return;
                }
                boolean bellOverride = SymbioteFearEvents.isBellOverride(player);
                // `&&` binds tighter than `||`, so this is true for code 17 from any variant, or
                // for code 28 only when the variant is `praetyr`. Code 28 from another variant
                // stays subject to Full Hiding.
                boolean praetyrCamouflageAction = packet.action == PRAETYR_CAMOUFLAGE
                        || packet.action == UNIVERSAL_ABILITY_USE
                        && "praetyr".equals(profile.variantId);
                // While hiding, this blocks every remaining action except the hiding toggle and
                // Praetyr camouflage, unless a bell override is active. A blocked action returns
                // before `onCommand`.
                if (profile.fullHiding && !bellOverride && packet.action != TOGGLE_FULL_HIDING
                        && packet.action != OPEN_SYMBIOTE_CODEX && !praetyrCamouflageAction) {
                    ModNetwork.sendGuiMessageRaw(player, "I am hiding. Disable Full Hiding first.");
                    return;
                }
                // Exactly one branch below runs. Branches that return early, such as a failed
                // skill check, the chest selection, the ore grab and the toxin hiding lock, also
                // skip the final `onCommand` call.
                if (packet.action == TOGGLE_ARMOR) {
                    toggleLivingArmor(player, level, profile);
                } else if (packet.action == SYMBIOTE_ATTACK) {
                    // This needs the `tendril_mantle_2` skill. If there is a chest at the player's
                    // look, selecting it takes the whole press. Otherwise the guardian attack is
                    // sent, and the lash fires only when `toggleChoke` returns false.
                    if (!SymbioteSkillTree.has(profile, "tendril_mantle_2")) {
                        ModNetwork.sendGuiMessageRaw(
                                player,
                                "Manual Tendril Mantle control requires Tendril Mantle level 2."
                        );
                        return;
                    }
                    if (SymbioteHelper.trySelectChestAtLook(player, level, profile)) {
                        return;
                    }
                    ModNetwork.sendGuardianAttack(player);
                    if (!TendrilYank.toggleChoke(player)) {
                        TendrilLash.activate(player);
                    }
                } else if (packet.action == SYMBIOTE_GRAB) {
                    // Try grabbing an ore block before falling back to a regular grab.
                    if (!TendrilYank.isActive(player) && TendrilOreMining.tryGrabOre(player)) {
                        return;
                    }
                    TendrilYank.activate(player);
                } else if (packet.action == TOGGLE_COLLECTION) {
                    // The flag is flipped, saved and synced to the player, and the message is
                    // chosen from the new value.
                    profile.collectionEnabled = !profile.collectionEnabled;
                    SymbioteTracker.get(level).persist(player);
                    ModNetwork.syncToPlayer(level, player);
                    ModNetwork.sendGuiMessage(player, profile.collectionEnabled ? "I will collect nearby items now." : "Fine. I will leave nearby items alone.");
                } else if (packet.action == PASSIVE_ATTACK_MODE) {
                    TendrilMantle.togglePassiveAttackMode(player, level, profile);
                } else if (packet.action == TENTACLE_MODE_CYCLE) {
                    if (SymbioteSkillTree.has(profile, "tendril_mantle_2")) {
                        SymbioteTentacleMode.cycle(player, level, profile);
                    } else {
                        ModNetwork.sendGuiMessageRaw(
                                player,
                                "Manual Tendril Mantle control requires Tendril Mantle level 2."
                        );
                    }
                } else if (packet.action == UNIVERSAL_ABILITY_USE) {
                    UniversalSymbioteAbilities.useSelected(player);
                } else if (packet.action == SYMBIOTE_EAT) {
                    SymbioteTentacleFinishers.activateEat(player);
                } else if (packet.action == TENTACLE_LAUNCH) {
                    SymbioteSkillEvents.activateTendrilDash(player);
                } else if (packet.action == TOGGLE_INTERACTION) {
                    SymbiotePersonality.requestInteractionToggle(player, level, profile);
                } else if (packet.action == TOGGLE_FARMING) {
                    SymbiotePersonality.requestFarmingToggle(player, level, profile);
                } else if (packet.action == TOGGLE_BREEDING) {
                    SymbiotePersonality.requestBreedingToggle(player, level, profile);
                } else if (packet.action == TOGGLE_CROPS) {
                    SymbiotePersonality.requestCropsToggle(player, level, profile);
                } else if (packet.action == TOGGLE_HELPER) {
                    SymbioteHelper.requestToggle(player, level, profile);
                } else if (packet.action == GRAB_THROW) {
                    TendrilYank.throwHeld(player);
                } else if (packet.action == LUXUMBRA_BLACKOUT) {
                    LuxumbraEvents.activateBlackout(player);
                } else if (packet.action == PRAETYR_CAMOUFLAGE) {
                    PraetyrEvents.toggleCamouflage(player);
                } else if (packet.action == ALL_BLACK_CYCLE) {
                    AllBlackEvents.cycleAbility(player);
                } else if (packet.action == ALL_BLACK_USE) {
                    AllBlackEvents.useSelectedAbility(player);
                } else if (packet.action == VHARAXIS_CYCLE) {
                    VharaxisEvents.cycleAbility(player);
                } else if (packet.action == VHARAXIS_USE) {
                    VharaxisEvents.useSelectedAbility(player);
                } else if (packet.action == TOGGLE_FULL_HIDING) {
                    // While the grab-destabilization lock holds, the hiding flag cannot be flipped
                    // either way.
                    if (ToxinInstability.grabHidingLocked(player)) {
                        ModNetwork.sendGuiMessageRaw(player,
                                "Vael'Thorn's toxin is forcing Full Hiding until the grab destabilization expires.");
                        return;
                    }
                    profile.fullHiding = !profile.fullHiding;
                    // Both hooks run after the flip, so they see the new hiding state.
                    VaelthornDreadEvents.onHidingToggled(player);
                    ApexPhenotypeEncounterEvents.onHidingToggled(player);
                    // Turning hiding on tears down everything outside the body: armor, mantle,
                    // climbing, tentacle autonomy and helper state. The profile flags are then set
                    // directly, so `livingArmorActive` ends up false even though `forceOff` runs
                    // only when it was true.
                    if (profile.fullHiding) {
                        if (profile.livingArmorActive) {
                            LivingArmor.forceOff(player, level, profile);
                        }
                        profile.livingArmorActive = false;
                        profile.mantleFurled = true;
                        profile.bodySeized = false;
                        TendrilMantle.hardClear(player, level);
                        ClimbingState.forceDisableForHiding(player);
                        SymbioteTentacleAutonomy.clear(player.m_20148_());
                        SymbioteHelper.clear(player.m_20148_());
                        ModNetwork.sendGuiMessageRaw(player, "Full Hiding enabled. I will stay inside unless a bell rings.");
                    } else {
                        ModNetwork.sendGuiMessageRaw(player, "Full Hiding disabled.");
                    }
                    // The profile is saved and synced whether hiding was just turned on or off.
                    SymbioteTracker.get(level).persist(player);
                    ModNetwork.syncToPlayer(level, player);
                } else if (packet.action == SKILL_INVISIBILITY) {
                    SymbioteSkillEvents.activateInvisibility(player);
                } else if (packet.action == SKILL_BERSERK) {
                    SymbioteSkillEvents.activateBerserk(player);
                } else if (packet.action == CYCLE_BIO_WEAPON) {
                    SymbioteSkillEvents.cycleBiologicalWeapon(player);
                } else if (packet.action == TOGGLE_JUMP_AUTO_CATCH) {
                    // This follows the same flip, persist, sync, then message order as the
                    // collection toggle.
                    profile.jumpAutoCatchEnabled = !profile.jumpAutoCatchEnabled;
                    SymbioteTracker.get(level).persist(player);
                    ModNetwork.syncToPlayer(level, player);
                    ModNetwork.sendGuiMessage(player, profile.jumpAutoCatchEnabled ? "I will catch you after a tentacle launch." : "Automatic landing catch is disabled.");
                }
                // This runs for every bonded action that reached the final chain without an early
                // return, including codes that matched no branch.
                SymbioteLivingBehaviorEvents.onCommand(player, packet.action);
            });
        }
        context.setPacketHandled(true);
    }

    /**
     * The null and bonded checks are repeated here because the hunter-armor path also calls this
     * method. The checks run in this order: Mermaid Trident suppression blocks only turning armor
     * on, Faesaral at critical health blocks only turning it off, and a locked skill turns active
     * armor off and refuses the toggle. After that the armor is flipped.
     */
    private static void toggleLivingArmor(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        if (player != null && level != null && profile != null && profile.stage.isBonded()) {
            boolean allBlack = "all_black".equals(profile.variantId);
            if (!profile.livingArmorActive && MermaidTridentSuppression.isLocked(player)) {
                ModNetwork.sendGuiMessageRaw(player, "Mermaid Trident suppression: " + MermaidTridentSuppression.remainingSeconds(player) + " seconds remaining.");
                return;
            }
            if (profile.livingArmorActive && FaesaralFormState.isFaesaral(player, profile)
                    && FaesaralFormState.critical(player)) {
                ModNetwork.sendGuiMessageRaw(player, "Faesaral is protecting you at critical health (25% or below).");
                return;
            }
            // Armor counts as unlocked by the test flag, by the `all_black` variant or by the
            // `living_armor_1` skill. Any one of the three is enough.
            if (!LivingArmor.isTestUnlocked(player) && !allBlack && !SymbioteSkillTree.has(profile, "living_armor_1")) {
                if (profile.livingArmorActive) {
                    LivingArmor.forceOff(player, level, profile);
                }
                ModNetwork.sendGuiMessage(player, "Living Armor is locked in the Symbiote Codex.");
                return;
            }
            if (profile.livingArmorActive) {
                if ("vaelthorn".equals(profile.variantId)) {
                    // For Vael'Thorn, the retraction is recorded before `forceOff` runs.
                    VaelthornEvents.noteManualArmorRetraction(player);
                }
                LivingArmor.forceOff(player, level, profile);
            } else {
                LivingArmor.forceOn(player, level, profile);
                // `livingArmorActive` is checked again after `forceOn`, so no sound plays if the
                // armor did not actually come on. The `agent` and `ravok` variants never play this
                // sound.
                if (profile.livingArmorActive && !"agent".equals(profile.variantId) && !"ravok".equals(profile.variantId)) {
                    level.m_5594_(null, player.m_20183_(), SymbioteSounds.LIVING_ARMOR_ON.get(), SoundSource.NEUTRAL, 1.0F, 1.0F);
                }
            }
        }
    }
}
