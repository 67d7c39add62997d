package upg;

import java.awt.geom.Point2D;

/**
 * Reservoirs around one junction, each joined to it by a pipe. Water runs from the higher level
 * to the lower; the junction holds none.
 */
public class WaterNetwork {

	static final double FLOW_FACTOR = 2.0; // flow [m3/s] per m2 of open cross-section and m of head
	static final double NORMAL_STEP = 0.1; // simulated seconds per update
	static final double FAST_STEP = 1.0;

	public NetworkNode[] nodes;
	public Pipe[] pipes;

	private double time; // [s]
	private double step = NORMAL_STEP;

	/**
	 * Builds the given number of reservoirs placed on a circle around the junction. Reservoirs
	 * come first in nodes, the junction last.
	 */
	public WaterNetwork(int reservoirCount) {
		nodes = new NetworkNode[reservoirCount + 1];
		pipes = new Pipe[reservoirCount];

		NetworkNode junction = new NetworkNode(new Point2D.Double(100, 100));
		nodes[reservoirCount] = junction;

		for (int i = 0; i < reservoirCount; i++) {
			double angle = 2 * Math.PI * (i + 0.5) / reservoirCount;
			Point2D position = new Point2D.Double(100 + 80 * Math.cos(angle), 100 + 60 * Math.sin(angle));
			// Capacities, contents and levels differ from one reservoir to the next.
			double capacity = 600 + 300 * (i % 4);
			float initialContent = (float) (capacity * (0.9 - 0.2 * (i % 4)));
			float minLevel = i % 3;
			float maxLevel = minLevel + 6 + 2 * (i % 3);
			nodes[i] = new Reservoir(capacity, initialContent, minLevel, maxLevel, position);
			pipes[i] = new Pipe(nodes[i], junction, 0.3 + 0.2 * (i % 3));
		}
	}

	/**
	 * Advances the time by one step. The junction's head is the one at which the flows of its
	 * pipes sum to zero, so the water leaving one reservoir arrives in the others.
	 */
	public void updateState() {
		double conductance = 0;
		double weightedHead = 0;
		for (Pipe pipe : pipes) {
			conductance += conductance(pipe);
			weightedHead += conductance(pipe) * ((Reservoir) pipe.start).level();
		}

		// With every valve closed no pipe conducts, and the head does not matter.
		double junctionHead = conductance > 0 ? weightedHead / conductance : 0;

		for (Pipe pipe : pipes) {
			Reservoir reservoir = (Reservoir) pipe.start;
			pipe.flow = conductance(pipe) * (reservoir.level() - junctionHead);
			reservoir.content = Math.min(reservoir.capacity, Math.max(0, reservoir.content - pipe.flow * step));
		}
		time += step;
	}

	/** Flow [m3/s] per m of head difference between the pipe's ends. */
	private double conductance(Pipe pipe) {
		return FLOW_FACTOR * pipe.crossSection * pipe.open;
	}

	public void runNormal() {
		step = NORMAL_STEP;
	}

	public void runFast() {
		step = FAST_STEP;
	}

	public double currentSimulationTime() {
		return time;
	}

	public void printState() {
		System.out.printf("time %.1f s%n", time);
		for (NetworkNode node : nodes) {
			if (node instanceof Reservoir) {
				System.out.printf("  reservoir content %.2f m3%n", ((Reservoir) node).content);
			}
		}
		for (Pipe pipe : pipes) {
			System.out.printf("  pipe flow %.2f m3/s%n", pipe.flow);
		}
	}

}
