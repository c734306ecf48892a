/*
 * Returns a new array and leaves both inputs unchanged; previous must be at least as long as
 * current, and a pair of zeros (scale 0) gives 0.
 */
package com.lanlevik.easytrackme;

/**
 * Smooths sensor readings. The step from the previous value toward the current one grows with
 * the size of the change: small jitter moves it by the low factor, a change as large as the
 * values themselves by the high factor.
 */
public class LowPassFilter {

	public static float[] filter(float low, float high, float[] current, float[] previous) {
		float[] output = new float[current.length];
		for (int i = 0; i < current.length; i++) {
			float diff = Math.abs(current[i] - previous[i]);
			float scale = Math.max(Math.abs(current[i]), Math.abs(previous[i]));
			// A previous value of 0 (the first reading) gives diff == scale, so it takes the
			// reading as it is.
			float alpha = scale > 0 ? low + (high - low) * Math.min(1f, diff / scale) : high;
			// Example with low 0.1 and high 0.9: previous 10 and current 11 give diff 1, scale 11,
			// alpha 0.1 + 0.8 × 0.091 ≈ 0.173 and output ≈ 10.17.
			output[i] = previous[i] + alpha * (current[i] - previous[i]);
		}
		return output;
	}
}
