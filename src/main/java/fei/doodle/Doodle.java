/*
 * Drawing surface where touches build shape actions over a background bitmap that is scaled to the
 * screen width. The finished actions sit in a list, and every move redraws the background, the
 * list and the shape in progress. In Text mode, and whenever editing is off, vertical drags scroll
 * instead: the background matrix is translated and every action is shifted, and total_y adds up
 * the scroll. getBitmap draws the actions onto a copy of the background at its own resolution and
 * cuts out the rows covered by ScreenWidthRect actions. The surface must be created before touches
 * arrive, and setBackground must run before getBitmap.
 */
package fei.doodle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import fei.mergepicfull.R;

import java.util.ArrayList;
import java.util.List;

public class Doodle extends SurfaceView implements SurfaceHolder.Callback{ 
	  
    private SurfaceHolder mSurfaceHolder = null;  
    /**
     * Finished actions in drawing order; back removes from the end. curAction is the shape being
     * dragged and is not in the list yet.
     */
    private List<Action>  mActions;  
    private Action curAction = null; 
    private Paint  mPaint;
    private int currentColor = Color.RED;  
    private int currentSize = 10 ;
    private ActionType type = ActionType.Path;
    /**
     * Text typed in the dialog; the next Text action takes it and resets it to empty.
     */
    private String text = "";
    
    private Bitmap background;   
    /**
     * Last exported picture; the next getBitmap or doDraw recycles it, so an earlier returned
     * bitmap stops being usable.
     */
    private Bitmap bmp;    
    private boolean editable;  
    private Context context;  
    
    /**
     * Maps the background onto the screen: the width scale from setBackground plus the vertical
     * scroll.
     */
    Matrix matrix;
    /**
     * Copy of matrix taken at touch down, so each move applies the whole drag distance to it
     * rather than adding step by step.
     */
    Matrix savedMatrix;
    float start_y;
    /**
     * Sum of finished vertical drags in screen pixels; doDraw subtracts it to put the actions back
     * into unscrolled coordinates.
     */
    float total_y;
    /**
     * Y of the previous touch event, so the actions are shifted by only the change since then.
     */
    float last_y;
    /**
     * total_y at the start of a Text-mode touch, compared at release to tell a tap from a scroll.
     */
    float old_total_y;
    
    public static enum ActionType{
    	Point,
    	Path,
    	Line,
    	Rect,
    	ScreenWidthRect,
    	Circle,
    	FilledRect,
    	FilledCircle,    	
    	Eraser,
    	Text
    }
    
    public Doodle(Context context){
    	super(context);    	   	
    	this.context = context;    	
    	init();  
    }	 
    
	public Doodle(Context context, AttributeSet attrs) { 
		super(context, attrs);

		this.context = context;
		
		init();
	}

	public Doodle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.context = context;
		
		init();
	}

	private void init(){
		mSurfaceHolder = getHolder();  
		mSurfaceHolder.addCallback(this);  
		setFocusable(true);          
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(currentSize); 
		
		matrix = new Matrix();
		savedMatrix = new Matrix();
		start_y = 0;
		total_y = 0;
		last_y = 0;
		old_total_y = 0;
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		// The action list only exists once the surface is created, which is why clear and back
		// check it for null. A surface made again, as when the app comes back from the
		// background, keeps the actions and shows them.
		if(mActions == null) mActions = new ArrayList<Action>(); 
		Canvas c = mSurfaceHolder.lockCanvas(); 
		if(c != null){
			drawBackground(c);	
			for(Action action:mActions ){ 
				action.draw(c);
			}
			mSurfaceHolder.unlockCanvasAndPost(c);
		}        
	}

	/**
	 * Returning true keeps later events of the same gesture coming here; a cancel returns false
	 * before last_y is updated.
	 */
	public boolean onTouchEvent(MotionEvent event) {          
		if(event.getAction() == MotionEvent.ACTION_CANCEL) {
			return false;        
		}
		// Raw screen coordinates, not coordinates relative to the view.
		final float touchX = event.getRawX();
		final float touchY = event.getRawY();
		Canvas c;
		if(editable){
			switch (event.getAction()) {        
			case MotionEvent.ACTION_DOWN: {
				System.out.println("ACTION_DOWN");
				if(type != ActionType.Text){
					setCurAction(touchX,touchY);
				}
				else{
					// In Text mode the touch down does not create the text yet; it only records
					// where a possible scroll begins.
					savedMatrix.set(matrix);
					start_y = touchY;
					old_total_y = total_y;
				}
				break;        
			}        
			case MotionEvent.ACTION_MOVE: {
				if(type != ActionType.Text){
					c = mSurfaceHolder.lockCanvas();  				
					if(c != null){
						drawBackground(c); 				
						for(Action action:mActions ){ 
							action.draw(c);
						}        
						if(curAction != null){
							// Redraws everything each move, so earlier frames of the shape in
							// progress never stay on screen.
							curAction.move(touchX, touchY);
							curAction.draw(c);
						}     
						mSurfaceHolder.unlockCanvasAndPost(c);        
					}
				}
				else{
					c = mSurfaceHolder.lockCanvas();
					if(c != null){							
						matrix.set(savedMatrix);
						// The matrix gets the total displacement from start_y, while the actions
						// get the step from last_y; together both move by the same amount.
						matrix.postTranslate(0,  touchY-start_y);								
						drawBackground(c);
						for(Action action:mActions ){ 
							action.offset(0.0f,  touchY - last_y);
							action.draw(c);
						} 
						mSurfaceHolder.unlockCanvasAndPost(c);        
					}
				}
				break;        
			}        
			case MotionEvent.ACTION_UP: {
				System.out.println("ACTION_UP");	
				if(type != ActionType.Text){
					// Adds the shape in progress to the list, where later redraws and back can see
					// it.
					mActions.add(curAction);
					curAction = null;      
				}
				else{
					total_y += touchY-start_y;
					System.out.println("total_y "+total_y);
					// A tap without scrolling opens the text input dialog
					if(total_y == old_total_y){
						final EditText inputText=new EditText(this.context);       
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());  
						builder.setTitle(context.getString(R.string.input_text)).setView(inputText)  
						.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {   
							public void onClick(DialogInterface dialog, int which) {  
								Doodle.this.text = inputText.getText().toString();  
								// The text action is made at the tap point only after OK, using
								// the typed text; Cancel adds nothing.
								setCurAction(touchX,touchY);
								mActions.add(curAction);								
								Canvas c = mSurfaceHolder.lockCanvas();   
								if(c != null){
									drawBackground(c);								
									for(Action action:mActions ){ 
										action.draw(c);
									}
									if(curAction != null){
										curAction.move(touchX, touchY);
										curAction.draw(c);
									}
									mSurfaceHolder.unlockCanvasAndPost(c);        
								}        
							}  
						}).setNegativeButton(context.getString(R.string.cancel), null);   
						builder.show();
					}
				}
				break;        
			}  
			default:   
				break;   
			}
		}
		else{
			switch (event.getAction()) {        
				case MotionEvent.ACTION_DOWN: {
					// Without editing, a drag always scrolls, whatever type is chosen.
					savedMatrix.set(matrix);
					start_y = touchY;
					break;        
				}        
				case MotionEvent.ACTION_MOVE: {
					c = mSurfaceHolder.lockCanvas();
					if(c != null){							
						matrix.set(savedMatrix);
						matrix.postTranslate(0,  touchY-start_y);											
						drawBackground(c);
						for(Action action:mActions ){ 
							action.offset(0.0f,  touchY - last_y);
							action.draw(c);
						}
						mSurfaceHolder.unlockCanvasAndPost(c); 
					}
					break;        
				}        
				case MotionEvent.ACTION_UP: {
					// Only Text-mode releases and these compare total_y; it also feeds the offset
					// that doDraw undoes.
					total_y += touchY-start_y;
					break;        
				}  
				default:   
					break;   
			}
		}
		// Updated after every handled event, including down, so the first move's step is measured
		// from the down point.
		last_y = touchY;
		return true;      
	}

	public void setCurAction(float x, float y){		
		switch(type){
		case Point:
			curAction = new MyPoint(x, y,currentColor);
			break;
		case Path:
			curAction = new MyPath(x, y, currentSize,currentColor);
			break;
		case Line:
			curAction = new MyLine(x, y, currentSize, currentColor);
			break;
		case Rect:
			curAction = new MyRect(x, y, currentSize, currentColor);
			break;
		case ScreenWidthRect:
			// Gets the screen width in pixels so the rectangle can span the whole width.
			curAction = new MyScreenWidthRect(x, y, currentSize, currentColor, this.getResources().getDisplayMetrics().widthPixels);
			break;
		case Circle:
			curAction = new MyCircle(x, y, currentSize, currentColor);
			break;
		case FilledRect:
			curAction = new MyFilledRect(x, y, currentSize, currentColor);
			break;
		case FilledCircle:
			curAction = new MyFilledCircle(x, y, currentSize, currentColor);
			break;
		case Eraser:
			System.out.println("Eraser setCurAction");
		case Text:
			curAction = new MyText(x, y, currentSize, currentColor, this.text);
			// Cleared so the next text needs a fresh entry from the dialog.
			this.text = "";
			break;
		default:
			System.out.println("Uncorrect setCurAction");
			break;
		}    
	}

	public void setColor(String color) {        
		// Color.parseColor takes strings such as "#FF0000" and throws IllegalArgumentException on
		// ones it cannot parse.
		currentColor = Color.parseColor(color);    
	    }    
	
	public void setSize(int size) {        
		currentSize = size;    
	}
	
	public void setType(ActionType type){
		this.type = type;
	}
	
	public void setBackground(Bitmap img){
		background = img;
		float width = this.getResources().getDisplayMetrics().widthPixels;		
		// Scale that makes the bitmap as wide as the screen; for example, a 2160-pixel bitmap on a
		// 1080-pixel screen gives 0.5.
		matrix.postScale(width/background.getWidth(), width/background.getWidth());
		System.out.println("MatrixScale "+width/background.getWidth());		
	}
	
	public void setEditable(boolean state){
		editable = state;
	}
	
	public void clear(){
		if(mActions != null && mActions.size()>0)      
			mActions.clear();			
			// Only the list clear sits under the if; the background is redrawn every time, so the
			// screen is wiped even when the list was already empty.
			Canvas c = mSurfaceHolder.lockCanvas(); 
			if(c != null){
				drawBackground(c); 				
				mSurfaceHolder.unlockCanvasAndPost(c);        
			}    
	}
	
	public void drawBackground(Canvas c){
		c.drawColor(Color.WHITE);
		if(background != null)
			c.drawBitmap(background, matrix, mPaint);	
	}
	
	public Bitmap getBitmap(){
		if(bmp != null){
			bmp.recycle();
			bmp = null;
		}
		// Draws on a mutable full-color copy, so the background itself stays unchanged.
		bmp = background.copy(Bitmap.Config.ARGB_8888, true);		
		Canvas c = new Canvas(bmp);
		doDraw(c);		
		return bmp;
	}
	
	public void doDraw(Canvas c){
		c.drawColor(Color.TRANSPARENT);
		
		// Inverse of the setBackground scale, from screen pixels to bitmap pixels; 2160 over 1080
		// gives 2.0.
		float scale = (float)background.getWidth()/this.getResources().getDisplayMetrics().widthPixels;
		System.out.println("scale "+scale);
		float tempStartY;
		float tempStopY;
		int count = 0;
		int picWidth = bmp.getWidth();
		int picHeight = bmp.getHeight();
		// One flag per row is enough, since the array is indexed only by row number below
		// picHeight.
		boolean[] needDelete = new boolean[picWidth*picHeight];
		for(int i=0; i<picWidth*picHeight; i++)
			needDelete[i] = false;
		for(Action action:mActions ){ 
			// Removes the scroll so the coordinates line up with the unscrolled background.
			action.offset(0,  - total_y);
			// Screen-width rectangles mark rows of the picture to be removed
			if(action.getType() == ActionType.ScreenWidthRect){
				// Rounds outward in bitmap rows; startY 10.3 and stopY 20.6 at scale 2 give 20 and
				// 42, so rows 20 to 41 are marked.
				tempStartY = (float) Math.floor(Math.min(((MyScreenWidthRect) action).startY, ((MyScreenWidthRect) action).stopY)*scale);
				tempStopY = (float) Math.ceil(Math.max(((MyScreenWidthRect) action).startY, ((MyScreenWidthRect) action).stopY)*scale);
				System.out.println("tempStartY "+tempStartY+" tempStopY "+tempStopY);
				
				// Clamped so that rectangles dragged past the picture do not index outside the
				// flag array.
				if(tempStartY<0) tempStartY = 0;
				if(tempStopY>picHeight) tempStopY = picHeight;
				for(float y = tempStartY; y<tempStopY; y+=1){					
					// Each row counts only once, even where rectangles overlap, so count is the
					// number of distinct rows to remove.
					if(!needDelete[(int)y]){
						count++;
						needDelete[(int)y] = true;
					}					
				}
			}
			else{
				action.draw(c, scale);						
			}							
		}
		
		if(count>0){
			// When every row is marked, a zero-height bitmap cannot be made, so the nopic drawable
			// is used instead.
			if(count<picHeight){
				Bitmap newBmp = Bitmap.createBitmap(picWidth, picHeight-count, Bitmap.Config.ARGB_8888); 
				
				int lastLine = 0;
				int curNewLine = 0;
				for(int i=0; i<picHeight; i++){
					// Each run of unmarked rows, from lastLine up to a marked row or to the end of
					// the picture, is copied into consecutive rows of the new picture.
					if(needDelete[i] || i == picHeight-1){
						// With 5 rows and rows 1 and 3 marked, row 0 is copied at i=1, row 2 at
						// i=3, and row 4 at i=4, the last row, giving a picture 3 rows tall.
						int runEnd = needDelete[i] ? i : picHeight;
						if(runEnd > lastLine){
							int[] pixels = new int[(runEnd-lastLine)*picWidth];
							bmp.getPixels(pixels, 0, picWidth, 0, lastLine, picWidth, runEnd-lastLine);
							newBmp.setPixels(pixels, 0, picWidth, 0, curNewLine, picWidth, runEnd-lastLine);						
							curNewLine += runEnd-lastLine;
						}
						lastLine = i+1;
					}
				}				
				
				if(bmp != null){
					bmp.recycle();
					bmp = null;
				}
				
				// A mutable copy is kept as bmp, so the temporary newBmp can be recycled right
				// away.
				bmp = newBmp.copy(Bitmap.Config.ARGB_8888, true);
				newBmp.recycle();
				// The canvas drew into the recycled picture; it draws into the new one from here.
				c.setBitmap(bmp);
			}
			else{
				System.out.println("all lines delete");
				bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.nopic);
			}
		}
		// Draws bmp onto the canvas that now targets it, then bmp is what getBitmap returns.
		c.drawBitmap(bmp, 0, 0, mPaint);
	}
	
	/**
	 * Removes the most recent action and redraws; returns false when there is nothing to remove or
	 * the surface was never created.
	 */
	public boolean back(){
		if(mActions != null && mActions.size() > 0){      
			mActions.remove(mActions.size()-1);      
			Canvas c = mSurfaceHolder.lockCanvas();   
			if(c != null){
				drawBackground(c);
				for(Action action:mActions ){ 
					action.draw(c);
				}        
				mSurfaceHolder.unlockCanvasAndPost(c);     
			}			
			return true;   
		}  
		return false;
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width,        
			int height) {
	    }
	
	public void surfaceDestroyed(SurfaceHolder holder) {
	    }
}
