package com.lansatra.memleak.mlp;

/** The possible verbosity levels the memleak server supports.
 *
 */

public enum MlpVerbosity {
    /** List only the basic information. */
    NO, 
    /** List all new items information, too. */
    NEW, 
    /** List all available information. */
    ALL;
    
    /** Returns the verbosity constant by its ordinal.
     * 
     * @param ord the ordinal of the enum constant to return.
     * @return the found {@link MlpVerbosity} constant or {@link MlpVerbosity#NO}
     *         if the ordinal isn't defined.
     */
    public static MlpVerbosity get(final int ord) {
        // Any ordinal at or above the number of constants, for example 3, falls back to NO.
        final MlpVerbosity[] vals = values();
        return ord < vals.length 
                ? vals[ord]
                : NO;
    }
}
