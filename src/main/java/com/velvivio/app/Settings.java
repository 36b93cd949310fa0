/*
 * Wraps typed values in the private "app" SharedPreferences file. Each get and set reopens the
 * preferences, so nothing is cached here.
 */
package com.velvivio.app;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {

	public static class BooleanSetting extends Setting<Boolean> {

		public final String key;
		public final boolean defaultValue;

		private BooleanSetting(String key, boolean defaultValue) {
			this.key = key;
			this.defaultValue = defaultValue;
		}

		/**
		 * null is rejected because putBoolean takes a primitive. apply changes memory at once and
		 * writes to disk in the background.
		 */
		public void set(Boolean value) {
			if (value == null) {
				throw new IllegalArgumentException("value cannot be null");
			}
			prefs().edit().putBoolean(key, value).apply();
		}

		public Boolean get() {
			return prefs().getBoolean(key, defaultValue);
		}
	}

	private static abstract class Setting<Type> {

		/**
		 * This goes through ComicApplication.get(), so the application must already be created.
		 */
		protected SharedPreferences prefs() {
			return ComicApplication.get().getSharedPreferences("app", Context.MODE_PRIVATE);
		}

		public abstract Type get();
		public abstract void set(Type value);
	}

	public static final BooleanSetting showFavorites = new BooleanSetting("showFavorites", false);
}
