/*
 * Gathers 61 int identifiers as public static fields of an abstract class, so other code reads
 * each one by name, such as AttrIds.A, without creating an instance. Nothing here computes or
 * checks a value; each field keeps the number it is given until some code assigns it a new one.
 */
package app.resources;

/**
 * The fields are not final, so they are not compile-time constants: they cannot serve as switch
 * case labels, and reassigning one changes the value that all later readers see.
 */
public abstract class AttrIds {
	public static int A = 2130969310;
	public static int B = 2130969326;
	public static int C = 2130969471;
	public static int D = 2130969472;
	public static int E = 2130969486;
	public static int F = 2130969494;
	public static int G = 2130969497;
	public static int H = 2130969507;
	public static int I = 2130969514;
	public static int J = 2130969537;
	public static int K = 2130969551;
	public static int L = 2130969555;
	public static int M = 2130969557;
	public static int N = 2130969559;
	public static int O = 2130969560;
	public static int P = 2130969561;
	public static int Q = 2130969566;
	public static int R = 2130969567;
	public static int S = 2130969569;
	public static int T = 2130969570;
	public static int U = 2130969573;
	public static int V = 2130969589;
	public static int W = 2130969606;
	public static int X = 2130969750;
	public static int Y = 2130969761;
	public static int Z = 2130969808;
	/**
	 * Names run a to z, then A to Z, then a0 to i0, and the values rise strictly along that order,
	 * so no two fields share a value; for example z is 2130969309 and A follows at 2130969310.
	 */
	public static int a = 2130968641;
	public static int a0 = 2130969843;
	public static int b = 2130968683;
	public static int b0 = 2130969844;
	public static int c = 2130968721;
	public static int c0 = 2130969846;
	public static int d = 2130968722;
	public static int d0 = 2130969847;
	public static int e = 2130968723;
	public static int e0 = 2130969848;
	public static int f = 2130968724;
	public static int f0 = 2130969849;
	public static int g = 2130968811;
	public static int g0 = 2130969953;
	public static int h = 2130968846;
	public static int h0 = 2130969987;
	public static int i = 2130968847;
	public static int i0 = 2130970125;
	public static int j = 2130968848;
	public static int k = 2130968849;
	public static int l = 2130968867;
	public static int m = 2130968875;
	public static int n = 2130968878;
	public static int o = 2130968880;
	public static int p = 2130968894;
	public static int q = 2130968896;
	public static int r = 2130968897;
	public static int s = 2130968901;
	public static int t = 2130968903;
	public static int u = 2130968970;
	public static int v = 2130969090;
	public static int w = 2130969091;
	public static int x = 2130969092;
	public static int y = 2130969097;
	public static int z = 2130969309;
}
