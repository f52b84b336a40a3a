/*
 * Sums doubles in registers, one per band of three binary exponents, so values of similar size are
 * added together. add picks a slot from the exponent and carries a slot's total upward once it
 * grows into a higher band. Values above the top band go to the last slot, and tiny ones to slot
 * 0. The getSum methods total the slots in either order, and the dump methods print them labelled
 * by order (slot index plus min_order).
 */
package com.example.sum;

class Acc {
	static int	min_exp  = -1023;
	static int	bias     = 1023;
	/**
	 * With integer division, sys_min is -341 and sys_max is 341, so the default span is 682 bands.
	 */
	static int	sys_min  = ( min_exp / 3 );
	static int	sys_max  = ( bias / 3 );
	static int	sys_size = ( sys_max - sys_min );

	int		size, max_order, min_order, biasdv;

	double	reg[];

	// ctor
	public Acc() {
		this( sys_max, sys_size );
	}

	// max Exponent index ctor
	public Acc( final int max ) {
		this( max, max - sys_min );
	}

	// constructor
	public Acc( final int max, final int size ) {
		reg = new double[size + 1];
		for ( int index = 0; index < size + 1; index++ ) {
			reg[index] = 0.0;
		}
		min_order = max - size;
		if ( min_order < sys_min ) min_order = sys_min;
		max_order = min_order + size;
		this.size = size;
		// biasdv shifts the band number (exponent+bias)/3 so that min_order maps to slot 0. With
		// the default ctor, min_order is -341 and biasdv is 0, so 1.0 (exponent 0) lands in slot
		// 341.
		biasdv = sys_max + min_order;
	}

	public void init() {
		for ( int i = 0; i < size + 1; i++ ) {
			reg[i] = 0.0;
		}
	}

	
////// add 	
	public void add( final double d ) {
		int idx = ( ( Math.getExponent( d ) + bias ) / 3 ) - biasdv;
		if ( idx < size ) {
			if ( idx < 0 ) idx = 0;
			reg[idx] += d;
			// carry the register upward while its exponent outgrows its slot
			int newidx = ( ( Math.getExponent( reg[idx] ) + bias ) / 3 ) - biasdv;
			while ( newidx > idx ) {
				reg[newidx] += reg[idx];
				reg[idx] = 0.;
				idx = newidx;
				newidx = ( ( Math.getExponent( reg[idx] ) + bias ) / 3 ) - biasdv;
				// If a carry would pass the last slot, the loop stops and the total stays in
				// reg[idx].
				if ( newidx > size ) return;
			}
		} else {
			reg[size] += d;
		}
		return;
	}

////// getSum
	public double getSum() {
		double sum = reg[0];
		for ( int i = 1; i < size + 1; i++ ) {
			sum += reg[i];
		}
		return sum;
	}

	public double getSumInc() {
		double sum = reg[0];
		for ( int i = 1; i < size + 1; i++ ) {
			sum += reg[i];
		}
		return sum;
	}

	public double getSumDec() {
		double sum = reg[size];
		for ( int i = 1; i < size + 1; i++ ) {
			sum += reg[size - i];
		}
		return sum;
	}


//////////////////////////////////////////////////////////

	public void dump() {
		for ( int i = 0; i < ( size + 1 ) / 10; i++ ) {
			for ( int k = 0; k < 10; k++ ) {
				System.out.printf( "  %10d    ", i * 10 + k + min_order );
			}
			System.out.println();
			for ( int k = 0; k < 10; k++ ) {
				System.out.printf( " % 13.8E", reg[i * 10 + k] );
			}
			System.out.println();
		}
	}

	public void dump_nonzero() {
		int count = 0;
		double sum = 0;
		for ( int i = 0; i < size + 1; i++ ) {
			if ( reg[i] != 0.0 ) {
				System.out.printf( "  % 4d % 13.8E ", i + min_order, reg[i] );
				count++;
			}
			if ( count > 4 ) {
				count = 0;
				System.out.println();
			}
			sum += reg[i];
		}
		if( count != 0 ) { System.out.println(); }
		System.out.printf("  double sum = % 14.9E ", sum );
		System.out.println();
	}

	public void show_orders() {
		// search lowest and highest orders without 0.
		int lowest = max_order;
		int highest = min_order;
		for ( int i = 0; i < size + 1; i++ ) {
			if ( reg[i] != 0.0 ) {
				int cur = i + min_order;
				if ( cur < lowest ) lowest = cur;
				if ( cur > highest ) highest = cur;
			}
		}
		// If every slot is zero, lowest stays max_order and highest stays min_order, so this
		// prints the top and bottom slots.
		System.out.printf( "  % 4d % 13.8E % 4d % 13.8E", lowest, reg[lowest - min_order], highest, reg[highest - min_order] );
	}

}
