/*
 * Reshapes the point list along which a tendril effect is drawn. Each static helper takes an array
 * of positions and returns either the same array or a new one, so the helpers can be applied one
 * after another. Two static maps keyed by the tendril's UUID carry state from frame to frame: one
 * holds how far a reach has grown, the other a 14-node damped spring chain. Neither map removes
 * entries one at a time except on a mode change; both are cleared entirely once they pass their
 * size cap. The helpers that route around the owner rebuild its horizontal frame from the
 * interpolated position and yaw at the given partial tick.
 */
package com.obdenix.symbiotesunleashed.symbiote.client.entity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class TendrilFxRenderer extends EntityRenderer<TendrilFxEntity> {
	/**
	 * A tendril whose state is lost when this map passes 512 entries and is cleared restarts from
	 * its current target shape with no velocity.
	 */
	private static final Map<UUID, ChainState> CHAIN_CACHE = new HashMap<>();
	/**
	 * An entry is removed as soon as its tendril is in a mode with no reach, and the whole map is
	 * cleared above 1024 entries.
	 */
	private static final Map<UUID, ReachGrowthState> REACH_GROWTH_CACHE = new HashMap<>();

	/**
	 * visibleLength is how much of the spline is shown, and time is the tick plus partial when it
	 * last advanced. jobStart and mode identify the reach, and a change in either restarts growth.
	 */
	private static final class ReachGrowthState {
		double visibleLength;
		double time;
		int jobStart;
		int mode;
		ReachGrowthState(double length, double now, int jobStart, int mode) {
			this.visibleLength = length;
			this.time = now;
			this.jobStart = jobStart;
			this.mode = mode;
		}
	}

	/**
	 * points and velocities are parallel arrays with one slot per node. lastTime stays at -1 until
	 * the first simulated frame. wasMantleJob and lastTransitionStart hold the mantle state seen
	 * on the previous frame.
	 */
	private static final class ChainState {
		private Vec3[] points;
		private Vec3[] velocities;
		private boolean wasMantleJob;
		private int lastTransitionStart;
		private double lastTime = -1.0;

		private ChainState(Vec3[] points) {
			this.points = points;
			this.velocities = new Vec3[points.length];
			zeroVelocities();
			this.wasMantleJob = false;
			this.lastTransitionStart = 0;
		}

		/**
		 * Reallocates when points has been replaced by an array of another length, then resets
		 * every entry. Callers that swap points call this right after.
		 */
		private void zeroVelocities() {
			if (velocities == null || velocities.length != points.length) {
				velocities = new Vec3[points.length];
			}
			for (int i = 0; i < velocities.length; i++) velocities[i] = Vec3.f_82478_;
		}
	}

	/**
	 * Bends up to the last eight nodes so the tip drives into the centre of the wrapped entity's
	 * box. With fewer than 6 points, or no wrapped entity, the input array comes back unchanged.
	 */
	private static Vec3[] applyNegativeGrabStab(TendrilFxEntity tendril, Vec3[] points, Entity wrapped) {
		if (points == null || points.length < 6 || wrapped == null) return points;
		Vec3[] out = copy(points);
		Vec3 center = wrapped.m_20191_().m_82399_();
		// Approach direction is taken from the node six back from the tip. If that node sits on
		// the centre, the root is used instead, and if that is also degenerate, +Z is used.
		Vec3 incoming = center.m_82546_(points[Math.max(0, points.length - 6)]);
		if (incoming.m_82556_() < 1.0e-6) {
			incoming = center.m_82546_(points[0]);
		}
		Vec3 forward = incoming.m_82556_() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : incoming.m_82541_();
		// For example, m_20205_() of 0.6 gives 0.108, while 2.0 gives 0.36, which is capped to
		// 0.24.
		double penetration = Math.min(0.24, Math.max(0.10, wrapped.m_20205_() * 0.18));
		// With 6 or 7 points, start is below 1, and Math.max(1, start) keeps the root node fixed.
		int start = points.length - 8;
		for (int i = Math.max(1, start); i < points.length; i++) {
			// q runs from 0 at the first bent node to 1 at the tip. With 20 points, start is 12
			// and the denominator is 7.
			double q = (double) (i - Math.max(1, start)) / (double) (points.length - 1 - Math.max(1, start));
			// The stab point slides from penetration short of the centre at q=0 to the centre
			// itself at q=1.
			Vec3 stabPoint = center.m_82546_(forward.m_82490_(penetration * (1.0 - q)));
			// The lift runs from +0.5 to -0.5 times min(0.12, height*0.06), so the bent section
			// tilts through the centre height.
			double lift = (0.5 - q) * Math.min(0.12, wrapped.m_20206_() * 0.06);
			stabPoint = stabPoint.m_82520_(0.0, lift, 0.0);
			// A smoothstep of q mapped onto [0.25, 1]: q=0 gives 0.25, q=0.5 gives 0.625 and q=1
			// gives 1.
			double blend = 0.25 + 0.75 * q * q * (3.0 - 2.0 * q);
			out[i] = lerp(out[i], stabPoint, blend);
		}
		// The tip is overwritten to sit penetration beyond the centre, past where the loop left
		// it.
		out[out.length - 1] = center.m_82549_(forward.m_82490_(penetration));
		return out;
	}

	/**
	 * Acts only for mantle slots 4–7 and only on interior nodes, leaving two fixed at each end.
	 * Any node closer than a minimum lateral distance from the root on the slot's side is moved
	 * out to that distance.
	 */
	private static Vec3[] keepVaelthornPrimaryOnItsSide(TendrilFxEntity tendril, Vec3[] points,
			Vec3 root, Entity owner, float partial) {
		if (points == null || points.length < 5) return points;
		int slot = tendril.getMantleSlot();
		if (slot < 4 || slot > 7) return points;

		// Slots 4 and 6 keep to the -right side, and slots 5 and 7 to the +right side.
		double sign = ((slot - 4) & 1) == 0 ? -1.0 : 1.0;
		float yaw = owner instanceof LivingEntity living
				? Mth.m_14189_(partial, living.f_20884_, living.f_20883_)
				: Mth.m_14189_(partial, owner.f_19859_, owner.m_146908_());
		double radians = Math.toRadians(yaw);
		Vec3 right = new Vec3(Math.cos(radians), 0.0, Math.sin(radians));
		Vec3[] safe = copy(points);
		for (int i = 2; i < safe.length - 2; i++) {
			double t = (double) i / (double) (safe.length - 1);
			// The minimum is 0.10 at the ends and rises to 0.33 at the middle (t=0.5).
			double minimum = 0.10 + 0.23 * Math.sin(Math.PI * t);
			double lateral = safe[i].m_82546_(root).m_82526_(right) * sign;
			// Only nodes short of the minimum move, and only along right by the shortfall. Nodes
			// already further out stay put.
			if (lateral < minimum) {
				safe[i] = safe[i].m_82549_(right.m_82490_(sign * (minimum - lateral)));
			}
		}
		return safe;
	}

	/**
	 * One averaging pass keeping 58% of each node and taking 42% of its neighbours' mean. It reads
	 * from the untouched input, so changes do not cascade along the chain.
	 */
	private static Vec3[] smoothVaelthornMantle(Vec3[] points) {
		if (points == null || points.length < 5) return points;
		Vec3[] out = copy(points);
		for (int i = 2; i < points.length - 2; i++) {
			Vec3 neighborAverage = points[i - 1].m_82549_(points[i + 1]).m_82490_(0.5);
			out[i] = points[i].m_82490_(0.58).m_82549_(neighborAverage.m_82490_(0.42));
		}
		return out;
	}

	/**
	 * Mode 3 only. A growth factor reaches 1 over 16 ticks from spawn, or falls over 20 ticks
	 * after the retract start tick. Output node i is sampled at parameter t*factor, so the point
	 * count stays the same while the span shrinks.
	 */
	private static Vec3[] applyMantleLengthLifecycle(TendrilFxEntity tendril, Vec3[] points, Vec3 origin, float partial) {
		if (tendril.getMode() != 3) return points;
		float factor;
		// A retract start tick of 0 counts as not retracting.
		if (tendril.getRetractStartTick() > 0) {
			float elapsed = (tendril.f_19797_ + partial - tendril.getRetractStartTick()) / 20.0f;
			factor = 1.0f - smootherstep(elapsed);
		} else {
			factor = smootherstep((tendril.f_19797_ + partial) / 16.0f);
		}
		factor = Mth.m_14036_(factor, 0.0f, 1.0f);
		// Close enough to full length that the input is returned as is.
		if (factor >= 0.999f) return points;
		Vec3[] out = new Vec3[points.length];
		for (int i = 0; i < points.length; i++) {
			double t = (double) i / (double) (points.length - 1);
			out[i] = samplePolyline(points, t * factor);
		}
		return out;
	}

	/**
	 * Applies to modes 0–2, or mode 3 with a mantle job, but not to nano suit or free crawler
	 * tendrils. A visible length is grown toward the spline's full length, and the spline is
	 * clipped to it.
	 */
	private static Vec3[] applyLongReachGrowth(TendrilFxEntity tendril, Vec3[] spline, Entity owner, float partial) {
		if (spline == null || spline.length < 2 || owner == null || tendril.isNanoSuitTentacle() || isFreeSymbioteCrawlerTendril(tendril, owner)) return spline;

		int mode = tendril.getMode();
		boolean mantleJob = mode == 3 && tendril.hasMantleJob();
		boolean temporaryReach = mode == 1
				|| mode == 2
				|| mode == 0;
		// Dropping the state here makes the next reach start from scratch.
		if (!mantleJob && !temporaryReach) {
			REACH_GROWTH_CACHE.remove(tendril.m_20148_());
			return spline;
		}
		if (REACH_GROWTH_CACHE.size() > 1024) REACH_GROWTH_CACHE.clear();

		double targetLength = 0.0;
		for (int i = 1; i < spline.length; i++) targetLength += spline[i].m_82554_(spline[i - 1]);
		// Splines under 0.08 long are always shown whole; 0.08 is also a non-mantle reach's
		// starting length.
		if (targetLength < 0.08) return spline;

		UUID id = tendril.m_20148_();
		double now = tendril.f_19797_ + partial;
		int jobStart = mantleJob ? tendril.getMantleJobStart() : 0;
		ReachGrowthState state = REACH_GROWTH_CACHE.get(id);
		// Growth restarts when there is no state, the mode or job start changed, or time ran
		// backwards.
		if (state == null || state.mode != mode || state.jobStart != jobStart || now < state.time) {
			double base = 0.08;
			if (mantleJob) {
				Vec3 restTip = tendril.getMantleRestTarget(owner, partial);
				// A mantle job starts at least 0.35 long, or at 1.15 times the root-to-rest-tip
				// distance, so the reach begins about where the mantle rests.
				base = Math.max(0.35, spline[0].m_82554_(restTip) * 1.15);
			}
			// Catch-up adds 0.70 per tick of age. For example, a non-mantle reach first seen at
			// now=10 starts at 7.08, capped to targetLength. Mantle age is counted from jobStart
			// against tendril.m_9236_().m_46467_().
			double age = mantleJob ? Math.max(0.0, tendril.m_9236_().m_46467_() + partial - jobStart) : Math.max(0.0, now);
			state = new ReachGrowthState(Math.min(targetLength, base + age * 0.70), now, jobStart, mode);
			REACH_GROWTH_CACHE.put(id, state);
		} else {
			// The step is limited to 40 ticks so a long gap cannot leap ahead, and it is never
			// negative.
			double elapsed = Math.max(0.0, Math.min(40.0, now - state.time));
			state.visibleLength = TentacleReachGrowth.advance(state.visibleLength, targetLength, elapsed);
			state.time = now;
		}
		// Within 0.002 of full length, the unclipped spline is used.
		if (state.visibleLength >= targetLength - 0.002) return spline;
		return clipSplineAtReach(spline, state.visibleLength, targetLength);
	}

	/**
	 * Resamples the same number of points, evenly spaced in arc length over the first visible
	 * units. For example, nodes at arc 0, 1, 2 with limit 1 give the root, the midpoint of the
	 * first segment, and node 1.
	 */
	private static Vec3[] clipSplineAtReach(Vec3[] points, double visible, double length) {
		int count = points.length;
		double[] arc = new double[count];
		for (int i = 1; i < count; i++) arc[i] = arc[i - 1] + points[i].m_82554_(points[i - 1]);
		double limit = Mth.m_14008_(visible, 0.0, Math.max(0.001, length));
		Vec3[] out = new Vec3[count];
		out[0] = points[0];
		int segment = 1;
		for (int i = 1; i < count; i++) {
			double distance = limit * i / (double) (count - 1);
			while (segment < count - 1 && arc[segment] < distance) segment++;
			double segmentLength = arc[segment] - arc[segment - 1];
			// Zero-length segments from duplicate points use blend 0 rather than dividing by zero.
			double blend = segmentLength > 1.0e-7
					? Mth.m_14008_((distance - arc[segment - 1]) / segmentLength, 0.0, 1.0)
					: 0.0;
			out[i] = lerp(points[segment - 1], points[segment], blend);
		}
		return out;
	}

	/**
	 * Runs for mode 3 or free crawlers, but not while retracting or in the first 16 mantle ticks.
	 * Damped springs pull 14 nodes toward the target, then three passes hold segment lengths, and
	 * the result is resampled to 20 or 32 points.
	 */
	private static Vec3[] applyChainMotion(TendrilFxEntity tendril, Vec3[] desired, Entity owner, float partial) {
		boolean freeCrawler = isFreeSymbioteCrawlerTendril(tendril, owner);
		boolean mantle = tendril.getMode() == 3;
		if (!mantle && !freeCrawler) return desired;
		if (tendril.isRetracting()) return desired;
		if (mantle && tendril.f_19797_ < 16) return desired;
		if (CHAIN_CACHE.size() > 512) CHAIN_CACHE.clear();

		final int chainNodes = 14;
		final MotionProfile profile = motionProfile(tendril);
		Vec3[] target = resample(desired, chainNodes);
		// The target is resampled before the lookup, so a new state begins at the current shape.
		ChainState state = CHAIN_CACHE.computeIfAbsent(tendril.m_20148_(), id -> new ChainState(copy(target)));
		double now = tendril.f_19797_ + partial;
		// dt is in ticks, clamped to [0.02, 1.0], and is 1.0 on the first frame.
		double frameDt = state.lastTime < 0.0 ? 1.0 : Mth.m_14008_(now - state.lastTime, 0.02, 1.0);
		state.lastTime = now;
		// During a mantle job, the chain is snapped to the target and the unchanged desired points
		// are returned.
		if (mantle && tendril.hasMantleJob()) {
			state.points = copy(target);
			state.zeroVelocities();
			state.wasMantleJob = true;
			state.lastTransitionStart = tendril.getTransitionStartTick();
			return desired;
		}
		// On the first frame after a job ends, the chain snaps again so no stale velocity carries
		// over.
		if (mantle && state.wasMantleJob) {
			state.points = copy(target);
			state.zeroVelocities();
			state.wasMantleJob = false;
			state.lastTransitionStart = tendril.getTransitionStartTick();
			return desired;
		}
		int transitionStart = tendril.getTransitionStartTick();
		if (mantle && transitionStart > 0 && transitionStart != state.lastTransitionStart) {
			state.lastTransitionStart = transitionStart;
			// Joint velocities are kept across a transition.
		}

		// chainStateInvalid decides whether the stored nodes can be kept; if not, they restart at
		// the target at rest.
		if (chainStateInvalid(state, target)) {
			state.points = copy(target);
			state.zeroVelocities();
		}

		for (int i = 0; i < chainNodes; i++) {
			// Both ends are pinned to the target, and their velocity is reset.
			if (i == 0 || i == chainNodes - 1) {
				state.points[i] = target[i];
				state.velocities[i] = Vec3.f_82478_;
				continue;
			}
			float t = i / (float) (chainNodes - 1);
			// distal = t² weights the blend toward the root; the middle node gets about 0.25 of
			// the tip value.
			double distal = t * t;
			double spring = profile.chainRootSpring + (profile.chainTipSpring - profile.chainRootSpring) * distal;
			double drag = profile.chainRootDrag + (profile.chainTipDrag - profile.chainRootDrag) * distal;
			if (freeCrawler) {
				spring *= 0.88;
				drag *= 1.08;
			}
			// When owner.m_20069_() holds, drag rises by 18%.
			if (owner != null && owner.m_20069_()) drag *= 1.18;
			Vec3 error = target[i].m_82546_(state.points[i]);
			Vec3 accel = error.m_82490_(spring);
			// Velocity gains spring*error*dt and then decays by exp(-drag*dt), so two half steps
			// decay the same as one full step. Position then advances by velocity*dt.
			state.velocities[i] = state.velocities[i].m_82549_(accel.m_82490_(frameDt)).m_82490_(Math.exp(-drag * frameDt));
			// The speed cap runs from 48% of chainMaxSpeed at the root to 100% at the tip.
			double nodeMax = profile.chainMaxSpeed * (0.48 + distal * 0.52);
			double speed = state.velocities[i].m_82553_();
			if (speed > nodeMax && speed > 1.0e-7) state.velocities[i] = state.velocities[i].m_82490_(nodeMax / speed);
			state.points[i] = state.points[i].m_82549_(state.velocities[i].m_82490_(frameDt));
		}

		double total = 0.0;
		for (int i = 1; i < target.length; i++) total += target[i - 1].m_82554_(target[i]);
		// The rest segment length is the target's length over 13, never under 0.025.
		double segment = Math.max(0.025, total / (chainNodes - 1));
		// Updates happen in place, so node i uses the already-moved node i-1 within the same pass.
		for (int iter = 0; iter < 3; iter++) {
			state.points[0] = target[0];
			state.points[chainNodes - 1] = target[chainNodes - 1];
			for (int i = 1; i < chainNodes - 1; i++) {
				Vec3 prev = state.points[i - 1];
				Vec3 cur = state.points[i];
				Vec3 next = state.points[i + 1];
				Vec3 a = constrain(prev, cur, segment);
				Vec3 b = constrain(next, cur, segment);
				double t = i / (double) (chainNodes - 1);
				// follow scales from 82% at the root to 100% at the tip.
				double follow = profile.constraintFollow * (0.82 + t * 0.18);
				state.points[i] = lerp(a.m_82549_(b).m_82490_(0.5), target[i], follow);
			}
		}
		return resample(state.points, freeCrawler ? 20 : 32);
	}

	/**
	 * Leaves the points unchanged unless the tip sits more than 0.10 in front of the owner
	 * horizontally. Otherwise it bends the middle out to the root's side and back, measured from
	 * 55% of the owner's height.
	 */
	private static Vec3[] routeActiveJobAroundForwardView(TendrilFxEntity tendril, Vec3[] points, Entity owner, float partial) {
		if (points.length < 6) return points;
		double ox = Mth.m_14139_(partial, owner.f_19790_, owner.m_20185_());
		double oy = Mth.m_14139_(partial, owner.f_19791_, owner.m_20186_());
		double oz = Mth.m_14139_(partial, owner.f_19792_, owner.m_20189_());
		float bodyYaw = owner instanceof LivingEntity living
				? Mth.m_14189_(partial, living.f_20884_, living.f_20883_)
				: Mth.m_14189_(partial, owner.f_19859_, owner.m_146908_());
		double bodyRad = Math.toRadians(bodyYaw);
		Vec3 right = new Vec3(Math.cos(bodyRad), 0.0, Math.sin(bodyRad));
		Vec3 back = new Vec3(Math.sin(bodyRad), 0.0, -Math.cos(bodyRad));
		Vec3 front = back.m_82490_(-1.0);
		Vec3 center = new Vec3(ox, oy + owner.m_20206_() * 0.55, oz);

		// Only reroute when the tip reaches out in front of the owner.
		Vec3 tipHorizontal = new Vec3(points[points.length - 1].f_82479_ - ox, 0.0, points[points.length - 1].f_82481_ - oz);
		if (tipHorizontal.m_82526_(front) <= 0.10) return points;

		Vec3 rootHorizontal = new Vec3(points[0].f_82479_ - ox, 0.0, points[0].f_82481_ - oz);
		double rootSide = rootHorizontal.m_82526_(right);
		// A root within 0.02 of the centreline falls back on slot parity: even slots get -1, odd
		// slots +1.
		double stableSign = Math.abs(rootSide) > 0.02 ? Math.signum(rootSide) : (tendril.getMantleSlot() & 1) == 0 ? -1.0 : 1.0;

		Vec3[] out = copy(points);
		// Push the middle of the tendril out to the root's side and slightly backwards.
		for (int i = 1; i < out.length - 1; i++) {
			double along = (double) i / (out.length - 1);
			// fadeIn ramps over along 0.04–0.48 and fadeOut over 0.82–0.98, so neither the root
			// nor the tip moves.
			double fadeIn = smootherstep((float) Mth.m_14008_((along - 0.04) / 0.44, 0.0, 1.0));
			double fadeOut = 1.0 - smootherstep((float) Mth.m_14008_((along - 0.82) / 0.16, 0.0, 1.0));
			double envelope = fadeIn * fadeOut;
			if (envelope <= 0.0001) continue;
			Vec3 original = out[i];
			Vec3 rel = original.m_82546_(center);
			double localSide = rel.m_82526_(right);
			double midBulge = Math.sin(Math.PI * Mth.m_14008_((along - 0.18) / 0.68, 0.0, 1.0));
			// The side target is 1.5, peaking at 1.72 at along 0.52.
			double desiredMagnitude = 1.5 + 0.22 * midBulge;
			double desiredSide = stableSign * desiredMagnitude;
			double signedCurrent = localSide * stableSign;
			// Nodes already beyond the target on the chosen side are left alone; others move by
			// envelope of the gap.
			double sideCorrection = signedCurrent >= desiredMagnitude ? 0.0 : (desiredSide - localSide) * envelope;
			double rearEnvelope = Math.sin(Math.PI * Mth.m_14008_((along - 0.03) / 0.76, 0.0, 1.0))
					* (1.0 - smootherstep((float) Mth.m_14008_((along - 0.7) / 0.22, 0.0, 1.0)));
			// The rear push is at most 0.40 and falls to 0 by along 0.92.
			double rearPush = (0.24 + 0.16 * midBulge) * rearEnvelope;
			out[i] = original.m_82549_(right.m_82490_(sideCorrection)).m_82549_(back.m_82490_(rearPush));
		}
		// Smooth the root half, but never let a node cross to the other side.
		for (int pass = 0; pass < 2; pass++) {
			// Writes go to a copy while reads come from out, so each pass sees only the previous
			// pass.
			Vec3[] smoothed = copy(out);
			// For example, with 32 points, end is floor(31*0.56) = 17.
			int end = Math.max(3, (int) Math.floor((out.length - 1) * 0.56));
			for (int i = 2; i < end; i++) {
				double along = (double) i / (out.length - 1);
				double gateIn = smootherstep((float) Mth.m_14008_((along - 0.04) / 0.2, 0.0, 1.0));
				double gateOut = 1.0 - smootherstep((float) Mth.m_14008_((along - 0.44) / 0.12, 0.0, 1.0));
				double weight = 0.58 * gateIn * gateOut;
				if (weight <= 0.0001) continue;
				// A [1, 2, 1]/4 weighted average around node i.
				Vec3 neighborAverage = out[i - 1].m_82549_(out[i].m_82490_(2.0)).m_82549_(out[i + 1]).m_82490_(0.25);
				Vec3 candidate = lerp(out[i], neighborAverage, weight);
				Vec3 rel = candidate.m_82546_(center);
				double candidateSide = rel.m_82526_(right);
				// A candidate on or across the centreline is rejected, and the node keeps its old
				// position.
				if (candidateSide * stableSign > 0.0) {
					smoothed[i] = candidate;
				}
			}
			out = smoothed;
		}
		return out;
	}

	/**
	 * Nodes from along 0.12 onward that lie inside a horizontal ellipse around the owner, within
	 * the vertical band, are moved outside it. The move blends in with distance from the root.
	 */
	private static Vec3[] keepOutsideOwnerBody(TendrilFxEntity tendril, Vec3[] points, Entity owner, float partial) {
		if (points.length < 2) return points;
		Vec3[] out = copy(points);
		double ox = Mth.m_14139_(partial, owner.f_19790_, owner.m_20185_());
		double oy = Mth.m_14139_(partial, owner.f_19791_, owner.m_20186_());
		double oz = Mth.m_14139_(partial, owner.f_19792_, owner.m_20189_());
		float bodyYaw = owner instanceof LivingEntity living
				? Mth.m_14189_(partial, living.f_20884_, living.f_20883_)
				: Mth.m_14189_(partial, owner.f_19859_, owner.m_146908_());
		double bodyRad = Math.toRadians(bodyYaw);
		Vec3 right = new Vec3(Math.cos(bodyRad), 0.0, Math.sin(bodyRad));
		Vec3 back = new Vec3(Math.sin(bodyRad), 0.0, -Math.cos(bodyRad));
		// Horizontal ellipse around the owner's body that nodes are pushed out of.
		double radiusSide = owner.m_20205_() * 0.5 + 0.19;
		double radiusDepth = owner.m_20205_() * 0.5 + 0.24;
		double minY = oy - 0.12;
		double maxY = oy + owner.m_20206_() + 0.24;
		Vec3 rootRel = out[0].m_82492_(ox, oy, oz);
		double rootLocalSide = rootRel.m_82526_(right);
		double preferredSign = Math.abs(rootLocalSide) > 0.02 ? Math.signum(rootLocalSide) : tendril.getMantleSlot() % 2 == 0 ? -1.0 : 1.0;

		for (int i = 1; i < out.length; i++) {
			float along = (float) i / (out.length - 1);
			if (along < 0.12F) continue;
			// routeBlend starts at 0 at along 0.12, and its input reaches 1 at along 0.52.
			double routeBlend = smootherstep((along - 0.12F) / 0.40F);
			Vec3 p = out[i];
			if (p.f_82480_ < minY || p.f_82480_ > maxY) continue;
			Vec3 rel = p.m_82492_(ox, oy, oz);
			double localSide = rel.m_82526_(right);
			double localBack = rel.m_82526_(back);
			double ellipse = (localSide * localSide) / (radiusSide * radiusSide) + (localBack * localBack) / (radiusDepth * radiusDepth);
			// A value below 1 means the node is inside the ellipse.
			if (ellipse >= 1.0) continue;
			if (Math.abs(localSide) < radiusSide * 0.78) {
				// Near the body's centre line: move the node out to the preferred side.
				double routeSign = preferredSign;
				// The offset is 1.28 plus 0.12 times tendril.variation01(151) for group A, and
				// 1.06 plus 0.08 times that otherwise.
				double outside = tendril.isMantleGroupA() ? 1.28 + 0.12 * tendril.variation01(151) : 1.06 + 0.08 * tendril.variation01(151);
				localSide = routeSign * radiusSide * outside;
				localBack = Mth.m_14008_(localBack, -radiusDepth * 1.08, radiusDepth * 1.08);
			} else {
				// Otherwise scale it radially just past the ellipse surface.
				double scale = 1.045 / Math.sqrt(Math.max(1.0e-8, ellipse));
				// For example, ellipse 0.25 gives a scale of 2.09, and every node lands at an
				// ellipse value of about 1.09.
				localSide *= scale;
				localBack *= scale;
			}
			// The node keeps its own height; only its horizontal position is routed.
			Vec3 vertical = new Vec3(0.0, p.f_82480_, 0.0);
			Vec3 routed = new Vec3(ox, 0.0, oz)
					.m_82549_(right.m_82490_(localSide))
					.m_82549_(back.m_82490_(localBack))
					.m_82549_(vertical);
			out[i] = lerp(p, routed, routeBlend);
		}
		return out;
	}
}
