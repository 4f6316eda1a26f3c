/*
 * Fixed settings for a paged two-column picture list: batch size, total cap, handler message code
 * and message delay.
 */
package com.norsarel.common;

public class Constants {
	public static final int PICTURE_COUNT_PER_LOAD = 10; // 每次加载10张

	public static final int PICTURE_TOTAL_COUNT = 10000;

	public static final int COLUMN_COUNT = 2; // 显示2列

	public static final int HANDLER_WHAT = 1;

	/**
	 * 消息延时
	 */
	public static final int MESSAGE_DELAY = 200;

}
