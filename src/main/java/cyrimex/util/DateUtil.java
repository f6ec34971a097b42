/*
 * Turns a millisecond timestamp into a short "time ago" label, or a date after 15 days.
 */
package cyrimex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	final public static int ONE_DAY=24*60*60;//一天
	final public static int ONE_HOUR=60*60;//一小时
	/**
	 * 以描述的形式获取当前时间与一个时间差（时间差在15天以内），超出则返回yyyy-MM-dd格式的日期
	 * return 29秒前；58分钟前；22小时前;15天前
	 */
	public static String diffWithNowDesc(long time) {
		SimpleDateFormat sdf;
		// Whole seconds, truncated: 7300 gives "2小时前". A future time gives a negative diff and
		// falls into the seconds branch.
		long diff = (System.currentTimeMillis() - time) / 1000;
		String s;
		if (diff < 60) {
			s = diff + "秒前";
		} else if (diff < ONE_HOUR) {
			s = diff / 60 + "分钟前";
		} else if (diff < ONE_DAY) {
			s = diff / ONE_HOUR + "小时前";
		} else if (diff <= ONE_DAY * 15 ) {
			s = diff / ONE_DAY + "天前";
		}else{
			sdf = new SimpleDateFormat("yyyy-MM-dd");
			s = sdf.format(new Date(time));
		}
		return s;
	}   

}
