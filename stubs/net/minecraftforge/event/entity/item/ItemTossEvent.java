// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.entity.item.ItemTossEvent: only what the mod calls.
package net.minecraftforge.event.entity.item;

import net.minecraftforge.event.entity.EntityEvent;
public class ItemTossEvent extends EntityEvent {
}
