/*
 * Tests Acc built three ways on positive values with binary exponents from -25 to 28, checking
 * each of its three sum getters against the exact BigDecimal sum. It also checks its printed dumps
 * against each other and against the band rule, then checks which reg slot a value lands in for a
 * window of 10 and 20.
 */
package com.example.sum;

import static com.example.sum.SAcc_v1_5Test.assertInBands;
import static com.example.sum.SAcc_v1_5Test.exact;
import static com.example.sum.SAcc_v1_5Test.filled;
import static com.example.sum.SAcc_v1_5Test.mixed;
import static com.example.sum.SAcc_v1_5Test.nonzero;
import static com.example.sum.SAcc_v1_5Test.out;
import static com.example.sum.SAcc_v1_5Test.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;

class AccTest {

    /**
     * Passes when the gap from the exact sum is at most n ulps of got; with n = 300 values the
     * allowed gap is 300 * Math.ulp(got), turned into an exact BigDecimal.
     */
    static void assertAccurate(BigDecimal expected, int n, double got) {
        assertTrue(new BigDecimal(got).subtract(expected).abs().compareTo(new BigDecimal(n * Math.ulp(got))) <= 0,
                got + " is not near " + expected);
    }

    // job 13
    @Test
    void sumsEachValueInTheSlotOfItsExponentBand() {
        double[] v = mixed(30, 300, -25, 28);
        // Making every term positive removes cancellation, so an error that grows with the count
        // of terms can be bounded by n ulps of the result.
        for (int i = 0; i < v.length; i++) v[i] = Math.abs(v[i]);
        for (Acc acc : new Acc[] {new Acc(), new Acc(10), new Acc(10, 20)}) {
            filled(acc, v);
            assertAccurate(exact(v), v.length, acc.getSum());
            assertAccurate(exact(v), v.length, acc.getSumInc());
            assertAccurate(exact(v), v.length, acc.getSumDec());
            TreeMap<Integer, Double> nz = nonzero(out(acc::dump_nonzero));
            assertTrue(nz.size() > 1);
            // subMap with both ends exclusive leaves out the registers at min_order and max_order,
            // so only inner orders must obey the band rule.
            assertInBands(new TreeMap<>(nz.subMap(acc.min_order, false, acc.max_order, false)));
            // dump prints whole rows of ten slots only
            assertEquals(nz.headMap(acc.min_order + (acc.size + 1) / 10 * 10).keySet(), rows(out(acc::dump)).keySet());
            // The first and third tokens of show_orders are compared with the lowest and highest
            // nonzero orders of dump_nonzero.
            String[] so = out(acc::show_orders).trim().split("\\s+");
            assertEquals(nz.firstKey() + " " + nz.lastKey(), so[0] + " " + so[2]);
        }
        // 8.0 has binary exponent 3, so order floorDiv(3, 3) = 1, and it is expected in reg[11];
        // 1e30 and 1e-30 lie far outside and are expected in the end slots 20 and 0.
        Acc window = filled(new Acc(10, 20), 1e30, 8.0, 1e-30);
        assertEquals(1e30, window.reg[20]);
        assertEquals(8.0, window.reg[11]);
        assertEquals(1e-30, window.reg[0]);
    }
}
