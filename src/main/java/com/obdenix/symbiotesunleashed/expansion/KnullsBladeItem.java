/*
 * Knull's blade: a single, fire-proof, epic sword of living symbiote matter. Its look is not a
 * flat item model: on the client it hands KnullsBladeItemRenderer to the game as its custom
 * renderer, which draws the animated living sword in every display context.
 */
package com.obdenix.symbiotesunleashed.expansion;

import com.obdenix.symbiotesunleashed.client.KnullsBladeItemRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class KnullsBladeItem extends SwordItem {

    public KnullsBladeItem() {
        super(Tiers.NETHERITE, 5, -2.4F, new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
    }

    /**
     * Called by the game on the client only, so the client renderer class is never loaded on a
     * dedicated server.
     */
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return KnullsBladeItemRenderer.instance();
            }
        });
    }
}
