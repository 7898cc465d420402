/*
 * Base type for one drawn item. It holds a color and a Doodle.ActionType, which default to black
 * and Path. Subclasses supply the drawing at screen size or at a scale, dragging to a touch point,
 * and shifting by an offset.
 */
package fei.doodle;

import android.graphics.Canvas;
import android.graphics.Color;

public abstract class Action { 
	
	public int color;
	public Doodle.ActionType type;

	Action(){
		color = Color.BLACK;
		type = Doodle.ActionType.Path;
	}
	
	Action(int color){
		this.color = color;
		type = Doodle.ActionType.Path;
	}
	
	Action(int color, Doodle.ActionType type){
		this.color = color;		
		this.type = type;
	}
	
	public int getColor(){
		return color;
	}
	public Doodle.ActionType getType(){
		return type;
	}
	
	public abstract void offset(float dx,float dy);
	public abstract void draw(Canvas canvas);
	public abstract void draw(Canvas canvas, float scale);
	public abstract void move(float x, float y);
}
