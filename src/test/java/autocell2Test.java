/*
 * Launches the application once, finds its frame, drawing panel, button bar and two rule text
 * fields, then drives the frame through button clicks and direct writes into its grid arrays.
 * Every read or write of Swing state goes through edt, which blocks until the Swing thread has run
 * it, and every asynchronous outcome is polled by waitFor. All tests share the one frame, so stop
 * clicks Stop after each test and waits until no thread is inside autocell2.run. Only the first
 * test carries an order, so it runs first and sees the untouched fields and grid.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Drives the one frame that autocell2.main opens, as a user would; needs a display (xvfb-run). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class autocell2Test {
	static autocell2 app;
	static Component grille;
	static Container bar;
	/**
	 * The tests fill vv with the survive digits and mv with the birth digits.
	 */
	static JTextField vv, mv;
	// cells as {column, row}: a blinker in its two phases, and a block that stays
	static final int[][] HORIZONTAL = { { 4, 5 }, { 5, 5 }, { 6, 5 } }, VERTICAL = { { 5, 4 }, { 5, 5 }, { 5, 6 } },
			BLOCK = { { 0, 0 }, { 1, 0 }, { 0, 1 }, { 1, 1 } };

	@BeforeAll
	static void open() {
		autocell2.main(new String[0]);
		for (Frame f : Frame.getFrames())
			if ("Automate cellulaire".equals(f.getTitle()))
				app = (autocell2) f;
		// The casts rely on the content pane holding the panel first and the bar second.
		grille = app.getContentPane().getComponent(0);
		bar = (Container) app.getContentPane().getComponent(1);
		List<Component> fields = Arrays.stream(bar.getComponents()).filter(c -> c instanceof JTextField).toList();
		vv = (JTextField) fields.get(0);
		mv = (JTextField) fields.get(1);
		waitFor(() -> autocell2.Grille.img != null);
		// An empty task on the Swing thread returns only after every event queued before it has
		// been handled.
		edt(() -> {});
	}

	@AfterEach
	void stop() {
		click("Stop");
		waitFor(() -> !running());
	}

	@Test
	@Order(1)
	void startOpensARandomGridOfTenPixelCells() {
		assertEquals("23", vv.getText());
		assertEquals("3", mv.getText());
		assertGridFitsAndIsSeeded();
	}

	@Test
	void demarrerRunsTheRules() {
		rules("23", "3");
		// The blinker flips each generation while the block stays, so every sampled grid must be
		// one of the two phases; the wait ends once the vertical phase appears.
		boolean[][] h = cells(HORIZONTAL, BLOCK), v = cells(VERTICAL, BLOCK);
		show(h, h);
		click("Démarrer");
		waitFor(() -> {
			boolean[][] g = grid();
			assertTrue(Arrays.deepEquals(g, h) || Arrays.deepEquals(g, v));
			return Arrays.deepEquals(g, v);
		});
	}

	@Test
	void stopHaltsTheEvolution() {
		rules("23", "3");
		boolean[][] h = cells(HORIZONTAL), v = cells(VERTICAL);
		show(h, h);
		click("Démarrer");
		// Halts the run at an arbitrary moment, so the grid read afterwards may be either phase.
		stop();
		boolean[][] g = grid();
		assertTrue(Arrays.deepEquals(g, h) || Arrays.deepEquals(g, v));
	}

	@Test
	void reinitialisationReseedsAndStops() {
		assertReseedsAndStops(() -> click("Réinitialisation"));
	}

	@Test
	void resizingRebuildsTheGridAndStops() {
		assertReseedsAndStops(() -> edt(() -> app.setSize(700, 600)));
	}

	@Test
	void couleurTogglesTheDrawing() {
		boolean[][] h = cells(HORIZONTAL), v = cells(VERTICAL);
		show(h, v);
		BufferedImage img = paint();
		// Cell (5,5) is alive in both generations, (4,5) only now and (5,4) only next.
		assertEquals(Color.BLUE, colour(img, 5, 5));
		assertEquals(Color.RED, colour(img, 4, 5));
		assertEquals(Color.GREEN, colour(img, 5, 4));
		click("couleur");
		show(h, v);
		img = paint();
		click("couleur");
		// The toggle was undone before asserting; in the toggled drawing the colours follow the
		// next generation, so (4,5) is white and (5,4) is blue.
		assertEquals(Color.BLUE, colour(img, 5, 5));
		assertEquals(Color.WHITE, colour(img, 4, 5));
		assertEquals(Color.BLUE, colour(img, 5, 4));
	}

	@Test
	void ruleFieldsKeepDigitsZeroToEightAndAnEmptyFieldAppliesNoCount() {
		rules("2,3", "39");
		click("Démarrer");
		// The comma and the 9 are dropped.
		assertEquals("23", app.svv);
		assertEquals("3", app.smv);
		stop();
		rules("23", "");
		show(cells(HORIZONTAL), cells(HORIZONTAL));
		click("Démarrer");
		// With no birth digits, the blinker's end cells, each with one neighbour, die, and the
		// lone centre then dies too, so the grid must empty.
		waitFor(() -> Arrays.deepEquals(grid(), cells()));
	}

	/** Runs on an empty grid, then the action must leave a fresh random grid of the panel's size and no run. */
	static void assertReseedsAndStops(Runnable action) {
		show(cells(), cells());
		click("Démarrer");
		action.run();
		waitFor(() -> !running());
		assertGridFitsAndIsSeeded();
	}

	static void assertGridFitsAndIsSeeded() {
		// A 400-pixel-wide panel, for example, must give 41 columns.
		assertEquals(grille.getWidth() / 10 + 1, app.nx);
		assertEquals(grille.getHeight() / 10 + 1, app.ny);
		int live = 0;
		for (boolean[] column : grid())
			for (boolean cell : column)
				live += cell ? 1 : 0;
		double share = live / (double) app.nxy;
		// Accepts a roughly even random fill.
		assertTrue(share > 0.35 && share < 0.65, "share of live cells " + share);
	}

	static boolean running() {
		// Finds a running evolution by scanning every thread's stack for autocell2.run, without
		// needing the thread itself.
		return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.anyMatch(e -> e.getClassName().equals("autocell2") && e.getMethodName().equals("run"));
	}

	static boolean[][] cells(int[][]... parts) {
		// Indexed [column][row]; with no arguments every cell is dead.
		boolean[][] g = new boolean[app.nx][app.ny];
		for (int[][] part : parts)
			for (int[] c : part)
				g[c[0]][c[1]] = true;
		return g;
	}

	/** Puts a known generation and the next one into the grids. */
	static void show(boolean[][] now, boolean[][] next) {
		edt(() -> {
			for (int i = 0; i < app.nx; i++) {
				// Cloning keeps the app's arrays separate from the test's arrays.
				app.bgrille[i] = now[i].clone();
				app.bgrille1[i] = next[i].clone();
			}
		});
	}

	/** The drawn generation, read on the Swing thread. */
	static boolean[][] grid() {
		// A one-element holder lets the lambda hand back the copy made on the Swing thread.
		boolean[][][] g = new boolean[1][][];
		edt(() -> g[0] = Arrays.stream(app.bgrille).map(boolean[]::clone).toArray(boolean[][]::new));
		return g[0];
	}

	static BufferedImage paint() {
		BufferedImage img = new BufferedImage(grille.getWidth(), grille.getHeight(), BufferedImage.TYPE_INT_RGB);
		edt(() -> grille.paint(img.getGraphics()));
		return img;
	}

	static Color colour(BufferedImage img, int i, int j) {
		// Samples the centre of the cell's ten-pixel square, so cell (5,4) is read at pixel
		// (55,45).
		return new Color(img.getRGB(i * 10 + 5, j * 10 + 5));
	}

	static void rules(String survive, String birth) {
		edt(() -> {
			vv.setText(survive);
			mv.setText(birth);
		});
	}

	static void click(String label) {
		// An unknown label clicks nothing.
		for (Component c : bar.getComponents())
			if (c instanceof JButton b && b.getText().equals(label))
				edt(b::doClick);
	}

	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			// Polls every 20 ms for up to ten seconds; an assertion thrown by the supplier fails
			// the test at once.
			assertTrue(System.currentTimeMillis() < end, "timed out");
			LockSupport.parkNanos(20_000_000);
		}
	}

	static void edt(Runnable r) {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			// Exceptions thrown by r arrive wrapped by invokeAndWait, so a failed assertion inside
			// it surfaces wrapped.
			throw new RuntimeException(e);
		}
	}
}
