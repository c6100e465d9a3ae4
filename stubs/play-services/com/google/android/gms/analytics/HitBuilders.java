/*
 * Stand-in for Google Play services' analytics hit builders (not served by any registry here):
 * a hit is a plain map of its fields.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class AppViewBuilder {

		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("type", "screenview");
			return hit;
		}
	}

	public static class EventBuilder {

		private Map<String, String> mHit = new HashMap<String, String>();

		public EventBuilder setCategory(String category) {
			mHit.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			mHit.put("action", action);
			return this;
		}

		public Map<String, String> build() {
			mHit.put("type", "event");
			return mHit;
		}
	}
}
