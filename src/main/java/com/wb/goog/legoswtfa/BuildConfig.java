package com.wb.goog.legoswtfa;

public final class BuildConfig {
	/**
	 * The Play asset packs that the game needs before it can start.
	 */
	public static final String[] NAME_ASSETS = new String[] { "main_assets", "level_assets" };
}
