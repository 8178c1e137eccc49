/*
 * Displays one image, whose URI string comes in the "image_stream" extra, and closes with a fade
 * on any touch that reaches the activity. When image_src_type is 0 the URI is loaded as it is.
 * Otherwise the URI is treated as a local file: its pixel size is read without decoding, fitted to
 * the screen through getSuitableXY, and used as the view's minimum size. A file larger than
 * RAW_MAX_IMAGE_SIZE is loaded through a Fresco request resized to that fitted size.
 */
package com.lannozo.superapp4doctor.ui.chatting;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.io.File;

public class ShowImageActivity extends BaseActivity {
    
    private FrescoImageView mImg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);

        mImg = (FrescoImageView)findViewById(R.id.iv_Image);

        Intent intent = getIntent();
        String uri = intent.getStringExtra("image_stream");
        Uri imageUri = Uri.parse(uri);
        // Defaults to 1 when the extra is absent, so only an explicit 0 skips the sizing path.
        int type = getIntent().getIntExtra("image_src_type", 1);

        if (type == 0) {
            mImg.setImageURI(imageUri);
        } else {  // 需要根据屏幕宽高计算合适的显示尺寸
            BitmapFactory.Options option = new BitmapFactory.Options();
            // Only outWidth and outHeight are filled in; no bitmap is allocated.
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageUri.getPath(), option);
            int[] suitableWH = new int[2];
            // If no size was read, suitableWH stays {0, 0}, which also rules out the resize branch
            // below.
            if (option.outWidth != 0 && option.outHeight != 0) {
                Display display = getWindowManager().getDefaultDisplay();
                if (display != null) {
                    CommonMethod.getInstance().getSuitableXY(option.outWidth, option.outHeight,
                            display.getWidth(), display.getHeight(), suitableWH);
                    mImg.setMinimumWidth(suitableWH[0]);
                    mImg.setMinimumHeight(suitableWH[1]);
                }
            }
            // File.length() returns 0 for a missing file, so such a path falls through to a plain
            // setImageURI.
            File bgFile = new File(imageUri.getPath());
            // 如果源文件太大，则按比例进行压缩
            if (bgFile.length() > Constant.RAW_MAX_IMAGE_SIZE && suitableWH[0] > 0) {
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(imageUri)
                        .setResizeOptions(new ResizeOptions(suitableWH[0], suitableWH[1]))
                        .build();
                // setOldController lets the pipeline reuse the view's current controller rather
                // than start from an empty one.
                PipelineDraweeController controller = (PipelineDraweeController) Fresco
                        .newDraweeControllerBuilder()
                        .setOldController(mImg.getController())
                        .setImageRequest(request)
                        .build();
                mImg.setController(controller);
            } else {
                mImg.setImageURI(imageUri);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without doing anything.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that no view consumes, normally the first ACTION_DOWN, closes the viewer.
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        return super.onTouchEvent(event);
    }

    @Override
    public String getActiveShortName() {
        return "si_act";
    }
}
