package com.lansatra.memleak.swingutils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Shows or hides a panel by sliding its width open or closed.
 */
public class AnimatedPanel {

	private static final int TICK_MILLIS = 15;

	private final JComponent m_panel;

	private final AnimatedPanelI m_owner;

	public AnimatedPanel(JComponent panel, AnimatedPanelI owner) {
		m_panel = panel;
		m_owner = owner;
	}

	/**
	 * @param visible
	 *            true to show the panel, false to hide it
	 * @param speed
	 *            how fast: the width changes by <code>speed</code> tenths of the full width each
	 *            tick; a panel not on screen changes at once
	 */
	public void setVisibleByAnimation(final boolean visible, int speed) {
		m_panel.setPreferredSize(null);
		final Dimension full = m_panel.getPreferredSize();
		if (!m_panel.isShowing() && !visible || full.width <= 0) {
			m_owner.doSetVisible(visible);
			return;
		}
		final int step = Math.max(1, full.width * Math.max(1, speed) / 10);
		if (visible) {
			m_panel.setPreferredSize(new Dimension(0, full.height));
			m_owner.doSetVisible(true);
		}
		Timer timer = new Timer(TICK_MILLIS, null);
		timer.addActionListener(new ActionListener() {
			private int m_width = visible ? 0 : full.width;

			public void actionPerformed(ActionEvent e) {
				m_width += visible ? step : -step;
				if (visible ? m_width >= full.width : m_width <= 0) {
					((Timer) e.getSource()).stop();
					m_panel.setPreferredSize(null);
					if (!visible) {
						m_owner.doSetVisible(false);
					}
				} else {
					m_panel.setPreferredSize(new Dimension(m_width, full.height));
				}
				m_panel.revalidate();
			}
		});
		timer.start();
	}
}
