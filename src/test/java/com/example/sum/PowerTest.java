/*
 * Checks Power.pow for int and long against BigInteger powers of -3, and that negative exponents
 * give 0.
 */
package com.example.sum;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import org.junit.jupiter.api.Test;

class PowerTest {

    // job 14
    @Test
    void raisesToIntegerPowers() {
        // 3^39 is about 4.05e18, below Long.MAX_VALUE, so longValueExact never throws; 3^19 =
        // 1162261467 fits an int but 3^20 = 3486784401 would not, hence p < 20.
        for (int p = 0; p < 40; p++) {
            assertEquals(BigInteger.valueOf(-3).pow(p).longValueExact(), Power.pow(-3L, p));
            if (p < 20) assertEquals(BigInteger.valueOf(-3).pow(p).intValueExact(), Power.pow(-3, p));
        }
        assertEquals(0L, Power.pow(5L, -1));
        assertEquals(0, Power.pow(5, -2));
    }
}
