/*
 * Holds 72 int identifiers as public static fields of an abstract class, read by name without an
 * instance. The fields are not final, so they are not compile-time constants and cannot be switch
 * case labels, and an assignment to one changes what later readers see.
 */
package app.resources;

public abstract class DimenIds {
	public static int A = 2131165673;
	public static int B = 2131165855;
	public static int C = 2131165862;
	public static int D = 2131165865;
	public static int E = 2131165999;
	public static int F = 2131166000;
	public static int G = 2131166001;
	public static int H = 2131166007;
	public static int I = 2131166010;
	public static int J = 2131166015;
	public static int K = 2131166016;
	public static int L = 2131166017;
	public static int M = 2131166018;
	public static int N = 2131166019;
	public static int O = 2131166020;
	public static int P = 2131166021;
	public static int Q = 2131166022;
	public static int R = 2131166023;
	public static int S = 2131166024;
	public static int T = 2131166029;
	public static int U = 2131166030;
	public static int V = 2131166036;
	public static int W = 2131166037;
	public static int X = 2131166039;
	public static int Y = 2131166077;
	public static int Z = 2131166078;
	/**
	 * Values rise strictly in name order a to z, A to Z, then a0 to t0, so each is unique here;
	 * the steps are uneven, as z is 2131165467 while A jumps to 2131165673, though J through S run
	 * in steps of one from 2131166015 to 2131166024, so a value cannot be worked out from a
	 * field's place in the list.
	 */
	public static int a = 2131165279;
	/**
	 * Every value in this table lies between 2131165279 and 2131166217, a band that none of
	 * AttrIds, ColorIds, DrawableIds, IdIds, LayoutIds, StringIds or StyleIds overlaps, so a value
	 * here never equals one of theirs.
	 */
	public static int a0 = 2131166080;
	public static int b = 2131165280;
	public static int b0 = 2131166084;
	public static int c = 2131165281;
	public static int c0 = 2131166085;
	public static int d = 2131165282;
	public static int d0 = 2131166086;
	public static int e = 2131165283;
	public static int e0 = 2131166098;
	public static int f = 2131165288;
	public static int f0 = 2131166099;
	public static int g = 2131165289;
	public static int g0 = 2131166100;
	public static int h = 2131165291;
	public static int h0 = 2131166101;
	public static int i = 2131165293;
	public static int i0 = 2131166102;
	public static int j = 2131165296;
	public static int j0 = 2131166123;
	public static int k = 2131165306;
	public static int k0 = 2131166125;
	public static int l = 2131165321;
	public static int l0 = 2131166154;
	public static int m = 2131165322;
	public static int m0 = 2131166155;
	public static int n = 2131165328;
	public static int n0 = 2131166156;
	public static int o = 2131165396;
	public static int o0 = 2131166188;
	public static int p = 2131165397;
	public static int p0 = 2131166201;
	public static int q = 2131165400;
	public static int q0 = 2131166214;
	public static int r = 2131165401;
	public static int r0 = 2131166215;
	public static int s = 2131165402;
	public static int s0 = 2131166216;
	public static int t = 2131165405;
	public static int t0 = 2131166217;
	public static int u = 2131165409;
	public static int v = 2131165411;
	public static int w = 2131165462;
	public static int x = 2131165464;
	public static int y = 2131165466;
	public static int z = 2131165467;
}
