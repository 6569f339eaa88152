/*
 * Drives the user settings tab: it shows the account's phone number and portrait, opens the
 * bit-rate, statistics, about and clear screens, and lets the user replace the portrait. A new
 * portrait comes from the camera (request 3001, then a crop as 3003) or from a picker that crops
 * by itself (3002); either bitmap reaches applyPortrait, which shrinks it to a JPEG under 20480
 * bytes and uploads it through the account manager. Upload results go to uiHandler, attached in
 * onResume and in applyPortrait and detached in onPause. headUploading stops onResume from
 * redrawing the cached portrait once an upload has started.
 */
package com.weldarix.osa.prm.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldarix.osa.prm.callback.AccountCallback;
import com.weldarix.osa.prm.controller.PrmService;
import com.weldarix.osa.prm.controller.account.AccountInfo;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.utils.ByteUtils;
import com.weldarix.osa.prm.utils.ExceptionUtils;
import com.weldarix.osa.prm.utils.TraceFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * 用户设置Activity
 */
public class UserSettingActivitiy extends ActivityCallBackBase implements AccountCallback {
    private ProgressDialog progressDialog;
    private ContextMenu contextMenu = null;
    /**
     * Set true when an upload starts; onResume skips reloadPortrait while it is true.
     */
    boolean headUploading = false;

    /**
     * Evaluated once when the class loads, from the external storage root; captureImage creates
     * the folder if needed.
     */
    static final File cameraDir = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");

    /**
     * Set by captureImage and read again in onActivityResult for request 3001, so it must still
     * point at the shot when the camera returns.
     */
    File captureFile;

    private View.OnClickListener headClickListener = new AvatarMenuClickListener(this);
    DialogInterface.OnClickListener dialogClickListener = new UserSettingDialogListener(this);


    private Handler uiHandler = new UserSettingHandler(this);
    /**
     * Holds the cached portrait bytes as they were before the latest upload began, or the bytes
     * reloadPortrait last drew.
     */
    byte[] portraitBytes = null;
    Bitmap portrait = null;
    /**
     * Layouts that get a highlight drawable on touch; created lazily by addHighlightLayout with
     * room for the four layouts onCreate adds.
     */
    ArrayList<LinearLayoutHolder> highlightLayouts = null;

    @Override
    public final void init() {
        super.init();
    }

    @Override
    protected final void registerCallback() {
        if (prmService != null) {
            prmService.registerAccountCallback(this);
        }
    }

    @Override
    protected final void unregisterCallback() {
        if (prmService != null) {
            prmService.unregisterAccountCallback(this);
        }
    }

    /**
     * 保存图片
     */
    void applyPortrait(Bitmap b, boolean newPortrait) {
        // For a new portrait, tries JPEG qualities 80, 70 and so on down to 10 and uploads the
        // first encoding under 20480 bytes; after the try at 10 the quality reaches 0, the loop
        // ends and an error toast is shown. For example, 30000 bytes at 80 and 19000 at 70 uploads
        // the 70 encoding on the second try. A cached portrait (newPortrait false) is only drawn
        // as the head row's background and never uploaded, and a null bitmap does nothing.
        try {
            if (b != null) {
                if (newPortrait) {
                    portrait = b;
                    int quality = 80;

                    do {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        b.compress(Bitmap.CompressFormat.JPEG, quality, bos);
                        byte[] buffer = bos.toByteArray();
                        bos.close();
                        Logger.logInfo("user portrait size:" + buffer.length + " quality:" + quality + " b.width" + b.getWidth() + " b.height:" + b.getHeight());
                        if (buffer.length < 20480) {
                            AccountInfo accountInfo = prmService.getAccountManager().getAccountCache();
                            // Read before setUserOrTrait below, so portraitBytes keeps the
                            // previous bytes while the cache holds the new ones.
                            portraitBytes = accountInfo.getUserOrTrait();
                            headUploading = true;
                            // dismissProgress clears the field, so a fresh dialog is built each
                            // time on the current activity from ActivityStack; it cannot be
                            // cancelled by the user.
                            dismissProgress();
                            if (progressDialog == null) {
                                progressDialog = new ProgressDialog(ActivityStack.getInstance()
                                        .getCurrentActivity());
                                progressDialog.setMessage(ActivityStack.getInstance().getCurrentActivity()
                                        .getText(R.string.setting_upgrade_head));
                                progressDialog.setIndeterminate(true);
                                progressDialog.setCancelable(false);
                            }
                            progressDialog.show();
                            accountInfo.setUserOrTrait(buffer);
                            accountInfo.setPostType(2);
                            // Sync results come back through uiHandler, which must be in place
                            // before uploadAccount() is called.
                            prmService.getAccountManager().setUiHandler(uiHandler);
                            prmService.getAccountManager().uploadAccount();
                            // Returns without the error toast, leaving the progress dialog
                            // showing.
                            return;
                        }
                        quality = quality - 10;
                    } while (quality > 0);
                    showToast(getString(R.string.setting_head_error));
                } else {
                    LinearLayout layout = (LinearLayout) findViewById(R.id.setting_content_head_default_line);
                    Drawable d = new BitmapDrawable(b);
                    layout.setBackgroundDrawable(d);
                }
            }
        } catch (Exception e) {
            // Any failure while encoding or starting the upload lands here: it logs the trace,
            // shows a fixed message and closes the dialog, but leaves headUploading as it was.
            Logger.logExceptionTagged("setHead.Error", ExceptionUtils.getStackTraceString(e.getStackTrace(), TraceFormat.DEFAULT));
            showToast("保存图片失败");
            dismissProgress();
        }
    }

    void captureImage() {
        // Builds a file name like IMG_yyyy-MM-dd_HH_mm_ss.jpg from the current time, asks the
        // camera app to write there, and waits for request 3001; without a camera app it shows
        // camera_not_found.
        try {
            cameraDir.mkdirs();
            Date date = new Date(System.currentTimeMillis());
            String fileName = new SimpleDateFormat("'IMG'_yyyy-MM-dd_HH_mm_ss").format(date) + ".jpg";
            captureFile = new File(cameraDir, fileName);
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE", null);
            intent.putExtra("output", Uri.fromFile(captureFile));
            startActivityForResult(intent, 3001);
        } catch (ActivityNotFoundException e) {
            showToast(getString(R.string.camera_not_found).toString());
            Logger.logExceptionTagged("UserSettingActivitiy.captureImage", e.toString());
        }
    }

    void selectPicture() {
        // If no app can pick images, the failure is only logged and no toast is shown.
        try {
            startActivityForResult(createPickIntent(), 3002);
        } catch (ActivityNotFoundException e) {
            Logger.logExceptionTagged("UserSettingActivitiy.selectPicutre", e.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo("onActivityResult:" + requestCode);
        if (requestCode == 3001) {
            // The camera result carries no bitmap here; the saved file is sent to the system crop
            // activity at portrait_size square, and its bitmap comes back as request 3003. If
            // portrait_size is not an integer or no crop activity exists, the catch shows
            // camera_not_found.
            if (resultCode == RESULT_OK) {
                try {
                    Uri uri = Uri.fromFile(captureFile);
                    int size = Integer.valueOf(getText(R.string.portrait_size).toString());
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(uri, "image/*");
                    intent.putExtra("crop", "true");
                    intent.putExtra("aspectX", size);
                    intent.putExtra("aspectY", size);
                    intent.putExtra("scale", true);
                    intent.putExtra("outputX", size);
                    intent.putExtra("outputY", size);
                    intent.putExtra("return-data", true);
                    startActivityForResult(intent, 3003);
                } catch (Exception e) {
                    Toast.makeText(this, R.string.camera_not_found, Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == 3002) {
            if (resultCode == RESULT_OK) {
                // The picker crops by itself and, with return-data set, puts the bitmap in the
                // "data" extra; a missing bitmap gets a format error toast.
                Bitmap bitmap = data.getParcelableExtra("data");
                if (bitmap != null) {
                    applyPortrait(bitmap, true);
                } else {
                    showToast(getString(R.string.setting_head_formaterror));
                }
            }
        } else if (requestCode == 3003) {
            if (resultCode == RESULT_OK) {
                Bitmap bitmap = data.getParcelableExtra("data");
                // No null check here: applyPortrait ignores a null bitmap without any toast.
                applyPortrait(bitmap, true);
            }
        }
        // Non-OK results for all three codes are ignored; every result, handled or not, still
        // reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        LinearLayout l;
        isTabChild = true;
        Button btnModifyHead = (Button) findViewById(R.id.setting_content_head_change);
        l = (LinearLayout) findViewById(R.id.setting_content_head_default_line);
        l.setOnClickListener(headClickListener);
        btnModifyHead.setOnClickListener(headClickListener);

        // highlight layout that clicks on
        l = (LinearLayout) findViewById(R.id.setting_about_button);
        addHighlightLayout(l, R.drawable.bar2_setting_light);
        l = (LinearLayout) findViewById(R.id.setting_clear_button);
        addHighlightLayout(l, R.drawable.bar2_setting_light);
        l = (LinearLayout) findViewById(R.id.setting_amrbitrate_button);
        addHighlightLayout(l, R.drawable.bar_setting_bottom_light);
        l.setOnClickListener(new OpenAmrBitRateListener(this));
        l = (LinearLayout) findViewById(R.id.setting_flowstat_button);
        addHighlightLayout(l, R.drawable.bar_setting_top_light);
        l.setOnClickListener(new OpenStatisticListener(this));
        l = (LinearLayout) findViewById(R.id.setting_about_button);
        l.setOnClickListener(new OpenAboutListener(this));
        l = (LinearLayout) findViewById(R.id.setting_clear_button);
        l.setOnClickListener(new ClearSettingClickListener(this));
    }

    private void addHighlightLayout(LinearLayout l, int drawableId) {
        if (highlightLayouts == null) {
            highlightLayouts = new ArrayList<LinearLayoutHolder>(4);
        }
        highlightLayouts.add(new LinearLayoutHolder(this, l, drawableId));
        // Each highlighted layout also gets a touch listener, separate from the click listener
        // onCreate sets.
        l.setOnTouchListener(new UserSettingTouchListener(this));
    }

    final void reloadPortrait() {
        AccountInfo info = PrmService.getInstance().getAccountManager().getAccountCache();

        Logger.logInfo("ReSetHead info.getUserPortrait():"
                + ByteUtils.isNotEmpty(info.getUserOrTrait()));
        // Cached bytes that BitmapFactory cannot decode give a null bitmap, which applyPortrait
        // skips, leaving the current background.
        if (ByteUtils.isNotEmpty(info.getUserOrTrait())) {
            try {
                portraitBytes = info.getUserOrTrait();
                Bitmap bitmap = BitmapFactory.decodeByteArray(info.getUserOrTrait(), 0, info.getUserOrTrait().length);
                applyPortrait(bitmap, false);
            } catch (Exception e) {
                Logger.logInfo("UserSettingActivitiy.ReSetHead error:" + e.getMessage());
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Passes null to the account manager in place of uiHandler; onResume attaches it again.
        PrmService.getInstance().getAccountManager().setUiHandler(null);
    }

    final void dismissProgress() {
        if (progressDialog != null) {
            // Nulling the field lets the next upload build a new dialog.
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    final Intent createPickIntent() {
        Intent intent = null;
        // Asks for a 1:1 crop of portrait_size by portrait_size pixels returned as a bitmap extra;
        // if portrait_size is not a valid integer the exception is logged and null is returned.
        try {
            int size = Integer.valueOf(getText(R.string.portrait_size).toString());

            intent = new Intent(Intent.ACTION_GET_CONTENT, null);
            intent.setType("image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", size);
            intent.putExtra("outputY", size);
            intent.putExtra("return-data", true);
            return intent;
        } catch (Exception e) {
            Logger.logExceptionTagged("getPhotoPickIntent error", e.toString());
            intent = null;
        }
        return intent;
    }

    /**
     * 设置的按键事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the home screen instead of finishing this activity; returning true keeps the
        // base class from handling the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attaches uiHandler first, then redraws the cached portrait unless an upload has started,
        // and shows the cached phone number; any exception is only logged.
        if (PrmService.getInstance() != null) {
            PrmService.getInstance().getAccountManager().setUiHandler(uiHandler);
            try {
                if (headUploading == false) {
                    reloadPortrait();
                }

                TextView phoneText = (TextView) findViewById(R.id.setting_content_phone_text);
                if (PrmService.getInstance() != null && PrmService.getInstance().getAccountManager() != null) {
                    phoneText.setText(PrmService.getInstance().getAccountManager().getAccountCache().getTelNum());
                } else {
                    Logger.logInfo("PrmService.getPrmServiceInstance() is null");
                }
            } catch (Exception e) {
                Logger.logInfo("onResume");
            }
        }
    }
}
