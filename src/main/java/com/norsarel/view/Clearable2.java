/*
 * Declares a single no-argument method, clearall, with no result.
 */
package com.norsarel.view;

interface Clearable2 {
	void clearall();
}
