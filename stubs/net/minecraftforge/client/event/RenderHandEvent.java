// Stand-in for the host class net.minecraftforge.client.event.RenderHandEvent: a first-person hand (with its item) is about to be drawn.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class RenderHandEvent extends Event {
    private final InteractionHand hand;
    private final PoseStack poseStack;
    private final MultiBufferSource multiBufferSource;
    private final int packedLight;
    private final float partialTick;
    private final ItemStack stack;

    /**
     * This stub has no interpolated pitch, swing progress or equip progress, which Forge's event
     * also holds and returns through getters.
     */
    public RenderHandEvent(InteractionHand hand, PoseStack poseStack, MultiBufferSource multiBufferSource, int packedLight,
                           float partialTick, ItemStack stack) {
        this.hand = hand; this.poseStack = poseStack; this.multiBufferSource = multiBufferSource;
        this.packedLight = packedLight; this.partialTick = partialTick; this.stack = stack;
    }

    public InteractionHand getHand() { return hand; }

    public PoseStack getPoseStack() { return poseStack; }

    public MultiBufferSource getMultiBufferSource() { return multiBufferSource; }

    public int getPackedLight() { return packedLight; }

    public float getPartialTick() { return partialTick; }

    public ItemStack getItemStack() { return stack; }
}
