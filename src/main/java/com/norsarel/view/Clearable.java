/*
 * Package-private interface with one no-argument method, clearall, for implementers to provide.
 */
package com.norsarel.view;

interface Clearable {
	void clearall();
}
