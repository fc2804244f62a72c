/*
 * Checks how a ServerResponse turns its error code into an exception and its flag bits into a
 * truncation reason, and how MlpUtil reads bit sets from bytes. Each response comes from reply,
 * whose content is just the UTF string "message of <code>", so the tests can see that exception
 * messages are read from the content.
 */
package com.lansatra.memleak.mlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lansatra.memleak.GarbageCollectedException;
import com.lansatra.memleak.ITruncatable;
import com.lansatra.memleak.TimedOutException;
import com.lansatra.memleak.spi.NoSuchIdException;
import com.lansatra.memleak.spi.NotAClassException;
import com.lansatra.memleak.spi.NotAnArrayException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.EnumSet;

import org.junit.Test;

/** The rules every reply rests on: error codes to exceptions, flags to truncation reasons, bit sets. */
public class ServerResponseTest {

	/**
	 * Type REQ_DISCONNECT and id 1 are fixed; only the error code and the flags vary between
	 * cases.
	 */
	private static ServerResponse reply(MlpErr err, int flags) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF("message of " + err);
		return new ServerResponse(RequestType.REQ_DISCONNECT, err, flags, 1, bytes.toByteArray());
	}

	/**
	 * Gives null when throwSpiError returns normally, else the class of what it threw; only
	 * Exception is caught.
	 */
	private static Class<?> thrownBySpiError(MlpErr err) throws IOException {
		try {
			reply(err, 0).throwSpiError();
			return null;
		} catch (Exception e) {
			return e.getClass();
		}
	}

	@Test
	public void errorCodesMapToTheirExceptions() throws IOException {
		assertNull(thrownBySpiError(MlpErr.NONE));
		assertEquals(UnsupportedOperationException.class, thrownBySpiError(MlpErr.REQ_UNSUPPORTED));
		assertEquals(NoSuchIdException.class, thrownBySpiError(MlpErr.ID_UNUSED));
		assertEquals(NotAClassException.class, thrownBySpiError(MlpErr.ID_NOT_CLASS));
		assertEquals(NotAnArrayException.class, thrownBySpiError(MlpErr.ID_NOT_ARRAY));
		assertEquals(ArrayIndexOutOfBoundsException.class, thrownBySpiError(MlpErr.INDEX_OUT_OF_BOUNDS));
		// Operation errors and a discarded id reach a plain SPI caller wrapped as protocol errors.
		assertEquals(MLPException.class, thrownBySpiError(MlpErr.ID_DISCARDED));
		assertEquals(MLPException.class, thrownBySpiError(MlpErr.TIMED_OUT));
		assertEquals(MLPException.class, thrownBySpiError(MlpErr.PROCESSING_FAILED));
		// Code 15 reads back as GENERIC.
		assertEquals(MlpErr.GENERIC, MlpErr.get(15));
	}

	@Test
	public void inspectStreamReportsACollectedObject() throws Exception {
		try {
			// ID_DISCARDED becomes GarbageCollectedException here, where throwSpiError gives
			// MLPException.
			reply(MlpErr.ID_DISCARDED, 0).createInspectStream();
			fail();
		} catch (GarbageCollectedException e) {
			assertEquals("message of ID_DISCARDED", e.getMessage());
		}
		try {
			reply(MlpErr.TIMED_OUT, 0).throwOperationOrGCError();
			fail();
		} catch (TimedOutException e) {
			assertEquals("message of TIMED_OUT", e.getMessage());
		}
		// The test passes only if this returns: ID_UNUSED is not an operation error.
		reply(MlpErr.ID_UNUSED, 0).throwOperationError();
	}

	@Test
	public void flagsGiveTheTruncationReason() throws IOException {
		assertTrue(reply(MlpErr.NONE, 0x1).isAsync());
		assertNull(reply(MlpErr.NONE, 0x1).getFlagsAsReason());
		// 0xF, 0xD and 0x9 all keep the async bit 0x1; the lowest of the bits 0x2, 0x4 and 0x8
		// that is set picks the reason.
		assertEquals(ITruncatable.Reason.TIMEOUT, reply(MlpErr.NONE, 0xF).getFlagsAsReason());
		assertEquals(ITruncatable.Reason.COMPLEXITY_LIMIT, reply(MlpErr.NONE, 0xD).getFlagsAsReason());
		assertEquals(ITruncatable.Reason.ELEMENT_LIMIT, reply(MlpErr.NONE, 0x9).getFlagsAsReason());
	}

	@Test
	public void bitSetsReadLowestBitFirst() throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(new byte[] { 0x05, (byte) 0x80 }));
		assertEquals(EnumSet.of(MlpErr.NONE, MlpErr.OUT_OF_MEMORY), MlpUtil.readEnumSet(MlpErr.class, in, 2));
		in = new DataInputStream(new ByteArrayInputStream(new byte[] { 0x00, (byte) 0x80 }));
		// Bytes are read lowest first: the first byte holds bits 0 to 7, so 0x80 in the second
		// byte is bit 15.
		assertEquals(15, MlpUtil.readBitSet(in, 2).nextSetBit(0));
	}
}
