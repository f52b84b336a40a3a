/*
 * Accumulates doubles in an array of registers, where each register stands for a band of three
 * binary exponents. add() splits each value into an upper part, which is the value with its low 26
 * mantissa bits cleared, and a residue. Each part goes into the register of its own band, and a
 * register's upper bits are carried to a higher register once its magnitude climbs more than gap
 * bands above it. norm() rewrites the registers so each holds only bits of its own band with the
 * sign of the total, and it recomputes min_usedreg/max_usedreg. getSum(), shift() and div() call
 * norm() first, and every change to the registers clears normed. div() performs long division by a
 * positive int through the 64-bit work register K: setK_/setK0_ feed it and addLong_ writes the
 * quotient bits back.
 */
package com.example.sum;

import static java.lang.Math.abs;
import static java.lang.Math.getExponent;

import java.math.BigDecimal;
import java.math.MathContext;

public class SAcc_v1_5 extends Acc{

    /**
     * gap is how many registers a register's contents may sit above their own band before add()
     * moves the upper part up: with gap 7, a band 8 registers higher triggers a carry, while one 7
     * higher stays.
     */
    static int	Max_counter = 5,
            gap = 7;                        //機能調整用：分割値が死守範囲値よりも大きい場合、切り分ける
    /**
     * This is 2^-1024, a subnormal; add() re-splits reg[0] into reg[1] only while its magnitude
     * exceeds this.
     */
    static double	min_threshold = Math.scalb(1.0, -1024);
    /**
     * bit_min_exp is the exponent of the unit of the smallest subnormal, Double.MIN_VALUE =
     * 2^-1074, and is the lowest exponent that div() and addLong_ write at.
     */
    static int	umin_exp = min_exp -3,
            bit_min_exp = -1074;

    /**
     * bias_up and biasdv_up raise the band formula's numerator by 300 and its result by 300/3 =
     * 100, which cancel, so s_bias with s_biasdv gives the same index as bias with biasdv. They
     * keep the numerator non-negative for Kexp as low as -bias-300. Java's / truncates toward
     * zero, so a numerator of -1 gives 0, whereas -1+300 = 299 gives 99, and 99-100 = -1, the
     * floor.
     */
    static int bias_up = 300;
    static int biasdv_up = bias_up / 3;
    static int s_bias = bias + bias_up;
    /**
     * This is 2^62, the leading-one position of K: a 53-bit mantissa shifted left by 10 fills bits
     * 62 down to 10, and K stays non-negative.
     */
    static long onebit = (1L << 31)*(1L << 31);
    /**
     * swich_smin is 1 when the register range reaches sys_min. It picks the branch of add() and
     * norm() and is subtracted when an index becomes an order (index + min_order - swich_smin).
     * Register i's band runs from i*3+kmin_exp to i*3+kmin_exp2.
     */
    int swich_smin ,
            kmin_exp ,			//set_k0_()-addLong_()
            kmin_exp2,			//set_k_()-addLong_()
            minimum_exp,
            s_biasdv;
    /**
     * These bound the registers in use, and most loops walk only min_usedreg..max_usedreg; an
     * empty range is min_usedreg = size above max_usedreg = 0. max_usedreg_/min_usedreg_ track the
     * registers written by addLong_ while div() runs and become the main range when it ends.
     */
    int	max_usedreg,			// record of max used reg for sequential norm
            min_usedreg,
            debug,
            max_usedreg_,		// record of max used reg for 4 bits carry
            min_usedreg_;

    /**
     * normed is 1 after norm() and is cleared whenever the registers change, so norm() can skip
     * work. setmul_flag is set by setmul() and checked by mul().
     */
    int 	normed,
            setmul_flag;

    /**
     * setmul() allocates this array; mul() packs the nonzero registers into its low entries before
     * multiplying.
     */
    double[] reg_;	// register copy for reg_ mul
    /**
     * These are div()'s working state. K holds dividend bits with its leading one at bit 62, or
     * right-aligned just before a division; K_exponent is the exponent of K's bit 0 when it is
     * divided. Knext and Kn_exponent hold a second piece taken from reg[0] by setK0_.
     */
    long		K,
            Knext;
    int			K_exponent,
            Kn_exponent;

    /**
     * Uses the widest range, up to sys_max.
     */
    public SAcc_v1_5()
    {
        this(sys_max);
    }

    /**
     * Registers 0 through size are allocated, hence size+1 entries. Because min_order is fixed at
     * sys_min, this constructor always takes the swich_smin = 1 layout. An order_max above sys_max
     * is clamped.
     */
    public SAcc_v1_5(int order_max)
    {
        int i;
        min_order = sys_min;
        if( order_max > sys_max ) max_order = sys_max;
        else                      max_order = order_max;
        size =  max_order - min_order + 1;

        reg = new double[ size+1 ];

        for(i=0; i<size+1; i++) reg[i]=0.0;

        // biasdv turns a band number (biased exponent / 3) into a register index; s_biasdv is the
        // same offset raised by 100 for use with s_bias.
        biasdv = sys_max + min_order - 1;
        s_biasdv = sys_max + min_order - 1 + biasdv_up;

        // This is the lowest exponent of register 0's band; kmin_exp2, two higher, is the band's
        // top.
        kmin_exp = sys_min*3 - 3;
        kmin_exp2 = kmin_exp + 2;
        // In this layout div() may write down to the smallest subnormal.
        minimum_exp = bit_min_exp;
        swich_smin = 1;
        // Starts with an empty range, min above max.
        min_usedreg = size;
        max_usedreg = 0;
        normed = 0;
        debug = 0;
        setmul_flag = 0;
    }

    /**
     * Builds an accumulator for orders order_min..order_max. Above sys_min, the bottom register is
     * an ordinary band register, size has no +1 and swich_smin is 0. At or below sys_min, it uses
     * the same layout as the one-argument constructor.
     */
    public SAcc_v1_5(int order_min, int order_max)
    {
        int i;
        // On reversed bounds it prints a message and returns before any register array is created.
        if( order_min > order_max )
        {
            System.out.println(" min > max error at SAcc_v1_5 constructor");
            return;
        }
        if( order_min > sys_min )
        {
            min_order = order_min;
            max_order = order_max;

            size =  max_order - min_order;
            biasdv = sys_max + min_order;
            s_biasdv = sys_max + min_order + biasdv_up;

            // In this layout register 0's band starts at min_order*3, and div() stops 52 exponents
            // below that, the last bit a double with that exponent can hold.
            kmin_exp = min_order*3;
            minimum_exp = kmin_exp-52;
            swich_smin = 0;
        }
        else    // sys_min, full size case
        {
            min_order = sys_min;
            max_order = order_max;
            size =  max_order - min_order + 1;
            biasdv = sys_max + min_order - 1;
            s_biasdv = sys_max + min_order - 1 + biasdv_up;
            kmin_exp = sys_min*3 - 3;
            minimum_exp = bit_min_exp;
            swich_smin = 1;
        }
        reg = new double[ size+1 ];
        for(i=0; i<size+1; i++) reg[i]=0.0;

        // These are set after the branch so both layouts get them.
        kmin_exp2 = kmin_exp + 2;
        min_usedreg = size;
        max_usedreg = 0;
        normed = 0;
        debug = 0;
        setmul_flag = 0;
    }

    /**
     * Loads a BigDecimal by peeling off doubles. Each step adds the double conversion of what is
     * left and subtracts that double's value, rounded to DECIMAL128, and it stops once the rest
     * converts to 0.0. Each piece is also printed.
     */
    public SAcc_v1_5(BigDecimal bg)
    {
        this();
        double dd;

        dd = bg.doubleValue();

        while(dd != 0.0)
        {
            add(dd);
            System.out.println(dd);

            bg = bg.subtract(new BigDecimal(dd, MathContext.DECIMAL128),MathContext.DECIMAL128);
            dd = bg.doubleValue();
        }

    }

    /**
     * Uses the same peeling as the BigDecimal constructor, but adds into the current contents and
     * prints nothing.
     */
    public void addBigDecimal(BigDecimal bg)
    {
        double dd;
        dd = bg.doubleValue();
        while(dd != 0.0)
        {
            add(dd);

            bg = bg.subtract(new BigDecimal(dd, MathContext.DECIMAL128),MathContext.DECIMAL128);
            dd = bg.doubleValue();
        }
    }

    /**
     * Clears every register, not just the used range, and marks the range empty.
     */
    @Override
    public void init()
    {
        int	i;
        for(i=0; i<size+1; i++) reg[i]=0.0;
        min_usedreg = size;
        max_usedreg = 0;
        normed = 0;
    }

    /**
     * Allocates the scratch array that mul() needs. This must run before mul(), which otherwise
     * ends the program.
     */
    public void setmul()
    {
        int i;
        reg_ = new double[size+1];
        for(i=0; i<size+1; i++) reg_[i]=0.0;
        setmul_flag = 1;
    }

    public void setDebug()
    {
        debug = 1;
    }

    public void resetDebug()
    {
        debug = 0;
    }

    /**
     * Adds d to the registers. d is split into xm and xl = d - xm, and each part goes into the
     * register of its own band. Then two carry chains check whether the registers they landed in
     * have grown too far above their bands. Zero returns at once and leaves normed untouched.
     */
    @Override
    public void add(double d)
    {
        int 	order0,
                order1,
                order2;

        if( d == 0.0 ) return;

        // Any change invalidates an earlier norm().
        normed = 0;

        if( swich_smin > 0 )
        {
            // The band of d is its biased exponent / 3, shifted by biasdv to a register index.
            // Biased exponents 1029, 1030 and 1031 all give 343, so three exponents share one
            // register. Values above the top band are clamped into register size.
            order0 = (getExponent(d) + bias)/3  - biasdv;
            if( order0 > size) order0 = size;

            // Clearing the low 26 raw bits keeps the sign, the exponent and the top 26 mantissa
            // bits, so xm has at most 27 significant bits and d - xm is exact.
            long exm = Double.doubleToRawLongBits(d) &  0xFFFFFFFFFC000000L;
            double xm = Double.longBitsToDouble(exm);
            double xl = d - xm;                             // xm = upper bits of d, xl = residue (low 26 bits)
            // Orders 0 and 1 are handled together: the upper part goes to reg[1], the rest to
            // reg[0], and order1 = 0 sends reg[0] to the re-split below.
            if( order0 < 2) 	// split at order=2
            {
                reg[1] += xm;
                reg[0] += xl;                     // reg[0]=xl for order=0
                order0= 1;
                order1= 0;
                if(max_usedreg<1) max_usedreg= 1;
                min_usedreg= 0;
            }
            else
            {
                reg[order0] += xm;                     // reg[order0]=xm for order>0
                if( order0 > max_usedreg) max_usedreg= order0;
                order2= getExponent(xl) + bias;        // biased exponent of xl
                if( order2 < 1)		// xl is subnormal or zero: split into reg[1] and reg[0]
                {
                    exm = Double.doubleToRawLongBits(xl) &  0xFFFFFFFFFC000000L;
                    xm = Double.longBitsToDouble(exm);
                    xl -= xm;
                    reg[1] += xm;
                    reg[0] += xl;                     // reg[0]=xl for order=0
                    order1= 0;
                    if(max_usedreg<1) max_usedreg= 1;
                    min_usedreg= 0;
                }
                else
                {
                    // The residue's exponent is at least 27 below d's, so through this formula it
                    // lands at least 9 registers lower.
                    order1= order2/3  - biasdv;
                    reg[order1] += xl;                     // reg[order1]=xl for order>0
                    if( order1 < min_usedreg) min_usedreg = order1;
                }
            }

            // reg[0] may now be large enough to split. Its upper part goes to reg[1], and order1
            // becomes 1 so the carry chain starts there in either case.
            if(order1 ==0)
            {
                xl= reg[order1];
                order1= 1;
                if( abs(xl) > min_threshold)   // split at kmin_exp2 for order=0
                {
                    exm = Double.doubleToRawLongBits(xl) &  0xFFFFFFFFFC000000L;
                    xm = Double.longBitsToDouble(exm);
                    xl -= xm;
                    reg[1] += xm;
                    reg[0] = xl;                     // reg[0]=xl for order=0, add must be =
                    if(max_usedreg<1) max_usedreg= 1;
                    min_usedreg= 0;
                }
            }

            // This carry chain starts at the residue's register. While that register's value
            // belongs to a band more than gap registers higher, its upper 27 bits move to that
            // band's register, and the chain follows them. For example, with gap 7, a value in
            // register 5 whose band is 14 has its upper part moved to register 14, which is then
            // checked in turn.
            order2= (getExponent(reg[order1]) + bias)/3  - biasdv; //	initial set
            while( order2 > order1 + gap)
            {
                exm = Double.doubleToRawLongBits(reg[order1]) & 0xFFFFFFFFFC000000L;
                xm = Double.longBitsToDouble(exm);
                reg[order2] += xm;
                reg[order1] -= xm;				 // remainder stays at reg[i]

                if(order2 > max_usedreg) max_usedreg = order2;

                order1= order2;						//  step next split order
                order2= (getExponent(reg[order1]) + bias)/3  - biasdv; //	step next
                // The chain stops at the top register, and order2 is clamped so reg[order2] stays
                // inside the array.
                if( order1 == size) break;
                if( order2 > size) order2 = size;
            }

            order1 = order0;          // reset order1 before second carry loop
            // The second chain starts at the register that received xm, which may also have grown
            // past its band.
            order2= (getExponent(reg[order1]) + bias)/3  - biasdv; //	initial set

            while( order2 > order1 + gap)
            {
                exm = Double.doubleToRawLongBits(reg[order1]) & 0xFFFFFFFFFC000000L;
                xm = Double.longBitsToDouble(exm);
                reg[order2] += xm;
                reg[order1] -= xm;				 // remainder stays at reg[i]

                if(order2 > max_usedreg) max_usedreg = order2;

                order1= order2;						//  step next split order
                order2= (getExponent(reg[order1]) + bias)/3  - biasdv; //	step next
                if( order1 == size) break;
                if( order2 > size) order2 = size;
            }
            return;
        }
        else
        {
            // Without the sys_min layout, register 0 takes any value in or below the lowest band
            // whole, without splitting.
            order0 = (getExponent(d) + bias)/3  - biasdv;
            if( order0 >= size) order0 = size;

            if( order0 <= 0 )
            {
                reg[0] += d;
                min_usedreg = 0;
                return;
            }
            long exm = Double.doubleToRawLongBits(d) &  0xFFFFFFFFFC000000L;    // -1L << 26
            double xm = Double.longBitsToDouble(exm);
            double xl = d-xm;            // xm = upper bits of d, xl = residue (low 26 bits)
            reg[order0] += xm;
            if( order0 > max_usedreg) max_usedreg = order0;

            order2 = (getExponent(xl) + bias)/3  - biasdv;
            // A residue below the lowest band goes to register 0.
            if( order2 < 0 ) order2 = 0;
            reg[order2] += xl;
            if( order2 < min_usedreg ) min_usedreg = order2;
            order1 = order2;

            // These are the same two carry chains as in the other branch: first from the residue's
            // register, then from xm's.
            order2= (getExponent(reg[order1]) + bias)/3  - biasdv;
            while( order2 > order1 + gap)
            {
                exm = Double.doubleToRawLongBits(reg[order1]) & 0xFFFFFFFFFC000000L;
                xm = Double.longBitsToDouble(exm);
                reg[order2] += xm;
                reg[order1] -= xm;				 // remainder stays at reg[i]

                if(order2 > max_usedreg) max_usedreg = order2;

                order1= order2;						//  step next split order
                order2= (getExponent(reg[order1]) + bias)/3  - biasdv; //	step next
                if( order1 == size) break;
                if( order2 > size) order2 = size;
            }

            order1 = order0;          // reset order1 before second carry loop
            order2= (getExponent(reg[order1]) + bias)/3  - biasdv; //	initial set
            while( order2 > order1 + gap)
            {
                exm = Double.doubleToRawLongBits(reg[order1]) & 0xFFFFFFFFFC000000L;
                xm = Double.longBitsToDouble(exm);
                reg[order2] += xm;
                reg[order1] -= xm;				 // remainder stays at reg[i]

                if(order2 > max_usedreg) max_usedreg = order2;

                order1= order2;						//  step next split order
                order2= (getExponent(reg[order1]) + bias)/3  - biasdv; //	step next
                if( order1 == size) break;
                if( order2 > size) order2 = size;
            }
            return;
        }
    }


    /**
     * Adds d1*d2. Each factor is split into an upper part with the low 26 raw bits cleared and a
     * residue, and the four partial products are added one by one.
     */
    public void muladd( double d1 , double d2)
    {
        long exm;
        double  xm1,xm2,
                xl1,xl2;

        normed = 0;

        exm = Double.doubleToRawLongBits(d1) & 0xFFFFFFFFFC000000L;  // low 26 bits cleared
        xm1 = Double.longBitsToDouble(exm);
        xl1 = d1 - xm1;

        // round the upper part up when bit 26 is set
        if( (Double.doubleToRawLongBits(d1) & (1 << 26) ) > 0)
        {
            // Bit 26 is the lowest kept bit, worth 2^(e-26) for a normal d1 with exponent e.
            // Adding that weight to xm carries it away, so xm keeps at most 26 significant bits.
            // xl changes sign and its magnitude stays at most 2^(e-26), so it too keeps at most 26
            // bits. Each product below then has at most 52 bits and is exact unless it overflows
            // or underflows.
            double scalb = Math.scalb(1.0,getExponent(d1)-26);
            if( d1 < 0.0) scalb = -scalb;
            xm1 += scalb;
            xl1 -= scalb;
        }

        // The same split and adjustment are applied to d2.
        exm = Double.doubleToRawLongBits(d2) & 0xFFFFFFFFFC000000L;  // low 26 bits cleared
        xm2 = Double.longBitsToDouble(exm);
        xl2 = d2 - xm2;

        if( (Double.doubleToRawLongBits(d2) & (1 << 26) ) > 0)
        {
            double scalb = Math.scalb(1.0,getExponent(d2)-26);
            if( d2 < 0.0) scalb = -scalb;
            xm2 += scalb;
            xl2 -= scalb;
        }

        // Since d1 = xm1+xl1 and d2 = xm2+xl2, these four products add up to d1*d2.
        add(xm1*xm2);
        add(xm1*xl2);
        add(xl1*xm2);
        add(xl1*xl2);
    }

    /**
     * Multiplies the whole accumulator by d in place. Nonzero registers are first moved into reg_
     * and cleared, so the products that muladd() writes back are not multiplied a second time.
     */
    public void mul(double d)
    {
        int j,
                count;

        // Without setmul() there is no reg_, so the program exits.
        if( setmul_flag < 1)
        {
            System.out.println("Error:mul: setmul() was not executed. Do setmul() before mul()");
            System.exit(-1);
        }

        count=0;
        for(j=min_usedreg; j<max_usedreg+1; j++)
        {
            if(reg[j] !=0)
            {
                reg_[count] = reg[j];
                reg[j] = 0;
                count++;
            }
        }

        for(j=0; j<count; j++)
        {
            muladd( reg_[j] , d );
        }
    }

    /**
     * Makes rg1 a copy of this accumulator. Only rg1's recorded range is cleared, so this relies
     * on rg1's other registers already being zero; for the same reason, zeros in this range need
     * no copy.
     */
    public void copyto(SAcc_v1_5 rg1)
    {
        int j;
        if(rg1.min_usedreg<=rg1.max_usedreg)
            for(j=rg1.min_usedreg; j<rg1.max_usedreg+1; j++) rg1.reg[j] = 0;

        for(j=min_usedreg; j<max_usedreg+1; j++)
        {
            if( reg[j] != 0.0)  rg1.reg[j] = reg[j];
        }
        rg1.min_usedreg = min_usedreg;
        rg1.max_usedreg = max_usedreg;
        rg1.normed = normed;
    }

    // this + rg1 = rg1
    public void addto(SAcc_v1_5 rg1)
    {
        // Each nonzero register is added as a plain double, so rg1 applies its own split and
        // carries; this accumulator is unchanged.
        int j;
        for(j=min_usedreg; j<max_usedreg+1; j++)
            if( reg[j] != 0.0)  rg1.add( reg[j] );
    }

    /**
     * Subtracts this accumulator from rg1 by adding each register negated.
     */
    public void subto(SAcc_v1_5 rg1)
    {
        int j;
        for(j=min_usedreg; j<max_usedreg+1; j++)
            if( reg[j] != 0.0)  rg1.add( -reg[j] );
    }

    /**
     * Adds this accumulator times d into rg, one register product at a time through muladd().
     */
    public void muladdto( double d, SAcc_v1_5 rg )
    {
        int j;
        for(j=min_usedreg; j<max_usedreg+1; j++)
            if( reg[j] != 0.0) rg.muladd( reg[j] , d );
    }

    /**
     * Multiplies by 2^n. After norm(), each register is scaled with scalb and re-added through
     * add(), so it moves to the band of its new exponent.
     */
    public void shift(int n)
    {
        int     	i;
        double	xl,
                x0;

        norm();

        if(n==0) return;

        // add() splits what lands in reg[0] again into reg[1], so reg[0] is taken out here and
        // added back, scaled, after the loops; otherwise part of it would be scaled twice or not
        // at all.
        x0 = reg[0];
        reg[0] = 0;
        // For n > 0 the loop runs from the top down, and for n < 0 from the bottom up. Either way
        // a scaled value is added into registers the loop has already passed, so it is not scaled
        // twice. For example, with n = 6 a value in register 10 moves about two registers up, to
        // 12, which was visited before 10.
        if( n>0 )
        {
            for(i=max_usedreg; i>min_usedreg-1; i--)
            {
                if(reg[i] !=0.0)
                {
                    xl = Math.scalb(reg[i],n);
                    reg[i] = 0;
                    add(xl);
                }
            }
        }
        else
        {
            for(i=min_usedreg; i<max_usedreg+1; i++)
            {
                if(reg[i] !=0.0)
                {
                    xl = Math.scalb(reg[i],n);
                    reg[i] = 0;
                    add(xl);
                }
            }
        }//          if( n>0 )
        // reg[0]'s share is scaled once here.
        add(Math.scalb(x0,n));
        normed = 0;
    }

    /**
     * Adds this accumulator times 2^n into rg1, leaving this one unchanged; scalb is exact unless
     * the result leaves the double range.
     */
    public void shiftaddto(int n, SAcc_v1_5 rg1)
    {
        int j;
        for(j=min_usedreg; j<max_usedreg+1; j++)
            if( reg[j] != 0.0)  rg1.add( Math.scalb(reg[j],n) );
    }

    /**
     * Does the same as shiftaddto, but adds each scaled register negated.
     */
    public void shiftsubto(int n, SAcc_v1_5 rg1)
    {
        int j;
        for(j=min_usedreg; j<max_usedreg+1; j++)
            if( reg[j] != 0.0)  rg1.add( -Math.scalb(reg[j],n) );
    }

    /**
     * Rewrites the registers so each holds only the bits of its own three-exponent band and every
     * nonzero register has the sign of the total, then recomputes the used range. The passes push
     * bits below a band downward from the top, continue that below min_usedreg, push bits above a
     * band upward from the bottom while borrowing to fix signs, and continue that above
     * max_usedreg.
     */
    public void norm()
    {
        int	i,
                order,		//  not adj:  for store exponent at interval 3
                bits,
                sign = 1,
                orderlast;
        double  sum,
                suml;

        if(normed>0) return;    //return if normed

        if(swich_smin<1) 	//   non adj
        {
            suml = 0;
            orderlast= max_usedreg;
            // In this top-down pass, order is the lowest exponent of reg[i]'s band and bits is how
            // far the leading bit sits above it. The mask -1L << (52-bits) keeps the sign, the
            // exponent and the top bits mantissa bits, which are exactly the bits from the leading
            // one down to order; the rest goes to reg[i-1]. For example, bits = 2 keeps
            // 2^(order+2) down to 2^order. A value wholly below the band moves down whole.
            for(i=orderlast; i>min_usedreg;i--)
            {
                if ( reg[i] !=0)
                {
                    order= i*3 + kmin_exp;
                    bits = getExponent(reg[i]) - order;
                    if( bits >=0)
                    {
                        long exm = Double.doubleToRawLongBits(reg[i]) &  -1L << (52-bits);
                        reg[i-1] += (reg[i] - Double.longBitsToDouble(exm));
                        reg[i] = Double.longBitsToDouble(exm);
                    }
                    else
                    {
                        reg[i-1] += reg[i];
                        reg[i]= 0;
                    }
                    // suml gathers the kept parts only to find the sign of the total.
                    suml += reg[i];         // add upward
                }
            }
            // The remainder pushed into reg[min_usedreg] completes that estimate.
            sum =reg[min_usedreg] +suml;

            orderlast = min_usedreg;
            // Registers below min_usedreg are taken as zero, so = replaces +=. The pass continues
            // downward while bits keep spilling, which extends min_usedreg.
            for(i=min_usedreg;i>0 && reg[i] !=0.0;i--)
            {
                order = i*3 + kmin_exp;
                bits = getExponent(reg[i]) - order;
                if( bits >= 0 )
                {
                    long exm = Double.doubleToRawLongBits(reg[i]) &  -1L << (52-bits);
                    reg[i-1] = reg[i] - Double.longBitsToDouble(exm);
                    reg[i] = Double.longBitsToDouble(exm);
                }
                else
                {
                    reg[i-1] = reg[i];
                    reg[i]= 0;
                }
                orderlast = i-1;
            }
            if( orderlast < min_usedreg) min_usedreg= orderlast;

            if(sum <0.0) sign = -1;
            // In this bottom-up pass, order is the top exponent of the band. Bits above it, kept
            // by -1L << (53-bits), move to reg[i+1]. A register whose sign opposes the total then
            // borrows one unit of the next band. For example, with a positive total and reg[i] =
            // -2^(order-2), adding 2^(order+1) leaves 7*2^(order-2), and reg[i+1] drops by
            // 2^(order+1).
            for(i=min_usedreg;i<max_usedreg;i++)
            {
                if ( reg[i] !=0)
                {
                    order= i*3 + kmin_exp2;  //set last 1 bits up
                    bits = getExponent(reg[i]) - order;
                    if( bits > 0)
                    {
                        long exm = Double.doubleToRawLongBits(reg[i]) &  -1L << (53-bits);
                        reg[i] -= Double.longBitsToDouble(exm);
                        reg[i+1] += Double.longBitsToDouble(exm);
                    }
                    if( sign*reg[i] < 0)
                    {
                        reg[i] += sign*Math.pow(2,order+1);
                        reg[i+1] -= sign*Math.pow(2,order+1);
                    }
                }
            }


            orderlast = max_usedreg;
            // Carries continue upward from max_usedreg while they produce nonzero registers,
            // stopping before register size; orderlast ends at the highest register reached.
            for(i=max_usedreg;i<size && reg[i] !=0.0;i++)
            {
                order= i*3 + kmin_exp2;
                bits = getExponent(reg[i]) - order;
                if( bits > 0)
                {
                    long exm = Double.doubleToRawLongBits(reg[i]) &  -1L << (53-bits);
                    reg[i] -= Double.longBitsToDouble(exm);
                    reg[i+1] += Double.longBitsToDouble(exm);
                    orderlast = i+1;
                }
            }
            max_usedreg = orderlast;
        }
        else
        {
            // The sys_min layout runs the same four passes, with registers 1 and 0 handled
            // specially.
            suml = 0;
            orderlast= max_usedreg;
            for(i=orderlast; i>min_usedreg;i--)
            {
                if ( reg[i] !=0)
                {
                    order= i*3 + kmin_exp;
                    bits = getExponent(reg[i]) - order;
                    if( i==1 && bits == 0) bits =1;    // almost 1/4 region

                    if( bits >=0)
                    {
                        long exm = Double.doubleToRawLongBits(reg[i]) &  -1L << (52-bits);
                        reg[i-1] += (reg[i] - Double.longBitsToDouble(exm));
                        reg[i] = Double.longBitsToDouble(exm);
                    }
                    else
                    {
                        reg[i-1] += reg[i];
                        reg[i]= 0;
                    }

                    suml += reg[i];         // add upward
                }
            }
            sum =reg[min_usedreg] + suml;

            orderlast = min_usedreg;
            for(i=min_usedreg;i>0 && reg[i] !=0.0;i--)
            {
                order = i*3 + kmin_exp;
                bits = getExponent(reg[i]) - order;
                if( i==1 && bits == 0) bits =1;    // almost 1/4 region
                if( bits >= 0 )
                {
                    long exm = Double.doubleToRawLongBits(reg[i]) &  -1L << (52-bits);
                    reg[i-1] = reg[i] - Double.longBitsToDouble(exm);
                    reg[i] = Double.longBitsToDouble(exm);
                }
                else
                {
                    reg[i-1] = reg[i];
                    reg[i]= 0;
                }
                orderlast = i-1;
            }
            if( orderlast < min_usedreg) min_usedreg= orderlast;

            if(sum <0.0) sign = -1;
            for(i=min_usedreg;i<max_usedreg;i++)
            {
                if ( reg[i] !=0)
                {
                    order= i*3 + kmin_exp2;  //set last 1 bits up  -kmin_exp-1
                    // reg[0] has no band of its own, so bits is fixed at 2. The mask then keeps
                    // its sign, its exponent field and its top mantissa bit, and that part moves
                    // to reg[1].
                    if( i == 0) bits = 1 + 1;
                    else        bits = getExponent(reg[i]) - order;
                    if( bits > 0)
                    {
                        long exm = Double.doubleToRawLongBits(reg[i]) &  -1L << (53-bits);
                        reg[i] -= Double.longBitsToDouble(exm);
                        reg[i+1] += Double.longBitsToDouble(exm);
                    }
                    if( sign*reg[i] < 0)
                    {
                        reg[i] += sign*Math.pow(2,order+1);
                        reg[i+1] -= sign*Math.pow(2,order+1);
                    }
                }
            }

            orderlast = max_usedreg;
            for(i=max_usedreg;i<size && reg[i] !=0.0;i++)
            {
                if( i==0) bits = 1 + 1;
                else      bits = getExponent(reg[i]) - (i*3 + kmin_exp2);
                if( bits > 0)
                {
                    long exm = Double.doubleToRawLongBits(reg[i]) &  -1L << (53-bits);
                    reg[i] -= Double.longBitsToDouble(exm);
                    reg[i+1] += Double.longBitsToDouble(exm);
                    orderlast = i+1;
                }
            }
            max_usedreg = orderlast;
        }

//-----    renew min/max_used_reg ---------
        orderlast = size;
        // The range is rescanned because borrows and carries may have emptied the end registers.
        for(i=0;i<max_usedreg+1;i++) if (reg[i] !=0.0 && i<orderlast ) orderlast = i;
        min_usedreg = orderlast;

        orderlast = 0;
        for(i=0;i<max_usedreg+1;i++) if (reg[i] !=0.0 && i>orderlast) orderlast = i;
        max_usedreg = orderlast;

        normed = 1;
    }

    /**
     * Divides the accumulator by a positive int m in place, using long division from the top
     * register down. Register bits are appended three at a time to K. When K is nearly full, or
     * the bottom is reached, K is divided, the quotient goes back through addLong_, and the
     * remainder restarts K. Quotient registers are tracked in max_usedreg_/min_usedreg_ because
     * the dividend's registers are cleared as they are read. The remainder below the last written
     * bit is dropped.
     */
    public void div(int m)
    {
        int     i,
                order,
                point; //used for 3 bits in K
        int     signd=1;
        double	xl;

        norm();
        // An empty range leaves nothing to divide.
        if(max_usedreg<min_usedreg) return;

        max_usedreg_ = 0;
        min_usedreg_ = size;

        if( m==1 ) return;

        // Division by 2 or 4 is an exact exponent shift.
        if( m==2)
        {
            shift(-1);
            return;
        }

        if( m==4)
        {
            shift(-2);
            return;
        }

        if( m<=0)
        {
            System.out.println(" Error: divAcc: m must be >0  m="+m);
            System.exit(-1);
        }

        normed = 0;
        // After norm() every register shares the total's sign, so the division works on magnitudes
        // and signd restores the sign.
        if( reg[max_usedreg] > 0) signd=1;
        else                              signd=-1;

        if( reg[max_usedreg] == 0.0)
        {
            System.out.println("Error : divAcc: reg[max_usedreg] = 0!! ");
            System.exit(-1);
        }
        // point - 1 counts the bits loaded into K, which run from bit 62 downward. bits is how
        // many band bits the top register spans, usually 1 to 3.
        point = 1;
        order= max_usedreg*3 + kmin_exp;
        int bits = getExponent(reg[max_usedreg]) - order +1;

        // The mantissa is placed at bits 61..10, under the leading one at bit 62.
        long longl = (Double.doubleToRawLongBits(reg[max_usedreg]) & 0xFFFFFFFFFFFFFL) << 10;
        K = onebit | longl; // set 1.***** format 63bits
        // A top register more than 61 bits above its band cannot be loaded into K, so it is
        // divided in floating point and reported instead.
        if( bits >61)
        {
            reg[max_usedreg] /= m;
            System.out.println(" Error: dviAcc: reg[max_usedreg] >> the limit value.  reg["+max_usedreg
                    +"] = "+reg[max_usedreg]+"was simply divided by floating point operation.");
            System.out.println(" So, the following results are no more assured");

            max_usedreg_ =max_usedreg;
            min_usedreg_ =max_usedreg;
        }
        else
        {
            point += bits;
            reg[max_usedreg] = 0;
        }

        // Each register above reg[0] adds its three band bits under those already in K.
        for(i=max_usedreg-1;i>=min_usedreg;i--)
        {
            if(i>0)
            {
                bits = setK_( i, point);
                // -2 means setK_ met a subnormal register while K was empty and loaded its raw
                // mantissa.
                if(bits<-1)
                {
                    point = -1;			// set point<0 for joining setK0_
                    continue;
                }
                else if(bits<0)
                {
                    System.out.println("Error1 : divAccAddto: unexpected value of bits="+bits);
                    System.out.printf("        :  i = %d  point = %d    K = %016x   %n",i,point,K);
                    System.exit(-1);
                }
                point += bits;
                // Once point passes 61, the next three bits would fall below bit 0, so K is
                // divided now. At i == 1 it is also divided, before reg[0] is handled separately.
                if(point > 61 || i ==1)
                {
                    if(K == 0)
                    {
                        point = 1;
                        continue;
                    }

                    // After right-aligning, the loaded bits form an integer whose unit is
                    // 2^(i*3+kmin_exp), the bottom of register i's band. For example, with m = 3,
                    // K = 13 gives quotient 4 and remainder 1.
                    K >>>= (64 - point);

                    K_exponent = i * 3 + kmin_exp;
                    long QLong = K/m;
                    long RLong = K - m*QLong;

                    addLong_(QLong,K_exponent,signd);
                    if(RLong >0)
                    {
                        // The remainder restarts K with its leading bit at 62. For remainder 1,
                        // exp1 = 0, K = 1 << 62 and point = 2, meaning one bit is loaded.
                        int exp1=getExponent((double)RLong);
                        K = RLong << (62-exp1);
                        point = exp1+1+1;
                    }
                    else
                    {
                        K=0;
                        point = 1;
                    }
                }//          if(point > 61)
            }
            else   //   (i == 0) if(i>0)
            {
                // reg[0] is read by setK0_, whose status picks how the final division is done; the
                // method always returns from this branch.
                int k0_stat = setK0_( point);
                if(k0_stat == -1)
                {
                    if(K != 0)
                    {
                        K >>>= (64 - point);
                        K_exponent = 3 + kmin_exp;
                        addLong_(K/m,K_exponent,signd);
                    }
                }
                else if(k0_stat == -2)
                {
                    // A subnormal reg[0] is divided in floating point. If K also holds bits,
                    // reg[0] is set aside, K is divided, and the divided reg[0] is added back.
                    if( K==0 )
                    {
                        reg[0] /= m;
                    }
                    else
                    {
                        xl = reg[0]/m;		// carry-up
                        reg[0] = 0;

                        K >>>= (64 - point);
                        K_exponent = 3 + kmin_exp;

                        addLong_(K/m,K_exponent,signd);
                        reg[0] += xl;

                    }
                    min_usedreg_=0;
                }
                else if(k0_stat == -3)
                {
                    // K holds raw mantissa bits whose unit is 2^bit_min_exp.
                    addLong_(K/m,bit_min_exp,signd);
                }
                else   // k0_stat >=0
                {
                    long QLong = K/m;
                    long RLong = K - m*QLong;

                    addLong_(QLong,K_exponent,signd);
                    // Bits that setK0_ kept apart are divided in a second step: the remainder is
                    // shifted up by the exponent gap and joined with Knext.
                    if(Knext>0)
                    {
                        k0_stat = K_exponent -Kn_exponent;
                        K = RLong << k0_stat;
                        K |= Knext;
                        addLong_(K/m,Kn_exponent,signd);
                    }
                }
                // The quotient's range becomes the accumulator's range.
                max_usedreg = max_usedreg_;
                min_usedreg = min_usedreg_;
                return;
            }
        }

        // reg[min] must include s-order bits down to zero
        if( point > 1 )
        {
            // This is reached when min_usedreg > 0 and K still holds bits. K is not right-aligned
            // here, so its bit 0 stands 64 - point exponents below the bottom of register
            // min_usedreg's band. Below minimum_exp, bits are dropped by shifting right.
            K_exponent= min_usedreg*3 + kmin_exp ;
            K_exponent -= ( 64 -  point );
            if(K_exponent < minimum_exp)
            {
                K >>= (minimum_exp - K_exponent);
                K_exponent = minimum_exp;
            }
            long QQ= K/m;
            long RL= K-QQ*m;
            if(QQ == 0)
            {
                max_usedreg = max_usedreg_;
                min_usedreg = min_usedreg_;
                return;
            }
            addLong_(QQ,K_exponent,signd);
            if(RL == 0)
            {
                max_usedreg = max_usedreg_;
                min_usedreg = min_usedreg_;
                return;
            }

            if(K_exponent == minimum_exp)      // out of limit of calculation
            {
                max_usedreg = max_usedreg_;
                min_usedreg = min_usedreg_;
                return;
            }

            // The remainder keeps producing quotient bits below the lowest dividend register, one
            // round for each register below it. Each round left-aligns the remainder and lowers
            // K_exponent by the same shift, so K*2^K_exponent still equals the remainder. It stops
            // at a zero quotient, a zero remainder or minimum_exp.
            for(i=min_usedreg-1;i>=0;i--)
            {
                order = getExponent((double) RL); //   e, val = 1.****   RL <> 0 so OK!
                K = RL << (62 - order);
                point = order+1+1;
                K_exponent= K_exponent - (64 - point);
                if(K_exponent < minimum_exp)
                {
                    K >>= minimum_exp - K_exponent;
                    K_exponent = minimum_exp;
                }

                QQ= K/m;
                RL= K-QQ*m;
                if(QQ == 0)
                {
                    max_usedreg = max_usedreg_;
                    min_usedreg = min_usedreg_;
                    return;
                }
                addLong_(QQ,K_exponent,signd);
                if(K_exponent == minimum_exp || RL == 0)
                {
                    max_usedreg = max_usedreg_;
                    min_usedreg = min_usedreg_;
                    return;
                }
            }
            max_usedreg = max_usedreg_;
            min_usedreg = min_usedreg_;
        }
    }

    /**
     * Loads reg[0] into K for the final division, using the version for the current layout.
     */
    public int setK0_(int point)
    {
        if( swich_smin > 0)
        {
            return setK0_smin_on(point);
        }
        else
        {
            return setK0_smin_off(point);
        }
    }

    public int setK0_smin_on(int point)                        // point fix (K_exp fix)
    {
        // set K by reg[0]
        //                  return -1 for reg[0]==0.0
        //                  return -3 for point<0 or point==1, reg[0] mantissa put into K and then reg[0]=0
        //                  return  0 otherwise, K (and Knext) set and then reg[0]=0


        int     bits;
        long 		mask =  0x000FFFFFFFFFFFFFL;

        Knext= 0;

        if(reg[0] ==0) return -1;
        if(point<0)
        {
            K |=  Double.doubleToRawLongBits(reg[0]) & mask;
            reg[0] = 0;
            return -3;
        }

        if(point==1)
        {
            K = ((Double.doubleToRawLongBits(reg[0])) & mask);
            reg[0] = 0;
            return -3;
        }

        // The mantissa is shifted so it can be ORed under the point - 1 bits already in K, and
        // bits = point - 13 decides where K's bit 0 lies. For point = 20, bits = 7 and K_exponent
        // = bit_min_exp + 7. For point = 10, bits = -3, so K is shifted right 3 and its bit 0 is
        // 2^bit_min_exp.
        long exm = ((Double.doubleToRawLongBits(reg[0])) & mask) << 13;
        K |= exm >>> point;
        bits = point - 13;
        if(bits<0)
        {
            K >>>= (-bits);
            K_exponent = bit_min_exp;
        }
        else if(bits ==0)
        {
            K_exponent = bit_min_exp;
        }
        else                            // now bits>0
        {
            Knext = exm & (mask >> (52-bits) );
            Kn_exponent=bit_min_exp;
            K_exponent = bit_min_exp + bits;
        }
        reg[0] = 0;			//carry-up

        return 0;
    }


    public int setK0_smin_off(int point)   // point fix (K_exp fix)
    {
        // set K+corner by reg[0]
        //                  return -1 for reg[0]==0.0
        //                  return -2 for point!=1 and subnormal reg[0]
        //                  return -3 for point==1 and subnormal reg[0], mantissa put into K and then reg[0]=0.0
        //                  return  0 otherwise, K (and Knext) set and then reg[0]=0

        int     bits;
        Knext= 0;

        if(reg[0] ==0.0) return -1;

        if(point==1)
        {
            int exp=getExponent(reg[0]);
            if( exp == min_exp)
            {
                K = ((Double.doubleToRawLongBits(reg[0])) & 0xFFFFFFFFFFFFFL);
                reg[0] = 0.0;
                return -3;
            }
            // A normal reg[0] is loaded whole with its implicit bit, so K * 2^(exp-52) equals
            // reg[0].
            K = (1L<<52) | ((Double.doubleToRawLongBits(reg[0])) & 0xFFFFFFFFFFFFFL);    // #order_ exponent is the same.
            K_exponent = exp -52;
        }
        else   //       if(point==1)
        {
            int exp=getExponent(reg[0]);
            long ml = (Double.doubleToRawLongBits(reg[0])) & 0xFFFFFFFFFFFFFL;
            if( exp == min_exp ) return -2;
            // mls places the mantissa at bits 61..10 under onebit. bits, the distance from
            // exponent bit62_exp down to reg[0]'s leading exponent, is the right shift that aligns
            // it in K; a shift of 63 or more would leave nothing, so the OR is skipped.
            long mls=ml << 10;			// 9+1,
            int bit62_exp = point+1+kmin_exp;
            bits = bit62_exp - exp;
            if(bits<63)
            {
                long ex1=onebit | mls;
                K |= ex1 >>> bits;
            }
            // After subtracting 10, bits compares K's bit 0 with reg[0]'s last bit 2^(exp-52). A
            // negative value shifts K down so its bit 0 is that last bit; a positive value makes
            // K_exponent bits higher and sets Knext.
            bits -= 10;
            int bit_min = exp -52;

            if(bits<0)
            {
                K >>>= (-bits);
                K_exponent = bit_min;
            }
            else if(bits ==0)
            {
                K_exponent = bit_min;
            }
            else if( bits > 52) 		// now bits > 0
            {
                K_exponent = bit_min + bits;
                Knext =0x10000000000000L | (mls    &  0xFFFFFFFFFFFFFL);
                Kn_exponent = bit_min;
            }
            else                            // now bits > 0
            {
                Knext = mls    &  (0xFFFFFFFFFFFFFL >> (52-bits) );
                Kn_exponent=bit_min;
                K_exponent = bit_min + bits;
            }
        }
        reg[0] = 0.0;			//carry-up
        return 0;
    }

    public int setK_(int order0,int point)                        // order0 fix (K_exp fix)
    {
        // set K by reg[order0] (order0>0)
        //  return value = number of bits taken into K, -1 for order0 out of range,
        //  -2 for subnormal reg[order0] at point==1
        int     bits;

        if(order0 < 1 ) return -1;
        if(order0 >= size) return -1;

        bits = 0;

        // When K is empty, the whole value is loaded with its leading one at bit 62, and the
        // method returns delta = exp - band bottom + 1, the number of band bits the value spans.
        if( point == 1)
        {
            if( reg[order0] != 0)
            {
                int kebase = order0*3 +kmin_exp;
                int exp=getExponent(reg[order0]);
                if( exp == min_exp )
                {
                    K= ((Double.doubleToRawLongBits(reg[order0])) & 0xFFFFFFFFFFFFFL);
                    return -2;
                }
                int delta=exp-kebase+1;

                long mantissa = (1L<<52)| ((Double.doubleToRawLongBits(reg[order0])) & 0xFFFFFFFFFFFFFL);
                K= mantissa << 10;
                bits = delta;
                reg[order0] = 0;
            }
        }        // if( point == 1)
        else
        {
            // When K already holds point - 1 bits, shifting right by point + 2 - delta places the
            // value's band just under them. For example, point = 4 with delta = 3 puts its leading
            // bit at 59, just under bits 62..60; delta = 1 puts it at 57, leaving 59 and 58 for
            // the two zero band bits above it.
            if( reg[order0] != 0)
            {
                int kebase = order0*3 +kmin_exp;
                int exp=getExponent(reg[order0]);
                if( exp == min_exp )
                {
                    K |= onebit >>> (point+1) ;
                }
                else
                {
                    int delta=exp-kebase+1;
                    long mantissa = (1L<<52)| ((Double.doubleToRawLongBits(reg[order0])) & 0xFFFFFFFFFFFFFL);
                    K |= (mantissa << 10) >>> (point+2-delta);
                }

                reg[order0] = 0;
            }
            // Three bits are counted whether or not the register was zero, so zero registers still
            // advance point.
            bits = 3;
        }
        return bits ;
    }


    /**
     * Writes QQ * 2^Kexp into the registers as signed 3-bit pieces, one per band, and widens the
     * quotient range max_usedreg_/min_usedreg_.
     */
    public void addLong_(long QQ, int Kexp, int signd)         //  function used only div()
    {
        long		QL,
                QT;

        // Below -1074, QQ is read as the raw bits of a subnormal, so its value is QQ * 2^-1074.
        // This holds only while QQ is below 2^52; the sign comes from OR-ing in the sign bit. At
        // -1074 the 3-bit groups below are exact.
        if( Kexp < bit_min_exp)
        {
            if( signd>0 ) reg[0] += Double.longBitsToDouble(QQ);
            else reg[0] += Double.longBitsToDouble(QQ | 0x8000000000000000L);
            min_usedreg_ = 0;
            return;
        }
        QL = QQ;
        // This is the register whose band holds 2^Kexp, using the +300 offset so a negative
        // Kexp+bias still rounds down. corner is the bottom of that band, and kshift, from 0 to 2,
        // is how far Kexp sits above it. Only the lowest 3 - kshift bits of QQ fit in this band;
        // for example, kshift = 1 keeps QQ & 3, at exponents Kexp and Kexp+1.
        int order0 = (Kexp + s_bias) / 3  - s_biasdv;
        int corner = order0 * 3 +kmin_exp;
        int kshift = Kexp - corner;
        QL &= (7L >>> kshift);    // 7 for 3 bits
        // kshift2 is the bit of QQ where the next band starts.
        int kshift2=3-kshift;

        double d1 = Math.scalb(1.0,Kexp)*QL;

        if( order0<0) order0=0;
        reg[order0] +=  d1*signd;

        if( min_usedreg_ > order0) min_usedreg_ = order0;
        if( max_usedreg_ < order0) max_usedreg_ = order0;

        Kexp = corner;
        QT= QQ;
        // Each later band takes the next three bits of QQ, at exponent corner + 3, corner + 6 and
        // so on, until bit 63 is passed; groups of zero are skipped.
        for(;;)
        {
            Kexp += 3;                                      //  shift Kexp up by 3
            if( kshift2>=63) return;
            QL = (QT &(7L << kshift2)) >>> kshift2;//  next 3 bits of QQ
            if(QL >0)
            {
                order0 =  (Kexp + s_bias )/ 3 - s_biasdv;
                if( order0<0) order0=0;
                // The index is clamped so writes stay inside the array.
                if( order0>size) order0=size;
                d1 = Math.scalb(1.0,Kexp)*QL;
                reg[order0] +=  d1*signd;
                if( max_usedreg_ < order0) max_usedreg_ = order0;
            }
            kshift2 +=3;
        }
    }

    /**
     * Adds the negation of every register in this range into rg1 and returns rg1's normalized sum.
     * rg1 is modified; this accumulator is not.
     */
    public double sub(SAcc_v1_5 rg1)
    {
        int j;
        for(j=min_usedreg; j<max_usedreg+1; j++)
            rg1.add( -reg[j] );
        return rg1.getSum();
    }

    /**
     * Normalizes, then adds the registers from the lowest up.
     */
    @Override
    public double getSum()
    {
        double sum;
        norm();
        sum = getSum_upward();
        return sum;
    }

    /**
     * Adds every register as a BigDecimal at DECIMAL128 precision (34 digits), then converts the
     * total to double.
     */
    public double getSum_DECIMAL128()
    {
        int i;
        double dsum;
        BigDecimal bgd;

        norm();
        bgd = new BigDecimal(0.0,MathContext.DECIMAL128);
        for(i=0; i<size+1; i++)
        {
            if( reg[i] !=0) bgd =bgd.add(new BigDecimal(reg[i], MathContext.DECIMAL128),MathContext.DECIMAL128);
        }
        dsum = bgd.doubleValue();
        return dsum;
    }

    /**
     * Returns the same sum kept as a BigDecimal.
     */
    public BigDecimal getSum_DECIMAL128_()
    {
        int i;
        BigDecimal bgd;

        norm();
        bgd = new BigDecimal(0.0,MathContext.DECIMAL128);
        for(i=0; i<size+1; i++)
        {
            if( reg[i] !=0) bgd =bgd.add(new BigDecimal(reg[i], MathContext.DECIMAL128),MathContext.DECIMAL128);
        }
        return bgd;
    }

    public double getSum_4cut5in()	  // after norm() always downward.
    {
        int     i,
                order0,
                residue;               // 52 bits residue
        double  dsum=0,
                dd2,
                x,
                round;

        norm();
        // dd2 is the top register divided by 2^order0, the weight of its order, so its exponent
        // shows how much of the 53-bit frame it already fills.
        dsum = reg[max_usedreg];
        order0 = (max_usedreg+min_order-swich_smin)*3;

        dd2 = Math.scalb(reg[max_usedreg],-order0);

        // A top register of 2^53 or more fills the frame alone.
        if( Math.abs(dd2)>=Math.scalb(1.0,53) )	//    53 bits -> +- 1/2 mean 4cut5in
        {
            return dsum;
        }
        // residue counts how many bits of the 53-bit frame are still free below the top register's
        // base. Each lower register fills 3 of them, until the frame ends inside a register's band.
        residue =  53 - getExponent(dd2) - 1;

        // For example, dd2 in [4, 8) has exponent 2, so residue = 50. Sixteen lower registers are
        // then added whole, bringing it to 2, and the frame ends in the seventeenth.
        for(i=max_usedreg-1; i>min_usedreg; i--)   // counter for # of summation
        {
            if( residue > 2 )
            {
                dsum += reg[i];
                residue -= 3;
                continue;
            }
            // The frame ends in this register's 3-bit band: its bits from order0 up join the sum
            // exactly, and the next bit down rounds half up, away from zero.
            order0 = (i+min_order-swich_smin)*3 + 3 - residue;   // exponent of the frame's last bit
            round = Math.scalb(1.0, order0);                      // 1Ulp of the frame, with the sum's sign
            x = reg[i] % round;                                   // the bits below the frame
            dsum += reg[i] - x;
            if( dsum < 0.0) round = -round;
            if( Math.abs(x) >= Math.scalb(1.0, order0-1) )
            {
                dsum += round;
            }
            return dsum;
        }   // i loop

        // With a single register, reg[min_usedreg] is reg[max_usedreg], already in dsum.
        if( min_usedreg < max_usedreg ) dsum += reg[min_usedreg];

        return dsum;
    }

    /**
     * Plain double sum of the used range from the top down. Neither this nor getSum_upward() calls
     * norm(); getSum() calls norm() before getSum_upward().
     */
    public double getSum_downward()
    {
        int i;
        double dsum;
        dsum = reg[max_usedreg];
        for(i=max_usedreg-1; i>=min_usedreg; i--)   // counter for # of summation
        {
            if(reg[i] !=0) dsum += reg[i];
        }
        return dsum;
    }

    /**
     * Starts from the smallest register so small parts are added before large ones.
     */
    public double getSum_upward()
    {
        int i;
        double dsum;
        dsum = reg[min_usedreg];
        for(i=min_usedreg+1; i<max_usedreg+1; i++)   // counter for # of summation
        {
            if( reg[i] !=0) dsum += reg[i];
        }
        return dsum;
    }

    /**
     * Prints the registers ten per row over (size+1)/10 full rows, each labelled with its order,
     * index + min_order - swich_smin.
     */
    @Override
    public void dump()
    {
        int i,j,
                rows = (size+1) / 10;
        for(i=0; i<rows; i++)
        {
            for(j=0; j<10; j++)
            {
                System.out.printf( "  %10d    ", 10*i+j+min_order-swich_smin );
            }
            System.out.println();
            for(j=0; j<10; j++)
            {
                System.out.printf(" % 13.8E", reg[10*i+j] );
            }
            System.out.println();
        }
    }

    /**
     * Prints every register's raw bits in hex, then up to 30 registers from the top, each divided
     * by 2^(3*order), with a running sum.
     */
    public void dump_hex()
    {
        int i,j,
                rows = (size+1) / 10;

        System.out.println();
        System.out.println("        *************************************************    16hex dump list     **************************************************");
        System.out.println("   size ="+ size+"   max_order="+max_order+"   min_order="+min_order+"    max_usedreg(order)="+
                max_usedreg+"("+(max_usedreg+min_order-swich_smin)+")   min_usedreg(order)="+min_usedreg+
                "("+(min_usedreg+min_order-swich_smin)+")");

        for(i=0; i<rows; i++)
        {
            for(j=0; j<10; j++)
            {
                System.out.printf( "   %10d    ", 10*i+j+min_order-swich_smin );

            }
            System.out.println();
            for(j=0; j<10; j++)
            {
                System.out.printf( " %016x", Double.doubleToRawLongBits(reg[10*i+j]) );
            }
            System.out.println();
        }

        System.out.println("       ************************************************     top 30 summation list   **************************************************");

        int i_last;
        double dsum;

        i_last = max_usedreg;
        dsum = 0;
        for(i=0; i<30; i++, i_last--)   // counter for # of summation
        {
            if( i_last < 0) break;
            dsum += reg[i_last];
            System.out.println("     sequence No. "+(i+1)+"    order= "+(i_last+min_order-swich_smin)+
                    "   reg["+(i_last+min_order-swich_smin)+"]="+
                    Math.scalb(reg[i_last], -((i_last+min_order-swich_smin)*3))+" 2ee"+(i_last+min_order-swich_smin)*3 +
                    "    sum= "+dsum );
        }
    }

    /**
     * Prints the used range from the top in groups of ten, each register as an integer multiple of
     * 2^(3*order) with that exponent. reg[0] is shown as raw hex, since it has no band of its own.
     */
    public void dump_2e()
    {
        int i,j,
                i_last;
        double dsum;


        System.out.println();
        System.out.println("        *************************************************    8hex 2e dump list     **************************************************");
        System.out.println("   size ="+ size+"   max_order="+max_order+"   min_order="+min_order+"    max_usedreg(order)="+
                max_usedreg+"("+(max_usedreg+min_order-swich_smin)+")   min_usedreg(order)="+min_usedreg+
                "("+(min_usedreg+min_order-swich_smin)+")");

        for(i=max_usedreg; i>=min_usedreg; i-=10)
        {
            for(j=0; j<10 && i-j >= min_usedreg; j++)
            {
                System.out.printf( " %10d    ", i-j+min_order-swich_smin );
            }
            System.out.println();
            for(j=0; j<10 && i-j >= min_usedreg; j++)
            {
                if(i-j==0)
                {
                    System.out.printf( " %016x", Double.doubleToRawLongBits(reg[i-j]) );
                }
                else
                {
                    System.out.printf( "  %3d e %5d  ", (int)Math.scalb(reg[i-j],-((i-j+min_order-swich_smin)*3)), (i-j+min_order-swich_smin)*3 );
                }
            }
            System.out.println();
        }

        System.out.println("       ************************************************     top 30 summation list   **************************************************");

        i_last = max_usedreg;
        dsum = 0;
        for(i=0; i<30; i++, i_last--)   // counter for # of summation
        {
            if( i_last < 0) break;
            dsum += reg[i_last];
            System.out.println("     sequence No. "+(i+1)+"    order= "+(i_last+min_order-swich_smin)+
                    "   reg["+(i_last+min_order-swich_smin)+"]="+
                    Math.scalb(reg[i_last], -((i_last+min_order-swich_smin)*3))+" 2ee"+(i_last+min_order-swich_smin)*3 +
                    "    sum= "+dsum );
        }

    }

    /**
     * Prints the same multiples fifty per line, without exponents.
     */
    public void dump_2efull()
    {
        int i,j,
                smax;
        smax= max_usedreg+min_order-swich_smin;
        System.out.printf(" max_usedreg,min_usedreg=  %10d , %10d   start reg order.=  %10d   exponent = %5d  %n",max_usedreg,min_usedreg,smax,3*smax);

        for(i=max_usedreg; i>=min_usedreg; i-=50)
        {
            for(j=0; j<50 && i-j >= min_usedreg; j++)
            {
                if(i-j==0)
                {
                    System.out.printf( " %016x", Double.doubleToRawLongBits(reg[i-j]) );
                }
                else
                {
                    System.out.printf( " %2d", (int)Math.scalb(reg[i-j],-((i-j+min_order-swich_smin)*3)) );
                }
            }
            System.out.println();
        }
    }

    /**
     * Works like dump_2e but only for rows starting at the top register and at 10, 20 and 30 below
     * it, ten registers each.
     */
    public void dump_2e30()
    {
        int i,j;

        for(i=max_usedreg; i>=max_usedreg-30; i-=10)
        {
            for(j=0; j<10 && i-j >= min_usedreg; j++)
            {
                System.out.printf( " %10d    ", i-j+min_order-swich_smin );
            }
            System.out.println();
            for(j=0; j<10 && i-j >= min_usedreg; j++)
            {
                if(i-j==0)
                {
                    System.out.printf( " %016x", Double.doubleToRawLongBits(reg[i-j]) );
                }
                else
                {
                    System.out.printf( "  %3d e %5d  ", (int)Math.scalb(reg[i-j],-((i-j+min_order-swich_smin)*3)), (i-j+min_order-swich_smin)*3 );
                }
            }
            System.out.println();
        }
    }

    /**
     * Prints nonzero registers five per line with their orders, then the plain double sum of all
     * registers taken from index 0 up.
     */
    @Override
    public void dump_nonzero()
    {
        double dsum;
        int i,
                count;

        count = 0;
        dsum = 0.0;
        for(i=0; i<size+1; i++)
        {
            if( reg[i] !=0 )
            {
                System.out.printf( "  % 4d % 13.8E ", (i+min_order-swich_smin), reg[i] );
                count++;
            }
            if(count>4)
            {
                count = 0;
                System.out.println();
            }
            dsum += reg[i];
        }
        if( count != 0) System.out.println();
        System.out.printf( "  double sum = % 14.9E ", dsum );
        System.out.println();
    }

    /**
     * Finds the lowest and highest order that hold a nonzero register and prints both with their
     * register values, converting orders back to indexes by adding swich_smin - min_order.
     */
    @Override
    public void show_orders()
    {
        int i,order0,order1;
        order0 = max_order;
        order1 = min_order;
        for(i=0; i<size+1; i++)
        {
            if( reg[i] != 0.0)
            {
                int ord_=i+min_order-swich_smin;
                if( ord_ < order0 ) order0 = ord_;
                if( ord_ > order1 ) order1 = ord_;
            }
        }
        System.out.printf(  "  % 4d % 13.8E % 4d % 13.8E",
                order0,  reg[order0-min_order+swich_smin],
                order1,  reg[order1-min_order+swich_smin] );

    }
}
