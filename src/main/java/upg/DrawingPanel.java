/*
 * Draws a water network in a Swing panel and on a printed page. Pipes appear as outlined lines
 * with a valve and a flow arrow, reservoirs as squares filled to their level, and other nodes as
 * dots, all scaled to fit. The constructor splits the nodes, finds the largest capacity and
 * cross-section for glyph sizes, and fixes the model bounds. Each paint refits the scale and
 * redraws through drawNetwork, which re-registers the hit areas held by ValveArea, PipeData,
 * ReservoirData and shapes, then appends one flow and content sample. Clicks test those hit areas,
 * and drags move a node or pan the view.
 */
package upg;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.TextAttribute;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.text.AttributedString;

import javax.swing.JPanel;

public class DrawingPanel extends JPanel implements Printable {
	/**
	 * Network whose pipes and nodes are read on every paint; dragging moves its nodes in place.
	 */
	WaterNetwork wn;
	ValveArea valveArea;
	PipeData pipeData;
	ReservoirData resData;
	
	/**
	 * Largest reservoir capacity and pipe cross-section, the denominators that give the biggest
	 * reservoir and the widest pipe the full glyph size.
	 */
	double maxCapacity;
	double maxCrossSection;
	/**
	 * The network's nodes split by divideNodes into reservoirs and the rest, each keeping its
	 * order from wn.nodes.
	 */
	Reservoir[] reservoirs;
	NetworkNode[] nodes;


	/**
	 * Hit areas for dragging, refilled on each draw: reservoirs take slots 0 to
	 * reservoirs.length-1, then the other nodes follow, which is the mapping mouseDragged relies
	 * on.
	 */
	Shape[] shapes;
	double zoom; //needed for zooming (scaling) the model
	/**
	 * Pan offset in window pixels, accumulated by background drags and cleared by resetPan.
	 */
	double panX;
	double panY;
	/**
	 * Set by initScale to BORDER plus any correction that keeps glyphs near the smallest
	 * coordinate inside the panel.
	 */
	double shiftX;
	double shiftY;
	double scale; //scale the model to fit in the panel
	double sizeX;
	double sizeY;
	int size; // the size of the glyphs
	/**
	 * Next free slot in shapes; drawNetwork sets it back to 0 before each pass.
	 */
	int index;
	final int BORDER = 20; // pixels between drawing panel and the model drawn in it (before scaling)
	/**
	 * Model bounds found once here, so dragging nodes does not change the fitted scale.
	 */
	Double xMin;
	Double yMin;
	Double xMax;
	Double yMax;

	
	
	public DrawingPanel(WaterNetwork wn, int size){
		this.wn = wn;
		this.size = size;
		
		zoom = 1;
		
		// The maxima and divideNodes must run before the helpers below, because ReservoirData
		// takes the reservoirs array. getMaxCrossSection reads wn.pipes[0], so the network needs
		// at least one pipe.
		getMaxCapacity();
		getMaxCrossSection();
		divideNodes();
		
		// Reservoirs plus other nodes equal wn.nodes.length, which gives one slot per drawn node.
		shapes = new Shape[wn.nodes.length];
		index = 0;
		
		valveArea = new ValveArea (wn.pipes);
		pipeData = new PipeData(wn);
		resData = new ReservoirData(wn, reservoirs);
		
		xMin = getWNMinX();
		yMin = getWNMinY();
		xMax = getWNMaxX();
		yMax = getWNMaxY();
		
	
		addMouseListener(new MouseListener() {
			// One slider is created with the listener and reused; each valve hit points it at the
			// clicked pipe.
			ValveSlider slider = new ValveSlider();
			@Override
			public void mouseReleased(MouseEvent e) {
			} 	
			@Override
			public void mousePressed(MouseEvent e) {
			} 	
			@Override
			public void mouseExited(MouseEvent e) {
			} 	
			@Override
			public void mouseEntered(MouseEvent e) {
			} 	
			@Override
			public void mouseClicked(MouseEvent e) {
				// drawValve registers one circle per pipe in wn.pipes order, so a hit index is
				// also the pipe index; a negative value means no valve was hit.
				int valveIndex = valveArea.getClickedIndex(e);
				
				if (valveIndex >= 0) {
					slider.setPipe(wn.pipes[valveIndex]);
					slider.open();
					repaint();
				}

				// The same click is also tested against the flow arrows and the reservoirs, whose
				// hits open chart windows.
				pipeData.getClickedIndex(e);
				resData.getClickedIndex(e);
			}
		});
	
		addMouseMotionListener(new MouseMotionListener() {
			// Last drag position for panning; a plain mouse move clears it, so a new drag starts
			// without a jump.
			Point2D previous;
			@Override
			public void mouseMoved(MouseEvent e) {
				// on moving mouse => set previous point to null
				if (previous != null) previous = null;
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				// on dragging mouse
				boolean moved = false;
				
				// if a node was dragged
				for (int i = 0; i < shapes.length; i++) {
					// The loop does not stop at the first hit, so every node whose glyph contains
					// the cursor moves to the same model point.
					if (shapes[i].contains(e.getPoint())) {
						// shapes hold the reservoirs first, then the other nodes
						(i < reservoirs.length ? reservoirs[i] : nodes[i - reservoirs.length]).position = window2Model(e.getPoint());
						repaint();
						moved = true;
					}
				}
				
				// if the background was dragged
				if(!moved) {
					// The first drag event of a gesture only records the point; panning begins
					// with the second event.
					if (previous == null) {
						previous = e.getPoint();
					} else if (previous != null) {
						// Pan is in window pixels, so it is added after scaling in model2Window
						// and subtracted before unscaling in window2Model.
						panX += e.getX() - previous.getX();
						panY += e.getY() - previous.getY();
						previous = e.getPoint();
					}
				}
			}	
		});

	}
	
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		// The scale is refitted to the current panel size on every paint, so resizing rescales the
		// model.
		initScale(getWidth(), getHeight());

		drawNetwork(wn, g2);
		
		// One sample is appended per paint, so the charts' sampling rate follows how often the
		// panel repaints.
		pipeData.collectFlow();
		resData.collectContent();

		
	}

	private void initScale(int width, int height) {
		shiftX = BORDER; shiftY = BORDER; // use border
		
		//correction for boundary of panel
		if( xMin < size/2 ) {
			// When the leftmost node lies within half a glyph of 0, the model shifts right so its
			// glyph is not clipped. Size 10 and xMin 2 give shiftX 20 + 5 - 2 = 23.
			shiftX += size/2 - xMin;
		}
		if( yMin < size/2 ) {
			shiftY += size/2 - yMin;
		}
		
		// xMax and yMax are the largest coordinates, not spans. Example: panel 800 wide,
		// size 10, shiftX 20, largest x 100 gives (800-5-20-20)/100 = 7.55.
		scale = Math.min((width -size/2-shiftX-BORDER)/ xMax,((height-size/2-shiftY-BORDER)/ yMax));
	}

	
	public void drawNetwork(WaterNetwork wm, Graphics2D g) {
		// The helpers and shapes refill from slot 0 on each pass, so their indexes keep matching
		// pipe, reservoir and node order.
		valveArea.reset();
		pipeData.reset();
		resData.reset();
		index = 0;
		
		//draw all pipes
		for (Pipe pipe : wm.pipes) {
			// Width grows with the square root of the cross-section and has a floor of 2 pixels. A
			// quarter of the maximum with size 10 and zoom 1 gives sqrt(0.25)*10 = 5.
			int width = Math.max(2, (int)(Math.sqrt(pipe.crossSection/maxCrossSection)*size*zoom));
			drawPipe(model2Window(pipe.start.position), model2Window(pipe.end.position), width, pipe.flow, pipe.open, g);
		}
		
		//draw all reservoirs
		for(int i=0; i<reservoirs.length; i++) {
			// The side grows with the square root of capacity, so glyph area is proportional to
			// capacity; no minimum applies here.
			int resSize = (int)(Math.sqrt(reservoirs[i].capacity/maxCapacity)*size*zoom);
			drawReservoir(model2Window(reservoirs[i].position), resSize, reservoirs[i].getFill(), g);
		}
		
		//draw all nodes
		for (NetworkNode node: nodes) {
			
			drawNode(model2Window(node.position), (int)(size*zoom), g);
		}

	}
	
	
	/**
	 * Inverse of window2Model. Both must use the same order of scale, zoom, shift and pan.
	 */
	private Point2D model2Window(Point2D pos) {
		// Example: model x 100, scale 7.55, zoom 1, shiftX 20 and no pan give window x 775.
		double  x = pos.getX()*scale*zoom + shiftX + panX;
		double  y = pos.getY()*scale*zoom + shiftY + panY;

		return new Point2D.Double(x,y);
	}

	
	public void drawPipe(Point2D p1, Point2D p2, int width, double flow, double open, Graphics2D g ) {

		// Line weights come from a fifth of the width, using integer division. Width 10 gives
		// width2 2, which draws a 3-pixel black outline with a 1-pixel blue core over it.
		final int width2 = width/5;

		double pipeLength = Math.sqrt((p2.getX()-p1.getX())*(p2.getX()-p1.getX())+(p2.getY()-p1.getY())*(p2.getY()-p1.getY()));
		double factor = 1/pipeLength;
		// Unit direction from p1 to p2, used to offset the valve and to orient the arrow.
		double eX = (p2.getX() - p1.getX())*factor;
		double eY = (p2.getY() - p1.getY())*factor;
		
		// ======== make pipe appearance
		g.setStroke(new BasicStroke(width2/2+2));
		g.setColor(Color.BLACK);
		Line2D.Double leidingOrtho = new Line2D.Double(p1, p2);
		g.draw(leidingOrtho);
		
		g.setStroke(new BasicStroke(width2/2));
		g.setColor(Color.blue);
		g.draw(leidingOrtho);
		
		// ======== draw valve
		Point2D valveMid = new Point2D.Double( (p2.getX()+p1.getX())/2, ((p2.getY()+p1.getY())/2));
		// The valve sits 15% of the pipe length back from the midpoint toward p1, so it stays
		// clear of the arrow drawn at the midpoint.
		valveMid = new Point2D.Double( valveMid.getX()-pipeLength*0.15*eX, valveMid.getY()-pipeLength*0.15*eY );
		drawValve (valveMid, width2, open, g);
				
		// ======= draw arrow
		if(flow < 0) {
			// Negative flow reverses the direction, so the arrow points from p2 toward p1.
			eX *= -1;
			eY *= -1;
		}
		
		
		Point2D arrowMid = new Point2D.Double( (p2.getX()+p1.getX())/2, ((p2.getY()+p1.getY())/2));
		drawArrow(arrowMid, eX, eY, width2, flow, g);
	}
	
	
	public void drawArrow(Point2D midPoint, double eX, double eY, int width, double flow, Graphics2D g) {

		// The arrow is at least 20 pixels long and is centred on the midpoint along the pipe.
		width = Math.max(20, width);
		
		g.setStroke(new BasicStroke(2));
		g.setColor(Color.black);
		
		// line from start to end
		double normalX = eY;
		double normalY = -eX;
		
		double x1 = midPoint.getX() -eX*width/2;
		double x2 = midPoint.getX() +eX*width/2;
		double y1 = midPoint.getY() -eY*width/2;
		double y2 = midPoint.getY() +eY*width/2;
		
		g.draw(new Line2D.Double(x1,y1,x2,y2));
		
		// draw arrowhead
		g.draw(new Line2D.Double(x2, y2, x2-10*eX+5*normalX, y2-10*eY+5*normalY));
		g.draw(new Line2D.Double(x2, y2, x2-10*eX-5*normalX, y2-10*eY-5*normalY));
		
		
		// add text for flow
		String text = String.format("%.2f m3/s", Math.abs(flow));
		AttributedString as = new AttributedString(text);
		// The characters from length-3 to length-2 are the '3' of "m3/s", which is raised as a
		// superscript. Only the magnitude is printed because the arrow already shows the
		// direction.
		as.addAttribute(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUPER, text.length() - 3, text.length() - 2);
		as.addAttribute(TextAttribute.SIZE, 12);
		
		int flowX = (int) midPoint.getX();
		int flowY = (int) midPoint.getY();
		
		if(eX == 0) { //is the line vertical, verchillend van de rest door deling door eX
			flowX += width;
		} else {
			
			if(eY/eX == 0) { //is the line horizental, verchillend van de rest door deling door eX
				flowY += width;
			} else if(eY/eX < 0) { //helling <0
				// For a sloped pipe the label moves width pixels along the normal's absolute
				// components. It shifts right and down for a negative slope and right and up for a
				// positive one, with screen y growing downward.
				flowX = (int)( flowX + width*Math.abs(normalX));
				flowY = (int)( flowY + width*Math.abs(normalY));
			} else { //helling >0
				flowX = (int)( flowX + width*Math.abs(normalX));
				flowY = (int)( flowY - width*Math.abs(normalY));
			}
			
		}

		g.drawString(as.getIterator(), flowX, flowY);
		
		
		// The hit box is a width-by-width square on the midpoint, added in pipe order so that
		// PipeData's click index is the pipe index.
		Rectangle2D.Double arrowArea = new Rectangle2D.Double(midPoint.getX()-width/2.0, midPoint.getY()-width/2.0,width, width);
		pipeData.addShape(arrowArea);
	
	}

	public void drawValve(Point2D midPoint, double width, double open, Graphics2D g) {
		g.setColor(Color.gray);
		// Valves are at least 15 pixels across, with the diameter truncated to whole pixels.
		width = Math.max(15, width);
		double addX = (int)width;
		double addY = (int)width;
		double valveX = midPoint.getX()-addX/2;
		double valveY = midPoint.getY()-addY/2;
		Ellipse2D.Double valveCircle = new Ellipse2D.Double( valveX, valveY , addX, addY);
		g.fill(valveCircle);
		
		g.setColor(Color.white);
		// The white chord marks the open part and covers the top open fraction of the diameter.
		// Open 0 gives start 90 and extent 0, so nothing is white; 0.5 gives 0 and 180, the upper
		// half; 1 gives -90 and 360, the whole circle. Values outside 0..1 make asin return NaN.
		double degree1 = Math.toDegrees( Math.asin(1-open*2) );
		double degree2 = 180 - 2*degree1;

		Arc2D barricade = new Arc2D.Double( valveX, valveY , addX, addY, degree1, degree2, Arc2D.CHORD);
				
		g.fill(barricade);
		
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(1));
		g.draw(valveCircle);

		// One circle per pipe, in pipe order; ValveArea reports this position back on a click.
		valveArea.add(valveCircle);
	}
	
	
	void drawReservoir(Point2D pos, int size, double fill, Graphics2D g) {
		// The size parameter hides the glyph-size field, and size/2 uses integer division.
		double sqX = pos.getX() - size/2;
		double sqY = pos.getY() - size/2;
		
		double resXp = pos.getX() - size/2;
		// Water rises from the bottom edge: size 20 and fill 0.25 put a blue band 5 pixels high at
		// the bottom.
		double resYp = pos.getY() + size/2 - fill*size;
	
		
		// clear shape and fill
		
		g.setColor(Color.WHITE);
		// White fill first hides the pipe lines drawn underneath.
		Rectangle2D.Double res = new Rectangle2D.Double(sqX, sqY, size, size);
		g.fill(res);
		
		g.setColor(Color.BLUE);
		Rectangle2D.Double fillArea = new Rectangle2D.Double(resXp,resYp,size,size*fill);
		g.fill(fillArea);
		
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(3));
		g.draw(res);
		
		
		// Stored both for the click charts and, in reservoir order, at the front of shapes for
		// dragging.
		resData.addShape(res);
		shapes[index] = res;
		index++;
	}
	

	
	public void drawNode(Point2D pos, int size, Graphics2D g) {
		
		// A plain node is a dot a quarter of the glyph size, using integer division.
		int newSize = size/4;
		
		g.setColor(Color.BLACK);
		
		double x = pos.getX()-newSize/2;
		double y = pos.getY()-newSize/2;
		
		Ellipse2D.Double no = new Ellipse2D.Double(x, y, newSize, newSize);
		g.fill(no);
		
		// Continues after the reservoirs in shapes, sharing index with drawReservoir.
		shapes[index] = no;
		index++;
	}
	
	
	
	/**
	 * Takes effect at the next paint, where initScale and the glyph sizes read the field.
	 */
	public void setGlyphSize(int size) {
		this.size = size;
	}


	private void getMaxCapacity() {
		// Find max capicity over all reservoirs
		maxCapacity = 0;
		
		// Stays 0 when there are no reservoirs; then no reservoir is drawn and the ratio in
		// drawNetwork is never evaluated.
		for (int i = 0; i < wn.nodes.length; i++) {
			if ( wn.nodes[i] instanceof Reservoir) {
				Reservoir r = (Reservoir) wn.nodes[i];
				maxCapacity = Math.max(maxCapacity, r.capacity);
			}
		}		
	}
	
	private void getMaxCrossSection() {
		// find max doorsnee 
		maxCrossSection = wn.pipes[0].crossSection;
		
		for (int i = 1; i < wn.pipes.length; i++) {
			maxCrossSection = Math.max(maxCrossSection, wn.pipes[i].crossSection);
		}
	}
	
	private void divideNodes () {
		int reservoirCount = 0;
		
		// Two passes: the first counts reservoirs to size the arrays, the second copies nodes in
		// wn.nodes order.
		for (int i = 0; i < wn.nodes.length; i++) {
			if ( wn.nodes[i] instanceof Reservoir) {
				reservoirCount++;
			}
		}
		
		// fill array's
		reservoirs = new Reservoir[reservoirCount];
		nodes = new NetworkNode[wn.nodes.length-reservoirCount];
		

		// loop and fill
		int a = 0,b = 0;
		for (int i = 0; i < wn.nodes.length; i++) {
			if ( wn.nodes[i] instanceof Reservoir) {
				reservoirs[a++] = (Reservoir) wn.nodes[i];
			}
			else {
				nodes[b++] = wn.nodes[i];
			}
		}
	}

	private Point2D window2Model (Point2D pos) {
		// Undoes model2Window in reverse order: window x 775 with the values from that example
		// gives (775-20-0)/7.55/1 = 100.
		double x = (pos.getX() - shiftX - panX) / scale / zoom;
		double y = (pos.getY() - shiftY - panY) / scale / zoom;
		
		return new Point2D.Double(x, y);
	}
	
	public void printNetworkToBitMap(int width, int height, Graphics2D g2) {
		// Refits the scale to the bitmap; the panel refits again at its next paint. No flow or
		// content sample is taken here.
		initScale(width, height);
		super.paintComponent(g2);
		drawNetwork(wn, g2);
	}
	
	@Override
	public int print(Graphics g, PageFormat pf, int page) throws PrinterException {
		// The whole network fits on one page, so any later page index ends the job.
		if(page>0) {
			return NO_SUCH_PAGE;
		}

		Graphics2D g2 = (Graphics2D) g;

		// translate to not use the margins
		g2.translate(pf.getImageableX(), pf.getImageableY());

		// Fits the model to the imageable area. The hit areas then hold page coordinates until the
		// next paint replaces them.
		initScale((int) pf.getImageableWidth(),(int) pf.getImageableHeight());

		drawNetwork(wn, g2);

		return PAGE_EXISTS;

	}
	
	//methode om maximale grens op (x,y)-coordinaat te vinden 
		 public double getWNMaxX(){
			 // Starts at 0, so the result is never below 0.
			 double x=0.0;
			 for(int i=0;i<wn.nodes.length; i++){
			   if(wn.nodes[i].getX()>x){
				   x = wn.nodes[i].getX();
				  
			   }
		   }
		 return x;
		 }
		 
		 public double getWNMaxY(){
			 double y =0.0;
			 for(int i=0; i<wn.nodes.length; i++){
				 if(wn.nodes[i].getY()>y){
					 y = wn.nodes[i].getY();
				 }
			 }
		 return y;	 
		 }
		 
		//methode om minimale grens op (x,y)-coordinaat te vinden 
		public double getWNMinX(){
			// Starts at 10000, so the result is at most 10000.
			double x = 10000;
			 for(int i=0;i<wn.nodes.length; i++){
			   if(wn.nodes[i].getX()<x){
				x = wn.nodes[i].getX();
				 
			 }
		   }
		return x;
		}
		 
		public double getWNMinY(){
			double y = 10000;
			for(int i =0;i<wn.nodes.length; i++){
				if(wn.nodes[i].getY()<y){
					y = wn.nodes[i].getY();
			    }
            }
		return y;
		}
		
		
		
		public double getZoom(){
			return zoom;
		}
				
		public void increaseZoom(){
			// Steps of 0.2, applied at the next paint through model2Window and window2Model.
			zoom += 0.2;
			}
		
		public void decreaseZoom(){
			zoom -= 0.2;
		}

		public void resetPan() {
			// Sets the pan back to zero; dragged node positions stay where they are.
			panX = 0;
			panY = 0 ;
		}
	


}
