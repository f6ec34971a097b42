/*
 * Caches the title, source and publish-time views of a news row.
 */
package cyrimex.support.reading.holder;

import android.widget.TextView;

public class NewsHolder {

	/**
	 * 标题
	 */
	public TextView title;

	/**
	 * 来源
	 */
	public TextView origin;

	/**
	 * 发布时间
	 */
	public TextView publish;

}
