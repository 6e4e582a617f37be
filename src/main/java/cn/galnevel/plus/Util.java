/*
 * Resolves the plug-in's layouts, view ids, drawables, animations and styles by name at run time.
 * It uses Resources.getIdentifier in the app's own package, so the code compiles without a
 * generated R class. A name that is not found yields 0 rather than an exception.
 */
package cn.galnevel.plus;

import android.content.Context;

/**
 * Finds the plug-in's resources by name, so the code needs no generated R class.
 */
public class Util {

	public static int getLayoutResIDByName(Context context, String name) {
		return getResIDByName(context, name, "layout");
	}

	public static int getIdResIDByName(Context context, String name) {
		return getResIDByName(context, name, "id");
	}

	public static int getDrawableResIDByName(Context context, String name) {
		return getResIDByName(context, name, "drawable");
	}

	public static int getAnimResIDByName(Context context, String name) {
		return getResIDByName(context, name, "anim");
	}

	public static int getStyleResIDByName(Context context, String name) {
		return getResIDByName(context, name, "style");
	}

	private static int getResIDByName(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
