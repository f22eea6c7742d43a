// Stand-in for the host class net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket: only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Tells the client an entity's motion: its id and velocity at the time of sending. */
public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final Vec3 motion;

    public ClientboundSetEntityMotionPacket(Entity entity) { this.id = entity.m_19879_(); this.motion = entity.m_20184_(); }

    @Override public String toString() { return "SetEntityMotion[" + id + ", " + motion + "]"; }
}
