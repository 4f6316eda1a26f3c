/*
 * Declares four operations: exit, camera, a popup window of given size, and a dialog.
 */
package com.norsarel.view;

interface test_exit {
	/**
	 * 退出程序
	 */
	public void exit();

	public void camera();

	/**
	 * 显示popup_win
	 */
	public void showPopupWindow(int w, int h);

	/**
	 * 显示dialog
	 */
	public void showdl();
}
