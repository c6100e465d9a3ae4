/*
 * Stand-in for Google Play services' ad listener (not served by any registry here); the stand-in ads
 * never load, so it is never called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}
}
