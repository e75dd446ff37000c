/*
 * Runs a checkout screen for one selected seat: it loads the seat's items or bill, computes the
 * amount due, then settles it by cash or an enabled terminal type, a member balance, a scan-pay
 * flow or a composite payment screen. onCreate wires every button and then, by seat id, either
 * totals GlobalVar.chooseItems at once, fetches extra fees first, or downloads the bill; each load
 * that succeeds ends in refreshMoneys, the one method that writes _paymoney and the money labels
 * from the adjustment fields. Each payment path fills a PayStructs from those fields and hands it
 * back to the caller with RESULTCODE_PAYMENT, going through a member server post first when a
 * member is selected. The AsyncTask inner classes do the network posts off the UI thread and apply
 * their results in onPostExecute.
 */
package com.drariza.cnswy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Selection;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.hy.HuiyuanSelectActivity;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.ChooseItem;
import com.drariza.structs.HuiyuanItem;
import com.drariza.structs.HytypeItem;
import com.drariza.structs.PayStructs;
import com.drariza.utils.InputDataDialog;
import com.drariza.utils.ProgressDialogUtil;
import com.drariza.wxpay.ScanPayActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The fields below are the inputs to refreshMoneys; handlers change one of them and call
 * refreshMoneys again rather than editing the total directly.
 */
public class PaymentActivity extends SwyActivity
{
    private TextView tv_willpaymoney = null;
    private TextView tv_servicemoney = null;
    private TextView tv_lingtoumoney = null;
    private TextView tv_kouchumoney = null;
    private TextView tv_zhekoulv = null;
    /**
     * Holds the amount actually handed over; refreshMoneys presets it to _paymoney and gotoPayment
     * reads it back to work out change.
     */
    private EditText et_realpaymoney = null;

    private Button bt_setservicemoney = null;
    private Button bt_clearlingtoumoney = null;
    private Button bt_kouchumoney = null;
    private Button bt_zhekoulv = null;
    private Button bt_payment = null;
    private Button bt_payment_huiyuan = null;
    private Button bt_payment_wx = null;
    private Button bt_payment_zfb = null;

    /**
     * Container for the three extra-fee checkboxes; it stays hidden until PreWaimaiFee succeeds,
     * and refreshMoneys and getWmPackageAndBaseFee only read the boxes for seat id -1002.
     */
    private LinearLayout ll_waimaifee = null;
    private CheckBox cb_wmpackagefeeBox = null;
    private CheckBox cb_wmbasefeeBox = null;
    private CheckBox cb_wmpeisongfeeBox = null;

    /**
     * _foodmoney and _paymoney are written by refreshMoneys; _servicemoney and _kouchumoney are
     * set by the user through dialogs; _lingtoumoney holds the fraction removed when _is_clearzero
     * is on, and is 0 otherwise.
     */
    private float _foodmoney = 0.0f;
    private float _servicemoney = 0.0f;
    private float _lingtoumoney = 0.0f;
    private float _kouchumoney = 0.0f;
    private float _paymoney = 0.0f;

    /**
     * _zhekoulv is the manually entered percentage, 1 to 100, default 100 meaning no scaling; it
     * is kept while a member is selected so it can be shown again when the member is cleared.
     * _is_clearzero is only ever set to true and its button is then disabled, so rounding down
     * stays on for the life of the screen.
     */
    private int _zhekoulv = 100;
    private boolean _is_clearzero = false;

    /**
     * _downfoodbillString stays null for seat ids -1001 and -1002; otherwise it holds the bill
     * text from PrePaymentTask, which refreshMoneys decodes on every call and which is forwarded
     * to the caller as paydownfoodlist. _choosepaytype is the id picked in the pay-type dialog: 0
     * for the first entry, otherwise a pospayItems index plus 1.
     */
    private String _downfoodbillString = null;
    private int _choosepaytype = 0;

    // 会员
    private TextView tv_huiyuanTextView = null;
    private Button choosehybtn = null;
    private TextView tv_huiyuanrabtepromit = null;
    /**
     * Member and member type are assigned together from the selection result and cleared together;
     * payment paths check both for null before charging a member.
     */
    private HuiyuanItem _huiyuanItem = null;
    private HytypeItem _hytypeItem = null;
    /**
     * _huiyuan_rebate comes from the member type and replaces _zhekoulv while a member is
     * selected; _pay_rebate is whichever of the two refreshMoneys last used, and it is the value
     * stored in PayStructs.zhekoulv.
     */
    private int _huiyuan_rebate = 100;
    /**
     * Extra fees from PreWaimaiFee; _packagemoney is already multiplied by the packable item
     * count. All three stay 0 unless that task parses them.
     */
    float _packagemoney = 0.0F;
    float _basefeemoney = 0.0F;
    float _peisongmoney = 0.0F;
    private int _pay_rebate = 100;

    /**
     * Filled by PrePaymentTask in its background step; for the two special seat ids it stays
     * empty, and the empty string is what goes into PayStructs.seatopentime.
     */
    private String seatopentime = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (GlobalVar.is_landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.payment_lan);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.payment);
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);

        this.setTitle("结账" + " - " + GlobalVar.select_seatitem.getName());

        this._foodmoney = 0.0f;
        // The service charge starts from the seat's own value and can later be overridden through
        // bt_setservicemoney.
        this._servicemoney = GlobalVar.select_seatitem.getServicemoney();

        this.tv_willpaymoney = (TextView) this.findViewById(R.id.tv_willpaymoney);
        this.tv_servicemoney = (TextView) this.findViewById(R.id.tv_servicemoney);
        this.tv_lingtoumoney = (TextView) this.findViewById(R.id.tv_lingtoumoney);
        this.tv_kouchumoney = (TextView) this.findViewById(R.id.tv_kouchumoney);
        this.tv_zhekoulv = (TextView) this.findViewById(R.id.tv_zhekoulv);
        this.et_realpaymoney = (EditText) this.findViewById(R.id.et_realpaymoney);

        this.bt_setservicemoney = (Button) this.findViewById(R.id.bt_setfuwumoney);
        this.bt_clearlingtoumoney = (Button) this.findViewById(R.id.bt_clearlingtou);
        this.bt_kouchumoney = (Button) this.findViewById(R.id.bt_kouchumoney);
        this.bt_zhekoulv = (Button) this.findViewById(R.id.bt_setzhekoulv);
        this.bt_payment = (Button) this.findViewById(R.id.bt_payment);
        this.bt_payment_wx = (Button) this.findViewById(R.id.bt_payment_wx);
        this.bt_payment_zfb = (Button) this.findViewById(R.id.bt_payment_zhifubao);

        this.ll_waimaifee = (LinearLayout) this.findViewById(R.id.ll_waimaifee);
        this.cb_wmpackagefeeBox = (CheckBox) this.findViewById(R.id.cb_wmpackagefee);
        this.cb_wmbasefeeBox = (CheckBox) this.findViewById(R.id.cb_wmbasefee);
        this.cb_wmpeisongfeeBox = (CheckBox) this.findViewById(R.id.cb_wmpeisongfee);

        this.ll_waimaifee.setVisibility(View.GONE);

        this.et_realpaymoney.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Resetting the text to itself and then selecting all means the next on-screen key
                // sees hasSelection() and replaces the amount instead of appending to it.
                PaymentActivity.this.et_realpaymoney.setText(PaymentActivity.this.et_realpaymoney.getText().toString());
                Selection.selectAll(PaymentActivity.this.et_realpaymoney.getText());

            }
        });

        this.tv_zhekoulv.setText(String.valueOf(this._zhekoulv) + " %");

        this.bt_setservicemoney.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InputDataDialog inpDataDialog = new InputDataDialog();
                inpDataDialog.setInputOkListener(new InputDataDialog.OnInputOkListener()
                {
                    @Override
                    public void onInputData(String data)
                    {
                        // Empty input is ignored; a parse failure leaves the sentinel -1, so it is
                        // dropped like any negative entry, with no message. An entry of 0 is
                        // accepted and removes the service charge.
                        if (data.length() > 0) {
                            float fuwumoney = -1.0f;
                            try {
                                fuwumoney = Float.parseFloat(data);
                            } catch (NumberFormatException e) { }
                            if (fuwumoney >= 0.0f) {
                                PaymentActivity.this._servicemoney = fuwumoney;
                                PaymentActivity.this.refreshMoneys();
                            }
                        }
                    }
                });

                // Prefills the dialog with the current service charge formatted by
                // GlobalVar.getSmartF.
                inpDataDialog.Begin(PaymentActivity.this, "请输入服务费的金额(元)", 1, GlobalVar.getSmartF(PaymentActivity.this._servicemoney), "");

            }
        });

        this.bt_clearlingtoumoney.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Turns rounding down on; refreshMoneys then moves the fractional part of the
                // total into _lingtoumoney.
                PaymentActivity.this._is_clearzero = true;
                PaymentActivity.this.bt_clearlingtoumoney.setEnabled(false);
                PaymentActivity.this.refreshMoneys();
            }
        });

        this.bt_kouchumoney.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InputDataDialog inpDataDialog = new InputDataDialog();
                inpDataDialog.setInputOkListener(new InputDataDialog.OnInputOkListener()
                {
                    @Override
                    public void onInputData(String data)
                    {
                        // Same validation as the service charge: unparsable or negative input is
                        // silently ignored. refreshMoneys subtracts this value after the service
                        // charge and the checked fees have been added.
                        if (data.length() > 0) {
                            float fuwumoney = -1.0f;
                            try {
                                fuwumoney = Float.parseFloat(data);
                            } catch (NumberFormatException e) { }
                            if (fuwumoney >= 0.0f) {
                                PaymentActivity.this._kouchumoney = fuwumoney;
                                PaymentActivity.this.refreshMoneys();
                            }
                        }
                    }
                });

                inpDataDialog.Begin(PaymentActivity.this, "请输入优惠的金额(元)", 1, GlobalVar.getSmartF(PaymentActivity.this._kouchumoney), "");

            }
        });

        this.bt_zhekoulv.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InputDataDialog inpDataDialog = new InputDataDialog();
                inpDataDialog.setInputOkListener(new InputDataDialog.OnInputOkListener()
                {
                    @Override
                    public void onInputData(String data)
                    {
                        // A parse failure leaves 0, which is outside 1 to 100 and shows the range
                        // toast, as does any out-of-range number. Example: 75 makes items eligible
                        // for scaling cost 0.75 of their price.
                        if (data.length() > 0) {
                            int rebate = 0;
                            try {
                                rebate = Integer.parseInt(data);
                            } catch (NumberFormatException e) { }
                            if (rebate >= 1 && rebate <= 100) {
                                PaymentActivity.this._zhekoulv = rebate;
                                PaymentActivity.this.tv_zhekoulv.setText(String.valueOf(PaymentActivity.this._zhekoulv) + " %");
                                PaymentActivity.this.refreshMoneys();
                            }
                            else {
                                Toast.makeText(PaymentActivity.this, "折扣率只能1到100", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

                inpDataDialog.Begin(PaymentActivity.this, "请输入折扣率", 0, String.valueOf(PaymentActivity.this._zhekoulv), "请输入1-100的整数，如75指七五折;");

            }
        });

        this.bt_payment.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reset to match the dialog's preselected index 0, because the single-choice
                // listener only fires when the user taps an entry.
                PaymentActivity.this._choosepaytype = 0;

                final List<String> paynames = new ArrayList<String>();
                final List<Integer> payids = new ArrayList<Integer>();

                // payids runs parallel to paynames: index 0 is the fixed first entry with id 0,
                // then each pospayItems slot with state 1 adds id i + 1. Example: slots 0 and 2
                // enabled and slot 1 null give payids [0, 1, 3].
                payids.add(0);
                paynames.add("现金支付");

                for (int i = 0; i < GlobalVar.pospayItems.length; i++) {
                    if (GlobalVar.pospayItems[i] != null && GlobalVar.pospayItems[i].getState() == 1) {
                        payids.add((i + 1));
                        paynames.add(GlobalVar.pospayItems[i].getAlias());
                    }
                }

                String[] paynamesArray = paynames.toArray(new String[paynames.size()]);

                AlertDialog dialog = new AlertDialog.Builder(PaymentActivity.this).setIcon(R.drawable.ic_drawer_am).setTitle(R.string.choosepaytype)
                        .setSingleChoiceItems(paynamesArray, 0,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which是你点击的选项的索引值
                                        PaymentActivity.this._choosepaytype = payids.get(which);

                                    }
                                })
                        .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming reads the typed amount, and gotoPayment may still
                                // refuse it if it does not cover the total; the dialog closes
                                // either way.
                                PaymentActivity.this.gotoPayment();

                            }
                        }).create();
                // 点击对话框外可以消失
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();

            }
        });

        this.bt_payment_wx.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A zero or negative total is refused here; otherwise the merchant settings are
                // fetched before ScanPayActivity can be launched.
                if (PaymentActivity.this._paymoney > 0.0f) {
                    new GetWxpayFromServerTask().execute();
                }
                else {
                    Toast.makeText(PaymentActivity.this, "支付金额无效!", Toast.LENGTH_SHORT).show();
                }

            }
        });

        this.bt_payment_zfb.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The composite screen receives the total plus the current member and type, which
                // may be null; its RESULTCODE_COMBPAY_OKAY result is completed in
                // onActivityResult.
                Intent intent = new Intent(PaymentActivity.this, PaymentComposite.class);
                intent.putExtra("paymoney", PaymentActivity.this._paymoney);
                intent.putExtra("huiyuan", PaymentActivity.this._huiyuanItem);
                intent.putExtra("hytype", PaymentActivity.this._hytypeItem);
                PaymentActivity.this.startActivityForResult(intent, FanShuActivity.REQUESTCODE_PAYMENT);
            }
        });

        if (GlobalVar.is_landscape) {
            // In landscape the field is disabled, so the amount is entered only through the
            // on-screen keypad; digit and preset keys share one listener that tells them apart by
            // view id.
            this.et_realpaymoney.setEnabled(false);

            Button bt_key1 = (Button) this.findViewById(R.id.bt_key1);
            bt_key1.setOnClickListener(new OnMeKeyboardClickListener());
            Button bt_key2 = (Button) this.findViewById(R.id.bt_key2);
            bt_key2.setOnClickListener(new OnMeKeyboardClickListener());
            Button bt_key3 = (Button) this.findViewById(R.id.bt_key3);
            bt_key3.setOnClickListener(new OnMeKeyboardClickListener());
            Button bt_key4 = (Button) this.findViewById(R.id.bt_key4);
            bt_key4.setOnClickListener(new OnMeKeyboardClickListener());
            Button bt_key5 = (Button) this.findViewById(R.id.bt_key5);
            bt_key5.setOnClickListener(new OnMeKeyboardClickListener());
            Button bt_key6 = (Button) this.findViewById(R.id.bt_key6);
            bt_key6.setOnClickListener(new OnMeKeyboardClickListener());
            Button bt_key7 = (Button) this.findViewById(R.id.bt_key7);
            bt_key7.setOnClickListener(new OnMeKeyboardClickListener());
            Button bt_key8 = (Button) this.findViewById(R.id.bt_key8);
            bt_key8.setOnClickListener(new OnMeKeyboardClickListener());
            Button bt_key9 = (Button) this.findViewById(R.id.bt_key9);
            bt_key9.setOnClickListener(new OnMeKeyboardClickListener());
            Button bt_key0 = (Button) this.findViewById(R.id.bt_key0);
            bt_key0.setOnClickListener(new OnMeKeyboardClickListener());
            Button bt_keypoint = (Button) this.findViewById(R.id.bt_keypoint);
            bt_keypoint.setOnClickListener(new OnMeKeyPointClickListener());
            Button bt_back = (Button) this.findViewById(R.id.bt_keybackspace);
            bt_back.setOnClickListener(new OnMeKeyBackspaceClickListener());
            Button bt_key100 = (Button) this.findViewById(R.id.bt_key100);
            bt_key100.setOnClickListener(new OnMeKeyboardClickListener());
            Button bt_key200 = (Button) this.findViewById(R.id.bt_key200);
            bt_key200.setOnClickListener(new OnMeKeyboardClickListener());
            Button bt_key300 = (Button) this.findViewById(R.id.bt_key300);
            bt_key300.setOnClickListener(new OnMeKeyboardClickListener());
            Button bt_key400 = (Button) this.findViewById(R.id.bt_key400);
            bt_key400.setOnClickListener(new OnMeKeyboardClickListener());
        }

        this.tv_huiyuanTextView = (TextView) this.findViewById(R.id.tv_huiyuanidhao);
        this.choosehybtn = (Button) this.findViewById(R.id.bt_choosehuiyuan);
        this.choosehybtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button toggles: with no member it opens the selector, whose result arrives
                // as RESULTCODE_SELECTONE_HUIYUAN; with a member it clears member state, restores
                // the manual percentage display and shows again the pay buttons that
                // huiyuan_pay_must may have hidden.
                if (PaymentActivity.this._huiyuanItem == null) {
                    Intent intent = new Intent(PaymentActivity.this, HuiyuanSelectActivity.class);
                    PaymentActivity.this.startActivityForResult(intent, FanShuActivity.REQUESTCODE_PAYMENT);
                }
                else {
                    PaymentActivity.this._huiyuanItem = null;
                    PaymentActivity.this._hytypeItem = null;

                    PaymentActivity.this.choosehybtn.setText("选择会员");
                    PaymentActivity.this.tv_huiyuanTextView.setText("");
                    // tv_huiyuanrabtepromit is assigned only after this listener is set, which
                    // works because the click cannot happen before onCreate has returned.
                    PaymentActivity.this.tv_huiyuanrabtepromit.setText("");
                    PaymentActivity.this._huiyuan_rebate = 100;
                    PaymentActivity.this.tv_zhekoulv.setText(String.valueOf(PaymentActivity.this._zhekoulv) + " %");
                    PaymentActivity.this.bt_zhekoulv.setEnabled(true);
                    PaymentActivity.this.refreshMoneys();
                    PaymentActivity.this.bt_payment.setVisibility(View.VISIBLE);
                    PaymentActivity.this.bt_payment_wx.setVisibility(View.VISIBLE);
                    PaymentActivity.this.bt_payment_zfb.setVisibility(View.VISIBLE);
                }
            }
        });
        this.tv_huiyuanrabtepromit = (TextView) this.findViewById(R.id.tv_huiyuanrabtepromit);


        this.bt_payment_huiyuan = (Button) this.findViewById(R.id.bt_payment_huiyuan);
        this.bt_payment_huiyuan.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Member balance payment needs both member and type. The balance check tolerates a
                // shortfall under one hundredth: balance 50 against a total of 50.005 gives -0.005
                // and passes.
                if (PaymentActivity.this._huiyuanItem != null && PaymentActivity.this._hytypeItem != null) {

                    float paymoney = PaymentActivity.this._paymoney;

                    if (PaymentActivity.this._huiyuanItem.getMoneys() - paymoney >= -0.0090001) {

                        // Nothing is tendered separately, so the real payment equals the total
                        // with zero change and paytype 20; the member post is then sent with
                        // ispayhuiyuan=true before the result goes back.
                        PayStructs payment = new PayStructs();
                        payment.paymoney = PaymentActivity.this._paymoney;
                        payment.servicemoney = PaymentActivity.this._servicemoney;
                        payment.clearmoney = PaymentActivity.this._lingtoumoney;
                        payment.kouchumoney = PaymentActivity.this._kouchumoney;
                        payment.realpaymoney = PaymentActivity.this._paymoney;
                        payment.zhaolingmoney = 0.0f;
                        payment.zhekoulv = PaymentActivity.this._pay_rebate;
                        payment.paytype = 20;
                        payment.seatopentime = PaymentActivity.this.seatopentime;
                        getWmPackageAndBaseFee(payment);

                        PaymentActivity.this.buildJiFenForHuiyuan(paymoney, true, payment);
                    }
                    else {
                        Toast.makeText(PaymentActivity.this, "会员金额不足!", Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(PaymentActivity.this, "请选择会员!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Toggling any fee box recomputes the total; the setChecked calls in PreWaimaiFee also
        // land here when they change a box's state.
        this.cb_wmpackagefeeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                PaymentActivity.this.refreshMoneys();
            }
        });
        this.cb_wmbasefeeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                PaymentActivity.this.refreshMoneys();
            }
        });
        this.cb_wmpeisongfeeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                PaymentActivity.this.refreshMoneys();
            }
        });


        // Seat id -1001 totals GlobalVar.chooseItems immediately; -1002 first fetches the extra
        // fees and recomputes when they arrive; any other seat downloads its bill by code id, and
        // the screen closes if none comes back.
        if (-1001 == GlobalVar.select_seatitem.getId()) {
            this.refreshMoneys();
        }
        else if (-1002 == GlobalVar.select_seatitem.getId()) {
            new PreWaimaiFee().execute();
        }
        else {
            new PrePaymentTask().execute(GlobalVar.select_seatitem.getCodeid());
        }
    }

    /**
     * Checks the tendered amount against _paymoney, then either returns the payment to the caller
     * directly or, with a member selected, routes it through the member post with
     * ispayhuiyuan=false.
     */
    private void gotoPayment()
    {
        String realpaymoneyStr = this.et_realpaymoney.getText().toString();
        // Blank input returns silently; text that fails to parse keeps the sentinel -100, which
        // then goes through the same shortfall check as a real amount.
        if (realpaymoneyStr.trim().length() <= 0)
            return;

        float realpaymoney = -100.0f;

        try {
            realpaymoney = Float.parseFloat(realpaymoneyStr);
        } catch (Exception e) { }

        // Differences within 0.009 either way are treated as float noise: a shortfall that small
        // is accepted and change that small becomes 0. Example: total 37, tendered 50 gives change
        // 13; tendered 36.995 gives -0.005, which is clamped to 0.
        float zhaolingmoney = realpaymoney - this._paymoney;
        if (zhaolingmoney >= -0.0090001) {
            if (zhaolingmoney <= 0.0090001)
                zhaolingmoney = 0.0f;
        }
        else {
            Toast.makeText(PaymentActivity.this, "实付金额不够!", Toast.LENGTH_LONG).show();
            return;
        }

        PayStructs payment = new PayStructs();
        payment.paymoney = this._paymoney;
        payment.servicemoney = this._servicemoney;
        payment.clearmoney = this._lingtoumoney;
        payment.kouchumoney = this._kouchumoney;
        payment.realpaymoney = realpaymoney;
        payment.zhaolingmoney = zhaolingmoney;
        payment.zhekoulv = this._pay_rebate;
        payment.paytype = this._choosepaytype;
        payment.seatopentime = this.seatopentime;
        getWmPackageAndBaseFee(payment);

        // Without a member the result goes straight back; paydownfoodlist is only added for
        // ordinary seats, since the two special ids have no downloaded bill.
        if (this._huiyuanItem == null || this._hytypeItem == null) {
            Intent intent = new Intent();
            intent.putExtra("payment", payment);
            if ((-1001 != GlobalVar.select_seatitem.getId()) && (-1002 != GlobalVar.select_seatitem.getId())) {
                intent.putExtra("paydownfoodlist", this._downfoodbillString);
            }
            this.setResult(FanShuActivity.RESULTCODE_PAYMENT, intent);
            this.finish();
        }
        else {
            this.buildJiFenForHuiyuan(this._paymoney, false, payment);
        }
    }

    /**
     * Points are the whole number of times the member type's score fits into the charged amount:
     * 95.5 with score 10 gives 9, and a score of 0 or below gives 0 points. The PayStructs gets
     * its member fields here and is finished by PayHuiyuanTask.
     */
    private void buildJiFenForHuiyuan(float localpaymoney, boolean ispayhuiyuan, PayStructs paymentlocal)
    {
        int jifen = 0;
        int rebatescore = this._hytypeItem.getScore();
        if (rebatescore > 0)
            jifen = (int) (localpaymoney / rebatescore);

        paymentlocal.usedhuiyuan = true;
        paymentlocal.huiyuanrebate = this._huiyuan_rebate;
        paymentlocal.huiyuanjifen = jifen;
        paymentlocal.huiyuanname = this._huiyuanItem.getName();
        paymentlocal.huiyuannumber = this._huiyuanItem.getHyNumber();

        // localpaymoney is written in Float's default string form, for example 37.5, and
        // ispayhuiyuan as true or false.
        String post_content = "code=pay-huiyuan-balance&phone=" + GlobalVar.current_phone + "&huiyuanid=" + this._huiyuanItem.getId() + "&money=" + localpaymoney + "&jifen=" + jifen + "&ispayhuiyuan=" + ispayhuiyuan;
        new PayHuiyuanTask(paymentlocal).execute(post_content);
    }

    /**
     * Accepts at most 7 digits before the point and at most 2 after. Examples: 1234567 and 12.34
     * pass, 12345678 fails, and 1234.567 fails with 3 decimals. A trailing point, as in 12.,
     * counts as 0 decimals and passes, which the point key relies on.
     */
    private boolean isValidMoneyNumber(String szMoney)
    {
        if (szMoney.indexOf(".") < 0) {
            if (szMoney.length() <= 7)
                return true;
        }
        else {
            String lefts = szMoney.substring(0, szMoney.indexOf("."));
            Log.d("leftstring", lefts);
            if (lefts.length() <= 7 && (szMoney.length() - lefts.length() - 1) <= 2)
                return true;
        }

        return false;
    }

    /**
     * Every input change calls this method. The steps run in a fixed order: scaled food sum, plus
     * service charge, plus checked package and peisong fees, minus _kouchumoney, then rounding
     * down, then the base-fee floor, then the labels. Changing the order changes totals; for
     * example, rounding after the floor could cut the floor value.
     */
    private void refreshMoneys()
    {
        this._foodmoney = 0.0f;

        // A selected member's percentage overrides the manual one; with no member the manual value
        // is used.
        if (this._huiyuanItem != null)
            this._pay_rebate = this._huiyuan_rebate;
        else
            this._pay_rebate = this._zhekoulv;

        float rebate = this._pay_rebate / 100.0f;

        // The two special seats price the in-memory GlobalVar.chooseItems; other seats decode the
        // downloaded bill again on every call.
        if ((-1001 == GlobalVar.select_seatitem.getId()) || (-1002 == GlobalVar.select_seatitem.getId())) {
            ChooseItem chooseItem;
            float perfoodmoneys;
            for (int i=0; i<GlobalVar.chooseItems.size(); i++) {
                chooseItem = GlobalVar.chooseItems.get(i);
                perfoodmoneys = chooseItem.getCounts() * chooseItem.getPrice();

                // Only items whose food rebate field equals exactly 100 are scaled; others keep
                // full price. Example: count 2 at price 18 with an 80 percent rebate adds 28.8.
                if (100 == chooseItem.getFoodItem().getRebate())
                    perfoodmoneys *= rebate;

                this._foodmoney += perfoodmoneys;
            }
        }
        else {
            if (this._downfoodbillString != null) {
                List<ChooseItem> downitems = GlobalVar.DecodeBillFromXml(this._downfoodbillString);
                float perfoodmoneys;
                ChooseItem chooseItem;
                for (int i = 0; i < downitems.size(); i++) {
                    chooseItem = downitems.get(i);
                    // Only bill lines in state 1 are charged; lines in any other state are
                    // skipped.
                    if (1 == chooseItem.getState()) {
                        perfoodmoneys = chooseItem.getCounts() * chooseItem.getPrice();

                        if (100 == chooseItem.getFoodItem().getRebate())
                            perfoodmoneys *= rebate;

                        this._foodmoney += perfoodmoneys;
                    }
                }
            }
        }

        this._paymoney = this._foodmoney + this._servicemoney;

        if ((-1002 == GlobalVar.select_seatitem.getId()) && this.cb_wmpackagefeeBox.isChecked())
            this._paymoney = this._paymoney + this._packagemoney;
        if ((-1002 == GlobalVar.select_seatitem.getId()) && this.cb_wmpeisongfeeBox.isChecked())
            this._paymoney = this._paymoney + this._peisongmoney;

        this._paymoney = this._paymoney - this._kouchumoney;

        // Splits the decimal string at its point: 37.5 puts 0.5 into _lingtoumoney and 37 into
        // _paymoney. Without rounding down the fraction field is reset to 0.
        if (this._is_clearzero) {
            String paymoneystring = String.valueOf(this._paymoney);
            this._lingtoumoney = Float.parseFloat(paymoneystring.substring(paymoneystring.lastIndexOf(".")));
            this._paymoney = Float.parseFloat(paymoneystring.substring(0, paymoneystring.lastIndexOf(".")));
        }
        else
            this._lingtoumoney = 0.0f;

        // The base fee is a minimum, not an addition: a total of 12 with base fee 20 becomes 20,
        // while 25 stays 25.
        if ((-1002 == GlobalVar.select_seatitem.getId()) && this.cb_wmbasefeeBox.isChecked()) {
            if (this._paymoney < this._basefeemoney)
                this._paymoney = this._basefeemoney;
        }

        this.tv_willpaymoney.setText(GlobalVar.getSmartF(this._paymoney));
        this.tv_servicemoney.setText(GlobalVar.getSmartF(this._servicemoney));
        this.tv_lingtoumoney.setText(GlobalVar.getSmartF(this._lingtoumoney));
        this.tv_kouchumoney.setText(GlobalVar.getSmartF(this._kouchumoney));
        // The tendered field is preset to the exact total and fully selected, so confirming
        // without typing gives zero change and the first key press replaces it.
        this.et_realpaymoney.setText(GlobalVar.getSmartF(this._paymoney));

        Selection.selectAll(this.et_realpaymoney.getText());
    }

    /**
     * Copies each checked extra fee into the PayStructs, for seat -1002 only; unchecked fees and
     * other seats leave the PayStructs defaults as they are. Each payment path calls this after
     * the shared amounts are set.
     */
    private void getWmPackageAndBaseFee(PayStructs payment)
    {
        if (-1002 == GlobalVar.select_seatitem.getId()) {
            if (this.cb_wmpackagefeeBox.isChecked()) {
                payment.wmpackagefee = this._packagemoney;
            }

            if (this.cb_wmbasefeeBox.isChecked()) {
                payment.wmbasefee = this._basefeemoney;
            }

            if (this.cb_wmpeisongfeeBox.isChecked()) {
                payment.wmpeisongfee = this._peisongmoney;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (FanShuActivity.REQUESTCODE_PAYMENT == requestCode && ScanPayActivity.RESULTCODE_SCANPAY_OKAY == resultCode) {
            Toast.makeText(PaymentActivity.this, "支付成功!", Toast.LENGTH_LONG).show();

            // 11 is used when the scan-pay result carries no paytypeid. The amount is the full
            // total with no change, and a selected member still goes through the member post with
            // ispayhuiyuan=false.
            int paytypeid = data.getIntExtra("paytypeid", 11);

            PayStructs payment = new PayStructs();
            payment.paymoney = this._paymoney;
            payment.servicemoney = this._servicemoney;
            payment.clearmoney = this._lingtoumoney;
            payment.kouchumoney = this._kouchumoney;
            payment.realpaymoney = this._paymoney;
            payment.zhaolingmoney = 0.0f;
            payment.zhekoulv = this._pay_rebate;
            payment.paytype = paytypeid;
            payment.seatopentime = seatopentime;
            getWmPackageAndBaseFee(payment);

            if (this._huiyuanItem == null || this._hytypeItem == null) {
                Intent intent = new Intent();
                intent.putExtra("payment", payment);
                if ((-1001 != GlobalVar.select_seatitem.getId()) && (-1002 != GlobalVar.select_seatitem.getId())) {
                    intent.putExtra("paydownfoodlist", this._downfoodbillString);
                }
                this.setResult(FanShuActivity.RESULTCODE_PAYMENT, intent);
                this.finish();
            }
            else {
                this.buildJiFenForHuiyuan(this._paymoney, false, payment);
            }
        }
        else if (FanShuActivity.REQUESTCODE_PAYMENT == requestCode && ScanPayActivity.RESULTCODE_SCANPAY_CANCEL == resultCode) {
            String errorstring = data.getStringExtra("errorstring");
            Toast.makeText(PaymentActivity.this, "支付失败? " + errorstring, Toast.LENGTH_LONG).show();
        }
        else if (FanShuActivity.REQUESTCODE_PAYMENT == requestCode && FanShuActivity.RESULTCODE_SELECTONE_HUIYUAN == resultCode) {
            // The display string joins the name, then card number and phone only when they are
            // non-empty, then points and balance on a second line.
            this._huiyuanItem = (HuiyuanItem)data.getSerializableExtra("huiyuan");
            this._hytypeItem = (HytypeItem)data.getSerializableExtra("hytype");
            String szhuiyuanString = this._huiyuanItem.getName();
            String szCardnumberString = this._huiyuanItem.getCardnumber();
            if (!szCardnumberString.isEmpty())
                szhuiyuanString = szhuiyuanString + "，" + szCardnumberString;
            String szPhoneString = this._huiyuanItem.getPhone();
            if (!szPhoneString.isEmpty())
                szhuiyuanString = szhuiyuanString + "，" + szPhoneString;
            szhuiyuanString += "\n积分：" + this._huiyuanItem.getScores();
            szhuiyuanString += "；余额：" + GlobalVar.getSmartF(this._huiyuanItem.getMoneys());
            this.tv_huiyuanTextView.setText(szhuiyuanString);
            this.choosehybtn.setText("取消会员");
            this.tv_huiyuanrabtepromit.setText("[" + this._hytypeItem.getName() + "] 会员可享受：" + this._hytypeItem.getRebate() + "%账单折扣");

            // The member percentage replaces the manual one and the manual button is disabled;
            // refreshMoneys now uses the member value because _huiyuanItem is set.
            this._huiyuan_rebate = this._hytypeItem.getRebate();
            this.tv_zhekoulv.setText(String.valueOf(this._huiyuan_rebate) + " %");
            this.bt_zhekoulv.setEnabled(false);
            this.refreshMoneys();

            // When member payment is mandatory the cash, scan-pay and composite buttons are
            // hidden, leaving member balance payment; cancelling the member shows them again.
            if (GlobalVar.huiyuan_pay_must) {
                this.bt_payment.setVisibility(View.GONE);
                this.bt_payment_wx.setVisibility(View.GONE);
                this.bt_payment_zfb.setVisibility(View.GONE);
            }
        }
        else if (FanShuActivity.REQUESTCODE_PAYMENT == requestCode && FanShuActivity.RESULTCODE_COMBPAY_OKAY == resultCode) {
            // The composite screen's PayStructs keeps its own extra fields, but all shared amounts
            // are overwritten from this screen's state and paytype is forced to 100 before
            // returning.
            PayStructs paymentlocal = (PayStructs)data.getSerializableExtra("payment");
            paymentlocal.paymoney = this._paymoney;
            paymentlocal.servicemoney = this._servicemoney;
            paymentlocal.clearmoney = this._lingtoumoney;
            paymentlocal.kouchumoney = this._kouchumoney;
            paymentlocal.realpaymoney = this._paymoney;
            paymentlocal.zhaolingmoney = 0.0f;
            paymentlocal.zhekoulv = this._pay_rebate;
            paymentlocal.paytype = 100;
            paymentlocal.seatopentime = seatopentime;
            getWmPackageAndBaseFee(paymentlocal);

            Intent intent = new Intent();
            intent.putExtra("payment", paymentlocal);
            if ((-1001 != GlobalVar.select_seatitem.getId()) && (-1002 != GlobalVar.select_seatitem.getId())) {
                intent.putExtra("paydownfoodlist", this._downfoodbillString);
            }
            this.setResult(FanShuActivity.RESULTCODE_PAYMENT, intent);
            this.finish();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int menuid = item.getItemId();
        // Home and the back menu item close the screen with no result set.
        if ((menuid == android.R.id.home) || (menuid == R.id.mback_item)) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.back_menu, menu);

        return true;
    }

    /**
     * Posts the member request built by buildJiFenForHuiyuan and completes the payment only when
     * the server answers success; the PayStructs passed in is filled further here and then
     * returned to the caller.
     */
    private class PayHuiyuanTask extends AsyncTask<String, Void, String>
    {
        /**
         * Default message, kept when the response is missing, cannot be parsed, or has a code
         * other than success or error.
         */
        private String errorString = "连接网络失败?请取消会员再付款";
        private PayStructs payStructs;

        public PayHuiyuanTask(PayStructs payStructs)
        {
            this.payStructs = payStructs;
        }

        @Override
        protected void onPreExecute()
        {
            ProgressDialogUtil.showProgressDialog(PaymentActivity.this, "正在准备支付...");
        }

        @Override
        protected void onPostExecute(String result)
        {
            boolean ispaysuccess = false;

            try {
                // Any parse or missing-key failure goes to the empty catch below, leaving
                // ispaysuccess false.
                JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
                String code = jsonObject.getString("code");
                if (code.compareTo("success") == 0) {
                    int scores = jsonObject.getInt("scores");
                    float moneys = (float) jsonObject.getDouble("moneys");

                    // Points and balance as reported by the server are stored on the payment for
                    // the caller.
                    this.payStructs.huiyuanscores = scores;
                    this.payStructs.huiyuanmoneys = moneys;

                    ispaysuccess = true;
                }
                else if (code.compareTo("error") == 0) {
                    this.errorString = jsonObject.getString("error-string");
                }
            } catch (Exception e) { }

            if (ispaysuccess) {
                Intent intent = new Intent();
                intent.putExtra("payment", this.payStructs);
                if ((-1001 != GlobalVar.select_seatitem.getId()) && (-1002 != GlobalVar.select_seatitem.getId())) {
                    intent.putExtra("paydownfoodlist", PaymentActivity.this._downfoodbillString);
                }

                PaymentActivity.this.setResult(FanShuActivity.RESULTCODE_PAYMENT, intent);
                PaymentActivity.this.finish();
            }
            else {
                Toast.makeText(PaymentActivity.this, this.errorString, Toast.LENGTH_LONG).show();
            }

            // The progress dialog is dismissed last, after finish() or the toast.
            ProgressDialogUtil.dismiss();
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }

        @Override
        protected String doInBackground(String... params)
        {
            return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_huiyuanpage, params[0]);
        }
    }

    /**
     * Fetches the extra-fee settings for seat -1002 and shows the fee boxes all checked.
     * refreshMoneys runs at the end whether the request and parsing succeeded or not.
     */
    private class PreWaimaiFee extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            ProgressDialogUtil.showProgressDialog(PaymentActivity.this, "正在请求外卖Fee...");
        }

        @Override
        protected void onPostExecute(String result)
        {
            ProgressDialogUtil.dismiss();

            if (result != null && result.length() > 0) {
                try {
                    JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();

                    PaymentActivity.this._packagemoney = (float)jsonObject.getDouble("packagemoney");
                    PaymentActivity.this._basefeemoney = (float)jsonObject.getDouble("basefeemoney");

                    // peisongmoney is optional and stays 0 when null or absent, while packagemoney
                    // and basefeemoney are required and throw into the catch if missing.
                    if (!jsonObject.isNull("peisongmoney")) {
                        PaymentActivity.this._peisongmoney = (float) jsonObject.getDouble("peisongmoney");
                    }

                    // The server's package fee is per item; multiplying by getFoodPacketCounts
                    // gives the total, for example 1.5 × 3 items = 4.5.
                    PaymentActivity.this._packagemoney = PaymentActivity.this._packagemoney * PaymentActivity.this.getFoodPacketCounts();
                    PaymentActivity.this.cb_wmpackagefeeBox.setChecked(true);
                    PaymentActivity.this.cb_wmpackagefeeBox.setText("打包费" + PaymentActivity.this._packagemoney + "元");
                    PaymentActivity.this.cb_wmbasefeeBox.setChecked(true);
                    PaymentActivity.this.cb_wmbasefeeBox.setText("起送费" + PaymentActivity.this._basefeemoney + "元");
                    PaymentActivity.this.cb_wmpeisongfeeBox.setChecked(true);
                    PaymentActivity.this.cb_wmpeisongfeeBox.setText("配送费" + PaymentActivity.this._peisongmoney + "元");

                    PaymentActivity.this.ll_waimaifee.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    // On failure package and base fees go back to 0 and the fee layout stays
                    // hidden.
                    PaymentActivity.this._basefeemoney = 0.0f;
                    PaymentActivity.this._packagemoney = 0.0f;
                }
            }

            PaymentActivity.this.refreshMoneys();
        }

        @Override
        protected String doInBackground(String... params)
        {
            String result = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage,
                    "code=get-waimai-fee&phone=" + GlobalVar.current_phone);
            return result;
        }
    }

    /**
     * Downloads the bill for an ordinary seat, plus the seat's open time, in one background step.
     * Without a bill the screen cannot be paid, so it shows a toast and finishes.
     */
    private class PrePaymentTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            ProgressDialogUtil.showProgressDialog(PaymentActivity.this, "正在准备支付...");
        }

        @Override
        protected void onPostExecute(String result)
        {
            ProgressDialogUtil.dismiss();

            if (result != null && result.length() > 0) {
                PaymentActivity.this._downfoodbillString = result;
                PaymentActivity.this.refreshMoneys();
            }
            else {
                Toast.makeText(PaymentActivity.this, "无下单数据，不能结账；可以关闭账单", Toast.LENGTH_LONG).show();
                PaymentActivity.this.finish();
            }
        }

        @Override
        protected String doInBackground(String... params)
        {
            String seatcodeid = params[0];
            String result = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage,
                    "code=get-bill&phone=" + GlobalVar.current_phone + "&seatcodeid=" + seatcodeid);

            // Second, sequential post: its raw response is stored as seatopentime before
            // onPostExecute runs, so it is in place for every later payment.
            int seatid = GlobalVar.select_seatitem.getId();
            String opentimestring = "code=get-seat-opentime&phone=" + GlobalVar.current_phone + "&seatid=" + seatid;
            PaymentActivity.this.seatopentime = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage,
                    opentimestring);

            return result;
        }
    }

    /**
     * Sums the counts of chosen items whose food item has paypacketfee 1; other items add nothing.
     * Example: counts 2 and 1 on flagged items give 3. Only PreWaimaiFee calls it, so it runs for
     * seat -1002 only.
     */
    private float getFoodPacketCounts()
    {
        float foodcounts = 0.0f;

        for (ChooseItem chooseItem : GlobalVar.chooseItems) {
            if (1 == chooseItem.getFoodItem().getPaypacketfee()) {
                foodcounts += chooseItem.getCounts();
            }
        }

        return foodcounts;
    }

    /**
     * Looks up the wxpays settings and launches ScanPayActivity only when a non-empty shanghuhao
     * is configured; otherwise it shows the wxpaypromit message. A missing or unparsable response
     * shows a toast.
     */
    private class GetWxpayFromServerTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            ProgressDialogUtil.showProgressDialog(PaymentActivity.this, "正在获取数据...");
        }

        @Override
        protected void onPostExecute(String result)
        {
            ProgressDialogUtil.dismiss();

            if (result != null && result.length() > 0) {
                try {
                    JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
                    JSONObject itemJSONObject = jsonObject.getJSONObject("wxpays");

                    String shanghuhao = itemJSONObject.getString("shanghuhao");
                    String paytype = "wx";
                    // paytype defaults to wx when the settings omit it and is passed to
                    // ScanPayActivity unchanged.
                    if (!itemJSONObject.isNull("paytype"))
                        paytype = itemJSONObject.getString("paytype");

                    if (shanghuhao.length() > 0) {
                        // Converts the total to hundredths as an integer string: 37.5 × 100 rounds
                        // to 3750.0, and cutting at the point yields 3750.
                        String szmoney = String.valueOf((float) Math.round(PaymentActivity.this._paymoney * 100.0f));
                        String fenmoney = szmoney.substring(0, szmoney.indexOf("."));

                        Intent intent = new Intent(PaymentActivity.this, ScanPayActivity.class);
                        intent.putExtra("paytype", paytype);
                        intent.putExtra("paymoney", fenmoney);
                        PaymentActivity.this.startActivityForResult(intent, FanShuActivity.REQUESTCODE_PAYMENT);
                    }
                    else {
                        AlertDialog dialog = new AlertDialog.Builder(PaymentActivity.this).setTitle("提示").setMessage(
                                PaymentActivity.this.getResources().getString(R.string.wxpaypromit))
                                .setNegativeButton(R.string.cancel, null).create();
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                    }
                } catch (Exception e) {
                    Toast.makeText(PaymentActivity.this, "获取数据失败?", Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Toast.makeText(PaymentActivity.this, "获取数据失败?", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... params)
        {
            String result = WebPostAndroidWorker
                    .doInBackground(WebPostAndroidWorker.weburl_innpage,
                            "code=query-inn-by-name&phone=" + GlobalVar.current_phone + "&name=wxpays");
            return result;
        }
    }

    /**
     * Builds the tendered amount from digit and preset keys; any result that isValidMoneyNumber
     * rejects is discarded and the field keeps its previous text.
     */
    private class OnMeKeyboardClickListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            String szkey = "";

            switch (v.getId()) {
                case R.id.bt_key0:
                    szkey = "0";
                    break;
                case R.id.bt_key1:
                    szkey = "1";
                    break;
                case R.id.bt_key2:
                    szkey = "2";
                    break;
                case R.id.bt_key3:
                    szkey = "3";
                    break;
                case R.id.bt_key4:
                    szkey = "4";
                    break;
                case R.id.bt_key5:
                    szkey = "5";
                    break;
                case R.id.bt_key6:
                    szkey = "6";
                    break;
                case R.id.bt_key7:
                    szkey = "7";
                    break;
                case R.id.bt_key8:
                    szkey = "8";
                    break;
                case R.id.bt_key9:
                    szkey = "9";
                    break;
                case R.id.bt_key100:
                    szkey = "100";
                    break;
                case R.id.bt_key200:
                    szkey = "200";
                    break;
                case R.id.bt_key300:
                    szkey = "300";
                    break;
                case R.id.bt_key400:
                    szkey = "400";
                    break;
                default:
                    break;
            }

            if (szkey.length() > 0) {
                // A selected field, or a three-character preset such as 100, starts from empty, so
                // presets replace the amount rather than append to it.
                if (PaymentActivity.this.et_realpaymoney.hasSelection() || szkey.length() == 3)
                    PaymentActivity.this.et_realpaymoney.setText("");

                String szOldString = PaymentActivity.this.et_realpaymoney.getText().toString();

                // 金额不能以0开头
                if (szkey.compareTo("0") == 0) {
                    // 0 after a lone 0 stays 0; a nonzero key after a lone 0 replaces it, so 0
                    // then 5 gives 5; otherwise keys append, so 12 then 3 gives 123.
                    if (szOldString.compareTo("0") == 0)
                        szkey = szOldString;
                    else
                        szkey = szOldString + szkey;
                }
                else if (szOldString.compareTo("0") != 0) {
                    szkey = szOldString + szkey;
                }

                // Overlong input is dropped silently: with 1234567 in the field, another digit
                // would make 8 integer digits, so the field is left unchanged.
                if (PaymentActivity.this.isValidMoneyNumber(szkey))
                    PaymentActivity.this.et_realpaymoney.setText(szkey);
            }
        }
    }

    /**
     * Adds a single point only to a non-empty amount that has none; an empty or selected field
     * gets nothing, so the amount never begins with a point.
     */
    private class OnMeKeyPointClickListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (PaymentActivity.this.et_realpaymoney.hasSelection())
                PaymentActivity.this.et_realpaymoney.setText("");

            String szOldString = PaymentActivity.this.et_realpaymoney.getText().toString();

            // 只能小数点前7位,后面保留两位格式
            if (szOldString.length() > 0) {
                if (szOldString.indexOf(".") < 0) {
                    szOldString = szOldString + ".";
                    if (PaymentActivity.this.isValidMoneyNumber(szOldString))
                        PaymentActivity.this.et_realpaymoney.setText(szOldString);
                }
            }
        }
    }

    /**
     * Removes the last character, and also a point that would be left dangling, so 12.5 becomes 12
     * rather than 12 followed by a point. A selected field is cleared first and then has nothing
     * more to remove.
     */
    private class OnMeKeyBackspaceClickListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (PaymentActivity.this.et_realpaymoney.hasSelection())
                PaymentActivity.this.et_realpaymoney.setText("");

            String szOldString = PaymentActivity.this.et_realpaymoney.getText().toString();

            if (szOldString.length() > 0) {
                szOldString = szOldString.substring(0, szOldString.length() - 1);
                if (szOldString.length() > 0 && szOldString.lastIndexOf(".") == (szOldString.length() - 1))
                    szOldString = szOldString.substring(0, szOldString.length() - 1);
                PaymentActivity.this.et_realpaymoney.setText(szOldString);
            }
        }
    }
}
