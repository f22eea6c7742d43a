/*
 * Replaces an empty vial in the given hand with a filled one, with a separate path when the
 * player's f_35937_ flag is set. Any stack that m_36054_ rejects is passed to m_36176_.
 */
package com.obdenix.symbiotesunleashed.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class VialStackExchange {
    private VialStackExchange() {
    }

    public static void replaceOne(Player player, InteractionHand hand, ItemStack emptyVial, ItemStack filledVial) {
        if (player == null || emptyVial == null || filledVial == null || filledVial.m_41619_()) return;

        // On this path the hand and emptyVial are left untouched, and only a fresh m_41777_ of the
        // filled vial is handed out.
        if (player.m_150110_().f_35937_) {
            ItemStack reward = filledVial.m_41777_();
            if (!player.m_150109_().m_36054_(reward)) {
                player.m_36176_(filledVial.m_41777_(), false);
            }
            return;
        }

        // When m_41613_ exceeds 1, the hand takes the filled vial and the rest go back as
        // leftovers set to m_41613_ minus one. For example, 5 becomes 4.
        if (emptyVial.m_41613_() > 1) {
            ItemStack leftovers = emptyVial.m_41777_();
            leftovers.m_41764_(emptyVial.m_41613_() - 1);
            player.m_21008_(hand, filledVial.m_41777_());
            if (!player.m_150109_().m_36054_(leftovers)) {
                player.m_36176_(leftovers, false);
            }
        } else {
            player.m_21008_(hand, filledVial.m_41777_());
        }
    }
}
