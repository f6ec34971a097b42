/*
 * Runs the home screen: a pager of index, feeds and friends fragments, a tab row whose text colors
 * follow the selected page, and a title bar showing the account with a popup menu. onCreate
 * reports to the gate service and starts a sign-in or automatic sign-up. A newer version code in
 * the report reveals the upgrade button. Both sign-in paths end in signinCallback, which fills the
 * avatar and name. onResume refreshes the title bar from the application's account, and
 * onActivityResult handles the sign-in screen's result. Pressing back twice within two seconds
 * exits.
 */
package cyrimex.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyrimex.R;

import cyrimex.core.adapter.SimplePagerAdapter;
import cyrimex.core.callback.RequestSuccessCallback;
import cyrimex.core.constant.DtoKey;
import cyrimex.core.constant.RequestCode;
import cyrimex.core.constant.ResultCode;
import cyrimex.core.service.ImageLoader;
import cyrimex.core.service.MainApplication;
import cyrimex.fragment.BaseFragment;
import cyrimex.fragment.index.FeedsFragment;
import cyrimex.fragment.index.FriendsFragment;
import cyrimex.fragment.index.IndexFragment;
import cyrimex.support.gate.dto.ReportResponse;
import cyrimex.support.gate.dto.UpgradeConfig;
import cyrimex.support.gate.service.GateService;
import cyrimex.support.user.callback.SigninCallback;
import cyrimex.support.user.callback.SignupCallback;
import cyrimex.support.user.dto.Account;
import cyrimex.support.user.service.UserService;
import cyrimex.util.Helper;

public class MainActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,
    View.OnClickListener {
  
  /**
   * Built in onCreate; tab clicks and swipes both move it, and swipes reach onPageSelected through
   * the page-change listener.
   */
  private ViewPager pager;
  
  private SimplePagerAdapter pagerAdapter = null;
  
  /**
   * Tab view ids in page order, so navIds[i] is the tab for page i; onPageSelected indexes it with
   * pager positions, so it needs one entry per fragment.
   */
  private int[] navIds;
  
  /**
   * Both indexes start at 0; onPageSelected moves pageIndex into lastPageIndex before storing the
   * new page, so the previous tab can be reset.
   */
  private int pageIndex;
  
  private int lastPageIndex;
  
  private View layoutMainTitleBar;
  
  private ImageView ivAccountAvatar;
  
  private TextView tvAccountName;
  
  /**
   * Shows the upgrade button only when the report carries an upgrade config whose versionCode is
   * above the installed one; otherwise the button keeps its layout state. The view work runs
   * through runOnUiThread, so it reaches the UI thread whichever thread delivers the response.
   */
  private RequestSuccessCallback<Object, ReportResponse> reportCallback = 
      new RequestSuccessCallback<Object, ReportResponse>() {
        
        @Override
        public void onResponse(Object tag, final ReportResponse result) {
          if (result.upgrade != null) {
            MainActivity.this.runOnUiThread(new Runnable() {
              
              @Override
              public void run() {
                UpgradeConfig config = result.upgrade;
                if (config.versionCode > MainApplication.getVersionCode()) {
                  homeUpgradeBtn.setVisibility(View.VISIBLE);
                  // Label is found_upgrade, the size from convertFileSize in parentheses, a
                  // full-width comma, then upgrade_now.
                  homeUpgradeBtn.setText(new StringBuilder(
                          MainApplication.obtainString(R.string.found_upgrade)
                          ).append("(")
                          .append(Helper.convertFileSize(config.size))
                          .append(")，")
                          .append(MainApplication.obtainString(R.string.upgrade_now))
                          .toString());
                }
              }
            });
          }
        }
      };
      
      /**
       * An automatic sign-up success is handled as a sign-in, reusing signinCallback to fill the
       * title bar; illegal name, conflict and failure do nothing and leave the title bar as it
       * was.
       */
      private SignupCallback autoSignupCallback = new SignupCallback() {
            
            @Override
            public void onSuccessed(Account user) {
              signinCallback.onSuccessed(user);
            }
            
            @Override
            public void onIllegalName() {
            }
            
            @Override
            public void onFailure() {
            }
            
            @Override
            public void onConflicted() {
            }
      };
      
      /**
       * Created while the activity is constructed on the main thread, so runnables posted here run
       * on the UI thread.
       */
      private Handler handler = new Handler();
      
      /*
       * 登录或自动注册成功后的回调监听器
       */
      private SigninCallback signinCallback = new SigninCallback() {
            @Override
            public void onAccountNotFouned() {
            }
            
            @Override
            public void onFailure() {
            }
            
            @Override
            public void onPasswordNotMatch() {
            }
            
            @Override
            public void onSuccessed(final Account user) {
              // The avatar is handed to ImageLoader directly, while the name is set through
              // handler so the TextView changes on the UI thread.
              ImageLoader imageLoader = ImageLoader.getInstance();
              imageLoader.loadImage(user.avatarThumbnail, ivAccountAvatar);
              handler.post(new Runnable() {
                    @Override
                    public void run() {
                      tvAccountName.setText(user.name);
                    }
              });
            }
      };
      
      /**
       * Maps each tab id to its page, matching the fragment order in onCreate; an unknown id falls
       * back to page 0.
       */
      private View.OnClickListener navClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          int index = 0;
          switch (v.getId()) {
            case R.id.homeNavIndex:
              index = 0;
              break;
            case R.id.homeNavFeeds:
              index = 1;
              break;
            case R.id.homeNavFriends:
              index = 2;
              break;
          }
          pager.setCurrentItem(index);
        }
      };
      
      /**
       * Made visible only by reportCallback when a newer version is found.
       */
      private TextView homeUpgradeBtn;
      
      /**
       * Built on the first menu-button click and reused afterwards; onDestroy dismisses it if it
       * is still showing.
       */
      private PopupWindow menu = null;
      
      /**
       * Horizontal offset for showAsDropDown, computed once when the menu is built.
       */
      private int menuShowAtXOffset = 0;
      
      @Override
      protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        
        this.layoutMainTitleBar = this.findViewById(R.id.layoutMainTitleBar);
        
        this.ivAccountAvatar = (ImageView) this.findViewById(R.id.ivAccountAvatar);
        this.ivAccountAvatar.setOnClickListener(this);
        
        this.tvAccountName = (TextView) this.findViewById(R.id.tvAccountName);
        this.tvAccountName.setOnClickListener(this);
        
        this.homeUpgradeBtn = (TextView) this.findViewById(R.id.homeUpgradeBtn);
        this.homeUpgradeBtn.setOnClickListener(this);
        
        ImageView btnMainMenu = (ImageView) this.findViewById(R.id.btnMainMenu);
        btnMainMenu.setOnClickListener(this);
        
        // The report starts before the pager exists; its callback only touches homeUpgradeBtn,
        // which is already bound above.
        GateService.report(reportCallback);
        
        autoSigninOrSignup();
        
        // This order fixes the page indexes 0, 1 and 2, and navIds and navClickListener must
        // follow the same order.
        BaseFragment[] fragments = {new IndexFragment(), new FeedsFragment(), new FriendsFragment()};
        this.navIds = new int[fragments.length];
        this.navIds[0] = R.id.homeNavIndex;
        this.navIds[1] = R.id.homeNavFeeds;
        this.navIds[2] = R.id.homeNavFriends;
        this.pagerAdapter = new SimplePagerAdapter(this.getSupportFragmentManager(), fragments);
        this.pager = (ViewPager) this.findViewById(R.id.homePager);
        this.pager.setAdapter(this.pagerAdapter);
        // A limit equal to the page count (3) keeps all three fragments alive, so switching tabs
        // does not recreate them.
        this.pager.setOffscreenPageLimit(this.navIds.length);
        this.pager.setOnPageChangeListener(this);
        this.pager.setCurrentItem(0);
        
        this.findViewById(R.id.homeNavIndex).setOnClickListener(navClickListener);
        this.findViewById(R.id.homeNavFeeds).setOnClickListener(navClickListener);
        this.findViewById(R.id.homeNavFriends).setOnClickListener(navClickListener);
        
      }
      
      /**
       * With an application account, shows its name and avatar. Without one, it resets to the
       * sign-in label and the default avatar only when the avatar view holds a value under
       * tag_ImageLoader; otherwise the views stay as they are.
       */
      @Override
      protected void onResume() {
        super.onResume();
        
        ImageLoader imageLoader = ImageLoader.getInstance();
        ImageView ivAccountAvatar = (ImageView) this.findViewById(R.id.ivAccountAvatar);
        
        Account account = MainApplication.getAccount();
        if (account != null) {
          this.tvAccountName.setText(account.name);
          if (ivAccountAvatar != null) {
            imageLoader.loadImage(
                    account.avatarThumbnail, ivAccountAvatar);
          }
        } else if (ivAccountAvatar != null 
                && ivAccountAvatar.getTag(R.id.tag_ImageLoader) != null) {
          this.tvAccountName.setText(R.string.btn_login);
          imageLoader.loadImage(R.drawable.default_avatar, ivAccountAvatar);
        }
      }
      
      /**
       * A stored account signs in with its id turned into a string and its stored password; with
       * no stored account, it asks for an automatic sign-up. The outcome arrives in signinCallback
       * or autoSignupCallback.
       */
      private void autoSigninOrSignup() {
        Account account = UserService.getAccount();
        if (account != null) {
          UserService.signin(account.id + "", account.passwd 
                  , signinCallback);
        } else {
          UserService.autoSignup(autoSignupCallback);
        }
        
      }
      
      @Override
      public void onPageScrolled(int position, float positionOffset,
              int positionOffsetPixels) {
      }
      
      /**
       * Resets the previous tab's color, highlights the new one, then calls onSelected on the
       * chosen fragment. Example: moving from page 0 to 2 sets lastPageIndex 0 and pageIndex 2, so
       * homeNavIndex turns normal and homeNavFriends turns active.
       */
      @Override
      public void onPageSelected(int index) {
        this.lastPageIndex = pageIndex;
        this.pageIndex = index;
        TextView lastNav = (TextView)this.findViewById(this.navIds[this.lastPageIndex]);
        lastNav.setTextColor(getResources().getColor(R.color.main_title_normal));
        TextView currNav = (TextView)this.findViewById(this.navIds[this.pageIndex]);
        currNav.setTextColor(getResources().getColor(R.color.main_title_active));
        
        this.pagerAdapter.getItem(this.pageIndex).onSelected();
      }
      
      @Override
      public void onPageScrollStateChanged(int state) {
      }
      
      @Override
      public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RequestCode.SIGNIN belongs to the signin screen started from the title bar;
        // ResultCode.SUCCESS carries the name, ResultCode.FAILURE means failure, anything else
        // is ignored.
        if (requestCode == RequestCode.SIGNIN) {
          if (resultCode == ResultCode.SUCCESS) {
            // The signin screen returns the account name under DtoKey.ACCOUNT; data is read
            // without a null check on this path.
            String userName = data.getStringExtra(DtoKey.ACCOUNT);
            this.tvAccountName.setText(userName);
          } else if (resultCode == ResultCode.FAILURE) {
            Toast.makeText(this, "登录失败", Toast.LENGTH_SHORT).show();
          }
        } else {
          // Any other request goes through the base dispatch, which hands a fragment's request
          // back to the fragment that asked, whichever page is on screen.
          super.onActivityResult(requestCode, resultCode, data);
        }
      }
      
      @Override
      protected void onDestroy() {
        // The popup is dismissed before the activity goes away, while its window still exists.
        if (menu != null && menu.isShowing()) {
          menu.dismiss();
        }
        super.onDestroy();
      }
      
      /**
       * Handles the title bar, the menu button, the upgrade button and both popup items, since the
       * items were given this activity as their listener.
       */
      @Override
      public void onClick(View view) {
        switch (view.getId()) {
          case R.id.ivAccountAvatar:
          case R.id.tvAccountName:
            // Signed in opens the profile; otherwise the sign-in screen starts with
            // RequestCode.SIGNIN, and onActivityResult handles that code.
            Account ac = MainApplication.getAccount();
            if (ac != null) {
              startActivity(new Intent(this, ProfileActivity.class));
            } else {
              startActivityForResult(new Intent(this, SigninActivity.class), RequestCode.SIGNIN);
            }
            break;
          case R.id.btnMainMenu:
            if (this.menu == null) {
              LayoutInflater layoutInflater
              = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
              View menuView = layoutInflater.inflate(R.layout.main_menu, null);
              View menuAddFriend = menuView.findViewById(R.id.menuAddFriend);
              
              menuAddFriend.setOnClickListener(this);
              
              View menuAbout = menuView.findViewById(R.id.menuAbout);
              menuAbout.setOnClickListener(this);
              
              int width = (int) view.getContext().getResources()
                      .getDimension(R.dimen.main_menu_width);
              
              int gap = (int) view.getContext().getResources()
                      .getDimension(R.dimen.gap_with_screen);
              
              int menuWidth = (int) view.getContext().getResources()
                      .getDimension(R.dimen.main_menu_width);
              
              menu = new PopupWindow(menuView, width, 
                      ViewGroup.LayoutParams.WRAP_CONTENT, true);
              /* 设置背景显示 */
              menu.setBackgroundDrawable(new ColorDrawable(0));
              /* 设置点击menu以外其他地方以及返回键退出 */
              menu.setOutsideTouchable(true);
              menu.setAnimationStyle(android.R.style.Animation_Dialog);
              
              int[] location = new int[2];
              layoutMainTitleBar.getLocationInWindow(location);
              
              // Right-aligns the menu under the title bar, one gap from its edge. Example: bar at
              // x 0 and width 1080, menu width 400 and gap 20 give an offset of 660. The value is
              // computed only when the menu is built.
              this.menuShowAtXOffset = location[0] 
                  + layoutMainTitleBar.getWidth() - menuWidth - gap;
            }
              
            // The same button toggles the menu: a second click closes it.
            if (menu.isShowing()) {
              menu.dismiss();
            } else {
              menu.showAsDropDown(this.layoutMainTitleBar, this.menuShowAtXOffset, 0);
            }
            
            break;
          case R.id.homeUpgradeBtn:
            // Uses the config the gate service keeps from the report; with no config, the click
            // does nothing.
            UpgradeConfig config = GateService.getExistingUpgradeConfig();
            if (config != null) {
              Intent intent = new Intent(this, UpgradeActivity.class);
              intent.putExtra(DtoKey.UPGRADE, config);
              startActivity(intent);
            }
            break;
          case R.id.menuAddFriend:
            Intent intent = new Intent(this, SearchUserActivity.class);
            this.startActivity(intent);
            
            // Closes the popup after the chosen screen starts, so it is not left open on return.
            if (menu != null && menu.isShowing()) {
              this.menu.dismiss();
            }
            break;
          case R.id.menuAbout:
            intent = new Intent(this, AboutActivity.class);
            this.startActivity(intent);
            
            if (menu != null && menu.isShowing()) {
              this.menu.dismiss();
            }
            break;
        }
      }
      
      /**
       * Time of the back press that last showed the exit tip; 0 means none yet, so the first press
       * always shows it.
       */
      private long btnBackLastClickedTime = 0;
      
      /**
       * A back press more than 2000 ms after the last tip shows the tip again, records the time
       * and consumes the key. A press within 2000 ms ends the process with System.exit(0).
       * Example: presses at 10000 and 11500 exit, while presses at 10000 and 12500 show the tip
       * twice. Other keys go to the base class.
       */
      @Override
      public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
          long now = System.currentTimeMillis();
          //when the two clicks' interval are more than 2 secs, will show alert tips;
          if (now - this.btnBackLastClickedTime > 2000 ) {
            Toast.makeText(this, R.string.tips_exits_when_click_again
                    , Toast.LENGTH_SHORT).show();
            this.btnBackLastClickedTime = now;
            return true;
          } else {
            System.exit(0);
          }
        }
        return super.onKeyUp(keyCode, event);
      }
}
