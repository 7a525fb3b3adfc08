package zalronia.venom.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Loads a picture from a URL into an ImageView.
 */
public class NormalLoadPicture {

    private static final String TAG = NormalLoadPicture.class.getSimpleName();

    /**
     * Calls {@link LoadPictureListener#startLoad()} on the calling thread as the load begins,
     * downloads and decodes the picture on an io thread, then shows it on the main thread. A
     * failed load is logged and leaves the view as it is.
     */
    public void getPicture(String url, final ImageView imageView, LoadPictureListener listener) {
        // Runs on the caller's thread before anything is subscribed. The listener must not be
        // null.
        listener.startLoad();
        // subscribeOn puts the download and decode on an io thread. observeOn brings the bitmap
        // back to the main thread, where views may be touched.
        Observable.just(url)
                .subscribeOn(Schedulers.io())
                .map(new Func1<String, Bitmap>() {
                    @Override
                    public Bitmap call(String path) {
                        try {
                            HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
                            InputStream in = connection.getInputStream();
                            try {
                                return BitmapFactory.decodeStream(in);
                            } finally {
                                // Runs whether decoding succeeds or throws, so the stream and the
                                // connection are released either way.
                                in.close();
                                connection.disconnect();
                            }
                        } catch (Exception e) {
                            // Func1 cannot throw checked exceptions. Wrapping sends a bad URL or a
                            // failed download to the error action below.
                            throw new RuntimeException(e);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Without this error action, RxJava 1 would raise
                        // OnErrorNotImplementedException on a failed load.
                        LogUtil.e(TAG, "load picture failed: " + throwable.getMessage());
                    }
                });
    }

    public interface LoadPictureListener {
        void startLoad();
    }
}
