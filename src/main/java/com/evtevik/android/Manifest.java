/*
 * Holds a single permission name string, nested under a permission class.
 */
package com.evtevik.android;

public final class Manifest { 
	public static final class permission {
		public static final String C2D_MESSAGE="com.elimiapp.app.permission.C2D_MESSAGE";
	}
}
