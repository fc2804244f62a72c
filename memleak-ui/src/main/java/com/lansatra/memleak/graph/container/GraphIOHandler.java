/*
 * Renders a graph view into an image and saves it where the user picks. The chooser offers JPEG
 * and PNG filters with PNG preselected, but the file ending, not the chosen filter, decides the
 * format. Write failures go to the app context's exception handler.
 */
package com.lansatra.memleak.graph.container;

import com.lansatra.mc.memleak.ui.Messages;
import com.lansatra.memleak.application.MemleakAppContext;
import com.lansatra.memleak.graph.view.GraphView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Writes graphs to files.
 */
public class GraphIOHandler {

	private static final int MARGIN = 30;

	private GraphIOHandler() {
	}

	/**
	 * Asks for a file and writes the graph there as a PNG or JPEG image, picked by the file's
	 * ending (PNG when it has none).
	 */
	public static void exportGraph(GraphView graphView, MemleakAppContext context) {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(Messages.Graph_EXPORT_TITLE);
		chooser.addChoosableFileFilter(new FileNameExtensionFilter("JPEG image (*.jpg)", "jpg", "jpeg"));
		FileNameExtensionFilter png = new FileNameExtensionFilter("PNG image (*.png)", "png");
		chooser.addChoosableFileFilter(png);
		chooser.setFileFilter(png);
		if (chooser.showSaveDialog(graphView) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = chooser.getSelectedFile();
		String name = file.getName().toLowerCase();
		// Only .jpg or .jpeg give JPEG, so graph.gif is written as PNG to graph.gif.png.
		String format = name.endsWith(".jpg") || name.endsWith(".jpeg") ? "jpg" : "png";
		if (!name.endsWith(".png") && format.equals("png")) {
			file = new File(file.getPath() + ".png");
		}
		Rectangle2D bounds = graphView.getGraphBounds();
		// The image is the graph bounds rounded up plus a 30-pixel margin on each side: bounds of
		// 400.2 by 100 give 461 by 160.
		BufferedImage image = new BufferedImage((int) Math.ceil(bounds.getWidth()) + 2 * MARGIN,
				(int) Math.ceil(bounds.getHeight()) + 2 * MARGIN, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		// paintGraph puts the graph's top left at 0, 0, so shifting by the margin keeps it inside
		// the white border.
		g.translate(MARGIN, MARGIN);
		graphView.paintGraph(g, 1.0);
		g.dispose();
		try {
			// ImageIO.write returns false rather than throwing when no writer fits the format, so
			// that case becomes an IOException.
			if (!ImageIO.write(image, format, file)) {
				throw new IOException("No writer for " + format + " images");
			}
		} catch (IOException e) {
			context.handleException(e);
		}
	}
}
