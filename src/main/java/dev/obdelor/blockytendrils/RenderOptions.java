/*
 * The tendril rendering options: blocky (segmented prisms) or smooth tendrils, and, in blocky mode,
 * adaptive distance detail. They live in a small properties file in the config folder
 * (blockytendrils-client.properties), so they survive restarts and can be edited by hand. The
 * renderers call refresh every frame, which rereads the file at most once a second and only when
 * it changed; the settings screen reloads at once and saves each change straight away.
 */
package dev.obdelor.blockytendrils;

import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLPaths;

public final class RenderOptions {
	private static final String FILE_NAME = "blockytendrils-client.properties";
	/** Adaptive detail starts thinning links beyond this camera distance, in blocks. */
	private static final double DETAIL_DISTANCE = 24.0;
	/** Links are at most this many times the base spacing apart, however far away. */
	private static final double MAX_STRETCH = 3.0;
	private static final long CHECK_NANOS = 1_000_000_000L;

	private static volatile boolean blocky;
	private static volatile boolean adaptiveDetail = true;
	private static long lastCheck;
	/** Modification time of the file when last read; -1 before any read, 0 when there is no file. */
	private static long lastModified = -1L;

	private RenderOptions() {}

	public static boolean blocky() {
		return blocky;
	}

	public static boolean adaptiveDetail() {
		return adaptiveDetail;
	}

	/**
	 * Distance between tendril links. Full detail uses SegmentSurface.SPACING everywhere; with
	 * adaptive detail in blocky mode, a tendril 36 blocks from the camera gets 1.5 times the
	 * spacing and one 72 or more blocks away 3 times.
	 */
	public static double spacing(TendrilFxEntity entity) {
		double base = SegmentSurface.SPACING;
		if (!blocky || !adaptiveDetail || entity == null) return base;
		Minecraft mc = Minecraft.m_91087_();
		if (mc == null || mc.f_91063_ == null) return base;
		Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
		double distance = Math.sqrt(camera.m_82557_(entity.m_20182_()));
		if (distance <= DETAIL_DISTANCE) return base;
		return base * Math.min(MAX_STRETCH, 1.0 + (distance - DETAIL_DISTANCE) / DETAIL_DISTANCE);
	}

	/** Cheap enough for every frame: looks at the file at most once a second. */
	public static synchronized void refresh() {
		long now = System.nanoTime();
		if (lastModified >= 0L && now - lastCheck < CHECK_NANOS) return;
		lastCheck = now;
		try {
			Path file = file();
			long modified = Files.isRegularFile(file) ? Files.getLastModifiedTime(file).toMillis() : 0L;
			if (modified != lastModified) read(file, modified);
		} catch (IOException | SecurityException error) {
			// The options in memory stay as they were.
			lastModified = 0L;
		}
	}

	public static synchronized void reloadNow() {
		lastModified = -1L;
		refresh();
	}

	public static void saveBlocky(boolean value) throws IOException {
		save(value, adaptiveDetail);
	}

	public static void saveAdaptiveDetail(boolean value) throws IOException {
		save(blocky, value);
	}

	private static synchronized void save(boolean blockyValue, boolean adaptiveValue) throws IOException {
		Path file = file();
		Properties values = new Properties();
		values.setProperty("blocky", Boolean.toString(blockyValue));
		values.setProperty("adaptiveDetail", Boolean.toString(adaptiveValue));
		Files.createDirectories(file.getParent());
		try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
			values.store(writer, "Tendril rendering: blocky (true) or smooth (false); adaptiveDetail thins far tendrils");
		}
		// Applied only once written, so a failed save leaves the screen showing what is stored.
		blocky = blockyValue;
		adaptiveDetail = adaptiveValue;
		lastModified = Files.getLastModifiedTime(file).toMillis();
		lastCheck = System.nanoTime();
	}

	private static void read(Path file, long modified) throws IOException {
		boolean blockyValue = false;
		boolean adaptiveValue = true;
		if (modified != 0L) {
			Properties values = new Properties();
			try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				values.load(reader);
			}
			blockyValue = Boolean.parseBoolean(values.getProperty("blocky", "false").trim());
			adaptiveValue = !"false".equalsIgnoreCase(values.getProperty("adaptiveDetail", "true").trim());
		}
		blocky = blockyValue;
		adaptiveDetail = adaptiveValue;
		lastModified = modified;
	}

	private static Path file() {
		return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
	}
}
