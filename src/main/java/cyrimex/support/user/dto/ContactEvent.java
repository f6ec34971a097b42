/*
 * A plain Serializable record of one contact event: id, title, content, contact id and creation
 * time, with no parsing of its own.
 */
package cyrimex.support.user.dto;

import java.io.Serializable;

/**
 * 用户联系事件
 */
public class ContactEvent implements Serializable{
	private static final long serialVersionUID = 1L;
	public long id;//ID
	public String title;//标题
	public String content;//内容、概括
	public long contactId;//联系人id
	public long createTime;//生成时间
	@Override
	public String toString() {
		return "ContactEvent [id=" + id + ", title=" + title + ", content="
				+ content + ", contactId=" + contactId + ", createTime="
				+ createTime + "]";
	}
}
