/*
 * Holds 30 int identifiers as public static non-final fields of an abstract class, read by name
 * without an instance.
 */
package app.resources;

public abstract class StyleIds {
	/**
	 * A at 2132018386 follows z at 2132018385, so values rise strictly from a through z and on
	 * through D, and no two fields share one; gaps between neighbours vary widely, as from i to j.
	 */
	public static int A = 2132018386;
	public static int B = 2132018410;
	public static int C = 2132018445;
	public static int D = 2132018453;
	public static int a = 2132017517;
	public static int b = 2132017597;
	public static int c = 2132017703;
	public static int d = 2132017774;
	public static int e = 2132017780;
	public static int f = 2132017831;
	public static int g = 2132017843;
	public static int h = 2132017851;
	public static int i = 2132017865;
	public static int j = 2132018121;
	public static int k = 2132018122;
	public static int l = 2132018123;
	public static int m = 2132018124;
	public static int n = 2132018130;
	public static int o = 2132018131;
	public static int p = 2132018148;
	public static int q = 2132018245;
	public static int r = 2132018298;
	public static int s = 2132018344;
	public static int t = 2132018345;
	public static int u = 2132018353;
	public static int v = 2132018367;
	public static int w = 2132018377;
	public static int x = 2132018378;
	public static int y = 2132018381;
	public static int z = 2132018385;
}
