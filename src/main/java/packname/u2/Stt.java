package packname.u2;

import android.app.Application;

import java.io.Serializable;

public class Stt extends Application implements Serializable
{
    private static final long serialVersionUID = 1L;
    public int Dollar, H, L, T, W, X, Y;
    public int act, actrel, ai, air, ann, asha, b, bi, bir, cr, d;
    public int dv22, dvig, iI, indn, int1, kballs, kcb, kk, kra, las, lasz;
    public int mfh, mini, na, naf, one, polo, pror, px, py, r0, r1;
    public int sdvi, srd, sta, wp, x0, x1, y0, y1;
    public int u = 0, uspex = 0;
    public boolean blnTandC;
    public String ele, qs, sstr, strName;

    int Cell, capc, cbs, chw, cl22, cl44, dq, fin, height, hma;
    int set1, sha, sharov, size, width;
    int wh = 0;
    int[] c1, c2;
    int[] n5 = new int[5];
    int wa = 0xffffffff, wad = -16777216, ris = 0;

    float D, hi, ra, tra, tto, wx, x, y;

    char Iu, Ju, TempX, TempY, TempZ, kol, kola, kolb, kolh, kolv;
    char pai, paj, pbi, pbj, phi, phj, pvi, pvj, tip;
    char mi, p1i, p1j;

    String capu, d_b, usp, mResult, mP;
    String mA, mB, mC, mD, mE;
    String mAi, mBi, mCi, mDi, mEi;
    String edi = "\u0001";

    boolean chet, uu, z;
    boolean good = false, FirstClick = false, ft = false, trr = true, rez = false, edin = true;

    char[] str = new char[25];
    char[][] Cells = new char[8][8];
    char[][] TmpCells = new char[8][8];
    char[] v = new char[10];
    char[] xt = new char[64];
    char[] yt = new char[64];

    public int zapa = 0, hm = 8;
    public int x0kr = 0, y0kr = 0, x0k = 0, y0k = 0, bb = 5;
    public int regzap = 0, pro = 1, fon = -2236963, dd = 20;
    public int xb = 19, yb = 0, rnd = 1, rnd1 = 1, rnd2 = 1;
    public int dx = 10, xe = 21, ye = 2, gridw = 8, gridh = 8, inv = 0;


    public Stt() {
        mi = 0xffff;
    }

    static Stt xx = new Stt();

}
