/*
 * Enforces royal territory rules for players in the Black Expanse level. Breaking royal blocks,
 * hurting native royal guardians, or lingering on chitin bricks in the sovereign's domain biome
 * all call provoke. Provoke starts or extends a judgment window kept in the player's persistent
 * NBT. A staggered per-player tick reads that same NBT to spawn judgment guards while the window
 * is open. When no window is open, the tick runs a timed warning that ends in judgment if the
 * player stays on the bricks.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class BlackExpanseBiomeInteractions {
  /**
   * Biome key for the sovereign's domain, used for every territory check in this class.
   */
  private static final ResourceKey<Biome> ROYAL = ResourceKey.m_135785_(Registries.f_256952_,
    new ResourceLocation("symbiotesunleashed", "sovereigns_domain"));
  private static final String JUDGMENT_END = "SU_RoyalJudgmentEnd";
  private static final String WARNING_END = "SU_RoyalCourtWarningEnd";
  private static final String LAST_GUARD = "SU_RoyalJudgmentLastGuard";

  private BlackExpanseBiomeInteractions() {}

  /**
   * Every call pushes the judgment end to 1200 ticks from now and clears any pending warning. The
   * chat message and sound play only when no judgment was already running, so repeated offenses
   * extend the window silently.
   */
  public static void provoke(ServerPlayer player, BlockPos position, String reason) {
    if (!BlackExpanseEvents.isBlackExpanse(player.m_9236_()) || player.m_7500_() || player.m_5833_()) {
      return;
    }
    long now = player.m_284548_().m_46467_();
    boolean first = player.getPersistentData().m_128454_(JUDGMENT_END) <= now;
    player.getPersistentData().m_128356_(JUDGMENT_END, now + 1_200L);
    player.getPersistentData().m_128356_(WARNING_END, 0L);
    if (first) {
      player.m_5661_(Component.m_237113_("The Sovereign's Judgment: " + reason), false);
      player.m_284548_().m_5594_(null, position, SoundEvents.f_215769_, SoundSource.HOSTILE, 0.65F, 0.7F);
    }
  }

  @SubscribeEvent
  public static void onBreak(BlockEvent.BreakEvent event) {
    if (!(event.getPlayer() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level)) {
      return;
    }
    if (!level.m_204166_(event.getPos()).m_203565_(ROYAL)) {
      return;
    }
    Block block = event.getState().m_60734_();
    // Only these three royal blocks trigger judgment. Other blocks broken in the biome are
    // ignored.
    if (block == BlackExpanseContent.ROYAL_BIOMASS.get()
      || block == BlackExpanseContent.CHITIN_BRICKS.get()
      || block == BlackExpanseContent.ROYAL_SENTINEL_CORE.get()) {
      provoke(player, event.getPos(), "Royal biomass has been taken.");
    }
  }

  @SubscribeEvent
  public static void onRoyalHurt(LivingHurtEvent event) {
    if (!(event.getSource().m_7639_() instanceof ServerPlayer player)
      || !(event.getEntity() instanceof SymbioteMassEntity royal)) {
      return;
    }
    if (!player.m_284548_().m_204166_(royal.m_20183_()).m_203565_(ROYAL)) {
      return;
    }
    CompoundTag data = royal.getPersistentData();
    String role = data.m_128461_("SU_BlackExpanseRole");
    // Only entities flagged as native with the role "warden" or "ancient_royal" count. Other
    // symbiote masses in the biome can be attacked freely.
    if (data.m_128471_("SU_BlackExpanseNative")
      && (role.equals("warden") || role.equals("ancient_royal"))) {
      provoke(player, royal.m_20183_(), "You have attacked a royal guardian.");
    }
  }

  @SubscribeEvent
  public static void onRoyalTick(TickEvent.PlayerTickEvent event) {
    if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
      return;
    }
    ServerLevel level = player.m_284548_();
    long now = level.m_46467_();
    // Each player is checked once every 40 ticks, staggered by entity id
    if (now % 40L != Math.floorMod(player.m_19879_(), 40)) {
      return;
    }
    if (!BlackExpanseEvents.isBlackExpanse(level) || player.m_7500_() || player.m_5833_()) {
      return;
    }
    CompoundTag data = player.getPersistentData();
    // Leaving the biome resets the warning, so returning later starts a fresh countdown.
    if (!level.m_204166_(player.m_20183_()).m_203565_(ROYAL)) {
      data.m_128356_(WARNING_END, 0L);
      return;
    }
    if (data.m_128454_(JUDGMENT_END) > now) {
      // Guards spawn at most every 160 ticks. With checks 40 ticks apart, that is roughly every
      // fourth check while judgment lasts.
      if (now - data.m_128454_(LAST_GUARD) >= 160L) {
        data.m_128356_(LAST_GUARD, now);
        BlackExpanseEvents.spawnRoyalJudgmentGuard(level, player);
      }
      return;
    }
    // The warning applies only while the block below the player is chitin bricks. Stepping off
    // resets it.
    if (!level.m_8055_(player.m_20183_().m_7495_()).m_60713_(BlackExpanseContent.CHITIN_BRICKS.get())) {
      data.m_128356_(WARNING_END, 0L);
      return;
    }
    long warning = data.m_128454_(WARNING_END);
    // 0 marks that no warning is pending. A warning set at time t expires at t+100, but checks
    // fall at t+40, t+80 and t+120, so judgment starts on the third check.
    if (warning == 0L) {
      data.m_128356_(WARNING_END, now + 100L);
      player.m_5661_(Component.m_237113_("Royal territory. Leave the throne court or face judgment."), true);
    } else if (now >= warning) {
      provoke(player, player.m_20183_(), "You have trespassed in the royal court.");
    }
  }
}
