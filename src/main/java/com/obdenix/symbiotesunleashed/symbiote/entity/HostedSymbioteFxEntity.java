/*
 * The server creates this entity and calls configure with a host, a variant and the owning mass.
 * The synched fields then carry the ids and the owner's state to clients, which read them through
 * the getters. Every tick it discards itself when the host is missing or dead. On the server it
 * also discards itself when the owner is missing or not hosting; otherwise it copies four owner
 * values. It then snaps its position and rotation to the host. Nothing is written to or read from
 * NBT.
 */
package com.obdenix.symbiotesunleashed.symbiote.entity;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/** Non-colliding helper that follows a host and mirrors its owning symbiote mass's state for effects. */
public final class HostedSymbioteFxEntity extends Entity {
    /**
     * Runtime entity id of the host from m_19879_; 0 means none, and tick then finds no host and
     * discards.
     */
    private static final EntityDataAccessor<Integer> DATA_HOST_ID =
            SynchedEntityData.m_135353_(HostedSymbioteFxEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Stored as an ordinal; variant() clamps it when reading.
     */
    private static final EntityDataAccessor<Integer> DATA_VARIANT =
            SynchedEntityData.m_135353_(HostedSymbioteFxEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Entity id of the owning SymbioteMassEntity, looked up again each server tick.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER_MASS_ID =
            SynchedEntityData.m_135353_(HostedSymbioteFxEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Set only in configure; unlike the fields below, tick never refreshes it.
     */
    private static final EntityDataAccessor<Boolean> DATA_FRAGMENT =
            SynchedEntityData.m_135353_(HostedSymbioteFxEntity.class, EntityDataSerializers.f_135035_);
    /**
     * This and the next three fields are refreshed from the owner every server tick.
     */
    private static final EntityDataAccessor<Integer> DATA_FRAGMENT_DOG_MODE =
            SynchedEntityData.m_135353_(HostedSymbioteFxEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_FRAGMENT_DOG_ARMOR =
            SynchedEntityData.m_135353_(HostedSymbioteFxEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_PARROT_BITE_UNTIL =
            SynchedEntityData.m_135353_(HostedSymbioteFxEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_PARROT_ARMOR_STAGE =
            SynchedEntityData.m_135353_(HostedSymbioteFxEntity.class, EntityDataSerializers.f_135028_);

    public HostedSymbioteFxEntity(EntityType<? extends HostedSymbioteFxEntity> type, Level level) {
        super(type, level);
        // With no collision and no gravity, it moves only by copying the host's position.
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Every accessor must get a default here before it can be set. The defaults match configure's
     * fallbacks for a null host or owner.
     */
    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_HOST_ID, 0);
        f_19804_.m_135372_(DATA_VARIANT, SymbioteVariant.GUARDIAN.ordinal());
        f_19804_.m_135372_(DATA_OWNER_MASS_ID, 0);
        f_19804_.m_135372_(DATA_FRAGMENT, false);
        f_19804_.m_135372_(DATA_FRAGMENT_DOG_MODE, 0);
        f_19804_.m_135372_(DATA_FRAGMENT_DOG_ARMOR, 0);
        f_19804_.m_135372_(DATA_PARROT_BITE_UNTIL, 0);
        f_19804_.m_135372_(DATA_PARROT_ARMOR_STAGE, 0);
    }

    /**
     * A null host gives id 0 and leaves the position unchanged. A null owner gives 0 or false for
     * every owner field.
     */
    public void configure(Entity host, SymbioteVariant variant, SymbioteMassEntity ownerMass) {
        f_19804_.m_135381_(DATA_HOST_ID, host == null ? 0 : host.m_19879_());
        f_19804_.m_135381_(DATA_VARIANT, variant == null ? SymbioteVariant.GUARDIAN.ordinal() : variant.ordinal());
        f_19804_.m_135381_(DATA_OWNER_MASS_ID, ownerMass == null ? 0 : ownerMass.m_19879_());
        f_19804_.m_135381_(DATA_FRAGMENT, ownerMass != null && ownerMass.isLivingFragmentAssist());
        f_19804_.m_135381_(DATA_FRAGMENT_DOG_MODE, ownerMass == null ? 0 : ownerMass.getFragmentDogMode());
        f_19804_.m_135381_(DATA_FRAGMENT_DOG_ARMOR, ownerMass == null ? 0 : ownerMass.getFragmentDogArmorStage());
        f_19804_.m_135381_(DATA_PARROT_BITE_UNTIL, ownerMass == null ? 0 : ownerMass.getParrotBiteUntil());
        f_19804_.m_135381_(DATA_PARROT_ARMOR_STAGE, ownerMass == null ? 0 : ownerMass.getParrotArmorStage());
        if (host != null) m_6034_(host.m_20185_(), host.m_20186_(), host.m_20189_());
    }

    public int hostId() { return f_19804_.m_135370_(DATA_HOST_ID); }
    public int ownerMassId() { return f_19804_.m_135370_(DATA_OWNER_MASS_ID); }
    public boolean isLivingFragment() { return f_19804_.m_135370_(DATA_FRAGMENT); }
    public int fragmentDogMode() { return f_19804_.m_135370_(DATA_FRAGMENT_DOG_MODE); }
    public int fragmentDogArmorStage() { return f_19804_.m_135370_(DATA_FRAGMENT_DOG_ARMOR); }
    public int parrotBiteUntil() { return f_19804_.m_135370_(DATA_PARROT_BITE_UNTIL); }
    public int parrotArmorStage() { return f_19804_.m_135370_(DATA_PARROT_ARMOR_STAGE); }

    /**
     * Clamping keeps a bad synced ordinal in range: with N values, 99 reads as the last value and
     * -1 as the first.
     */
    public SymbioteVariant variant() {
        SymbioteVariant[] values = SymbioteVariant.values();
        return values[Mth.m_14045_(f_19804_.m_135370_(DATA_VARIANT), 0, values.length - 1)];
    }

    /**
     * With a live host, rendering follows the host's own distance test. Otherwise it renders
     * within 128 blocks, because the argument is squared: 128 × 128 = 16384.
     */
    @Override
    public boolean m_6783_(double distance) {
        Entity host = m_9236_().m_6815_(hostId());
        return host != null && host.m_6084_() ? host.m_6783_(distance) : distance < 128.0 * 128.0;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Entity host = m_9236_().m_6815_(hostId());
        // Runs on both sides, so a client copy also removes itself once its host id no longer
        // resolves.
        if (host == null || !host.m_6084_()) { m_146870_(); return; }
        // Only the server reads the owner; clients get the values through data sync.
        if (!m_9236_().f_46443_) {
            Entity ownerEntity = m_9236_().m_6815_(ownerMassId());
            // The pattern match also rejects an id that resolves to some other kind of entity.
            if (!(ownerEntity instanceof SymbioteMassEntity owner) || !owner.isHosting()) {
                m_146870_();
                return;
            }
            f_19804_.m_135381_(DATA_FRAGMENT_DOG_MODE, owner.getFragmentDogMode());
            f_19804_.m_135381_(DATA_FRAGMENT_DOG_ARMOR, owner.getFragmentDogArmorStage());
            f_19804_.m_135381_(DATA_PARROT_BITE_UNTIL, owner.getParrotBiteUntil());
            f_19804_.m_135381_(DATA_PARROT_ARMOR_STAGE, owner.getParrotArmorStage());
        }
        // Following happens after the owner checks, so a discarded entity does not move on its
        // last tick.
        m_6034_(host.m_20185_(), host.m_20186_(), host.m_20189_());
        m_146922_(host.m_146908_());
        m_146926_(host.m_146909_());
    }

    /**
     * Both save and load are empty, so no host or owner link is kept in NBT.
     */
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}
    /**
     * Uses Forge's spawn packet so the client can create this modded entity type.
     */
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
