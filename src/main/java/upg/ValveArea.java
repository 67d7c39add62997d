/*
 * Keeps one click shape per pipe, filled in order by add and rewound by reset; getClickedIndex
 * returns the index of the first shape containing the mouse point, or -1.
 */
package upg;

import java.awt.Shape;
import java.awt.event.MouseEvent;

public class ValveArea {
	Pipe [] pipes;
	Shape [] shapes;
	int index;
	
	public ValveArea(Pipe []pipes) {
		this.pipes = pipes;
		index = 0;
		shapes = new Shape[this.pipes.length];
	}
	
	public void add(Shape s) {
		shapes[index] = s;
		index++;
	}
	
	public void reset() {
		index = 0;
	}
	
	public int getClickedIndex(MouseEvent me) {
		for(int i = 0; i < shapes.length; i++) {
			if(shapes[i].contains(me.getPoint())) {
				return i;
			}
		}
		return -1;
	}
}
