/*
 * Tests SAcc_v1_5 against exact BigDecimal arithmetic on seeded random doubles. Each job fills
 * accumulators through filled and then compares either the register contents, exactly, or a
 * returned double, to within one ulp or bit for bit. Printing methods are run through out, which
 * swaps System.out for a buffer. The helpers rows, items2e and nonzero parse that text back into
 * numbers, and assertInBands checks that each register's order is its binary exponent divided by
 * three. Several helpers are static so that AccTest and Malcolm9_CATest can import them.
 */
package com.example.sum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class SAcc_v1_5Test {

    /**
     * new BigDecimal(double) takes the exact binary value, so the result is the sum without any
     * rounding.
     */
    static BigDecimal exact(double... v) {
        BigDecimal s = BigDecimal.ZERO;
        for (double d : v) s = s.add(new BigDecimal(d));
        return s;
    }

    static void assertExact(BigDecimal expected, Acc acc) {
        // compareTo is used because it ignores scale, where equals would tell 1.0 from 1.00; reg
        // is summed as a plain double array.
        assertEquals(0, expected.compareTo(exact(acc.reg)), "registers hold " + exact(acc.reg) + ", not " + expected);
    }

    static void assertWithinUlp(BigDecimal expected, double got) {
        // The tolerance is the ulp of the expected value after rounding it to a double, not the
        // ulp of got.
        double e = expected.doubleValue();
        assertTrue(new BigDecimal(got).subtract(expected).abs().compareTo(new BigDecimal(Math.ulp(e))) <= 0,
                got + " is not within an ulp of " + e);
    }

    /** n doubles of either sign, with full mantissas and binary exponents from lo to hi. */
    static double[] mixed(long seed, int n, int lo, int hi) {
        // The fixed seed makes every run produce the same values.
        Random r = new Random(seed);
        double[] v = new double[n];
        for (int i = 0; i < n; i++) {
            // 1.0 + nextDouble() lies in [1, 2), so with lo = -60 and hi = 60 the result lies in
            // [2^e, 2^(e+1)) for some e from -60 to 60, with a random sign.
            v[i] = Math.scalb(1.0 + r.nextDouble(), lo + r.nextInt(hi - lo + 1)) * (r.nextBoolean() ? 1 : -1);
        }
        return v;
    }

    /**
     * Returns the same accumulator so a test can construct, fill and check in one expression.
     */
    static <T extends Acc> T filled(T acc, double... v) {
        for (double d : v) acc.add(d);
        return acc;
    }

    /**
     * Returns everything r prints to System.out.
     */
    static String out(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // autoflush set so all output reaches buf.
        System.setOut(new PrintStream(buf, true));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    // job 1
    @Test
    void fullRangeHoldsTheExactSumOfAnyDoubles() {
        // A plain double sum gives 0 here: ulp(1e16) is 2, so 1e16 + 1 is a tie that rounds to
        // even 1e16; the accumulator must return 1.0.
        assertEquals(1.0, filled(new SAcc_v1_5(), 1e16, 1, -1e16).getSum());
        double[] v = mixed(1, 300, -1074, 1000);
        // Double.MIN_VALUE, 2^-1074, puts the smallest subnormal into the input.
        v[0] = Double.MIN_VALUE;
        for (SAcc_v1_5 acc : new SAcc_v1_5[] {new SAcc_v1_5(), new SAcc_v1_5(340)}) {
            filled(acc, v);
            assertExact(exact(v), acc);
            // norm must leave the exact value unchanged, and all three getters must then land
            // within one ulp.
            acc.norm();
            assertExact(exact(v), acc);
            assertWithinUlp(exact(v), acc.getSum());
            assertWithinUlp(exact(v), acc.getSum_upward());
            assertWithinUlp(exact(v), acc.getSum_downward());
        }
    }

    // job 2
    @Test
    void boundedWindowHoldsTheExactSumOfValuesInsideIt() {
        double[] v = mixed(2, 300, -90, 140);
        // The exponents run from -90 to 140 while the bounds are -50 and 50, and the exact sum is
        // still expected.
        SAcc_v1_5 acc = filled(new SAcc_v1_5(-50, 50), v);
        assertExact(exact(v), acc);
        assertWithinUlp(exact(v), acc.getSum());
        // Bounds given in reverse print "min > max error" and must return normally, since out
        // would pass an exception on.
        assertTrue(out(() -> new SAcc_v1_5(5, -5)).contains("min > max error"));
    }

    // job 3
    @Test
    void roundsToNearestForAnyLayoutAndSign() {
        // Several lists sit on rounding ties. 1 + 2^-53 is exactly half an ulp of 1.0, and the
        // extra 2^-60 must push it up to 1 + 2^-52; ignoring the tail would round to even 1.0. 4.0
        // with 2^-51, where ulp(4) is 2^-50, and the negative -2.0 case test the same near 2.
        double[][] lists = {
            {1.0}, {-3.0}, {0.1, 0.2, -0.3}, {1.0, 1e-20}, {1e10, 1e-10, 1e-20},
            {-2.0, -Math.scalb(1.0, -52), -Math.scalb(1.0, -60)}, {-1.0, -1e-16, -1e-16},
            {1.0, Math.scalb(1.0, -53), Math.scalb(1.0, -60)}, {4.0, Math.scalb(1.0, -51), Math.scalb(1.0, -60)},
            mixed(3, 5, -60, 60), mixed(4, 20, -60, 60), mixed(5, 50, -1000, 1000), mixed(6, 8, -3, 3),
        };
        for (double[] v : lists) {
            // BigDecimal.doubleValue rounds half to even, so getSum_4cut5in must match the
            // correctly rounded sum bit for bit.
            assertEquals(exact(v).doubleValue(), filled(new SAcc_v1_5(), v).getSum_4cut5in(), Arrays.toString(v));
        }
        double[] v = mixed(7, 20, -90, 60);
        assertEquals(exact(v).doubleValue(), filled(new SAcc_v1_5(-50, 50), v).getSum_4cut5in());
    }

    // job 4
    @Test
    void decimalGoesInAsDoublesAndComesOutInDecimal128() {
        for (BigDecimal bd : new BigDecimal[] {new BigDecimal("0.1"), new BigDecimal("-12345.678901234567890123456789e-30")}) {
            SAcc_v1_5 acc = new SAcc_v1_5();
            // Two ways in are checked: addBigDecimal on an empty accumulator, and the BigDecimal
            // constructor.
            acc.addBigDecimal(bd);
            SAcc_v1_5[] made = new SAcc_v1_5[1];
            // The array gets the object out of the lambda, which can only write to an effectively
            // final local; out swallows what the constructor prints.
            out(() -> made[0] = new SAcc_v1_5(bd));
            for (SAcc_v1_5 a : new SAcc_v1_5[] {acc, made[0]}) {
                // The DECIMAL128 result must be within a relative 1e-32 of bd, and the double
                // getter must equal bd.doubleValue().
                assertTrue(a.getSum_DECIMAL128_().subtract(bd).abs().compareTo(bd.abs().scaleByPowerOfTen(-32)) <= 0);
                assertEquals(bd.doubleValue(), a.getSum_DECIMAL128());
            }
        }
    }

    // job 5
    @Test
    void sumsProductsExactly() {
        double[] x = mixed(8, 100, -400, 400), y = mixed(9, 100, -400, 400);
        SAcc_v1_5 acc = new SAcc_v1_5();
        BigDecimal dot = BigDecimal.ZERO;
        for (int i = 0; i < x.length; i++) {
            acc.muladd(x[i], y[i]);
            // BigDecimal multiplication gives each product exactly, so dot is the true dot
            // product.
            dot = dot.add(new BigDecimal(x[i]).multiply(new BigDecimal(y[i])));
        }
        assertExact(dot, acc);
        assertWithinUlp(dot, acc.getSum());
        SAcc_v1_5 to = new SAcc_v1_5();
        // muladdto must put the accumulated sum of x times y[0] into to, which starts empty.
        filled(new SAcc_v1_5(), x).muladdto(y[0], to);
        assertExact(exact(x).multiply(new BigDecimal(y[0])), to);
    }

    // job 6
    @Test
    void multipliesTheAccumulatorByADouble() {
        double[] x = mixed(10, 100, -400, 400);
        SAcc_v1_5 acc = filled(new SAcc_v1_5(), x);
        // setmul is called once before the two mul calls.
        acc.setmul();
        acc.mul(-0.7);
        acc.mul(3.3);
        // new BigDecimal(-0.7) is the exact binary value of the double, so the expected result
        // matches what mul can hold exactly.
        assertExact(exact(x).multiply(new BigDecimal(-0.7)).multiply(new BigDecimal(3.3)), acc);
    }

    // job 7
    @Test
    void scalesByPowersOfTwoExactly() {
        double[] x = mixed(11, 100, -900, 900);
        SAcc_v1_5 acc = filled(new SAcc_v1_5(), x);
        // shift(-20) divides by 2^20; the following shift(45) leaves a net factor 2^25.
        acc.shift(-20);
        assertExact(exact(x).divide(new BigDecimal(1 << 20)), acc);
        acc.shift(45);
        assertExact(exact(x).multiply(new BigDecimal(1 << 25)), acc);
        // Values near 1e-300 lie close to the subnormal range; dividing by 32 and then multiplying
        // by 512 leaves a net factor 16 that must be exact.
        SAcc_v1_5 tiny = filled(new SAcc_v1_5(), 3e-295, -7e-300);
        tiny.shift(-5);
        assertExact(exact(3e-295, -7e-300).divide(new BigDecimal(32)), tiny);
        tiny.shift(9);
        assertExact(exact(3e-295, -7e-300).multiply(new BigDecimal(16)), tiny);

        SAcc_v1_5 to = filled(new SAcc_v1_5(), 1.0);
        // shiftaddto(3) adds 8x and shiftsubto(-2) subtracts x/4, so to ends at 1 + 7.75x.
        filled(new SAcc_v1_5(), x).shiftaddto(3, to);
        filled(new SAcc_v1_5(), x).shiftsubto(-2, to);
        assertExact(exact(x).multiply(new BigDecimal("7.75")).add(BigDecimal.ONE), to);
    }

    // job 8
    @Test
    void dividesByAPositiveInt() {
        double[] x = mixed(12, 100, -900, 900);
        double[] w = mixed(13, 50, -90, 60);
        // Divisors include 1 and the power of two 4, values near the bottom of the double range,
        // bounded windows, and 10.0 / 10, which must give 1.0.
        Object[][] cases = { // accumulator, values, divisor
            {new SAcc_v1_5(), x, 3}, {new SAcc_v1_5(), x, 1}, {new SAcc_v1_5(), x, 4},
            {new SAcc_v1_5(), new double[] {1e-286}, 3}, {new SAcc_v1_5(), new double[] {2e-250}, 5},
            {new SAcc_v1_5(), new double[] {1e-300}, 2}, {new SAcc_v1_5(-50, 50), w, 7},
            {new SAcc_v1_5(-10, 10), new double[] {1.0 / 3}, 3}, {new SAcc_v1_5(-5, 5), new double[] {1.0}, 3},
            {new SAcc_v1_5(-5, 5), new double[] {10.0}, 10},
        };
        for (Object[] c : cases) {
            SAcc_v1_5 acc = filled((SAcc_v1_5) c[0], (double[]) c[1]);
            int m = (Integer) c[2];
            acc.div(m);
            // DECIMAL128 keeps 34 digits, far more than a double, so the quotient serves as the
            // reference for the one-ulp check.
            BigDecimal q = exact((double[]) c[1]).divide(new BigDecimal(m), java.math.MathContext.DECIMAL128);
            assertWithinUlp(q, acc.getSum());
        }
    }

    // job 9
    @Test
    void combinesAccumulatorsExactly() {
        double[] x = mixed(14, 100, -1000, 1000), y = mixed(15, 100, -1000, 1000);
        SAcc_v1_5 a = filled(new SAcc_v1_5(), x);
        // copy is prefilled at very different scales so that copyto must clear it, not add to it.
        SAcc_v1_5 copy = filled(new SAcc_v1_5(), 5.0, 1e-300, 1e300);
        a.copyto(copy);
        assertExact(exact(x), copy);
        SAcc_v1_5 b = filled(new SAcc_v1_5(), y);
        a.addto(b);
        assertExact(exact(x).add(exact(y)), b);
        // Two subto calls take x off twice: (x + y) - 2x = y - x.
        a.subto(b);
        a.subto(b);
        assertExact(exact(y).subtract(exact(x)), b);
        // sub takes a from b and returns b's new rounded sum, y - 2x; a must be left holding x.
        double s = a.sub(b);
        BigDecimal diff = exact(y).subtract(exact(x).multiply(new BigDecimal(2)));
        assertExact(diff, b);
        assertWithinUlp(diff, s);
        assertExact(exact(x), a);
    }

    // job 10
    @Test
    void initEmptiesTheAccumulator() {
        SAcc_v1_5 acc = filled(new SAcc_v1_5(), mixed(16, 50, -100, 100));
        // After init the same object must sum afresh: 3 + 4 gives 7.
        acc.init();
        assertExact(BigDecimal.ZERO, acc);
        assertEquals(0.0, acc.getSum());
        assertEquals(7.0, filled(acc, 3.0, 4.0).getSum());
    }

    /** order -> value of each nonzero register that a dump prints as a label row above a value row. */
    static TreeMap<Integer, Double> rows(String dump) {
        // A line of integers followed by a line with the same count of tokens is read as labels
        // over values. Values with a dot parse as decimals; others are 16 hex digits of raw double
        // bits. Zero values are dropped, and i++ skips the value row just read.
        TreeMap<Integer, Double> m = new TreeMap<>();
        String[] lines = dump.split("\n");
        for (int i = 0; i + 1 < lines.length; i++) {
            String[] o = lines[i].trim().split("\\s+"), v = lines[i + 1].trim().split("\\s+");
            if (o.length != v.length || !String.join(" ", o).matches("-?\\d+( -?\\d+)*")) continue;
            for (int k = 0; k < o.length; k++) {
                double d = v[k].contains(".") ? Double.parseDouble(v[k]) : Double.longBitsToDouble(Long.parseUnsignedLong(v[k], 16));
                if (d != 0) m.put(Integer.parseInt(o[k]), d);
            }
            i++;
        }
        return m;
    }

    /** The exact sum of the "k e E" items of a 2e dump, with its register 0 printed in hex. */
    static BigDecimal items2e(String dump) {
        BigDecimal s = BigDecimal.ZERO;
        // Each match is either a "k e E" pair, worth k * 2^E, exact since k fits a double, or a
        // 16-digit hex token read as raw double bits.
        Matcher m = Pattern.compile("(-?\\d+) e +(-?\\d+)|\\b([0-9a-f]{16})\\b").matcher(dump);
        while (m.find()) {
            s = s.add(m.group(3) != null ? new BigDecimal(Double.longBitsToDouble(Long.parseUnsignedLong(m.group(3), 16)))
                    : new BigDecimal(Math.scalb((double) Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)))));
        }
        return s;
    }

    /** order -> value of each register that dump_nonzero prints. */
    static TreeMap<Integer, Double> nonzero(String dump) {
        TreeMap<Integer, Double> nz = new TreeMap<>();
        // Matches an order followed by a value printed with eight decimals, as in 1.23456789E+02.
        Matcher m = Pattern.compile("(-?\\d+) +(-?\\d\\.\\d{8}E[-+]\\d+)").matcher(dump);
        while (m.find()) nz.put(Integer.parseInt(m.group(1)), Double.parseDouble(m.group(2)));
        return nz;
    }

    /** Each printed value (of 9 digits at least) lies in the band of three binary exponents of its order. */
    static void assertInBands(TreeMap<Integer, Double> m) {
        // Order is floorDiv(exponent, 3): exponent -4 gives order -2. The factor 1 + 1e-8 undoes a
        // printed value rounded down past a power of two. 2^30 = 1073741824 prints as
        // 1.07374182E+09, below 2^30; scaled it becomes about 1073741830.7, exponent 30, order 10.
        m.forEach((o, d) -> assertEquals(o, Math.floorDiv(Math.getExponent(d * (1 + 1e-8)), 3), d + " printed under order " + o));
    }

    // job 11
    @Test
    void dumpsPrintEachRegisterUnderItsOwnOrder() {
        double[] v = {8.0, 1.0, 0.1, -3.0};
        TreeMap<Integer, Double> full = null;
        for (SAcc_v1_5 acc : new SAcc_v1_5[] {new SAcc_v1_5(), new SAcc_v1_5(-50, 50)}) {
            filled(acc, v).norm();
            TreeMap<Integer, Double> nz = nonzero(out(acc::dump_nonzero));
            assertInBands(nz);
            assertEquals(nz.keySet(), rows(out(acc::dump)).keySet());
            TreeMap<Integer, Double> hex = rows(out(acc::dump_hex));
            assertInBands(hex);
            assertEquals(0, exact(hex.values().stream().mapToDouble(Double::doubleValue).toArray()).compareTo(exact(v)));
            // Only the text before the "*** top" marker holds the items that are summed.
            assertEquals(0, items2e(out(acc::dump_2e).split("\\*\\*\\*\\s+top")[0]).compareTo(exact(v)));
            assertEquals(0, items2e(out(acc::dump_2e30)).compareTo(exact(v)));
            String[] f = out(acc::dump_2efull).split("\\s+");
            // The token after "order.=" is the top order, which gives the weight of the first
            // digit.
            int top = Integer.parseInt(f[Arrays.asList(f).indexOf("order.=") + 1]);
            BigDecimal s = BigDecimal.ZERO;
            // Three tokens after "exponent" the integers begin, one per order going down from top,
            // each weighted 2^(3 * order).
            for (int i = Arrays.asList(f).indexOf("exponent") + 3, k = 0; i < f.length; i++, k++) {
                s = s.add(new BigDecimal(Math.scalb((double) Integer.parseInt(f[i]), 3 * (top - k))));
            }
            assertEquals(0, s.compareTo(exact(v)));
            String[] so = out(acc::show_orders).trim().split("\\s+");
            assertEquals(nz.firstKey() + " " + nz.lastKey(), so[0] + " " + so[2]);
            // The default and the bounded accumulators must print the same nonzero registers.
            if (full != null) assertEquals(full, nz);
            full = nz;
        }
        // An empty accumulator bounded by -50 and 50 must print 50 and -50 as its first and third
        // tokens, each followed by a zero value.
        assertEquals("50 0.00000000E+00 -50 0.00000000E+00", out(new SAcc_v1_5(-50, 50)::show_orders).trim().replaceAll("\\s+", " "));
    }
}
