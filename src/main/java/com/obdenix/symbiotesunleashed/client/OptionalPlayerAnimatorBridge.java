/*
 * Drives a procedural full-body pose on every player in the client world through the Player
 * Animator library, with extra limb bends when Bendy Lib is present. Each client tick, once the
 * level exists and the reflective handles are resolved, the code compares the pose each player
 * should have with what was last applied to that player's cached layer. It attaches a fresh layer
 * when needed, then rebuilds a keyframe animation only when direction or duration changes. The
 * static handles and the per-player slot map are shared state, touched only from the tick handler.
 */
package com.obdenix.symbiotesunleashed.client;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Optional Player Animator/Bendy Lib pose layer. It is resolved reflectively so the mod
 * can run without those libraries installed.
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT)
public final class OptionalPlayerAnimatorBridge {

	/**
	 * Priority passed to addAnimLayer when the per-player modifier layer is registered on the
	 * player's animation stack.
	 */
	private static final int LAYER_PRIORITY = 970;
	private static final int GUARDIAN_TICKS = 48;

	/**
	 * ON plays the keyframes from neutral to settle and uses positive bends; OFF plays them in
	 * reverse order and negates the bends.
	 */
	private enum Direction { ON, OFF }

	/**
	 * Per-player cache of the registered layer; a null direction means the layer's animation has
	 * been cleared, and direction plus duration decide whether a rebuild is needed.
	 */
	private static final class Slot {
		AbstractClientPlayer player;
		Object layer;
		Direction direction;
		int durationTicks;
	}

	/**
	 * Keyed by player UUID; each slot also keeps the entity object, so a different object under
	 * the same UUID gets a new layer.
	 */
	private static final Map<UUID, Slot> SLOTS = new HashMap<>();

	/**
	 * Set on the first call so resolution is tried once per run; available stays false if the
	 * library is absent or any lookup throws, and every later tick then returns early.
	 */
	private static boolean initAttempted;
	private static boolean available;
	private static boolean bendyAvailable;

	private static Class<?> animationStackClass;
	private static Class<?> modifierLayerClass;
	private static Class<?> keyframeAnimationClass;
	private static Class<?> keyframeAnimationPlayerClass;
	private static Class<?> animationBuilderClass;
	private static Class<?> animationFormatClass;
	private static Class<?> easeClass;
	private static Class<?> firstPersonModeClass;
	private static Method getPlayerAnimLayer;
	private static Method addAnimLayer;
	private static Method setAnimation;
	private static Constructor<?> modifierLayerCtor;
	private static Constructor<?> animationBuilderCtor;
	private static Constructor<?> keyframePlayerCtor;
	private static Method fullyEnableParts;
	private static Method buildAnimation;
	private static Method setFirstPersonMode;
	private static Object animationFormat;
	private static Object ease;
	private static Object firstPersonNone;

	private OptionalPlayerAnimatorBridge() {
	}

	@SubscribeEvent
	public static void clientTick(TickEvent.ClientTickEvent event) {
		// Only the END phase proceeds, so the work runs once per tick rather than twice.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		// With no level loaded the slots are dropped, releasing references to players and layers
		// from the previous world.
		if (mc.f_91073_ == null) {
			SLOTS.clear();
			return;
		}
		ensureInitialized();
		if (!available) {
			return;
		}

		for (AbstractClientPlayer player : mc.f_91073_.m_6907_()) {
			Desired desired = desired(player);
			Slot slot = SLOTS.get(player.m_20148_());
			// Clears the animation but keeps the slot so its layer can be reused; nulling
			// direction stops this clear from repeating every tick.
			if (desired == null) {
				if (slot != null && slot.layer != null && slot.direction != null) {
					setLayerAnimation(slot.layer, null);
					slot.direction = null;
				}
				continue;
			}
			try {
				// A missing slot, a changed entity object or a missing layer means a new layer
				// must be registered; a null from attach skips this player until the next tick.
				if (slot == null || slot.player != player || slot.layer == null) {
					slot = attach(player);
					if (slot == null) {
						continue;
					}
					SLOTS.put(player.m_20148_(), slot);
				}
				// Unchanged direction and duration leave the running animation alone instead of
				// restarting it.
				if (slot.direction == desired.direction && slot.durationTicks == desired.durationTicks) {
					continue;
				}
				Object animation = createPoseAnimation(desired.direction, desired.durationTicks);
				// The built keyframe data is wrapped in a player object, and first-person mode is
				// set to the resolved NONE constant before it goes on the layer.
				Object playerAnimation = keyframePlayerCtor.newInstance(animation);
				setFirstPersonMode.invoke(playerAnimation, firstPersonNone);
				setLayerAnimation(slot.layer, playerAnimation);
				slot.direction = desired.direction;
				slot.durationTicks = desired.durationTicks;
			} catch (Throwable ignored) {
			}
		}
	}

	private record Desired(Direction direction, int durationTicks) {
	}

	private static Desired desired(AbstractClientPlayer player) {
		return null;
	}

	/**
	 * Fetches the player's animation stack through the static access method, registers a new empty
	 * modifier layer on it at LAYER_PRIORITY, and returns a slot with no direction yet.
	 */
	private static Slot attach(AbstractClientPlayer player) throws Exception {
		Object stack = getPlayerAnimLayer.invoke(null, player);
		if (stack == null) {
			return null;
		}
		Object layer = modifierLayerCtor.newInstance();
		addAnimLayer.invoke(stack, LAYER_PRIORITY, layer);
		Slot slot = new Slot();
		slot.player = player;
		slot.layer = layer;
		return slot;
	}

	/**
	 * Passing null as the animation clears the layer; failures are swallowed so a clear never
	 * aborts the tick loop.
	 */
	private static void setLayerAnimation(Object layer, Object animation) {
		try {
			setAnimation.invoke(layer, animation);
		} catch (Throwable ignored) {
		}
	}

	private static Object createPoseAnimation(Direction direction, int ticks) throws Exception {
		// The builder's timing fields are public and set by name; stopTick sits one tick past
		// endTick and looping is off.
		Object builder = animationBuilderCtor.newInstance(animationFormat);
		setIntField(builder, "beginTick", 0);
		setIntField(builder, "endTick", ticks);
		setIntField(builder, "stopTick", ticks + 1);
		setBooleanField(builder, "isLooped", false);
		// Parts are enabled before any keyframes are written to them.
		fullyEnableParts.invoke(builder);

		// The sign only flips the bend amounts; rotations are reversed by swapping keyframe order
		// instead.
		float sign = direction == Direction.ON ? 1.0F : -1.0F;
		int t0 = 0;
		// For 20 ticks: t1 = max(2, round(5.6)) = 6, t2 = max(7, round(12.4)) = 12, t3 = 20; the
		// max calls keep t1 at least 2 and t2 after t1 for short durations.
		int t1 = Math.max(2, Math.round(ticks * 0.28F));
		int t2 = Math.max(t1 + 1, Math.round(ticks * 0.62F));
		int t3 = ticks;

		// Keyframe poses; the OFF direction plays them in reverse order.
		Pose neutral = new Pose(0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F);
		Pose tense = new Pose(
				-0.08F, 0F, 0F,
				-0.22F, 0F, -0.11F,
				-0.22F, 0F, 0.11F,
				0.05F, 0F, 0F,
				0.05F, 0F, 0F,
				-0.05F, 0F, 0F);
		Pose spread = new Pose(
				-0.13F, 0F, 0F,
				-0.48F, -0.05F, -0.28F,
				-0.48F, 0.05F, 0.28F,
				0.10F, 0F, 0.04F,
				0.10F, 0F, -0.04F,
				-0.10F, 0F, 0F);
		Pose settle = new Pose(
				-0.06F, 0F, 0F,
				-0.18F, 0F, -0.08F,
				-0.18F, 0F, 0.08F,
				0.03F, 0F, 0F,
				0.03F, 0F, 0F,
				-0.03F, 0F, 0F);

		// Both directions key the same four poses at the same ticks, so OFF is the exact mirror in
		// time of ON.
		if (direction == Direction.ON) {
			addPose(builder, t0, neutral);
			addPose(builder, t1, tense);
			addPose(builder, t2, spread);
			addPose(builder, t3, settle);
		} else {
			addPose(builder, t0, settle);
			addPose(builder, t1, spread);
			addPose(builder, t2, tense);
			addPose(builder, t3, neutral);
		}

		// Bends are keyed at t1 and t2 and reset to zero at t3, so the animation ends unbent in
		// both directions.
		if (bendyAvailable) {
			addBend(builder, "body", t1, 0.08F * sign, 0F);
			addBend(builder, "body", t2, 0.16F * sign, 0F);
			addBend(builder, "rightArm", t2, 0.12F * sign, -0.35F);
			addBend(builder, "leftArm", t2, 0.12F * sign, 0.35F);
			addBend(builder, "rightLeg", t2, 0.07F * sign, 0F);
			addBend(builder, "leftLeg", t2, 0.07F * sign, 0F);
			addBend(builder, "body", t3, 0F, 0F);
			addBend(builder, "rightArm", t3, 0F, 0F);
			addBend(builder, "leftArm", t3, 0F, 0F);
			addBend(builder, "rightLeg", t3, 0F, 0F);
			addBend(builder, "leftLeg", t3, 0F, 0F);
		}

		return buildAnimation.invoke(builder);
	}

	/**
	 * Each part's rotation is stored as pitch, yaw, roll in the order addPose reads them.
	 */
	private record Pose(
			float bodyPitch, float bodyYaw, float bodyRoll,
			float rightArmPitch, float rightArmYaw, float rightArmRoll,
			float leftArmPitch, float leftArmYaw, float leftArmRoll,
			float rightLegPitch, float rightLegYaw, float rightLegRoll,
			float leftLegPitch, float leftLegYaw, float leftLegRoll,
			float headPitch, float headYaw, float headRoll) {
	}

	/**
	 * Writes one keyframe per channel for all six parts, 18 keyframes at the same tick.
	 */
	private static void addPose(Object builder, int tick, Pose p) throws Exception {
		addRotation(builder, "body", tick, p.bodyPitch, p.bodyYaw, p.bodyRoll);
		addRotation(builder, "rightArm", tick, p.rightArmPitch, p.rightArmYaw, p.rightArmRoll);
		addRotation(builder, "leftArm", tick, p.leftArmPitch, p.leftArmYaw, p.leftArmRoll);
		addRotation(builder, "rightLeg", tick, p.rightLegPitch, p.rightLegYaw, p.rightLegRoll);
		addRotation(builder, "leftLeg", tick, p.leftLegPitch, p.leftLegYaw, p.leftLegRoll);
		addRotation(builder, "head", tick, p.headPitch, p.headYaw, p.headRoll);
	}

	/**
	 * The builder exposes each body part as a public field named after the part, holding its
	 * per-channel states.
	 */
	private static void addRotation(Object builder, String part, int tick, float pitch, float yaw, float roll) throws Exception {
		Object state = getField(builder, part);
		addStateKey(state, "pitch", tick, pitch);
		addStateKey(state, "yaw", tick, yaw);
		addStateKey(state, "roll", tick, roll);
	}

	private static void addBend(Object builder, String part, int tick, float bend, float direction) throws Exception {
		Object state = getField(builder, part);
		addStateKey(state, "bend", tick, bend);
		addStateKey(state, "bendDirection", tick, direction);
	}

	/**
	 * Looks up addKeyFrame on the channel's runtime class on each call and keys it with the
	 * INOUTSINE ease resolved at init.
	 */
	private static void addStateKey(Object stateCollection, String channel, int tick, float value) throws Exception {
		Object state = getField(stateCollection, channel);
		Method add = state.getClass().getMethod("addKeyFrame", int.class, float.class, easeClass);
		add.invoke(state, tick, value, ease);
	}

	/**
	 * Class.getField finds only public fields, including inherited ones, so every name used here
	 * must be public on the builder or part objects.
	 */
	private static Object getField(Object owner, String name) throws Exception {
		Field f = owner.getClass().getField(name);
		return f.get(owner);
	}

	private static void setIntField(Object owner, String name, int value) throws Exception {
		Field f = owner.getClass().getField(name);
		f.setInt(owner, value);
	}

	private static void setBooleanField(Object owner, String name, boolean value) throws Exception {
		Field f = owner.getClass().getField(name);
		f.setBoolean(owner, value);
	}

	private static void ensureInitialized() {
		if (initAttempted) {
			return;
		}
		initAttempted = true;
		// Checking the loaded mod list first avoids loading any library class when the mod is
		// absent.
		if (!net.minecraftforge.fml.ModList.get().isLoaded("playeranimator")) {
			return;
		}
		try {
			Class<?> access = Class.forName("dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess");
			animationStackClass = Class.forName("dev.kosmx.playerAnim.api.layered.AnimationStack");
			modifierLayerClass = Class.forName("dev.kosmx.playerAnim.api.layered.ModifierLayer");
			Class<?> iAnimation = Class.forName("dev.kosmx.playerAnim.api.layered.IAnimation");
			keyframeAnimationClass = Class.forName("dev.kosmx.playerAnim.core.data.KeyframeAnimation");
			keyframeAnimationPlayerClass = Class.forName("dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer");
			animationBuilderClass = Class.forName("dev.kosmx.playerAnim.core.data.KeyframeAnimation$AnimationBuilder");
			animationFormatClass = Class.forName("dev.kosmx.playerAnim.core.data.AnimationFormat");
			easeClass = Class.forName("dev.kosmx.playerAnim.core.util.Ease");
			firstPersonModeClass = Class.forName("dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode");

			getPlayerAnimLayer = access.getMethod("getPlayerAnimLayer", AbstractClientPlayer.class);
			addAnimLayer = animationStackClass.getMethod("addAnimLayer", int.class, iAnimation);
			setAnimation = modifierLayerClass.getMethod("setAnimation", iAnimation);
			modifierLayerCtor = modifierLayerClass.getConstructor();
			animationBuilderCtor = animationBuilderClass.getConstructor(animationFormatClass);
			keyframePlayerCtor = keyframeAnimationPlayerClass.getConstructor(keyframeAnimationClass);
			fullyEnableParts = animationBuilderClass.getMethod("fullyEnableParts");
			buildAnimation = animationBuilderClass.getMethod("build");
			setFirstPersonMode = keyframeAnimationPlayerClass.getMethod("setFirstPersonMode", firstPersonModeClass);

			// Enum constants are resolved by name, so a missing constant throws and disables the
			// bridge.
			animationFormat = Enum.valueOf((Class<? extends Enum>) animationFormatClass, "UNKNOWN");
			ease = Enum.valueOf((Class<? extends Enum>) easeClass, "INOUTSINE");
			firstPersonNone = Enum.valueOf((Class<? extends Enum>) firstPersonModeClass, "NONE");
			bendyAvailable = net.minecraftforge.fml.ModList.get().isLoaded("bendylib");
			available = true;
		} catch (Throwable ignored) {
			available = false;
		}
	}
}
