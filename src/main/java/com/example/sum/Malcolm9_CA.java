/*
 * Splits each double into a high part and a low remainder and adds both into registers indexed by
 * biased exponent divided by three, which gives 683 slots. After Ncnt adds, refresh empties each
 * register and re-adds its value through add2, the same split without counting. Totals come from
 * plain summation or from feeding the registers into an SAcc_v1_5.
 */
package com.example.sum;

public class Malcolm9_CA {
	static int	bias = 1023;
	static int	size = 683;
	static int	Ncnt = 16777216 - size;

	double		reg[];
	int		icnt;

	// ctor
	public Malcolm9_CA() {
		reg = new double[size];
		for ( int i = 0; i < size; i++ ) {
			reg[i] = 0.0;
		}
		icnt = 0;
	}

	public void init() {
		for ( int i = 0; i < size; i++ ) {
			reg[i] = 0.0;
		}
		icnt = 0;
	}

	public void add( final double d ) {
		long l = Double.doubleToRawLongBits( d );

		// high part with the low 26 bits cleared, low part is the remainder
		double dHi = Double.longBitsToDouble( ( l >> 26 ) << 26 );
		int idx = (int) ( ( l >> 52 ) & 2047 ) / 3;
		reg[idx] += dHi;

		double dLo = d - dHi;
		// dLo is below 2^-26 of dHi, so it belongs nine bands (27 exponents) lower; the index is
		// clamped at 0.
		idx -= 9;
		if ( idx < 0 ) idx = 0;
		reg[idx] += dLo;

		if ( ++icnt > Ncnt ) {
			refresh();
		}
		return;
	}

	void refresh() {
		for ( int i = 0; i < size; i++ ) {
			double d = reg[i];
			reg[i] = 0.;
			add2( d );
		}
		icnt = size;
		return;
	}

	void add2( final double d ) {
		long l = Double.doubleToRawLongBits( d );

		double dHi = Double.longBitsToDouble( ( l >> 26 ) << 26 );
		int idx = (int) ( ( l >> 52 ) & 2047 ) / 3;
		reg[idx] += dHi;

		double dLo = d - dHi;
		idx -= 9;
		if ( idx < 0 ) idx = 0;
		reg[idx] += dLo;

		return;
	}

	public void copyto( SAcc_v1_5 acc ) {
		acc.init();
		for ( int i = 0; i < size; i++ ) {
			acc.add( reg[i] );
		}
	}

	public void addto( SAcc_v1_5 acc ) {
		for ( int i = 0; i < size; i++ ) {
			acc.add( reg[i] );
		}
	}

	public double getSum( SAcc_v1_5 acc ) {
		acc.init();
		for ( int i = 0; i < size; i++ ) {
			acc.add( reg[i] );
		}
		return acc.getSum();
	}

	public double getSum() {
		double d = reg[0];
		for ( int i = 1; i < size; i++ ) {
			d += reg[i];
		}
		return ( d );
	}

}
