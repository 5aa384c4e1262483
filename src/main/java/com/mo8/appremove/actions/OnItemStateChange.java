/*
 * Callback that reports the new size of a collection of checked items whenever it changes.
 */
package com.mo8.appremove.actions;

public interface OnItemStateChange {
	public void onCheckedCollectionChanged(int size);
}
