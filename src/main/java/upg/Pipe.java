package upg;

/**
 * A pipe between two nodes, with a valve on it.
 */
public class Pipe {

	public NetworkNode start;
	public NetworkNode end;
	public double crossSection; // [m2]
	public double flow; // [m3/s], positive from start to end, negative the other way
	public double open = 1; // valve opening, 0 (closed) .. 1 (fully open)

	public Pipe(NetworkNode start, NetworkNode end, double crossSection) {
		this.start = start;
		this.end = end;
		this.crossSection = crossSection;
	}

}
