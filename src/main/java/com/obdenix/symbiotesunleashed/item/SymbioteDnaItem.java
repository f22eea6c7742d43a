/*
 * Defines the genetic sample item and the static helpers that write and read its tag. The sample
 * factories store the variant or addon species id, identity, original host, bond profile, mind
 * memory and a clamped integrity. Every key is optional, so each reader returns null, false or 100
 * when the tag or key is absent. The tooltip combines these readers to show species, phenotype,
 * integrity, the stored bond and whether the sample is raw or sequenced.
 */
package com.obdenix.symbiotesunleashed.item;

import com.obdenix.symbiotesunleashed.api.AddonSymbioteDefinition;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteRegistry;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class SymbioteDnaItem extends Item {
    /**
     * These keys are public so other code, such as the creative tab, can set the same Sequenced
     * flag; Variant holds either a built-in variant id or an addon species id.
     */
    public static final String TAG_VARIANT = "Variant";
    public static final String TAG_IDENTITY = "SymbioteIdentity";
    public static final String TAG_OWNER = "OriginalHost";
    public static final String TAG_PROFILE = "BondProfile";
    public static final String TAG_INTEGRITY = "Integrity";
    public static final String TAG_SEQUENCED = "Sequenced";
    public static final String TAG_MEMORY = "MindMemory";

    public SymbioteDnaItem(Properties properties) {
        super(properties);
    }

    /**
     * Builds the sample from the phenotype proxy and then overwrites Variant with speciesId when
     * that id is non-null and not blank, so the proxy's id only remains when no species id is
     * given.
     */
    public static ItemStack sample(String speciesId, SymbioteVariant phenotypeProxy, UUID symbioteId,
                                   @Nullable UUID originalHost, @Nullable SymbioteProfile profile,
                                   @Nullable CompoundTag mindMemory, int integrity) {
        ItemStack result = sample(phenotypeProxy, symbioteId, originalHost, profile, mindMemory, integrity);
        if (speciesId != null && !speciesId.isBlank()) {
            result.m_41784_().m_128359_(TAG_VARIANT, speciesId);
        }
        return result;
    }

    /**
     * Shortcut for a bare sample with integrity 100 and no host, profile or memory.
     */
    public static ItemStack sample(SymbioteVariant variant, UUID symbioteId) {
        return sample(variant, symbioteId, null, null, null, 100);
    }

    public static ItemStack sample(SymbioteVariant variant, UUID symbioteId, @Nullable UUID originalHost,
                                   @Nullable SymbioteProfile profile, @Nullable CompoundTag mindMemory, int integrity) {
        ItemStack stack = new ItemStack(VialItems.SYMBIOTE_DNA.get());
        CompoundTag tag = stack.m_41784_();
        // Each key is written only when its value is non-null, so readers must treat a missing key
        // as absent data.
        if (variant != null) {
            tag.m_128359_(TAG_VARIANT, variant.id());
        }
        if (symbioteId != null) {
            tag.m_128362_(TAG_IDENTITY, symbioteId);
        }
        if (originalHost != null) {
            tag.m_128362_(TAG_OWNER, originalHost);
        }
        if (profile != null) {
            tag.m_128365_(TAG_PROFILE, profile.save());
        }
        // An empty memory compound is not stored, so MindMemory appears only when there is
        // something to remember.
        if (mindMemory != null && !mindMemory.m_128456_()) {
            tag.m_128365_(TAG_MEMORY, mindMemory.m_6426_());
        }
        // Integrity is clamped to 1..100 on write: 0 becomes 1, 150 becomes 100, and 42 is kept.
        tag.m_128405_(TAG_INTEGRITY, Math.max(1, Math.min(100, integrity)));
        return stack;
    }

    public static SymbioteVariant variant(ItemStack stack) {
        // A stack with no tag has no variant; otherwise the Variant string is passed to
        // SymbioteVariant.byId.
        if (stack == null || !stack.m_41782_()) {
            return null;
        }
        return SymbioteVariant.byId(stack.m_41783_().m_128461_(TAG_VARIANT));
    }

    @Nullable
    public static UUID identity(ItemStack stack) {
        return stack != null && stack.m_41782_() && stack.m_41783_().m_128403_(TAG_IDENTITY)
                ? stack.m_41783_().m_128342_(TAG_IDENTITY) : null;
    }

    @Nullable
    public static UUID originalHost(ItemStack stack) {
        return stack != null && stack.m_41782_() && stack.m_41783_().m_128403_(TAG_OWNER)
                ? stack.m_41783_().m_128342_(TAG_OWNER) : null;
    }

    @Nullable
    public static SymbioteProfile profile(ItemStack stack) {
        // Each call decodes the BondProfile compound again through SymbioteProfile.load.
        if (stack == null || !stack.m_41782_() || !stack.m_41783_().m_128441_(TAG_PROFILE)) {
            return null;
        }
        return SymbioteProfile.load(stack.m_41783_().m_128469_(TAG_PROFILE));
    }

    public static int integrity(ItemStack stack) {
        // A missing key reads as 100, and a present value gets the same clamp as on write, so a
        // tag edited to 0 reads as 1.
        return stack != null && stack.m_41782_() && stack.m_41783_().m_128441_(TAG_INTEGRITY)
                ? Math.max(1, Math.min(100, stack.m_41783_().m_128451_(TAG_INTEGRITY))) : 100;
    }

    public static boolean sequenced(ItemStack stack) {
        return stack != null && stack.m_41782_() && stack.m_41783_().m_128471_(TAG_SEQUENCED);
    }

    /**
     * The result's count is forced to 1 whatever the source count is, so a stack of 5 yields one
     * sequenced sample; this method does not check for a null source.
     */
    public static ItemStack sequencedCopy(ItemStack source) {
        ItemStack out = source.m_41777_();
        out.m_41764_(1);
        out.m_41784_().m_128379_(TAG_SEQUENCED, true);
        return out;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        SymbioteVariant variant = variant(stack);
        tooltip.add(Component.m_237113_(sequenced(stack) ? "Sequenced Symbiote Genetic Sample" : "Bonded Symbiote Genetic Sample")
                .m_130940_(ChatFormatting.DARK_RED));
        // The species line is shown only for namespaced ids, and it falls back to the raw id when
        // AddonSymbioteRegistry has no definition for it.
        if (stack.m_41782_() && AddonSymbioteRegistry.isNamespacedId(stack.m_41783_().m_128461_(TAG_VARIANT))) {
            String id = stack.m_41783_().m_128461_(TAG_VARIANT);
            AddonSymbioteDefinition def = AddonSymbioteRegistry.find(id);
            tooltip.add(Component.m_237113_("Species: " + (def == null ? id : def.displayName()))
                    .m_130940_(ChatFormatting.RED));
        }
        if (variant != null) {
            tooltip.add(Component.m_237113_("Phenotype: " + variant.phenotypeDisplayName())
                    .m_130940_(ChatFormatting.RED));
            if (variant.isCustom()) {
                tooltip.add(Component.m_237113_("Variant: " + variant.displayName())
                        .m_130940_(ChatFormatting.DARK_RED));
            }
        }
        // Integrity colour bands are green at 80 or more, yellow from 50 to 79 and red below 50,
        // so 65 shows yellow.
        tooltip.add(Component.m_237113_("DNA Integrity: " + integrity(stack) + "%")
                .m_130940_(integrity(stack) >= 80 ? ChatFormatting.GREEN : integrity(stack) >= 50 ? ChatFormatting.YELLOW : ChatFormatting.RED));
        SymbioteProfile p = profile(stack);
        if (p != null) {
            // Bond is converted through BondScale.toPercent, while compatibility is printed as
            // stored.
            tooltip.add(Component.m_237113_("Stored Bond: " + BondScale.toPercent(p.bond) + "%")
                    .m_130940_(ChatFormatting.AQUA));
            tooltip.add(Component.m_237113_("Stored Compatibility: " + p.compatibility + "%")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        // The sequenced flag also picks the header at the top, so raw and sequenced samples differ
        // in both the first line and these closing lines.
        if (sequenced(stack)) {
            tooltip.add(Component.m_237113_("Analyzed DNA: safe to store or reinsert into a DNA Sequencer.")
                    .m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237113_("In the Sequencer, add a Nutrient Pack to synthesize Symbiote Culture.")
                    .m_130940_(ChatFormatting.AQUA));
        } else {
            tooltip.add(Component.m_237113_("Raw DNA: process for 15 seconds in a DNA Sequencer.")
                    .m_130940_(ChatFormatting.GRAY));
        }
    }
}
