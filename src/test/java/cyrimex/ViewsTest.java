/*
 * Tests the app's custom views (SlideableView's timed paging, SpannableEditText's inline images,
 * MyProgressBar's percentage text) and GzipUtil. The views are attached to plain Robolectric
 * activities. Timing is driven by idling the paused main looper for set amounts. textDrawnBy
 * captures drawn text with a recording Canvas. slideableOnThirdOfThreePages builds the three-page
 * fixture that both paging tests start from, on the last page so the wrap to page 0 is visible.
 */
package cyrimex;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import cyrimex.util.GzipUtil;
import cyrimex.util.MyProgressBar;
import cyrimex.view.SlideableView;
import cyrimex.view.SpannableEditText;

/** The app's own views and GzipUtil. */
public class ViewsTest extends AppTest {

	@Test
	public void slideableViewTurnsItsPagesEveryFiveSeconds() {
		SlideableView slide = slideableOnThirdOfThreePages();
		ViewPager pager = (ViewPager) slide.getChildAt(0);
		slide.fireAutoSliding();
		// Firing twice must not double the rate; the checks below still see one turn per five
		// seconds.
		slide.fireAutoSliding();

		// At 4,999 ms the pager is still on page 2, and the next millisecond brings the first
		// turn.
		ShadowLooper.idleMainLooper(4999, MILLISECONDS);
		assertEquals(2, pager.getCurrentItem());
		ShadowLooper.idleMainLooper(1, MILLISECONDS);
		List<Integer> shown = new ArrayList<>();
		shown.add(pager.getCurrentItem());
		for (int i = 0; i < 4; i++) {
			ShadowLooper.idleMainLooper(5000, MILLISECONDS);
			shown.add(pager.getCurrentItem());
		}
		// Starting on page 2 of 3, the first turn wraps to 0. Each later five seconds then
		// advances one page modulo 3.
		assertEquals(Arrays.asList(0, 1, 2, 0, 1), shown);
	}

	@Test
	public void slideableViewStopsSlidingOffScreenAndGoesOnWhenBack() {
		SlideableView slide = slideableOnThirdOfThreePages();
		Activity activity = (Activity) slide.getContext();
		ViewPager pager = (ViewPager) slide.getChildAt(0);
		slide.fireAutoSliding();
		ShadowLooper.idleMainLooper(5000, MILLISECONDS);
		// Swapping the content view detaches the slide view. Ten seconds off screen would be two
		// turns if paging went on.
		activity.setContentView(new View(activity));
		ShadowLooper.idleMainLooper(10000, MILLISECONDS);
		assertEquals(0, pager.getCurrentItem());
		activity.setContentView(slide);
		// Once reattached, paging goes on, and five seconds later the pager moves from 0 to 1.
		ShadowLooper.idleMainLooper(5000, MILLISECONDS);
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void spannableEditTextShrinksImagesLargerThanTheScreenToFitIt() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		SpannableEditText edit = new SpannableEditText(activity);
		int w = activity.getResources().getDisplayMetrics().widthPixels;
		int h = activity.getResources().getDisplayMetrics().heightPixels;
		// Each image is twice the screen in one dimension. Its shown size must be scaled to lie
		// strictly between half and all of that screen dimension.
		edit.append("[宽]", Bitmap.createBitmap(w * 2, 30, Bitmap.Config.ARGB_8888));
		edit.append("[长]", Bitmap.createBitmap(30, h * 2, Bitmap.Config.ARGB_8888));
		Editable text = edit.getText();
		// The ranges 0–4 and 6–9 each overlap only one of the two image tags, so [0] is the wide
		// image and the tall one respectively.
		int wide = text.getSpans(0, 4, ImageSpan.class)[0].getDrawable().getBounds().width();
		int tall = text.getSpans(6, 9, ImageSpan.class)[0].getDrawable().getBounds().height();
		assertTrue(wide > w / 2 && wide < w);
		assertTrue(tall > h / 2 && tall < h);
	}

	@Test
	public void spannableEditTextAppendsImagesOnTheirOwnLines() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		SpannableEditText edit = new SpannableEditText(activity);
		edit.append("你好");
		edit.append("[图]", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		int screen = activity.getResources().getDisplayMetrics().widthPixels;
		Bitmap wide = Bitmap.createBitmap(screen, 30, Bitmap.Config.ARGB_8888);
		edit.append("[大图]", wide);

		Editable text = edit.getText();
		// The expected string fixes every newline around the tags, including the blank line before
		// [大图].
		assertEquals("你好\n[图]\n\n[大图]\n", text.toString());
		ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(2, spans.length);
		// The test does not rely on the order getSpans returns. It tells the small span apart by
		// its start offset 3, just past 你好 and its newline.
		ImageSpan small = text.getSpanStart(spans[0]) == 3 ? spans[0] : spans[1];
		ImageSpan large = small == spans[0] ? spans[1] : spans[0];
		assertEquals(6, text.getSpanEnd(small));
		// A 40-pixel image is well under the screen width and keeps its size.
		assertEquals(40, small.getDrawable().getBounds().width());
		assertEquals(8, text.getSpanStart(large));
		// An image exactly as wide as the screen is still shrunk, since the width must end up
		// below the screen width.
		assertTrue(large.getDrawable().getBounds().width() < screen);
		// The oversized source bitmap is recycled once its scaled copy is stored, so callers must
		// not use it after append.
		assertTrue(wide.isRecycled());
	}

	@Test
	public void progressBarDrawsItsPercentageOnlyWhenAskedTo() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		MyProgressBar bar = new MyProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		bar.setShowProgress(true);
		bar.setProgress(7);
		// The percentage must be the only text drawn.
		assertEquals(Arrays.asList("7%"), textDrawnBy(bar));
		// A redraw at the same value keeps the text.
		assertEquals(Arrays.asList("7%"), textDrawnBy(bar));
		bar.setProgressPrefix("下载");
		bar.setProgress(42);
		// The prefix is joined to the percentage with a single space.
		assertEquals(Arrays.asList("下载 42%"), textDrawnBy(bar));

		MyProgressBar plain = new MyProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		plain.setProgress(50);
		// Without setShowProgress(true), no text is drawn.
		assertEquals(Arrays.asList(), textDrawnBy(plain));
	}

	@Test
	public void gzipRoundTrip() throws Exception {
		String text = "掌上应用 gzip round trip ".repeat(40);
		byte[] zipped = GzipUtil.zip(text, "UTF-8");
		assertTrue(GzipUtil.isZip(zipped));
		// Forty repetitions compress well, so the gzip output must be shorter than the UTF-8
		// bytes.
		assertTrue(zipped.length < text.getBytes(StandardCharsets.UTF_8).length);
		assertEquals(text, new String(GzipUtil.unzip(zipped), StandardCharsets.UTF_8));
		// The bytes hold 0x8b, 0x1f: the gzip magic bytes reversed and not at the start. isZip
		// must still answer no, while zip and unzip must return them unchanged.
		byte[] raw = { 0, 1, 2, (byte) 0x8b, (byte) 0x1f, 3 };
		assertArrayEquals(raw, GzipUtil.unzip(GzipUtil.zip(raw)));
		assertFalse(GzipUtil.isZip(raw));
		// Plain ASCII reads the same in ASCII and UTF-8, so this check does not depend on which
		// charset unzipToStr decodes with.
		assertEquals("plain ascii", GzipUtil.unzipToStr(GzipUtil.zip("plain ascii".getBytes(StandardCharsets.US_ASCII))));
	}

	private static List<String> textDrawnBy(View view) {
		List<String> texts = new ArrayList<>();
		// Without layout the view has zero size. 300 by 30 gives the bar room to place its text.
		view.layout(0, 0, 300, 30);
		// The anonymous Canvas records each drawText(String, float, float, Paint) call instead of
		// painting. Text drawn through other drawText overloads would not be captured.
		view.draw(new Canvas(Bitmap.createBitmap(300, 30, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	/** A SlideableView of three pages, shown on the third. */
	private static SlideableView slideableOnThirdOfThreePages() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		SlideableView slide = new SlideableView(activity);
		slide.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 3;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				TextView page = new TextView(container.getContext());
				page.setText("第" + position + "页");
				// PagerAdapter expects instantiateItem to add the page to the container itself.
				// destroyItem removes it again.
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object page) {
				container.removeView((View) page);
			}

			@Override
			public boolean isViewFromObject(View view, Object page) {
				return view == page;
			}
		});
		activity.setContentView(slide);
		((ViewPager) slide.getChildAt(0)).setCurrentItem(2);
		return slide;
	}
}
