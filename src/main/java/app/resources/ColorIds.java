/*
 * Holds six ascending int identifiers, a through f, as public static non-final fields.
 */
package app.resources;

public abstract class ColorIds {
	public static int a = 2131099738;
	public static int b = 2131100539;
	public static int c = 2131100564;
	public static int d = 2131100591;
	public static int e = 2131100592;
	public static int f = 2131100595;
}
