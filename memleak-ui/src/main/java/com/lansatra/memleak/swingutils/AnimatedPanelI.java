package com.lansatra.memleak.swingutils;

/**
 * The owner of a panel shown and hidden by an {@link AnimatedPanel}.
 */
public interface AnimatedPanelI {

	/**
	 * Really shows or hides the panel: called before a show animation starts and after a hide
	 * animation ends.
	 */
	void doSetVisible(boolean visible);
}
