/*
 * Caches the title and type views of a knowledge row.
 */
package cyrimex.support.reading.holder;

import android.widget.TextView;

public class KnowledgeHolder {

	/**
	 * 标题
	 */
	public TextView title;

	/**
	 * 类型
	 */
	public TextView type;

}
