/*
 * Looks up resource ids by name and type at run time, within the app's own package, instead of
 * using compile-time R constants. Each typed getter only passes its type name to getResId.
 * getIdentifier returns 0 when nothing matches, so an unknown name yields 0. The styleable helpers
 * reflect over the generated R$styleable class and return null or 0 when no field matches or
 * reflection fails.
 */
package com.ts.dvdplayer.utils;

import android.util.Log;

import com.ts.dvdplayer.DVDApplication;

import java.lang.reflect.Field;

public class ResourceUtils {
	private static final String RES_ID = "id";
	private static final String RES_STRING = "string";
	private static final String RES_DRAWABLE = "drawable";
	private static final String RES_LAYOUT = "layout";
	private static final String RES_STYLE = "style";
	private static final String RES_COLOR = "color";
	private static final String RES_DIMEN = "dimen";
	private static final String RES_ANIM = "anim";
	private static final String RES_MENU = "menu";
	private static final String RES_BOOL = "bool";
	private static final String RES_INTEGER = "integer";
	
	public static int getId(String name) {
		return getResId(name, RES_ID);
	}
	
	public static int getStringId(String name) {
		return getResId(name, RES_STRING);
	}
	
	public static int getDrawableId(String name) {
		return getResId(name, RES_DRAWABLE);
	}
	
	public static int getLayoutId(String name) {
		return getResId(name, RES_LAYOUT);
	}
	
	public static int getStyleId(String name) {
		return getResId(name, RES_STYLE);
	}
	
	public static int getColorId(String name) {
		return getResId(name, RES_COLOR);
	}
	
	public static int getDimenId(String name) {
		return getResId(name, RES_DIMEN);
	}
	
	public static int getAnimId(String name) {
		return getResId(name, RES_ANIM);
	}
	
	public static int getMenuId(String name) {
		return getResId(name, RES_MENU);
	}
	
	public static int getBoolId(String name) {
		return getResId(name, RES_BOOL);
	}
	
	public static int getIntegerId(String name) {
		return getResId(name, RES_INTEGER);
	}
	
	public static int getResId(String name, String tag) {
		int id = DVDApplication.getAppResources().getIdentifier(name,
				tag, DVDApplication.getAppContext().getPackageName());
		return id;
	}
	
	/**
	 * Looks up an int[] field of the app's R.styleable class by name.
	 */
	public static int[] getStyleableIntArray(String name){
		try{
			// R$styleable fields are static, which is why field.get(null) and getInt(null) below
			// need no instance. Fields are matched by a linear scan over getFields.
			Class<?> cls = Class.forName(DVDApplication.getAppContext().getPackageName() + ".R$styleable");
			Field [] fields = cls.getFields();
			for (Field field : fields) {
				if(field.getName().equals(name)) {
					return (int[]) field.get(null);
				}
			}
		}catch(Exception e) {
			Log.d("HOOCCHI/ResourceUtils", "getStyleableIntId: error");
		}
		return null ;
	}
	
	/**
	 * Looks up the R.styleable index field named widget_name.
	 */
	public static int getStyleableIntId(String widget, String name) {
		try {
			Class<?> cls = Class.forName(DVDApplication.getAppContext().getPackageName() + ".R$styleable");
			Field [] fields = cls.getFields();
			// For example, widget "MyView" and name "textSize" look for "MyView_textSize", the
			// form used for attribute index fields in R$styleable. A returned 0 can mean either a
			// missing field or the first attribute's index.
			String objName = widget + "_" + name;
			for(Field field : fields) {
				if(field.getName().equals(objName)) {
					return field.getInt(null) ;
				}
			}
			
		} catch (Exception e) {
			Log.d("HOOCCHI/ResourceUtils", "getStyleableIntId: error");
		}
		return 0 ;
	}
}
