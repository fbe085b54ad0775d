/*
 * Shows one image from the URL passed in the "url" extra in a zoomable PhotoView that fills the
 * screen. The image is loaded through Request.image; a toast reports a failed or cancelled load.
 * The action bar's up button closes the activity.
 */
package org.galvovo.android.easybrowser;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.galvovo.android.easybrowser.net.Request;

import uk.co.senab.photoview.PhotoView;

public class ImageViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PhotoView photo = new PhotoView(this);
        setContentView(photo);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The starting intent must carry extras holding a "url" string.
        String url = getIntent().getExtras().getString("url");
        Request.image(this, url, photo, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Failure and cancellation show the same toast; the start and complete callbacks
                // do nothing.
                Toast.makeText(ImageViewActivity.this, "Unable to load image", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Toast.makeText(ImageViewActivity.this, "Unable to load image", Toast.LENGTH_LONG).show();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } 
        return super.onOptionsItemSelected(item);
    }

}
