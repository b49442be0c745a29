package com.renranor.aardvark.math;

/**
 * A fraction of two longs. The terms are kept as given; sums and differences come back in lowest
 * terms.
 */
public class Fraction {
	private final long numerator;
	private final long denominator;

	public Fraction(long numerator, long denominator) {
		this.numerator = numerator;
		this.denominator = denominator;
	}

	public long numerator() {
		return numerator;
	}

	public long denominator() {
		return denominator;
	}

	public Fraction plus(Fraction other) {
		// 1/2 + 1/3 = (1*3 + 1*2) / (2*3) = 5/6.
		return reduced(numerator * other.denominator + other.numerator * denominator, denominator * other.denominator);
	}

	public Fraction minus(Fraction other) {
		// 1/2 - 1/6 = (6 - 2) / 12 = 4/12, returned as 1/3.
		return reduced(numerator * other.denominator - other.numerator * denominator, denominator * other.denominator);
	}

	/**
	 * Compares this value with a whole number.
	 */
	public int compareTo(long whole) {
		// Cross-multiplying flips the order when the denominator is negative, so the result is
		// multiplied by its sign. For 1/-2 against 0: compare(1, 0) is 1, times -1 gives -1.
		return Long.compare(numerator, whole * denominator) * Long.signum(denominator);
	}

	/**
	 * Equal to a Fraction or a Number of the same value.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof Fraction) {
			Fraction f = (Fraction) other;
			// Cross-multiplication, so 1/2 equals 2/4 without reducing either one.
			return numerator * f.denominator == f.numerator * denominator;
		}
		if (other instanceof Number) {
			return numerator == ((Number) other).doubleValue() * denominator;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Reduces first, so equal fractions such as 2/4 and -1/-2 both hash as 1/2.
		Fraction r = reduced(numerator, denominator);
		return Long.hashCode(r.numerator) * 31 + Long.hashCode(r.denominator);
	}

	/**
	 * The result always has a non-negative denominator. reduced(3, -6): gcd 3, made -3 because den
	 * < 0, gives -1/2.
	 */
	private static Fraction reduced(long num, long den) {
		long gcd = gcd(Math.abs(num), Math.abs(den));
		// The gcd is 0 only when both terms are 0; dividing would throw, so 0/0 comes back as is.
		if (gcd == 0) {
			return new Fraction(num, den);
		}
		if (den < 0) {
			gcd = -gcd;
		}
		return new Fraction(num / gcd, den / gcd);
	}

	private static long gcd(long a, long b) {
		// Euclid's algorithm on non-negative inputs. gcd(a, 0) is a, and gcd(0, 0) is 0.
		return b == 0 ? a : gcd(b, a % b);
	}
}
