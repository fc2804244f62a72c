package com.lansatra.memleak.mlp;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Util class with some small static methods for mlp implementation.
 *
 */
public class MlpUtil {
    /**
     * Reads numBytes bytes, lowest bit first within each byte: bit k of byte i becomes index
     * i*8+k. For example, bytes 0x01 and 0x80 set indices 0 and 15.
     */
    public static BitSet readBitSet(DataInputStream dis, final int numBytes)
            throws IOException
    {
        final BitSet b = new BitSet(numBytes * 8);
        for (int idx = 0; idx < numBytes; ++idx) {
            final byte bits = dis.readByte();
            for (int bitnum = 0; bitnum < 8; ++bitnum) {
                final int mask = (1 << bitnum);
                // The byte is sign-extended to an int here, but only bits 0 to 7 are masked, so
                // negative bytes give the same result.
                if (0 != (bits & mask))
                    b.set((idx << 3) + bitnum);
            }
        }
        return b;
    }

    /**
     * Bit n selects the constant with ordinal n. Bits beyond the last ordinal are ignored, and an
     * empty BitSet gives an empty set.
     */
    public static <E extends Enum<E>> EnumSet<E> toEnumSet(final Class<E> enumType,
            final BitSet bits)
    {
        final E[] enums = enumType.getEnumConstants();
        final EnumSet<E> returnValue = EnumSet.noneOf(enumType);
        for (int ord = 0; ord < enums.length; ++ord) {
            if (bits.get(ord)) {
                returnValue.add(enums[ord]);
            }
        }
        return returnValue;
    }
    
    public static <E extends Enum<E>> EnumSet<E> readEnumSet(final Class<E> enumType, 
            final DataInputStream dis, final int numBytes)
            throws IOException
    {
        return toEnumSet(enumType, readBitSet(dis, numBytes));
    }
    
    /** Returns our submodule logger.
     *  
     * @return the logger for the mlp server code
     */
    public static Logger logger() {
        return Logger.getLogger("com.lansatra.memleak.mlp");
    }
    
    /** A shortcut for logging an exception at WARNING.
     *  
     * @param ex the exception to log.
     */
    public static void log(final Exception ex) {
        logger().log(Level.WARNING, ex.getMessage(), ex);
    }
}
