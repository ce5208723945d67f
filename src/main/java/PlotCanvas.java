/*
 * Plots an expression over an x range on this canvas, one x column per paint. The constructor
 * shows the canvas and places the cursor at xMin; run then forces steps+1 synchronous repaints.
 * Each paint evaluates the expression at the cursor through the shared ExpressionEvaluator, plots
 * every number left in its token list as one curve point, and advances the cursor. The first paint
 * also clears the screen, draws axes and labels, and caps steps at the width. The fields frame,
 * columnX and prevY carry state between paints, so paints must run in order.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PlotCanvas
	extends Canvas
	implements  CommandListener, Runnable {
	Real
		cursor,
		xMin,
		xMax,
		yMin,
		yMax;
	String
		expression;
	InfixCalc
		calculator;
	int
		width,
		height,
		lineHeight,
		steps,
		frame=0,
		columnX=0,
		rowY=50,
		prevX,
		pointIndex;
	boolean
		dotsOnly;
	ExpressionEvaluator
		parser;
	int[]
		prevY;
	int[]
		palette={0xFF0000,0x00FF00,0x0000FF,0xFFFF00,0xFF00FF,0x00FFFF};

  public PlotCanvas(InfixCalc calculator,Real xMin,Real xMax, Real yMin, Real yMax, int steps, String expression, ExpressionEvaluator parser, boolean dotsOnly) {
		this.calculator=calculator;
		this.expression=expression;
		this.steps=steps;
		this.parser=parser;
		this.dotsOnly=dotsOnly;
		this.xMin=xMin;
		this.xMax=xMax;
		this.yMin=yMin;
		this.yMax=yMax;
		setCommandListener(this);
		addCommand(calculator.backCommand);
		cursor=new Real(xMin);
		Display.getDisplay(calculator).setCurrent(this);
  }
  public final void run() {
		// setCurrent lands a moment later, and the repaints of a canvas not yet shown are lost.
		while (!isShown())
			try { Thread.sleep(10); } catch (InterruptedException e) { return; }
		// Runs steps+1 frames so that both xMin and xMax get sampled; the first frame caps steps.
		for (int i=0;i<steps+1;i++) {
			repaint();
			serviceRepaints();
		}
  }
	protected final void paint(Graphics g){
		int x0=0;
		int y0=0;
		if (frame==0){
			width=getWidth();
			height=getHeight();
			if (steps>width) steps=width;
			x0=width/2;
			g.setColor(0xFFFFFF);
			g.fillRect(0,0,width,height);
			g.setColor(0);
			// Y axis draw
			if (xMin.lessThan(0) && xMax.greaterThan(new Real(0)) && xMax.greaterThan(xMin)) {
				// The y axis sits where x=0 falls: xMin=-2, xMax=6 and width 80 give x0=2*80/8=20.
				x0=(int)(xMin.negate().multiply(width).divide(xMax.subtract(xMin)).toLong());
				g.drawLine(x0,0,x0,height);
			}
			g.drawString(yMin.toString(),x0+2,height,Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(yMax.toString(),x0+2,0,Graphics.TOP | Graphics.LEFT);
			// X axis draw
			y0=height/2;
			if (yMin.lessThan(0) && yMax.greaterThan(new Real(0)) && yMax.greaterThan(yMin)){
				// Screen rows grow downward, hence the subtraction: yMin=-1, yMax=3 and height 80
				// give y0=80-20=60.
				y0=height-(int)(yMin.negate().multiply(height).divide(yMax.subtract(yMin)).toLong());
				g.drawLine(0,y0,width,y0);
			}
			g.drawString(xMin.toString(),2,y0,Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(xMax.toString(),width,y0,Graphics.BOTTOM | Graphics.RIGHT);
			// Keeps the last row of up to 20 curves; pointIndex wraps at 20, so further curves
			// share slots.
			prevY=new int[20];
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			lineHeight=font.getHeight();
		}
		if  (frame>=0){
			parser.evaluateTokens(expression,cursor);
			prevX=columnX;
			// Integer column; with steps capped at width, the last frame lands at column width.
			columnX=frame*width/steps;
			pointIndex=0;
			for (int i=0; i<parser.tokens.size(); i++){
				if (parser.isNumberAt(i)){
					Real value=((Operand)parser.tokens.elementAt(i)).getNumber();
					// yMin maps to row height and yMax to row 0.
					rowY=height-(int)((value.subtract(yMin).multiply(height)).divide(yMax.subtract(yMin)).toLong());
					g.setColor(palette[pointIndex%palette.length]);
					if (dotsOnly){
						g.fillRect(columnX,rowY,2,2);
					} else {
						// Skips the first frame, whose prevY is not yet filled, and any segment
						// with an end outside the canvas.
						if (frame!=0 && rowY>0 && rowY<height && prevY[pointIndex]>0 && prevY[pointIndex]<height){
							g.drawLine(prevX,prevY[pointIndex],columnX,rowY);
						}
					}
					prevY[pointIndex++]=rowY;
					if (pointIndex==prevY.length) pointIndex=0;
					if (frame==0){
						// The first frame writes each curve's number as a legend, in that curve's
						// color.
						g.drawString(""+pointIndex,5,5+pointIndex*lineHeight,Graphics.BOTTOM | Graphics.LEFT);
					}
				}
			}
		}
		frame++;
		cursor=cursor.add(xMax.subtract(xMin).divide(steps));
	}
  public final void commandAction(Command c, Displayable d) {
		if (c == calculator.backCommand)
			Display.getDisplay(calculator).setCurrent(calculator.plotForm);
		// Runs for every command, not only backCommand.
		calculator.currentScreen="Plot";
  }
}
