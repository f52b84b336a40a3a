package com.example.sum;

/**
 * The library's one example: each command-line argument, read as a double, is added to an
 * SAcc_v1_5 and to a plain double, and both sums are printed.
 */
public class Example
{
    public static void main(String[] args)
    {
        int i;
        double plain = 0.0;
        SAcc_v1_5 acc = new SAcc_v1_5();

        for(i=0; i<args.length; i++)
        {
            double d = Double.parseDouble(args[i]);
            plain += d;
            acc.add(d);
        }
        System.out.println("plain double sum = " + plain);
        System.out.println("SAcc_v1_5 sum    = " + acc.getSum());
    }
}
