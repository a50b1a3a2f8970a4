/*
 * Abstract base for screens that let the user take or pick pictures and upload them.
 * showPopupWindow opens SelectPictureActivity with request code 99. Its result field "clicked"
 * chooses the camera (1) or the album picker (2), and any other value does nothing. Camera and
 * album results come back with FLAG_CHOOSE_FROM_CAMERA or FLAG_CHOOSE_FROM_PHOTO and pass through
 * this switch untouched. Camera photos are written to the path in mTempPhotoFile. uploadFile sends
 * a path to NetURL.FILEUPLOAD, and this activity is the request callback for both interfaces.
 */
package cn.com.alterex.funner.activitys.common;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.BaseActivity;
import cn.com.alterex.funner.activitys.common.imagechoose.ImageChooseActivity;
import cn.com.alterex.funner.models.FileUploadJB;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.IRequest2;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;
import cn.com.alterex.funner.util.EnvironmentShare;
import cn.com.alterex.funner.widget.PopupWindowSelectPic;

import java.io.File;
import java.net.URLDecoder;

/**
 * 上传图片activity
 */
public abstract class UploadPicActivity extends BaseActivity implements
        IRequest, IRequest2{
    /**
     * Request codes for the picker and camera launches; onActivityResult here ignores both of
     * them.
     */
    protected static final int FLAG_CHOOSE_FROM_PHOTO = 1;
    protected static final int FLAG_CHOOSE_FROM_CAMERA = 2;
    /**
     * Absolute path that the camera was told to write to, set just before each camera launch.
     */
    protected String mTempPhotoFile = null;
    protected PopupWindowSelectPic popupWindow;
    /**
     * When true, getAlbumPhoto sets canselectednum to 1, and it stays at 1 for later picks.
     */
    private boolean is_single_choose = false;//是否为单图选择
    private boolean isneedZoom = false;//是否需要调整大小，默认为false，不调整
    private int canselectednum = 9999;//可选择图片最大数量，默认为9999，理论上可以认为无最大数量限制

    public boolean isIsneedZoom() {
        return isneedZoom;
    }

    public void setIsneedZoom(boolean isneedZoom) {
        this.isneedZoom = isneedZoom;
    }

    public boolean isIs_single_choose() {
        return is_single_choose;
    }

    public void setIs_single_choose(boolean is_single_choose) {
        this.is_single_choose = is_single_choose;
    }

    public int getCanselectednum() {
        return canselectednum;
    }

    public void setCanselectednum(int canselectednum) {
        this.canselectednum = canselectednum;
    }

    protected void showPopupWindow() {

        Intent intent=new Intent(getApplicationContext(), SelectPictureActivity.class);
        // 99 is the request code that onActivityResult matches to read the "clicked" choice.
        startActivityForResult(intent, 99);
        overridePendingTransition(R.anim.activity_open, R.anim.activity_close);
    }

    //notice-子类要在回调方法里处理图片
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled or failed results return here, so the switch below reads extras only from OK
        // results.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case 99:
                switch (data.getExtras().getInt("clicked")) {
                    case 1:
                        // Zoom mode uses one fixed file name, so each capture overwrites the
                        // previous temp photo; otherwise getFromCamera builds a new name from
                        // EnvironmentShare.getStringDate().
                        if (isneedZoom) {
                            getFromCameraForHeadImg();
                        } else {
                            getFromCamera();
                        }

                        break;
                    case 2:
                        getAlbumPhoto();
                        break;
                }
                break;
        }
    }

    /**
     * 照相机取得图片
     */

    private void getFromCamera() {
        String fileName = "Camera_"+ EnvironmentShare.getStringDate()+".jpg";
        File f = new File(EnvironmentShare.getImageCacheDir(this), fileName);
        mTempPhotoFile = f.getAbsolutePath();
        Uri uri = Uri.fromFile(f);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("orientation", 0);
        // EXTRA_OUTPUT makes the camera save the full image to this file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, FLAG_CHOOSE_FROM_CAMERA);
    }

    private void getFromCameraForHeadImg() {
        String fileName = "Camera_temp.jpg";
        File f = new File(EnvironmentShare.getImageCacheDir(this), fileName);
        mTempPhotoFile = f.getAbsolutePath();
        Uri uri = Uri.fromFile(f);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("orientation", 0);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, FLAG_CHOOSE_FROM_CAMERA);
    }

    /**
     * 相册中取图片
     */
    protected void getAlbumPhoto() {
        if(is_single_choose){
            setCanselectednum(1);
        }
        Intent intent=new Intent(UploadPicActivity.this,ImageChooseActivity.class);
        // Passes the limit on how many photos can be chosen; this is 9999 unless a subclass or
        // single-choice mode changed it.
        intent.putExtra("extra_photo_num",canselectednum);
        startActivityForResult(intent, FLAG_CHOOSE_FROM_PHOTO);
    }


    /**
     * 获得来自于相册图片Uri的真实路径
     */
    protected String getPhotoPath(Intent data) {
        String path = data.getDataString();
        if (path.startsWith("file://"))
            path = URLDecoder.decode(path.substring(7, path.length()));
        else if (path.startsWith("content:")) {
            Uri uri = data.getData();
            if (!TextUtils.isEmpty(uri.getAuthority())) {
                Cursor cursor = getContentResolver().query(uri,new String[] { MediaStore.Images.Media.DATA }, null, null,null);
                // An absent cursor or an empty result gives a toast and an empty path, and the
                // cursor is closed before returning.
                if (null == cursor || !cursor.moveToFirst()) {
                    if (null != cursor) cursor.close();
                    Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
                    return "";
                }
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                cursor.close();
            }
        }
        return path;
    }


    /**
     * 上传文件
     */
    protected void uploadFile(String path, String order) {
        // The order value goes into the request built by NetURL.fileUpload, and the response is
        // parsed as FileUploadJB and delivered under the key NetURL.FILEUPLOAD.
        NetUtils.uploadFile(NetURL.FILEUPLOAD, this, this,
                NetURL.fileUpload(order), FileUploadJB.class, path);
    }


}
