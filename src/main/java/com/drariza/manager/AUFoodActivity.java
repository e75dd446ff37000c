/*
 * Shows a form for adding a new food item or editing an existing one, chosen by the "addorupdate"
 * intent extra, and saves it through the server. The form's fields, the category spinner and the
 * size and taste strings returned by EditGuigeDlg and EditTastesDlg are gathered into the shared
 * _datas map by slotokay or slotupdate. An AsyncTask then posts that map, plus the chosen photo
 * file if any, and turns the JSON reply into a FoodItem. That item replaces or joins
 * GlobalVar.foodItems before the activity sets its result and finishes. Photos come from the album
 * (compressed) or from the camera followed by ClipImageActivity, each handled in onActivityResult.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.FoodGuige;
import com.drariza.structs.FoodItem;
import com.drariza.structs.FtypeItem;
import com.drariza.updownload.UploadFiles;
import com.drariza.utils.BitmapUtils;
import com.drariza.utils.DevicePermissionUtil;
import com.drariza.utils.GlideUtil;
import com.drariza.utils.ProgressDialogUtil;
import com.drariza.utils.SimbolUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AUFoodActivity extends SwyActivity {

    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on these values, so
     * each must stay distinct.
     */
    private static final int START_ALBUM_REQUESTCODE = 1;
    private static final int CAMERA_WITH_DATA = 2;

    private static final int CROP_RESULT_CODE = 3;
    /**
     * EditGuigeDlg and EditTastesDlg both return under this one request code, so the two result
     * codes below tell which dialog answered.
     */
    public static final int REQUESTCODE_AUFOOD = 4;
    public static final int RESULT_GUIGE_SET_OKAY = 5;
    public static final int RESULT_TASTES_SET_OKAY = 6;    //口味

    private Spinner spinner = null;
    private ImageView imageView = null;
    /**
     * Null until a photo is picked or cropped; while null no file is uploaded and no Glide cache
     * is cleared after an update.
     */
    private String photoBitmapPath = null;
    private Button bt_guigesfoodset = null;
    private Button bt_tastesfoodset = null;

    /**
     * True for add mode and false for update mode; it picks the title, the save method, the result
     * code and the post-save handling.
     */
    private boolean addorupdate = true;
    /**
     * Id of the item being edited, read from the "foodid" extra; stays -1 in add mode.
     */
    private int _updatefoodid = -1;
    /**
     * Height of the photo view as a fraction of its width, applied in onWindowFocusChanged.
     */
    private float heightinwidth_roate = 0.7f;

    /**
     * Request fields written on the UI thread by slotokay or slotupdate and read by the upload
     * task in the background.
     */
    private Map<String,String> _datas = new HashMap<>();

    /**
     * Categories in the same order as the spinner rows, so spinner position i maps to element i;
     * never cleared, so it is filled only once, from onCreate.
     */
    private List<FtypeItem> ftypeItemList = new ArrayList<>();

    /**
     * Raw encoded strings from the size and taste dialogs; they are sent back to the dialogs for
     * editing and posted as-is when saving, and are empty until set.
     */
    private String _guigestring = "";
    private String _tastesstring = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra defaults to true, so the screen opens in add mode.
        addorupdate = intent.getBooleanExtra("addorupdate",true);
        // The orientation is locked to match the layout chosen from the global flag, so the layout
        // never meets the other orientation.
        if(GlobalVar.is_landscape){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.add_food_lan);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.add_food);
        }

        if(addorupdate){
            setTitle("添加出品");
        }else{
            setTitle("修改出品");
        }

        final ActionBar ab = getActionBar();
        // With the mask limited to DISPLAY_HOME_AS_UP, only that bit changes, flipped from its
        // current value; the home tap is handled as cancel in onOptionsItemSelected.
        ab.setDisplayOptions(ab.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

        spinner = (Spinner) findViewById(R.id.sp_ftype);

        //图片显示
        imageView = (ImageView) findViewById(R.id.iv_foodphoto);
        // Tapping the photo goes through startAlbum, which checks storage permission first.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAlbum();
            }
        });

        //规格
        bt_guigesfoodset = (Button) findViewById(R.id.bt_guigefoodsset);
        // The current string is passed in so the dialog edits the existing sizes; the answer
        // returns via onActivityResult with RESULT_GUIGE_SET_OKAY.
        bt_guigesfoodset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AUFoodActivity.this,EditGuigeDlg.class);
                intent.putExtra("guigelist",_guigestring);
                startActivityForResult(intent,REQUESTCODE_AUFOOD);
            }
        });

        bt_tastesfoodset = (Button) findViewById(R.id.bt_tastesfoodsset);
        // Same pattern as the size button; the answer comes back with RESULT_TASTES_SET_OKAY.
        bt_tastesfoodset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AUFoodActivity.this,EditTastesDlg.class);
                intent.putExtra("tasteslist",_tastesstring);
                startActivityForResult(intent,REQUESTCODE_AUFOOD);
            }
        });

        // Must run before getFtypeIndex and readFoodDetailsForUpdate, both of which search
        // ftypeItemList.
        loadFtypeList();

        if(addorupdate){
            // In add mode the caller's category is preselected; an id not in the list gives index
            // -1.
            int ftypeid = intent.getIntExtra("ftypeid",-1);
            int idx = getFtypeIndex(ftypeid);
            spinner.setSelection(idx);
        }else{
            // In update mode the form is prefilled from the cached item with this id.
            _updatefoodid = intent.getIntExtra("foodid",-1);
            readFoodDetailsForUpdate();
        }
    }

    /**
     * Builds the spinner labels and ftypeItemList side by side, skipping the TAOCHAN_FTYPE_ID
     * category; for global items A(1), TAOCHAN, B(3) the spinner shows A and B and the list holds
     * A and B.
     */
    private void loadFtypeList(){
        List<String> list = new ArrayList<>();
        for(FtypeItem item : GlobalVar.ftypeItems){
            if(GlobalVar.TAOCHAN_FTYPE_ID != item.getId()) {
                list.add(item.getName());
                ftypeItemList.add(item);
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(R.layout.dropdown_stytle);
        spinner.setAdapter(adapter);
    }

    /**
     * Linear search returning the spinner position of a category id, or -1 when no item has that
     * id.
     */
    private int getFtypeIndex(int ftypeid){
        int i;
        for(i=0;i<ftypeItemList.size();i++){
            FtypeItem item = ftypeItemList.get(i);
            if(item.getId() == ftypeid) return i;
        }
        return -1;
    }

    /**
     * Inverse of getFtypeIndex; any out-of-range position, including -1 when nothing is selected,
     * yields id 0.
     */
    private int getFtypeId(int index){
        int id = 0;
        if(index >= 0 && index < ftypeItemList.size()){
            id = ftypeItemList.get(index).getId();
        }
        return id;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            if(GlobalVar.is_landscape){
                int width = GlobalVar.screen_width/3;
                params.height = (int)(width * heightinwidth_roate);
            }else{
                params.height = (int)(GlobalVar.screen_width * heightinwidth_roate);
            }
            imageView.setLayoutParams(params);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates the done and cancel actions handled in onOptionsItemSelected.
        inflater.inflate(R.menu.donecancel_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called only after a successful save; in update mode the id is returned as "updateid" so the
     * caller can refresh that item.
     */
    private void finishThisActivity(){
        Intent intent = new Intent();
        if(addorupdate){
            this.setResult(FoodsClass.RESULT_NEWFOOD_OKAY,intent);
        }else{
            intent.putExtra("updateid",_updatefoodid);
            this.setResult(FoodsClass.RESULT_UPDATEFOOD_OKAY,intent);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home and cancel finish without setResult, so the caller receives the default
            // RESULT_CANCELED.
            case android.R.id.home:
            case R.id.cancel_item:
                finish();
                break;
            // Done only starts validation and the upload; the screen closes later, from
            // onPostExecute, and only if the save succeeds.
            case R.id.done_item:
                if(addorupdate) {
                    slotokay();
                }else{
                    slotupdate();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates the form, builds an "insert-food" request and starts the upload; returns false
     * with a toast when validation stops it, true once the task is started.
     */
    private boolean slotokay(){
        EditText et_name = (EditText) findViewById(R.id.edit_foodname);
        // The name is cleaned before the length check, so a name made only of removed symbols
        // counts as empty.
        String name = GlobalVar.clearSpecialSymbols(et_name.getText().toString());
        if(name.length() <= 0){
            Toast.makeText(AUFoodActivity.this, "请输入出品名称", Toast.LENGTH_LONG).show();
            return false;
        }
        // The help code is derived from the cleaned name by SimbolUtils.getFirstSpell.
        String helpcode = SimbolUtils.getFirstSpell(name);

        EditText et_price = (EditText) findViewById(R.id.edit_foodprice);
        String str_price = et_price.getText().toString();
        if(str_price.length() <= 0){
            Toast.makeText(AUFoodActivity.this, "单价无效", Toast.LENGTH_LONG).show();
            return false;
        }
        float price;
        try {
            // Text that Float.parseFloat cannot read, such as "abc", is rejected with the same
            // toast as an empty price.
            price = Float.parseFloat(str_price);
        } catch (NumberFormatException e) {
            Toast.makeText(AUFoodActivity.this, "单价无效", Toast.LENGTH_LONG).show();
            return false;
        }

        EditText et_unit = (EditText) findViewById(R.id.edit_foodunit);
        String unit = GlobalVar.clearSpecialSymbols(et_unit.getText().toString());
        // An empty unit falls back to a default unit string instead of blocking the save.
        if(unit.length() <= 0){
            unit = "份";
        }

        // The rebate is stored as either 0 or 100; readFoodDetailsForUpdate checks the box again
        // only for exactly 100.
        int percent = 0;
        CheckBox cb_canrabte = (CheckBox) findViewById(R.id.cb_canrabte);
        if(cb_canrabte.isChecked()){
            percent = 100;
        }
        int saleinxcx = 0;
        CheckBox cb_cansalebyxcx = (CheckBox)findViewById(R.id.cb_cansalebyxcx);
        if(cb_cansalebyxcx.isChecked()){
            saleinxcx = 1;
        }
        int paypacketfee = 0;
        CheckBox cb_canpacket = (CheckBox) findViewById(R.id.cb_canpaypacketfee);
        if(cb_canpacket.isChecked()){
            paypacketfee = 1;
        }

        EditText et_info = (EditText) findViewById(R.id.edit_foodinfo);
        String info = GlobalVar.clearSpecialSymbols(et_info.getText().toString());

        // Uses whatever the size and taste dialogs last returned; in add mode these stay empty if
        // the dialogs were never opened.
        String sizemodel = _guigestring;
        String tastes = _tastesstring;
        //套餐列表为空
        String taochanlist = "";

        int position = spinner.getSelectedItemPosition();
        int ftypeid = getFtypeId(position);

        // New items get a recommend value one above the current maximum.
        int recommend = getFoodNextRecomment();

        Log.d("AddFoodActivity","name:"+name);
        Log.d("AddFoodActivity","type_id:"+ftypeid);
        Log.d("AddFoodActivity","price:"+price);
        Log.d("AddFoodActivity","unit:"+unit);
        Log.d("AddFoodActivity","info:"+info);
        // Cleared first so keys from an earlier request do not linger, such as "recommend", which
        // only inserts send.
        _datas.clear();
        _datas.put("code","insert-food");
        _datas.put("phone",GlobalVar.current_phone);
        _datas.put("name",name);
        _datas.put("ftypeid",String.valueOf(ftypeid));
        _datas.put("price",String.valueOf(price));
        _datas.put("unit",unit);
        _datas.put("rebate",String.valueOf(percent));
        _datas.put("helpcode",helpcode);
        _datas.put("info",info);
        _datas.put("recommend",String.valueOf(recommend));
        _datas.put("sizemodels",sizemodel);
        _datas.put("tastes",tastes);
        _datas.put("taochanlist",taochanlist);
        _datas.put("saleinxcx",String.valueOf(saleinxcx));
        _datas.put("paypacketfee",String.valueOf(paypacketfee));

        // A fresh task is created for each save, since one AsyncTask instance can be executed only
        // once.
        AUFoodToServerTask task = new AUFoodToServerTask();
        task.execute();
        return true;
    }

    /**
     * Same validation and fields as slotokay, but sends "update-food" with "foodid" and no
     * "recommend"; it returns false on every path, and its caller ignores the value.
     */
    private boolean slotupdate(){
        EditText et_name = (EditText) findViewById(R.id.edit_foodname);
        String name = GlobalVar.clearSpecialSymbols(et_name.getText().toString());
        if(name.length() <= 0){
            Toast.makeText(AUFoodActivity.this, "请输入出品名称", Toast.LENGTH_LONG).show();
            return false;
        }
        String helpcode = SimbolUtils.getFirstSpell(name);

        EditText et_price = (EditText) findViewById(R.id.edit_foodprice);
        String str_price = et_price.getText().toString();
        if(str_price.length() <= 0){
            Toast.makeText(AUFoodActivity.this, "单价无效", Toast.LENGTH_LONG).show();
            return false;
        }
        float price;
        try {
            price = Float.parseFloat(str_price);
        } catch (NumberFormatException e) {
            Toast.makeText(AUFoodActivity.this, "单价无效", Toast.LENGTH_LONG).show();
            return false;
        }

        EditText et_unit = (EditText) findViewById(R.id.edit_foodunit);
        String unit = GlobalVar.clearSpecialSymbols(et_unit.getText().toString());
        if(unit.length() <= 0){
            unit = "份";
        }

        int percent = 0;
        CheckBox cb_canrabte = (CheckBox) findViewById(R.id.cb_canrabte);
        if(cb_canrabte.isChecked()){
            percent = 100;
        }
        int saleinxcx = 0;
        CheckBox cb_cansalebyxcx = (CheckBox)findViewById(R.id.cb_cansalebyxcx);
        if(cb_cansalebyxcx.isChecked()){
            saleinxcx = 1;
        }
        int paypacketfee = 0;
        CheckBox cb_canpacket = (CheckBox) findViewById(R.id.cb_canpaypacketfee);
        if(cb_canpacket.isChecked()){
            paypacketfee = 1;
        }

        EditText et_info = (EditText) findViewById(R.id.edit_foodinfo);
        String info = GlobalVar.clearSpecialSymbols(et_info.getText().toString());

        String sizemodel = _guigestring;
        String tastes = _tastesstring;
        //套餐列表为空
        String taochanlist = "";

        int position = spinner.getSelectedItemPosition();
        int ftypeid = getFtypeId(position);

        _datas.clear();
        _datas.put("code","update-food");
        _datas.put("phone",GlobalVar.current_phone);
        _datas.put("foodid",String.valueOf(_updatefoodid));
        _datas.put("name",name);
        _datas.put("ftypeid",String.valueOf(ftypeid));
        _datas.put("price",String.valueOf(price));
        _datas.put("unit",unit);
        _datas.put("rebate",String.valueOf(percent));
        _datas.put("helpcode",helpcode);
        _datas.put("info",info);
        _datas.put("sizemodels",sizemodel);
        _datas.put("tastes",tastes);
        _datas.put("taochanlist",taochanlist);
        _datas.put("saleinxcx",String.valueOf(saleinxcx));
        _datas.put("paypacketfee",String.valueOf(paypacketfee));

        AUFoodToServerTask task = new AUFoodToServerTask();
        task.execute();

        return false;
    }

    //获取一个recomment值，确保不重复，
    static int getFoodNextRecomment(){
        int maxrecomment = Integer.MIN_VALUE;
        for(FoodItem item : GlobalVar.foodItems){
            if(item.getRecommend() > maxrecomment){
                maxrecomment = item.getRecommend();
            }
        }
        if(Integer.MIN_VALUE == maxrecomment) return 0;
        return (maxrecomment + 1);
    }


    /**
     * Posts _datas and the optional photo off the UI thread, then on the UI thread turns the JSON
     * reply into a cached FoodItem.
     */
    private class AUFoodToServerTask extends AsyncTask<String,Void,String> {

        @Override
        protected void onPreExecute() {
            // The progress dialog shown here is dismissed first thing in onPostExecute, whatever
            // the outcome.
            ProgressDialogUtil.showProgressDialog(AUFoodActivity.this,"正在保存数据...");
        }

        @Override
        protected void onPostExecute(String s) {
            ProgressDialogUtil.dismiss();
            // An empty string means the post threw IOException; any other reply must be a JSON
            // object with every required key, or the catch below shows the failure toast.
            if(s.length() > 0){
                if(!addorupdate){
                    // After an update with a new photo the Glide cache is cleared, so images Glide
                    // has cached are not reused in place of the new upload.
                    if(photoBitmapPath != null) {
                        GlideUtil.clearGlideCache(AUFoodActivity.this);
                    }
                }
                try{
                    // A reply that is not a JSON object fails the cast, and that exception lands
                    // in the same catch block.
                    JSONObject object = (JSONObject) new JSONTokener(s).nextValue();
                    int id = object.getInt("id");
                    String codeid = object.getString("code");
                    String name = object.getString("name");
                    int ftypeid = object.getInt("ftypeid");
                    float price = (float) object.getDouble("price");
                    String unit = object.getString("unit");
                    int rebate = object.getInt("rebate");
                    String helpcode = object.getString("helpcode");
                    int recommend = object.getInt("recommend");
                    String buildtime = object.getString("buildtime");
                    String info = object.getString("info");

                    // These four keys may be missing or null: sizes and tastes then default to
                    // empty, and the two flags default to 1.
                    String sizemodels = "";
                    if(!object.isNull("sizemodels")){
                        sizemodels = object.getString("sizemodels");
                    }

                    String tastes = "";
                    if(!object.isNull("tastes")){
                        tastes = object.getString("tastes");
                    }
                    int saleinxcx = 1;
                    if(!object.isNull("saleinxcx")){
                        saleinxcx = object.getInt("saleinxcx");
                    }
                    int paypacketfee = 1;
                    if(!object.isNull("paypacketfee")){
                        paypacketfee = object.getInt("paypacketfee");
                    }

                    FoodItem item = new FoodItem();
                    item.setId(id);
                    item.setCodeid(codeid);
                    item.setName(name);
                    item.setFtypeid(ftypeid);
                    item.setPrice(price);
                    item.setUnit(unit);
                    item.setRebate(rebate);
                    item.setHelpcode(helpcode);
                    item.setRecommend(recommend);
                    item.setBuildtime(buildtime);
                    item.setInfo(info);
                    item.setSizemodels(sizemodels);
                    item.setTastes(tastes);
                    item.setSaleinxcx(saleinxcx);
                    item.setPaypacketfee(paypacketfee);
                    // The display height is computed from the finished item, so it is set only
                    // after every other field.
                    int height = GlobalVar.getFoodItemShowHeight(AUFoodActivity.this,item);
                    item.setHeight(height);
                    // The reply is not read for the guqing flag, so in update mode it is copied
                    // from the cached entry before that entry is removed.
                    if(!addorupdate){
                        FoodItem olditem = GlobalVar.getFoodItemByid(_updatefoodid);
                        if(olditem != null) {
                            item.setGuqing(olditem.isGuqing());
                            GlobalVar.foodItems.remove(olditem);
                        }
                    }
                    // The new item enters the cache only when parsing succeeded; then the result
                    // is set and the screen closes.
                    GlobalVar.insertFoodLock(item);
                    finishThisActivity();
                }catch (Exception e){
                    Toast.makeText(AUFoodActivity.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(AUFoodActivity.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // The photo is sent under the part name "file", and only when one was chosen.
            Map<String,File> files = new HashMap<>();
            if(photoBitmapPath != null){
                File file = new File(photoBitmapPath);
                files.put("file",file);
            }
            String result = "";
            try {
                // On IOException the result stays empty, which onPostExecute treats as a failed
                // save.
                result = UploadFiles.post(WebPostAndroidWorker.weburl_innpage,_datas,files);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode){
            // Resolves the picked content Uri to a file path through the MediaStore DATA column;
            // if the cursor is null or empty, or compression returns null, the photo is left
            // unchanged.
            case START_ALBUM_REQUESTCODE:{
                if(resultCode == RESULT_OK && data != null){
                    Uri photoUri = data.getData();
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor cursor = this.getContentResolver().query(photoUri, filePathColumn, null, null, null);
                    String photoPath = null;
                    if(cursor != null){
                        if(cursor.moveToFirst()){
                            photoPath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                        }
                        cursor.close();
                    }

                    // The compressed copy, not the original, becomes the file that gets uploaded.
                    String smallfile = (null == photoPath) ? null : BitmapUtils.compressLuban(AUFoodActivity.this, photoPath);
                    if(null != smallfile){
                        Bitmap bitmap  = BitmapFactory.decodeFile(smallfile);
                        imageView.setImageBitmap(bitmap);
                        photoBitmapPath = smallfile;
                    }
                }
                break;
            }

            // The camera wrote to clip_temp.jpg in the external storage root, the same file
            // gotoCapture passed as EXTRA_OUTPUT, which is then sent to the cropper.
            case CAMERA_WITH_DATA:{
                if(resultCode == RESULT_OK){
                    String path = android.os.Environment.getExternalStorageDirectory()+"/clip_temp.jpg";
                    startCropImageActivity(path);
                }
                break;
            }

            // The cropper returns its output file path in the "crop_image" extra, and that file
            // becomes the upload photo.
            case CROP_RESULT_CODE:{
                if (resultCode == RESULT_OK && data != null) {
                    String url = data.getStringExtra("crop_image");
                    Bitmap bitmap  = BitmapFactory.decodeFile(url);
                    imageView.setImageBitmap(bitmap);
                    photoBitmapPath = url;
                }
                break;
            }

            // Any other result code, such as a cancelled dialog, leaves the size and taste strings
            // unchanged.
            case REQUESTCODE_AUFOOD:{
                if(resultCode == RESULT_GUIGE_SET_OKAY){
                    String sizelist = data.getStringExtra("guigelist");
                    readGuigeList(sizelist);
                }else if(resultCode == RESULT_TASTES_SET_OKAY){
                    String taslist = data.getStringExtra("tasteslist");
                    readTastesList(taslist);
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //start crop the special photo file
    private void startCropImageActivity(String path) {
        // The crop result returns to onActivityResult under CROP_RESULT_CODE.
        ClipImageActivity.startActivity(this, path, CROP_RESULT_CODE);
    }

    //start the system album for photo selection
    private void startAlbum(){
        // Without storage permission an explanation dialog is shown and the album is not opened.
        if(DevicePermissionUtil.checkHadStoragePermission(this)){
            gotoAlbum();
        }else{
            showToastDialog("媒体权限使用说明：\n用于选择出品图片");
        }
    }

    private void startCapture(){
        // Without camera permission an explanation dialog is shown instead of starting the camera.
        if(DevicePermissionUtil.checkHadCameraPermission(this)){
            gotoCapture();
        }else{
            showToastDialog("媒体权限使用说明：\n用于拍摄出品图片");
        }
    }

    /**
     * From API 24 a file Uri cannot be passed to another app, so a FileProvider content Uri is
     * used, and every activity that can handle the capture intent gets read and write permission
     * so it can fill the output file.
     */
    private void gotoCapture(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(android.os.Environment.getExternalStorageDirectory(),"clip_temp.jpg");
        Uri uri = null;
        if(Build.VERSION.SDK_INT >= 24){
            uri = FileProvider.getUriForFile(this,"com.drariza.cnswy.fileprovider",file);
        }else{
            uri = Uri.fromFile(file);
        }
        List<ResolveInfo> resInfoList = this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            this.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
        startActivityForResult(intent,CAMERA_WITH_DATA);
    }

    //start the system album for photo selection
    private void gotoAlbum(){
        // Opens the picker on external images; the pick returns with START_ALBUM_REQUESTCODE.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, START_ALBUM_REQUESTCODE);
    }

    /**
     * Loads the existing photo in the background; a null result keeps whatever image the view
     * already shows.
     */
    private class SyncDownloadBitmapTask extends AsyncTask<String,Void,Bitmap>{
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if(bitmap != null){
                imageView.setImageBitmap(bitmap);
            }
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String url = params[0];
            return getBitmapFromServer(url);
        }
    }

    /**
     * Opens an HttpURLConnection to the given URL and decodes the response stream into a Bitmap;
     * it returns null on IOException or undecodable data, and because it does network I/O it is
     * called from a background task.
     */
    public Bitmap getBitmapFromServer(String path) {
        Bitmap bitmap = null;
        URL url = null;
        try {
            url = new URL(path);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            Bitmap bm = BitmapFactory.decodeStream(is);
            is.close();
            bitmap = bm;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The connection is released in finally, whether or not decoding succeeded.
            if (conn != null) conn.disconnect();
        }
        return bitmap;
    }

    //read the food details from the global FoodItem for update
    private void readFoodDetailsForUpdate(){
        String name = null;
        float price = 0;
        String unit = null;
        int rebate = 0;

        FoodItem foodItem = GlobalVar.getFoodItemByid(_updatefoodid);
        if(foodItem != null){
            name = foodItem.getName();
            price = foodItem.getPrice();
            unit = foodItem.getUnit();
            rebate = foodItem.getRebate();
        }else {
            return;
        }
        int ftypeid = foodItem.getFtypeid();
        int idx = getFtypeIndex(ftypeid);
        spinner.setSelection(idx);
        EditText et_foodname = (EditText) findViewById(R.id.edit_foodname);
        et_foodname.setSelectAllOnFocus(true);
        et_foodname.setText(name);
        EditText et_foodprice = (EditText) findViewById(R.id.edit_foodprice);
        et_foodprice.setSelectAllOnFocus(true);
        // The price is shown with String.valueOf, so 12f appears as "12.0".
        et_foodprice.setText(String.valueOf(price));
        EditText et_foodunit = (EditText) findViewById(R.id.edit_foodunit);
        et_foodunit.setSelectAllOnFocus(true);
        et_foodunit.setText(unit);

        CheckBox cb_canrabte = (CheckBox)findViewById(R.id.cb_canrabte);
        // Only a rebate of exactly 100 checks the box, matching the 0 or 100 that the save methods
        // send.
        if(100 == rebate){
            cb_canrabte.setChecked(true);
        }else{
            cb_canrabte.setChecked(false);
        }
        CheckBox cb_cansalebyxcx = (CheckBox)findViewById(R.id.cb_cansalebyxcx);
        if(1 == foodItem.getSaleinxcx()){
            cb_cansalebyxcx.setChecked(true);
        }else{
            cb_cansalebyxcx.setChecked(false);
        }
        CheckBox cb_paypacketfee = (CheckBox) findViewById(R.id.cb_canpaypacketfee);
        if(1 == foodItem.getPaypacketfee()){
            cb_paypacketfee.setChecked(true);
        }else{
            cb_paypacketfee.setChecked(false);
        }
        EditText et_info = (EditText) findViewById(R.id.edit_foodinfo);
        et_info.setText(foodItem.getInfo());

        //download bitmap
        String url = GlobalVar.getFoodPhotoPath(_updatefoodid);
        SyncDownloadBitmapTask downloadBitmapTask = new SyncDownloadBitmapTask();
        downloadBitmapTask.execute(url);

        //read and show guige sets
        String guigelist = foodItem.getSizemodels();
        // These calls also set _guigestring and _tastesstring, so unchanged sizes and tastes are
        // posted back on save.
        readGuigeList(guigelist);
        //read and show tastes sets
        String tasteslist = foodItem.getTastes();
        readTastesList(tasteslist);
    }

    /**
     * Stores the raw string, then shows each decoded size on the button as a "name:price" line,
     * joined by newlines; an empty list shows the placeholder prompt.
     */
    private void readGuigeList(String guigestring){
        _guigestring = guigestring;
        List<FoodGuige> list = GlobalVar.DecodeSizeModels(guigestring);
        StringBuilder builder = new StringBuilder();
        for(FoodGuige guige : list){
            if(builder.length() > 0){
                builder.append("\n");
            }
            String str = guige.getName()+":"+guige.getPrice();
            builder.append(str);
        }
        if(builder.length() > 0){
            bt_guigesfoodset.setText(builder.toString());
        }else{
            bt_guigesfoodset.setText("点击添加规格");
        }
    }

    /**
     * Stores the raw string, then shows each decoded taste on its own line of the button, or the
     * placeholder prompt when the list is empty.
     */
    private void readTastesList(String tasteslist){
        _tastesstring = tasteslist;
        List<String> list = GlobalVar.DecodeTastes(tasteslist);
        StringBuilder builder = new StringBuilder();
        for(String str : list){
            if(builder.length() > 0){
                builder.append("\n");
            }
            builder.append(str);
        }
        if(builder.length() > 0){
            bt_tastesfoodset.setText(builder.toString());
        }else{
            bt_tastesfoodset.setText("点击添加口味");
        }
    }

}
