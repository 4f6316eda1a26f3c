/*
 * MessageActivity implements this by hiding the unread marker on its notice tab.
 */
package com.norsarel.view;

/** 由承载子页面的父页面实现：子页面加载完后让父页面隐藏提示 */
public interface IHideHandle {

	void hideTip();
}
