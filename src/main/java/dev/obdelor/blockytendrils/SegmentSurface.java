/*
 * Captures the quads that the tendril renderer emits for a ribbon tube, recording their corners
 * per ring and side instead of drawing them, then redraws the tube as evenly spaced closed prism
 * links. Calls go in order: begin for each tendril, capture for each quad, then finish, which
 * draws and clears. Outside begin/finish, capture draws quads flat. ACTIVE marks the tendril being
 * captured on the current thread, and WORK holds one reusable instance per thread whose scratch
 * arrays avoid per-frame allocation. The draw step measures arc length, takes spacing from
 * RenderOptions and a radius profile from SizeMemory, and emits each link through
 * BlockyShape.Emitter, with VirelleThorns added for one variant.
 */
package dev.obdelor.blockytendrils;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;

import java.util.Arrays;

import net.minecraft.world.phys.Vec3;

/** Rebuilds captured tendril ribbon quads as closed prism segments. */
public final class SegmentSurface {
	/**
	 * Non-null only between begin and finish on this thread; capture and active test it.
	 */
	private static final ThreadLocal<SegmentSurface> ACTIVE = new ThreadLocal<>();
	/**
	 * begin always hands out this same per-thread instance, which is why it clears any previous
	 * active state before reuse.
	 */
	private static final ThreadLocal<SegmentSurface> WORK = ThreadLocal.withInitial(SegmentSurface::new);
	/**
	 * Used only by linkCount; draw takes its spacing from RenderOptions instead.
	 */
	static final double SPACING = 0.32;
	/**
	 * Caps links per tendril. For example, a total of 30 with requested spacing 0.32 gives
	 * ceil(93.75)=94, which is capped to 72, and the spacing is stretched to 30/72≈0.417 so the
	 * links still span the whole path.
	 */
	static final int MAX_LINKS = 72;

	private Vec3[] path;
	private TendrilFxEntity entity;
	private double tick;
	/**
	 * rings[i][j] is the corner on ring i at side j. Rows grow with path length, and the 32
	 * columns cover the largest side count capture accepts.
	 */
	private Vec3[][] rings;
	/**
	 * Colour of the quad between ring i and ring i+1 on side j, one row fewer than rings.
	 */
	private int[][][] colors;
	private int sides;
	private VertexConsumer out;
	private PoseStack.Pose pose;
	private int light;
	private int overlay;
	private float alpha;
	private boolean captured;
	/**
	 * Reused arc-length buffer, reallocated only when the path length changes.
	 */
	private double[] distances = new double[0];
	/**
	 * Indexed by side count (4 to 32) and created lazily, so each side count keeps its own offset
	 * array.
	 */
	private final Vec3[][] offsetPool = new Vec3[33][];
	private final Vec3[] starts = new Vec3[32];
	private final Vec3[] ends = new Vec3[32];
	private final boolean[] corners = new boolean[32];
	private final int[][] bright = new int[32][3];
	private final int[][] dim = new int[32][3];
	private final int[][] edges = new int[32][3];
	/**
	 * Four bilinear corners of x, y and z each, filled by patch before every emitter call.
	 */
	private final double[] patchPoints = new double[12];
	private final double[] profile = new double[32];
	private final BlockyShape.Emitter emitter = new BlockyShape.Emitter();

	private SegmentSurface() {
	}

	/**
	 * Drops every captured vector, consumer and pose so nothing outlives the frame, and resets
	 * captured so the next capture re-reads the side count. colors has fewer rows than rings,
	 * hence the bound check.
	 */
	private void clear() {
		if (rings != null) {
			for (int i = 0; i < rings.length; i++) {
				Arrays.fill(rings[i], null);
				if (i < colors.length) {
					Arrays.fill(colors[i], null);
				}
			}
		}
		for (Vec3[] a : offsetPool) {
			if (a != null) {
				Arrays.fill(a, null);
			}
		}
		Arrays.fill(starts, null);
		Arrays.fill(ends, null);
		path = null;
		entity = null;
		out = null;
		pose = null;
		captured = false;
		emitter.clear();
	}

	public static void begin(TendrilFxEntity entity, Vec3[] path, float partial) {
		// A surface left active by an earlier begin without finish is cleared without being drawn.
		SegmentSurface previous = ACTIVE.get();
		ACTIVE.remove();
		if (previous != null) {
			previous.clear();
		}
		// With no path, or one with fewer than 2 points, nothing is active, so later captures fall
		// back to flat quads.
		if (path == null || path.length < 2) {
			return;
		}
		SegmentSurface s = WORK.get();
		s.entity = entity;
		s.path = path;
		s.tick = entity == null ? 0.0 : entity.f_19797_ + partial;
		ACTIVE.set(s);
	}

	public static void capture(VertexConsumer out, PoseStack.Pose pose,
			Vec3 a, Vec3 b, Vec3 c, Vec3 d, float u0, float u1, float v0, float v1,
			Vec3 na, Vec3 nb, Vec3 nc, Vec3 nd,
			int[] rgb, float alpha, int light, int overlay) {
		// Without an active surface the quad is drawn unchanged.
		SegmentSurface s = ACTIVE.get();
		if (s == null) {
			BlockyShape.flatQuad(out, pose, a, b, c, d, u0, u1, v0, v1, na, nb, nc, nd,
					rgb, alpha, light, overlay);
			return;
		}
		if (!s.captured) {
			// The side count comes from the quad's U width: a span of 0.125 gives 8 sides.
			// Anything outside 4 to 32 would overflow the 32-wide ring rows, so it throws.
			s.sides = Math.round(1.0F / (u1 - u0));
			if (s.sides < 4 || s.sides > 32) {
				throw new IllegalStateException("Unexpected tendril side count");
			}
			// Arrays are reallocated only when the path is longer than before; shorter paths reuse
			// the existing rows.
			if (s.rings == null || s.rings.length < s.path.length) {
				s.rings = new Vec3[s.path.length][32];
				s.colors = new int[s.path.length - 1][32][];
			}
			if (s.distances.length != s.path.length) {
				s.distances = new double[s.path.length];
			}
			s.captured = true;
			s.out = out;
			s.pose = pose;
			s.alpha = alpha;
			// Consumer, pose, alpha and light are taken from the first quad only, and the light is
			// raised by brightLight.
			s.light = brightLight(light);
			s.overlay = overlay;
			s.emitter.begin(out, pose, alpha, s.light, overlay);
		}
		// Indices are recovered from texture coordinates. With a path of 5 points, v0=0.5 gives
		// ring 2. With 8 sides, u0=0.25 gives side 2 and k=3, and on the last side k wraps to 0. a
		// and b lie on ring i, d and c on ring i+1.
		int i = Math.round(v0 * (s.path.length - 1));
		int j = Math.round(u0 * s.sides);
		int k = (j + 1) % s.sides;
		s.rings[i][j] = a;
		s.rings[i][k] = b;
		s.rings[i + 1][j] = d;
		s.rings[i + 1][k] = c;
		s.colors[i][j] = rgb;
	}

	public static void finish() {
		SegmentSurface s = ACTIVE.get();
		// ACTIVE is removed before drawing, and clear runs in finally, so a failure while drawing
		// still leaves no stale capture for the next tendril.
		ACTIVE.remove();
		if (s != null) {
			try {
				if (s.captured) {
					s.draw();
				}
			} finally {
				s.clear();
			}
		}
	}

	static boolean active() {
		return ACTIVE.get() != null;
	}

	private void draw() {
		double[] arc = arc(path, distances);
		// A null or non-finite path point, or a zero total length, draws nothing at all, so the
		// captured quads are dropped too.
		if (arc == null) {
			return;
		}
		double total = arc[arc.length - 1];
		if (total < 1e-7) {
			return;
		}

		double requested = RenderOptions.spacing(entity);
		// Requested spacing 0.32 over a total of 1.0 gives count 4, and spacing stays 0.32 because
		// 1.0/72 is smaller.
		int count = Math.min(MAX_LINKS, Math.max(1, (int) Math.ceil(total / requested)));
		double spacing = Math.max(requested, total / MAX_LINKS);
		double[][] smooth = SizeMemory.update(entity, tick, rings, path, arc, sides);
		boolean thorned = entity != null
				&& entity.getVisualVariantOrdinal() == SymbioteVariant.VIRELLE.ordinal();
		int startIndex = 0;
		int endIndex = 0;
		int middleIndex = 0;
		Vec3[] offsets = offsetPool[sides];
		if (offsets == null) {
			offsetPool[sides] = offsets = new Vec3[sides];
		}

		for (int n = 0; n < count; n++) {
			double d0 = spacing * n;
			// The last link is clipped to total. In the example above the links run 0–0.32,
			// 0.32–0.64, 0.64–0.96 and 0.96–1.0.
			double d1 = Math.min(total, spacing * (n + 1));
			double dm = (d0 + d1) * 0.5;
			// advance only moves forward from the previous index, which works because d0, d1 and
			// dm grow with n; this keeps the whole walk linear.
			startIndex = advance(arc, d0, startIndex);
			endIndex = advance(arc, d1, endIndex);
			Vec3 a = sampleAt(path, arc, d0, startIndex);
			Vec3 b = sampleAt(path, arc, d1, endIndex);
			Vec3 delta = sub(b, a);
			double length = length(delta);
			if (length < 1e-7) {
				continue;
			}
			Vec3 direction = scale(delta, 1.0 / length);
			Vec3 center = scale(add(a, b), 0.5);
			int i = advance(arc, dm, middleIndex);
			middleIndex = i;
			// i is the path segment holding the link midpoint and t its fraction within it; t
			// picks the ring interpolation, the colours and the texture V.
			double span = arc[i + 1] - arc[i];
			double t = span < 1e-12 ? 0.0 : (dm - arc[i]) / span;
			int[][] tint = colors[i];
			boolean valid = true;
			SizeMemory.sample(smooth, dm / total, profile, sides);
			// Smoothstep taper near the root of the tendril
			double root = Math.max(0.0, Math.min(1.0, dm / 0.45));
			root = root * root * (3.0 - 2.0 * root);
			// Width runs from 0.9·0.68=0.612 at the root up to 0.9 once dm reaches 0.45.
			double width = 0.9 * (0.68 + 0.32 * root);

			for (int j = 0; j < sides; j++) {
				// If any side of this segment was never captured, the whole link is skipped rather
				// than drawn with holes.
				if (rings[i][j] == null || rings[i + 1][j] == null
						|| tint[j] == null) {
					valid = false;
					break;
				}
				Vec3 first = rings[i][j];
				Vec3 second = rings[i + 1][j];
				Vec3 p0 = path[i];
				Vec3 p1 = path[i + 1];
				// Each corner's offset from its path point is interpolated between the two rings
				// by t, rescaled to length profile[j], then projected perpendicular to the link
				// direction and scaled by width.
				double ax = first.f_82479_ - p0.f_82479_;
				double ay = first.f_82480_ - p0.f_82480_;
				double az = first.f_82481_ - p0.f_82481_;
				double x = ax + (second.f_82479_ - p1.f_82479_ - ax) * t;
				double y = ay + (second.f_82480_ - p1.f_82480_ - ay) * t;
				double z = az + (second.f_82481_ - p1.f_82481_ - az) * t;
				double radius = Math.sqrt(x * x + y * y + z * z);
				if (radius > 1e-10) {
					double factor = profile[j] / radius;
					x *= factor;
					y *= factor;
					z *= factor;
				}
				double projection = x * direction.f_82479_ + y * direction.f_82480_ + z * direction.f_82481_;
				offsets[j] = new Vec3((x - direction.f_82479_ * projection) * width,
						(y - direction.f_82480_ * projection) * width,
						(z - direction.f_82481_ * projection) * width);
				for (int channel = 0; channel < 3; channel++) {
					// lift brightens the tint; the outlined prism uses bright faces with edge
					// colour at 0.87, and the inner prism uses dim at 0.88.
					int color = lift(tint[j][channel]);
					bright[j][channel] = color;
					dim[j][channel] = (int) (color * 0.88F);
					edges[j][channel] = (int) (color * 0.87);
				}
			}
			if (!valid) {
				continue;
			}

			for (int j = 0; j < sides; j++) {
				// A flag is set where the cross-section turns sharply, and panel draws an edge
				// strip there.
				corners[j] = corner(offsets, j);
			}
			float textureV = (float) ((i + t) / (path.length - 1));
			// An inner prism covers the full link at 0.88 width, and an outlined prism at full
			// width covers 98% of the length around the centre, so a narrower core shows in the
			// gaps between links.
			prism(a, b, offsets, .88, tint, .88F, textureV, false);
			Vec3 half = scale(direction, length * .49);
			prism(sub(center, half), add(center, half), offsets, 1, tint, 1, textureV, true);
			if (thorned) {
				VirelleThorns.draw(out, pose, n, center, direction, length, dm, total, offsets,
						tint, textureV, alpha, light, overlay);
			}
		}
	}

	private void prism(Vec3 a, Vec3 b, Vec3[] offsets, double width, int[][] tint, float shade, float v, boolean outlined) {
		// Side panels use the link axis as their fallback normal, the start cap uses its reverse,
		// and all faces share a thin V band from v to v+0.015.
		Vec3 normal = unit(sub(b, a));
		Vec3 reverse = scale(normal, -1);
		for (int j = 0; j < sides; j++) {
			Vec3 o = offsets[j];
			double x = o.f_82479_ * width;
			double y = o.f_82480_ * width;
			double z = o.f_82481_ * width;
			starts[j] = new Vec3(a.f_82479_ + x, a.f_82480_ + y, a.f_82481_ + z);
			ends[j] = new Vec3(b.f_82479_ + x, b.f_82480_ + y, b.f_82481_ + z);
		}
		for (int j = 0; j < sides; j++) {
			int k = (j + 1) % sides;
			Vec3 p = starts[j];
			Vec3 q = starts[k];
			Vec3 r = ends[k];
			Vec3 s = ends[j];
			int[] color = outlined ? bright[j] : dim[j];
			float u0 = (float) j / sides;
			float u1 = (float) (j + 1) / sides;
			if (outlined) {
				panel(p, q, r, s, u0, u1, v, v + .015F, color, edges[j], normal, corners[j],
						corners[k]);
			} else {
				emitter.quad(p, q, r, s, u0, u1, v, v + .015F, normal, color);
			}
			// Caps are fans of quads whose first and last corners both sit on the axis point, so
			// each one draws a triangle.
			emitter.quad(a, q, p, a, u0, u1, v, v + .015F, reverse, color);
			emitter.quad(b, s, r, b, u0, u1, v, v + .015F, normal, color);
		}
	}

	// Raises the packed block-light level by two, capped at 15
	static int brightLight(int value) {
		// For example, a packed value with block level 10 becomes 12, and level 14 or 15 becomes
		// 15; the other bits are kept.
		int block = value >> 4 & 15;
		return value & ~0xf0 | Math.min(15, block + 2) << 4;
	}

	static int[] brightTint(int[] color) {
		return new int[]{lift(color[0]), lift(color[1]), lift(color[2])};
	}

	/**
	 * Scales a channel by 1.1 and adds 3, clamped to 0–255: 200 becomes 223, and 240 would become
	 * 267 but is capped at 255.
	 */
	private static int lift(int c) {
		return Math.min(255, Math.max(0, (int) Math.round(c * 1.1 + 3.0)));
	}

	/**
	 * Returns true when the turn from the previous edge into the next has cosine below 0.97,
	 * roughly more than 14 degrees. Zero-length edges count as pointing along +Y.
	 */
	private boolean corner(Vec3[] o, int j) {
		Vec3 p = o[(j + sides - 1) % sides];
		Vec3 q = o[j];
		Vec3 r = o[(j + 1) % sides];
		double ax = q.f_82479_ - p.f_82479_;
		double ay = q.f_82480_ - p.f_82480_;
		double az = q.f_82481_ - p.f_82481_;
		double bx = r.f_82479_ - q.f_82479_;
		double by = r.f_82480_ - q.f_82480_;
		double bz = r.f_82481_ - q.f_82481_;
		double al = Math.sqrt(ax * ax + ay * ay + az * az);
		double bl = Math.sqrt(bx * bx + by * by + bz * bz);
		if (al < 1e-12) {
			ax = 0;
			ay = 1;
			az = 0;
		} else {
			double f = 1.0 / al;
			ax *= f;
			ay *= f;
			az *= f;
		}
		if (bl < 1e-12) {
			bx = 0;
			by = 1;
			bz = 0;
		} else {
			double f = 1.0 / bl;
			bx *= f;
			by *= f;
			bz *= f;
		}
		return ax * bx + ay * by + az * bz < .97;
	}

	/**
	 * The face is split into an interior patch and edge strips drawn in the edge colour. Strips
	 * 2.2% wide at both V ends are always drawn, and strips 3.5% wide at the U sides only where
	 * corner flags are set.
	 */
	private void panel(Vec3 p, Vec3 q, Vec3 r, Vec3 s, float u0, float u1, float v0, float v1, int[] color, int[] edge, Vec3 normal, boolean left, boolean right) {
		double lo = left ? .035 : 0;
		double hi = right ? .965 : 1;
		double ax = q.f_82479_ - p.f_82479_;
		double ay = q.f_82480_ - p.f_82480_;
		double az = q.f_82481_ - p.f_82481_;
		double bx = s.f_82479_ - p.f_82479_;
		double by = s.f_82480_ - p.f_82480_;
		double bz = s.f_82481_ - p.f_82481_;
		double nx = ay * bz - az * by;
		double ny = az * bx - ax * bz;
		double nz = ax * by - ay * bx;
		// The face normal is computed once, and only when the p-q and p-s edges span a real area.
		// Otherwise null is passed and the emitter gets the axis fallback.
		Vec3 cached = nx * nx + ny * ny + nz * nz > 1e-16
				? BlockyShape.faceNormal(p, q, r, s, normal) : null;
		patch(p, q, r, s, lo, hi, .022, .978, u0, u1, v0, v1, color, cached, normal);
		if (left) {
			patch(p, q, r, s, 0, lo, 0, 1, u0, u1, v0, v1, edge, cached, normal);
		}
		if (right) {
			patch(p, q, r, s, hi, 1, 0, 1, u0, u1, v0, v1, edge, cached, normal);
		}
		patch(p, q, r, s, lo, hi, 0, .022, u0, u1, v0, v1, edge, cached, normal);
		patch(p, q, r, s, lo, hi, .978, 1, u0, u1, v0, v1, edge, cached, normal);
	}

	private void patch(Vec3 p, Vec3 q, Vec3 r, Vec3 s, double x0, double x1, double y0,
			double y1, float u0, float u1, float v0, float v1, int[] color, Vec3 cached,
			Vec3 fallback) {
		// Maps the unit-square rectangle [x0,x1]×[y0,y1] onto the quad, and the texture
		// coordinates are taken by the same fractions.
		bilinear(p, q, r, s, x0, y0, patchPoints, 0);
		bilinear(p, q, r, s, x1, y0, patchPoints, 3);
		bilinear(p, q, r, s, x1, y1, patchPoints, 6);
		bilinear(p, q, r, s, x0, y1, patchPoints, 9);
		emitter.patch(patchPoints, (float) (u0 + (u1 - u0) * x0), (float) (u0 + (u1 - u0) * x1),
				(float) (v0 + (v1 - v0) * y0), (float) (v0 + (v1 - v0) * y1), cached,
				fallback, color);
	}

	/**
	 * x runs along p→q and s→r, y between those two lines; (0,0) gives p and (1,1) gives r.
	 */
	private static void bilinear(Vec3 p, Vec3 q, Vec3 r, Vec3 s, double x, double y,
			double[] out, int i) {
		double a = p.f_82479_ + (q.f_82479_ - p.f_82479_) * x;
		double b = s.f_82479_ + (r.f_82479_ - s.f_82479_) * x;
		out[i] = a + (b - a) * y;
		a = p.f_82480_ + (q.f_82480_ - p.f_82480_) * x;
		b = s.f_82480_ + (r.f_82480_ - s.f_82480_) * x;
		out[i + 1] = a + (b - a) * y;
		a = p.f_82481_ + (q.f_82481_ - p.f_82481_) * x;
		b = s.f_82481_ + (r.f_82481_ - s.f_82481_) * x;
		out[i + 2] = a + (b - a) * y;
	}

	static int linkCount(double distance) {
		// Distance 1.0 gives ceil(3.125)=4 links; tiny distances still give 1, and long ones cap
		// at MAX_LINKS.
		return Math.min(MAX_LINKS, Math.max(1, (int) Math.ceil(distance / SPACING)));
	}

	static double[] arc(Vec3[] p) {
		return arc(p, new double[p.length]);
	}

	/**
	 * Cumulative distance along the points. It returns null for a null or non-finite point, an
	 * empty array, or a non-finite total.
	 */
	private static double[] arc(Vec3[] p, double[] a) {
		if (a.length > 0) {
			a[0] = 0;
		}
		for (int i = 0; i < p.length; i++) {
			if (p[i] == null || !Double.isFinite(p[i].f_82479_) || !Double.isFinite(p[i].f_82480_)
					|| !Double.isFinite(p[i].f_82481_)) {
				return null;
			}
			if (i > 0) {
				double x = p[i].f_82479_ - p[i - 1].f_82479_;
				double y = p[i].f_82480_ - p[i - 1].f_82480_;
				double z = p[i].f_82481_ - p[i - 1].f_82481_;
				a[i] = a[i - 1] + Math.sqrt(x * x + y * y + z * z);
			}
		}
		return a.length == 0 || !Double.isFinite(a[a.length - 1]) ? null : a;
	}

	/**
	 * Picks the first segment with positive length whose end reaches d. Zero-length segments are
	 * skipped, and distances past the end fall to the last segment.
	 */
	static int interval(double[] a, double d) {
		for (int i = 0; i < a.length - 1; i++) {
			if (a[i + 1] > a[i] + 1e-12 && d <= a[i + 1]) {
				return i;
			}
		}
		return a.length - 2;
	}

	/**
	 * Same test as interval, but it resumes from i and never moves back, so callers must pass
	 * non-decreasing distances.
	 */
	static int advance(double[] arc, double distance, int i) {
		while (i < arc.length - 2
				&& !(arc[i + 1] > arc[i] + 1e-12 && distance <= arc[i + 1])) {
			i++;
		}
		return i;
	}

	static Vec3 sample(Vec3[] p, double[] arc, double d) {
		return sampleAt(p, arc, d, interval(arc, d));
	}

	private static Vec3 sampleAt(Vec3[] p, double[] arc, double d, int i) {
		double span = arc[i + 1] - arc[i];
		// A zero-length segment returns its start point instead of dividing by zero.
		return lerp(p[i], p[i + 1], span < 1e-12 ? 0.0 : (d - arc[i]) / span);
	}

	static Vec3 add(Vec3 a, Vec3 b) {
		return new Vec3(a.f_82479_ + b.f_82479_, a.f_82480_ + b.f_82480_, a.f_82481_ + b.f_82481_);
	}

	static Vec3 sub(Vec3 a, Vec3 b) {
		return new Vec3(a.f_82479_ - b.f_82479_, a.f_82480_ - b.f_82480_, a.f_82481_ - b.f_82481_);
	}

	static Vec3 scale(Vec3 a, double s) {
		return new Vec3(a.f_82479_ * s, a.f_82480_ * s, a.f_82481_ * s);
	}

	static Vec3 lerp(Vec3 a, Vec3 b, double t) {
		return new Vec3(a.f_82479_ + (b.f_82479_ - a.f_82479_) * t, a.f_82480_ + (b.f_82480_ - a.f_82480_) * t,
				a.f_82481_ + (b.f_82481_ - a.f_82481_) * t);
	}

	static double dot(Vec3 a, Vec3 b) {
		return a.f_82479_ * b.f_82479_ + a.f_82480_ * b.f_82480_ + a.f_82481_ * b.f_82481_;
	}

	static double length(Vec3 a) {
		return Math.sqrt(dot(a, a));
	}

	static Vec3 unit(Vec3 a) {
		double l = length(a);
		// A near-zero vector maps to +Y, matching the fallback in corner.
		return l < 1e-12 ? new Vec3(0, 1, 0) : scale(a, 1.0 / l);
	}
}
