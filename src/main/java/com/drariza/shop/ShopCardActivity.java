/*
 * Edits a shop's card (name, contact number, address and logo) for a ShopItem passed in the intent
 * under "shopitem". On create it fills the fields from that item and fetches the current logo from
 * photodirpath + "/logo.jpg" over HTTP on a background task. Tapping the logo opens the gallery if
 * storage permission is held; the picked image is compressed and its path kept in photoBitmapPath.
 * The save menu item cleans the fields into _datas, and UInnToServerTask sends them with
 * UploadFiles.post, plus the compressed logo if one was picked. On success the item is updated and
 * returned with result code 1.
 */
package com.drariza.shop;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.ShopItem;
import com.drariza.updownload.UploadFiles;
import com.drariza.utils.BitmapUtils;
import com.drariza.utils.DevicePermissionUtil;
import com.drariza.utils.ProgressDialogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Title: ShopCardActivity<br>
 * Description: 开启相册并选择上传图片<br>
 */
public class ShopCardActivity extends SwyActivity
{

    /**
     * Matched in onActivityResult to recognise the gallery pick among other results.
     */
    private static final int START_ALBUM_REQUESTCODE = 1;
    private ImageView imageView = null;
    /**
     * Stays null until a picture is picked, so a save without picking sends no file.
     */
    private String photoBitmapPath = null;// 获取压缩后的图片路径
    private EditText et_innname = null, et_innphone = null,
            et_innaddress = null;

    /**
     * These hold the cleaned values between the save click and the task's success handler, which
     * copies them into shopItem.
     */
    private String _nameString = "";
    private String _phoneString = "";
    private String _addressString = "";

    /**
     * Reused for every save and cleared first, so no key from an earlier save is left behind.
     */
    private Map<String, String> _datas = new HashMap<String, String>();
    
    private ShopItem shopItem=null;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (GlobalVar.is_landscape)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.card_lan);
        } else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.card);
        } 
        
        // The item must be present; its phone appears in the title and identifies the shop in the
        // save request.
        shopItem=(ShopItem) getIntent().getSerializableExtra("shopitem");
        setTitle("店铺名片("+shopItem.phone+")");
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(
                actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP,
                ActionBar.DISPLAY_HOME_AS_UP);

        et_innname = (EditText) findViewById(R.id.et_innname);
        et_innphone = (EditText) findViewById(R.id.et_innphone);
        et_innaddress = (EditText) findViewById(R.id.et_innaddress);
        et_innname.setText(shopItem.name);
        // Moves the cursor to the end of the prefilled text; the same is done for each field.
        et_innname.setSelection(et_innname.getText().length());
        et_innphone.setText(shopItem.tel);
        et_innphone.setSelection(et_innphone.getText().length());
        et_innaddress.setText(shopItem.address);
        et_innaddress.setSelection(et_innaddress.getText().length());

        imageView = (ImageView) findViewById(R.id.iv_innlogo);
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startAlbum();
            }
        });
        //读取原图片
        String logopath=shopItem.photodirpath+"/logo.jpg";
        // The download runs off the UI thread; if it yields no bitmap the ImageView keeps the
        // image from the layout.
        new SyncDownloadBitmapTask().execute(logopath);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.card_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
            // Each field is trimmed and then passed through clearSpecialSymbols before it is
            // stored for the request.
            case R.id.savecard_item:
                _nameString = et_innname.getText().toString().trim();
                _nameString = GlobalVar.clearSpecialSymbols(_nameString);
                _phoneString = et_innphone.getText().toString().trim();
                _phoneString = GlobalVar.clearSpecialSymbols(_phoneString);
                _addressString = et_innaddress.getText().toString().trim();
                _addressString = GlobalVar
                        .clearSpecialSymbols(_addressString);

                _datas.clear();
                _datas.put("code", "update-inn");                
                _datas.put("phone", shopItem.phone);
                _datas.put("name", _nameString);
                _datas.put("tel", _phoneString);
                _datas.put("address", _addressString);
                // The info field is always sent empty from this screen.
                _datas.put("info", "");
                // No parameters are passed; the task reads _datas and photoBitmapPath directly
                // from the activity.
                new UInnToServerTask().execute();
                break;
            default:
                break;
        }
        // Every item, including home, still goes on to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    private class UInnToServerTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            ProgressDialogUtil.showProgressDialog(ShopCardActivity.this, "正在保存数据...");
        }

        @Override
        protected String doInBackground(String... params)
        {
            String result = "";
            Map<String, File> files = new HashMap<String, File>();
            // The file entry is added only after a successful compression; otherwise the files map
            // is sent empty.
            if (photoBitmapPath != null)
            {
                files.put("file", new File(photoBitmapPath));
            }

            try
            {
                // On IOException result stays "", which onPostExecute treats as failure.
                result = UploadFiles.post(WebPostAndroidWorker.weburl_innpage, _datas,
                        files);
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            ProgressDialogUtil.dismiss();
            // This is a substring check, so any reply that contains "success" counts as saved.
            if (result != null && result.contains("success"))
            {
                // The updated item goes back under the same "shopitem" key with result code 1.
                shopItem.name=_nameString;
                shopItem.tel=_phoneString;
                shopItem.address=_addressString;
            	Intent iti=new Intent();
            	iti.putExtra("shopitem", shopItem);
            	setResult(1, iti);
            	finish();
            }else{
                Toast.makeText(ShopCardActivity.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startAlbum()
    {
        // Without storage permission the gallery is not opened; a dialog explaining the
        // permission's use is shown instead.
        if (DevicePermissionUtil
                .checkHadStoragePermission(ShopCardActivity.this))
        {
            gotoAlbum();
        } else
        {
            showToastDialog("媒体权限使用说明：\n用于选择LOGO图片");
        }
    }

    private void gotoAlbum()
    {
        // Picks from external images; the chosen URI comes back to onActivityResult under
        // START_ALBUM_REQUESTCODE.
        Intent photoAlbum = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoAlbum, START_ALBUM_REQUESTCODE);
    }

    /**
     * Returns null when the URL is malformed or the connection or read throws; decodeStream also
     * yields null for data it cannot decode.
     */
    public Bitmap getBitmapFromServer(String pathStr)
    {
        URL url = null;
        try
        {
            url = new URL(pathStr);
        } catch (MalformedURLException e1)
        {
            e1.printStackTrace();
        }
        Bitmap map = null;
        if (url == null)
        {
            return map;
        }
        try
        {
            // Called from SyncDownloadBitmapTask, so this network work runs on a background
            // thread.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);// 设置它可以读取数据
            conn.connect();// 发送请求
            InputStream inputStream = conn.getInputStream();
            map = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return map;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled picks, empty data and other request codes skip straight to the superclass
        // call.
        if (requestCode == START_ALBUM_REQUESTCODE && resultCode == RESULT_OK
                && null != data)
        {
            Uri selectedImage = data.getData();
            String[] filePathColumns =
            { MediaStore.Images.Media.DATA };
            // Querying the DATA column maps the content URI to a file path; with a null or empty
            // cursor imagePath stays null and is passed on as null.
            Cursor c = this.getContentResolver().query(selectedImage,
                    filePathColumns, null, null, null);
            String imagePath = null;
            if (c != null)
            {
                if (c.moveToFirst())
                {
                    int columnIndex = c.getColumnIndex(filePathColumns[0]);
                    imagePath = c.getString(columnIndex);
                }
                c.close();
            }

            // Only a non-null compressed path replaces the preview and photoBitmapPath, so a
            // failed compression keeps any earlier pick.
            String tempString = BitmapUtils.compressLuban(this, imagePath);
            if (tempString != null)
            {
                Bitmap bitmap = BitmapFactory.decodeFile(tempString);
                imageView.setImageBitmap(bitmap);
                photoBitmapPath = tempString;
            }            
        } 
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private class SyncDownloadBitmapTask extends AsyncTask<String, Void, Bitmap>
    {
        @Override
        protected Bitmap doInBackground(String... params)
        {
            String urlstring = params[0];
            return getBitmapFromServer(urlstring);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // A null bitmap leaves the current preview unchanged.
            if (bitmap != null)
            {
            	imageView.setImageBitmap(bitmap);
            } 
        }
    }
}
