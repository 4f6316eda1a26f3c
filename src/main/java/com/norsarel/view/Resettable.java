/*
 * Declares a single no-argument method, clearall, with no result.
 */
package com.norsarel.view;

interface Resettable {
	void clearall();
}
