/*
 * Holds shared app-wide values: OAuth app settings, bounds for posted images, HTTP status codes,
 * list and page sizes, type and action codes, preference keys, and a pattern for inline image
 * markers. The final constants are fixed at compile time, while the fields without final are
 * static and can be reassigned at runtime.
 */
package cyrimex.core.constant;

import java.util.regex.Pattern;

public class Constants {

    //============================Request Params==============================

    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    public static final String QQ_APP_KEY = "YOUR_QQ_APP_KEY";

    public static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";

    public static final String WEIBO_OAUTH_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";

    /**
     * Comma-separated scope list, joined from two literals into one compile-time constant.
     */
    public static final String WEIBO_SCOPE = "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write," +
            "statuses_to_me_read,follow_app_official_microblog,invitation_write";

    /**
     * Kept as floats so size ratios can be computed without integer division.
     */
    public static final float POST_IMAGE_WIDTH = 480f;

    public static final float POST_IMAGE_HEIGHT = 800f;

    //=============================Return Code================================

    public static final int HTTP_STATUS_OK = 200;

    public static final int HTTP_STATUS_FORBIDDEN = 403;

    public static final int HTTP_STATUS_UNAUTHORIZED = 401;

    public static final int HTTP_STATUS_INTERNAL_SERVER_ERROR = 500;

    public static final int HTTP_STATUS_BAD_REQUEST = 400;

    public static final int OAUTH_TYPE_QQ = 1;

    //=============================Const Value================================

    public static int GRID_COLUMNS = 4;

    public static int SIZE_OF_KNOWLEDGE = 5;

    public static int SIZE_OF_NEWS = 8;

    public static int ACT_PULL = 1;

    public static int ACT_FLIP = 2;


    public static int CAMP_TYPE_APP = 1;

    public static int POPULAR_TYPE_SOFT = 1;

    public static int POPULAR_TYPE_GAME = 2;


    public static int SIGNUP_TYPE_NORMAL = 1;

    public static int SIGNUP_TYPE_FAST = 2;


    public static int PAGE_SIZE = 10;


    //==========================Share Preference==============================

    public static String SP_KEY_KNOWLEDGE_OFFSET = "knowledge_offset";

    public static String SP_KEY_ACCOUNT = "account";

    public static String SP_KEY_FOLLOWED = "followed_";

    //=======================局部用，避免不必要的new / static===================

    public static String IllustrationPrefix = "%img:[";

    /**
     * Matches markers of the form %img:[text] and captures the bracket content in group 1; for
     * example, %img:[a.png] yields a.png. The content may be empty but cannot contain a closing
     * bracket.
     */
    public static Pattern IllustrationRegex = Pattern.compile("%img:\\[([^\\]]*)\\]");
}
