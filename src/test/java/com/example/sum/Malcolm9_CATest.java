/*
 * Tests Malcolm9_CA on 300 values whose exponents span -980 to 1000. Its reg must hold their exact
 * sum, and that sum must pass exactly into an SAcc_v1_5. Then init empties it, and it is reused
 * for a positive sum with an error bound.
 */
package com.example.sum;

import static com.example.sum.SAcc_v1_5Test.assertExact;
import static com.example.sum.SAcc_v1_5Test.assertWithinUlp;
import static com.example.sum.SAcc_v1_5Test.exact;
import static com.example.sum.SAcc_v1_5Test.filled;
import static com.example.sum.SAcc_v1_5Test.mixed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import org.junit.jupiter.api.Test;

class Malcolm9_CATest {

    // job 12
    @Test
    void holdsTheExactSumAndHandsItOn() {
        double[] v = mixed(20, 300, -980, 1000);
        Malcolm9_CA mc = new Malcolm9_CA();
        for (double d : v) mc.add(d);
        assertEquals(0, exact(mc.reg).compareTo(exact(v)));
        SAcc_v1_5 acc = filled(new SAcc_v1_5(), 5.0);
        assertWithinUlp(exact(v), mc.getSum(acc));
        assertExact(exact(v), acc);
        SAcc_v1_5 copy = filled(new SAcc_v1_5(), 5.0);
        // copyto overwrites the prefilled 5.0 with the sum, and addto then adds it again, hence
        // the factor 2.
        mc.copyto(copy);
        mc.addto(copy);
        assertExact(exact(v).multiply(new BigDecimal(2)), copy);

        mc.init();
        double[] p = mixed(21, 300, -30, 30);
        // The assignment inside the call keeps the positive value in p, so exact(p) sums the same
        // terms that were added.
        for (int i = 0; i < p.length; i++) mc.add(p[i] = Math.abs(p[i]));
        AccTest.assertAccurate(exact(p), p.length, mc.getSum());
    }
}
