/*
 * Keeps one content-over-time series per reservoir, plus the screen squares of the reservoirs, and
 * opens a chart window for the reservoir that is clicked. DrawingPanel passes its reservoirs array
 * and, on each draw, calls reset and then addShape once per reservoir in that order, so slot i
 * belongs to reservoirs[i]. It calls collectContent once per paint. Only one chart window is kept:
 * opening another disposes the previous one and detaches the old chart from its series. A button
 * prints the chart.
 */
package upg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.general.SeriesChangeEvent;
import org.jfree.data.general.SeriesChangeListener;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class ReservoirData {
	WaterNetwork wn;
	
	XYSeries[] data;
	Shape[] shapes;
	int index;
	
	/**
	 * Same order as DrawingPanel draws them, so data[i] and shapes[i] belong to reservoirs[i].
	 */
	Reservoir[] reservoirs;
	/**
	 * Chart panel of the open window, used by print; listener is kept so it can be detached.
	 */
	ChartPanel panel;
	JFrame frame;
	SeriesChangeListener listener;

	
	public ReservoirData (WaterNetwork wn, Reservoir[] reservoirs){
		this.wn = wn;
		index = 0;
		
		this.reservoirs = reservoirs;
		
		shapes = new Shape[reservoirs.length];
		data = new XYSeries[reservoirs.length];
		
		for(int i=0;i<data.length;i++) {
			data[i] = new XYSeries("Reservoir content");
		}	
	}
	
	public void collectContent() {
		for(int i=0;i<reservoirs.length;i++) {
			// Time is divided by 60 for the minutes axis. Each add may widen an open chart's time
			// axis through its listener.
			data[i].add(wn.currentSimulationTime()/60.0,reservoirs[i].content);
		}
		
	}
	
	public void addShape (Shape shapeToAdd) {
		// Expects reset before each drawing pass, with at most one add per reservoir.
		shapes[index] = shapeToAdd;
		index++;
	}
	
	public void reset() {
		index = 0;
	}
	
	public void getClickedIndex(MouseEvent e){
		for (int i = 0;i<shapes.length;i++) {
			// The first square containing the point wins.
			if (shapes[i].contains(e.getPoint())) {
				makeFrame(i);
				return;
			}
		}			
	}

	public void makeFrame(int index) {
		
		if(frame != null){
			frame.dispose();
			// The closed chart stops following its series.
			XYSeriesCollection shown = (XYSeriesCollection) this.panel.getChart().getXYPlot().getDataset();
			// removeAllSeries empties the old dataset, so it no longer holds the series that keeps
			// receiving samples.
			shown.getSeries(0).removeChangeListener(listener);
			shown.removeAllSeries();
		}
		
		frame = new JFrame("Reservoir content");
		
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(makeChart(index), BorderLayout.CENTER);
		JButton button = new JButton("print chart");
		// Prints the chart panel kept in the field, not the wrapper that holds the button.
		button.addActionListener(a-> this.print());
		panel.add(button,BorderLayout.PAGE_END);

		frame.add(panel);
		frame.pack();
		frame.setVisible(true);
	}

	
	public JPanel makeChart(int index) {

	    XYSeriesCollection dataset = new XYSeriesCollection();
	    dataset.addSeries(data[index]);
	    JFreeChart chart = ChartFactory.createXYLineChart("Reservoir content", "time [min]", "content [m^3]",dataset);
	    
	    chart.getPlot().setBackgroundPaint(Color.WHITE);
	    XYPlot plot = (XYPlot)chart.getPlot();
	    chart.setAntiAlias(true);
	    
	    plot.getRenderer().setSeriesPaint(0, Color.blue);
	    
	    plot.setRangeGridlinesVisible(true);
	    ValueAxis domainAxis = plot.getDomainAxis();
	    domainAxis.setRange(0.0, 5);
	    domainAxis.setAutoTickUnitSelection(true);
	    
	    // The content axis runs from 0 to this reservoir's capacity, so a full reservoir reaches
	    // the top.
	    plot.getRangeAxis().setRange(0.0,reservoirs[index].capacity);
	    
	    panel = new ChartPanel(chart);
	    
	    // When the latest time passes the shown range, the range doubles from 5 to 10 to 20
	    // minutes. Each change doubles it at most once.
	    data[index].addChangeListener(listener = new SeriesChangeListener() {
	    	double max = 5;
			@Override
			public void seriesChanged(SeriesChangeEvent event) {
				if(max < data[index].getMaxX()) {
					max=max*2;
					domainAxis.setRange(0.0, max);
				}
			}
		});
	    
	    return panel;
	}
	
	public void print() {

		PrinterJob printJob = PrinterJob.getPrinterJob();
		printJob.setPrintable(panel);

		if (printJob.printDialog()){
			try {
				printJob.print();
			} catch (PrinterException pe) {
				String alertText = "Error during printing " + pe.getMessage();
				JOptionPane.showMessageDialog(panel, alertText, "Print error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	
	
}
