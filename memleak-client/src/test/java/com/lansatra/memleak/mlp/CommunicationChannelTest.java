package com.lansatra.memleak.mlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** Replies and the requests waiting for them, against a server played by the test. */
public class CommunicationChannelTest {

	@Test
	public void aLateReplyToATimedOutRequestIsDropped() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			CommunicationChannel channel = new CommunicationChannel("localhost", server.getLocalPort());
			try (Socket peer = server.accept()) {
				int id = channel.postRequest(new ServerRequest(RequestType.REQ_FULL_GC));
				try {
					channel.waitForReply(id, 100);
					fail("no reply was sent");
				} catch (MLPException e) {
					// timed out
				}
				// The reply comes late: type, error, flags, id and length, with no content.
				DataOutputStream out = new DataOutputStream(peer.getOutputStream());
				for (int field : new int[] { RequestType.REQ_FULL_GC.ordinal(), 0, 0, id, 0 }) {
					out.writeInt(field);
				}
				out.flush();
				try {
					channel.waitForReply(id, 1000);
					fail("the late reply was delivered");
				} catch (MLPException e) {
					assertEquals("Timed out waiting for reply", e.getMessage());
				}
			} finally {
				channel.disconnect();
			}
		}
	}
}
