/*
 * Builds the server endpoint URLs by appending a path to API_DOMAIN, and also holds one external
 * IP-to-city lookup URL. Each endpoint string is computed once, when the class initializes, so
 * every endpoint points at the same host and port.
 */
package cyrimex.core.constant;

public class Url {

    //=================================Server=================================

    // 域名 + 端口（系统属性 cyrimex.api 可改指别的服务器）
    public static final String API_DOMAIN = System.getProperty("cyrimex.api", "http://api.handdesk.example:9981");

    /**
     * The query string ends with an empty ip= parameter, so the address to look up goes at the end
     * of the string.
     */
    public static final String SINA_IP_TO_CITY = "http://int.dpool.sina.com.cn/iplookup/iplookup.php?format=json&ip=";

    /**
     * Each endpoint is API_DOMAIN followed directly by its path with no separator added. A domain
     * ending in a slash would therefore produce a double slash, such as //user/search.
     */
    public static final String API_USER_SEARCH = API_DOMAIN + "/user/search";

    public static final String API_USER_UPDATE = API_DOMAIN + "/user/update";

    public static final String API_USER_RELATIONSHIP = API_DOMAIN + "/user/relationship";

    public static final String API_USER_RELATIONSHIP_CONFIRM = API_DOMAIN + "/user/relationship/confirm";

    public static final String API_IP_LOOKUP = API_DOMAIN + "/gate/ip/lookup";

    public static final String API_HOLA = API_DOMAIN + "/gate/hola";

    public static final String API_REPORT = API_DOMAIN + "/gate/report";

    public static final String API_IMAGE_UPLOAD = API_DOMAIN + "/file/upload/image";

    public static final String API_APP_LIST = API_DOMAIN + "/app/list";

    public static final String API_APP_RECOMMEND = API_DOMAIN + "/app/recommend";

    public static final String API_APP_SIMILAR = API_DOMAIN + "/app/similar";

    public static final String API_APP_DETAIL = API_DOMAIN + "/app/detail";

    public static final String API_APP_CAMP_POST_CREATE = API_DOMAIN + "/post/appcamp/create";

    public static final String API_APP_CAMP_POST_LIST = API_DOMAIN + "/post/appcamp/list";

    public static final String API_APP_CAMP_POST_REVIEW = API_DOMAIN + "/post/appcamp/review";

    /**
     * Plural reviews path, distinct from the singular review path above.
     */
    public static final String API_APP_CAMP_REVIEW_LIST = API_DOMAIN + "/post/appcamp/reviews";

    public static final String API_SHARED_APPS = API_DOMAIN + "/shared/apps";

    public static final String API_SHARE_APP = API_DOMAIN + "/share/app";

    public static final String API_SHARE_WALLPAPER = API_DOMAIN + "/share/wallpaper";

    public static final String API_SHARED_WALLPAPERS = API_DOMAIN + "/shared/wallpapers";

    public static final String API_SHARED_WALLPAPER = API_DOMAIN + "/shared/wallpaper";

    public static final String API_SIGNIN = API_DOMAIN + "/gate/signin";

    public static final String API_SIGNUP = API_DOMAIN + "/gate/signup";

    public static final String API_OAUTH_LOGIN = API_DOMAIN + "/gate/oauth/login";

    public static final String API_TIMELINE_SUBSCRIBED= API_DOMAIN + "/timeline/subscribed";

    public static final String API_NEWS = API_DOMAIN + "/reading/news/newest";

    public static final String API_READING_KNOWLEDGE = API_DOMAIN + "/reading/knowledge/list";

    public static final String API_ASTRO = API_DOMAIN + "/astro/today";

    public static final String API_WEBSITE_FULL = API_DOMAIN + "/website/full";

    public static final String API_RECOMMEND_SHARED = API_DOMAIN + "/recommend/shared";

    public static final String API_RECOMMEND_GEEKS = API_DOMAIN + "/recommend/geeks";

    public static final String API_RECOMMEND_NOVELTY = API_DOMAIN + "/recommend/novelty";
}
