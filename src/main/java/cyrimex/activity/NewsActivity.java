/*
 * Shows one News item passed in the intent under DtoKey.NEWS: its title, its source with a
 * relative publish time, a body built from a JSON array of content blocks, and a link that opens
 * the original in a browser. Consecutive text blocks are merged into one TextView. Each image
 * block first adds the pending text, then a square ImageView that ImageLoader fills. A JSON error
 * is logged and ends the body there, and the link is still added after it.
 */
package cyrimex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cyrimex.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cyrimex.core.constant.DtoKey;
import cyrimex.core.service.ImageLoader;
import cyrimex.support.reading.dto.News;
import cyrimex.util.DateUtil;
import cyrimex.util.Helper;
import cyrimex.util.Logger;

public class NewsActivity extends Activity
implements View.OnClickListener {
  
  private News news = null;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_news);
    
    // Every later step reads this extra, so the activity needs a News under DtoKey.NEWS.
    this.news = (News)getIntent().getSerializableExtra(DtoKey.NEWS);
    
    ImageView btnBackIcon = (ImageView) findViewById(R.id.btnBack);
    btnBackIcon.setOnClickListener(this);
    
    TextView btnBackLable = (TextView) findViewById(R.id.btnBackLable);
    btnBackLable.setText(this.news.backLable);
    btnBackLable.setOnClickListener(this);
    
    TextView tvNewsTitle = (TextView) findViewById(R.id.tvNewsTitle);
    TextView tvNewsOrigin = (TextView) findViewById(R.id.tvNewsOrigin);
    
    tvNewsTitle.setText(this.news.title);
    tvNewsOrigin.setText("来源：" + this.news.originName 
            + "\t\t\t" + DateUtil.diffWithNowDesc(this.news.publishTime));
    
    LinearLayout laytouNewsContent = (LinearLayout)findViewById(R.id.laytouNewsContent);
    
    TextView tvNewsContent = null;
    
    ImageLoader imageLoader = ImageLoader.getInstance();
    
    try {
      // Content is a JSON array of objects with a type. A text block's data is HTML, and an image
      // block's data is an object with a url; blocks of any other type are skipped.
      JSONArray data = new JSONArray(news.content);
      for (int i = 0; i < data.length(); i++) {
        JSONObject json = data.getJSONObject(i);
        String contentType = json.getString("type");
        if (contentType.equals("text")) {
          if (tvNewsContent == null) {
            tvNewsContent = makeTextView();
          }
          // Appends each block's text after converting it from HTML, plus a blank line. Example:
          // text blocks "a" and "b" give "a\n\nb\n\n".
          tvNewsContent.setText("" + tvNewsContent.getText() 
                  + Html.fromHtml(json.getString("data")) + "\n\n");
        } else if (contentType.equals("image")) {
          // The pending text is added before the image, so the blocks keep their order.
          if (tvNewsContent != null) {
            laytouNewsContent.addView(tvNewsContent);
            tvNewsContent = null;
          }
          json = json.getJSONObject("data");
          if (json != null && json.has("url")) {
            ImageView ivNewsPic = makeImageView();
            ivNewsPic.setTag(String.valueOf(ivNewsPic.hashCode()));
            imageLoader.loadImage(json.getString("url"), ivNewsPic);
            laytouNewsContent.addView(ivNewsPic);
          }
        }
      }
      // Text after the last image is still pending at the end of the loop and is added here.
      if (tvNewsContent != null) {
        laytouNewsContent.addView(tvNewsContent);
      }
    } catch (JSONException e) {
      Logger.error(e.getMessage(), e);
    }
    // The link to the original is added after the body, whether parsing finished or stopped on an
    // error.
    TextView linkbackOrigin = makeTextView();
    linkbackOrigin.setTextColor(this.getResources().getColor(R.color.main_clickable_text));
    linkbackOrigin.setText("浏览原文");
    laytouNewsContent.addView(linkbackOrigin);
    
    linkbackOrigin.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Helper.openBrowser(NewsActivity.this, news.originUrl);
          }
    });
  }
  
  /**
   * Text block for the body: full width, height fitted to the text, main_text color, 18sp.
   */
  private TextView makeTextView() {
    TextView tv = new TextView(this);
    ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    tv.setLayoutParams(p);
    tv.setTextColor(this.getResources().getColor(R.color.main_text));
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    return tv;
  }
  
  /**
   * Square image the width of the screen in pixels; e.g. a 1080-pixel-wide display gives 1080 by
   * 1080.
   */
  private ImageView makeImageView() {
    ImageView imageView = new ImageView(this);
    DisplayMetrics dm = new DisplayMetrics();  
    getWindowManager().getDefaultDisplay().getMetrics(dm);  
    int width = dm.widthPixels;
    ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(
            width, width);
    imageView.setLayoutParams(p);
    return imageView;
  }
  
  /**
   * Both the back icon and its label close the screen.
   */
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
    case R.id.btnBack:
    case R.id.btnBackLable:
      this.finish();
      break;
    }
  }

}
