/*
 * Raises an integer to a non-negative power by repeated multiplication, wrapping on overflow, and
 * negative powers give 0; for example, pow(2, 10) multiplies 2 nine more times to reach 1024.
 */
package com.example.sum;

public class Power {
	public static long pow( long i, int pow ) {
		if ( pow < 0 )
			return 0L;
		if ( pow == 0 )
			return 1L;
		if ( pow == 1 )
			return i;

		long result = i;
		for ( int k = 1; k < pow; k++ ) {
			result *= i;
		}
		return result;
	}

	public static int pow( int i, int pow ) {
		if ( pow < 0 )
			return 0;
		if ( pow == 0 )
			return 1;
		if ( pow == 1 )
			return i;

		int result = i;
		for ( int k = 1; k < pow; k++ ) {
			result *= i;
		}
		return result;
	}
	
}
