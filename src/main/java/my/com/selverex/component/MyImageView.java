package my.com.selverex.component;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that tells its listener, with itself, each time its image or image matrix is set.
 * setImageBitmap goes through setImageDrawable.
 */
public class MyImageView extends ImageView {
    // Not initialised here: ImageView's constructor may call setImageDrawable before field
    // initialisers run.
    private OnImageChangeListener onImageChangeListener;

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnImageChangedListener(OnImageChangeListener listener) {
        onImageChangeListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        imageChanged();
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        super.setImageMatrix(matrix);
        imageChanged();
    }

    private void imageChanged() {
        if (onImageChangeListener != null) {
            onImageChangeListener.onImageChanged(this);
        }
    }

    public interface OnImageChangeListener {
        void onImageChanged(ImageView view);
    }
}
