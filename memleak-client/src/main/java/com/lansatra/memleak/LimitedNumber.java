package com.lansatra.memleak;

/**
 * A size that may have been cut at a limit: when <code>isLimited()</code> is true the real
 * value is at least <code>longValue()</code>.
 */
public class LimitedNumber extends Number {
    private static final long serialVersionUID = 1L;

    /** Zero, counted only up to a limit of zero: the real value may be larger. */
    public static final LimitedNumber AT_LEAST_ZERO = new LimitedNumber(0, true);

    /** Exactly zero. */
    public static final LimitedNumber EXACTLY_ZERO = new LimitedNumber(0, false);

    private final long value;
    private final boolean limited;

    public LimitedNumber(long value, boolean limited) {
        this.value = value;
        this.limited = limited;
    }

    public boolean isLimited() {
        return limited;
    }

    public long longValue() {
        return value;
    }

    public int intValue() {
        return (int) value;
    }

    public float floatValue() {
        return value;
    }

    public double doubleValue() {
        return value;
    }

    public String toString() {
        return limited ? ">=" + value : Long.toString(value);
    }
}
