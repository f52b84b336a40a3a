package com.example.sum;

import static com.example.sum.SAcc_v1_5Test.exact;
import static com.example.sum.SAcc_v1_5Test.filled;
import static com.example.sum.SAcc_v1_5Test.mixed;
import static com.example.sum.SAcc_v1_5Test.out;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class AccTest {

    static void assertAccurate(BigDecimal expected, int n, double got) {
        assertTrue(new BigDecimal(got).subtract(expected).abs().compareTo(new BigDecimal(n * Math.ulp(got))) <= 0,
                got + " is not near " + expected);
    }

    // job 13
    @Test
    void sumsEachValueInTheSlotOfItsExponentBand() {
        double[] v = mixed(30, 300, -25, 28);
        for (int i = 0; i < v.length; i++) v[i] = Math.abs(v[i]);
        for (Acc acc : new Acc[] {new Acc(), new Acc(10), new Acc(10, 20)}) {
            filled(acc, v);
            assertAccurate(exact(v), v.length, acc.getSum());
            assertAccurate(exact(v), v.length, acc.getSumInc());
            assertAccurate(exact(v), v.length, acc.getSumDec());
            Matcher m = Pattern.compile("(-?\\d+) +(-?\\d\\.\\d{8}E[-+]\\d+)").matcher(out(acc::dump_nonzero));
            int first = Integer.MAX_VALUE, last = Integer.MIN_VALUE, count = 0;
            while (m.find()) {
                int order = Integer.parseInt(m.group(1));
                double d = Double.parseDouble(m.group(2));
                if (order > acc.min_order && order < acc.max_order) {
                    assertEquals(order, Math.floorDiv(Math.getExponent(d * (1 + 1e-8)), 3), d + " printed under order " + order);
                }
                // dump prints whole rows of ten slots only
                if (order - acc.min_order < (acc.size + 1) / 10 * 10) assertTrue(out(acc::dump).contains(String.format("%10d", order)));
                first = Math.min(first, order);
                last = order;
                count++;
            }
            assertTrue(count > 1);
            String[] so = out(acc::show_orders).trim().split("\\s+");
            assertEquals(first + " " + last, so[0] + " " + so[2]);
        }
        Acc window = filled(new Acc(10, 20), 1e30, 8.0, 1e-30);
        assertEquals(1e30, window.reg[20]);
        assertEquals(8.0, window.reg[11]);
        assertEquals(1e-30, window.reg[0]);
    }
}
