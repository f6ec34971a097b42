/*
 * String keys for stored values: user and device ids, password, shared wallpaper and upgrade
 * config.
 */
package cyrimex.core.constant;

public class DictKey {

    public static final String USER_ID = "user_id";

    public static final String DEVICE_ID = "device_id";

    public static final String USER_PASSWD = "user_passwd";

    public static final String SHATED_WALLPAPER = "shared_wallpaper";

    public static final String UPGRADE_CONFIG = "upgrade_config";
}
