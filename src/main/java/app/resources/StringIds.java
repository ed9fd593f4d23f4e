/*
 * Holds 32 int identifiers as public static fields of an abstract class, read by name without an
 * instance; they are not final and so are not compile-time constants.
 */
package app.resources;

public abstract class StringIds {
	/**
	 * Uppercase names continue the lowercase run: z is 2131951918 and A through D follow at
	 * 2131951919 to 2131951922, so values rise strictly in name order and never repeat.
	 */
	public static int A = 2131951919;
	public static int B = 2131951920;
	public static int C = 2131951921;
	public static int D = 2131951922;
	public static int E = 2131951937;
	public static int F = 2131951957;
	public static int a = 2131951649;
	public static int b = 2131951650;
	public static int c = 2131951651;
	public static int d = 2131951697;
	public static int e = 2131951698;
	public static int f = 2131951699;
	public static int g = 2131951700;
	public static int h = 2131951728;
	public static int i = 2131951801;
	public static int j = 2131951817;
	public static int k = 2131951819;
	public static int l = 2131951867;
	public static int m = 2131951878;
	public static int n = 2131951879;
	public static int o = 2131951880;
	public static int p = 2131951881;
	public static int q = 2131951882;
	public static int r = 2131951883;
	public static int s = 2131951894;
	public static int t = 2131951895;
	public static int u = 2131951900;
	public static int v = 2131951901;
	public static int w = 2131951909;
	public static int x = 2131951916;
	public static int y = 2131951917;
	public static int z = 2131951918;
}
