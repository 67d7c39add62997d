package upg;

import java.awt.geom.Point2D;

/**
 * A place in the network where pipes meet. A plain node holds no water; Reservoir extends it.
 */
public class NetworkNode {

	public Point2D position; // model coordinates, set anew when the node is dragged

	public NetworkNode(Point2D position) {
		this.position = position;
	}

	public double getX() {
		return position.getX();
	}

	public double getY() {
		return position.getY();
	}

}
