package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Affinité PRÆTYR / VIRELLE / VAELTHORN — réciproque, symétrique.
 *
 * <p>Quand un joueur lié à l'une de ces variantes se trouve près d'un joueur
 * ou d'une entité de masse d'une autre de ces variantes, son symbiote émet
 * une réplique chaleureuse décrivant l'autre.
 *
 * <p>Anti-spam : cooldown d'environ 4 min pour une même cible, et au moins
 * 10 s entre deux réactions quelle que soit la cible.
 */
public final class SymbioteAffinityEvents {
    private static final double RANGE = 20.0;
    /**
     * Measured in game ticks. At 20 ticks per second, 4800 ticks is 240 s.
     */
    private static final long COMMENT_COOLDOWN = 4_800L; // ~4 min, par joueur

    // Clés NBT pour mémoriser le dernier commentaire émis et sa cible
    private static final String LAST_COMMENT = "su_affinity_last_comment";
    private static final String LAST_TARGET  = "su_affinity_last_target";

    private SymbioteAffinityEvents() {}

    public static boolean isAffinityVariant(SymbioteVariant variant) {
        return variant == SymbioteVariant.PRAETYR
            || variant == SymbioteVariant.VIRELLE
            || variant == SymbioteVariant.VAELTHORN;
    }

    /**
     * The check is symmetric in a and b, so both sides of a pair react to each other. It is false
     * for null, for two identical variants, and for any variant outside the three affinity ones.
     */
    public static boolean areFond(SymbioteVariant a, SymbioteVariant b) {
        return a != null
            && b != null
            && a != b
            && isAffinityVariant(a)
            && isAffinityVariant(b);
    }

    public static boolean isFondTarget(SymbioteVariant self, LivingEntity target) {
        if (!isAffinityVariant(self) || target == null) {
            return false;
        }

        if (target instanceof SymbioteMassEntity mass) {
            return areFond(self, mass.getVariant());
        }

        if (target instanceof ServerPlayer player) {
            return areFond(self, SymbioteVariant.forPlayer(player));
        }

        return false;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;

        // Tous les 40 ticks seulement
        if (Math.floorMod(sp.f_19797_ + sp.m_19879_(), 40) != 0) return;

        ServerLevel level = sp.m_284548_();
        var tracker = SymbioteTracker.get(level);
        SymbioteProfile profile = tracker.peek(sp.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;

        SymbioteVariant self = SymbioteVariant.forPlayer(sp);
        if (!isAffinityVariant(self)) return;

        // Cherche la cible affine la plus proche parmi les autres joueurs
        // et les entités de masse SymbioteMassEntity
        LivingEntity nearest = null;
        // The first candidate always beats MAX_VALUE. On a tie the earlier candidate is kept, and
        // players are scanned before masses, so a player wins a tie.
        double bestDist = Double.MAX_VALUE;

        AABB box = sp.m_20191_().m_82400_(RANGE);

        // Joueurs affinitaires
        for (ServerPlayer other : level.m_6443_(
                ServerPlayer.class, box,
                p -> p != sp && p.m_6084_()
                    && areFond(self, SymbioteVariant.forPlayer(p)))) {
            double d = sp.m_20280_(other);
            if (d < bestDist) {
                bestDist = d;
                nearest = other;
            }
        }

        // Masses symbiotiques d'une autre variante affine
        for (SymbioteMassEntity mass : level.m_6443_(
                SymbioteMassEntity.class, box,
                m -> m.m_6084_() && areFond(self, m.getVariant()))) {
            double d = sp.m_20280_(mass);
            if (d < bestDist) {
                bestDist = d;
                nearest = mass;
            }
        }

        // With no target in range, nothing is sent and the stored NBT is left untouched.
        if (nearest == null) return;

        SymbioteVariant other = null;
        String key = null;
        if (nearest instanceof SymbioteMassEntity mass) {
            other = mass.getVariant();
            // The prefix keeps mass and player ids apart in the single stored key, so the cooldown
            // matches on kind as well as id.
            key = "mass:" + mass.m_20148_();
        } else if (nearest instanceof ServerPlayer otherPlayer) {
            other = SymbioteVariant.forPlayer(otherPlayer);
            key = "player:" + otherPlayer.m_20148_();
        } else {
            return;
        }

        long now = level.m_46467_();
        var cd = sp.getPersistentData();
        String lastTarget = cd.m_128461_(LAST_TARGET);
        long lastTick = cd.m_128454_(LAST_COMMENT);

        // Pas de répétition si même cible et pas encore écoulé le cooldown
        if (key.equals(lastTarget) && now - lastTick < COMMENT_COOLDOWN) return;

        // Anti-spam global (min 10 s entre deux réactions)
        if (now - lastTick < 200) return;

        // Both values are written before sending, so the next check counts from this tick.
        cd.m_128359_(LAST_TARGET, key);
        cd.m_128356_(LAST_COMMENT, now);

        ModNetwork.sendGuiMessageRaw(sp, line(self, other));
    }

    /**
     * Each ordered pair of distinct affinity variants has its own line. Any other pair gets the
     * generic fallback.
     */
    private static String line(SymbioteVariant self, SymbioteVariant other) {
        if (self == SymbioteVariant.PRAETYR) {
            if (other == SymbioteVariant.VIRELLE) {
                return "Virelle. Good. The grove feels safer with her near.";
            }
            if (other == SymbioteVariant.VAELTHORN) {
                return "Vaelthorn. I know that presence. Let him stay close.";
            }
        }
        if (self == SymbioteVariant.VIRELLE) {
            if (other == SymbioteVariant.PRAETYR) {
                return "Praetyr! I like when he is near. Everything feels alive.";
            }
            if (other == SymbioteVariant.VAELTHORN) {
                return "Vaelthorn. Dangerous to others, perhaps. Not to us.";
            }
        }
        if (self == SymbioteVariant.VAELTHORN) {
            if (other == SymbioteVariant.PRAETYR) {
                return "Praetyr. Familiar. Worth keeping close.";
            }
            if (other == SymbioteVariant.VIRELLE) {
                return "Virelle. I have no quarrel with her. Quite the opposite.";
            }
        }
        return "One of ours is near.";
    }
}
