/*
 * Xorshift generator with shifts 21, 35 and 4 that overrides Random, so its draws come from
 * nextLong.
 */
import java.util.Random;

public class FastRandom extends Random {	
	private long seed;
	
	public FastRandom() {
		setSeed(System.currentTimeMillis());
	}

	public FastRandom(long seed) {
		setSeed(seed);
	}
	
	protected int next(int numberOfBits) {
		if (numberOfBits <= 0) {
			throw new IllegalArgumentException(
					"FastRandom.nextInt() numberOfBits must be positive");
		}
		long value = nextLong();
		// Create a mask for bits wanted
		long mask = (1L << numberOfBits) - 1;
		// Returns the low numberOfBits bits of the 64-bit state.
		return (int) (value & mask);
	}
	
	public int nextInt() {
		return (int) nextLong();
	}

	public long nextLong() {
		long x = seed;
		x ^= (x << 21);
		x ^= (x >>> 35);
		x ^= (x << 4);
		return seed = x;
	}
	
	public void setSeed(long seed) {
		// xorshift never leaves a zero state: zero takes a fixed odd seed
		this.seed = seed != 0 ? seed : 0x9E3779B97F4A7C15L;
	}
	
	public int nextInt(int upperBound) {
		// The remainder lies strictly between -upperBound and upperBound, so abs gives 0 to
		// upperBound-1. A zero bound throws ArithmeticException.
		return Math.abs(nextInt() % upperBound);
	}

	public double nextDouble() {
		// 26 and 27 bits form a 53-bit integer, which is scaled into [0, 1).
		return (((long) next(26) << 27) + next(27)) / (double) (1L << 53);
	}

	public float nextFloat() {
		return next(24) / ((float) (1 << 24));
	}

}
