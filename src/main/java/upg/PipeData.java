/*
 * Records one flow-over-time series per pipe, plus the screen areas of the pipes' flow arrows, and
 * opens a chart window for the pipe whose arrow is clicked. DrawingPanel calls reset and then
 * addShape once per pipe in pipe order on each draw, so slot i belongs to wn.pipes[i]. It also
 * calls collectFlow once per paint. Only one chart window is kept: opening another disposes the
 * previous one and detaches the old chart from its series. The time axis widens as samples arrive,
 * and a button prints the chart.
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

public class PipeData {
	WaterNetwork wn;
	
	/**
	 * data[i] and shapes[i] belong to wn.pipes[i].
	 */
	XYSeries[] data;
	Shape[] shapes;
	int index;
	
	/**
	 * Chart panel of the open window, used by print; listener is the one attached to its series,
	 * kept so it can be removed.
	 */
	ChartPanel panel;
	JFrame frame;
	SeriesChangeListener listener;
	
	public PipeData (WaterNetwork wn){
		this.wn = wn;
		
		data = new XYSeries[wn.pipes.length];
		index = 0;
		
		shapes = new Shape[wn.pipes.length];
		
		for(int i=0;i<data.length;i++) {
			data[i] = new XYSeries("Pipe flow");
		}	
	}
	
	public void collectFlow() {
		for(int i=0;i<data.length;i++) {
			// Time is divided by 60 for the minutes axis. Each add notifies the series' listeners,
			// which may widen an open chart's axis.
			data[i].add(wn.currentSimulationTime()/60.0,wn.pipes[i].flow);
		}
		
	}
	
	public void addShape (Shape shapeToAdd) {
		// Expects reset before each drawing pass, with at most one add per pipe.
		shapes[index] = shapeToAdd;
		index++;
	}
	
	public void reset() {
		index = 0;
	}
	
	public void getClickedIndex(MouseEvent e){
		// The first arrow containing the point wins.
		for (int i = 0;i<shapes.length;i++) {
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
		
		frame = new JFrame("Pipe flow");
		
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
	    JFreeChart chart = ChartFactory.createXYLineChart("Pipe flow", "time [min]", "flow [m^3/s]",dataset);
	    
	    chart.getPlot().setBackgroundPaint(Color.WHITE);
	    XYPlot plot = (XYPlot)chart.getPlot();
	    chart.setAntiAlias(true);
	    
	    plot.setRangeZeroBaselineVisible(true);
	    
	    plot.getRenderer().setSeriesPaint(0, Color.blue);
	    plot.setRangeGridlinesVisible(true);
	    ValueAxis domainAxis = plot.getDomainAxis();
	    domainAxis.setRange(0.0, 5);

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
