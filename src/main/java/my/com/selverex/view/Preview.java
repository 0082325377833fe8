/*
 * Builds a scrollable preview of a project's pages and lets the user reorder content pages by
 * dragging one onto another. onCreate sets up the shared image loader with a disk cache, reads the
 * product size, cover size and project code from the intent, loads the project, and posts
 * InitializeScrollView to run once onCreate returns. InitializeScrollView sizes the cover and page
 * frames to the screen and inflates one row for each cover or for each pair of pages with the same
 * pageOrder. After layout, BindPageLayout draws each frame's background, image boxes and text,
 * scaled from actual size to pixels. A drop swaps two frames and their page data, and Back offers
 * to save and reopen the editor.
 */
package my.com.selverex.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Display;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import my.com.selverex.R;
import my.com.selverex.classes.application.BoxInfo;
import my.com.selverex.classes.application.PageInfo;
import my.com.selverex.classes.application.ProjectInfo;
import my.com.selverex.classes.application.TextInfo;
import my.com.selverex.component.MyImageView;
import my.com.selverex.util.Asset;
import my.com.selverex.util.Utils;

public class Preview extends AppCompatActivity {

    /**
     * Actual sizes of a content page and of the cover, read as ints from the intent; measured
     * frame sizes are divided by these to get pixels per unit.
     */
    float ProductActualWidth;
    float ProductActualHeight;
    float CoverActualWidth;
    float CoverActualHeight;

    /**
     * Used by every load on this screen: disk cache only, RGB_565 and power-of-two subsampling,
     * which keep bitmaps small.
     */
    DisplayImageOptions options;

    /**
     * Project model; positions in its page list are what pageIndex and the frames' tags refer to.
     */
    ProjectInfo _projectInfo = new ProjectInfo(this);
    String ProjectCode = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.top_tool_bar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The loader is a singleton, so it is torn down first to let the configuration built below
        // take effect.
        if(ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }

        File cacheDir = Utils.getCacheDir(getApplicationContext(), "selverex_editor");

        // The disk cache keeps images at most half the screen width in each dimension.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .diskCacheExtraOptions(getWindowManager().getDefaultDisplay().getWidth()/2, getWindowManager().getDefaultDisplay().getWidth()/2, null)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .build();

        options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        ImageLoader.getInstance().init(config);


        Bundle bundle = getIntent().getExtras();
        ProductActualWidth = bundle.getInt("ProductActualWidth");
        ProductActualHeight = bundle.getInt("ProductActualHeight");
        CoverActualWidth = bundle.getInt("CoverActualWidth");
        CoverActualHeight = bundle.getInt("CoverActualHeight");
        ProjectCode = bundle.getString("projectCode");

        // The project must be loaded before the posted layout step reads its pages.
        _projectInfo.loadContent(ProjectCode);

        // Posting defers building the preview until after onCreate returns, still on the main
        // thread.
        Handler hand = new Handler();
        hand.post(new Runnable()
        {
            @Override
            public void run()
            {
                InitializeScrollView();
            }
        });

    }

    private void InitializeScrollView() {
        LinearLayout PreviewBase = (LinearLayout) findViewById(R.id.PreviewBase);
        LayoutInflater previewInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Display display = getWindowManager().getDefaultDisplay();

        int screenWidth = 0;
        int screenHeight = 0;
        LinearLayout.LayoutParams layoutParams;

        Point screenSize = new Point();
        display.getSize(screenSize);
        screenWidth = screenSize.x;
        screenHeight = screenSize.y;

        int pageIndex = 0;

        int PageWidth, PageHeight;
        int CoverWidth, CoverHeight;

        float BaseDPI = 1;
        float start;
        float slope;
        float t;

        /**** Calculate the product size ****/
        if (ProductActualWidth >= ProductActualHeight) {
            // Landscape or square page: the width is fixed at 86% of half the screen and the
            // height follows the aspect ratio. E.g. screen 1080 and product 300x200 give width
            // (int)464.4 = 464 and height (int)(464.4*0.667) = 309.
            start = 1;
            slope = ProductActualHeight / ProductActualWidth;
            t = slope * start;

            PageWidth = (int) ((screenWidth / 2) * 0.86);
            PageHeight = (int) (((screenWidth / 2) * 0.86) * t);

        } else {
            // Portrait page: the height is fixed at 86% of half the screen; start holds
            // width/height, so the width shrinks by that ratio.
            start = ProductActualWidth / ProductActualHeight;

            slope = 1;
            t = slope * start;

            PageWidth = (int) (((screenWidth / 2) * 0.86) * t);
            PageHeight = (int) ((screenWidth / 2) * 0.86);
        }



        /**** Calculate the cover size ****/
        if(CoverActualHeight > screenWidth)
            BaseDPI = (float) screenWidth / CoverActualHeight;

        // The cover uses the full screen width times BaseDPI, which drops below 1 only when the
        // cover's actual height exceeds the screen width. E.g. screen 1080 and cover 2000x1500
        // give BaseDPI 0.72, width (int)668.7 = 668 and height (int)(668.7*0.75) = 501.
        if (CoverActualWidth >= CoverActualHeight) {
            start = 1;
            slope = CoverActualHeight / CoverActualWidth;
            t = slope * start;

            CoverWidth = (int) ((screenWidth * BaseDPI) * 0.86);
            CoverHeight = (int)(((screenWidth * BaseDPI) * 0.86) * t);

        } else {
            // Portrait cover: the height is the whole scaled width with no 86% factor, and the
            // width shrinks by width/height.
            start = CoverActualWidth / CoverActualHeight;

            slope = 1;
            t = slope * start;

            CoverWidth = (int) ((screenWidth * BaseDPI) * t);
            CoverHeight = (int)((screenWidth * BaseDPI) * 1);
        }

        // i grows by one at the end of each pass, plus one more when two pages are paired, so each
        // page is placed once.
        for (int i = 0; i < _projectInfo.page.size(); ) {

            // Each row holds a cover area and two page slots, and visibility decides which of them
            // show.
            final View viewContainer = previewInflater.inflate(R.layout.preview_item, null);
            LinearLayout LayoutPreviewCover = (LinearLayout) viewContainer.findViewById(R.id.LayoutPreviewCover);
            LinearLayout LayoutPreviewContent1 = (LinearLayout) viewContainer.findViewById(R.id.LayoutPreviewContent1);
            LinearLayout LayoutPreviewContent2 = (LinearLayout) viewContainer.findViewById(R.id.LayoutPreviewContent2);

            FrameLayout ArtPreviewCover = (FrameLayout) viewContainer.findViewById(R.id.ArtPreviewCover);
            FrameLayout layoutPreview1 = (FrameLayout) viewContainer.findViewById(R.id.layoutPreview1);
            FrameLayout layoutPreview2 = (FrameLayout) viewContainer.findViewById(R.id.layoutPreview2);

            TextView txtPreviewFrontCover = (TextView) viewContainer.findViewById(R.id.txtPreviewFrontCover);
            TextView txtPreviewBackCover = (TextView) viewContainer.findViewById(R.id.txtPreviewBackCover);
            TextView txtPreview1 = (TextView) viewContainer.findViewById(R.id.txtPreviewPage1);
            TextView txtPreview2 = (TextView) viewContainer.findViewById(R.id.txtPreviewPage2);


            PageInfo _curPage_ = _projectInfo.page.get(i);
            PageInfo _curNextPage_;

            // The last page gets a new blank PageInfo as its partner; that object's pageOrder
            // decides the pairing test below.
            if ((i + 1) < _projectInfo.page.size())
                _curNextPage_ = _projectInfo.page.get(i + 1);
            else
                _curNextPage_ = new PageInfo();

            // A cover fills a row on its own, whatever the next page is.
            if (_curPage_.contentType.equalsIgnoreCase("Cover")) {
                LayoutPreviewCover.setVisibility(View.VISIBLE);
                LayoutPreviewContent1.setVisibility(View.GONE);
                LayoutPreviewContent2.setVisibility(View.GONE);

                layoutParams = new LinearLayout.LayoutParams(CoverWidth, CoverHeight);
                ArtPreviewCover.setLayoutParams(layoutParams);

                txtPreviewFrontCover.setText(_curPage_.pageDesc);
                txtPreviewBackCover.setText(_curPage_.pageDesc);

                // pageIndex grows once for each page bound, so it stays equal to the page's
                // position in the list; InitializeImageView and the drag tags use it as that
                // index.
                BindPageLayout(_curPage_, ArtPreviewCover, pageIndex, _curPage_.pageOrder);
                pageIndex++;

                PreviewBase.addView(viewContainer);
            } else {
                LayoutPreviewCover.setVisibility(View.GONE);
                LayoutPreviewContent1.setVisibility(View.VISIBLE);
                LayoutPreviewContent2.setVisibility(View.VISIBLE);

                // Both slots get the page size, even when the second one stays empty.
                layoutPreview1.setLayoutParams(new LinearLayout.LayoutParams(PageWidth, PageHeight));
                layoutPreview2.setLayoutParams(new LinearLayout.LayoutParams(PageWidth, PageHeight));

                // Two pages with the same order are shown side by side as one spread
                if(_curPage_.pageOrder == _curNextPage_.pageOrder) {
                    txtPreview1.setText(_curPage_.pageDesc);
                    BindPageLayout(_curPage_, layoutPreview1, pageIndex, _curPage_.pageOrder);
                    pageIndex++;

                    txtPreview2.setText(_curNextPage_.pageDesc);
                    BindPageLayout(_curNextPage_, layoutPreview2, pageIndex, _curNextPage_.pageOrder);
                    pageIndex++;

                    PreviewBase.addView(viewContainer);

                    i++;
                } else {
                    // A page without a partner is shown alone, so pageIndex stays in step with the pages
                    txtPreview1.setText(_curPage_.pageDesc);
                    BindPageLayout(_curPage_, layoutPreview1, pageIndex, _curPage_.pageOrder);
                    pageIndex++;

                    // INVISIBLE keeps the empty slot's space, so a lone page stays in the same
                    // column as paired pages.
                    LayoutPreviewContent2.setVisibility(View.INVISIBLE);
                    PreviewBase.addView(viewContainer);
                }
            }

            i++;
        }
    }

    /**
     * Only pages with isPicture 1 get content. Measured sizes are zero before layout, so the
     * drawing runs in a global-layout listener that removes itself once done. The listener scales
     * each enabled box and each text from actual units by the measured frame size over the actual
     * page or cover size.
     */
    private void BindPageLayout(final PageInfo pageInfo, final FrameLayout layoutPreview, int pageIndex, int curPage) {
        final String pageBackground = pageInfo.pageBackground;
        final Integer IsText = pageInfo.isText;
        final Integer isPicture = pageInfo.isPicture;
        final HashMap _textArray = pageInfo.Text;

        if (isPicture == 1) {
            layoutPreview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    float actualRatioWidth = 0;
                    float actualRatioHeight = 0;

                    if (pageInfo.contentType.equalsIgnoreCase("Cover")) {
                        // E.g. a frame 464 px wide showing a 300-unit page gives about 1.547 px
                        // per unit.
                        actualRatioWidth = layoutPreview.getMeasuredWidth() / CoverActualWidth;
                        actualRatioHeight = layoutPreview.getMeasuredHeight() / CoverActualHeight;
                    } else {
                        actualRatioWidth = layoutPreview.getMeasuredWidth() / ProductActualWidth;
                        actualRatioHeight = layoutPreview.getMeasuredHeight() / ProductActualHeight;
                    }

                    for (int k = 0; k < pageInfo.Box.size(); k++) {
                        // Disabled boxes are skipped, but k stays the box's index in the list, so
                        // InitializeImageView finds the same box.
                        if (pageInfo.Box.get(k).isEnable == 1) {
                            float w = pageInfo.Box.get(k).width;
                            float h = pageInfo.Box.get(k).height;
                            float x = pageInfo.Box.get(k).x;
                            float y = pageInfo.Box.get(k).y;
                            String imgUri = pageInfo.Box.get(k).imgUri;
                            final float[] matrix = pageInfo.Box.get(k).imgMatrix;

                            // Box size and position are scaled and rounded; e.g. a 100-unit width
                            // at 1.547 px per unit becomes 155 px.
                            w = w * actualRatioWidth;
                            int adapt_width = Math.round(w);
                            h = h * actualRatioHeight;
                            int adapt_height = Math.round(h);

                            x = x * actualRatioWidth;
                            int adapt_x = Math.round(x);
                            y = y * actualRatioHeight;
                            int adapt_y = Math.round(y);

                            Bitmap background = null;
                            // The file under the path Asset returns is preferred; if it is
                            // missing, or loading throws, the bundled assets copy is used. Because
                            // this sits inside the box loop, a page with no enabled boxes gets no
                            // background.
                            String backgroundPath = new Asset(getApplicationContext()).getPath("background/" + pageBackground);
                            try {
                                if (new File(backgroundPath).exists())
                                    background = ImageLoader.getInstance().loadImageSync("file:///" + backgroundPath, options);
                                else
                                    background = ImageLoader.getInstance().loadImageSync("assets://background/" + pageBackground, options);
                            } catch (Exception e) {
                                background = ImageLoader.getInstance().loadImageSync("assets://background/" + pageBackground, options);
                            }

                            layoutPreview.setBackgroundDrawable(new BitmapDrawable(background));

                            // assign the image view here
                            final MyImageView image = new MyImageView(getApplicationContext());

                            layoutPreview.addView(image);
                            image.setScaleType(ImageView.ScaleType.MATRIX);

                            // The margins place the box inside the frame at its scaled x and y.
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(adapt_width, adapt_height);
                            layoutParams.topMargin = adapt_y;
                            layoutParams.leftMargin = adapt_x;

                            image.setLayoutParams(layoutParams);

                            InitializeImageView(image, imgUri, matrix, pageIndex, k);
                        }
                    }

                    // Text is drawn only here, inside the picture branch, so it needs isText 1, a
                    // non-empty map and isPicture 1.
                    if (IsText == 1) {
                        if (_textArray.size() > 0) {
                            Iterator it = _textArray.entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry pairs = (Map.Entry) it.next();
                                TextInfo txtProperties = (TextInfo) pairs.getValue();
                                float txY = txtProperties.y;
                                float txX = txtProperties.x;
                                float textsize = txtProperties.textSize;
                                txY = txY * actualRatioHeight;
                                // Text positions and size are truncated, not rounded.
                                int adapt_ty = (int)txY;


                                txX = txX * actualRatioWidth;
                                int adapt_tx = (int)txX;

                                // Text size scales by the width ratio only.
                                textsize = textsize * actualRatioWidth;
                                int adapt_tTextSize = (int)textsize;

                                // The font file is read from Asset's font path for each text
                                // entry.
                                Typeface typeface = Typeface.createFromFile((new Asset(getApplicationContext())).getPath("font/" + txtProperties.textFont));
                                // Each text gets the full frame width and a fixed height of 100
                                // px, and is kept to one line below.
                                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100);
                                layoutParams.setMargins(adapt_tx, adapt_ty, 0, 0);

                                TextView txt_param = new TextView(getApplicationContext());
                                txt_param.setLayoutParams(layoutParams);

                                txt_param.setTypeface(typeface);
                                // textColor must be in a form Color.parseColor accepts, such as
                                // #RRGGBB, or the call throws.
                                txt_param.setTextColor(Color.parseColor(txtProperties.textColor));
                                txt_param.setTextSize(TypedValue.COMPLEX_UNIT_PX, adapt_tTextSize);
                                txt_param.setText(txtProperties.text);
                                txt_param.setSingleLine(true);

                                layoutPreview.addView(txt_param);
                            }
                        }
                    }

                    // The listener removes itself, so this drawing happens once for each frame.
                    layoutPreview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });

            // contentType is compared case-sensitively here, unlike the Cover checks, and only
            // these frames become draggable and drop targets.
            if (pageInfo.contentType.equals("Content")) {
                // the drop handler reads the page index from the tag, boxes or not
                layoutPreview.setTag(pageIndex);
                layoutPreview.setOnLongClickListener(new dragLongClickListener());
                layoutPreview.setOnDragListener(new dropListener());

            }
        }
    }

    /**
     * Stores the view on its box in the project model and tags it with the page position. When the
     * box has an image path, it restores the saved matrix and loads the file in the background.
     * imgMatrix needs the nine values that Matrix.setValues reads.
     */
    private void InitializeImageView(final MyImageView image, String imgURI, float[] imgMatrix, int pageIndex, int boxIndex) {
        _projectInfo.page.get(pageIndex).Box.get(boxIndex).imgView = image;

        image.setTag(pageIndex);

        // A null or empty path leaves the image view blank.
        if (imgURI != null && !imgURI.isEmpty()) {

            final Matrix savedMatrix = new Matrix();
            savedMatrix.setValues(imgMatrix);
            image.setImageMatrix(savedMatrix);

            // The target is a square half the screen width on each side, the same size the disk
            // cache keeps.
            final ImageSize targetSize = new ImageSize(getWindowManager().getDefaultDisplay().getWidth()/2, getWindowManager().getDefaultDisplay().getWidth()/2);
            ImageLoader.getInstance().loadImage("file:///" + imgURI, targetSize, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    image.setImageBitmap(loadedImage);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // On cancellation the image is loaded again synchronously, with default
                    // options, at the same target size.
                    Bitmap tmpBitmap = ImageLoader.getInstance().loadImageSync(imageUri, targetSize);
                    image.setImageBitmap(tmpBitmap);
                }
            });

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // Up goes through the same save prompt as Back.
                onBackPressed();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Yes saves the project, shows a progress dialog that cannot be cancelled, and on a worker
        // thread saves, reopens the editor with the project, product and theme codes, and
        // finishes. No finishes without calling saveContent.
        new AlertDialog.Builder(this)
                .setTitle("Save")
                .setMessage("Do you want save changes?")
                .setIcon(R.drawable.ic_dialog_alert)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        _projectInfo.saveContent();

                        final ProgressDialog dialogPg = ProgressDialog.show(Preview.this, "", "Loading...");
                        dialogPg.setCancelable(false);

                        Thread trd = new Thread() {
                            public void run() {
                                _projectInfo.saveContent();

                                Intent intent = new Intent(Preview.this, PhotobookEditor.class);
                                // CLEAR_TOP brings an editor already in the task back to the top,
                                // removing the activities above it.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("ProjectCode", _projectInfo.projectCode);
                                intent.putExtra("ProductCode", _projectInfo.productCode);
                                intent.putExtra("ThemeCode", _projectInfo.themeCode);
                                startActivity(intent);

                                Preview.this.finish();
                                dialogPg.dismiss();
                            }
                        };

                        trd.start();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();

    }

    /**
     * A long press starts a system drag that uses the frame itself as both shadow and local state,
     * so the drop listener can reach it.
     */
    private final class dragLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);

            // The frame is passed as local state, which the drop listener reads back with
            // getLocalState.
            v.startDrag(null, shadowBuilder, v, 0);
            return true;
        }
    }

    private class dropListener implements View.OnDragListener {

        /**
         * Each frame has its own listener instance. DRAG_STARTED reaches every listening view, so
         * each instance records the dragged frame before its own DROP arrives.
         */
        View draggedView;
        FrameLayout dropped;

        @Override
        public boolean onDrag(View v, DragEvent event) {
            int dragEvent = event.getAction();

            switch (dragEvent) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    break;

                case DragEvent.ACTION_DRAG_LOCATION:
                    break;

                case DragEvent.ACTION_DRAG_EXITED:
                    break;

                case DragEvent.ACTION_DROP:
                    // Swap the dragged page with the drop target, both on screen and in the project data
                    FrameLayout onDropZone = (FrameLayout) v;

                    // The two frames may sit in the same parent or in different ones.
                    ViewGroup vg1 = (ViewGroup) onDropZone.getParent();
                    ViewGroup vg2 = (ViewGroup) dropped.getParent();

                    // Dropping a frame onto itself changes nothing.
                    if (!onDropZone.equals(dropped)) {
                        int vg1CurNo = vg1.indexOfChild(onDropZone);
                        int vg2CurNo = vg2.indexOfChild(dropped);

                        // The tags hold page positions set by BindPageLayout; they are stored as
                        // Integer and parsed back through toString.
                        int pageOrder1 = Integer.parseInt(onDropZone.getTag().toString());
                        int pageOrder2 = Integer.parseInt(dropped.getTag().toString());

                        PageInfo temp1 = _projectInfo.page.get(pageOrder1);
                        PageInfo temp2 = _projectInfo.page.get(pageOrder2);

                        // Both frames are removed before either is added back, so the saved
                        // indices refer to the parents without them.
                        vg1.removeView(onDropZone);
                        vg2.removeView(dropped);

                        // Adding at the smaller index first keeps the larger index valid when both
                        // frames share a parent; e.g. with indices 0 and 1, dropped goes in at 0
                        // and then the drop zone at 1.
                        if (vg1CurNo <= vg2CurNo) {
                            vg1.addView(dropped, vg1CurNo);
                            vg2.addView(onDropZone, vg2CurNo);
                        } else {
                            vg2.addView(onDropZone, vg2CurNo);
                            vg1.addView(dropped, vg1CurNo);
                        }

                        // The tags are swapped, so each frame still names the page position whose
                        // content it now shows.
                        dropped.setTag(pageOrder1);
                        onDropZone.setTag(pageOrder2);

                        // Only content fields move between the two PageInfo objects, so pageOrder,
                        // contentType, pageDesc and isPicture stay with their position. The values
                        // are copied out first because temp1 is the same object as the one
                        // overwritten next.
                        ArrayList<BoxInfo> tempBox = temp1.Box;
                        HashMap<String, TextInfo> tempText = temp1.Text;
                        int tempisText = temp1.isText;
                        String tempTemplateID = temp1.templateID;
                        String tempPageBackground = temp1.pageBackground;

                        _projectInfo.page.get(pageOrder1).pageBackground = temp2.pageBackground;
                        _projectInfo.page.get(pageOrder1).Text = temp2.Text;
                        _projectInfo.page.get(pageOrder1).Box = temp2.Box;
                        _projectInfo.page.get(pageOrder1).isText = temp2.isText;
                        _projectInfo.page.get(pageOrder1).templateID = temp2.templateID;

                        _projectInfo.page.get(pageOrder2).pageBackground = tempPageBackground;
                        _projectInfo.page.get(pageOrder2).Text = tempText;
                        _projectInfo.page.get(pageOrder2).Box = tempBox;
                        _projectInfo.page.get(pageOrder2).isText = tempisText;
                        _projectInfo.page.get(pageOrder2).templateID = tempTemplateID;
                    }
                    break;

                case DragEvent.ACTION_DRAG_ENDED:
                    // The dragged frame, the local state, is made visible again in a posted step
                    // once the drag ends.
                    final View resetView = (View) event.getLocalState();
                    resetView.post(new Runnable() {

                        @Override
                        public void run() {
                            resetView.setVisibility(View.VISIBLE);
                        }
                    });
                    break;

                case DragEvent.ACTION_DRAG_STARTED:

                    draggedView = (View) event.getLocalState();
                    // Hidden while dragging, so only the shadow shows.
                    draggedView.setVisibility(View.INVISIBLE);

                    dropped = (FrameLayout) draggedView;
                    break;
            }

            // Returning true for every event, DRAG_STARTED included, keeps this view receiving the
            // rest of the drag.
            return true;
        }
    }




}
