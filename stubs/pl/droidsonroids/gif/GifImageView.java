// Stand-in for android-gif-drawable's GifImageView: the library is served, but its native
// decoder is built for Android alone and cannot load here. A plain ImageView that shows the
// GifDrawable it is given.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    /**
     * Unlike the library, a GIF given through android:src is not made into a GifDrawable here.
     */
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
