/*
 * Runs a two-dimensional cellular automaton in a Swing window. A worker thread computes the next
 * generation from the current grid into a second grid. The panel's paint method draws both grids
 * and then copies the new one over the current one, so a generation is committed only when
 * painting happens. Both steps lock the panel, and paint also rebuilds and randomises the grids
 * when the panel is first drawn, reset or resized. Two text fields give the neighbour counts that
 * keep a live cell alive and that bring a dead cell to life.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class autocell2 extends JFrame implements ActionListener, Runnable {
	static final long serialVersionUID = 220831L;
	private JButton demarrer = new JButton("Démarrer");
	private JButton stop = new JButton("Stop");
	private JButton init = new JButton("Réinitialisation");
	private JButton jbc = new JButton("couleur");

	private JTextField vv = new JTextField("23", 5);
	private JTextField mv = new JTextField("3", 5);
	private Grille grille = new Grille();

	/**
	 * Grid size in cells, set by paint from the panel size.
	 */
	int nx, ny, nxy;
	/**
	 * bgrille holds the current generation and bgrille1 the next, both indexed by column then row.
	 */
	boolean bgrille[][], bgrille1[][];
	/**
	 * Run flag for the worker, cleared by Stop and by every grid rebuild in paint.
	 */
	static volatile boolean dessine = false;
	/**
	 * Latest worker; an older thread whose th no longer matches leaves its loop at the next test.
	 */
	volatile Thread th;
	String svv, smv;
	boolean couleur = true;

	public autocell2(String str) {
		super(str);

		add(grille);

		JPanel jp = new JPanel();
		jp.setBackground(Color.GRAY);
		add(jp, BorderLayout.NORTH);
		jp.add(demarrer);
		jp.add(stop);
		jp.add(new JLabel("vivant->vivant"));
		jp.add(vv);
		jp.add(new JLabel("mort->vivant"));
		jp.add(mv);
		jp.add(init);
		jp.add(jbc);

		demarrer.addActionListener(this);
		stop.addActionListener(this);
		init.addActionListener(this);
		jbc.addActionListener(this);
	}

	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == demarrer) {
			svv = lectureregle(vv);
			smv = lectureregle(mv);
			dessine = true;
			// Each Start launches a new thread, and replacing th makes any previous worker exit.
			th = new Thread(this);
			th.start();
		} else if (ae.getSource() == stop) {
			svv = lectureregle(vv);
			smv = lectureregle(mv);
			dessine = false;
		} else if (ae.getSource() == init) {
			svv = lectureregle(vv);
			smv = lectureregle(mv);
			// A null image makes paint rebuild and re-randomise the grids, which also stops a
			// running worker.
			grille.img = null;
			grille.repaint();
		} else if (ae.getSource() == jbc) {
			couleur = !couleur;
		}
	}

	private void attendre(long nb) {
		try {
			Thread.sleep(nb);
		} catch (InterruptedException e) {
		}
	}

	private String lectureregle(JTextField jtff) {
		//supprimer les caractères en trop  
		String sr[] = jtff.getText().split("[^0-8]");
		String rs = "";
		for (int i = 0; i < sr.length; i++) {
			rs = rs + sr[i];
		}
		return rs;
	}

	/**
	 * The next state is true only if nb equals some digit of the rule for the cell's current
	 * state; with rules "23" and "3", a live cell with 4 neighbours dies and a dead one with 3 is
	 * born.
	 */
	private void regle(int i, int j, int nb) {
		String srtmp;
		srtmp = bgrille[i][j] ? svv : smv;//en fonction de la cellule vivante ou morte on utilise la regle correspondante
		bgrille1[i][j] = false;
		for (int ii = 0; ii < srtmp.length(); ii++) {
			if (nb == Integer.parseInt(srtmp.substring(ii, ii + 1))) {
				bgrille1[i][j] = true;
				break;
			}
		}

	}

	public void run() {
		while (dessine && th == Thread.currentThread()) {

			// A generation runs apart from paint, which commits it and which may meanwhile rebuild
			// the grids at a new size and end the run, so the bounds are read from the grids here.
			synchronized (grille) {
				if (!dessine)
					break;
				int nx1 = nx - 1, ny1 = ny - 1;
				// Neighbours beyond the edge count as dead, with no wrap-around, so a corner cell
				// has only three.
				for (int i = 0; i < nx; i++)
					for (int j = 0; j < ny; j++) {
						int nb = 0;
						if (i != nx1 && bgrille[i + 1][j])
							nb++;
						if (i != nx1 && j != ny1 && bgrille[i + 1][j + 1])
							nb++;
						if (j != ny1 && bgrille[i][j + 1])
							nb++;
						if (i != 0 && j != ny1 && bgrille[i - 1][j + 1])
							nb++;
						if (i != 0 && bgrille[i - 1][j])
							nb++;
						if (i != 0 && j != 0 && bgrille[i - 1][j - 1])
							nb++;
						if (j != 0 && bgrille[i][j - 1])
							nb++;
						if (i != nx1 && j != 0 && bgrille[i + 1][j - 1])
							nb++;
						regle(i, j, nb);
					}
			}

			// Paint, not this loop, commits the generation; if repaints coalesce, the next pass
			// recomputes from the same uncommitted grid.
			grille.repaint();

			attendre(100);
		}
	}

	protected class Grille extends JPanel {

		static final long serialVersionUID = 200428L;

		static Image img;
		static Graphics gimg;
		int xmax, ymax, pas = 10;

		public Grille() {
		}

		public void update(Graphics g) {
			paint(g);
		}

		public synchronized void paint(Graphics g) {

			int xmax1 = getWidth();
			int ymax1 = getHeight();
			if (img == null || xmax != xmax1 || ymax != ymax1) {
				attendre(1);
				dessine = false;
				xmax = xmax1;
				ymax = ymax1;
				img = createImage(xmax, ymax);
				gimg = img.getGraphics();

				// One cell per 10 pixels plus one for the partial strip at the edge; a width of
				// 784 gives 79 columns.
				nx = xmax / pas + 1;
				ny = ymax / pas + 1;

				bgrille = new boolean[nx][ny];
				bgrille1 = new boolean[nx][ny];

				nxy = nx * ny;

				//aléatoire pour initialiser grille;
				Random rand = new Random();
				for (int i = 0; i < nx; i++)
					for (int j = 0; j < ny; j++) {
						bgrille[i][j] = rand.nextBoolean();
						// Identical grids make the first paint show every live cell as staying
						// alive.
						bgrille1[i][j] = bgrille[i][j];
					}

			}
			gimg.setColor(Color.WHITE);
			gimg.fillRect(0, 0, xmax, ymax);
			gimg.setColor(Color.BLACK);
			for (int i = 0; i < xmax; i += pas)
				gimg.drawLine(i, 0, i, ymax);
			for (int j = 0; j < ymax; j += pas)
				gimg.drawLine(0, j, xmax, j);

			if (couleur) {

				for (int i = 0; i < nx; i++)
					for (int j = 0; j < ny; j++) {
						// Blue marks a cell that stays alive, red one that dies, and green one
						// that is born.
						if (bgrille[i][j] || bgrille1[i][j]) {
							if (bgrille[i][j]) {
								if (bgrille1[i][j])
									gimg.setColor(Color.BLUE);//reste vivant
								else
									gimg.setColor(Color.RED);//devient mort
							} else {
								gimg.setColor(Color.GREEN);//devient vivant
							}
							gimg.fillOval(i * pas, j * pas, pas, pas);
						}

					}
			} else {
				gimg.setColor(Color.BLUE);//reste vivant
				for (int i = 0; i < nx; i++)
					for (int j = 0; j < ny; j++)
						if (bgrille1[i][j])
							gimg.fillOval(i * pas, j * pas, pas, pas);
			}
			g.drawImage(img, 0, 0, this);

			// Committing here makes the drawn next generation the input of the following pass.
			for (int i = 0; i < nx; i++)
				System.arraycopy(bgrille1[i], 0, bgrille[i], 0, ny);
		}
	}

	public static void main(String[] args) {
		autocell2 lautocell = new autocell2("Automate cellulaire");
		lautocell.setSize(800, 850);
		lautocell.setLocationRelativeTo(null);
		lautocell.setDefaultCloseOperation(EXIT_ON_CLOSE);
		lautocell.setVisible(true);
	}
}
