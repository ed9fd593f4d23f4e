/*
 * Holds 22 int identifiers, a through v, as public static non-final fields of an abstract class;
 * values rise strictly in name order, from 2131558433 to 2131558514, so none repeats.
 */
package app.resources;

public abstract class LayoutIds {
	public static int a = 2131558433;
	public static int b = 2131558434;
	public static int c = 2131558445;
	public static int d = 2131558446;
	public static int e = 2131558447;
	public static int f = 2131558467;
	public static int g = 2131558468;
	public static int h = 2131558475;
	public static int i = 2131558476;
	public static int j = 2131558477;
	public static int k = 2131558479;
	public static int l = 2131558480;
	public static int m = 2131558481;
	public static int n = 2131558498;
	public static int o = 2131558499;
	public static int p = 2131558500;
	public static int q = 2131558502;
	public static int r = 2131558504;
	public static int s = 2131558507;
	public static int t = 2131558508;
	public static int u = 2131558513;
	public static int v = 2131558514;
}
