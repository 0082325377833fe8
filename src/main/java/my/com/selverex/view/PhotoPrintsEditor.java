/*
 * Runs the photo-prints editing screen: onCreate reads the project's codes from the launching
 * intent, builds the toolbar through an AppCompatDelegate, fills a strip of template thumbnails
 * for the current product, and queues the layout of the page previews. Each preview frame, once
 * laid out, gets its photo boxes and text placed at positions scaled from product units to pixels.
 * setImageView fits each loaded bitmap with a crop matrix from AdjustImageBox, and when every
 * expected photo has arrived SaveProject writes a PNG snapshot of the first page and marks the
 * project as version 1. The pages' backLayout frames are only set during that layout pass, and
 * both template clicks and SaveProject read them, so those must run afterwards. The selected page
 * index pointerSelected and the two thumbnail maps are shared between the template click handler
 * and pointerSelected(), which move a padding highlight between thumbnails.
 */
package my.com.selverex.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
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
import my.com.selverex.util.XmlParser;

/**
 * Editor variant for photo prints: content pages are previewed two per row, and only "Content"
 * templates are offered in the strip.
 */
public class PhotoPrintsEditor extends EditorBase implements AppCompatCallback {

    /**
     * Drawable resource id looked up from frameLink in getViews. It stays null when frameLink is
     * empty, and it is only read behind that same check.
     */
    private Integer resID;
    /**
     * Created in onCreate before anything else uses it; the content view, toolbar and action bar
     * all go through this delegate, with this activity as its callback.
     */
    private  AppCompatDelegate delegate;

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

    // The delegate must receive onCreate before setContentView and setSupportActionBar are called
    // on it, so these two lines come first.
    delegate = AppCompatDelegate.create(this,this);
    delegate.onCreate(savedInstanceState);

    delegate.setContentView(R.layout.photoprints_editor);

    //SUPPORT ACTION BAR
    InitActionBar();

	// The image loader is set up before InitTemplate, which displays thumbnails through
	// ImageLoader.getInstance().
	InitImageLoader();


    ViewPageList = (LinearLayout) findViewById(R.id.ViewPageList);
    ViewContentTemplateList = (LinearLayout) findViewById(R.id.ViewContentTemplateList);
    HSVContentTemplate = (HorizontalScrollView) findViewById(R.id.HSVContentTemplate);
    txtProjectName 	= (TextView) findViewById(R.id.txtProjectName);
    txtEditorMsg = (TextView) findViewById(R.id.txtEditorMsg);
    btnText = (Button)findViewById(R.id.btnText);

    // The intent must carry extras; a null bundle throws here. "Mode" defaults to an empty string
    // and "PageCount" to 0 when absent.
    Bundle b = getIntent().getExtras();

    ThemeCode = b.getString("ThemeCode");
    ProductCode = b.getString("ProductCode");
    ProjectCode = b.getString("ProjectCode");
    PhotoList = b.getString("PhotoList");

    editMode = b.getString("Mode","");
    ThemeCategory = b.getString("ThemeCategory");
    P_PageCount = b.getInt("PageCount", 0);
    URL_UPDATE_UPLOAD_STATUS = getString(R.string.URL_UPDATE_UPLOAD_STATUS);

    // Must run before InitPager and InitTemplate, since both read _projectInfo.page.
    InitProjectInfo();

    // InitPager only posts its work, so the previews are built after InitTemplate and the rest of
    // onCreate have finished.
    InitPager();

    InitTemplate();

    InitProjectNameText();

    setEditorMsg();

}

////////////////////////////////////////////////
// Action Bar Init
////////////////////////////////////////////////


    private void InitActionBar(){

        // The custom view is inflated against a throwaway RelativeLayout only so its layout params
        // resolve; it is not attached there but set as the action bar's custom view, pinned right
        // and vertically centred.
        Toolbar toolbar = (Toolbar) findViewById(R.id.top_tool_bar);

        delegate.setSupportActionBar(toolbar);

        RelativeLayout relLayout = new RelativeLayout(this);
        View v = LayoutInflater.from(this).inflate(R.layout.custom_menu_card_editor, relLayout, false);

        ActionBar actionBar = delegate.getSupportActionBar();
        final ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        actionBar.setCustomView(v, params);

        ImageView actionOrder = (ImageView)v.findViewById(R.id.actionOrder);
        ImageView actionSave = (ImageView)v.findViewById(R.id.actionSave);

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);

        actionSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The user record is loaded first so its id and email can go into the analytics
                // event below.
                UserInfo ui = new UserInfo(getApplicationContext());
                ui.get();


                Calendar calendar = Calendar.getInstance();
                // "hh" and "a" give a 12-hour clock with an AM/PM marker, e.g. "2024-01-05
                // 03:07:09 PM".
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
                String dateAction = simpleDateFormat.format(calendar.getTime());

                AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());

                Bundle parameters = new Bundle();
                parameters.putInt("userid", ui.id);
                parameters.putString("useremailaddress", ui.emailaddress);
                parameters.putString("dateaction", dateAction);
                parameters.putString("datecreated", _projectInfo.dateCreate);
                parameters.putString("templatecode", _projectInfo.themeCode);
                parameters.putString("productcode", _projectInfo.productCode);

                // The save event is logged before the project is finalised, so it is recorded even
                // if finalizeImage fails.
                logger.logEvent("mb_save_project",parameters);


                finalizeImage();
                Toast.makeText(getApplicationContext(), "Project Saved", Toast.LENGTH_LONG).show();
            }
        });

        actionOrder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                preActionOrder();
            }
        });
}

@Override
public void InitTemplate(){
	try
	{
		Asset asset = new Asset(getApplicationContext());

		// Templates are read from "template/<ThemeCode>.xml"; any failure from here on is caught
		// at the end of the method, which then skips the remaining templates and the final
		// pointerSelected(0).
		InputStream is = asset.open("template/" + ThemeCode + ".xml");
		
		XmlParser parser = new XmlParser();
		
		ArrayList<HashMap<String, String>> SourceArr = new ArrayList<HashMap<String, String>>();
		SourceArr.addAll(parser.parse(is, 4));

        Log.e("IsTemplateByCategory : ",IsTemplateByCategory +"");

        if(IsTemplateByCategory ==1){
            InputStream is1 = asset.open("Theme.xml");
            XmlParser parser1 = new XmlParser();
            parser1.parse(is1, 2);
        }


		for(int i = 0; i < SourceArr.size(); i++)
		{

						
			// Records for other products are skipped; a record without a ProductCode throws and
			// aborts the whole loop through the outer catch.
			if(SourceArr.get(i).get("ProductCode").equalsIgnoreCase(ProductCode))
			{

				// One item view is made per comma-separated ContentType entry. Only entries
				// containing "Content" are added to the template strip and stored, keyed by
				// TemplateID, so a later entry with the same id replaces an earlier one.
				String[] ContentType = SourceArr.get(i).get("ContentType").split(",");

				for(int j=0; j < ContentType.length; j++)
				{
					View ItemView = getLayoutInflater().inflate(R.layout.template_item, null);
                    ImageView imgTemplate = (ImageView)ItemView.findViewById(R.id.imgTemplate);

					String ImageFilename  = SourceArr.get(i).get("TemplatePreview");
					final String Box_Width =   SourceArr.get(i).get("Box_Width");
					final String Box_Height = SourceArr.get(i).get("Box_Height");
					final String Box_x = 	   SourceArr.get(i).get("Box_x");
					final String Box_y =	   SourceArr.get(i).get("Box_y");
					final String TemplateID =  SourceArr.get(i).get("TemplateID");
					// IsText must be numeric; a bad value throws NumberFormatException and aborts
					// the strip through the outer catch.
					final Integer IsText = Integer.parseInt(SourceArr.get(i).get("IsText"));
					final String Text_x = SourceArr.get(i).get("Text_x");
					final String Text_y = SourceArr.get(i).get("Text_y");
					final String TextName = SourceArr.get(i).get("TextName");
					final String TextFontSize = SourceArr.get(i).get("TextFontSize");
					final String TextFont = SourceArr.get(i).get("TextFont");
					final String TextColor = SourceArr.get(i).get("TextColor");
					final String TextHeight = SourceArr.get(i).get("TextHeight");
					final String TextLength = SourceArr.get(i).get("TextLength");
					final String BoxBackground	= SourceArr.get(i).get("BoxBackground");
					final String backgroundImage = SourceArr.get(i).get("PageBackground");
                    // The preview image is shown from the background folder path when that file
                    // exists; otherwise the page background asset is shown in its place.
                    String previewPath = asset.getPath("background/" + ImageFilename);


                    try{
                        File imgFile = new File(previewPath);
                        if(imgFile.exists()){
                            ImageLoader.getInstance().displayImage("file:///"+previewPath, imgTemplate);
                        }
                        else{
                            ImageLoader.getInstance().displayImage("assets://background/" +backgroundImage, imgTemplate);
                        }
                    }catch(Exception e){
                        try {
                            ImageLoader.getInstance().displayImage("assets://background/" +backgroundImage, imgTemplate);
                        }catch(Exception ex){
                            ex.printStackTrace();
                            // If even the fallback fails, the method returns at once, so later
                            // templates are not added and pointerSelected(0) is not called.
                            return;
                        }

                    }



					// The tag carries the template id to the click handler, which reads it back
					// through v.getTag().
					imgTemplate.setTag(TemplateID);

					View.OnClickListener Template_Click_Event = new View.OnClickListener(){
						public void onClick(final View v) {
                            new Handler().post(new Runnable(){
                                @Override
                                public void run(){
                                    FrameLayout backLayout = _projectInfo.page.get(pointerSelected).backLayout;

                                    // Maps product units to pixels of the selected page's frame.
                                    // For a Content page 432 px wide and a ProductActualWidth of
                                    // 1500, the scale is 0.288. Cover pages compare half the frame
                                    // width with half the cover width.
                                    final float scale =
                                            _projectInfo.page.get(pointerSelected).contentType.equalsIgnoreCase("Cover") ?
                                                    (float)(backLayout.getMeasuredWidth()/2) / (CoverActualWidth/2)
                                            :	(float)backLayout.getMeasuredWidth() / ProductActualWidth;

                                    Bitmap tmpScaledImg = null;

                                    Asset assetBg =  new Asset(getApplicationContext());
                                    String backgroundPath = assetBg.getPath("background/" + backgroundImage);

                                    try{
                                        File imgFile = new File(backgroundPath);
                                        if(imgFile.exists()){
                                            // The bitmap is loaded synchronously so it exists
                                            // before it is set as the frame background, with the
                                            // same file-first, asset-fallback order as the
                                            // thumbnail.
                                            tmpScaledImg = ImageLoader.getInstance().loadImageSync("file:///"+backgroundPath, options);
                                        }
                                        else{
                                            tmpScaledImg = ImageLoader.getInstance().loadImageSync("assets://background/" + backgroundImage, options);
                                        }
                                    }catch(Exception e){
                                        tmpScaledImg = ImageLoader.getInstance().loadImageSync("assets://background/" + backgroundImage, options);
                                    }

                                    backLayout.setBackgroundDrawable(new BitmapDrawable(tmpScaledImg));

                                    // Box and text positions are redrawn with the same scale as
                                    // the background so that they line up on the frame.
                                    updateTemplateBox(Box_x,Box_y,Box_Width,Box_Height,BoxBackground,backLayout, scale);
                                    updateTemplateText(IsText,Text_x,Text_y,TextName, TextFontSize,
                                            TextFont,TextColor,TextHeight,TextLength,
                                            backLayout, scale);


                                    // The old template id is read before it is overwritten so that
                                    // its thumbnail highlight can be cleared below.
                                    String exTemplateID = _projectInfo.page.get(pointerSelected).templateID;
                                    String TemplateId = v.getTag().toString();

                                    _projectInfo.page.get(pointerSelected).templateID = TemplateId;
                                    _projectInfo.page.get(pointerSelected).pageBackground = backgroundImage;

                                    // Padding 0 clears a thumbnail's selection mark, and padding 3
                                    // on the new one marks it, in whichever strip is visible.
                                    if(HashCoverTemplate != null){
                                        if(HashCoverTemplate.get(exTemplateID) != null)
                                        {
                                            HashCoverTemplate.get(exTemplateID).setPadding(0, 0, 0, 0);
                                            HashCoverTemplate.get(exTemplateID).invalidate();
                                        }
                                    }

                                    if(HashContentTemplate.get(exTemplateID) != null)
                                    {
                                        HashContentTemplate.get(exTemplateID).setPadding(0, 0, 0, 0);
                                        HashContentTemplate.get(exTemplateID).invalidate();
                                    }

                                    if(HSVCoverTemplate != null && HSVCoverTemplate.getVisibility() == View.VISIBLE)
                                    {
                                        HashCoverTemplate.get(TemplateId).setPadding(3, 3, 3, 3);
                                        HashCoverTemplate.get(TemplateId).invalidate();

                                    }
                                    else if(HSVContentTemplate.getVisibility() == View.VISIBLE)
                                    {
                                        HashContentTemplate.get(TemplateId).setPadding(3, 3, 3, 3);
                                        HashContentTemplate.get(TemplateId).invalidate();
                                    }

                                    if(tmpScaledImg != null)
                                    {
                                        if(tmpScaledImg.isRecycled()) tmpScaledImg.recycle();
                                    }

                                }
                            });
                        }
					};


					imgTemplate.setOnClickListener(Template_Click_Event);
                    ItemView.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    Utils.removeOnGlobalLayoutListener(ItemView, this);
                                }
                            });


					if(ContentType[j].indexOf("Content") >= 0)
					{
                        ViewContentTemplateList.addView(ItemView);
                        HashContentTemplate.put(TemplateID, imgTemplate);
					}

				}


				
			}
			
		}
        // Selects the first page once the strip is built; this relies on InitProjectInfo having
        // filled _projectInfo.page.
        pointerSelected(0);
		
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
		
}
	
////////////////////////////////////////////////////
// Get all views
////////////////////////////////////////////////////

@Override
public void getViews(){
	LinearLayout scrollView = (LinearLayout)this.findViewById(R.id.scrollViewContent);
	LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	float PreviewWidth = 0;
	float PreviewHeight = 0;

	Display display = getWindowManager().getDefaultDisplay();
	Point size = new Point();
	display.getSize(size);

	int width = size.x;
	int height = size.y;

	Log.e("getViews","yes");

	//Framelayout size not declared yet, set the display resolution
	if(ProductActualWidth > ProductActualHeight){
		// Landscape products take 80% of half the screen width. On a 1080 px wide screen that is
		// 432; for a 1500x1000 product with no frame, the ratio is 0.288 and the height is 288.
		// With a frame 50 thick, the ratio is 432/1600 = 0.27 and the height is round(1100*0.27) =
		// 297.
		PreviewWidth = Math.round((width/2)*0.8f);
        if(frameLinkTickness > 0){
            float ratio;
            ratio = (PreviewWidth/(ProductActualWidth+(frameLinkTickness*2.0f)));
			PreviewHeight = Math.round((ProductActualHeight+(frameLinkTickness*2.0f)) * ratio);
        }else{
            float ratio;
            ratio = (PreviewWidth/ProductActualWidth);
            PreviewHeight = Math.round(ProductActualHeight * ratio);
        }


	}
	else{
        // Portrait or square products take 45% of half the screen height. On a 1920 px tall screen
        // that is 432, so a 1000x1500 product gets a width of round(1000*0.288) = 288. A frame
        // border widens both sides before the ratio is applied.
        PreviewHeight = Math.round((height/2)* 0.45f * 1f);

        if(frameLinkTickness > 0){
            float ratio;
            ratio = (PreviewHeight / (ProductActualHeight + (frameLinkTickness *2.0f)));
            PreviewWidth = Math.round((ProductActualWidth+(frameLinkTickness*2.0f)) * ratio);
        }else{
			float ratio;
			ratio =  (PreviewHeight/ProductActualHeight);
			PreviewWidth = Math.round(ProductActualWidth * ratio);
        }

	}

	if(frameLink!=null && !frameLink.trim().equalsIgnoreCase("")){
		// The frame overlay drawable is resolved by name from the package's drawables.
		resID = getResources().getIdentifier(frameLink, "drawable", getPackageName());
	}

	final int n = _projectInfo.page.size();

	// Content pages are shown two per row. A row starts only at a Content page with an odd
	// pageOrder; the following page fills the second slot, and i is advanced past it. Other pages
	// get no row. Each page is bound with its own index in the page list.
	for(int i=0; i<n; i++){

		View pagerL = inflater.inflate(R.layout.photoprints_editor_pager, null);
		FrameLayout preview1 = (FrameLayout)pagerL.findViewById(R.id.layoutPreview1);
		FrameLayout preview2 = (FrameLayout)pagerL.findViewById(R.id.layoutPreview2);
		
		TextView txtPage1 = (TextView)pagerL.findViewById(R.id.txtPreviewPage1);
		TextView txtPage2 = (TextView)pagerL.findViewById(R.id.txtPreviewPage2);
		
		PageInfo page1 = _projectInfo.page.get(i);
		// An empty PageInfo stands in when i is the last page. It is only used behind the i + 1 <
		// n check.
		PageInfo page2 = (i + 1 )< _projectInfo.page.size() ? _projectInfo.page.get(i + 1 ) : new PageInfo();
		
		if(page1.contentType.equalsIgnoreCase("Content"))
		{

			// Both slots are sized even when the row ends up with only one page, so the rows keep
			// a uniform layout.
			preview1.setLayoutParams(new LinearLayout.LayoutParams(Math.round(PreviewWidth), Math.round(PreviewHeight)));
			preview2.setLayoutParams(new LinearLayout.LayoutParams(Math.round(PreviewWidth), Math.round(PreviewHeight)));
			
			preview1.setBackgroundColor(Color.WHITE);
			
			if((page1.pageOrder % 2) != 0)
			{


				txtPage1.setText(page1.pageDesc);
				BindPageLayout(page1,preview1,i);

                // When a frame is configured, an overlay view filling the preview holds the frame
                // drawable. It is kept on the page as imgFrame.
                if(frameLink!=null && !frameLink.trim().equalsIgnoreCase("")) {
                    MyImageView imageView = new MyImageView(getApplicationContext());
                    preview1.addView(imageView);
                    imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    imageView.setX(0);
                    imageView.setAlpha(10);
                    imageView.setBackgroundResource(resID);
                    imageView.bringToFront();

                    page1.imgFrame = imageView;
                }

				if(i + 1 < n)
				{
					preview2.setBackgroundColor(Color.WHITE);
					txtPage2.setText(page2.pageDesc);
					BindPageLayout(page2,preview2,i + 1);

                    if(frameLink!=null && !frameLink.trim().equalsIgnoreCase("")){
                        MyImageView imageView = new MyImageView(getApplicationContext());
                        preview2.addView(imageView);
                        imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        imageView.setX(0);
                        imageView.setAlpha(10);
                        imageView.setBackgroundResource(resID);
                        imageView.bringToFront();
                        page2.imgFrame =imageView;
					}

                    // the second page is already shown beside the first one
                    i++;
				}
				
				// Only rows that start at an odd-order Content page reach the scroll view.
				scrollView.addView(pagerL);
			}
		}
		
	}

}

@Override
public void setImageView(ImageView image, Bitmap bm, String uri, Matrix mat, Integer pageIndex, Integer boxIndex, Boolean isAllPhotoLoad){
	try{
		
		// Counts every call, successful or not past this point. It is compared with
		// TotalPhotoCount below to detect the last photo.
		LoadPhotoCount++;

		image.setImageBitmap(bm);

		// With no stored matrix the photo is fitted fresh, and both the matrix and the uri are
		// saved on the box so later loads can reuse them.
		if(mat == null)
		{
			Matrix matrix = AdjustImageBox(bm, image);
			image.setImageMatrix(matrix); //force crop
			_projectInfo.page.get(pageIndex).Box.get(boxIndex).setImgMatrix(matrix);
			_projectInfo.page.get(pageIndex).Box.get(boxIndex).imgUri = uri;
		}
		else
		{
			// Version 1 projects were saved by SaveProject, so their stored matrix is trusted as
			// is.
			if(_projectInfo.version == 1)
				image.setImageMatrix(mat);
			else
			{
				// matrix exists but is recalculated with AdjustImageBox
				Matrix matrix =  AdjustImageBox(bm, image);
				image.setImageMatrix(matrix);
				_projectInfo.page.get(pageIndex).Box.get(boxIndex).setImgMatrix(matrix);
			}
		}
		
		// The drawable's intrinsic size is recorded on the box next to its matrix.
		if(image.getDrawable() != null)
		{
			_projectInfo.page.get(pageIndex).Box.get(boxIndex).IntrinsicWidth = image.getDrawable().getIntrinsicWidth();
			_projectInfo.page.get(pageIndex).Box.get(boxIndex).IntrinsicHeight = image.getDrawable().getIntrinsicHeight();
		}
		
        
		updateFrame(pageIndex);

        // Each call schedules its own check that closes the loading dialog after 10 seconds,
        // whether or not other photos are still loading.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadDialog.isShowing()) {
                    loadDialog.cancel();
                    loadDialog.dismiss();
                }
            }
        }, 10000);


		// Saving happens once, on the load that brings the count to TotalPhotoCount. The counter
		// is then reset so that a later batch counts from zero.
		if(isAllPhotoLoad && LoadPhotoCount == TotalPhotoCount)
		{
			SaveProject();
			LoadPhotoCount = 0;
		}
		
	}catch(Exception e){
        Log.e("setImageView : ",e.getMessage() );
        // On any failure the loading dialog is closed at once rather than waiting for the timer.
        if (loadDialog.isShowing()) {
            loadDialog.cancel();
            loadDialog.dismiss();
        }

	}
}


@Override
public Matrix AdjustImageBox(Bitmap bitmap, ImageView image){
    // Builds a centre-crop matrix that makes the bitmap cover the whole image view, scaling and
    // shifting it so any overflow is cut evenly from both sides. It uses the view's current width
    // and height, so it must run after the view has been laid out.
    int[] drawableSize = {bitmap.getWidth(),bitmap.getHeight()};
    int imageWidth = image.getWidth();
    int imageHeight =  image.getHeight();
    float originX = 0;
    float originY = 0;
    boolean isRotate = false;
    float scale;

    // A portrait bitmap in a landscape box is turned 90 degrees. Its height is then matched to the
    // box width and its width to the box height.
    if(drawableSize[1] > drawableSize[0] && imageWidth >  imageHeight){
        // portrait photo in a landscape box: rotated
        float widthScale = imageWidth/(float) drawableSize[1];

        scale = imageHeight/(float)drawableSize[0];

        // The larger of the two ratios is kept so that the turned image covers the box in both
        // directions.
        if(widthScale > scale){
            scale =  widthScale;
        }

        if((drawableSize[1] *scale) > imageHeight){
            originX = (drawableSize[0] * scale - imageWidth) * -1/2;
        }

        if((drawableSize[1] *scale)> imageHeight){
            originY =(drawableSize[1] * scale - imageHeight ) * -1/2;
        }

        isRotate = true;

    }else{
        float widthScale = imageWidth/(float) drawableSize[0];
        scale = imageHeight/(float)drawableSize[1];

        // Picks whichever ratio makes both scaled sides reach the box. For a 2000x1000 bitmap in a
        // 400x300 box, widthScale is 0.2 and scale is 0.3. 1000*0.2 = 200 is under 300, so scale =
        // 0.3 stays: the image is 600x300 and originX is -(600-400)/2 = -100.
        if(imageWidth < imageHeight){
            // In a portrait box, fitting by height is kept unless the scaled width would fall
            // short of the box, in which case width fit is used. For a 1000x1000 bitmap in a
            // 300x400 box, scale 0.4 gives 400 >= 300, so 0.4 stays and originX is -50.
            if((drawableSize[0] *scale) < imageWidth){
                scale =  widthScale;
            }
        }else{
            if(!((drawableSize[1] *widthScale) < imageHeight)){
                scale =  widthScale;
            }
        }

        // Any overflow is split evenly, so the offset is minus half the excess on that axis. No
        // shift is applied when the side fits exactly.
        if((drawableSize[0] *scale) > imageWidth){
            originX = (drawableSize[0] * scale - imageWidth) * -1/2;
        }

        if((drawableSize[1] *scale)> imageHeight){
            originY = (drawableSize[1] * scale - imageHeight) * -1/2;
        }

    }


    Matrix matrix = new Matrix();

    if(isRotate) {
        // Rotation is about the bitmap's centre and is applied first; the post-calls then scale
        // the result and translate it by the crop offsets, in that order.
        matrix.postRotate(90, drawableSize[0] / 2, drawableSize[1] / 2);
    }

    matrix.postScale(scale, scale);
    matrix.postTranslate(originX,originY);
    return matrix;

}



@Override
public void InitPageNav(){
	
}

@Override
public void updatePageNav(int index)
{
	
}

@Override
public void updatePageNav_repeat(int index)
{
	
}


@Override
public void pointerSelected(final int index)
{

	// Only template pages other than the current one cause a change. The check uses
	// pointerSelected at call time, while the posted runnable reads it again when it runs.
	if(_projectInfo.page.get(index).isTemplate == 1 && index != pointerSelected){
        new Handler().post(new Runnable(){
            @Override
            public void run(){

                final Integer lastSel = pointerSelected;
                final String newTemplateId = _projectInfo.page.get(index).templateID;
                final String oldTemplateId = _projectInfo.page.get(lastSel).templateID;
                // The new index is stored before the old highlight is cleared. Only the previous
                // thumbnail's padding is reset here; the new one is not highlighted.
                pointerSelected = index;

                if(HashContentTemplate.get(oldTemplateId) != null)
                {
                    HashContentTemplate.get(oldTemplateId).setPadding(0, 0, 0, 0);
                    HashContentTemplate.get(oldTemplateId).invalidate();
                }

            }
        });
	}


}

@Override
public void InitPager(){
	// Posted to the main looper so that the previews are built after onCreate has returned, with
	// every view already inflated.
	new Handler().post(new Runnable(){
        @Override
        public void run(){

            try{

                getViews();

                // Projects not yet at version 1 have their photo matrices recomputed in
                // setImageView, so the user is asked to check photo placement. The dialog cannot
                // be cancelled and must be dismissed with its button.
                if(_projectInfo.version != 1){

                    new AlertDialog.Builder(PhotoPrintsEditor.this)
                            .setTitle("Please Recheck")
                            .setMessage("[Editor Update] Please make sure that you have rechecked your photos before continue.")
                            .setIcon(R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(dialog != null) dialog.dismiss();
                                }
                            })
                            .show();


                }


            }catch(Exception e){
                // Any failure while building the previews closes the editor after a toast.
                Toast.makeText(getApplicationContext(), getString(R.string.err_failed_load_editor), Toast.LENGTH_LONG).show();
                finish();
            }

        }
    });



}


    @Override
    @Nullable
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        // Returning null lets the delegate create the action mode itself.
        return null;
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) { }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) { }

    @Override
public void SaveProject()
{
	// The snapshot is taken from the first page's frame, so that page must already have gone
	// through BindPageLayout's layout pass, which sets backLayout.
	FrameLayout backLayout = _projectInfo.page.get(0).backLayout;
	backLayout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
	backLayout.buildDrawingCache();
	Bitmap bitmap = backLayout.getDrawingCache();
	
	Bitmap small = Bitmap.createScaledBitmap(bitmap, backLayout.getMeasuredWidth(), backLayout.getMeasuredHeight(), false);
	
	// The PNG is named after the project code in app-private storage, so each save overwrites the
	// previous image. PNG is lossless, so the quality value 50 has no effect.
	String filename = _projectInfo.projectCode + ".png";
	
	FileOutputStream out = null;

    try {
        out = getApplicationContext().openFileOutput(filename, Context.MODE_PRIVATE);
        small.compress(Bitmap.CompressFormat.PNG, 50, out);
        out.close();
    } catch (FileNotFoundException e) {
         Log.d("", "File not found: " + e.getMessage());
    } catch (IOException e) {
        Log.d("", "Error accessing file: " + e.getMessage());
    }
    
    // Marking version 1 makes later loads reuse the stored matrices in setImageView, and InitPager
    // stops showing the recheck dialog.
    _projectInfo.version = 1;
    _projectInfo.saveContent();
    backLayout.destroyDrawingCache();
	
    new SavedProjectList(this).updateList(_projectInfo.projectCode, _projectInfo.projectName,1);
	
}
	
/**
 * Registers a one-time layout listener that, once the frame is measured, stores the frame as the
 * page's backLayout and adds one matrix-scaled image view per photo box plus the page's text
 * views. pageIndex and the box index go to InitializeImageView so each photo can be matched back
 * to its box.
 */
public void BindPageLayout(final PageInfo pageInfo,final FrameLayout frame,final int pageIndex){

    final  String background = pageInfo.pageBackground;
	final Integer isText = pageInfo.isText;
	final Integer countText = pageInfo.Text.size();
	final HashMap _textArray = pageInfo.Text;

	frame.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Runs after the first layout, so frame has a real measured width. The scale maps
                    // product units to preview pixels, frame border included. With a width of 432,
                    // ProductActualWidth 1500 and a thickness of 50, Scale is 0.27, so a box at x
                    // = 100 lands at round(150*0.27) = 41.
                    final float Scale = frame.getMeasuredWidth() / (ProductActualWidth+ (frameLinkTickness * 2.0f));

                    pageInfo.backLayout = frame;

                    for(int i=0; i < pageInfo.Box.size(); i++){
                        final float width =   pageInfo.Box.get(i).width;
                        final float height =  pageInfo.Box.get(i).height;
                        // Box coordinates are given without the frame border, so the border
                        // thickness is added before scaling when a frame is used.
                        final float x = frameLinkTickness > 0 ? (pageInfo.Box.get(i).x + frameLinkTickness) : pageInfo.Box.get(i).x;
                        final float y = frameLinkTickness > 0 ? (pageInfo.Box.get(i).y + frameLinkTickness) : pageInfo.Box.get(i).y;
                        final String imgUri = pageInfo.Box.get(i).imgUri;
                        final float[] imgMatrix = pageInfo.Box.get(i).imgMatrix;


                        final int width_ = (Math.round(width * Scale));
                        final int height_ = (Math.round(height * Scale));
                        final int x_ = Math.round(x * Scale);
                        final int y_ = Math.round(y * Scale);
                        MyImageView img = new MyImageView(getApplicationContext());
                        frame.addView(img);
                        img.setScaleType(ImageView.ScaleType.MATRIX);
                        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(width_,height_);
                        params2.topMargin = y_;
                        params2.leftMargin = x_;

                        img.setLayoutParams(params2);
                        // Each view is added and given its size and margins before
                        // InitializeImageView is called with it, together with its saved uri and
                        // matrix.
                        InitializeImageView(img, imgUri,imgMatrix, pageIndex, i);
                    }

                    // Text is placed only when the page allows it and has entries. The same Scale
                    // is used for both axes, keeping the product's aspect ratio.
                    if(isText == 1 && _textArray.size() > 0){
                        Iterator it = _textArray.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry pairs = (Map.Entry)it.next();
                            TextInfo t = (TextInfo)pairs.getValue();
                            InitializeTextView(t, Scale, Scale,frame,pageIndex);
                        }
                    }

                    // Removing the listener keeps later layout passes from adding every box and
                    // text view a second time.
                    Utils.removeOnGlobalLayoutListener(frame, this);
                }
            });

}


}
