/*
 * Activity that shows one photo inside a box scaled from the caller's crop field and lets the user
 * drag, pinch-zoom, turn it by quarter turns or swap it for another photo, then returns the
 * resulting matrix in the caller's units. onCreate reads the photo path, box size and starting
 * matrix from the extras, sets up the image loader and sizes the view; the bitmap loads once the
 * view has been laid out. Drag, zoom and rotation all edit the shared matrix m and pass it through
 * limitDrag, which keeps the photo covering the view before it is shown. Picking a new photo goes
 * through onActivityResult, which fits the new bitmap and resets m, MinScale and RotateScale.
 * Confirming divides the shown matrix by ImageScale and returns it with the new path and the
 * low-resolution flag.
 */
package my.com.selverex.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;

import my.com.selverex.R;
import my.com.selverex.util.BaseActivity;
import my.com.selverex.util.Utils;

public class ImageCrop extends BaseActivity {

    ImageView btnRotate, btnChangePhoto, imgConfirm, imgCancel;
    LinearLayout imgRotate, imgChangePhoto;
    RelativeLayout layoutLowRes;
    /**
     * Request code for the gallery activity; onActivityResult only acts on results carrying this
     * code.
     */
    private static int RESULT_CHANGE_IMAGE = 1;
    /**
     * Touch modes: ACTION_DOWN sets DRAG, a second finger far enough away sets ZOOM, and lifting
     * any finger sets NONE, which makes later moves do nothing.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    DisplayImageOptions options;
    /**
     * dispWidth and dispHeight are the caller's field size; they set the on-screen box and also
     * say whether that box is landscape or portrait.
     */
    int dispWidth, dispHeight, bitmapWidth, bitmapHeight;
    int ImageViewPageIndex = 0;
    int ImageViewBoxIndex = 0;
    /**
     * Ratio of the current finger spacing to the spacing when the second finger went down.
     */
    float scale;
    /**
     * start is where the first finger touched, so moves give the total offset since the gesture
     * began; mid is the midpoint of the first two fingers.
     */
    PointF start = new PointF(), mid = new PointF(); 
    /**
     * savedMatrix is the matrix at gesture start, boxMatrix is the caller's matrix scaled to the
     * screen, and m is the working matrix that drag, zoom and rotation edit and apply.
     */
    Matrix savedMatrix = new Matrix(), boxMatrix = new Matrix(), m = new Matrix();
    /**
     * RotateScale holds the extra scale-up the last turn applied, so the next turn can undo it
     * first; RotateAdj is the frame offset limitDrag works out for quarter turns.
     */
    float oldDist = 1f, RotateScale = 1f, RotateAdj = 0f;
    float oriWidth = 0;
    /**
     * Smallest scale handed back to the caller; zero from the extras means it is worked out from
     * the starting matrix.
     */
    float MinScale = 1f;
    /**
     * Factor from the caller's field units to screen pixels; the confirm handler divides by it
     * again.
     */
    float ImageScale = 0f;
    float actualWidth = 0, actualHeight = 0;
    int mode = NONE, RunOnce = 0;
    /**
     * Stays empty unless a new photo was picked; it is returned as "newUri".
     */
    String newUri = "";
    String uri = "";
    /**
     * True while a newly picked photo is loading, which makes the confirm button show a wait
     * message instead of returning.
     */
    Boolean isPhotoRender=false;
    Boolean isLowRes=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before any findViewById call below can find the views.
        setContentView(R.layout.imagecrop);
        ImageView image = (ImageView) findViewById(R.id.imageCrop);
        btnRotate = (ImageView) findViewById(R.id.btnRotate);
        btnChangePhoto = (ImageView) findViewById(R.id.btnChangePhoto);
        imgRotate = (LinearLayout) findViewById(R.id.imgRotate);
        imgChangePhoto = (LinearLayout) findViewById(R.id.imgChangePhoto);
        imgConfirm = (ImageView) findViewById(R.id.imgConfirm);
        imgCancel = (ImageView) findViewById(R.id.imgCancel);
        layoutLowRes=(RelativeLayout)findViewById(R.id.layoutLowRes);

        // Get the Intent that started this activity and extract the parameters
        Bundle b = getIntent().getExtras();
        // The extras bundle is read without a null check, and "Matrix" has to hold a full
        // nine-value matrix for setValues.
        uri = b.getString("ImageUri"); // Pass though the image URL, length and width of cropping box on the screen
        dispWidth = b.getInt("DispWidth");
        dispHeight = b.getInt("DispHeight");
        oriWidth = b.getFloat("oriCropWidth");
        ImageViewPageIndex = b.getInt("pageIndex");
        ImageViewBoxIndex = b.getInt("boxIndex");
        MinScale = b.getFloat("minScale");
        boxMatrix.setValues(b.getFloatArray("Matrix"));
        actualWidth = b.getFloat("actualWidth");
        actualHeight = b.getFloat("actualHeight");

        // Setup UIL configuration and initialise ImageLoader
        InitImageLoader();

        // Init Image View for Cropping
        InitImageViewCrop(image);

        // Rotation button for Image
        imgRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateClick();
            }
        });

        btnRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateClick();
            }
        });

        // Confirmation button
        imgConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                // If not finished render photo, prompt user to wait
                if(isPhotoRender){
                    Toast.makeText(getApplicationContext(), getString(R.string.info_image_crop_wait_render), Toast.LENGTH_SHORT).show();                
                }else{
                    // The shown matrix is scaled by 1/ImageScale, which scales its translation as
                    // well, so the caller gets values in its own field units; for example with
                    // ImageScale 3.24 an on-screen scale of 6.48 comes back as 2.
                    ImageView image = (ImageView) findViewById(R.id.imageCrop);
                    float[] values = new float[9];
                    boxMatrix.set(image.getImageMatrix());
                    boxMatrix.postScale(1 / ImageScale, 1 / ImageScale);
                    boxMatrix.getValues(values);
                    // Return the new Matrix and new Image Uri back to editor thru intent
                    Intent resultIntent = new Intent();
                    // The page and box indexes from the extras are echoed back so the caller can
                    // tell which field this result belongs to.
                    resultIntent.putExtra("returnMatrix", values);
                    resultIntent.putExtra("returnPageIndex", ImageViewPageIndex);
                    resultIntent.putExtra("returnBoxIndex", ImageViewBoxIndex);
                    resultIntent.putExtra("oriCropWidth", oriWidth);
                    resultIntent.putExtra("minScale", MinScale);
                    resultIntent.putExtra("newUri", newUri);
                    resultIntent.putExtra("lowRes", isLowRes);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }
        });

        // Change Photo
        imgChangePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePhotoClick();
            }
        });

        btnChangePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePhotoClick();
            }
        });

        // Cancel functionality
        imgCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel goes through onBackPressed, so no result intent is built here.
                onBackPressed();
            }
        });

        // If accidentally pass in null URL in Selverex Editor, auto change photo
        if (uri == null || uri.isEmpty()) {
            // With no photo path there is nothing to crop, so the gallery opens at once and
            // onActivityResult loads its pick or leaves if it is cancelled.
            changePhoto();
        }
    }

    /* ------------------------- IMAGELOADER FUNCTIONS ---------------------------------*/
    // Initialise ImageLoader
    private void InitImageLoader() {
        // The loader is a shared singleton; it is destroyed first so the configuration built below
        // is the one that takes effect.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }

        // Get cache dir
        File cacheDir = Utils.getCacheDir(getApplicationContext(), "selverex_editor");

        // Build loader configuration sized to half the screen width
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .diskCacheExtraOptions(getWindowManager().getDefaultDisplay().getWidth() / 2, getWindowManager().getDefaultDisplay().getWidth() / 2, null)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .build();

        // Default options for ImageLoader
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // The disk cache keeps decoded images no larger than half the screen width on each side,
        // and the display options skip the memory cache, follow EXIF orientation and decode to
        // RGB_565 at two bytes per pixel.
        ImageLoader.getInstance().init(config);
    }

    /* ------------------------- IMAGE VIEW FUNCTIONS ---------------------------------*/
    // Initialise Image View To Desired Scale
    private void InitImageViewCrop(final ImageView image) {
        // Set scaling factor according to receiving image size and display size
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The box may use at most 90% of the screen width and 60% of its height; on a 1080x1920
        // screen that is 972x1152.
        int width = (int) (size.x * 0.9);
        int height = (int) (size.y * 0.6);

        // Portrait or Landscape
        if (dispWidth >= dispHeight) {
            // A landscape or square field is fitted to the width, a portrait field to the height;
            // a 300x200 field on that screen gives ImageScale 972/300 = 3.24 and a 972x648 view.
            ImageScale = (float) width / (float) dispWidth;
        } else {
            ImageScale = (float) height / (float) dispHeight;
        }

        // Scaling the caller's matrix by ImageScale moves its scale and translation into screen
        // pixels for the resized view.
        boxMatrix.postScale(ImageScale, ImageScale);
        boxMatrix.postRotate(360);

        // Set Layout Params
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(dispWidth * ImageScale), Math.round(dispHeight * ImageScale), Gravity.CENTER);
        image.setLayoutParams(params);
        image.setImageMatrix(boxMatrix);
        // m starts as this matrix so the first drag or turn begins from what is shown.
        m.set(boxMatrix);
        float[] values = new float[9];
        m.getValues(values);

        // A quarter turn moves the scale into the skew slot and leaves the X scale at zero, so the
        // skew magnitude is used then.
        if (MinScale == 0) {
            if (Math.abs(values[Matrix.MSCALE_X]) == 0) {
                MinScale = Math.abs(values[Matrix.MSKEW_X]);    // Use SKEW_X when SCALE_X is zero (rotated image)
            } else {
                MinScale = Math.abs(values[Matrix.MSCALE_X]);
            }
        }

        // The load waits for the first layout so the view has its real size; the listener removes
        // itself, so the load is started once.
        image.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Load image into UIL
                ImageSize targetSize = new ImageSize(getWindowManager().getDefaultDisplay().getWidth() / 2, getWindowManager().getDefaultDisplay().getWidth() / 2);
                // The path is given to the loader as a file URI.
                ImageLoader.getInstance().loadImage("file:///" + uri, targetSize, options, new SimpleImageLoadingListener() {
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        image.setImageBitmap(loadedImage);
                        // Touch is attached only after a bitmap is set, because the touch code
                        // reads the drawable's size.
                        image.setOnTouchListener(imageViewTouchListener);
                        // Check low resolution
                        isLowRes=checkLowResolution(image, image.getImageMatrix(),uri, 1f, true);
                    }
                });
                Utils.removeOnGlobalLayoutListener(image, this);
            }
        });
    }

    /**
     * Turns the photo a quarter turn clockwise about the view centre each click and rescales it
     * when it no longer covers the view.
     */
    private void rotateClick() {
        // Rotate of 90 degree each time
        ImageView image = (ImageView) findViewById(R.id.imageCrop);
        RectF bitmapRect = new RectF();

        // Get screen size of image box
        int width = image.getWidth();
        int height = image.getHeight();
        if (image.getDrawable() != null) {
            // The drawable bounds are mapped through m after the turn, giving the photo's
            // on-screen size in its new direction.
            bitmapRect.right = image.getDrawable().getIntrinsicWidth();
            bitmapRect.bottom = image.getDrawable().getIntrinsicHeight();

            // The pivot uses integer halves of the view size.
            m.postRotate(90, image.getWidth() / 2, image.getHeight() / 2);
            m.mapRect(bitmapRect);

            int rotWidth = (int) bitmapRect.width();
            int rotHeight = (int) bitmapRect.height();
            float[] values = new float[9];
            m.getValues(values);

            // If the last turn scaled up, that scale-up is undone and MinScale goes back to the
            // matrix scale divided by RotateScale; otherwise if the turned photo is narrower or
            // shorter than the view, it is scaled up to fill that side. For example a 900 px wide
            // view and a 600 px wide turned photo give RotateScale 1.5. The values are read before
            // postScale, so MinScale multiplies the pre-scaled magnitude.
            if (RotateScale > 1) {
                m.postScale(1 / RotateScale, 1 / RotateScale);
                if (Math.abs(values[Matrix.MSCALE_X]) == 0) {
                    MinScale = 1 * Math.abs(values[Matrix.MSKEW_X]) / RotateScale;   // Use SKEW_X when SCALE_X is zero (rotated image)
                } else {
                    MinScale = 1 * Math.abs(values[Matrix.MSCALE_X]) / RotateScale;
                }
                RotateScale = 1;
            } else if (rotWidth < width) {
                RotateScale = (float) width / rotWidth;
                if (Math.abs(values[Matrix.MSCALE_X]) == 0) {
                    MinScale = RotateScale * Math.abs(values[Matrix.MSKEW_X]);    // Use SKEW_X when SCALE_X is zero (rotated image)
                } else {
                    MinScale = RotateScale * Math.abs(values[Matrix.MSCALE_X]);
                }
                m.postScale(RotateScale, RotateScale);
            } else if (rotHeight < height) {
                RotateScale = (float) height / rotHeight;
                if (Math.abs(values[Matrix.MSCALE_X]) == 0) {
                    MinScale = RotateScale * Math.abs(values[Matrix.MSKEW_X]);    // Use SKEW_X when SCALE_X is zero (rotated image)
                } else {
                    MinScale = RotateScale * Math.abs(values[Matrix.MSCALE_X]);
                }
                m.postScale(RotateScale, RotateScale);
            }

            image.setImageMatrix(m);
            // A zero offset means limitDrag only pulls the turned photo back over the view;
            // postScale above scales about the origin and can shift it.
            limitDrag(0, 0, m, image);
        }
    }

    private void changePhotoClick(){
        // Opens the gallery for one photo; REORDER_TO_FRONT brings an existing gallery activity
        // forward, and its pick comes back through onActivityResult.
        Intent galleryIntent = new Intent(this, FragmentGalleryMaster.class);
            Bundle b = new Bundle();
            b.putInt("photoQuantity", 1);
            galleryIntent.putExtras(b);
            galleryIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); // Reorder activity to front
            startActivityForResult(galleryIntent, RESULT_CHANGE_IMAGE);
    }

    private View.OnTouchListener imageViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Allow single finger drag and pinch zoom
            viewOnTouchAction(v, event);
            // Returning true claims the whole gesture, so the view keeps getting the MOVE and UP
            // events after ACTION_DOWN.
            return true;
        }
    };

    /**
     * Straight-line distance between the first two pointers, for example 5 for offsets of 3 and 4;
     * callers use it only when a second pointer is down.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /* ------------------------- CHANGE IMAGE FUNCTIONS ---------------------------------*/
    // Change Photo Function
    private void changePhoto() {
        // Same gallery launch as changePhotoClick; it is used when onCreate gets no photo path.
        Intent galleryIntent = new Intent(this, FragmentGalleryMaster.class);
        Bundle b = new Bundle();
        b.putInt("photoQuantity", 1);
        galleryIntent.putExtras(b);
        galleryIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); // Reorder activity to front
        startActivityForResult(galleryIntent, RESULT_CHANGE_IMAGE);
    }
    
    /**
     * Estimates how many pixels of the original file would span the view under matrix m scaled
     * further by tempScale, and flags the photo as low resolution when that is below 2.5 times the
     * field's actual size.
     */
    private Boolean checkLowResolution(ImageView image, Matrix m, String imageUri, Float tempScale, Boolean display){
        Boolean resultFlag=false;
        
        Float targetWidth=Math.round(actualWidth)*2.5f; // 2.5x scale of actual width of selected field
        Float targetHeight=Math.round(actualHeight)*2.5f; // 2.5x scale of actual height of selected field
        float[] values = new float[9];
        m.getValues(values);
        // The sign pattern of SKEW_X and SCALE_Y tells the quarter turn, and the non-zero one of
        // the two carries the scale magnitude.
        Float SKEW_X = values[Matrix.MSKEW_X];
        Float SCALE_Y = values[Matrix.MSCALE_Y];
        Float SCALE = null;
        
        // Check for SKEW_X or SCALE_Y dependent on image rotation
        if (SKEW_X >= 0 && SCALE_Y > 0) {
            SCALE = SCALE_Y;
        } else if (SKEW_X < 0 && SCALE_Y >= 0) {
            SCALE = SKEW_X;
        } else if (SKEW_X <= 0 && SCALE_Y < 0) {
            SCALE = SCALE_Y;
        } else {
            SCALE = SKEW_X;
        }
        SCALE=Math.abs(SCALE);
        
        // Read the photo bounds without loading it into memory
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeFile only fills in the file's width and height
        // without decoding pixels.
        BitmapFactory.decodeFile(imageUri, options);
        int photoWidth = options.outWidth;  // Original Width
        int photoHeight = options.outHeight;    // Original Height
        int exifRotation=Utils.getExifRotation(imageUri);
        
        Log.e("exifRotation", ""+exifRotation);
        Log.e("getIntrinsicWidth", ""+image.getDrawable().getIntrinsicWidth());
        Log.e("recentScale", ""+SCALE);
        Log.e("view.getWidth()", ""+image.getWidth());
        
        // View size divided by the drawable's scaled size is the share of the photo visible across
        // the view; times the file size it gives file pixels. For example a 900 px view, 540 px
        // drawable, SCALE 2 and tempScale 1 give 900/1080 of a 3000 px file, about 2500 px.
        Integer currentWidth, currentHeight;
        
        // Check Exif rotation
        if(exifRotation!=0 && exifRotation!=180){
            // 90 or 270
            currentWidth=Math.round(photoHeight*(image.getWidth()/(image.getDrawable().getIntrinsicWidth()*SCALE*tempScale)));
            // For a 90 or 270 EXIF turn, the file's stored width and height lie across the
            // displayed ones, so the file height pairs with the view width.
            currentHeight=Math.round(photoWidth*(image.getHeight()/(image.getDrawable().getIntrinsicHeight()*SCALE*tempScale)));
        }else{
            // 0 or 180
            currentWidth=Math.round(photoWidth*(image.getWidth()/(image.getDrawable().getIntrinsicWidth()*SCALE*tempScale)));
            currentHeight=Math.round(photoHeight*(image.getHeight()/(image.getDrawable().getIntrinsicHeight()*SCALE*tempScale)));
        }
        
        // Existing photo lower resolution than minimum req of photo
        if(currentWidth<Math.round(targetWidth)){
            // Continuing the example, an actual width of 800 gives a target of 2000, so 2500 px is
            // not low; only one side falling short is enough to set the flag.
            resultFlag=true;
        }else if(currentHeight<Math.round(targetHeight)){
            resultFlag=true;
        }
               
        // Display low res warning
        if(display){
            // The warning layer is only touched when display is true; the zoom check passes false
            // so a refused zoom leaves the banner as it was.
            if(resultFlag){
                    layoutLowRes.setVisibility(View.VISIBLE);  
                    layoutLowRes.bringToFront();
            }else{
                layoutLowRes.setVisibility(View.INVISIBLE);
            }
        }
        
        return resultFlag;
    }

    /* ------------------------- VIEW ONTOUCH FUNCTIONS ---------------------------------*/
    // Control zoom and scroll of Image View
    private void viewOnTouchAction(View v, MotionEvent event) {
        final ImageView imageView = (ImageView) v;

        // Masking removes the pointer index bits, so POINTER_DOWN and POINTER_UP match whichever
        // finger caused them.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // Touch on Image
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts from a snapshot of the shown matrix, and every move rebuilds
                // from it.
                savedMatrix.set(imageView.getImageMatrix());
                start.set(event.getX(), event.getY());
                mode = DRAG;
                break;

            // Additional Touch above first Touch
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                // A second finger closer than 10 px does not start a zoom, keeping oldDist well
                // away from zero before it becomes a divisor.
                if (oldDist > 10f) {
                    savedMatrix.set(imageView.getImageMatrix());
                    midPoint(mid, event);
                    mode = ZOOM;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // After any finger lifts, moves are ignored until a fresh ACTION_DOWN starts a new
                // gesture.
                mode = NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                // The offset is the first pointer's total movement since ACTION_DOWN; in ZOOM it
                // is also passed to limitDrag, so that finger's drift moves the photo while
                // zooming.
                float distX = event.getX() - start.x;
                float distY = event.getY() - start.y;

                // Dragging
                if (mode == DRAG) {
                    // Restarting from savedMatrix makes the offset absolute, so movements do not
                    // add up from one event to the next.
                    m.set(savedMatrix);
                    limitDrag(distX, distY, m, imageView);
                }
                // Zooming
                else if (mode == ZOOM) {
                    float newDist = spacing(event);
                    // Spacing of 5 px or less is ignored, so nearly touching fingers do not shrink
                    // the photo.
                    if (newDist > 5f) {
                        float[] values = new float[9];
                        m.set(savedMatrix);
                        savedMatrix.getValues(values);
                        scale = newDist / oldDist;

                        int mappedWidth, mappedHeight;
                        float SCALE;
                        float SKEW_X = values[Matrix.MSKEW_X];
                        float SCALE_Y = values[Matrix.MSCALE_Y];

                        // Same turn test as checkLowResolution; for quarter turns the drawable's
                        // width and height are swapped so they line up with the view's axes.
                        if (SKEW_X >= 0 && SCALE_Y > 0) {
                            SCALE = SCALE_Y;
                            mappedWidth = imageView.getDrawable().getIntrinsicWidth();
                            mappedHeight = imageView.getDrawable().getIntrinsicHeight();
                        } else if (SKEW_X < 0 && SCALE_Y >= 0) {
                            SCALE = SKEW_X;
                            mappedWidth = imageView.getDrawable().getIntrinsicHeight();
                            mappedHeight = imageView.getDrawable().getIntrinsicWidth();
                        } else if (SKEW_X <= 0 && SCALE_Y < 0) {
                            SCALE = SCALE_Y;
                            mappedWidth = imageView.getDrawable().getIntrinsicWidth();
                            mappedHeight = imageView.getDrawable().getIntrinsicHeight();
                        } else {
                            SCALE = SKEW_X;
                            mappedWidth = imageView.getDrawable().getIntrinsicHeight();
                            mappedHeight = imageView.getDrawable().getIntrinsicWidth();
                        }

                        SCALE = Math.abs(SCALE);
                        // The size the photo would have after this pinch; for example 540x360 at
                        // SCALE 2 and a pinch of 0.8 gives 864x576, which a 900x600 view refuses,
                        // so the photo cannot be zoomed smaller than the view.
                        int currentWidth = Math.round(mappedWidth * SCALE * scale);
                        int currentHeight = Math.round(mappedHeight * SCALE * scale);

                        // Check if image size after resizing is smaller than field size of desired placeholder. Stop Zooming if smaller
                        if (currentWidth >= imageView.getWidth() && currentHeight >= imageView.getHeight()) {
                            // Stop zooming if the photo would become low resolution. A refused zoom
                            // leaves the matrix, and so the flag, as they were.
                            if (!checkLowResolution(imageView, savedMatrix,uri, scale, false)){
                                isLowRes=false;
                                // The zoom pivots on the view centre, not on the finger midpoint.
                                m.postScale(scale, scale, imageView.getWidth() / 2, imageView.getHeight() / 2);
                                limitDrag(distX, distY, m, imageView);
                            }
                        }
                    }
                }
                break;
            // A cancel leaves mode as it was until the next ACTION_DOWN resets it.
            case MotionEvent.ACTION_CANCEL:
                break;
        }
    }

    /* ------------------------- ACTIVITY RESULT FUNCTIONS ---------------------------------*/
    // Activity Result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The loader singleton is re-initialised with this screen's configuration on every return,
        // whatever the result.
        InitImageLoader();

        if (requestCode == RESULT_CHANGE_IMAGE && resultCode == RESULT_OK && data != null) {
            // The gallery returns paths joined by "|"; the pipe is escaped because split takes a
            // regular expression.
            String image = data.getStringExtra("data");
            String[] imgArray = image.split("\\|");
            
            // The flag is cleared only when a load callback completes.
            isPhotoRender=true; // Block confirmation until the new photo is rendered
            // Loop thru array of new photos
            for (int ii = 0; ii < imgArray.length; ii++) {
                // Each path overwrites newUri and starts its own load; the callbacks read the
                // newUri field when they finish, so uri takes whatever newUri holds then.
                final ImageView imgView = (ImageView) findViewById(R.id.imageCrop);
                final Matrix newMatrix = new Matrix();
                // This new Uri will be sent back thru intent to Selverex Editor
                newUri = imgArray[ii];

                // UIL with callback
                ImageSize targetSize = new ImageSize(getWindowManager().getDefaultDisplay().getWidth() / 2, getWindowManager().getDefaultDisplay().getWidth() / 2);
                // The same half-screen-width target size and options as the first load are used.
                ImageLoader.getInstance().loadImage("file:///" + newUri, targetSize, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        final int photoWidth = loadedImage.getWidth();
                        final int photoHeight = loadedImage.getHeight();

                        final int viewWidth = imgView.getWidth();
                        final int viewHeight = imgView.getHeight();

                        final float resizeScaleX = (float) viewWidth / (float) photoWidth;    // Scale to fit view width
                        final float resizeScaleY = (float) viewHeight / (float) photoHeight;    // Scale to fit view height
                        float newResizeScale, dX, dY;
                        imgView.setImageBitmap(loadedImage);

                        // replace old image uri with new image uri
                        uri = newUri;

                        // Landsacpe or Portrait
                        if (viewWidth >= viewHeight) {
                            // A cover fit: the width fit is used unless it leaves the photo
                            // shorter than the view, then the height fit; portrait views do the
                            // reverse. A 900x600 view and a 400x400 photo give 2.25, a 900x900
                            // photo.
                            if (resizeScaleX * photoHeight < viewHeight) {
                                newResizeScale = resizeScaleY;
                            } else {
                                newResizeScale = resizeScaleX;
                            }
                        } else {
                            if (resizeScaleY * photoWidth < viewWidth) {
                                newResizeScale = resizeScaleX;
                            } else {
                                newResizeScale = resizeScaleY;
                            }
                        }

                        // Get translation value
                        float newPhotoWidth = newResizeScale * photoWidth;
                        // Any overflow is split evenly so the photo is centred; in the example dX
                        // is 0 and dY is -(900-600)/2 = -150.
                        if (newPhotoWidth > viewWidth) {
                            dX = (newPhotoWidth - viewWidth) * -1 / 2;
                        } else {
                            dX = 0;
                        }
                        float newPhotoHeight = newResizeScale * photoHeight;
                        if (newPhotoHeight > viewHeight) {
                            dY = (newPhotoHeight - viewHeight) * -1 / 2;
                        } else {
                            dY = 0;
                        }

                        // Set Minimum Scale
                        MinScale = ImageScale * newResizeScale;
                        // The new photo starts unturned, so no earlier turn's scale-up is left to undo.
                        RotateScale = 1;

                        // The matrix is built fresh with scale then translation and no turn, so
                        // the new photo starts upright.
                        newMatrix.postScale(newResizeScale, newResizeScale);
                        newMatrix.postTranslate(dX, dY);
                        imgView.setImageMatrix(newMatrix);
                        // m follows the new matrix so later drags and turns start from it.
                        m.set(newMatrix);
                        
                        // Check low resolution
                        isLowRes=checkLowResolution(imgView, newMatrix,uri,1f, true);
                        
                        imgView.setOnTouchListener(imageViewTouchListener);
                        
                        // Enable onTouch and Confirmation
                        isPhotoRender=false;  
                    }
                });
            }
        } else if (requestCode == RESULT_CHANGE_IMAGE && resultCode == RESULT_CANCELED) {
            onBackPressed();
        }
    }

    /* -------------------------- LIMIT IMAGE VIEW DRAGGING ---------------------------------*/
    // Limit drag to prevent dragging the photo out of the view
    // m is current matrix and image is the view passed in
    private void limitDrag(float distX, float distY, Matrix m, ImageView image) {
        // Keeps the photo covering the view after adding (distX, distY) to m's translation, then
        // writes the result back into m and shows it. For a turned photo the matrix is first
        // turned back about the view centre so its edges line up with the axes, clamped there, and
        // turned again.
        Matrix newM = new Matrix();
        float[] values = new float[9];
        float[] newValues = new float[9];
        m.getValues(values);
        float tX = values[Matrix.MTRANS_X] + distX;
        float tY = values[Matrix.MTRANS_Y] + distY;

        float tempRotate = 0;
        float SKEW_X = values[Matrix.MSKEW_X];
        float SCALE_Y = values[Matrix.MSCALE_Y];
        int rectWidth = 0;
        int rectHeight = 0;

        // Get mapped bound rect of photo
        RectF bitmapRect = new RectF();
        bitmapRect.right = image.getDrawable().getIntrinsicWidth();
        bitmapRect.bottom = image.getDrawable().getIntrinsicHeight();
        m.mapRect(bitmapRect);
        rectWidth = (int) bitmapRect.width();
        rectHeight = (int) bitmapRect.height();
        int width = image.getWidth();    // Screen width of image view
        int height = image.getHeight();

        // From the signs of SKEW_X and SCALE_Y: upright has SCALE_Y positive, 90 has SKEW_X
        // negative, 180 has SCALE_Y negative, and 270 has SKEW_X positive with SCALE_Y zero.
        if (SKEW_X >= 0 && SCALE_Y > 0) {
            tempRotate = 0;
            RotateAdj = 0;
        } else if (SKEW_X < 0 && SCALE_Y >= 0) {
            tempRotate = 90;
            rectWidth = (int) bitmapRect.height();
            rectHeight = (int) bitmapRect.width();
            width = image.getHeight();
            height = image.getWidth();
            // Turning the view rectangle back about its centre swaps its sides and shifts its
            // origin by half their difference; the field's shape stands in for the view's shape. A
            // 900x600 view gives 600x900 spanning x 150 to 750 and y -150 to 750, so RotateAdj is
            // 150; a 600x900 view gives -150.
            if (dispWidth >= dispHeight) {
                RotateAdj = Math.abs(width - height) / 2;  // Landscape
            } else {
                RotateAdj = Math.abs(width - height) * -1 / 2;   // Portrait
            }
        } else if (SKEW_X <= 0 && SCALE_Y < 0) {
            tempRotate = 180;
            RotateAdj = 0;
        } else if (SKEW_X >= 0 && SCALE_Y >= 0) {
            tempRotate = 270;
            rectWidth = (int) bitmapRect.height();
            rectHeight = (int) bitmapRect.width();
            width = image.getHeight();
            height = image.getWidth();
            if (dispWidth >= dispHeight) {
                RotateAdj = Math.abs(width - height) / 2;   // Landscape
            } else {
                RotateAdj = Math.abs(width - height) * -1 / 2;   // Portrait
            }
        }

        // Rotate to initial position to limit left and right using Matrix m
        if (tempRotate != 0) {
            // The offset is added before turning back, so it is clamped in the upright frame
            // together with the translation.
            values[Matrix.MTRANS_X] = tX;
            values[Matrix.MTRANS_Y] = tY;
            newM.setValues(values);
            newM.postRotate(-1 * tempRotate, image.getWidth() / 2, image.getHeight() / 2);
            newM.getValues(newValues); // Get Matrix value for limiting
            tX = newValues[Matrix.MTRANS_X];    // Translation is new Translation
            tY = newValues[Matrix.MTRANS_Y];
        }

        // Horizontal
        if ((rectWidth + tX) < (width + RotateAdj)) {
            // If the right edge falls inside the view's right side, the photo is pinned right;
            // otherwise a left edge past the left side is pinned left. In the 900x600 example tX
            // stays between 750 - rectWidth and 150.
            tX = width - rectWidth + RotateAdj;
        } else if (tX > (0 + RotateAdj)) {
            tX = 0 + RotateAdj;
        }

        // Vertical
        if ((rectHeight + tY) < (height - RotateAdj)) {
            // Vertical bounds use -RotateAdj, because turning back moves the upright frame's top
            // and left in opposite directions.
            tY = height - RotateAdj - rectHeight;
        } else if (tY > (0 - RotateAdj)) {
            tY = 0 - RotateAdj;
        }

        // Set new Translation after limiting
        values[Matrix.MTRANS_X] = tX;    // Translation is new Translation After limiting
        values[Matrix.MTRANS_Y] = tY;
        newValues[Matrix.MTRANS_X] = tX;    // Translation is new Translation After limiting
        newValues[Matrix.MTRANS_Y] = tY;

        // Rotate back to original position using Matrix newM
        if (tempRotate != 0) {
            // newValues still holds the turned-back scale and skew, so only the clamped
            // translation changes before the turn is put back.
            newM.setValues(newValues);
            newM.postRotate(tempRotate, image.getWidth() / 2, image.getHeight() / 2);
            newM.getValues(newValues);
            m.set(newM);
        } else {
            m.setValues(values);
        }
        image.setImageMatrix(m);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // RunOnce is set to 1 the first time the window gains focus and then stays 1.
        if (hasFocus && RunOnce == 0) {
            RunOnce = 1;
        }
    }

}
