/*
 * Stitches an ordered list of overlapping screenshots into one tall bitmap on a background thread,
 * and reports progress and the outcome to a Handler through Bundle keys "index", "proc",
 * "samePicError" and "finish". run first adjusts rotation and scale, then calcHeadAndFoot finds
 * the rows that stay identical at the top (head, below the status bar) and at the bottom (foot).
 * calcTwoPicsFromBig then measures the overlap of each consecutive pair, and the unique slices are
 * copied into ShareVar.bmp. The fields picUp, picDown, head and foot are shared between these
 * steps, so calcHeadAndFoot must run before any overlap search. Every loop reads only entries 0 to
 * size()-2, never the last list entry.
 */
package fei.mergepicfull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fei.data.PicManager;
import fei.data.ShareVar;
import fei.utils.Utils;

import java.util.List;

public class CalcThread extends Thread {

	Handler handler;
	List<PicManager> listData; 
	/**
	 * Upper limit for the automatic status bar growth in calcHead; STATUSBAR_HEIGHT_STEP is the
	 * amount added per retry.
	 */
	private final int MAX_STATUSBAR_HEIGHT=500;
	private final int STATUSBAR_HEIGHT_STEP=25;
	
	/**
	 * Working bitmaps shared by run, calcHeadAndFoot and calcTwoPicsFromBig; each is recycled
	 * before it is reassigned, to keep only two decoded images in memory.
	 */
	Bitmap picUp=null, picDown=null;
	
	int head=0,foot=0;
	
	/**
	 * Only used as (int)(1/scaleX), the column step for sampling pixels during the overlap search.
	 */
	float scaleX=0.05f;
	 

	public CalcThread(List<PicManager> listData, Handler handler) {		
		
		this.listData = listData;
		this.handler = handler;

	}
	
	public void run() {
		
		// In horizontal mode each picture is turned a further 90 degrees, so that side-by-side
		// overlaps become top-to-bottom overlaps; the turn is undone after merging.
		if (!ShareVar.isVertical)
			for (int i=0; i<listData.size()-1; i++) {
				int deg=listData.get(i).getRotationDegree();
				switch (deg) {
				case 0:
					listData.get(i).setRotationDegree(90);
					break;
				case 90:
					listData.get(i).setRotationDegree(180);
					break;
				case 180:
					listData.get(i).setRotationDegree(270);
					break;
				case 270:
					listData.get(i).setRotationDegree(0);
					break;
				// An unknown angle is left unchanged.
				default:
					System.out.println("unsupport rotation");
					break;
				}
			}
		
		//check width, calc the smallest width
		int picWidth;
		boolean flagWidthDiff=false;
		picWidth=listData.get(0).getBitmapOriginalWidth();
		// Starts at 1 because picWidth already holds entry 0's width; picWidth ends as the
		// smallest original width.
		for (int i=1;i<listData.size()-1;i++) {
			int pic1Width=listData.get(i).getBitmapOriginalWidth();
			if (picWidth>pic1Width) {
				picWidth=pic1Width;
				flagWidthDiff=true;
				System.out.println("different width");
			} else if (picWidth<pic1Width) {
				flagWidthDiff=true;
				System.out.println("different width");
			} 
		}
		if (flagWidthDiff) { //if different compute scale
			for (int i=0;i<listData.size()-1;i++) {				
				// Shrinks wider pictures to the narrowest width, e.g. 720/1080 gives a scale of
				// about 0.667 for a 1080-pixel picture.
				listData.get(i).setScale((float)picWidth/listData.get(i).getBitmapOriginalWidth());
				System.out.println("i:"+i+" listData.get(i).getScale():"+listData.get(i).getScale());
			}
		} 
		else {
			for (int i=0;i<listData.size()-1;i++) {				
				listData.get(i).setScale(1.0f);
			}
		}
		//calc actually height
		int picUpHeight,picDownHeight;
		picUpHeight=(int)(listData.get(0).getBitmapOriginalHeight()*listData.get(0).getScale());
		picDownHeight=(int)(listData.get(1).getBitmapOriginalHeight()*listData.get(1).getScale());

		
		//calc head and foot		
		calcHeadAndFoot();
		System.out.println("head:"+head+" foot:"+foot);
		
		// if height1, height2 diff and not same pic before bottom, can be calculated		
		if ((head+foot+ShareVar.statusBar_height>=picUpHeight) && (picUpHeight==picDownHeight)) {
			//show message box : SamePic, operation discarded
			Message m = new Message();
			Bundle b = new Bundle();			
			b.putBoolean("samePicError", true);
			m.setData(b);
			handler.sendMessage(m);
		
		} else { //not same pic
					
			int result_height = picUpHeight;
			
			// One overlap length per consecutive pair of pictures.
			int[] resultline_data=new int[listData.size()-2];//calculate blank size
			
			int result_line=0;
		
			for (int i=0; i<listData.size()-2; i++) {
				
				sendOnlyIntMsg("index", i);
				
				if (picUp!=null) {
					picUp.recycle();
					picUp=null;
				}
				if (picDown!=null) {
					picDown.recycle();
					picDown=null;
				}
				
				picUp = BitmapFactory.decodeFile(listData.get(i).getBitmapPath());
				
				if (listData.get(i).getScale()!=1.0f) {
					picUp=Utils.bitmapResize(listData.get(i).getScale(), listData.get(i).getScale(), picUp);
				}
				if (listData.get(i).getRotationDegree()!=0) 
					picUp=Utils.bitmapRotate(listData.get(i).getRotationDegree(), picUp);
				
				picDown = BitmapFactory.decodeFile(listData.get(i+1).getBitmapPath());
				
				if (listData.get(i+1).getScale()!=1.0f) {
					picDown=Utils.bitmapResize(listData.get(i+1).getScale(), listData.get(i+1).getScale(), picDown);
				}
				if (listData.get(i+1).getRotationDegree()!=0) 
					picDown=Utils.bitmapRotate(listData.get(i+1).getRotationDegree(), picDown);
				
				//same way compair, return equal line number				
				result_line= calcTwoPicsFromBig(picUp, picDown);
				resultline_data[i]=result_line;	
				// Adds the rows of picDown that are not already covered; e.g. heights 1000 and
				// 1000, status bar 50, head 20, foot 30, overlap 200 give 1000+1000-50-20-30-200 =
				// 1700.
				result_height=result_height+picDown.getHeight()-ShareVar.statusBar_height-head-foot-resultline_data[i];
			}
			
			//new bitmap, filled with the correct data, width, and height of result image
			if (ShareVar.bmp!=null) {
				ShareVar.bmp.recycle();
				ShareVar.bmp=null;
			}
			ShareVar.bmp = Bitmap.createBitmap(picWidth, result_height, Bitmap.Config.ARGB_8888);
			// Tells the handler that every pair has been measured.
			sendOnlyIntMsg("index", listData.size()-2);
			//copy the first picture without its foot
			int current_row_index=0;
			// The first picture is copied from its top down to just above its foot, so the foot is
			// added only once, at the very end.
			int[] pixels = new int[((int)(listData.get(0).getBitmapOriginalHeight()*listData.get(0).getScale())-foot)*picWidth];
			
			if (picUp!=null) {
				picUp.recycle();
				picUp=null;
			}
			picUp = BitmapFactory.decodeFile(listData.get(0).getBitmapPath());
			
			if (listData.get(0).getScale()!=1.0f) 
				picUp=Utils.bitmapResize(listData.get(0).getScale(), listData.get(0).getScale(), picUp);
			if (listData.get(0).getRotationDegree()!=0) 
				picUp=Utils.bitmapRotate(listData.get(0).getRotationDegree(), picUp);

			picUp.getPixels(pixels, 0, picWidth, 0, 0, picWidth, 
					(int)(listData.get(0).getBitmapOriginalHeight()*listData.get(0).getScale())-foot);
			
			ShareVar.bmp.setPixels(pixels, 0, picWidth, 0, 0, picWidth, 
					(int)(listData.get(0).getBitmapOriginalHeight()*listData.get(0).getScale())-foot);
			current_row_index+=(int)(listData.get(0).getBitmapOriginalHeight()*listData.get(0).getScale())-foot;
			for (int k=1;k<listData.size()-1;k++) {
				
				// Percentage of output rows written so far.
				sendOnlyIntMsg("proc", current_row_index*100/result_height);
				
				// Skips a picture whose rows are all taken up by the status bar, head, foot and
				// overlap.
				if (
						//limit the top and bottom complete segment
						(((int)(listData.get(k).getBitmapOriginalHeight()*listData.get(k).getScale()))-ShareVar.statusBar_height-head-resultline_data[k-1]-foot)>0
						) {
					pixels = new int[((int)(listData.get(k).getBitmapOriginalHeight()*listData.get(k).getScale())-ShareVar.statusBar_height-head-resultline_data[k-1]-foot)*picWidth];
					if (picUp!=null) {
						picUp.recycle();
						picUp=null;
					}
					picUp = BitmapFactory.decodeFile(listData.get(k).getBitmapPath());
					if (listData.get(k).getScale()!=1.0f) {
						picUp=Utils.bitmapResize(listData.get(k).getScale(), listData.get(k).getScale(), picUp);
					}
					if (listData.get(k).getRotationDegree()!=0) 
						picUp=Utils.bitmapRotate(listData.get(k).getRotationDegree(), picUp);
					
					// Reads from just below the status bar, head and the overlap shared with the
					// previous picture, down to just above the foot.
					picUp.getPixels(pixels, 0, picWidth, 0, ShareVar.statusBar_height+head+resultline_data[k-1], picWidth, (int)(listData.get(k).getBitmapOriginalHeight()*listData.get(k).getScale())-ShareVar.statusBar_height-head-resultline_data[k-1]-foot);
					
					ShareVar.bmp.setPixels(pixels, 0, picWidth, 0, current_row_index, picWidth, (int)(listData.get(k).getBitmapOriginalHeight()*listData.get(k).getScale())-ShareVar.statusBar_height-head-resultline_data[k-1]-foot);
					
					current_row_index+=(int)(listData.get(k).getBitmapOriginalHeight()*listData.get(k).getScale())-ShareVar.statusBar_height-head-resultline_data[k-1]-foot;
				}
			}
			
			sendOnlyIntMsg("proc", current_row_index*100/result_height);
			
			//adding foot
			if (foot>0) {
				// Limited so that the foot never writes past the bottom of the result bitmap.
				int footsize=Math.min(foot, result_height -current_row_index);
				pixels = new int[picWidth*footsize];
				
				if (picUp!=null) {
					picUp.recycle();
					picUp=null;
				}
				// The foot comes from the bottom of the last stitched picture.
				picUp = BitmapFactory.decodeFile(listData.get(listData.size()-2).getBitmapPath());
				if (listData.get(listData.size()-2).getScale()!=1.0f) {
					picUp=Utils.bitmapResize(listData.get(listData.size()-2).getScale(), listData.get(listData.size()-2).getScale(), picUp);
				}
				if (listData.get(listData.size()-2).getRotationDegree()!=0) 
					picUp=Utils.bitmapRotate(listData.get(listData.size()-2).getRotationDegree(), picUp);
				
				picUp.getPixels(pixels, 0, picWidth, 0, (int)(listData.get(listData.size()-2).getBitmapOriginalHeight()*listData.get(listData.size()-2).getScale())-footsize, picWidth, footsize);
				
				ShareVar.bmp.setPixels(pixels, 0, picWidth, 0, current_row_index, picWidth, footsize);
				current_row_index+=foot;
			}
			
			if (picUp!=null) {
				picUp.recycle();
				picUp=null;
			}
			
			if (!ShareVar.isVertical) {
				// Undoes the extra 90-degree turn, and each stored rotation is moved back by 90
				// degrees to its value before run.
				ShareVar.bmp=Utils.bitmapRotate(270,ShareVar.bmp); //rotate back to horizontal
				for (int i=0; i<listData.size()-1; i++) {
					int deg=listData.get(i).getRotationDegree();
					switch (deg) {
					case 0:
						listData.get(i).setRotationDegree(270);
						break;
					case 90:
						listData.get(i).setRotationDegree(0);
						break;
					case 180:
						listData.get(i).setRotationDegree(90);
						break;
					case 270:
						listData.get(i).setRotationDegree(180);
						break;
					default:
					   System.out.println("unsupport rotation");
					   break;
					}
				} 
			}
			
			//save result temporarily
			
			String uriString=Utils.saveImageTemporary(ShareVar.bmp);

			// Preview width is half the screen width, with height following the aspect ratio.
			float dispScaleX=0.5f*ShareVar.w_screen;
			
			int width=ShareVar.bmp.getWidth();
			int height=ShareVar.bmp.getHeight();
			
			//keep the preview height within 4096
			if ((int)(height*dispScaleX/width)>4096) {
				// Shrinks the width so the height becomes about 4096; e.g. 1080x10000 at 540 wide
				// would be 5000 high, so the width drops to about 442.
				dispScaleX=4096f*width/height;
			}
					
			if (ShareVar.smallBmp!=null) {
				ShareVar.smallBmp.recycle();
				ShareVar.smallBmp=null;
			}
			ShareVar.smallBmp = Utils.decodeSampledBitmapFromFile(Uri.parse(uriString).getPath(),(int)dispScaleX, (int)(height*dispScaleX/width));

			Utils.deleteImageTemporary();
		
			Message m = new Message();
			Bundle b1 = new Bundle();			
			b1.putBoolean("finish", true);
			m.setData(b1);
			handler.sendMessage(m);
			
			//merge success

		}
	}
	
	/**
	 * Computes head and foot by comparing the first picture with each later picture, keeping the
	 * smallest values so that they fit every pair.
	 */
	private void calcHeadAndFoot() {
		this.picUp = BitmapFactory.decodeFile(listData.get(0).getBitmapPath());
		this.picDown = BitmapFactory.decodeFile(listData.get(1).getBitmapPath());
		
		if (listData.get(0).getScale()!=1.0f)
			picUp=Utils.bitmapResize(listData.get(0).getScale(), listData.get(0).getScale(), this.picUp);
		if (listData.get(0).getRotationDegree()!=0) 
			picUp=Utils.bitmapRotate(listData.get(0).getRotationDegree(), this.picUp);
		
		if (listData.get(1).getScale()!=1.0f)
			picDown=Utils.bitmapResize(listData.get(1).getScale(), listData.get(1).getScale(), this.picDown);
		if (listData.get(1).getRotationDegree()!=0) 
			picDown=Utils.bitmapRotate(listData.get(1).getRotationDegree(), this.picDown);
		
		// Uses the first and second pictures, after the same scale and rotation as run applies.
		this.head = calcHead(picUp, picDown);
		this.foot = calcFoot(picUp, picDown);
		picDown.recycle();
		picDown=null;
		
		//keep the smallest head and foot over all pictures compared with the first one
		for (int i=0;i<listData.size()-2;i++) {
			this.picDown = BitmapFactory.decodeFile(listData.get(i+1).getBitmapPath());
			if (listData.get(i+1).getScale()!=1.0f)
				picDown=Utils.bitmapResize(listData.get(i+1).getScale(), listData.get(i+1).getScale(), this.picDown);
			if (listData.get(i+1).getRotationDegree()!=0) 
				picDown=Utils.bitmapRotate(listData.get(i+1).getRotationDegree(), this.picDown);
			
			int head_temp = calcHead(picUp, picDown);
			int foot_temp = calcFoot(picUp, picDown);
			if (head>head_temp) head =head_temp;
			if (foot>foot_temp) foot =foot_temp;
					
			picDown.recycle();
			picDown=null;
		}
		picUp.recycle();
		picUp=null;
	}
	
	//compute head and foot of the two imgs comparing from old pic as top, new pic at bottom
	private int calcHead(Bitmap smallUp, Bitmap smallDown) {
			int ret=0;
			int temp=ShareVar.statusBar_height-1;
			//always from top, from line of stausbar height
			for (int i=(ShareVar.statusBar_height);i<Math.min(smallUp.getHeight(), smallDown.getHeight());i++) {
				int sum=compOneRow(smallUp, smallDown, i,i,1);
				if (sum<ShareVar.toleranceError) {
					if (temp==i-1) {
						temp=i;
						ret++;
					}
				}
				else {
					ret++;
					break;
				}
			}
			//if almost no head found, retry with a larger status bar height
			if (ShareVar.auto_statusBar_height) {
				// A result of 1 or less means the first compared row already differs, or no rows
				// were compared; the shared ShareVar.statusBar_height is raised by 25 and the
				// search repeats until 500.
				if (ret<=1 && ShareVar.statusBar_height<MAX_STATUSBAR_HEIGHT) {
					ShareVar.statusBar_height+=STATUSBAR_HEIGHT_STEP;
					System.out.println("auto status bar height, add to "+ShareVar.statusBar_height+"px");
					ret=calcHead(smallUp, smallDown);				
				}
			}
			return ret;
	}
	
	/**
	 * Same counting as calcHead, but with both pictures aligned at their last row and moving
	 * upward.
	 */
	private int calcFoot(Bitmap smallUp, Bitmap smallDown) {
		//foot always from last line
		int ret=0;
		int temp=smallUp.getHeight();
		for (int i=0;i<Math.min(smallUp.getHeight(), smallDown.getHeight());i++) {
			int sum=compOneRow(smallUp, smallDown, smallUp.getHeight()-1-i, smallDown.getHeight()-1-i,1);
			if (sum<ShareVar.toleranceError) {
				if (temp==smallUp.getHeight()-i) {
					temp=smallUp.getHeight()-1-i;
					ret++;
				}
			}
			else {
				ret++;
				break;
			}
		}
		return ret;
		}
	
	/**
	 * Tries every overlap length from the largest possible down to 1, and returns the first length
	 * at which the bottom of the upper content matches the top of the lower content, or 0 if none
	 * does.
	 */
	private int calcTwoPicsFromBig(Bitmap smallUp, Bitmap smallDown) {
		
		int result_line=0;
		// Content height excludes the status bar, head and foot, so fixed bars never count as
		// overlap.
		int compare_line_size=Math.min(smallUp.getHeight()-ShareVar.statusBar_height-head-foot, smallDown.getHeight()-ShareVar.statusBar_height-head-foot);
		
		int sum=0;
		//from big to small
		while ((compare_line_size>0)) {
			
			sendOnlyIntMsg("proc",100-compare_line_size*100/Math.min(smallUp.getHeight()-ShareVar.statusBar_height-head-foot, smallDown.getHeight()-ShareVar.statusBar_height-head-foot));
			
			sum=0;
			for (int k=0; k<compare_line_size;k++) {
				// Upper rows end just above its foot, while lower rows start just below its status
				// bar and head.
				sum=compOneRow(smallUp, smallDown, smallUp.getHeight()-foot-compare_line_size+k, ShareVar.statusBar_height+head+k,(int)(1/scaleX));
				// Stops at the first row that differs; the sum checked below is then that row's.
				if (sum>ShareVar.toleranceError) {
					break;
				}
			}
			
			if (sum<=ShareVar.toleranceError) {
				result_line=compare_line_size;
				break;
			}
			compare_line_size--;
		}
		return result_line;
	}
	
	/**
	 * Sums absolute red, green and blue differences between one row of each bitmap, reading every
	 * step-th column and ignoring alpha; it stops early once the sum passes toleranceError.
	 */
	private int compOneRow(Bitmap smallUp, Bitmap smallDown, int rowNumberUp, int rowNumberDown, int step) {
		// The row width comes from smallUp only.
		int picSmallWidth=smallUp.getWidth();//both image should have same width
		int[] pixelsSmallUp=new int[picSmallWidth];
		int[] pixelsSmallDown=new int[picSmallWidth];
		smallUp.getPixels(pixelsSmallUp, 0, picSmallWidth, 0, rowNumberUp, picSmallWidth, 1);
		smallDown.getPixels(pixelsSmallDown, 0, picSmallWidth, 0, rowNumberDown, picSmallWidth, 1);
		int sum=0;
		
		//compare row
		for (int j=0;j<picSmallWidth;j+=step) {
			int colorUp=pixelsSmallUp[j];
			int colorDown=pixelsSmallDown[j];
			int r_up=Color.red(colorUp);
			int g_up=Color.green(colorUp);
			int b_up=Color.blue(colorUp);
			int r_down=Color.red(colorDown);
			int g_down=Color.green(colorDown);
			int b_down=Color.blue(colorDown);
			
			sum=sum+Math.abs(r_up-r_down)+Math.abs(g_up-g_down)+Math.abs(b_up-b_down);
			
			if (sum>ShareVar.toleranceError) {
				break;
			}
		}
		
		return sum;
	}
	
	/**
	 * Posts a message whose Bundle holds a single int, used for the pair index and the percentage
	 * updates.
	 */
	void sendOnlyIntMsg(String key, int value) {
		Message m = new Message();
		Bundle b = new Bundle();			
		b.putInt(key, value);
		m.setData(b);
		handler.sendMessage(m);
	}

	

}
