/*
 * Shows two pages of PopularFragment, one for the soft type and one for the game type, behind a
 * pair of tabs. Tab clicks move the pager, and onPageSelected recolors the tabs so the current one
 * is active. The back icon and its label finish the activity.
 */
package cyrimex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyrimex.R;

import cyrimex.core.adapter.SimplePagerAdapter;
import cyrimex.core.constant.Constants;
import cyrimex.fragment.BaseFragment;
import cyrimex.fragment.PopularFragment;

public class PopularActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {
  
  private ViewPager pager;
  
  private SimplePagerAdapter pagerAdapter = null;
  
  private int[] navIds;
  
  private int pageIndex;
  
  private int lastPageIndex;
  
  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    this.setContentView(R.layout.activity_popular);
    
    // This order fixes page 0 as soft and page 1 as game; navIds and navClickListener follow the
    // same order.
    BaseFragment[] fragments = {new PopularFragment(Constants.POPULAR_TYPE_SOFT)
        , new PopularFragment(Constants.POPULAR_TYPE_GAME)};
    this.navIds = new int[fragments.length];
    this.navIds[0] = R.id.tabPopularSoft;
    this.navIds[1] = R.id.tabPopularGame;
    this.pagerAdapter = new SimplePagerAdapter(this.getSupportFragmentManager(), fragments);
    this.pager = (ViewPager) this.findViewById(R.id.appstorePager);
    this.pager.setAdapter(this.pagerAdapter);
    // A limit equal to the page count keeps both fragments alive while switching.
    this.pager.setOffscreenPageLimit(this.navIds.length);
    this.pager.setOnPageChangeListener(this);
    this.pager.setCurrentItem(0);
    
    this.findViewById(R.id.tabPopularSoft).setOnClickListener(navClickListener);
    this.findViewById(R.id.tabPopularGame).setOnClickListener(navClickListener);
    
    ImageView btnBack = (ImageView) this.findViewById(R.id.btnBack);
    btnBack.setOnClickListener(btnClickListener);
    TextView btnBackLable  = (TextView) findViewById(R.id.btnBackLable);
    btnBackLable.setOnClickListener(btnClickListener);
  }
  
  /**
   * Both back controls share this listener and simply finish the activity.
   */
  private View.OnClickListener btnClickListener = new View.OnClickListener() {
    
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
      case R.id.btnBack:
      case R.id.btnBackLable:
        PopularActivity.this.finish();
        break;
      }
    }
  };
  
  /**
   * Maps each tab id to its page; an unknown id falls back to page 0.
   */
  private View.OnClickListener navClickListener = new View.OnClickListener() {
    
    @Override
    public void onClick(View v) {
      int index = 0;
      switch (v.getId()) {
        case R.id.tabPopularSoft:
          index = 0;
          break;
        case R.id.tabPopularGame:
          index = 1;
          break;
      }
      pager.setCurrentItem(index);
    }
  };

  @Override
  public void onPageScrollStateChanged(int arg0) {
    
  }

  @Override
  public void onPageScrolled(int arg0, float arg1, int arg2) {
    
  }

  /**
   * Resets the previous tab and highlights the new one; e.g. moving from page 0 to 1 turns
   * tabPopularSoft normal and tabPopularGame active.
   */
  @Override
  public void onPageSelected(int index) {
    this.lastPageIndex = pageIndex;
    this.pageIndex = index;
    TextView lastNav = (TextView)this.findViewById(this.navIds[this.lastPageIndex]);
    lastNav.setTextColor(getResources().getColor(R.color.main_title_normal));
    TextView currNav = (TextView)this.findViewById(this.navIds[this.pageIndex]);
    currNav.setTextColor(getResources().getColor(R.color.main_title_active));
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The base dispatch hands a fragment's request back to the fragment that asked, whichever page
    // is on screen.
    super.onActivityResult(requestCode, resultCode, data);
  }
}
