/*
 * Wraps the WeChat SDK. It lazily creates and registers one IWXAPI, then sends webpage or image
 * messages to a chat or to the timeline, with scene choosing which. sendTeamMemberInvitation
 * builds a thumbnail from the user's logo, taken from the file on disk or else from Fresco's
 * memory cache. It halves the thumbnail until it fits 32768 bytes, falling back to the default
 * head drawable, and encodes it as JPEG. It then shares an invite link carrying the team id.
 * typeID travels as the request transaction.
 */
package com.lannozo.superapp4doctor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class WXNativeSDKWrapper {

    /**
     * The team id is appended directly, e.g. team 42 gives a URL ending in tm_id=42.
     */
    private final static String SHARE_URL = "http://invite.example/application/Invite?tm_id=";

    private static IWXAPI mWXAPI = null;
    private static boolean mInitialized = false;

    public static void initialize(Context context) {
        if(!mInitialized) {
            mWXAPI = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", true);
            mWXAPI.registerApp("YOUR_WX_APP_ID");
            mInitialized = true;
        }
    }

    /**
     * Returns null until initialize has run; unlike the send methods, it does not initialize
     * itself.
     */
    public static IWXAPI getWXAPI() {
        if(!mInitialized) {
            return null;
        }
        return mWXAPI;
    }

    /**
     * Initializes the API as a side effect, then asks the SDK whether WeChat is installed.
     */
    public static boolean isWeixinInstalled(Context context) {
        initialize(context);
        if(mWXAPI == null) {
            return false;
        }
        return mWXAPI.isWXAppInstalled();
    }

    public static void sendTeamMemberInvitation(Context context,
                                                String tuName, long teamId, String teamName, String typeID) {
        String fullPath = User.getLogoPath(NetManagerWrapper.instance().getUin());
        File currFile = new File(fullPath);
        Bitmap bitmap = null;
        boolean bNeedFree = false;
        // A bitmap decoded from the file belongs to this method, so it is recycled after sending.
        // A cached bitmap belongs to Fresco and is left alone.
        if(currFile.exists()) {
            bitmap = BitmapFactory.decodeFile(fullPath);
            bNeedFree = true;
        } else {
            // fall back to the logo already held in Fresco's bitmap memory cache
            Uri uri = User.getLogoUri(NetManagerWrapper.instance().getUin());
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.BITMAP_MEMORY_CACHE)
                    .build();
            ImagePipeline imagePipeline = Fresco.getImagePipeline();

            DataSource<CloseableReference<CloseableImage>> dataSource =
                    imagePipeline.fetchImageFromBitmapCache(request, context);
            try {
                CloseableReference<CloseableImage> imageReference = dataSource.getResult();

                if (imageReference != null) {
                    try {
                        CloseableImage image = imageReference.get();
                        if (image instanceof CloseableBitmap) {
                            bitmap = ((CloseableBitmap) image).getUnderlyingBitmap();
                        }
                    } finally {
                        CloseableReference.closeSafely(imageReference);
                    }
                }
            } finally {
                dataSource.close();
            }
        }

        // shrink the thumbnail until it fits into 32 KB
        if(bitmap != null) {
            // Each pass halves both sides, cutting the byte count to about a quarter. A 256x256
            // ARGB_8888 bitmap has 262144 bytes, which becomes 65536 at 128x128 and 16384 at
            // 64x64, where the loop stops.
            while(bitmap.getByteCount() > 32768) {
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/2, bitmap.getHeight()/2, true);
            }
        }
        // Used when the logo is neither on disk nor in the memory cache, so a thumbnail is always
        // available for encoding.
        if(bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_head_normal);
        }

        StringBuilder sb = new StringBuilder();
        // Title is the inviter's name, the fixed phrase and the team name joined together.
        sb.append(tuName).append("邀请你加入").append(teamName);

        String url = SHARE_URL + teamId;
        byte[] defaultBitmapData = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Encodes as JPEG at quality 85. If encoding throws, defaultBitmapData stays null and
            // the share goes out without a thumbnail.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
            defaultBitmapData = baos.toByteArray();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The description is a fixed notice; typeID tags the request so the SDK response can be
        // matched to it.
        sendWebShareToSession(context, url, sb.toString(), "此邀请只可发给团队成员", defaultBitmapData, typeID);

        if(bNeedFree) {
            bitmap.recycle();
        }

    }

    public static void sendWebShareToSession(Context context, String url, String title, String description, byte[] logoData, String typeID) {
        sendWebShare(context, url, title, description, logoData, typeID, SendMessageToWX.Req.WXSceneSession);
    }

    public static void sendWebShareToTimeline(Context context, String url, String description, byte[] logoData, String typeID) {
        // For the timeline, the caller's text becomes the title and the description is left empty.
        sendWebShare(context, url, description, "", logoData, typeID, SendMessageToWX.Req.WXSceneTimeline);
    }

    public static void sendImageToSession(Context context, Bitmap image, Bitmap thunbImage, String typeID) {
        sendImageShare(context, image, thunbImage, typeID, SendMessageToWX.Req.WXSceneSession);
    }

    public static void sendImageToTimeline(Context context, Bitmap image, Bitmap thunbImage, String typeID) {
        sendImageShare(context, image, thunbImage, typeID, SendMessageToWX.Req.WXSceneTimeline);
    }

    private static void sendWebShare(Context context, String url, String title, String description, byte[] logoData, String typeID, int scene) {
        initialize(context);
        WXWebpageObject wxWebpageObject = new WXWebpageObject();
        wxWebpageObject.webpageUrl = url;
        WXMediaMessage wxMediaMessage = new WXMediaMessage(wxWebpageObject);
        wxMediaMessage.title = title;
        wxMediaMessage.description = description;
        wxMediaMessage.thumbData = logoData;

        SendMessageToWX.Req request = new SendMessageToWX.Req();
        request.message = wxMediaMessage;
        // scene chooses the target: WXSceneSession for a chat, WXSceneTimeline for the timeline.
        request.scene = scene;
        request.transaction = typeID;

        mWXAPI.sendReq(request);
    }

    private static void sendImageShare(Context context, Bitmap image, Bitmap thunbImage, String typeID, int scene) {
        initialize(context);
        // The full image travels in the message object; thunbImage becomes the thumbnail.
        WXImageObject wxImageObject = new WXImageObject(image);
        WXMediaMessage wxMediaMessage = new WXMediaMessage(wxImageObject);
        wxMediaMessage.setThumbImage(thunbImage);

        SendMessageToWX.Req request = new SendMessageToWX.Req();
        request.message = wxMediaMessage;
        request.scene = scene;
        request.transaction = typeID;
        mWXAPI.sendReq(request);
    }

}
