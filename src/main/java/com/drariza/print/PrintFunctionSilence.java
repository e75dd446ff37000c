/*
 * Formats a bill, report text, a QR bitmap or a cash-box-only job and writes it as raw bytes to a
 * printer stream. Each constructor fixes one job through printtype: 0 for a bill, with _type
 * choosing the variant, 1 for report text, 2 for the cash box, 3 for a bitmap. Job fields come
 * from the BillItem and from PreferenceUtils when the object is built. One of three entry points
 * then picks the stream: the Bluetooth stream of a BPrinterItem, a new TCP socket to a
 * KPrinterItem, or a stream the caller supplies. All three dispatch on printtype the same way, and
 * bills go through a 32-column or 48-column layout that pads columns by encoded byte width.
 */
package com.drariza.print;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.drariza.alipush.ActivityCollector;
import com.drariza.cnswy.GlobalVar;
import com.drariza.structs.BPrinterItem;
import com.drariza.structs.BillItem;
import com.drariza.structs.KPrinterItem;
import com.drariza.structs.PrintItem;
import com.drariza.utils.PreferenceUtils;
import com.drariza.utils.SystemUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds one print job. Apart from the printer items and the socket fields, state is set by the
 * constructors and setOutsideBillid and is only read while printing.
 */
public class PrintFunctionSilence {

    /**
     * Open connection to a network printer. connectToKitchenNetPrinter sets it and
     * disconnectFromKitchenPrinter clears it. startPrintContents_XY_ByNet opens and closes it
     * around each job.
     */
    private Socket mMyWifiSocket = null;
    private OutputStream mOutputStream_xy = null;

    /**
     * Bill variant. 0 and 1 print _printpapers copies and all other values print one. 1 adds the
     * two wm fee lines. 2 prints getPaymoney as the paid amount, where other types print
     * getRealpaymoney and the difference. 3 puts the bill state text first.
     */
    private int _type = 0;
    private BillItem billItem = null;
    private KPrinterItem kprinterItem = null;
    private BPrinterItem bprinterItem = null;
    /**
     * These stay null outside the bill constructor. That holds because only that constructor
     * leaves printtype at 0, the one mode that reads them.
     */
    private String wmusernameString = null;
    private String wmphoneString = null;
    private String wmaddressString = null;
    private String wmtimeString = null;

    /**
     * Decides whether the bill job sends the trailing six-byte sequence after copy 0. The bill
     * constructor gates the caller's request with a preference switch.
     */
    private boolean willopencashbox = false;

    private String innnameString = "";
    private String innphoneString = "";
    private String innaddressString = "";

    private Context mainContext = null;

    /**
     * Job mode: 0 bill (the default, kept by the bill constructor), 1 report text, 2 cash box
     * only, 3 QR bitmap. Every start method dispatches on it. Any other value writes nothing and
     * returns false.
     */
    private int printtype = 0;
    private String printreportString = "";

    /**
     * When non-empty, it is printed as its own header block and replaces the seat name line in the
     * bill body.
     */
    private String _paihaoString = "";
    /**
     * Copies to print for _type 0 and 1, read from preferences. With 0 or less the copy loop never
     * runs and the start method returns false.
     */
    private int _printpapers = 1;

    /**
     * Set only by setOutsideBillid. Together with a non-empty id it adds the outside bill id line
     * near the end of the bill.
     */
    private boolean isoutsidebill = false;
    private String outsidebillidString = "";

    private String _operatornameString = "";

    private Bitmap qrcodeBitmap = null;

    /**
     * When true, the bill adds the part of the seat open time that getPeopleFromSeatOpenTime
     * returns.
     */
    private boolean _isprintopentime = false;


    /**
     * Cash-box-only job. The int argument is not stored and only the context is kept. printtype 2
     * routes every start method to juestOpenCashBox.
     */
    public PrintFunctionSilence(Context context, int type) {
        mainContext = context;

        this.printtype = 2;
    }

    /**
     * QR job, printed by printQrcodeBitmap. No preferences are read, so the store fields keep
     * their empty defaults.
     */
    public PrintFunctionSilence(Context context,
                                Bitmap bitmap) {
        this.mainContext = context;

        this.printtype = 3;
        qrcodeBitmap = bitmap;
    }

    /**
     * Bill job. Copies the wm fields, _paihaoString and the staff name out of the item, and reads
     * store info, copy count and the open-time flag from preferences. printtype stays 0. The item
     * and its payment item must be non-null, because both are dereferenced here.
     */
    public PrintFunctionSilence(Context context, BillItem item, int type, boolean willopencashbox) {
        this.mainContext = context;

        this._type = type;
        billItem = item;
        wmusernameString = billItem.getPaymentItem().getWmusername();
        wmphoneString = billItem.getPaymentItem().getWmphone();
        wmaddressString = billItem.getPaymentItem().getWmaddress();
        wmtimeString = billItem.getPaymentItem().getWmtime();

        this.willopencashbox = willopencashbox;

        PreferenceUtils _preferenceutil = new PreferenceUtils(mainContext);
        innaddressString = _preferenceutil.readInnAddress();
        innnameString = _preferenceutil.readInnName();
        innphoneString = _preferenceutil.readInnPhone();

        _paihaoString = item.getPaymentItem().getPaihao();
        _operatornameString = item.getStaffname();
        _printpapers = _preferenceutil.readPaybillPrintPapers();
        _isprintopentime = _preferenceutil.readIsBillPrintOpentimes();

        // The caller's request is only a gate. When it is true, the preference switch decides.
        // When it is false, the switch is never read and no cash-box bytes are sent.
        if (willopencashbox) {
            this.willopencashbox = _preferenceutil.readBillOpenCashBoxSwitchState();
        }
    }


    /**
     * Report job (printtype 1). Keeps the text, plus the store name, phone and address from
     * preferences. Only the store name is used, in the report footer.
     */
    public PrintFunctionSilence(Context context,
                                String printcontents) {
        this.mainContext = context;
        this.printtype = 1;
        this.printreportString = printcontents;


        PreferenceUtils _preferenceutil = new PreferenceUtils(mainContext);
        innaddressString = _preferenceutil.readInnAddress();
        innnameString = _preferenceutil.readInnName();
        innphoneString = _preferenceutil.readInnPhone();
    }


    /**
     * Report job bound to a Bluetooth printer, for startPrintContents_XY. It chains to the text
     * constructor, so printtype is 1.
     */
    public PrintFunctionSilence(Context context,
                                String printcontents, BPrinterItem printerItem) {
        this(context, printcontents);
        bprinterItem = printerItem;
    }


    /**
     * Report job bound to a network printer, for startPrintContents_XY_ByNet. printtype is also 1
     * through the chained constructor.
     */
    public PrintFunctionSilence(Context context, String printcontents, KPrinterItem kprinterItem) {
        this(context, printcontents);
        this.kprinterItem = kprinterItem;
    }


    /**
     * Looks up the Bluetooth printer assigned to GlobalVar.billhuacaiPItem. A printer id of -1
     * means none is assigned, and the field is set to null.
     */
    private void getBillPrinterItem() {
        int printerid = GlobalVar.billhuacaiPItem.getPrinterid();
        if (-1 != printerid) {
            bprinterItem = GlobalVar.getBPrinterItemByPrinterId(printerid);
        } else {
            bprinterItem = null;
        }
    }

    /**
     * Call before a start method so the outside bill id line is included in the bill.
     */
    public void setOutsideBillid(String outsideBillid) {
        isoutsidebill = true;
        outsidebillidString = outsideBillid;
    }

    /**
     * 发送小票
     */
    public boolean startPrintContents_XY() {
        // Returns true only when the chosen job wrote without error. A call that must first look
        // up the printer or start a connection returns false without printing, so callers have to
        // call again later.
        boolean ret = false;
        OutputStream mOutputStream = null;
        if (null != bprinterItem) {
            mOutputStream = bprinterItem.getPrintOutputStream();
            if (null != mOutputStream) {
                if (0 == printtype) {
                    if (0 == _type || 1 == _type) {
                        for (int idx = 0; idx < _printpapers; idx++) {
                            // Printer type 80 selects the 48-column layout and any other value the
                            // 32-column one. The copy index is passed so that only copy 0 sends
                            // the cash-box bytes and ends the bill id with a newline.
                            if (80 == bprinterItem.getType()) {
                                ret = sendBillToPrinter_XY_80(mOutputStream, idx);
                            } else {
                                ret = sendBillToPrinter_XY(mOutputStream, idx);
                            }
                            // Stop at the first failed copy so ret reports that failure.
                            if (!ret) break;
                        }
                    } else {
                        if (80 == bprinterItem.getType()) {
                            ret = sendBillToPrinter_XY_80(mOutputStream, 0);
                        } else {
                            ret = sendBillToPrinter_XY(mOutputStream, 0);
                        }
                    }
                } else if (1 == printtype) {
                    ret = printSimpleString_XY(mOutputStream);
                } else if (2 == printtype) {
                    ret = juestOpenCashBox(mOutputStream);
                } else if (3 == printtype) {
                    ret = this.printQrcodeBitmap(mOutputStream);
                }
                // Any failed job drops the Bluetooth link.
                if (!ret) {
                    bprinterItem.disconnectFromBluetoothPrinter();
                }
            } else {
                // No stream yet, so a connection is started instead of printing and ret stays
                // false.
                tryConnectPrinter();
            }
        } else {
            // No printer bound, so it is resolved from the global bill printer setting for a later
            // call. Nothing is printed now.
            getBillPrinterItem();
        }

        return ret;
    }

    /**
     * In the background the connection is made directly. In the foreground the connection is left
     * to BluetoothPrinterConnect, so a retry broadcast goes out only when that activity is not
     * open and the printer's getEmit flag is set.
     */
    private void tryConnectPrinter() {
        if(SystemUtils.isBackground(mainContext)) {
            bprinterItem.connectToDevice_XY();
        }else {
            if (!ActivityCollector.isActivityExist(BluetoothPrinterConnect.class)) {
                if (bprinterItem.getEmit()) emitTryAginSigal(bprinterItem.getId());
            }
        }
    }

    /**
     * Broadcasts an intent carrying the printer id through the application context, so that a
     * registered receiver can retry the connection.
     */
    public void emitTryAginSigal(int printerid) {
        Intent tryAginSigalIntent = new Intent();
        tryAginSigalIntent.putExtra("", printerid);
        tryAginSigalIntent.setAction("");
        GlobalVar.applicationContext.sendBroadcast(tryAginSigalIntent);
    }

    /**
     * Same lookup as getBillPrinterItem, but into the kitchen printer list. kprinterItem is left
     * null when the id is -1.
     */
    private void getKitchenPrinterItem() {
        int printerid = GlobalVar.billhuacaiPItem.getPrinterid();
        if (-1 != printerid) {
            kprinterItem = GlobalVar.getKPrinterItemByPrinterId(printerid);
        } else {
            kprinterItem = null;
        }
    }


    /**
     * Opens a TCP socket to the printer's IP and port and keeps the socket and its stream in the
     * fields. Returns false for an empty address, a port of zero or less, or any IOException,
     * including a connect timeout.
     */
    public boolean connectToKitchenNetPrinter(KPrinterItem item) {
        boolean ret = false;

        String ipaddr = item.getNetip();
        int port = item.getNetport();
        // do-while(false) runs once and acts as a block that break can leave early.
        do {
            if (ipaddr.length() <= 0 || port <= 0) break;

            try {
                mMyWifiSocket = new Socket();
                // The connect timeout is 1000 * 20 ms, that is 20 seconds. After that, connect
                // throws and ret stays false.
                mMyWifiSocket.connect(new InetSocketAddress(ipaddr, port), 1000 * 20);
                mOutputStream_xy = mMyWifiSocket.getOutputStream();
                ret = true;
            } catch (IOException e) {
                break;
            }
        } while (false);
        return ret;
    }


    /**
     * Closes the socket, then the stream, and nulls each field so a later connect starts from
     * empty fields. Failures are only logged.
     */
    public void disconnectFromKitchenPrinter() {
        try {
            if (null != mMyWifiSocket) {
                mMyWifiSocket.close();
                mMyWifiSocket = null;
            }

            if (null != mOutputStream_xy) {
                mOutputStream_xy.close();
                mOutputStream_xy = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过网络打印机发送小票
     */
    public boolean startPrintContents_XY_ByNet() {
        // Opens a new connection on each call and closes it after the job, so nothing stays open
        // between calls. Returns false when the printer must first be looked up or the connection
        // fails.
        boolean ret = false;
        if (null != kprinterItem) {
            if (connectToKitchenNetPrinter(kprinterItem)) {
                if (0 == printtype) {
                    if (0 == _type || 1 == _type) {
                        for (int idx = 0; idx < _printpapers; idx++) {
                            // Width 80 selects the 48-column layout. The loop stops at the first
                            // failed copy.
                            if (80 == kprinterItem.getWidth()) {
                                ret = sendBillToPrinter_XY_80(mOutputStream_xy, idx);
                            } else {
                                ret = sendBillToPrinter_XY(mOutputStream_xy, idx);
                            }

                            if (!ret) break;
                        }
                    } else {
                        if (80 == kprinterItem.getWidth()) {
                            ret = sendBillToPrinter_XY_80(mOutputStream_xy, 0);
                        } else {
                            ret = sendBillToPrinter_XY(mOutputStream_xy, 0);
                        }
                    }
                } else if (1 == printtype) {
                    ret = printSimpleString_XY(mOutputStream_xy);
                } else if (2 == printtype) {
                    ret = juestOpenCashBox(mOutputStream_xy);
                } else if (3 == printtype) {
                    ret = this.printQrcodeBitmap(mOutputStream_xy);
                }

                // Disconnects after every job, whether it succeeded or failed.
                disconnectFromKitchenPrinter();
            }
        } else {
            // No printer bound, so it is resolved for a later call and nothing is printed now.
            getKitchenPrinterItem();
        }

        return ret;
    }


    /**
     * Prints to a stream the caller owns, and leaves that stream open. Bills always use the
     * 32-column layout here, because no printer width is known. A null stream returns false.
     */
    public boolean localPrintContents_XY(OutputStream out) {
        boolean ret = false;
        if (null != out) {
            if (0 == printtype) {
                if (0 == _type || 1 == _type) {
                    for (int idx = 0; idx < _printpapers; idx++) {
                        ret = sendBillToPrinter_XY(out, idx);
                        if (!ret) break;
                    }
                } else {
                    ret = sendBillToPrinter_XY(out, 0);
                }
            } else if (1 == printtype) {
                ret = printSimpleString_XY(out);
            } else if (2 == printtype) {
                ret = juestOpenCashBox(out);
            } else if (3 == printtype) {
                ret = this.printQrcodeBitmap(out);
            }
        }

        return ret;
    }

    // 在字符串后补空格至指定字节宽度，超长时按一行 32 字节折算
    private String getEndSpaceString(String str, int needlen) {
        // Example with needlen 12: a 5-byte string gets 7 spaces. A 16-byte string gets 32 + 12 -
        // 16 = 28 spaces, so it wraps onto a second 32-byte line and the next column starts at
        // byte 12 of that line. Beyond 32 + needlen bytes, addlen is negative and no space is
        // added. If encoding fails, len is 0 and needlen spaces are added.
        int len = 0;

        try {
            len = str.getBytes("").length;
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            len = 0;
        }
        int addlen = needlen - len;
        if (len > needlen) {
            addlen = 32 + needlen - len;
        }
        StringBuffer localbuffer = new StringBuffer();
        localbuffer.append(str);
        for (int idx = 0; idx < addlen; idx++) {
            localbuffer.append(" ");
        }

        return localbuffer.toString();
    }

    // 在字符串后补空格至指定字节宽度，超长时按一行 48 字节折算
    private String getEndSpaceString80(String str, int needlen) {
        // Same rule at 48 bytes per line. With needlen 22, a 30-byte name gets 48 + 22 - 30 = 40
        // spaces, which puts the next column at byte 22 of the second line.
        int len = 0;

        try {
            len = str.getBytes("").length;
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            len = 0;
        }
        int addlen = needlen - len;
        if (len > needlen) {
            addlen = 48 + needlen - len;
        }
        StringBuffer localbuffer = new StringBuffer();
        localbuffer.append(str);
        for (int idx = 0; idx < addlen; idx++) {
            localbuffer.append(" ");
        }
        return localbuffer.toString();
    }

    // 按 32 列宽度打印账单
    private boolean sendBillToPrinter_XY(OutputStream printstream, int idx) {
        // Writes one copy in sections, flushing after each: _paihaoString header, store name, bill
        // body, paid amount, wm delivery info, outside bill id, footer, then the optional cash-box
        // bytes. The first IOException returns false and skips the rest of the copy.
        boolean ret = true;
        try {
            printstream.write(new byte[]{});
            printstream.flush();
            if (_paihaoString.length() > 0) {
                String temp = "" + _paihaoString + "\n";
                if (isoutsidebill) {
                    temp = "" + _paihaoString + "\n";
                }
                printstream.write(new byte[]{});
                printstream.write(new byte[]{});
                printstream.flush();
                printstream.write(temp.toString().getBytes(""));
                printstream.flush();
                printstream.write(new byte[]{});
                printstream.write(new byte[]{});
                printstream.flush();
                printstream.write("".getBytes(""));
                printstream.flush();
            }

            String temp = "";
            if (innnameString.length() > 0) {
                temp = innnameString;
            }

            {
                printstream.write(new byte[]{});
                printstream.write(new byte[]{});
                printstream.flush();
                printstream.write((temp + "\n\n").getBytes(""));
                printstream.flush();
                printstream.write(new byte[]{});
                printstream.write(new byte[]{});
                printstream.flush();
            }

            StringBuffer localbuffer = new StringBuffer();
            // The body is skipped when billItem is null, but the store name and footer sections
            // still print.
            if (null != billItem) {

                String itemname;
                String itemcount;
                String pricestr;

                if (3 == _type) {
                    localbuffer.append("" + GlobalVar.getBillState(billItem.getState()) + "");
                }
                // Only copy 0 ends the bill id with a newline. On later copies the id runs
                // straight into the text appended next.
                if (idx > 0) {
                    localbuffer.append("" + billItem.getPaymentItem().getBillid() + "");
                } else {
                    localbuffer.append("" + billItem.getPaymentItem().getBillid() + "\n");
                }

                // The seat name is printed only when there is no _paihaoString.
                if (_paihaoString.equals("")) {
                    localbuffer.append("" + billItem.getSeatname() + "\n");
                }
                if(_isprintopentime && !billItem.getSeatopentime().equals("")) {
                    String peoplenum = getPeopleFromSeatOpenTime(billItem.getSeatopentime());
                    // This line is left out when the seat open time splits into fewer than two
                    // parts.
                    if (peoplenum != "") {
                        localbuffer.append("" + peoplenum + "\n");
                    }
                }

                localbuffer.append("" + billItem.getPaymentItem().getPaydt() + "\n");
                localbuffer.append("\n");

                // The column header uses the row widths: 12 bytes for the first column and 6 each
                // for the next two.
                itemname = getEndSpaceString("", 12);
                pricestr = getEndSpaceString("", 6);
                itemcount = getEndSpaceString("", 6);
                localbuffer.append(itemname + itemcount + pricestr + "");
                localbuffer.append("");

                List<PrintItem> printlist = GlobalVar.DecodeFoodListFromPaymentBill(billItem.getPaymentItem().getFoodlist());
                float countall = 0.0f;
                float costall = 0.0f;
                // For each item: state -1 is skipped, and state 2 is printed at price 0. Only
                // state 1 adds its money to costall, while every printed item adds its count to
                // countall.
                for (PrintItem print : printlist) {
                    int pstate = print.getState();
                    if (-1 == pstate) continue;
                    itemname = print.getName();
                    if (print.getSizemodels().length() > 0) itemname += "" + print.getSizemodels();
                    float count = print.getCounts();
                    itemcount = getSmartF2(count);
                    float itemprice = print.getPrice();
                    float money = 0.0f;
                    if (2 == pstate) {
                        itemname += "";
                        itemprice = 0.0f;
                    }
                    // Example: price 12.5 and count 2 give 25. A state-2 item gives 0 whatever its
                    // listed price.
                    money = itemprice * count;
                    pricestr = getSmartF2(itemprice);
                    ///////////////////////////格式化每一行打印商品//////////////////////////
                    itemname = getEndSpaceString(itemname, 12);
                    // Each row pads the name to 12 bytes, the price to 6 and the count to 6, so
                    // money starts at byte 24. For example, a 3-byte name gets 9 spaces, a 4-byte
                    // price 2 and a 1-byte count 5.
                    pricestr = getEndSpaceString(pricestr, 6);
                    itemcount = getEndSpaceString(itemcount, 6);
                    localbuffer.append(itemname + pricestr + itemcount + getSmartF2(money) + "" + "\n");
                    if (1 == pstate) {
                        costall += money;
                    }
                    if (-1 != pstate) {
                        countall += count;
                    }
                }

                localbuffer.append("");
                {
                    // The 18 spaces put countall under the count column (12 + 6), and costall
                    // follows at byte 24 under the money column.
                    itemname = getEndSpaceString("", 18);
                    itemcount = getEndSpaceString(getSmartF2(countall), 6);
                    pricestr = getSmartF2(costall);
                    localbuffer.append(itemname + itemcount + pricestr +  "" + "\n");
                }

                // The wm package and delivery fees print only for _type 1 and only when above
                // zero. The adjustment lines below print for every type.
                if (1 == _type) {
                    if (billItem.getPaymentItem().getWmpackagefee() > 0.0f) {
                        localbuffer.append("" + getSmartF2(billItem.getPaymentItem().getWmpackagefee()) + "" + "\n");
                    }
                    if (billItem.getPaymentItem().getWmpeisongfee() > 0.0f) {
                        localbuffer.append("" + getSmartF2(billItem.getPaymentItem().getWmpeisongfee()) + "" + "\n");
                    }
                }

                if (billItem.getPaymentItem().getServicemoney() > 0.0f) {
                    localbuffer.append("" + getSmartF2(billItem.getPaymentItem().getServicemoney()) + "" + "\n");
                }

                // A zhekoulv below 100 gets a line; 100 or more is left out.
                if (billItem.getPaymentItem().getZhekoulv() < 100) {
                    localbuffer.append("" + billItem.getPaymentItem().getZhekoulv() + "");
                }


                if (billItem.getPaymentItem().getKouchumoney() > 0.0f) {
                    localbuffer.append("" + getSmartF2(billItem.getPaymentItem().getKouchumoney()) + "" + "\n");
                }

                if (billItem.getPaymentItem().getClearmoney() > 0.0f) {
                    localbuffer.append("" + getSmartF2(billItem.getPaymentItem().getClearmoney()) + "" + "\n");
                }
                // The payment method is shown only for bill states of 0 and up. Paytype 100 also
                // appends the list from GlobalVar.getPayList.
                if (billItem.getState() >= 0) {
                    int paytype = billItem.getPaymentItem().getPaytype();
                    String paytypestr = GlobalVar.getPayName(paytype);
                    if (100 == paytype) {
                        paytypestr += "" + GlobalVar.getPayList(billItem.getPaymentItem().getPaylist()) + "";
                    }
                    localbuffer.append("" + paytypestr + "\n");
                }

                // A member bill always shows the member name and getHuiyuanjifen. Scores and
                // moneys are added only for _type 0 and 1.
                if (billItem.getPaymentItem().isUsedhuiyuan()) {
                    localbuffer.append("" + billItem.getPaymentItem().getHuiyuanname() + "" + String.valueOf(billItem.getPaymentItem().getHuiyuanjifen()));
                    if (0 == _type || 1 == _type) {
                        localbuffer.append("" + String.valueOf(billItem.getPaymentItem().getHuiyuanscores()) + "" + String.valueOf(billItem.getPaymentItem().getHuiyuanmoneys()));
                    }
                    localbuffer.append("" );
                }

                // The whole body goes out in one write, so an IOException here loses the body and
                // everything after it in this copy.
                printstream.write(localbuffer.toString().getBytes(""));
                printstream.flush();
                localbuffer = null;


                ///实收////////////////////
                if(billItem.getState()>=0) {
                    printstream.write(new byte[]{});
                    printstream.flush();
                    localbuffer = new StringBuffer();
                    // _type 2 prints getPaymoney alone. Other types print getRealpaymoney and,
                    // when it is larger than getPaymoney, the difference.
                    if (2 == _type) {
                        localbuffer.append("" + getSmartF2(billItem.getPaymentItem().getPaymoney()) + "" + "\n");
                    } else {
                        localbuffer.append("" + getSmartF2(billItem.getPaymentItem().getRealpaymoney()) + "" + "\n");
                        // Float subtraction leaves residue such as 0.000002, so differences within
                        // about 0.009 are zeroed and not printed. For example, 20 received against
                        // 15.5 due gives 4.5, which is printed. A negative difference is never
                        // printed.
                        float danqian = billItem.getPaymentItem().getRealpaymoney() - billItem.getPaymentItem().getPaymoney();
                        if(danqian >= -0.0090001 && danqian <= 0.0090001){
                            danqian=0.0f;
                        }
                        if(danqian>0.0f){
                            localbuffer.append("" + getSmartF2(danqian) + "" + "\n");
                        }
                    }
                    printstream.write(localbuffer.toString().getBytes(""));
                    printstream.flush();
                    printstream.write(new byte[]{});
                    printstream.flush();
                }

            }
            {
                printstream.write("".getBytes(""));
                printstream.flush();

                localbuffer = new StringBuffer();
                // Each wm line prints only if its field is non-empty. The block and its framing
                // writes go out only if at least one line was added.
                if (wmusernameString.length() > 0) {
                    localbuffer.append("" + wmusernameString + "" + "\n");
                }
                if (wmphoneString.length() > 0) {
                    localbuffer.append("" + wmphoneString + "" + "\n");
                }
                if (wmaddressString.length() > 0) {
                    localbuffer.append("" + wmaddressString + "" + "\n");
                }
                if (wmtimeString.length() > 0) {
                    localbuffer.append("" + wmtimeString + "" + "\n");
                }
                if (localbuffer.length() > 0) {
                    printstream.write(new byte[]{});
                    printstream.flush();
                    printstream.write(localbuffer.toString().getBytes(""));
                    printstream.flush();
                    printstream.write(new byte[]{});
                    printstream.flush();


                    printstream.write("".getBytes(""));
                    printstream.flush();
                }
            }

            // The outside bill id line needs both setOutsideBillid and a non-empty id.
            if (isoutsidebill && outsidebillidString.length() > 0) {
                printstream.write((String.valueOf("") + outsidebillidString + "" + "\n").toString().getBytes(""));
                printstream.flush();
                printstream.write("".getBytes(""));
                printstream.flush();
            }

            {
                // Footer: operator, store phone and address lines, each only when non-empty,
                // followed by blank lines.
                localbuffer = new StringBuffer();
                if (_operatornameString.length() > 0) {
                    localbuffer.append("" + _operatornameString + "" + "\n");
                }
                if (innphoneString.length() > 0) {
                    localbuffer.append("" + innphoneString + "" + "\n");
                }
                if (innaddressString.length() > 0) {
                    localbuffer.append("" + innaddressString + "" + "\n");
                }
                localbuffer.append("" + "" + "\n\n");
                printstream.write(localbuffer.toString().getBytes(""));
                printstream.flush();
            }

            printstream.write(new byte[]{});
            printstream.flush();


            // The six-byte sequence goes out only on copy 0, so a multi-copy bill sends it once.
            // It comes after the receipt, so a copy that fails earlier never reaches it.
            if (willopencashbox && 0 == idx) {
                printstream.write(new byte[]{0x1B, 0x70, 0x00, 0x1E, (byte) 0xFF, 0x00});
                printstream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return ret;
    }

    // 按 48 列宽度 (80mm) 打印账单
    private boolean sendBillToPrinter_XY_80(OutputStream printstream, int idx) {
        // Same section order and rules as sendBillToPrinter_XY, with 48-column widths: a 22-byte
        // name, an 8-byte price and an 8-byte count, so money starts at byte 38.
        boolean ret = true;
        try {
            printstream.write(new byte[]{});
            printstream.flush();
            if (_paihaoString.length() > 0) {
                String temp = "" + _paihaoString + "\n";
                if (isoutsidebill) {
                    temp = "" + _paihaoString + "\n";
                }
                printstream.write(new byte[]{});
                printstream.write(new byte[]{});
                printstream.flush();
                printstream.write(temp.toString().getBytes(""));
                printstream.flush();
                printstream.write(new byte[]{});
                printstream.write(new byte[]{});
                printstream.flush();
                printstream.write("".getBytes(""));
                printstream.flush();
            }
            String temp = "";
            if (innnameString.length() > 0) {
                temp = innnameString;
            }

            {
                printstream.write(new byte[]{});
                printstream.write(new byte[]{});
                printstream.flush();
                printstream.write((temp + "\n\n").getBytes(""));
                printstream.flush();
                printstream.write(new byte[]{});
                printstream.write(new byte[]{});
                printstream.flush();
            }


            StringBuffer localbuffer = new StringBuffer();
            if (null != billItem) {

                String itemname;
                String itemcount;
                String pricestr;

                if (3 == _type) {
                    localbuffer.append("" + GlobalVar.getBillState(billItem.getState()) + "");
                }

                if (idx > 0) {
                    localbuffer.append("" + billItem.getPaymentItem().getBillid() + "");
                } else {
                    localbuffer.append("" + billItem.getPaymentItem().getBillid() + "\n");
                }

                if (_paihaoString.equals("")) {
                    localbuffer.append("" + billItem.getSeatname() + "\n");
                }

                if(_isprintopentime && !billItem.getSeatopentime().equals("")) {
                    String seatinfo = getPeopleFromSeatOpenTime(billItem.getSeatopentime());
                    if (seatinfo != "") {
                        localbuffer.append("" + seatinfo + "\n");
                    }
                }

                localbuffer.append("" + billItem.getPaymentItem().getPaydt() + "" + "\n");
                localbuffer.append("" + "\n");

                itemname = getEndSpaceString80("", 22);
                pricestr = getEndSpaceString80("", 8);
                itemcount = getEndSpaceString80("", 8);


                localbuffer.append(itemname + itemcount + pricestr + "");
                localbuffer.append("" );

                List<PrintItem> printlist = GlobalVar.DecodeFoodListFromPaymentBill(billItem.getPaymentItem().getFoodlist());
                float countall = 0.0f;
                float costall = 0.0f;
                for (PrintItem print : printlist) {
                    int pstate = print.getState();
                    if (-1 == pstate) continue;
                    itemname = print.getName();
                    if (print.getSizemodels().length() > 0) itemname += "" +  print.getSizemodels();
                    float count = print.getCounts();
                    itemcount = getSmartF2(count);
                    float itemprice = print.getPrice();
                    float money = 0.0f;
                    if (2 == pstate) {
                        itemname += "";
                        itemprice = 0.0f;
                    }
                    money = itemprice * count;
                    // Example: a state-2 item prints its price as 0, so its money is 0 and it adds
                    // nothing to costall.
                    pricestr = getSmartF2(itemprice);
                    ///////////////////////////格式化每一行打印商品//////////////////////////
                    itemname = getEndSpaceString80(itemname, 22);
                    pricestr = getEndSpaceString80(pricestr, 8);
                    itemcount = getEndSpaceString80(itemcount, 8);
                    localbuffer.append(itemname + pricestr + itemcount + getSmartF2(money) + "" + "\n");
                    if (1 == pstate) {
                        costall += money;
                    }
                    if (-1 != pstate) {
                        countall += count;
                    }
                }
                localbuffer.append("");

                // The 30 spaces put countall under the count column (22 + 8), and costall follows
                // at byte 38.
                itemname = getEndSpaceString80("", 30);
                itemcount = getEndSpaceString80(getSmartF2(countall), 8);
                pricestr = getSmartF2(costall);
                localbuffer.append(itemname + itemcount + pricestr +  "" + "\n");


                if (1 == _type) {
                    if (billItem.getPaymentItem().getWmpackagefee() > 0.0f) {
                        localbuffer.append("" + getSmartF2(billItem.getPaymentItem().getWmpackagefee()) + "" + "\n");
                    }
                    if (billItem.getPaymentItem().getWmpeisongfee() > 0.0f) {
                        localbuffer.append("" + getSmartF2(billItem.getPaymentItem().getWmpeisongfee()) + "" + "\n");
                    }
                }

                if (billItem.getPaymentItem().getServicemoney() > 0.0f) {
                    localbuffer.append("" + getSmartF2(billItem.getPaymentItem().getServicemoney()) + "" + "\n");
                }
                if (billItem.getPaymentItem().getZhekoulv() < 100) {
                    localbuffer.append("" + billItem.getPaymentItem().getZhekoulv() + "");
                }
                if (billItem.getPaymentItem().getKouchumoney() > 0.0f) {
                    localbuffer.append("" + getSmartF2(billItem.getPaymentItem().getKouchumoney()) + "" + "\n");
                }
                if (billItem.getPaymentItem().getClearmoney() > 0.0f) {
                    localbuffer.append("" + getSmartF2(billItem.getPaymentItem().getClearmoney()) + "" + "\n");
                }
                if (billItem.getState() >= 0) {
                    int paytype = billItem.getPaymentItem().getPaytype();
                    String paytypestr = GlobalVar.getPayName(paytype);
                    if (100 == paytype) {
                        paytypestr += "" + GlobalVar.getPayList(billItem.getPaymentItem().getPaylist()) + "";
                    }
                    localbuffer.append("" + paytypestr + "\n");
                }
                if (billItem.getPaymentItem().isUsedhuiyuan()) {
                    localbuffer.append("" + billItem.getPaymentItem().getHuiyuanname() + "" + String.valueOf(billItem.getPaymentItem().getHuiyuanjifen()));
                    if (0 == _type || 1 == _type) {
                        localbuffer.append("" + String.valueOf(billItem.getPaymentItem().getHuiyuanscores()) + "" + String.valueOf(billItem.getPaymentItem().getHuiyuanmoneys()));
                    }
                    localbuffer.append("" );
                }
                printstream.write(localbuffer.toString().getBytes(""));
                printstream.flush();
                localbuffer = null;
                ///实收////////////////////
                if(billItem.getState()>=0) {
                    printstream.write(new byte[]{});
                    printstream.flush();
                    localbuffer = new StringBuffer();

                    // As in the 32-column layout, _type 2 shows only getPaymoney. Other types show
                    // the received amount and any positive difference beyond the 0.009 tolerance.
                    if (2 == _type) {
                        localbuffer.append("" + getSmartF2(billItem.getPaymentItem().getPaymoney()) + "" + "\n");
                    } else {
                        localbuffer.append("" + getSmartF2(billItem.getPaymentItem().getRealpaymoney()) + "" + "\n");
                        float danqian = billItem.getPaymentItem().getRealpaymoney() - billItem.getPaymentItem().getPaymoney();
                        if(danqian >= -0.0090001 && danqian <= 0.0090001){
                            danqian=0.0f;
                        }
                        if(danqian>0.0f){
                            localbuffer.append("" + getSmartF2(danqian) + "" + "\n");
                        }
                    }
                    printstream.write(localbuffer.toString().getBytes(""));
                    printstream.flush();
                    printstream.write(new byte[]{});
                    printstream.flush();
                }
            }
            {
                printstream.write("".getBytes(""));
                printstream.flush();

                localbuffer = new StringBuffer();
                if (wmusernameString.length() > 0) {
                    localbuffer.append("" + wmusernameString + "" + "\n");
                }
                if (wmphoneString.length() > 0) {
                    localbuffer.append("" + wmphoneString + "" + "\n");
                }
                if (wmaddressString.length() > 0) {
                    localbuffer.append("" + wmaddressString + "" + "\n");
                }
                if (wmtimeString.length() > 0) {
                    localbuffer.append("" + wmtimeString + "" + "\n");
                }
                if (localbuffer.length() > 0) {
                    printstream.write(new byte[]{});
                    printstream.flush();
                    printstream.write(localbuffer.toString().getBytes(""));
                    printstream.flush();
                    printstream.write(new byte[]{});
                    printstream.flush();


                    printstream.write("".getBytes(""));
                    printstream.flush();
                }
            }

            if (isoutsidebill && outsidebillidString.length() > 0) {
                printstream.write((String.valueOf("") + outsidebillidString + "" + "\n").toString().getBytes(""));
                printstream.flush();
                printstream.write("".getBytes(""));
                printstream.flush();
            }

            {
                localbuffer = new StringBuffer();
                if (_operatornameString.length() > 0) {
                    localbuffer.append("" + _operatornameString + "" + "\n");
                }
                if (innphoneString.length() > 0) {
                    localbuffer.append("" + innphoneString + "" + "\n");
                }
                if (innaddressString.length() > 0) {
                    localbuffer.append("" + innaddressString + "" + "\n");
                }
                localbuffer.append("" + "" + "\n\n");
                printstream.write(localbuffer.toString().getBytes(""));
                printstream.flush();
            }

            printstream.write(new byte[]{});
            printstream.flush();

            // Cash-box bytes go out on copy 0 only, as in the 32-column layout.
            if (willopencashbox && 0 == idx) {
                printstream.write(new byte[]{0x1B, 0x70, 0x00, 0x1E, (byte) 0xFF, 0x00});
                printstream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return ret;
    }

    /**
     * Takes the current time from a Locale.CHINA calendar. A new SimpleDateFormat is built on each
     * call, since instances of that class must not be shared across threads.
     */
    String getCurrentTime() {
        Calendar c = Calendar.getInstance(Locale.CHINA);
        Date time = c.getTime();
        SimpleDateFormat format = new SimpleDateFormat("", Locale.CHINA);
        return format.format(time);
    }


    /**
     * Used in the report footer. It builds its own formatter on each call, like getCurrentTime.
     */
    String getCurrentDtFull() {
        Calendar c = Calendar.getInstance(Locale.CHINA);
        Date time = c.getTime();
        SimpleDateFormat format = new SimpleDateFormat("", Locale.CHINA);
        return format.format(time);
    }

    // 打印报表文本，末尾附店名与打印时间
    private boolean printSimpleString_XY(OutputStream printstream) {
        // Writes the report text as given, then a footer with the store name (empty when unset)
        // and getCurrentDtFull, followed by three line feeds. Returns true only if every write
        // succeeds.
        boolean ret = false;
        try {

            printstream.write(new byte[]{});
            printstream.flush();
            printstream.write(printreportString.getBytes(""));
            printstream.flush();
            {
                StringBuffer localbuffer = new StringBuffer();
                {
                    localbuffer = new StringBuffer();
                    localbuffer.append("");
                    localbuffer.append((innnameString.length() > 0 ? innnameString : "") + "\n");
                    localbuffer.append("" + getCurrentDtFull() + "" + "\n");
                    localbuffer.append("" + "" + "\n\n\n");
                    printstream.write(localbuffer.toString().getBytes(""));
                    printstream.flush();
                }
            }
            printstream.write(new byte[]{});
            printstream.flush();

            ret = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns true whether or not the write succeeds, because the IOException is only logged. As a
     * result, startPrintContents_XY does not drop the Bluetooth link for this job.
     */
    private boolean juestOpenCashBox(OutputStream printstream) {
        try {
            printstream.write(new byte[]{});
            printstream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Sends the bitmap through PrintUtil on the same stream, between two printLine(4) calls.
     * Returns true even when PrintUtil throws; the exception is only logged.
     */
    private boolean printQrcodeBitmap(OutputStream printstream) {
        try {
            PrintUtil pu = new PrintUtil(printstream, "");
            pu.printLine(4);
            pu.printBitmap(qrcodeBitmap);
            pu.printLine(4);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Formats every quantity, price and total on the bill through DecimalFormat. It then applies
     * two replaceAll passes, but only when indexOf finds its search text after the first
     * character.
     */
    private String getSmartF2(float value) {
        DecimalFormat format = new DecimalFormat("");
        String formatted = format.format(value);
        String result = formatted;
        if (formatted.indexOf("") > 0) {
            result = result.replaceAll("", "").replaceAll("", "");
        }
        return result;
    }

    /**
     * Returns the second part of the split open-time string, or the empty literal when there are
     * fewer than two parts. Any later parts are ignored.
     */
    private String getPeopleFromSeatOpenTime(String opentime){
        String[] seatinfo = opentime.split("");
        if(seatinfo.length>1) {
            return seatinfo[1];
        }
        return "";
    }

}
