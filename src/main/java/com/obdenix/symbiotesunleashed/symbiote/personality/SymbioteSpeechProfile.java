/*
 * Chooses speech-tuning values for a symbiote variant: six named variants get hand-set profiles,
 * every other variant gets one per mob phenotype, and a null variant gets the standard profile. In
 * each profile idleMinTicks is below idleMaxTicks, and the silence chance and three trait scores
 * lie between 0 and 1.
 */
package com.obdenix.symbiotesunleashed.symbiote.personality;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;

public record SymbioteSpeechProfile(
		double ambientSilenceChance,
		int minGapTicks,
		int idleMinTicks,
		int idleMaxTicks,
		int maxWords,
		boolean fragmentHeavy,
		double curiosity,
		double aggression,
		double protectiveness,
		String sensoryBias
) {
	/**
	 * The identity checks run first, so a named variant keeps its own profile whatever its
	 * phenotype; ROSE, for example, gets a 0.24 silence chance and a 46-tick gap.
	 */
	public static SymbioteSpeechProfile forVariant(SymbioteVariant variant) {
		if (variant == null) return standard();
		if (variant == SymbioteVariant.VHARAXIS) return new SymbioteSpeechProfile(0.72, 70, 620, 1600, 8, true, 0.92, 0.88, 0.48, "heartbeat");
		if (variant == SymbioteVariant.PRAETYR) return new SymbioteSpeechProfile(0.58, 80, 760, 1800, 14, false, 0.95, 0.18, 0.78, "vibration");
		if (variant == SymbioteVariant.MIRRA) return new SymbioteSpeechProfile(0.20, 42, 360, 920, 11, true, 0.44, 0.98, 0.60, "blood");
		if (variant == SymbioteVariant.LUXUMBRA) return new SymbioteSpeechProfile(0.42, 60, 500, 1250, 15, false, 0.84, 0.38, 0.70, "light");
		if (variant == SymbioteVariant.ALL_BLACK) return new SymbioteSpeechProfile(0.30, 55, 460, 1100, 16, false, 0.70, 0.88, 0.88, "presence");
		if (variant == SymbioteVariant.ROSE) return new SymbioteSpeechProfile(0.24, 46, 360, 900, 15, false, 0.90, 0.28, 0.88, "sound");
		// This switch expression has no default, so the compiler requires a case for every
		// phenotype constant; a null phenotype would throw NullPointerException.
		return switch (variant.mobPhenotype()) {
			case PREDATOR -> new SymbioteSpeechProfile(0.46, 58, 480, 1260, 11, true, 0.64, 0.86, 0.55, "movement");
			case GUARDIAN -> new SymbioteSpeechProfile(0.36, 55, 440, 1120, 15, false, 0.62, 0.38, 0.92, "danger");
			case ROYAL -> new SymbioteSpeechProfile(0.27, 48, 400, 1040, 16, false, 0.68, 0.76, 0.72, "presence");
			case ANOMALIES -> new SymbioteSpeechProfile(0.34, 52, 420, 1160, 14, false, 0.88, 0.62, 0.64, "energy");
			case NEGATIVE -> new SymbioteSpeechProfile(0.38, 62, 520, 1300, 13, false, 0.58, 0.54, 0.45, "host");
		};
	}

	private static SymbioteSpeechProfile standard() {
		return new SymbioteSpeechProfile(0.40, 60, 480, 1200, 14, false, 0.60, 0.50, 0.60, "world");
	}
}
