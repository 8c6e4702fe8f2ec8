/*
 * Lets a caller switch a view between dimmed and normal display.
 */
package com.melmevo.android.fragments;

public interface Dimmable {
	void setDim(boolean dim);
}
