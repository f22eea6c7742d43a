package com.obdenix.symbiotesunleashed.symbiote;

import com.obdenix.symbiotesunleashed.Game;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmor;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/** Test set-up shared by T2's symbiote tests: bond the player by command, place entities, right-click as the game does. */
public final class SymbioteFixtures {
    private SymbioteFixtures() {
    }

    public static ServerPlayer player() {
        return Game.player();
    }

    public static ServerLevel level() {
        return Game.player().m_284548_();
    }

    public static SymbioteProfile profile() {
        return SymbioteTracker.get(level()).getOrLoad(player());
    }

    /** Bonds the player through the commands: variant, then compatibility and bond percent. */
    public static SymbioteProfile bond(String variant, int compatibility, int bondPercent) {
        Game.run("/symbiote release");
        Game.tick(1); // the first unbonded tick clears the runtime state (finishers, grabs, host mind ...)
        Game.run("/symbiote variant set " + variant);
        Game.run("/symbiote compatibility set Host " + compatibility);
        Game.run("/symbiote bond set " + bondPercent + " Host");
        return profile();
    }

    /** Leaves the shared player unbonded, unarmoured and standing still at its spawn, and clears what the tests spawned. */
    public static void reset() {
        ServerPlayer player = player();
        Game.run("/symbiote xenophage clear");
        Game.run("/symbiote release");
        Game.tick(1);
        LivingArmor.setTestUnlocked(player, false);
        for (Entity e : level().m_6443_(Entity.class, player.m_20191_().m_82400_(64), e -> !(e instanceof ServerPlayer))) e.m_146870_();
        player.m_6034_(0.5D, 64.0D, 0.5D);
        player.m_20256_(Vec3.f_82478_);
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38705_(20);
    }

    /** A mass of the given variant placed beside the player. */
    public static SymbioteMassEntity spawnMass(SymbioteVariant variant, double dx, double dz) {
        ServerPlayer player = player();
        SymbioteMassEntity mass = ModEntities.SYMBIOTE_MASS.get().m_20615_(level());
        mass.setVariant(variant);
        mass.m_7678_(player.m_20185_() + dx, player.m_20186_(), player.m_20189_() + dz, 0.0F, 0.0F);
        mass.m_21153_(mass.m_21233_());
        level().m_7967_(mass);
        return mass;
    }

    /** A sheep standing the given distance in front of the player, who looks down at it. */
    public static Sheep spawnSheepAhead(double distance) {
        ServerPlayer player = player();
        player.m_146926_(15.0F);
        Sheep sheep = (Sheep) EntityType.f_20520_.m_20615_(level());
        Vec3 at = player.m_20182_().m_82549_(player.m_20154_().m_82490_(distance));
        sheep.m_7678_(at.f_82479_, player.m_20186_(), at.f_82481_, 0.0F, 0.0F);
        level().m_7967_(sheep);
        return sheep;
    }

    /** Right-click as the server does: Forge's EntityInteract event first, then the entity's interact. */
    public static InteractionResult rightClick(Mob target) {
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(player(), InteractionHand.MAIN_HAND, target);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        return target.m_6096_(player(), InteractionHand.MAIN_HAND);
    }

    public static List<SymbioteMassEntity> massesNearby() {
        return level().m_6443_(SymbioteMassEntity.class, player().m_20191_().m_82400_(32), Entity::m_6084_);
    }

    /** The tendrils wrapped around the given entity. */
    public static List<TendrilFxEntity> tendrilsOn(Entity target) {
        return level().m_6443_(TendrilFxEntity.class, player().m_20191_().m_82400_(32),
                t -> t.m_6084_() && t.getWrapTarget() == target.m_19879_());
    }
}
