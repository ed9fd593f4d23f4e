/*
 * Holds ten ascending int identifiers, a through j, as public static non-final fields read by
 * name.
 */
package app.resources;

public abstract class DrawableIds {
	public static int a = 2131230874;
	public static int b = 2131231001;
	public static int c = 2131231003;
	public static int d = 2131231087;
	public static int e = 2131231088;
	public static int f = 2131231089;
	public static int g = 2131231098;
	public static int h = 2131231101;
	public static int i = 2131231107;
	public static int j = 2131231123;
}
