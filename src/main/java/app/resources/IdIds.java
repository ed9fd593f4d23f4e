/*
 * Holds 56 int identifiers as public static fields of an abstract class, read by name without an
 * instance; being non-final, they are not compile-time constants and any code can reassign them.
 */
package app.resources;

public abstract class IdIds {
	public static int A = 2131362200;
	public static int B = 2131362201;
	public static int C = 2131362202;
	public static int D = 2131362205;
	public static int E = 2131362212;
	public static int F = 2131362214;
	public static int G = 2131362218;
	public static int H = 2131362221;
	public static int I = 2131362222;
	public static int J = 2131362223;
	public static int K = 2131362224;
	public static int L = 2131362225;
	public static int M = 2131362226;
	public static int N = 2131362227;
	public static int O = 2131362228;
	public static int P = 2131362230;
	public static int Q = 2131362337;
	public static int R = 2131362348;
	public static int S = 2131362349;
	public static int T = 2131362406;
	public static int U = 2131362407;
	public static int V = 2131362409;
	public static int W = 2131362410;
	public static int X = 2131362411;
	public static int Y = 2131362412;
	public static int Z = 2131362413;
	/**
	 * Values rise strictly from a to z, A to Z, then a0 to d0, so no two fields match; the order
	 * crosses from z at 2131362199 to A at 2131362200 with no gap, yet jumps elsewhere, as from P
	 * at 2131362230 to Q at 2131362337.
	 */
	public static int a = 2131361930;
	public static int a0 = 2131362414;
	public static int b = 2131361941;
	public static int b0 = 2131362426;
	public static int c = 2131361943;
	public static int c0 = 2131362440;
	public static int d = 2131361952;
	public static int d0 = 2131362449;
	public static int e = 2131361955;
	public static int f = 2131361960;
	public static int g = 2131361978;
	public static int h = 2131361980;
	public static int i = 2131361981;
	/**
	 * j at 2131362097 follows i at 2131361981, one of the larger gaps, so a field's value cannot
	 * be derived from its position.
	 */
	public static int j = 2131362097;
	public static int k = 2131362132;
	public static int l = 2131362166;
	public static int m = 2131362167;
	public static int n = 2131362168;
	public static int o = 2131362171;
	public static int p = 2131362173;
	public static int q = 2131362174;
	public static int r = 2131362176;
	public static int s = 2131362183;
	public static int t = 2131362191;
	public static int u = 2131362193;
	public static int v = 2131362194;
	public static int w = 2131362195;
	public static int x = 2131362196;
	public static int y = 2131362198;
	public static int z = 2131362199;
}
