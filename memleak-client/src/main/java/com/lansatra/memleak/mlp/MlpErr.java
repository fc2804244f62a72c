/*
 * Maps the numeric err code of an MLP response packet to an enum constant whose position equals
 * the code. Each constant carries the exception class for that error, and NONE carries null.
 */
package com.lansatra.memleak.mlp;

import com.lansatra.memleak.GarbageCollectedException;
import com.lansatra.memleak.TimedOutException;
import com.lansatra.memleak.TooComplexException;
import com.lansatra.memleak.spi.NoSuchIdException;
import com.lansatra.memleak.spi.NotAClassException;
import com.lansatra.memleak.spi.NotAnArrayException;
import com.lansatra.memleak.spi.SpiException;

/**
 * Represents the err field in a MLP response packet. The constants are
 * ordered by error number and hold the exception class that corresponds
 * to that error.
 */
public enum MlpErr
{
	/**
	 * Declaration order defines the wire code, so inserting or reordering constants changes how
	 * every code is decoded; for example, code 6 is ID_UNUSED.
	 */
	NONE(null),
	GENERIC(SpiException.class),
	OUT_OF_MEMORY(SpiException.class),
	REQ_UNSUPPORTED(UnsupportedOperationException.class),
	END_OF_PACKET(SpiException.class),
	NO_INPUT(SpiException.class),
	ID_UNUSED(NoSuchIdException.class),
	ID_DISCARDED(GarbageCollectedException.class),
	ID_NOT_CLASS(NotAClassException.class),
	ID_NOT_ARRAY(NotAnArrayException.class),
	INDEX_OUT_OF_BOUNDS(ArrayIndexOutOfBoundsException.class),
	PROCESSING_FAILED(SpiException.class),
	OPERATION_FAILED(SpiException.class),
	TIMED_OUT(TimedOutException.class),
	TOO_COMPLEX(TooComplexException.class);
	
	private Class<? extends Exception> correspondingException;

	private MlpErr(Class<? extends Exception> correspondingException) {
		this.correspondingException = correspondingException;
	}

	public static MlpErr get(final int errCode) {
		MlpErr[] vals = MlpErr.values();
		// Codes outside 0 to 14, such as -1 or 15, map to GENERIC instead of throwing.
		return (errCode >= 0 && errCode < vals.length) ? vals[errCode] : GENERIC;
	}
}
