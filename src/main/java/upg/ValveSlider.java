/*
 * Shows a small dialog whose slider edits a pipe's opening, mapping the 0 to 1 value in pipe.open
 * onto 0 to 100. setPipe must come before open, because the slider reads pipe.open when it is
 * built, and open disposes any earlier dialog so only one stays visible.
 */
package upg;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

public class ValveSlider {
	Pipe pipe;
	JDialog dialog;
	JFrame frame;
	
	public void setPipe(Pipe pipe) {
		this.pipe = pipe; 
	}
	
	public void open() {
		if(dialog != null) dialog.dispose();
		dialog = new JDialog(frame, "valve controls");
		dialog.setLocationRelativeTo(null);
		dialog.setSize(new Dimension(200, 70));
		dialog.add(setValveControls());
		dialog.pack();
		dialog.setVisible(true);
	}
	
	private JPanel setValveControls() {
		JPanel defPanel = new JPanel();
		defPanel.setLayout(new BoxLayout(defPanel, BoxLayout.Y_AXIS));
		JLabel label = new JLabel("Valve controls: ");
		label.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 15));
		defPanel.add(label);
		defPanel.add(createSlider());
		JButton close = new JButton("Close");
		close.addActionListener(e -> {
			dialog.dispose();
		});
		defPanel.add(close);
		return defPanel;
	}
	
	private JSlider createSlider() {
		// The cast truncates, so an opening of 0.355 starts the slider at 35.
		JSlider sld = new JSlider(JSlider.HORIZONTAL, 0, 100, (int) (100 * pipe.open));
		sld.setMajorTickSpacing(20);
		sld.setMinorTickSpacing(10);
		sld.setPaintLabels(true);
		sld.setPaintTicks(true);
		sld.addChangeListener(e -> {
			// Every move writes back at once; a slider value of 60 sets open to 0.6.
			pipe.open = (double)(sld.getValue())/100;
		});
		
		return sld;
	}

}
