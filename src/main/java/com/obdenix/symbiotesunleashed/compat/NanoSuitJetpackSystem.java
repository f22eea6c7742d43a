/*
 * Runs a per-player jetpack as a small state machine kept in the controller stack's tag. toggle
 * moves it from idle to deploying. tick makes a deploying jetpack active after 40 ticks, burns one
 * fuel tick per active tick, and finishes a 40-tick retraction back to idle. Flight is granted
 * only while active and is revoked in every other state, with a persistent player flag recording
 * that the jetpack turned it on. Tank size and cooldown come from the clamped fuel tier; the Black
 * Expanse halves cooldowns and slows fuel use. Each tag change is followed by setControllerStack
 * so the player keeps the altered stack.
 */
package com.obdenix.symbiotesunleashed.compat;

import com.obdenix.symbiotesunleashed.BlackExpanseEvents;
import com.obdenix.symbiotesunleashed.PlayerDataPackage;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class NanoSuitJetpackSystem {
   /**
    * Holds the same persistent-data key that grantFlight and revokeFlight spell out as a literal.
    */
   private static final String PLAYER_FLIGHT_GRANTED = "SymbiotesUnleashedNanoJetpackFlight";

   private NanoSuitJetpackSystem() {
   }

   /**
    * Reads NanoJetpackFuelTier clamped to 0..2; a stack without a tag gives 0, a stored 5 gives 2
    * and a stored -1 gives 0.
    */
   public static int tier(ItemStack controller) {
      return !controller.m_41782_() ? 0 : Math.max(0, Math.min(2, controller.m_41783_().m_128451_("NanoJetpackFuelTier")));
   }

   /**
    * Capacity in ticks at 20 per second: tier 1 gives 1200, tier 2 gives 2400, and the default
    * branch gives tier 0 its 600 (30 s).
    */
   public static int capacity(ItemStack controller) {
      return switch (tier(controller)) {
         case 1 -> 20 * 60;
         case 2 -> 20 * 120;
         default -> 20 * 30;
      };
   }

   /**
    * Tier 2 waits 400 ticks; tiers 0 and 1 wait 600.
    */
   public static int cooldownTicks(ItemStack controller) {
      return tier(controller) == 2 ? 20 * 20 : 20 * 30;
   }
   /**
    * Halved by integer division while the player's level is the Black Expanse, so 600 becomes 300
    * and 400 becomes 200.
    */
   public static int cooldownTicks(ItemStack controller, ServerPlayer player) {
      int base = cooldownTicks(controller);
      if (BlackExpanseEvents.isBlackExpanse(player.m_9236_())) return base / 2;
      return base;
   }
   /**
    * No module means zero fuel. A missing NanoJetpackFuelTicks key counts as a full tank. A stored
    * value is clamped into 0..capacity, so a lower tier never reports more fuel than its tank
    * holds.
    */
   public static int fuel(ItemStack controller) {
      if (!SymbioteHunterContent.hasJetpackModule(controller)) return 0;
      if (!controller.m_41782_() || !controller.m_41783_().m_128441_("NanoJetpackFuelTicks")) return capacity(controller);
      return Math.max(0, Math.min(capacity(controller), controller.m_41783_().m_128451_("NanoJetpackFuelTicks")));
   }

   /**
    * Rounded share of the tank, e.g. 300 of 600 ticks gives 50; the max(1, …) keeps the divisor
    * nonzero.
    */
   public static int fuelPercent(ItemStack controller) {
      return Math.round((float)fuel(controller) * 100.0F / (float)Math.max(1, capacity(controller)));
   }

   /**
    * Starts the 40-tick retraction clock at now but leaves cooldown and flight to the caller,
    * which in tick sets both right after.
    */
   private static void retract(ItemStack controller, long now) {
      final var tag = controller.m_41784_();
      tag.m_128379_("NanoSuitJetpackActive", false);
      tag.m_128379_("NanoSuitJetpackDeploying", false);
      tag.m_128379_("NanoSuitJetpackRetracting", true);
      tag.m_128356_("NanoSuitJetpackStart", now);
   }

   /**
    * Each press acts on the current state. Active starts a retraction with a cooldown, and
    * deploying cancels at once with no cooldown. Retracting flips back to deploying, and idle
    * deploys with a full tank once the cooldown has passed.
    */
   public static void toggle(ServerPlayer player) {
      if (player != null && SymbioteHunterContent.hasHunterChestplate(player)) {
         ItemStack controller = SymbioteHunterContent.getControllerStack(player);
         if (!SymbioteHunterContent.hasJetpackModule(controller)) {
            ModNetwork.sendGuiMessageRaw(player, "Jetpack Module is not installed.");
         } else if (!SymbioteHunterContent.isDeployed(player)) {
            ModNetwork.sendGuiMessageRaw(player, "Deploy the Nano Suit before activating the Jetpack.");
         } else {
            final var tag = controller.m_41784_();
            long now = player.m_284548_().m_46467_();
            if (tag.m_128471_("NanoSuitJetpackActive")) {
               tag.m_128379_("NanoSuitJetpackActive", false);
               tag.m_128379_("NanoSuitJetpackDeploying", false);
               tag.m_128379_("NanoSuitJetpackRetracting", true);
               tag.m_128356_("NanoSuitJetpackStart", now);
               // The cooldown counts from the moment of switching off, so a manual shutdown costs
               // the same wait as running dry.
               tag.m_128356_("NanoJetpackCooldownUntil", now + cooldownTicks(controller, player));
               revokeFlight(player);
               SymbioteHunterContent.setControllerStack(player, controller);
            } else if (tag.m_128471_("NanoSuitJetpackDeploying")) {
               // Cancelling mid-deploy removes the state keys outright and sets no cooldown.
               clearVisualState(controller);
               revokeFlight(player);
               SymbioteHunterContent.setControllerStack(player, controller);
            } else if (tag.m_128471_("NanoSuitJetpackRetracting")) {
               // Reverse a retraction midway, keeping the visible fraction of the animation.
               float retract = 1.0F - Math.min(1.0F, Math.max(0.0F, (float)(now - tag.m_128454_("NanoSuitJetpackStart")) / 40.0F));
               tag.m_128379_("NanoSuitJetpackRetracting", false);
               tag.m_128379_("NanoSuitJetpackDeploying", true);
               // Example: pressed 10 ticks into a retraction, retract is 0.75, so start becomes
               // now minus 30 and tick completes the deploy after 10 more ticks.
               tag.m_128356_("NanoSuitJetpackStart", now - Math.round(retract * 40.0F));
               SymbioteHunterContent.setControllerStack(player, controller);
            } else {
               long cooldownUntil = tag.m_128454_("NanoJetpackCooldownUntil");
               // A cooldown set outside the Black Expanse keeps its full end time until a press
               // here. The press clamps the remaining wait to the halved length, e.g. 500 ticks
               // left with a 300-tick halved cooldown becomes 300, and saves the shorter end.
               if (BlackExpanseEvents.isBlackExpanse(player.m_9236_()) && now < cooldownUntil) { cooldownUntil = Math.min(cooldownUntil, now + cooldownTicks(controller, player)); tag.m_128356_("NanoJetpackCooldownUntil", cooldownUntil); SymbioteHunterContent.setControllerStack(player, controller);}
               if (now < cooldownUntil) {
                  // Rounds up to whole seconds: 21 ticks left gives (21 + 19) / 20 = 2 s, and 1
                  // tick gives 1 s.
                  long seconds = (cooldownUntil - now + 19L) / 20L;
                  ModNetwork.sendGuiMessageRaw(player, "Jetpack cooling down: " + seconds + "s");
               } else {
                  // Every deploy refills the tank; fuel only drains while active.
                  tag.m_128405_("NanoJetpackFuelTicks", capacity(controller));
                  tag.m_128379_("NanoSuitJetpackDeploying", true);
                  tag.m_128379_("NanoSuitJetpackRetracting", false);
                  tag.m_128379_("NanoSuitJetpackActive", false);
                  tag.m_128356_("NanoSuitJetpackStart", now);
                  SymbioteHunterContent.setControllerStack(player, controller);
               }
            }
         }
      }
   }

   /**
    * Advances the jetpack by one tick. It completes deployments and retractions after 40 ticks and
    * drains fuel while active. It revokes flight whenever the jetpack is not active.
    */
   public static void tick(ServerPlayer player) {
      if (player != null) {
         // Without the chestplate the controller's state keys are left untouched; only flight is
         // withdrawn.
         if (!SymbioteHunterContent.hasHunterChestplate(player)) {
            revokeFlight(player);
         } else {
            ItemStack controller = SymbioteHunterContent.getControllerStack(player);
            if (SymbioteHunterContent.hasJetpackModule(controller) && SymbioteHunterContent.isDeployed(player)) {
               final var tag = controller.m_41784_();
               long now = player.m_284548_().m_46467_();
               if (tag.m_128471_("NanoSuitJetpackDeploying")) {
                  long start = tag.m_128454_("NanoSuitJetpackStart");
                  // The start key is removed on completion because only the deploying and
                  // retracting states read it.
                  if (now - start >= 40L) {
                     tag.m_128379_("NanoSuitJetpackDeploying", false);
                     tag.m_128379_("NanoSuitJetpackRetracting", false);
                     tag.m_128379_("NanoSuitJetpackActive", true);
                     tag.m_128473_("NanoSuitJetpackStart");
                     SymbioteHunterContent.setControllerStack(player, controller);
                     grantFlight(player);
                  }
               } else if (tag.m_128471_("NanoSuitJetpackRetracting")) {
                  long start = tag.m_128454_("NanoSuitJetpackStart");
                  if (now - start >= 40L) {
                     clearVisualState(controller);
                     SymbioteHunterContent.setControllerStack(player, controller);
                  }

                  // Flight is revoked on every retracting tick, not only when the animation ends.
                  revokeFlight(player);
               } else if (tag.m_128471_("NanoSuitJetpackActive")) {
                  if (PlayerDataPackage.hasUnlimitedJetpackFuel(player)) {
                     // The tank is rewritten only when not already full, so the stack is not
                     // stored every tick; no fuel is consumed on this path.
                     if (fuel(controller) != capacity(controller)) { tag.m_128405_("NanoJetpackFuelTicks", capacity(controller)); SymbioteHunterContent.setControllerStack(player, controller);}
                     grantFlight(player);
                     // Exhaust is emitted only when f_19797_ is even.
                     if ((player.f_19797_ & 1) == 0) emitExhaust(player);
                     return;
                  }
                  // In the Black Expanse fuel is only consumed on every fourth tick.
                  if (BlackExpanseEvents.isBlackExpanse(player.m_9236_()) && Math.floorMod(now + player.m_19879_(), 4L) != 0L) {
                     grantFlight(player);
                     if ((player.f_19797_ & 1) == 0) emitExhaust(player);
                     return;
                  }
                  // fuel() already clamps, so this is at least -1 and the stored value never drops
                  // below 0. Reaching 0 on this tick ends flight at once rather than on the next
                  // tick.
                  int fuel = fuel(controller) - 1;
                  tag.m_128405_("NanoJetpackFuelTicks", Math.max(0, fuel));
                  if (fuel <= 0) {
                     retract(controller, now);
                     // Depletion applies the same cooldown as a manual shutdown, halved in the
                     // Black Expanse.
                     tag.m_128356_("NanoJetpackCooldownUntil", now + cooldownTicks(controller, player));
                     SymbioteHunterContent.setControllerStack(player, controller);
                     revokeFlight(player);
                     ModNetwork.sendGuiMessageRaw(player, "Jetpack fuel depleted. Cooling down.");
                  } else {
                     SymbioteHunterContent.setControllerStack(player, controller);
                     grantFlight(player);
                     if ((player.f_19797_ & 1) == 0) {
                        emitExhaust(player);
                     }
                  }
               } else {
                  revokeFlight(player);
               }
            } else {
               // With the module gone or the suit not deployed, leftover state is cleared, and the
               // stack is written back only if something was set.
               boolean neededClear = hasAnyState(controller);
               if (neededClear) {
                  clearVisualState(controller);
                  SymbioteHunterContent.setControllerStack(player, controller);
               }

               revokeFlight(player);
            }
         }
      }
   }

   /**
    * Ends the jetpack regardless of state: it clears the state keys when a chestplate is worn and
    * revokes jetpack-granted flight even when none is.
    */
   public static void forceOff(ServerPlayer player) {
      if (player != null) {
         if (SymbioteHunterContent.hasHunterChestplate(player)) {
            ItemStack controller = SymbioteHunterContent.getControllerStack(player);
            if (hasAnyState(controller)) {
               clearVisualState(controller);
               SymbioteHunterContent.setControllerStack(player, controller);
            }
         }

         revokeFlight(player);
      }
   }

   /**
    * Checks the active flag alone and tolerates null; deploying and retracting count as inactive.
    */
   public static boolean isActive(ItemStack controller) {
      return controller != null && controller.m_41782_() && controller.m_41783_().m_128471_("NanoSuitJetpackActive");
   }

   private static boolean hasAnyState(ItemStack controller) {
      if (controller != null && controller.m_41782_()) {
         final var tag = controller.m_41783_();
         return tag.m_128471_("NanoSuitJetpackActive") || tag.m_128471_("NanoSuitJetpackDeploying") || tag.m_128471_("NanoSuitJetpackRetracting");
      } else {
         return false;
      }
   }

   /**
    * Fuel, tier and cooldown keys are kept, so a pending cooldown still applies after clearing.
    */
   private static void clearVisualState(ItemStack controller) {
      if (controller != null && controller.m_41782_()) {
         final var tag = controller.m_41783_();
         tag.m_128473_("NanoSuitJetpackActive");
         tag.m_128473_("NanoSuitJetpackDeploying");
         tag.m_128473_("NanoSuitJetpackRetracting");
         tag.m_128473_("NanoSuitJetpackStart");
      }
   }

   private static void grantFlight(ServerPlayer player) {
      // Takes over flight only when f_35936_ is not already set, so the persistent flag marks
      // exactly the cases the jetpack switched on.
      if (!player.m_150110_().f_35936_) {
         player.m_150110_().f_35936_ = true;
         player.getPersistentData().m_128379_("SymbiotesUnleashedNanoJetpackFlight", true);
         player.m_6885_();
      }
   }

   private static void revokeFlight(ServerPlayer player) {
      // Without the flag nothing changes, so flight from another source is left alone. The flag is
      // still dropped for players passing m_7500_() or m_5833_(), whose ability fields stay as
      // they are.
      if (player.getPersistentData().m_128471_("SymbiotesUnleashedNanoJetpackFlight")) {
         player.getPersistentData().m_128473_("SymbiotesUnleashedNanoJetpackFlight");
         if (!player.m_7500_() && !player.m_5833_()) {
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
         }

         player.m_6885_();
      }
   }

   private static void emitExhaust(ServerPlayer player) {
      ServerLevel level = player.m_284548_();
      Vec3 look = player.m_20154_();
      Vec3 forward = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
      // Looking nearly straight up or down leaves almost no horizontal component, so a fixed +Z
      // direction is used rather than normalizing a near-zero vector.
      if (forward.m_82556_() < 1.0E-5D) {
         forward = new Vec3(0.0D, 0.0D, 1.0D);
      }

      forward = forward.m_82541_();
      // The two nozzles sit 0.34 behind and 0.92 above the player's position, each 0.23 to one
      // side along the horizontal perpendicular of the facing direction.
      Vec3 back = forward.m_82490_(-0.34D);
      Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_).m_82490_(0.23D);

      Vec3 nozzle = player.m_20182_().m_82520_(0.0D, 0.92D, 0.0D).m_82549_(back);
      // Exhaust moves down at 0.18 and slightly backward, opposite the facing direction.
      Vec3 vel = new Vec3(-forward.f_82479_ * 0.05D, -0.18D, -forward.f_82481_ * 0.05D);
      exhaustAt(level, nozzle.m_82549_(side), vel);
      exhaustAt(level, nozzle.m_82546_(side), vel);
   }

   private static void exhaustAt(ServerLevel level, Vec3 p, Vec3 vel) {
      // With a count of 0, the three values after it act as a single particle's direction, scaled
      // by the final argument. The second particle type is added only on game ticks divisible by
      // 4.
      level.m_8767_(ParticleTypes.f_123745_, p.f_82479_, p.f_82480_, p.f_82481_, 0, vel.f_82479_, vel.f_82480_, vel.f_82481_, 0.22D);
      if ((level.m_46467_() & 3L) == 0L) {
         level.m_8767_(ParticleTypes.f_123746_, p.f_82479_, p.f_82480_ - 0.05D, p.f_82481_, 0, vel.f_82479_ * 0.7D, vel.f_82480_ * 0.8D, vel.f_82481_ * 0.7D, 0.14D);
      }
   }
}
