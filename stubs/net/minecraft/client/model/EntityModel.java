// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.model.EntityModel: only what the mod calls.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

/** A model drawn for entities of type T. */
public abstract class EntityModel<T extends Entity> extends Model {
}
