/*
 * Describes one image-loading job for a view. Each static factory sets type and only the fields
 * that job needs, leaving the rest null or 0. loadStreamTask also uses TYPE_LOAD_FILE, so whoever
 * reads a task tells a file from a stream by whether path or stream is set.
 */
package cyrimex.util;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.InputStream;

public class ImageLoadTask{
	/**
	 * The DIRECTION_* values are meant for direction and apply only with
	 * TYPE_SET_COMPOUND_DRAWABLE.
	 */
	public static final int DIRECTION_TOP = 1;
	public static final int DIRECTION_BOTTOM = 2;
	public static final int DIRECTION_LEFT = 3;
	public static final int DIRECTION_RIGHT = 4;
	public static final int TYPE_LOAD_DRAWABLE = 1;
	public static final int TYPE_SET_COMPOUND_DRAWABLE = 2;
	public static final int TYPE_LOAD_FILE = 3;
	public static final int TYPE_LOAD_RES = 4;
	/**
	 * One of the TYPE_* constants, chosen by the factory that built the task.
	 */
	public int type;
    public View view;
    public Drawable drawable;
    public int direction;
    public Integer resId;
    public String path;
    public InputStream stream;
    /**
     * Copied from the factory argument as given; nothing here reads it.
     */
    public Object tag;
    /**
     * Both stay null when a factory without size arguments is used.
     */
    public Integer width,height;
    public static ImageLoadTask loadResTask(View view,Object tag,Integer resId){
    	ImageLoadTask task = new ImageLoadTask();
		task.type = TYPE_LOAD_RES;
		task.view = view;
		task.resId = resId;
		task.tag = tag;
		return task;
    }
    public static ImageLoadTask loadResTask(View view,Object tag,Integer resId,Integer width,Integer height){
    	ImageLoadTask task = new ImageLoadTask();
		task.type = TYPE_LOAD_RES;
		task.view = view;
		task.resId = resId;
		task.width = width;
		task.height = height;
		task.tag = tag;
		return task;
    }
    public static ImageLoadTask loadDrawableTask(View view,Object tag,Drawable drawable){
    	ImageLoadTask task = new ImageLoadTask();
		task.type = TYPE_LOAD_DRAWABLE;
		task.view = view;
		task.drawable = drawable;
		task.tag = tag;
		return task;
    }
    public static ImageLoadTask loadDrawableTask(View view,Object tag,Drawable drawable,Integer width,Integer height){
    	ImageLoadTask task = new ImageLoadTask();
		task.type = TYPE_LOAD_DRAWABLE;
		task.view = view;
		task.drawable = drawable;
		task.width = width;
		task.height = height;
		task.tag = tag;
		return task;
    }
    /**
     * direction is stored without checking that it is one of the DIRECTION_* values.
     */
    public static ImageLoadTask setCompoundDrawableTask(View view,Object tag,Drawable drawable,int direction){
    	ImageLoadTask task = new ImageLoadTask();
		task.type = TYPE_SET_COMPOUND_DRAWABLE;
		task.view = view;
		task.drawable = drawable;
		task.direction = direction;
		task.tag = tag;
		return task;
    }
    public static ImageLoadTask loadFileTask(View view,Object tag,String path){
    	// Delegates with null width and height.
    	return loadFileTask(view,tag,path,null,null);
    }
    public static ImageLoadTask loadFileTask(View view,Object tag,String path,Integer width,Integer height){
    	ImageLoadTask task = new ImageLoadTask();
		task.type = TYPE_LOAD_FILE;
		task.view = view;
		task.path = path;
		task.width = width;
		task.height = height;
		task.tag = tag;
		return task;
    }
    public static ImageLoadTask loadStreamTask(View view,Object tag,InputStream stream){
    	return loadStreamTask(view,tag,stream,null,null);
    }
    public static ImageLoadTask loadStreamTask(View view,Object tag,InputStream stream,Integer width,Integer height){
    	ImageLoadTask task = new ImageLoadTask();
		// Uses the same type as a file task; only stream is set, not path.
		task.type = TYPE_LOAD_FILE;
		task.view = view;
		task.stream = stream;
		task.width = width;
		task.height = height;
		task.tag = tag;
		return task;
    }
}
