/*
 * Stand-in for the management console's RMP push handler (the console can't be had here).
 * Receives the values a JVM pushes for a subscription.
 */
package com.lansatra.console.connection;

public interface RmpPushHandler {
	void dispatch(long subscriptionID, long timestamp, String aspectRmpName, String aspectValue);
}
