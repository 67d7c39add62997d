/*
 * Builds the water-network window and drives the simulation: main reads the glyph size, creates a
 * WaterNetwork with 4 passed to its constructor and assembles the frame, and a Swing timer then
 * steps the network and repaints the drawing panel every DELAY milliseconds. The network and the
 * on-screen panel sit in static fields that every listener shares, so the panel must exist before
 * the zoom controls read it. Buttons switch the speed mode, change the glyph size, and export or
 * print the network through fresh DrawingPanel instances built from the same network.
 */
package upg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

public class Test {
	/**
	 * Timer period in milliseconds, also the pause between steps in runSimulation; 20 ms gives
	 * about 50 steps per second.
	 */
	static final int DELAY = 20;

	static WaterNetwork wn;
	static int size;
	static DrawingPanel drawingPanel;

	public static void main(String[] args) throws InterruptedException {
		try {
			// Any failure here, such as a missing argument or text that is not an integer, falls
			// back to 100 px below.
			size = Integer.parseInt(args[0]);
		} catch (Exception e) {
			System.out.println("Spatne zadany paramet glyphSize" + e.getMessage());
			System.out.println("Nastavuji defaultne na 100 px");
			size = 100;
		}
		wn = new WaterNetwork(4);

		JFrame frame = new JFrame("Water network");
		frame.setPreferredSize(new Dimension(1080, 720));
		frame.add(getRoot());
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Steps and prints the network 100 times, sleeping DELAY ms between steps, so it blocks its
	 * thread for roughly 2 seconds.
	 */
	private static void runSimulation(WaterNetwork wn) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			wn.updateState();
			wn.printState();
			Thread.sleep(DELAY);
		}
	}

	private static JPanel getRoot() {
		JPanel panel = new JPanel(new BorderLayout());

		// Must be assigned before setZoomControls runs, because that method reads the static
		// drawingPanel field rather than taking a parameter.
		drawingPanel = getDrawingPanel();

		panel.add(drawingPanel, BorderLayout.CENTER);
		panel.add(getButtons(drawingPanel), BorderLayout.PAGE_END);
		panel.add(setZoomControls(), BorderLayout.EAST);

		start(drawingPanel);
		return panel;
	}

	private static DrawingPanel getDrawingPanel() {
		return new DrawingPanel(wn, size);
	}

	// hlavní časovač
	public static void start(final DrawingPanel drawingPanel) {
		// Each tick advances the model one step before asking for a repaint, so the panel draws
		// the updated state; the listener runs on the Swing event thread.
		Timer timer = new Timer(DELAY, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				wn.updateState();
				drawingPanel.repaint();
			}
		});
		// Puts the network in normal mode first, which matches getButtons, where Run normal starts
		// disabled.
		wn.runNormal();
		timer.start();
	}

	private static JPanel getButtons(DrawingPanel dp) {

		JPanel buttonPanel = new JPanel();
		JButton runFastBt = new JButton("Run fast");
		JButton runNormalBt = new JButton("Run normal");
		// Disabled because start has already selected normal speed; the two listeners below keep
		// exactly one of the pair enabled.
		runNormalBt.setEnabled(false);

		runFastBt.addActionListener(event -> {
			wn.runFast();
			runFastBt.setEnabled(false);
			runNormalBt.setEnabled(true);
		});

		runNormalBt.addActionListener(event -> {
			wn.runNormal();
			runFastBt.setEnabled(true);
			runNormalBt.setEnabled(false);
		});

		JLabel label1 = new JLabel("Simulation speed: ");
		JLabel label2 = new JLabel("Glyph size: ");
		label2.setMinimumSize(new Dimension(50, 20));

		JTextField textField = new JTextField(5);

		JButton setGlyphBt = new JButton("Set");
		setGlyphBt.addActionListener(event -> {
			try {
				// A parse failure, such as empty text or letters, skips setGlyphSize and shows the
				// warning dialog instead.
				dp.setGlyphSize(Integer.parseInt(textField.getText()));
			} catch (Exception e) {
				JOptionPane.showMessageDialog(dp, "Wrong format of size - must be a number", "Size erroe",
						JOptionPane.WARNING_MESSAGE);
			}
		});

		JButton exportBMButton = new JButton("export to image");
		exportBMButton.addActionListener(e -> {
			exportBitMap();
		});

		JButton printButton = new JButton("print");
		printButton.addActionListener(e -> {
			printNetwork();
		});

		label1.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
		label2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));

		buttonPanel.add(label1);
		buttonPanel.add(runNormalBt);
		buttonPanel.add(runFastBt);
		buttonPanel.add(label2);
		buttonPanel.add(textField);
		buttonPanel.add(setGlyphBt);
		buttonPanel.add(exportBMButton);
		buttonPanel.add(printButton);
		
		
		return buttonPanel;
	}

	/**
	 * Opens a small separate window asking for pixel dimensions; nothing is written until its
	 * button is pressed.
	 */
	public static void exportBitMap() {

		JFrame exportFrame = new JFrame("Export JPG");
		JPanel exportPanel = new JPanel(new GridLayout(3, 2, 10, 10));

		JLabel widthLabel = new JLabel(" Image width");
		JLabel heightLabel = new JLabel(" Image height");
		JTextField widthField = new JTextField();
		JTextField heightField = new JTextField();
		JButton exportButton = new JButton("Export image");

		exportPanel.add(widthLabel);
		exportPanel.add(widthField);
		exportPanel.add(heightLabel);
		exportPanel.add(heightField);
		exportPanel.add(new JLabel(""));
		exportPanel.add(exportButton);

		exportButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// The file is chosen before the sizes are parsed, so a bad width or height is
					// reported only after the save dialog closes.
					File file = getFile();
					int width = Integer.parseInt(widthField.getText());
					int height = Integer.parseInt(heightField.getText());

					// A new TYPE_INT_RGB image starts all black, which is why the whole area is
					// filled white before drawing; a zero or negative size makes this constructor
					// throw and ends in the catch below.
					BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
					Graphics2D g = bufferedImage.createGraphics();
					g.setColor(Color.WHITE);

					g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

					g.fill(new Rectangle(0, 0, width, height));
					// Renders through a new panel built from wn and the startup size, not through
					// the on-screen panel instance.
					new DrawingPanel(wn, size).printNetworkToBitMap(width, height, g);
					// Every failure in this block, including a parse error or a failed write, is
					// only printed to the console and no dialog is shown.
					ImageIO.write(bufferedImage, "jpg", file);
				} catch (Exception e1) {
					System.out.println("Problem with creating image: " + e1.getMessage());
				}
			}
		});

		exportFrame.setLocationRelativeTo(drawingPanel);
		exportFrame.setPreferredSize(new Dimension(400, 150));
		exportFrame.add(exportPanel);
		exportFrame.pack();
		exportFrame.setVisible(true);
	}

	private static File getFile() {
		JFileChooser fc = new JFileChooser();

		fc.setAcceptAllFileFilterUsed(false);
		fc.addChoosableFileFilter(new FileFilter() {

			@Override
			public String getDescription() {
				return ".jpg (image)";
			}

			@Override
			public boolean accept(File f) {
				// Matches any name ending in the letters jpg, case-sensitively and without
				// requiring the dot, so photo.JPG is hidden while myjpg is listed; directories
				// stay visible for navigation.
				if (f.isDirectory() || f.getName().endsWith("jpg"))
					return true;
				else
					return false;
			}
		});

		// The dialog's result is not checked, so the method returns whatever selection the chooser
		// holds, which is null if none was made.
		fc.showSaveDialog(null);
		return fc.getSelectedFile();
	}

	private static void printNetwork() {
		PrinterJob job = PrinterJob.getPrinterJob();
		// A fresh DrawingPanel serves as the Printable, built from the current network and the
		// startup glyph size.
		job.setPrintable(new DrawingPanel(wn, size));
		// printDialog returns false when the user cancels, and then nothing is printed.
		boolean doPrint = job.printDialog();
		if (doPrint) {
			try {
				job.print();
			} catch (PrinterException exception) {
				String message = "Error during printing " + exception.getMessage();
				JOptionPane.showMessageDialog(drawingPanel, message, "Print error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private static JPanel setZoomControls() {
		JPanel zoomPanel = new JPanel();

		zoomPanel.setLayout(new BoxLayout(zoomPanel, BoxLayout.Y_AXIS));
		// The first label shows the raw double, for example 100.0 %, while the listeners below
		// format to two decimals, for example 125.00 % for a zoom of 1.25.
		JLabel zoomLabel = new JLabel((100 * drawingPanel.getZoom()) + " %");
		JButton zoomInButton = new JButton("zoom +");
		JButton zoomOutButton = new JButton("zoom -");
		// Zooming out is enabled only while the zoom is above 1.
		zoomOutButton.setEnabled(false);

		zoomInButton.addActionListener(e -> {
			drawingPanel.increaseZoom();
			zoomLabel.setText(String.format("%.2f %%", (100 * drawingPanel.getZoom())));
			if (drawingPanel.getZoom() > 1)
				zoomOutButton.setEnabled(true);
		});

		zoomOutButton.addActionListener(e -> {
			drawingPanel.decreaseZoom();

			zoomLabel.setText(String.format("%.2f %%", 100 * drawingPanel.getZoom()));
			if (drawingPanel.getZoom() <= 1) {
				zoomOutButton.setEnabled(false);
				// Once the zoom is back at or below 1, the pan offset is cleared as well.
				drawingPanel.resetPan();
			}
		});

		zoomPanel.add(zoomLabel);
		zoomPanel.add(zoomInButton);
		zoomPanel.add(zoomOutButton);
		return zoomPanel;
	}

}
