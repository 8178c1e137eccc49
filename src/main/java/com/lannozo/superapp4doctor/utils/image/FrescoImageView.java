/*
 * Extends the Fresco drawee view so it remembers the last URI it was given and, for the
 * two-argument load, how far that load got. The two-argument setImageURI builds a controller whose
 * listener moves mLoadState to FINAL_READY or FAILURE. It uses that state to skip reloading a URI
 * that has already finished. The remembered URI also drives reloadImageURI and invalidateAllCache,
 * and setImageURIOnly sets it without starting a load.
 */
package com.lannozo.superapp4doctor.utils.image;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class FrescoImageView extends SimpleDraweeView {

    private static final String TAG = FrescoImageView.class.getSimpleName();

    private enum LoadState {
        PLACE_HOLDER,
        LOADING,
        FINAL_READY,
        FAILURE
    }

    /**
     * Last URI passed to either setImageURI or to setImageURIOnly; null until one of them is
     * called.
     */
    private Uri mCurrentUri;

    /**
     * Null until the two-argument setImageURI runs; the one-argument setImageURI leaves it as it
     * was.
     */
    private LoadState mLoadState;

    public FrescoImageView(Context context) {
        super(context);
    }

    public FrescoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrescoImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageURI(Uri uri, boolean forceRefreshing){
        // Skips only when forced refresh is off and the same URI already reached FINAL_READY; a
        // URI that failed or is still loading is requested again.
        if (!forceRefreshing &&
                mCurrentUri != null &&
                mCurrentUri.equals(uri) &&
                mLoadState == LoadState.FINAL_READY) {
            return;
        }

        mCurrentUri = uri;

        ControllerListener listener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                // A final-image callback without image info leaves the state unchanged.
                if (imageInfo != null){
                    mLoadState = LoadState.FINAL_READY;
                }
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                mLoadState = LoadState.FAILURE;
            }
        };

        DraweeController ctrl = Fresco.newDraweeControllerBuilder()
                .setCallerContext(null) // optional, pass the calling context to data fetch to help tagging failures
                .setUri(uri)
                .setControllerListener(listener)
                .build();
        setController(ctrl);

        mLoadState = LoadState.LOADING;
    }

    public void setImageURIOnly(Uri uri){
        mCurrentUri = uri;
    }


    public void invalidateAllCache() {
        // Removes the remembered URI from the pipeline memory cache and from both disk caches,
        // with a disk key built from the URI string; does nothing when no URI is remembered.
        if (mCurrentUri != null) {
            Fresco.getImagePipeline().evictFromMemoryCache(mCurrentUri);
            Fresco.getImagePipelineFactory().getMainDiskStorageCache().remove(new SimpleCacheKey(mCurrentUri.toString()));
            Fresco.getImagePipelineFactory().getSmallImageDiskStorageCache().remove(new SimpleCacheKey(mCurrentUri.toString()));
        }
    }


    public static void clearMemoryCaches(){
        Fresco.getImagePipeline().clearMemoryCaches();
    }


    public void reloadImageURI() {
        // Goes through the one-argument setImageURI, so no skip check applies and the load state
        // is not updated.
        setImageURI(mCurrentUri);
    }
    @Override
    public void setImageURI(Uri uri){
        mCurrentUri = uri;
        super.setImageURI(uri);
    }

      public void setPlaceholderImage(int resID){
          GenericDraweeHierarchy hierarchy = super.getHierarchy();
          // Sets the placeholder only when a hierarchy is present.
          if (hierarchy != null){
              hierarchy.setPlaceholderImage(resID);
          }
      }

    private boolean isLocalFileExist(Uri uri) {
        try {
            File f = new File(new URI(uri.toString()));
            return f.exists();
        } catch (URISyntaxException e) {
            return false;
        }
    }

}
