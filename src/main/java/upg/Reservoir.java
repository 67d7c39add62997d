/*
 * A network node with a capacity and current content, from which it derives a fill fraction and a
 * level.
 */
package upg;

import java.awt.geom.Point2D;

public class Reservoir extends NetworkNode {

	public double capacity; // [m3]
	public double content; // [m3]

	private double maxLevel; // [m]
	private double minLevel; // [m]

	public double level() {
		// Example: content at half capacity with levels 2 and 6 gives 4.
		return minLevel + (content / capacity) * (maxLevel - minLevel);
	}

	public Reservoir(double capacity, float initialContent, float minLevel, float maxLevel, Point2D position) {
		super(position);
		this.capacity = capacity;
		this.content = initialContent;
		this.minLevel = minLevel;
		this.maxLevel = maxLevel;
	}
	
	public double getFill() {
		return (this.content/ this.capacity);
	}

}
