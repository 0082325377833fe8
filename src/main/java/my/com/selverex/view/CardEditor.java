/*
 * Runs the greeting-card editor screen. It reads theme, product and project codes from the
 * launching intent, builds one pager view per "Content" page sized to fit the screen, and fills
 * each page with its background, image boxes and text once that page has been laid out. A strip of
 * page thumbnails mirrors the pager: tapping a thumbnail moves the pager, and a settling swipe
 * calls pointerSelected. pointerSelected highlights the matching thumbnail and template and
 * scrolls both strips to them. Its index is shared state that updateText and the insert-text
 * button read to decide which page is being edited.
 */
package my.com.selverex.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import my.com.selverex.R;
import my.com.selverex.classes.application.PageInfo;
import my.com.selverex.classes.application.SavedProjectList;
import my.com.selverex.classes.application.TextInfo;
import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.component.MyImageView;
import my.com.selverex.util.Asset;
import my.com.selverex.util.EditorBase;
import my.com.selverex.util.Utils;

/**
 * Extends EditorBase and acts as the callback for its own AppCompatDelegate, so an AppCompat
 * toolbar can be used; the three action-mode callbacks at the end defer to the delegate's
 * defaults.
 */
public class CardEditor extends EditorBase implements AppCompatCallback{

    /**
     * Created in onCreate; the toolbar and content view go through it, so it must exist before
     * InitActionBar runs.
     */
    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The delegate receives savedInstanceState and the layout before any findViewById below;
        // without the layout those lookups would return null.
        delegate = AppCompatDelegate.create(this, this);
        delegate.onCreate(savedInstanceState);
        delegate.setContentView(R.layout.card_editor);

        InitActionBar();
        InitImageLoader();

        ViewContentTemplateList=(LinearLayout)this.findViewById(R.id.ViewContentTemplateList);
        ViewPageList=(LinearLayout)this.findViewById(R.id.ViewPageList);
        HSVContentTemplate=(HorizontalScrollView)this.findViewById(R.id.HSVContentTemplate);

        txtProjectName 		= (TextView) this.findViewById(R.id.txtProjectName);
        txtEditorMsg		= (TextView) this.findViewById(R.id.txtEditorMsg);

        btnText	= (Button) this.findViewById(R.id.btnText);

        Bundle bundleExtra = this.getIntent().getExtras();
        ThemeCode 	= bundleExtra.getString("ThemeCode");
        ProductCode = bundleExtra.getString("ProductCode");
        ProjectCode = bundleExtra.getString("ProjectCode");
        PhotoList	= bundleExtra.getString("PhotoList");
        // Mode falls back to an empty string and PageCount to 0 when the launcher omits them.
        editMode 	= bundleExtra.getString("Mode","");
        ThemeCategory	= bundleExtra.getString("ThemeCategory");
        P_PageCount		= bundleExtra.getInt("PageCount",0);
        URL_UPDATE_UPLOAD_STATUS = getString(R.string.URL_UPDATE_UPLOAD_STATUS);

        InitProjectInfo();
        InitPager();
        InitPageChangeListener();

        // The content template strip is set up only for products outside these six codes; for the
        // listed ones InitTemplate is skipped.
        if(!ProductCode.equalsIgnoreCase("PCL0411P16") &&
                !ProductCode.equalsIgnoreCase("PCP0806P16") &&
                !ProductCode.equalsIgnoreCase("PCL0608P16") &&
                !ProductCode.equalsIgnoreCase("CCL0406")  	&&
                !ProductCode.equalsIgnoreCase("CCP0604") 	&&
                !ProductCode.equalsIgnoreCase("CCS0505")){
            InitTemplate();
        }

        // updateText sets the initial visibility of the Insert Text button for the page at
        // pointerSelected.
        InitProjectNameText();
        InitInsertText();
        this.setEditorMsg();
        updateText();

    }

    /**
     * Installs the toolbar through the delegate and adds a right-aligned, vertically centered
     * custom view that holds the order and save icons.
     */
    private void InitActionBar(){
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.top_tool_bar);
        delegate.setSupportActionBar(toolbar);

        LayoutInflater mInflater = LayoutInflater.from(this);
        // Inflating against a throwaway RelativeLayout with attachToRoot false lets the root's
        // layout attributes resolve without adding the view anywhere; setCustomView then attaches
        // it.
        View customNav = mInflater.inflate(R.layout.custom_menu_card_editor, new RelativeLayout(this), false);
        ActionBar mActionBar = delegate.getSupportActionBar();
        mActionBar.setCustomView(customNav, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

        ImageView btnOrder = (ImageView)customNav.findViewById(R.id.actionOrder);
        ImageView btnSave = (ImageView)customNav.findViewById(R.id.actionSave);

        //Display Flag Indicating That The ActionBar Should Include a Back Button.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_SHOW_CUSTOM);

        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Loads the stored user so the save event can carry the user's id and email.
                UserInfo userInfo = new UserInfo(getApplicationContext());
                userInfo.get();

                Calendar cal = Calendar.getInstance();
                // hh is the 12-hour clock and a is the AM/PM marker, so 14:05 is logged as
                // 02:05:00 PM after the date.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
                String date = sdf.format(cal.getTime());

                AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());

                Bundle parameters = new Bundle();
                parameters.putInt("userid", userInfo.id);
                parameters.putString("useremailaddress", userInfo.emailaddress);
                parameters.putString("dateaction", date);
                parameters.putString("datecreated", _projectInfo.dateCreate);
                parameters.putString("templatecode", _projectInfo.themeCode);
                parameters.putString("productcode", _projectInfo.productCode);

                // The analytics event is sent before finalizeImage runs, and the toast appears
                // only once finalizeImage returns.
                logger.logEvent("mb_save_project", parameters);


                finalizeImage();
                Toast.makeText(getApplicationContext(), "Project Saved", Toast.LENGTH_LONG).show();
            }
        });

        btnOrder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                preActionOrder();

            }
        });

    }

    private void InitPageChangeListener(){
        // Scroll_State keeps the latest pager scroll state so that onPageSelected can tell a
        // settling scroll from other selections.
        pageChangeListener = new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrollStateChanged(int state) {
                Scroll_State = state;
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only selections made while the pager is SETTLING are acted on, as happens during
                // a smooth setCurrentItem or a released swipe.
                if(Scroll_State != ViewPager.SCROLL_STATE_SETTLING) return;

                if(position >= 0 && _projectInfo.page.get(position).isTemplate == 1){
                    pointerSelected(position);
                }
                else{
                    // When the selected page is not a template, the next page is tried instead.
                    // For example, landing on non-template page 2 tries page 3, but only when 3 is
                    // below size minus one.
                    position++;
                    if(position < _projectInfo.page.size()-1 && _projectInfo.page.get(position).isTemplate == 1 ){
                        pointerSelected(position);
                    }
                }

            }

        };
    }

    @Override
    public void InitPageNav() {
        for (int i = 0; i < _projectInfo.page.size(); i++){

            if(HashPageNav.get(i) == null){
                View v = getLayoutInflater().inflate(R.layout.card_editor_page_nav, null);
                ImageView imageBg = (ImageView)v.findViewById(R.id.imgPageNav) ;
                TextView pageNavTxt = (TextView) v.findViewById(R.id.txtPageNav);

                FrameLayout bg = _projectInfo.page.get(i).backLayout;
                if(bg != null){
                    bg.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
                    bg.buildDrawingCache();

                    Bitmap bmp;

                    // getDrawingCache returns null when the view has no size yet, and then no
                    // bitmap is set on the thumbnail.
                    if(bg.getDrawingCache() != null){
                        // Halves the measured size, so 864x576 becomes 432x288; passing false for
                        // filter selects nearest-neighbour scaling.
                        bmp = Bitmap.createScaledBitmap(bg.getDrawingCache(),bg.getMeasuredWidth()/2,bg.getMeasuredHeight()/2,false);
                        imageBg.setImageBitmap(bmp);
                        bg.destroyDrawingCache();
                    }
                }
                // Drops the "Page " prefix from the label, so "Page 3" is shown as "3".
                pageNavTxt.setText(_projectInfo.page.get(i).pageDesc.replace("Page ", ""));
                v.setTag(i);
                imageBg.setTag(i);

                // counter captures the loop index, so each click smooth-scrolls the pager to its
                // own page, which onPageSelected then sees as SETTLING.
                final int counter=i;
                imageBg.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        editorPager.setCurrentItem(counter,true);
                    }
                });

                // Stores the clickable image, not the inflated row, keyed by page index;
                // pointerSelected and updatePageNav pad and redraw this image.
                HashPageNav.put(i, imageBg);

                // runOnUiThread posts the addView when called off the UI thread, so rows may be
                // attached after bPageNavRender is already true.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewPageList.addView(v);
                    }
                });
            }

        }
        bPageNavRender = true;
    }

    @Override
    public void updatePageNav_repeat(final int index) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Raises the frame overlay above the page's image and text views before the
                // snapshot, so the thumbnail shows the frame on top.
                if(_projectInfo.page.get(index).imgFrame != null){
                    _projectInfo.page.get(index).imgFrame.bringToFront();
                }

                ImageView imgPageNav = HashPageNav.get(index);
                FrameLayout frmBgTemp = _projectInfo.page.get(index).backLayout;

                if(frmBgTemp != null &&
                        imgPageNav != null){

                    // The old cache is destroyed first, so buildDrawingCache captures the page as
                    // it looks now rather than keeping the previous snapshot.
                    frmBgTemp.destroyDrawingCache();
                    frmBgTemp.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
                    frmBgTemp.buildDrawingCache();
                    Bitmap b = Bitmap.createScaledBitmap(frmBgTemp.getDrawingCache(),frmBgTemp.getMeasuredWidth()/2,frmBgTemp.getMeasuredHeight()/2,false);
                    imgPageNav.setImageBitmap(b);
                    frmBgTemp.destroyDrawingCache();
                }
            }

        });
    }

    @Override
    public void updatePageNav(final int index) {
        runOnUiThread(new Runnable() {
            public void run() {
                if(_projectInfo.page.get(index).imgFrame != null){
                    _projectInfo.page.get(index).imgFrame.bringToFront();
                }

                ImageView imgPageNav = HashPageNav.get(index);
                FrameLayout frmBgTemp = _projectInfo.page.get(index).backLayout;

                if(frmBgTemp != null &&
                        imgPageNav != null){

                    frmBgTemp.destroyDrawingCache();
                    frmBgTemp.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
                    frmBgTemp.buildDrawingCache();
                    Bitmap b = Bitmap.createScaledBitmap(frmBgTemp.getDrawingCache(),frmBgTemp.getMeasuredWidth()/2,frmBgTemp.getMeasuredHeight()/2,false);
                    imgPageNav.setImageBitmap(b);
                    frmBgTemp.destroyDrawingCache();
                }
            }

        });
    }

    @Override
    public void getViews() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int screenWidth = size.x;
        int screenHeight = size.y;

        //SET FRAME SIZE
        float scaleRatio = 0f;
        int baseLayoutHeight = 0;
        int baseLayoutWidth = 0;

        // Landscape products take 80% of the screen width, and the height follows from the aspect
        // ratio with the frame thickness added on both sides. Example: with a screen 1080 wide, a
        // 600x400 product and thickness 20, the width is 864, the ratio is 864/640 = 1.35 and the
        // height is round(1.35*440) = 594. With thickness 0 the ratio is 1.44 and the height 576.
        if(ProductActualWidth > ProductActualHeight){

            //CALCULATE BASELAYOUT WIDTH
            baseLayoutWidth = Math.round(0.8f*(float)screenWidth);

            if(frameLinkTickness > 0){
                scaleRatio = (float)baseLayoutWidth/(ProductActualWidth + (frameLinkTickness*2));
                baseLayoutHeight = Math.round(scaleRatio*(ProductActualHeight + (frameLinkTickness*2)));
            }
            else{
                scaleRatio = (float)baseLayoutWidth/ProductActualWidth;
                baseLayoutHeight = Math.round(scaleRatio*ProductActualHeight);
            }
        }else{

            //PORTRAIT
            float baseLayoutHeightTmp = 0.45f*(float)screenHeight;
            // Portrait products start at 45% of the screen height, and that value is shrunk only
            // when the product is taller than 80% of the screen. Example: with a screen 1920 high
            // and a 1200x2000 product at thickness 0, the start is 864, the ratio is 1536/2000 =
            // 0.768 and the height is round(663.55) = 664.
            if(ProductActualHeight > (0.8f * (float)screenHeight)){
                if(frameLinkTickness > 0){
                    scaleRatio = (0.8f*(float)screenHeight)/(ProductActualHeight + (frameLinkTickness*2));
                }
                else{
                    scaleRatio = (0.8f*(float)screenHeight)/(ProductActualHeight);
                }
                baseLayoutHeightTmp = scaleRatio*baseLayoutHeightTmp;
            }
            baseLayoutHeight = Math.round(baseLayoutHeightTmp);

            // The width then follows from the final height: 664/2000 = 0.332 gives
            // round(0.332*1200) = 398. A 400x600 product that fits keeps height 864, with ratio
            // 1.44 and width 576.
            if(frameLinkTickness > 0){
                scaleRatio = (float)baseLayoutHeight/(ProductActualHeight + (frameLinkTickness*2));
                baseLayoutWidth = Math.round(scaleRatio*(ProductActualWidth + (frameLinkTickness*2)));
            }
            else{
                scaleRatio = (float)baseLayoutHeight/ProductActualHeight;
                baseLayoutWidth = Math.round(scaleRatio*ProductActualWidth);
            }

        }

        for (int i=0; i< _projectInfo.page.size(); i++){

            final View v = inflater.inflate(R.layout.card_editor_pager, null);

            FrameLayout artLayoutCover = (FrameLayout)v.findViewById(R.id.ArtLayoutCover);
            LinearLayout baseLayoutCover = (LinearLayout)v.findViewById(R.id.BaseLayoutCover);
            TextView txtPage 			 = (TextView)v.findViewById(R.id.txtPage);

            PageInfo p = _projectInfo.page.get(i);

            // contentType is compared ignoring case. The base row spans the screen width while the
            // art area is centered inside it, e.g. (1080 - 864)/2 = 108 pixels from the left.
            if(p.contentType.equalsIgnoreCase("Content")){
                baseLayoutCover.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, baseLayoutHeight));
                int x = (screenWidth - baseLayoutWidth)/2;
                artLayoutCover.setX(x);
                artLayoutCover.setLayoutParams(new LinearLayout.LayoutParams(baseLayoutWidth, baseLayoutHeight));

                // Only the part of pageDesc before the first comma is shown as the page title.
                String[] pageDescTmp = p.pageDesc.split(",");
                txtPage.setText(pageDescTmp[0]);

                // baseLayout is stored now, while backLayout is set later in BindPageLayout once
                // the art area has been laid out.
                p.baseLayout = baseLayoutCover;

                BindPageLayout(p,artLayoutCover,i);

                // When frameLink names a drawable, a full-size MyImageView showing it is laid over
                // the art area and stored as imgFrame, so thumbnail updates can raise it again.
                if(frameLink != null && !frameLink.trim().equalsIgnoreCase("")){
                    MyImageView imageFram = new MyImageView(getApplicationContext());
                    Integer drawable = getResources().getIdentifier(this.frameLink, "drawable", this.getPackageName());
                    artLayoutCover.addView(imageFram);
                    imageFram.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    imageFram.setX(0);
                    imageFram.setAlpha(10);
                    imageFram.setBackgroundResource(drawable);
                    imageFram.bringToFront();
                    p.imgFrame = imageFram;
                }

                pagers.add(v);

            }

        }

        // The offscreen limit equals the page count, so the pager keeps every page view
        // instantiated rather than recreating distant ones.
        editorPager.setOffscreenPageLimit(_projectInfo.page.size());
    }



    @Override
    public void SaveProject(){

        //SAVE PROJECT THUMBNAIL FROM FIRST PAGE
        FrameLayout frmBgTemp=_projectInfo.page.get(0).backLayout;

        frmBgTemp.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        frmBgTemp.buildDrawingCache();
        Bitmap b = Bitmap.createScaledBitmap(frmBgTemp.getDrawingCache(),frmBgTemp.getMeasuredWidth()/2,frmBgTemp.getMeasuredHeight()/2,false);

        String mPictureName = _projectInfo.projectCode + ".png";

        // File errors are only logged, so saveContent and the saved-list update still run when the
        // thumbnail cannot be written.
        try {
            // MODE_PRIVATE replaces any existing file with the same name, so saving again
            // overwrites the project's thumbnail.
            FileOutputStream fileOutputStream = getApplicationContext().openFileOutput(mPictureName, Context.MODE_PRIVATE);
            b.compress(Bitmap.CompressFormat.PNG, 50, fileOutputStream);

            fileOutputStream.close();

        }catch (FileNotFoundException e) {
            Log.d("", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d("", "Error accessing file: " + e.getMessage());
        }

        _projectInfo.saveContent();

        frmBgTemp.destroyDrawingCache();

        SavedProjectList spl = new SavedProjectList(this);
        spl.updateList(_projectInfo.projectCode, _projectInfo.projectName, 1);
    }


    @Override
    public void pointerSelected(final int position) {
        if(_projectInfo.page.get(position).isTemplate == 1 && position != pointerSelected){

            new Handler().post(new Runnable() {
                public void run() {
                    // The previous index and its template ID are read before pointerSelected is
                    // overwritten, so their highlights can still be cleared.
                    Integer prevPointerSelected = pointerSelected;
                    String templateID = _projectInfo.page.get(position).templateID;
                    String prevTemplateID = _projectInfo.page.get(pointerSelected).templateID;
                    pointerSelected = position;

                    if(HashContentTemplate.get(prevTemplateID) != null){
                        // Highlighting is done with padding: 5 pixels on every side marks the
                        // selected item, and 0 clears it.
                        HashContentTemplate.get(prevTemplateID).setPadding(0, 0, 0,0);
                        HashContentTemplate.get(prevTemplateID).invalidate();
                    }

                    if(_projectInfo.page.get(position).contentType.contains("Content")){

                        if(HashContentTemplate != null && HashContentTemplate.get(templateID) != null){
                            HashContentTemplate.get(templateID).setPadding(5, 5, 5,5);
                            HashContentTemplate.get(templateID).invalidate();

                            HorizontalScrollView HSVContentTemplate = (HorizontalScrollView)findViewById(R.id.HSVContentTemplate);
                            LinearLayout viewContentTemplateList = (LinearLayout)findViewById(R.id.ViewContentTemplateList);
                            LinearLayout viewContentTemplateListTmp =(LinearLayout) viewContentTemplateList.getChildAt(0);
                            // The scroll target assumes equal-width items: the first child's width
                            // times the item's position, e.g. 200 * 3 = 600, animated over 800 ms.
                            int counter=HashContentTemplateOrder.get(templateID);

                            int contentTemplateScrollWidth=viewContentTemplateListTmp.getWidth();

                            ObjectAnimator animAlbumThumbList = ObjectAnimator.ofInt(HSVContentTemplate, "scrollX", contentTemplateScrollWidth*counter);
                            animAlbumThumbList.setDuration(800);
                            animAlbumThumbList.start();
                        }
                    }

                    if(HashPageNav.get(prevPointerSelected) != null){
                        HashPageNav.get(prevPointerSelected).setPadding(0, 0, 0,0);
                        HashPageNav.get(prevPointerSelected).invalidate();
                    }

                    if(HashPageNav.get(pointerSelected) != null){
                        HashPageNav.get(pointerSelected).setPadding(5, 5, 5,5);
                        HashPageNav.get(pointerSelected).invalidate();

                        HorizontalScrollView HSVPageNav = (HorizontalScrollView)findViewById(R.id.HSVPageNav);
                        LinearLayout viewPageList = (LinearLayout)findViewById(R.id.ViewPageList);
                        LinearLayout viewPageListTmp =(LinearLayout) viewPageList.getChildAt(0);
                        // The same rule places the thumbnail strip, using the page index as the
                        // position.
                        int counter=pointerSelected;
                        int pageNavScrollWidth=viewPageListTmp.getWidth();

                        ObjectAnimator animAlbumThumbList = ObjectAnimator.ofInt(HSVPageNav, "scrollX", pageNavScrollWidth*counter);
                        animAlbumThumbList.setDuration(800);
                        animAlbumThumbList.start();

                    }

                    // Refreshes the Insert Text button for the newly selected page.
                    updateText();
                }
            });
        }
    }

    /**
     * Fills a page's art area only after layout, because box sizes and positions are scaled by the
     * frame's measured width. It sets the background, adds one matrix-scaled image view per box
     * and one text view per text entry, then removes its own listener.
     */
    public void BindPageLayout(final PageInfo pageInfo, final FrameLayout frm, final int counter){

        final String backgroundImage = pageInfo.pageBackground;
        final Integer isText = pageInfo.isText;
        final HashMap<String, TextInfo> text =pageInfo.Text;

        final ViewTreeObserver observer= frm.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                FrameLayout frame=frm;

                String sourcePath = null;
                String path = null;
                Bitmap background = null;

                Asset asset = new Asset(getApplicationContext());
                // The background comes from the local file under background/ when that file exists
                // and otherwise from bundled assets; any exception during the check also falls
                // back to assets.
                path = asset.getPath("background/" + backgroundImage);

                // Maps product units to pixels across the full framed width, e.g. 864 / (600 +
                // 2*20) = 1.35.
                float scaleFactor =(float) frame.getMeasuredWidth()/(ProductActualWidth + (frameLinkTickness*2));

                try {
                    if (new File(path).exists()) {
                        sourcePath = "file:///" + path;

                        background = ImageLoader.getInstance().loadImageSync(sourcePath, options);

                    } else {
                        sourcePath = "assets://background/" + backgroundImage;
                        background = ImageLoader.getInstance().loadImageSync(sourcePath, options);
                    }
                }
                catch (Exception e) {
                    sourcePath = "assets://background/" + backgroundImage;
                    background = ImageLoader.getInstance().loadImageSync(sourcePath, options);
                }

                Drawable drawable = new BitmapDrawable(background);
                frm.setBackgroundDrawable(drawable);
                // Until this line runs, the thumbnail code and SaveProject find no backLayout for
                // the page.
                pageInfo.backLayout = frame;

                for(int i = 0; i < pageInfo.Box.size(); i++){

                    float width	= pageInfo.Box.get(i).width;
                    float height = pageInfo.Box.get(i).height;
                    float x;
                    float y ;
                    String uri	= pageInfo.Box.get(i).imgUri;
                    float[] values	= pageInfo.Box.get(i).imgMatrix;

                    // Box coordinates are measured inside the frame, so the thickness is added
                    // before scaling: x = 100 with thickness 20 and factor 1.35 gives round(162) =
                    // 162 pixels.
                    if(frameLinkTickness > 0){
                        x = frameLinkTickness + pageInfo.Box.get(i).x;
                        y = frameLinkTickness + pageInfo.Box.get(i).y;
                    }
                    else{
                        x = pageInfo.Box.get(i).x;
                        y = pageInfo.Box.get(i).y;
                    }

                    width *= scaleFactor;
                    height *= scaleFactor;
                    x *= scaleFactor;
                    y *= scaleFactor;

                    width = Math.round(width);
                    height = Math.round(height);
                    int xTmp = Math.round(x);
                    int yTmp = Math.round(y);

                    MyImageView imageView = new MyImageView(getApplicationContext());
                    frame.addView(imageView);

                    // With the MATRIX scale type the image is drawn through the view's image
                    // matrix rather than fitted to the box.
                    imageView.setScaleType(ImageView.ScaleType.MATRIX);

                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)width, (int)height);
                    layoutParams.topMargin = yTmp;
                    layoutParams.leftMargin = xTmp;

                    imageView.setLayoutParams(layoutParams);

                    InitializeImageView(imageView, uri, values, counter, i);
                }

                // Text views are added only when the page allows text and has entries; the same
                // factor is passed for both axes, so text keeps the page's proportions.
                if(isText == 1 && text.size() > 0){

                    for (Map.Entry<String, TextInfo> entry : text.entrySet()) {

                        TextInfo thisTextInfo = entry.getValue();
                        InitializeTextView(thisTextInfo, scaleFactor, scaleFactor, frm, counter);
                    }
                }

                // Removing the listener stops later layout passes from adding the boxes and text a
                // second time.
                Utils.removeOnGlobalLayoutListener(frm, this);
            }
        });
    }

    @Override
    public void updateText(){
        //BTN TEXT HANDLER
        if(_projectInfo.page.get(pointerSelected).isText == 1){
            btnText.setVisibility(View.VISIBLE);
            btnText.setText("Insert Text");
        }
        else{
            btnText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens InsertText with the current page's "content" text and its maximum length, and the
     * result returns under RESULT_INSERT_TEXT.
     */
    private void InitInsertText(){
        this.btnText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check if have insert text
                if(_projectInfo.page.get(pointerSelected).isText == 1){
                    Bundle objBundle = new Bundle();
                    Intent intent = new Intent(CardEditor.this, InsertText.class);

                    try{
                        // On a text page with no "content" entry, Text.get returns null; the
                        // resulting exception is caught and shown as the same no-text message.
                        objBundle.putString("content", _projectInfo.page.get(pointerSelected).Text.get("content").text);
                        objBundle.putInt("maxLength", _projectInfo.page.get(pointerSelected).Text.get("content").textLength);

                        intent.putExtras(objBundle);
                        // REORDER_TO_FRONT brings a running InsertText instance forward instead of
                        // stacking a new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                        startActivityForResult(intent, RESULT_INSERT_TEXT);
                    }catch(Exception e){
                        Toast.makeText(getApplicationContext(), getString(R.string.info_template_no_text), Toast.LENGTH_LONG).show();
                    }
                }
                else{
                    Toast.makeText(getApplicationContext(), getString(R.string.info_template_no_text), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Returning null lets the delegate create support action modes itself; the two hooks below
     * ignore start and finish.
     */
    @Nullable
    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        return null;
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {

    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {

    }
}
