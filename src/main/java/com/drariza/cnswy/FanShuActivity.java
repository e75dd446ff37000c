/*
 * Holds the shared integer request and result codes that screens pass to startActivityForResult,
 * setResult and onActivityResult; CollipseSeatActivity, for one, returns RESULTCODE_COLLIPSESEAT.
 */
package com.drariza.cnswy;

/**
 * Declares only static constants and no behaviour.
 */
public class FanShuActivity {
    /**
     * The 0x1000 group holds the two FanShu codes, and every other code sits in the 0x2000 group.
     */
    public static final int REQUESTCODE_FANSHU = 0x1001;
    /**
     * All result codes are positive, so none clashes with Activity.RESULT_OK (-1) or
     * RESULT_CANCELED (0).
     */
    public static final int RESULTCODE_FANSHU = 0x1002;

    /**
     * The values are not declared in order, but every one is distinct. A new code needs an unused
     * value, such as one from 0x2035 to 0x203F, or a caller comparing codes could take one result
     * for another.
     */
    public static final int RESULTCODE_SHOWLIST = 0x2001;
    public static final int RESULTCODE_UNLOCK = 0x2002;
    public static final int RESULTCODE_CLOSEBILL = 0x2003;
    public static final int RESULTCODE_MANAGER = 0x2004;
    public static final int RESULTCODE_CHOOSEDSEAT = 0x2005;
    public static final int RESULTCODE_EXCHANGESEAT = 0x2006;
    public static final int REQUESTCODE_CHOOSELIST = 0x2007;
    public static final int RESULTCODE_COUNTSPRACTICE = 0x2008;
    public static final int RESULTCODE_SUBMITASKING_WM = 0x2009;
    public static final int RESULTCODE_SELECTONE_HUIYUAN = 0x2018;
    public static final int RESULTCODE_COUNTSPRACTICE_DELETE = 0x2017;
    public static final int RESULTCODE_SUBMITDATAS = 0x2016;
    public static final int RESULTCODE_SUBMITASKING = 0x2015;
    public static final int RESULTCODE_CHANGESEAT = 0x2014;
    public static final int REQUESTCODE_SHOWBILL = 0x2013;
    public static final int REQUESTCODE_PAYMENT = 0x2012;
    public static final int RESULTCODE_PAYMENTCOMPLETED = 0x2010;
    public static final int RESULTCODE_PAYMENT = 0x2011;
    public static final int REQUESTCODE_DYNAMIC_NEWSEAT = 0x2020;
    public static final int REQUESTCODE_DYNAMIC_NEWFTYPE = 0x2022;
    public static final int REQUESTCODE_DYNAMIC_NEWFLOOR = 0x2023;
    public static final int RESULTCODE_COUNTSPRACTICE_TUI = 0x2024;
    public static final int RESULTCODE_COUNTSPRACTICE_SONG = 0x2025;
    public static final int RESULTCODE_WAIMAIFEE = 0x2026;
    public static final int RESULTCODE_CHOOSETAOCHAN = 0x2027;
    public static final int RESULTCODE_CHOOSEGUIGE = 0x2028;
    public static final int RESULTCODE_SELECT_FOODITEM = 0x2029;
    public static final int RESULTCODE_CHOOSECOUNTS = 0x2032;

    /**
     * The request and result codes for choosing counts are separate values, 0x2031 and 0x2032.
     */
    public static final int REQUESTCODE_CHOOSECOUNTS = 0x2031;
    public static final int RESULTCODE_CHOOSEDT = 0x2033;
    public static final int RESULTCODE_OPENDOORTIME = 0x2034;
    public static final int RESULTCODE_OPENORDERSEAT = 0x2041;
    public static final int RESULTCODE_INPUTPEOPLES = 0x2040;
    public static final int RESULTCODE_COMBPAY_OKAY = 0x2042;
    public static final int RESULTCODE_COUNTSPRACTICE_PRICE = 0x2043;
    public static final int RESULTCODE_MANAGER_DEVICE = 0x2030;

    /**
     * Returned by CollipseSeatActivity with the chosen seat id in the "coid" extra.
     */
    public static final int RESULTCODE_COLLIPSESEAT = 0x2021;
    public static final int REQUESTCODE_DYNAMIC_NEWFOOD = 0x2019;
}
