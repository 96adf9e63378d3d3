/*
 * Holds the app's custom permission name as a constant under Manifest.permission.
 */
package com.obvolor.my_bodyguard;

public final class Manifest {

	public static final class permission {
		/**
		 * Value: "com.obvolor.my_bodyguard.permission.C2D_MESSAGE"
		 */
		public static final String C2D_MESSAGE = "com.obvolor.my_bodyguard.permission.C2D_MESSAGE";
	}
}
