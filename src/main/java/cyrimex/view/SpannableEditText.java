/*
 * An EditText that shows a bitmap inline as an image: append(String, Bitmap) shrinks the bitmap
 * when it reaches the screen's width or height. It then wraps the bitmap in a drawable and lays it
 * as an ImageSpan over the description text, placed on a line of its own. Both constructors cache
 * the display metrics that the size checks read.
 */
package cyrimex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.EditText;

import cyrimex.util.ImageUtil;

/**
 * 可以插入图片的EditText
 */
public class SpannableEditText extends EditText {
	/**
	 * Screen size in pixels, set by either constructor before append can run.
	 */
	private DisplayMetrics dm;

	public SpannableEditText(Context context) {
		super(context);
		dm = context.getResources().getDisplayMetrics();
	}

	public SpannableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		dm = context.getResources().getDisplayMetrics();
	}

	/**
	 * 将Bitmap转换为ImageSpan并以表情的形式插入到EditText
	 * 
	 * @param description
	 * @param gifBitmap
	 */
	public void append(String description, Bitmap gifBitmap) {
		float scalar;
		// 判断图像是否过大，过大则缩小
		if (gifBitmap.getWidth() >= dm.widthPixels) {
			// The scalar fits the bitmap to nine tenths of the screen width. For example, a
			// 2160-pixel bitmap on a 1080-pixel screen gives 0.45.
			scalar = dm.widthPixels * 0.9f / gifBitmap.getWidth();
			Bitmap newBitmap = ImageUtil.scale(gifBitmap, scalar);
			// The caller's bitmap is recycled once scaled, so the caller must not draw it
			// afterwards.
			gifBitmap.recycle();
			gifBitmap = newBitmap;
		}
		// This checks the bitmap that may already have been scaled for width, so one image can be
		// scaled twice; a 1920-pixel-high bitmap on a 1920-pixel screen becomes 1728.
		if (gifBitmap.getHeight() >= dm.heightPixels) {
			scalar = dm.heightPixels * 0.9f / gifBitmap.getHeight();
			Bitmap newBitmap = ImageUtil.scale(gifBitmap, scalar);
			gifBitmap.recycle();
			gifBitmap = newBitmap;
		}

		// 为了在EditText中显示图像，将其转换为Drawable
		Drawable drawable = new BitmapDrawable(gifBitmap);
		// 用描述文字构造SpannableString
		SpannableString spannableString = new SpannableString(description);
		// 设置Drawable的显示范围
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		// 构造ImageSpan
		ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
		// 将ImageSpan替换到spannableString中
		spannableString.setSpan(span, 0, description.length(),
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		// 在EditText中显示表情
		append("\n");
		// The span covers every character of the description, so those characters are drawn as the
		// image rather than as text.
		append(spannableString);
		append("\n");
	}

	/**
	 * Passes text straight to the inherited append, without the image handling.
	 */
	public void append(String text) {
		super.append(text);
	}
}
