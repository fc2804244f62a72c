/*
 * Array result that may be cut short, reporting why and any exception.
 */
package com.lansatra.memleak;

public interface ITruncatable<T> extends IResult<T[]> {
    T[] get();

    boolean isTruncated();

    Reason getTruncationReason();

    Exception getException();

    public enum Reason {
        TIMEOUT, COMPLEXITY_LIMIT, ELEMENT_LIMIT, UNSUPPORTED, EMPTY_REPLY, EXCEPTION, CANCELED,
        ;

        /**
         * Debug only;
         */
        public static int ENUM_LENGTH = values().length;

        public Reason lowest(Reason reason2) {
            // Returns the reason with the lower ordinal, or this if reason2 is null; e.g.
            // TIMEOUT.lowest(CANCELED) is TIMEOUT.
            return reason2 != null && ordinal() >= reason2.ordinal() ? reason2 : this;
        }
    }
}
