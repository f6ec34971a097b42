/*
 * Draws a text label such as "安装 90%" centred over the bar. setProgress rebuilds the label and
 * onDraw paints it in white at 18sp. setShowProgress(true) must come before setProgress, because
 * the label is not updated while display is off.
 */
package cyrimex.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class MyProgressBar extends ProgressBar {
	
	private Context ctx;
	private Paint mPaint;
	private String text_progress = null;
	private boolean showProgress = false;
	private String progressPrefix;
	
    public MyProgressBar(Context context) {
        super(context);
        ctx = context;
        initPaint();
    }

    public MyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        initPaint();
    }

    public MyProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ctx = context;
        initPaint();
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        setTextProgress(progress);
    }

	/*
     * 设置progress的前置文字,比如，安装 90%
     * */
	public void setProgressPrefix(String progressPrefix) {
		this.progressPrefix = progressPrefix;
	}
    
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Text is drawn on every draw, so a redraw at the same value keeps it.
        if(showProgress && text_progress != null) {
            Rect rect = new Rect();
            mPaint.getTextBounds(text_progress, 0, text_progress.length(), rect);
            // Centres the text bounds. Example: width 200 and a bounds centerX of 30 give x = 70.
            // centerY is usually negative because the bounds lie above the baseline, which moves y
            // down.
            int x = (getWidth() / 2) - rect.centerX();
            int y = (getHeight() / 2) - rect.centerY();
            canvas.drawText(text_progress, x, y, mPaint);
        }
    }
    
    private void initPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // 18sp is converted to pixels so the text scales with the user's font setting.
        mPaint.setTextSize(Helper.sp2px(ctx, 18));
        mPaint.setColor(Color.WHITE);
    }

    
    private void setTextProgress(int progress){
    	if(showProgress){
    		// A progress of 0 or less leaves text_progress unchanged, so the last nonzero label
    		// stays.
    		if(progress > 0){
                if(this.progressPrefix == null){
                	text_progress = progress + "%";
                }else{
                	text_progress = this.progressPrefix +" "+ progress + "%";
                }
    		}
    	}
    }

	/**
	 * Nothing is invalidated here, so the change shows on the next redraw.
	 */
	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}
   
}
