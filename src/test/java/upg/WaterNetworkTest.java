/*
 * Checks the simulation without any window, on a new four-reservoir WaterNetwork for each test,
 * since JUnit creates a fresh instance per test method. total() sums the reservoirs' contents so
 * that tests can check water is neither made nor lost.
 */
package upg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WaterNetworkTest {

	WaterNetwork wn = new WaterNetwork(4);

	Reservoir reservoir(int i) {
		return (Reservoir) wn.nodes[i];
	}

	double total() {
		double total = 0;
		// One reservoir per pipe, at indices 0..3; the junction, last in nodes, is left out.
		for (int i = 0; i < wn.pipes.length; i++) {
			total += reservoir(i).content;
		}
		return total;
	}

	@Test
	void waterRunsFromTheHigherLevelToTheLowerAndTheTotalIsKept() {
		double total = total();
		for (int step = 0; step < 600; step++) {
			int high = 0, low = 0;
			for (int i = 0; i < wn.pipes.length; i++) {
				// High and low are found before the update; the strict comparisons keep the lower
				// index on a tie.
				if (reservoir(i).level() > reservoir(high).level()) high = i;
				if (reservoir(i).level() < reservoir(low).level()) low = i;
			}
			wn.updateState();
			// A positive flow runs from the reservoir (start) to the junction, so the highest
			// reservoir drains.
			assertTrue(wn.pipes[high].flow > 0, "the highest reservoir drains");
			assertTrue(wn.pipes[low].flow < 0, "the lowest reservoir fills");
			// The junction head is the conductance-weighted mean level, so Σc·L − head·Σc = 0 and
			// the flows cancel: what one reservoir loses the others gain.
			assertEquals(total, total(), 1e-6);
		}
	}

	@Test
	void theFastStepEvensTheLevelsOutWithoutOvershooting() {
		// FAST_STEP is 1 s, so 1800 updates cover 30 simulated minutes.
		wn.runFast();
		double spread = Double.MAX_VALUE;
		for (int step = 0; step < 1800; step++) {
			double time = wn.currentSimulationTime();
			wn.updateState();
			assertEquals(WaterNetwork.FAST_STEP, wn.currentSimulationTime() - time, 1e-9);
			double high = Double.NEGATIVE_INFINITY, low = Double.POSITIVE_INFINITY;
			for (int i = 0; i < wn.pipes.length; i++) {
				high = Math.max(high, reservoir(i).level());
				low = Math.min(low, reservoir(i).level());
			}
			// The spread between highest and lowest level may never grow; a step so large that the
			// levels swapped order would fail here.
			assertTrue(high - low <= spread, "the levels never swing past each other");
			spread = high - low;
		}
		assertTrue(spread < 0.1, "after 30 simulated minutes the levels are even: " + spread);
	}

	@Test
	void aClosedValveCarriesNothing() {
		double content = reservoir(0).content;
		// Pipe 0's conductance becomes 0, so its flow and its reservoir's content stay exactly as
		// they were, while the other pipes keep theirs.
		wn.pipes[0].open = 0;
		wn.updateState();
		assertEquals(0, wn.pipes[0].flow, 0);
		assertEquals(content, reservoir(0).content);
		assertTrue(wn.pipes[1].flow != 0, "the other pipes still run");

		for (Pipe pipe : wn.pipes) {
			pipe.open = 0;
		}
		double total = total();
		// With every valve closed the total conductance is 0, the head falls back to 0, and every
		// flow is 0, so the total is unchanged exactly.
		wn.updateState();
		for (Pipe pipe : wn.pipes) {
			assertEquals(0, pipe.flow, 0);
		}
		assertEquals(total, total());
	}

}
