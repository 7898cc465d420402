/*
 * Merges a list of pictures into one bitmap on a background thread, stacking them top to bottom
 * when ShareVar.isVertical is set and side by side otherwise. run first gives each entry a scale
 * so every picture matches the smallest width (vertical) or the smallest height (horizontal). One
 * of the add methods then allocates ShareVar.bmp, draws each picture with white gaps of
 * ShareVar.blankLine pixels between neighbours, and posts "index" and "proc" progress messages.
 * Afterward run decodes a downsampled preview into ShareVar.smallBmp through a temporary file and
 * posts "finish". Every loop stops at listData.size()-1, so the last list entry is never measured
 * or drawn.
 */
package fei.mergepicfull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fei.data.PicManager;
import fei.data.ShareVar;
import fei.utils.Utils;

import java.util.List;

public class NoCalcThread extends Thread {

	Handler handler;
	List<PicManager> listData;
	
	/**
	 * Holds the currently decoded picture across loop iterations, so each add method can recycle
	 * it before decoding the next one and once more after the last draw.
	 */
	Bitmap pic = null;
	public NoCalcThread(List<PicManager> listData_in, Handler h)
	{
		this.listData = listData_in;
		handler = h;
	}
	/**
	 * Reads listData.get(0) without a check, so the list needs at least one entry before the
	 * excluded last one; results reach the caller only through ShareVar and handler messages.
	 */
	public void run()
	 {
    	if(ShareVar.isVertical){
    		//設定要用哪個width，取最小的寬度作標準
    		int smallestWidth,pic1Width;
    		boolean isDiffWidth=false;
    		// Entry 0 seeds the minimum; the loop compares entries 1 to size-2 against it and
    		// marks any mismatch, whether smaller or larger.
    		smallestWidth=listData.get(0).getBitmapOriginalWidth();
    		
    		System.out.println("smallestWidth: "+smallestWidth+" rotation:"+listData.get(0).getRotationDegree());
		    
    		for(int i=1;i<listData.size()-1;i++)
    		 {
    			pic1Width=listData.get(i).getBitmapOriginalWidth();
    			System.out.println("pic1Width "+pic1Width+" rotation:"+listData.get(i).getRotationDegree());
    			if(smallestWidth>pic1Width)
    			{
    				smallestWidth=pic1Width;
    				isDiffWidth=true;
    				System.out.println("different width");
    			}
    			else if(smallestWidth<pic1Width)
    			{
    				isDiffWidth=true;
    				System.out.println("different width");
    			}
    		}    	   	 
    	    
    	    //如果有不同寬度的話記錄縮放倍率
    	    if(isDiffWidth)
    	    {
    	    	// The scale maps each width onto the smallest: widths 800 and 1200 give scales 1.0
    	    	// and 0.667, so both pictures are drawn 800 wide.
    	    	for(int j=0;j<listData.size()-1;j++)
       	    	{
       	    		listData.get(j).setScale((float)smallestWidth/listData.get(j).getBitmapOriginalWidth());
       	    		System.out.println("i:"+j+" listData.get(i).getScale():"+listData.get(j).getScale());
       	    	}
    	    }
    	    //沒有不同寬度，縮放倍率應該為1
    	    else
    	    {
    	    	// Matching widths leave the scale at 1, which later lets the draw loop skip
    	    	// resizing.
    	    	for(int j=0;j<listData.size()-1;j++)
       	    	{
       	    		listData.get(j).setScale(1);
       	    	}
    	    }
    	    
    	    addBitmapsVertical();
    		
    	}
    	else{
    		//設定要用哪個height，取最小的高度作標準
    		int smallestHeight,pic1Height;
    		boolean isDiffHeight=false;
    		smallestHeight=listData.get(0).getBitmapOriginalHeight();
    		
    		// Same search as the vertical branch, applied to heights.
    		for(int i=1;i<listData.size()-1;i++)
    		 {
    			pic1Height=listData.get(i).getBitmapOriginalHeight();
    			if(smallestHeight>pic1Height)
    			{
    				smallestHeight=pic1Height;
    				isDiffHeight=true;
    				System.out.println("different height");
    			}
    			else if(smallestHeight<pic1Height)
    			{
    				isDiffHeight=true;
    				System.out.println("different height");
    			}
    		}
    	    
    	    //如果有不同高度的話記錄縮放倍率
    	    if(isDiffHeight)
    	    {
    	    	for(int j=0;j<listData.size()-1;j++)
       	    	{
       	    		listData.get(j).setScale((float)smallestHeight/listData.get(j).getBitmapOriginalHeight());
       	    		System.out.println("i:"+j+" listData.get(i).getScale():"+listData.get(j).getScale());
       	    	}
    	    }
    	    //沒有不同高度，縮放倍率應該為1
    	    else
    	    {
    	    	for(int j=0;j<listData.size()-1;j++)
       	    	{
       	    		listData.get(j).setScale(1);
       	    	}
    	    }
    	    
    	    addBitmapsHorizontal();
    		
     	}
    	
		//存成暫時檔，用來解碼縮小的預覽圖
    	String tmpUri=Utils.saveImageTemporary(ShareVar.bmp);
    	//預覽寬度為螢幕寬度的一半
    	float reqWidth=0.5f*ShareVar.w_screen;
		int bmp_width=ShareVar.bmp.getWidth(),bmp_height=ShareVar.bmp.getHeight();
		
		// Caps the preview height at 4096 by shrinking the width: a 1000x20000 merge on a
		// 1080-wide screen asks for 540 wide and 10800 tall, so reqWidth becomes 204.8 and the
		// height 4096.
		if((int)(bmp_height*reqWidth/bmp_width)>4096){
	    	//預覽高度超過4096時，依比例縮小寬度
			
			reqWidth=4096.0f*bmp_width/bmp_height;
	    }
		//銷毀smallBmp
		if(ShareVar.smallBmp!=null){
			// Recycles the previous preview before replacing it, freeing its pixel memory.
			ShareVar.smallBmp.recycle();
			ShareVar.smallBmp=null;
		}
		// Decodes from the saved file rather than scaling ShareVar.bmp directly, passing the
		// preview width and the height that keeps the merged bitmap's aspect ratio.
		ShareVar.smallBmp=Utils.decodeSampledBitmapFromFile(Uri.parse(tmpUri).getPath(), (int) reqWidth, (int)(bmp_height*reqWidth/bmp_width));
    	
		Utils.deleteImageTemporary();
    	
    	// Posted only after ShareVar.bmp and ShareVar.smallBmp are both set, so the receiver can
    	// read them.
    	Message msg=new Message();
    	Bundle b=new Bundle();
		b.putBoolean("finish", true);
		msg.setData(b);
		handler.sendMessage(msg);
    }

	/**
	 * Posts a bundle holding a single int under the given key; the add methods use the keys
	 * "index" and "proc".
	 */
	void sendOnlyIntMsg(String str, int i)
	{
		Message msg=new Message();
		Bundle b=new Bundle();
		b.putInt(str, i);
		msg.setData(b);	
		handler.sendMessage(msg);
	}


	/**
	 * Works in two passes: it first sums the scaled heights plus one gap between neighbours to
	 * size the canvas, then draws each picture at a running y offset.
	 */
	private void addBitmapsVertical()
	{
		//暫存最後解析度大小的變數
		int result_width=0,result_height=0,current_row_index=0;
		//先figure out最終圖片解析度
		//寬度取第一張縮放後的寬度
		//取出第一張縮放後的寬度
		float width_origin =listData.get(0).getBitmapOriginalWidth();
		// The canvas width is the first picture's scaled width, which after scaling equals the
		// smallest width.
		result_width=(int) (listData.get(0).getScale()*width_origin);
		//取出第一張縮放後的高度
		float height_origin=listData.get(0).getBitmapOriginalHeight();
		result_height=(int) (listData.get(0).getScale()*height_origin);
		//累加每一張縮放後的高度與間隔
		for(int i=1;i<listData.size()-1;i++)
		{
			// A gap comes before each picture after the first, so n pictures add n-1 gaps.
			result_height+=ShareVar.blankLine;
			float height_origin_temp=listData.get(i).getBitmapOriginalHeight();
			result_height+=(int)(listData.get(i).getScale()*height_origin_temp);
		}
		
		// Recycles the previous merged bitmap before allocating the new one.
		if(ShareVar.bmp!=null){
			ShareVar.bmp.recycle();
			ShareVar.bmp=null;
		}
		
		ShareVar.bmp=Bitmap.createBitmap(result_width,result_height,Bitmap.Config.ARGB_8888);
		// Sends size-2, the index of the last entry that will be drawn.
		sendOnlyIntMsg("index", listData.size()-2);
		
		Canvas canvas=new Canvas(ShareVar.bmp);	
		
		for(int i=0;i<listData.size()-1;i++)
		{
			
			// Progress percent from the pixels already placed: an offset of 500 in a
			// 2000-pixel-tall result reports 25.
			sendOnlyIntMsg("proc", current_row_index*100/result_height);
			
			//先釋放掉之前的圖
			if(pic!=null){
				pic.recycle();
				
				pic=null;
			}
			//取出圖
			pic=BitmapFactory.decodeFile(listData.get(i).getBitmapPath());
			// Scaling is applied before rotation, and only when the scale differs from 1.
			if(listData.get(i).getScale()!=1.0f)
			{
				pic=Utils.bitmapResize(listData.get(i).getScale(), listData.get(i).getScale(), pic);
				System.out.println("resize for same width");
			}
			//旋轉圖片
			if(listData.get(i).getRotationDegree()!=0)
			{
				pic=Utils.bitmapRotate(listData.get(i).getRotationDegree(), pic);
				System.out.println("rotate");
			}
			
			canvas.drawBitmap(pic, 0, current_row_index, null);//把圖畫上去
			
			
			float height_origin_temp=listData.get(i).getBitmapOriginalHeight();
			// Advances by the scaled original height, matching the sum used to size the canvas, so
			// the last picture ends at result_height.
			current_row_index+=(int)(listData.get(i).getScale()*height_origin_temp);
			
			//如果不是最後一張圖需要把空隙畫上
			if(i<listData.size()-2 )
			{
				// Fills the gap below the picture with white; a newly created ARGB_8888 bitmap
				// starts out transparent.
				Paint paint=new Paint();
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.WHITE);
				canvas.drawRect(0, current_row_index,result_width, current_row_index+ShareVar.blankLine ,paint);
								
				current_row_index += ShareVar.blankLine;
			}			
			
			
		}
		
		if(pic!=null){
			pic.recycle();
			pic=null;
		}
	}
	
	/**
	 * Mirrors addBitmapsVertical with x and y swapped: widths are summed with gaps, the height
	 * comes from the first scaled picture, and pictures are drawn at a running x offset.
	 */
	private void addBitmapsHorizontal()
	{
		//暫存最後解析度大小的變數
		int result_width=0,result_height=0,current_column_index=0;
		//先figure out最終圖片解析度
		//高度取第一張縮放後的高度
		//取出第一張縮放後的高度
		float height_origin=listData.get(0).getBitmapOriginalHeight();
		result_height=(int) (listData.get(0).getScale()*height_origin);
		//取出第一張縮放後的寬度
		float width_origin=listData.get(0).getBitmapOriginalWidth();
		result_width=(int) (listData.get(0).getScale()*width_origin);
		//累加每一張縮放後的寬度與間隔
		for(int i=1;i<listData.size()-1;i++)
		{
			result_width+=ShareVar.blankLine;
			float width_origin_temp=listData.get(i).getBitmapOriginalWidth();
			result_width+=(int)(listData.get(i).getScale()*width_origin_temp);
		}
		
		if(ShareVar.bmp!=null ){
			ShareVar.bmp.recycle();
			ShareVar.bmp=null;
		}		
		ShareVar.bmp=Bitmap.createBitmap(result_width,result_height,Bitmap.Config.ARGB_8888);
		sendOnlyIntMsg("index", listData.size()-2);
		
		
		Canvas canvas=new Canvas(ShareVar.bmp);	
		
		for(int i=0;i<listData.size()-1;i++)
		{
			// Here the progress percent is the x offset over the total width.
			sendOnlyIntMsg("proc", current_column_index*100/result_width);
			
			//先釋放掉之前的圖
			if(pic!=null)
			{
				pic.recycle();pic=null;
			}
			
			//取出圖
			pic=BitmapFactory.decodeFile(listData.get(i).getBitmapPath());
			
			if(listData.get(i).getScale()!=1.0f)
			{
				pic=Utils.bitmapResize(listData.get(i).getScale(), listData.get(i).getScale(), pic);
				System.out.println("resize for same height");
			}
			//旋轉圖片
			if(listData.get(i).getRotationDegree()!=0)
			{
				pic=Utils.bitmapRotate(listData.get(i).getRotationDegree(), pic);
				System.out.println("rotate");
			}
			
			canvas.drawBitmap(pic, current_column_index, 0, null);//把圖畫上去
						
			float width_origin_temp=listData.get(i).getBitmapOriginalWidth();
			current_column_index+=(int)(listData.get(i).getScale()*width_origin_temp);
			
			//如果不是最後一張圖需要把空隙畫上
			if(i<listData.size()-2 )
			{
				Paint paint=new Paint();
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.WHITE);
				canvas.drawRect(current_column_index, 0,current_column_index+ShareVar.blankLine, result_height,paint);
								
				current_column_index += ShareVar.blankLine;
			}			
			
			
		}
		
		// Recycles the last decoded picture, which the loop leaves allocated.
		if(pic!=null){
			pic.recycle();
			pic=null;
		}
	}
	
	

}
