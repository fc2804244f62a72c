package com.lansatra.memleak.swingutils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out components top to bottom, each at its preferred height and the container's full width.
 */
public class VerticalLayout implements LayoutManager {

	private final int m_hgap;

	private final int m_vgap;

	/**
	 * @param hgap
	 *            space left and right of the components
	 * @param vgap
	 *            space between and around the components, top and bottom
	 */
	public VerticalLayout(int hgap, int vgap) {
		m_hgap = hgap;
		m_vgap = vgap;
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	public Dimension preferredLayoutSize(Container parent) {
		return size(parent, false);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return size(parent, true);
	}

	private Dimension size(Container parent, boolean minimum) {
		Insets in = parent.getInsets();
		int w = 0, h = m_vgap;
		for (Component c : parent.getComponents()) {
			if (c.isVisible()) {
				Dimension d = minimum ? c.getMinimumSize() : c.getPreferredSize();
				w = Math.max(w, d.width);
				h += d.height + m_vgap;
			}
		}
		return new Dimension(w + 2 * m_hgap + in.left + in.right, h + in.top + in.bottom);
	}

	public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		int width = parent.getWidth() - in.left - in.right - 2 * m_hgap;
		int y = in.top + m_vgap;
		for (Component c : parent.getComponents()) {
			if (c.isVisible()) {
				int h = c.getPreferredSize().height;
				c.setBounds(in.left + m_hgap, y, Math.max(0, width), h);
				y += h + m_vgap;
			}
		}
	}
}
