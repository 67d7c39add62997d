/*
 * Drives the running Swing program end to end: start() sends standard output into a buffer, calls
 * the program's main with no arguments and waits for its "Water network" frame. Each test then
 * clicks buttons, dispatches mouse events to the drawing panel and waits for the windows these
 * open. Swing state is touched only inside edt() or run(), on the event dispatch thread, and hit
 * shapes are read after paint() so they match the current state. The tests share one frame and
 * panel, so the ones that change glyph size, pan, node position, speed or valve opening set them
 * back at the end.
 */
package upg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.print.PrintServiceLookup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program as a user does, without a glyph size, and works each job through its
 * windows. Needs a display (Xvfb); the print jobs need a print service (stubs/printer.sh).
 */
class ProgramTest {

	/**
	 * Collects everything the program prints, so tests can look for its messages; it is static so
	 * it lasts across all test instances.
	 */
	static final ByteArrayOutputStream console = new ByteArrayOutputStream();
	static JFrame frame;
	static DrawingPanel panel;

	@BeforeAll
	static void start() throws Exception {
		// Redirected before main runs, so the startup notice is captured too; autoflush makes each
		// printed line reach the buffer at once.
		System.setOut(new PrintStream(console, true));
		// Called from the test thread, so the frame may show only later; waitFor polls for it.
		upg.Test.main(new String[0]);
		frame = (JFrame) waitFor(() -> window("Water network"));
		panel = upg.Test.drawingPanel;
	}

	/**
	 * Each try runs the check on the event thread; a null or Boolean.FALSE result means "not yet",
	 * anything else is returned. 300 tries at 100 ms give about 30 seconds before the test fails.
	 */
	static <T> T waitFor(Callable<T> found) throws Exception {
		for (int i = 0; i < 300; i++) {
			T t = edt(found);
			if (t != null && !Boolean.FALSE.equals(t)) return t;
			Thread.sleep(100);
		}
		// fail throws, so reaching it ends the test; its generic return type lets it stand as the
		// method's result.
		return fail("timed out");
	}

	static <T> T edt(Callable<T> call) throws Exception {
		// A one-element array carries the result out of the lambda, because a captured local can't
		// be assigned; invokeAndWait blocks until the call has run, so result[0] is set by the
		// time it is read.
		Object[] result = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				// Runnable can't throw checked exceptions, so they are wrapped; invokeAndWait then
				// hands the failure to the caller as an InvocationTargetException.
				throw new RuntimeException(e);
			}
		});
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	static void run(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}

	static Window window(String title) {
		for (Window w : Window.getWindows()) {
			// Only frames and dialogs carry titles; any other window gets null and never matches.
			String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
			// isShowing skips disposed or hidden windows, such as a chart closed by an earlier
			// test with the same title.
			if (w.isShowing() && title.equals(t)) return w;
		}
		return null;
	}

	/**
	 * Depth-first, in component order: a matching component is returned before its children are
	 * searched, and null comes back when nothing matches anywhere below.
	 */
	static <T extends Component> T find(Container in, Class<T> type, Predicate<T> test) {
		for (Component c : in.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null) return found;
			}
		}
		return null;
	}

	static JButton button(Container in, String text) {
		return find(in, JButton.class, b -> text.equals(b.getText()));
	}

	/** Paints the panel now, so its hit shapes are those of the current state. */
	static void paint() throws Exception {
		// Unlike repaint, paintImmediately paints before it returns, so the panel's shapes are up
		// to date for the next line.
		run(() -> panel.paintImmediately(0, 0, panel.getWidth(), panel.getHeight()));
	}

	static Point2D center(Shape shape) {
		Rectangle2D box = shape.getBounds2D();
		return new Point2D.Double(box.getCenterX(), box.getCenterY());
	}

	static void mouse(int id, Point2D at) throws Exception {
		// A click gets click count 1, other events 0. The coordinates are cut to whole pixels,
		// which is why positions are compared within 1.
		run(() -> panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), 0, (int) at.getX(),
				(int) at.getY(), id == MouseEvent.MOUSE_CLICKED ? 1 : 0, false, MouseEvent.BUTTON1)));
	}

	static File[] printed() {
		// PDFs are expected in a PDF folder in the home directory; a missing folder counts as
		// nothing printed.
		File[] files = new File(System.getProperty("user.home"), "PDF").listFiles();
		return files == null ? new File[0] : files;
	}

	/** Presses Print in the print dialog that the given button opens and waits for the PDF. */
	static void print(JButton button) throws Exception {
		// Without a default print service the test is skipped, not failed.
		assumeTrue(PrintServiceLookup.lookupDefaultPrintService() != null, "no print service");
		int before = printed().length;
		// invokeLater rather than run: the print dialog would hold up invokeAndWait until it
		// closed.
		SwingUtilities.invokeLater(button::doClick);
		Window dialog = waitFor(() -> window("Print"));
		SwingUtilities.invokeLater(button(dialog, "Print")::doClick);
		// Printing is done when the folder holds more files than before the click.
		waitFor(() -> printed().length > before);
	}

	@Test
	void startOpensTheWindowAndRunsTheSimulation() throws Exception {
		// Started with no glyph size, the program prints this notice and the panel's size is 100.
		assertTrue(console.toString().contains("Nastavuji defaultne na 100 px"));
		assertEquals(100, panel.size);
		paint();
		assertEquals(5, panel.shapes.length);
		assertEquals(4, panel.valveArea.shapes.length);
		// No update is called here, so the time can only pass by the running program's own
		// updates; after more than one simulated second the content of reservoir 0 must have
		// changed.
		double time = upg.Test.wn.currentSimulationTime();
		double content = ((Reservoir) upg.Test.wn.nodes[0]).content;
		waitFor(() -> upg.Test.wn.currentSimulationTime() > time + 1);
		assertNotEquals(content, ((Reservoir) upg.Test.wn.nodes[0]).content);
	}

	/**
	 * Runs one update on the event thread and returns the simulated seconds it added, which is the
	 * step in use.
	 */
	static double step() throws Exception {
		return edt(() -> {
			double time = upg.Test.wn.currentSimulationTime();
			upg.Test.wn.updateState();
			return upg.Test.wn.currentSimulationTime() - time;
		});
	}

	@Test
	void speedButtonsSwitchTheSpeed() throws Exception {
		JButton fast = button(frame, "Run fast");
		JButton normal = button(frame, "Run normal");
		run(fast::doClick);
		// After each click only the button for the other speed is enabled.
		assertFalse(fast.isEnabled());
		assertTrue(normal.isEnabled());
		// One update after Run fast adds FAST_STEP, 1.0 s; after Run normal it adds NORMAL_STEP,
		// 0.1 s.
		assertEquals(WaterNetwork.FAST_STEP, step(), 1e-9);
		run(normal::doClick);
		assertTrue(fast.isEnabled());
		assertFalse(normal.isEnabled());
		assertEquals(WaterNetwork.NORMAL_STEP, step(), 1e-9);
	}

	@Test
	void glyphSizeIsSetOrTheWarningShown() throws Exception {
		JTextField field = find(frame, JTextField.class, f -> true);
		JButton set = button(frame, "Set");
		run(() -> {
			field.setText("40");
			set.doClick();
		});
		paint();
		// reservoir 3 has the largest capacity, so its square is the glyph size
		assertEquals(40 * panel.getZoom(), panel.shapes[3].getBounds2D().getWidth(), 1);

		// A non-number must bring up the warning window with this title and leave the size at 40.
		run(() -> field.setText("big"));
		// Clicked with invokeLater, so the test can go on waiting for the warning while the click
		// is handled.
		SwingUtilities.invokeLater(set::doClick);
		Window warning = waitFor(() -> window("Size erroe"));
		run(warning::dispose);
		assertEquals(40, panel.size);
		// Puts the default size back for the tests that follow.
		run(() -> panel.setGlyphSize(100));
	}

	@Test
	void zoomScalesTheDrawingAndZoomOutResetsThePan() throws Exception {
		JButton in = button(frame, "zoom +");
		JButton out = button(frame, "zoom -");
		// The zoom label is the one whose text ends in a percent sign.
		JLabel label = find(frame, JLabel.class, l -> l.getText().endsWith("%"));
		paint();
		double width = panel.shapes[3].getBounds2D().getWidth();
		run(in::doClick);
		paint();
		assertEquals("120.00 %", label.getText());
		assertTrue(out.isEnabled());
		// One zoom + scales by 1.2: the label reads 120.00 % and a square 100 px wide becomes 120
		// px.
		assertEquals(1.2 * width, panel.shapes[3].getBounds2D().getWidth(), 1);

		// A pan is set so that the test can see zoom - clear it.
		run(() -> panel.panX = 30);
		run(out::doClick);
		assertEquals("100.00 %", label.getText());
		assertFalse(out.isEnabled());
		// Back at 100 %, zoom - is disabled and the pan is reset to 0.
		assertEquals(0, panel.panX);
	}

	@Test
	void draggingTheBackgroundPans() throws Exception {
		paint();
		Point2D reservoir = center(panel.shapes[0]);
		// (5, 5) is taken to be background, off every shape; dragging from there to (25, 15) must
		// shift the drawing by (20, 10).
		mouse(MouseEvent.MOUSE_MOVED, new Point2D.Double(5, 5));
		mouse(MouseEvent.MOUSE_DRAGGED, new Point2D.Double(5, 5));
		mouse(MouseEvent.MOUSE_DRAGGED, new Point2D.Double(25, 15));
		paint();
		assertEquals(reservoir.getX() + 20, center(panel.shapes[0]).getX(), 1);
		assertEquals(reservoir.getY() + 10, center(panel.shapes[0]).getY(), 1);
		// Clears the pan for the other tests.
		run(panel::resetPan);
	}

	@Test
	void draggingANodeMovesItAndItsPipe() throws Exception {
		paint();
		// The original Point2D is kept so it can be put back after the drag.
		Point2D position = upg.Test.wn.nodes[0].position;
		Point2D to = center(panel.shapes[0]);
		Point2D arrow = center(panel.pipeData.shapes[0]);
		// The target is the reservoir's center moved 10 right and 6 down; after the drag the
		// reservoir is centered there and the pipe's arrow has moved 5 in x, half of the 10.
		to.setLocation(to.getX() + 10, to.getY() + 6);
		mouse(MouseEvent.MOUSE_MOVED, to);
		mouse(MouseEvent.MOUSE_DRAGGED, to);
		paint();
		assertEquals(to.getX(), center(panel.shapes[0]).getX(), 1);
		assertEquals(to.getY(), center(panel.shapes[0]).getY(), 1);
		assertEquals(arrow.getX() + 5, center(panel.pipeData.shapes[0]).getX(), 1);
		// Restores the node so later tests find it where it started.
		run(() -> upg.Test.wn.nodes[0].position = position);

		// a network that lists its junction first: the dragged reservoir moves, not the junction
		WaterNetwork junctionFirst = new WaterNetwork(4);
		// Arrays.asList writes through to the array, so reversing it turns [r0, r1, r2, r3,
		// junction] into [junction, r3, r2, r1, r0] before the panel is built.
		Collections.reverse(Arrays.asList(junctionFirst.nodes));
		DrawingPanel other = new DrawingPanel(junctionFirst, 100);
		Point2D junction = junctionFirst.nodes[0].position;
		Point2D reservoir = other.reservoirs[0].position;
		run(() -> {
			other.setSize(800, 600);
			// Painting into an off-screen image builds the hit shapes without showing the panel.
			other.paint(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).createGraphics());
			// The drag listener is called directly, with no press or move before it, at the first
			// shape's center shifted by (10, 6).
			other.getMouseMotionListeners()[0].mouseDragged(new MouseEvent(other, MouseEvent.MOUSE_DRAGGED, 0, 0,
					(int) center(other.shapes[0]).getX() + 10, (int) center(other.shapes[0]).getY() + 6, 0, false));
		});
		// assertSame: the junction keeps its very Point2D object, while the dragged reservoir gets
		// a new position.
		assertSame(junction, junctionFirst.nodes[0].position);
		assertNotEquals(reservoir, other.reservoirs[0].position);
	}

	@Test
	void valveSliderSetsTheOpening() throws Exception {
		paint();
		Pipe pipe = upg.Test.wn.pipes[1];
		// Clicking the second valve's shape opens its dialog; slider values 0..100 map to openings
		// 0..1.
		mouse(MouseEvent.MOUSE_CLICKED, center(panel.valveArea.shapes[1]));
		Window dialog = waitFor(() -> window("valve controls"));
		JSlider slider = find(dialog, JSlider.class, s -> true);
		assertEquals(100, slider.getValue());
		run(() -> slider.setValue(0));
		assertEquals(0, pipe.open);
		step();
		// With open 0 the pipe's conductance, FLOW_FACTOR · crossSection · open, is 0, so its flow
		// is exactly 0 whatever the head difference.
		assertEquals(0, pipe.flow, 0);
		run(() -> slider.setValue(100));
		assertEquals(1, pipe.open);
		run(button(dialog, "Close")::doClick);
	}

	/** Clicks the shape; paint() first, so that it is where it is drawn. */
	static JFrame openChart(String title, Shape shape) throws Exception {
		mouse(MouseEvent.MOUSE_CLICKED, center(shape));
		return (JFrame) waitFor(() -> window(title));
	}

	/** Opens the chart again: the series, growing past the axis end, no longer changes the closed one. */
	static JFrame reopenChart(JFrame chart, String title, Shape shape) throws Exception {
		// The first chart's frame is still open here; its chart and series are taken before the
		// same shape is clicked again.
		JFreeChart closed = find(chart, ChartPanel.class, c -> true).getChart();
		XYSeries series = ((XYSeriesCollection) closed.getXYPlot().getDataset()).getSeries(0);
		JFrame reopened = openChart(title, shape);
		int[] changes = { 0 };
		run(() -> {
			closed.addChangeListener(e -> changes[0]++);
			// Adding a point past the largest x and removing it leaves the series as it was, but
			// fires changes that the first chart must not pass on.
			series.add(series.getMaxX() + 100, 0);
			series.remove(series.getItemCount() - 1);
		});
		assertEquals(0, changes[0]);
		return reopened;
	}

	@Test
	void arrowOpensTheGrowingFlowChart() throws Exception {
		paint();
		JFrame chart = openChart("Pipe flow", panel.pipeData.shapes[2]);
		XYPlot plot = find(chart, ChartPanel.class, c -> true).getChart().getXYPlot();
		// The chart shows the panel's own series object, so it grows as the panel paints.
		assertSame(panel.pipeData.data[2], ((XYSeriesCollection) plot.getDataset()).getSeries(0));
		// one repaint adds one sample: the time in minutes and the flow
		double[] sample = edt(() -> {
			// The count, the repaint and the expected values all happen in one event-thread task,
			// so no other repaint or update can slip in between.
			int count = panel.pipeData.data[2].getItemCount();
			panel.paintImmediately(0, 0, panel.getWidth(), panel.getHeight());
			return new double[] { count, upg.Test.wn.currentSimulationTime() / 60, upg.Test.wn.pipes[2].flow };
		});
		int count = (int) sample[0];
		assertEquals(count + 1, panel.pipeData.data[2].getItemCount());
		// x is simulated time in minutes, so 90 s is stored as 1.5.
		assertEquals(sample[1], panel.pipeData.data[2].getX(count).doubleValue());
		assertEquals(sample[2], panel.pipeData.data[2].getY(count).doubleValue());
		run(reopenChart(chart, "Pipe flow", panel.pipeData.shapes[2])::dispose);
	}

	@Test
	void reservoirOpensItsContentChart() throws Exception {
		paint();
		JFrame chart = openChart("Reservoir content", panel.shapes[1]);
		XYPlot plot = find(chart, ChartPanel.class, c -> true).getChart().getXYPlot();
		assertSame(panel.resData.data[1], ((XYSeriesCollection) plot.getDataset()).getSeries(0));
		// The range axis is fixed from 0 up to the reservoir's capacity.
		assertEquals(0, plot.getRangeAxis().getLowerBound());
		assertEquals(((Reservoir) upg.Test.wn.nodes[1]).capacity, plot.getRangeAxis().getUpperBound());
		run(reopenChart(chart, "Reservoir content", panel.shapes[1])::dispose);
	}

	@Test
	void printChartPrintsTheChart() throws Exception {
		paint();
		JFrame chart = openChart("Reservoir content", panel.shapes[2]);
		print(button(chart, "print chart"));
		run(chart::dispose);
	}

	static JPanel openExport() throws Exception {
		run(button(frame, "export to image")::doClick);
		// The form is the GridLayout panel inside the Export JPG window.
		return find(waitFor(() -> window("Export JPG")), JPanel.class, p -> p.getLayout() instanceof GridLayout);
	}

	static JFileChooser export(JPanel form, String width, String height) throws Exception {
		// The form's component order is relied on: index 1 is the width field, 3 the height field
		// and 5 the button that goes on.
		run(() -> {
			((JTextField) form.getComponent(1)).setText(width);
			((JTextField) form.getComponent(3)).setText(height);
		});
		// invokeLater, since the Save file chooser would hold up invokeAndWait until it closed.
		SwingUtilities.invokeLater(((JButton) form.getComponent(5))::doClick);
		return find(waitFor(() -> window("Save")), JFileChooser.class, c -> true);
	}

	@Test
	void exportWritesAJpgOfTheGivenSize(@TempDir File dir) throws Exception {
		JPanel form = openExport();
		JFileChooser chooser = export(form, "640", "480");
		File file = new File(dir, "network.jpg");
		run(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// Polls until the file has bytes; a null from ImageIO.read means not readable yet and
		// keeps the wait going.
		BufferedImage image = waitFor(() -> file.length() > 0 ? ImageIO.read(file) : null);
		assertEquals(640, image.getWidth());
		assertEquals(480, image.getHeight());
		run(SwingUtilities.getWindowAncestor(form)::dispose);
	}

	@Test
	void cancelledExportReportsTheProblem() throws Exception {
		JPanel form = openExport();
		run(export(form, "640", "480")::cancelSelection);
		// Cancelling the chooser must make the program print this message.
		waitFor(() -> console.toString().contains("Problem with creating image: "));
		run(SwingUtilities.getWindowAncestor(form)::dispose);
	}

	@Test
	void printPrintsTheNetwork() throws Exception {
		print(button(frame, "print"));
	}

	@Test
	void theNetworkFitsOnOnePage() throws Exception {
		// A fresh panel that is never shown, so printing works on it alone.
		DrawingPanel page = new DrawingPanel(new WaterNetwork(4), 100);
		PageFormat format = new PageFormat();
		// 612 × 792 matches the default PageFormat's paper size in points.
		Graphics2D g = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB).createGraphics();
		assertEquals(Printable.PAGE_EXISTS, page.print(g, format, 0));
		// The rectangle starts at 0, 0 with the imageable width and height, so the shapes are
		// checked against the imageable size and not its offset on the paper.
		Rectangle2D area = new Rectangle2D.Double(0, 0, format.getImageableWidth(), format.getImageableHeight());
		for (Shape shape : page.shapes) {
			assertTrue(area.contains(shape.getBounds2D()), "drawn within the printable area");
		}
		// Only page 0 exists; any later index is refused.
		assertEquals(Printable.NO_SUCH_PAGE, page.print(g, format, 1));
	}

}
