/*
 * Runs a photo-book page editor screen: it reads product sizes and a theme's page layouts from
 * bundled XML, turns them into the page, box and text model held in _projectInfo, and lays photos
 * into the picture boxes with Universal Image Loader. The expected order is InitImageLoader, then
 * InitProjectInfo to fill _projectInfo.page, then InitPager and InitTemplate, which read that page
 * list. The first time the window gains focus, PrepareAdapter binds the chosen or saved photos in
 * the background. Template taps, crop results and text results all act on the page whose index is
 * in pointerSelected. Before checkout or upload, finalizeImage turns each box's on-screen matrix
 * into a crop rectangle in original photo pixels and calls SaveProject.
 */
package my.com.selverex.util;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import my.com.selverex.R;
import my.com.selverex.classes.application.BoxInfo;
import my.com.selverex.classes.application.PageInfo;
import my.com.selverex.classes.application.ProjectInfo;
import my.com.selverex.classes.application.SavedProjectInfo;
import my.com.selverex.classes.application.SavedProjectList;
import my.com.selverex.classes.application.TextInfo;
import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.component.MyImageView;
import my.com.selverex.view.FileUpload;
import my.com.selverex.view.FragmentOrderMaster;
import my.com.selverex.view.ImageCrop;
import my.com.selverex.view.InsertText;
import my.com.selverex.view.Landing;
import my.com.selverex.view.Login;
import my.com.selverex.view.MyOrder;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Base activity for the editor; InitPageNav, pointerSelected, getViews, updatePageNav,
 * updatePageNav_repeat, updateText and SaveProject have empty bodies here, so what they do comes
 * only from a subclass override.
 */
public class EditorBase extends BaseActivity{
	public ViewPager editorPager;
	public EditorPagerAdapter editorPagerAdapter;
	
	public Button btnText;
	public HorizontalScrollView HSVCoverTemplate, HSVContentTemplate;
	public LinearLayout ViewPageList, ViewCoverTemplateList, ViewContentTemplateList;
	public TextView txtProjectName, txtEditorMsg;
	/**
	 * ProjectCode decides the mode: null or empty means a new project built from ThemeCode,
	 * anything else means a saved project loaded by code. PhotoList holds new-project photo paths
	 * separated by "|", and ScrollOrder holds the starting page number as text.
	 */
	public String ProductCode = "", ThemeCode="",ThemeCategory = "", ProjectCode="", PhotoList="", ScrollOrder="", ProductDesc="", ProductCategoryCode="", editMode = "", frameLink="", editorMsg="",URL_UPDATE_UPLOAD_STATUS;
	/**
	 * pointerSelected is the index into _projectInfo.page that template taps and text results
	 * change. LoadPhotoCount and TotalPhotoCount decide when setImageView saves, and RunOnce stops
	 * PrepareAdapter from running again.
	 */
	public int PageCount = 0, ProductActualWidth = 0, ProductActualHeight = 0, CoverActualWidth=0, CoverActualHeight=0, LoadPhotoCount = 0, TotalPhotoCount=0, pointerSelected=0, Scroll_State, RunOnce=0, frameLinkTickness=0, IsTemplateByCategory=0;
	public boolean bPageNavRender=false, UploadDone=false;
	public ProgressDialog loadDialog;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult; each
	 * must stay distinct.
	 */
	public static int RESULT_CROP_IMAGE = 2, RESULT_INSERT_TEXT=3, RESULT_PREVIEW = 4, RESULT_UPLOAD=5, RESULT_PROJECT_NAME=6, RESULT_LOGIN =7;
	
	/**
	 * One view per pager position, filled by getViews; EditorPagerAdapter indexes it by position,
	 * and destroyItem casts each entry to LinearLayout.
	 */
	public List<View> pagers = new ArrayList<View>();
	/**
	 * Template thumbnails keyed by TemplateID; a padding of 3 marks the thumbnail of the current
	 * page's template, and padding 0 clears that mark.
	 */
	public HashMap<String, ImageView> HashContentTemplate = new HashMap<String, ImageView>(), HashCoverTemplate = new HashMap<String, ImageView>();
	/**
	 * Position of each content template in its strip, counted from 0 in the order InitTemplate
	 * adds them.
	 */
	public HashMap<String, Integer> HashContentTemplateOrder = new HashMap<String, Integer>();
	public HashMap<String, Integer> HashCoverTemplateOrder = new HashMap<String, Integer>();
	public HashMap<Integer, ImageView> HashPageNav = new HashMap<Integer, ImageView>();
	/**
	 * Loader display options; they stay null until InitImageLoader runs, and every loadImage call
	 * in this class passes them.
	 */
	public DisplayImageOptions options;
	public ViewPager.OnPageChangeListener pageChangeListener;
	public int P_PageCount=0;
	/**
	 * Shared project model; nearly every method indexes its page list, so that list must be filled
	 * before the pager, templates or photo binding use it.
	 */
	public ProjectInfo _projectInfo = new ProjectInfo(this);
	
	/**
	 * Empty here; PrepareAdapter calls it on its background thread before photos are bound.
	 */
	public void InitPageNav(){

	}

	/**
	 * Replaces any existing ImageLoader singleton, so the disk cache folder and size limits below
	 * take effect; it must run before any displayImage or loadImage call in this class.
	 */
	public void InitImageLoader(){
		if (ImageLoader.getInstance().isInited()){
			ImageLoader.getInstance().destroy();
		}
		
		File cacheDir = Utils.getCacheDir(getApplicationContext(), "selverex_editor");
		
		// Disk-cached images are capped at half the screen width on both sides, e.g. 540 by 540 on
		// a 1080-pixel-wide display.
		int imageWidth = getWindowManager().getDefaultDisplay().getWidth()/2;
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
			.diskCacheExtraOptions(imageWidth, imageWidth, null)
			.diskCache(new UnlimitedDiskCache(cacheDir))
			.threadPoolSize(3)
			.build();
		
		// No memory cache, so each display decodes from the disk cache again; RGB_565 uses two
		// bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder()
			.cacheInMemory(false)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Finds the product row for ProductCode, copies its sizes and settings into fields, then
	 * either builds a new project from the theme files or loads a saved one. Any exception is only
	 * logged, so fields not yet set keep their previous values.
	 */
	public void InitProjectInfo(){
		try{
			
			Asset asset = new Asset(EditorBase.this);
			
			InputStream isProduct = getResources().getAssets().open("Product.xml");
			InputStream isSubProduct = getResources().getAssets().open("SubProduct.xml");
			
			XmlParser productParser = new XmlParser();
			XmlParser subProductParser = new XmlParser();
			
			List<HashMap<String,String>> productList = productParser.parse(isProduct, 1);
			List<HashMap<String,String>> subProductList = subProductParser.parse(isSubProduct, 6);
			// Sub-products are appended after the products, so the same loops below search both
			// files and a product row is found before a sub-product row with the same code.
			productList.addAll(subProductList);
			
			// When a page count was passed in, a row must match both the product code and
			// PageCount, which picks one variant among rows sharing a code; otherwise the first
			// row with the code wins.
			if (this.P_PageCount!=0){
				for (int i=0;i<productList.size();i++){
					if (productList.get(i).get("ProductCode").equalsIgnoreCase(ProductCode) && Integer.parseInt(productList.get(i).get("PageCount"))==this.P_PageCount){
						ProductActualWidth= Integer.parseInt(productList.get(i).get("DisplayWidth"));
						ProductActualHeight= Integer.parseInt(productList.get(i).get("DisplayHeight"));
						CoverActualHeight= Integer.parseInt(productList.get(i).get("CoverDisplayHeight"));
						CoverActualWidth= Integer.parseInt(productList.get(i).get("CoverDisplayWidth"));
						ProductDesc = productList.get(i).get("ProductDesc");
						PageCount= Integer.parseInt(productList.get(i).get("PageCount"));
						ProductCategoryCode = productList.get(i).get("ProductCategoryCode");
						frameLink = productList.get(i).get("FrameLink");
						frameLinkTickness = Integer.parseInt(productList.get(i).get("FrameLinkTickness"));
						editorMsg = productList.get(i).get("EditorMsg");
						IsTemplateByCategory= Integer.parseInt(productList.get(i).get("IsTemplateByCategory"));
						break;
					}
				}
			}
			else{
				for (int i=0;i<productList.size();i++){
					if (productList.get(i).get("ProductCode").equalsIgnoreCase(ProductCode)){
						ProductActualWidth= Integer.parseInt(productList.get(i).get("DisplayWidth"));
						ProductActualHeight= Integer.parseInt(productList.get(i).get("DisplayHeight"));
						CoverActualHeight= Integer.parseInt(productList.get(i).get("CoverDisplayHeight"));
						CoverActualWidth= Integer.parseInt(productList.get(i).get("CoverDisplayWidth"));
						ProductDesc = productList.get(i).get("ProductDesc");
						PageCount= Integer.parseInt(productList.get(i).get("PageCount"));
						ProductCategoryCode = productList.get(i).get("ProductCategoryCode");
						frameLink = productList.get(i).get("FrameLink");
						frameLinkTickness = Integer.parseInt(productList.get(i).get("FrameLinkTickness"));
						editorMsg = productList.get(i).get("EditorMsg");
						IsTemplateByCategory= Integer.parseInt(productList.get(i).get("IsTemplateByCategory"));
						break;
					}
				}
			}
			
			// New project: the theme file lists its pages and the template file lists box layouts,
			// and both are joined into one map per page for StoreProject.
			if (ProjectCode== null || ProjectCode.equalsIgnoreCase("")){
				InputStream isTemplate = asset.open("theme/" + ThemeCode + ".xml");
				InputStream isBoxTemplate = asset.open("template/" + ThemeCode + ".xml");
				
				XmlParser templateParser = new XmlParser();
				XmlParser boxTemplateParser= new XmlParser();
				
				List<HashMap<String,String>> templateList = new ArrayList<HashMap<String,String>>();
				List<HashMap<String,String>> themeList = templateParser.parse(isTemplate, 3);
				List<HashMap<String,String>> boxTemplateList= boxTemplateParser.parse(isBoxTemplate, 4);
				
				
				// For themes whose code contains "PTT", each of the PageCount pages copies the
				// first box template, with PageDesc and PageOrder numbered from 1; for PageCount 3
				// the orders are 1, 2 and 3. If the template list is empty, an empty map is added
				// for each page.
				if (ThemeCode.contains("PTT")){
					// every page uses the first box template
					for(int i=0;i<PageCount;i++){
						HashMap<String, String> tempMap = new HashMap<String, String>();
						if (boxTemplateList.size()>0){
							for (String key : boxTemplateList.get(0).keySet()) {
								tempMap.put(key, boxTemplateList.get(0).get(key));	
							}
							tempMap.put("PageDesc", String.valueOf(i+1));
							tempMap.put("PageOrder", String.valueOf(i+1));
							tempMap.put("ThemeCode", themeList.get(0).get("ThemeCode"));
							tempMap.put("IsTemplate", themeList.get(0).get("IsTemplate"));
						}
						templateList.add(tempMap);
					}	
				}
				else{
					// For other themes, each theme row with the current ThemeCode takes the keys
					// of the first template row that has the same TemplateID, and template values
					// overwrite theme values with the same key. Rows keep the theme file's order.
					for(int i=0;i<themeList.size();i++){
						if (themeList.get(i).get("ThemeCode").equalsIgnoreCase(ThemeCode)){
							for(int j=0;j<boxTemplateList.size();j++){ 
								
								if (boxTemplateList.get(j).get("TemplateID").equalsIgnoreCase(themeList.get(i).get("TemplateID"))){
									
									for (String key : boxTemplateList.get(j).keySet()) {
										themeList.get(i).put(key, boxTemplateList.get(j).get(key));
									}
									break;
								}
							}
							templateList.add(themeList.get(i));
						}
					}
				}
					
				// StoreProject fills _projectInfo.page and registers the project in the saved
				// list.
				StoreProject(templateList);
			}
			else{
				// Saved project: ProjectInfo.loadContent fills the model, and the label shows the
				// stored name.
				_projectInfo.loadContent(this.ProjectCode);
				
				txtProjectName.setText(_projectInfo.projectName);
			}
			
			
		}
		catch (Exception ex){
			Log.e("InitProjectInfo=", " : " + ex.getMessage());
		}
	}
	
	/**
	 * Posts the setup to the main looper so it runs after the current message. EditorPagerAdapter
	 * reads the last page's pageOrder when it is built, so _projectInfo.page must be filled by
	 * then.
	 */
	public void InitPager(){
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				try{
					editorPager =  (ViewPager) findViewById(R.id.viewPagerEditor);
		
					// initialise all views into a list
					getViews();
					// initialise adapter
					editorPagerAdapter = new EditorPagerAdapter();
					editorPager.setAdapter(editorPagerAdapter);
					editorPager.setOnPageChangeListener(pageChangeListener);
				}
				catch(Exception ex){
					// Any failure in setup shows an error toast and closes the editor.
					Toast.makeText(getApplicationContext(), getString(R.string.err_failed_load_editor), Toast.LENGTH_LONG).show();
					finish();
				}
			}
		});
	}
	
	/**
	 * Builds the cover and content template strips: for each box template row with the current
	 * ProductCode, one thumbnail is added per comma-separated ContentType entry, and each
	 * thumbnail gets a click handler that applies that template to the selected page.
	 */
	public void InitTemplate(){
		try {
			Asset asset = new Asset(getApplicationContext());
			InputStream isBoxTemplate = asset.open("template/" + ThemeCode + ".xml");
				
			XmlParser boxTemplateParser= new XmlParser();
			List<HashMap<String,String>> boxTemplateList= new ArrayList<HashMap<String,String>>();
			
			boxTemplateList= boxTemplateParser.parse(isBoxTemplate, 4);
			
			if (IsTemplateByCategory==1){
				InputStream isTheme = asset.open("Theme.xml");
				new XmlParser().parse(isTheme, 2);
			}
			
			// Separate counters give each template its position within its own strip.
			int iCover=0, iContent=0;
			
			for (int i=0 ; i < boxTemplateList.size(); i++){
				if (boxTemplateList.get(i).get("ProductCode").equalsIgnoreCase(ProductCode)){	
				
					// A ContentType of "Cover,Content" gives the same template two thumbnails, one
					// in each strip, sharing one TemplateID.
					String strContentType[] = boxTemplateList.get(i).get("ContentType").split(",");
					for (int j=0; j<strContentType.length; j++){
						final View child = getLayoutInflater().inflate(R.layout.template_item, null);
						ImageView imgTemplate = (ImageView) child.findViewById(R.id.imgTemplate);
						
						String tempPath = boxTemplateList.get(i).get("TemplatePreview");
						
						final String BoxWidth = boxTemplateList.get(i).get("Box_Width");
						final String BoxHeight = boxTemplateList.get(i).get("Box_Height");
						final String Box_x = boxTemplateList.get(i).get("Box_x");
						final String Box_y = boxTemplateList.get(i).get("Box_y");
						final String templateID = boxTemplateList.get(i).get("TemplateID");
						
						final Integer IsText = Integer.parseInt(boxTemplateList.get(i).get("IsText"));
						final String Text_x = boxTemplateList.get(i).get("Text_x");
						final String Text_y = boxTemplateList.get(i).get("Text_y");
						final String TextName = boxTemplateList.get(i).get("TextName");
						final String TextFontSize = boxTemplateList.get(i).get("TextFontSize");
						final String TextFont = boxTemplateList.get(i).get("TextFont");
						final String TextColor = boxTemplateList.get(i).get("TextColor");
						final String TextHeight = boxTemplateList.get(i).get("TextHeight");
						final String TextLength = boxTemplateList.get(i).get("TextLength");
						
						final String BoxBackground = boxTemplateList.get(i).get("BoxBackground");
						final String backgroundImage = boxTemplateList.get(i).get("PageBackground");
						
						// The preview is read from the asset path when that file exists; otherwise
						// the bundled asset background is shown.
						String imgLoc = asset.getPath("background/"+ tempPath);
						try{
							if (new File(imgLoc).exists()){
								ImageLoader.getInstance().displayImage("file:///"+imgLoc,imgTemplate);
							}
							else{
								ImageLoader.getInstance().displayImage("assets://background/" + backgroundImage, imgTemplate);
							}
						}
						catch(Exception ex){
							// If the first display throws, the bundled asset is tried again; if
							// that also throws, the whole method returns, so later templates are
							// not added and pointerSelected(0) is not called.
							try{
								ImageLoader.getInstance().displayImage("assets://background/" + backgroundImage, imgTemplate);
							}
							catch(Exception ex1){
								ex1.printStackTrace();
								return;
							}
						}
						
						// The tag carries the TemplateID so the click handler can read which
						// template was tapped.
						imgTemplate.setTag(templateID);
						imgTemplate.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Runs on the next main-loop pass and applies the tapped template
								// to the page at pointerSelected: new background, boxes, text and
								// template highlight.
								new Handler().post(new Runnable() {
									@Override
									public void run() {
										
										FrameLayout backLayout = _projectInfo.page.get(pointerSelected).backLayout;
										
										float pageWidth = 0f, viewWidth =0f;
										
										// boxRatio turns template units into on-screen pixels. A
										// cover halves both the measured width and
										// CoverActualWidth with integer division, e.g. 800/2 over
										// 2400/2 gives 400/1200, about 0.333. A content page of
										// 600 pixels and ProductActualWidth 1800 gives the same
										// 0.333, so a box at x = 300 lands at 100 pixels.
										if (_projectInfo.page.get(pointerSelected).contentType.equalsIgnoreCase("Cover")){ //Cover
											pageWidth = backLayout.getMeasuredWidth()/2;
											viewWidth = CoverActualWidth/2;
										}
										else{
											pageWidth = (float)backLayout.getMeasuredWidth();
											viewWidth=(float)ProductActualWidth;
										}
										
										final float boxRatio = pageWidth/viewWidth;
										
										String ImagePath = new Asset(getApplicationContext()).getPath("background/" + backgroundImage);
										
										// The background is decoded synchronously here, so the UI
										// waits until the bitmap is ready.
										Bitmap bgBitmap= null;
										
										try{
											if (new File(ImagePath).exists()){
												bgBitmap = ImageLoader.getInstance().loadImageSync("file:///" + ImagePath, options);
											}
											else{
												bgBitmap = ImageLoader.getInstance().loadImageSync("assets://background/" + backgroundImage, options);
											}
											
										}
										catch(Exception ex){
											bgBitmap = ImageLoader.getInstance().loadImageSync("assets://background/" + backgroundImage, options);
										}
										
										backLayout.setBackgroundDrawable(new BitmapDrawable(bgBitmap));
										updateTemplateBox(Box_x, Box_y, BoxWidth, BoxHeight, BoxBackground, backLayout, boxRatio); 
										updateTemplateText(IsText, Text_x, Text_y, TextName, TextFontSize, TextFont, TextColor, TextHeight, TextLength, backLayout, boxRatio);
										
										// The old TemplateID is read before it is overwritten so
										// that its thumbnail can lose the highlight padding.
										String tmpTemplate = _projectInfo.page.get(pointerSelected).templateID;
										String currentTemplate = v.getTag().toString();
										_projectInfo.page.get(pointerSelected).templateID = currentTemplate;
										_projectInfo.page.get(pointerSelected).pageBackground = backgroundImage;
										
										// The old highlight is cleared in both strips, since one
										// TemplateID can sit in both.
										if  (HashCoverTemplate !=null && HashCoverTemplate.get(tmpTemplate)!= null){
											HashCoverTemplate.get(tmpTemplate).setPadding(0, 0, 0, 0);
											HashCoverTemplate.get(tmpTemplate).invalidate();
										}
										if (HashContentTemplate.get(tmpTemplate)!= null){
											HashContentTemplate.get(tmpTemplate).setPadding(0, 0, 0, 0);
											HashContentTemplate.get(tmpTemplate).invalidate();
										}
										
										// Only the strip that is visible gets the new highlight;
										// the cover strip is checked first.
										if (HSVCoverTemplate != null && HSVCoverTemplate.getVisibility() == View.VISIBLE){
											HashCoverTemplate.get(currentTemplate).setPadding(3, 3, 3, 3);
											HashCoverTemplate.get(currentTemplate).invalidate();
										}
										else if (HSVContentTemplate.getVisibility() == View.VISIBLE) {
											HashContentTemplate.get(currentTemplate).setPadding(3, 3, 3, 3);
											HashContentTemplate.get(currentTemplate).invalidate();
										}
										
										if (bgBitmap!=null && bgBitmap.isRecycled()){
											bgBitmap.recycle();
										}
									}
								});
							}
						});
						
						// This listener only removes itself on the first layout pass.
						child.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							
							@Override
							public void onGlobalLayout() {
								
								Utils.removeOnGlobalLayoutListener(child, this);
								
							}
						});
						
						// Entries containing "Cover" go to the cover strip and entries containing
						// "Content" go to the content strip; an entry with neither is shown
						// nowhere and put in no map. A repeated TemplateID overwrites the earlier
						// map entries.
						if (strContentType[j].indexOf("Cover") >=0){
							ViewCoverTemplateList.addView(child);
							
							HashCoverTemplate.put(templateID, imgTemplate);
							HashCoverTemplateOrder.put(templateID, iCover);
							iCover++;
						}
						else if (strContentType[j].indexOf("Content") >= 0){
							ViewContentTemplateList.addView(child);
							
							HashContentTemplate.put(templateID, imgTemplate);
							HashContentTemplateOrder.put(templateID, iContent);
							iContent++;
						}
					
					}
				}
			}
			
			// After the strips are built, the first page is selected.
			pointerSelected(0);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens ImageCrop for the tapped box with its current matrix, photo and sizes; the result
	 * comes back to onActivityResult under RESULT_CROP_IMAGE with the same page and box indexes.
	 */
	private View.OnClickListener ImageViewClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent i = new Intent(EditorBase.this, ImageCrop.class); //with crop image
			
			Bundle b = new Bundle();
			
			// The int[] tag {pageIndex, boxIndex} is set in InitializeImageView.
			int ind[] = (int[]) v.getTag();
			
			int pageIndex = ind[0];
			int boxIndex = ind[1];
			
			int Width = _projectInfo.page.get(pageIndex).Box.get(boxIndex).imgView.getWidth();
			int Height = _projectInfo.page.get(pageIndex).Box.get(boxIndex).imgView.getHeight();
			
			// A box that was never cropped has a null oriCropWidth, which is sent as 0.
			float oriCropWidth = (_projectInfo.page.get(pageIndex).Box.get(boxIndex).oriCropWidth==null) ? 0 : _projectInfo.page.get(pageIndex).Box.get(boxIndex).oriCropWidth;
			
			float[] FinalMatrix = _projectInfo.page.get(pageIndex).Box.get(boxIndex).imgMatrix;
			float minScale = _projectInfo.page.get(pageIndex).Box.get(boxIndex).minScale;
			float actualWidth = _projectInfo.page.get(pageIndex).Box.get(boxIndex).width;
			float actualHeight= _projectInfo.page.get(pageIndex).Box.get(boxIndex).height;
			
			String newUri = _projectInfo.page.get(pageIndex).Box.get(boxIndex).imgUri;
			
			b.putFloatArray("Matrix", FinalMatrix);
			b.putString("ImageUri", newUri);
			b.putInt("DispWidth", Width);
			b.putInt("DispHeight", Height);
			b.putInt("pageIndex", pageIndex);
			b.putInt("boxIndex", boxIndex);
			b.putFloat("minScale", minScale);
			b.putFloat("oriCropWidth", oriCropWidth);
			b.putFloat("actualWidth", actualWidth);
			b.putFloat("actualHeight", actualHeight);
			
			i.putExtras(b);
			// REORDER_TO_FRONT brings an ImageCrop already in the task to the front instead of
			// starting another one.
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
			startActivityForResult(i, EditorBase.RESULT_CROP_IMAGE);
			
			// Tapping a photo also makes its page the selected one.
			pointerSelected(pageIndex);
		}
	};
	
	/**
	 * Empty here; template taps, InitTemplate and the page pointers call it with a page index.
	 */
	public void pointerSelected(int position){
		
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	public class EditorPagerAdapter extends PagerAdapter {
	
		
		/**
		 * The count is fixed when the adapter is built and taken from the last page's pageOrder
		 * rather than the list size; e.g. pages ordered 1 to 12 give 12 positions. Pages added
		 * later do not change it.
		 */
		int NumberOfPages = _projectInfo.page.get(_projectInfo.page.size()-1).pageOrder;
		
		@Override
		public int getCount() {
			return NumberOfPages;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			// An exception from addView is only logged, and the same view is still returned as the
			// page key.
			try{
				((ViewPager) container).addView(pagers.get(position));
			}
			catch(Exception e)
			{
				Log.e("Initial : ", e.getMessage());
			}
			
			
			return pagers.get(position);
			
		}
		
		/**
		 * The object is the view returned by instantiateItem, so each pagers entry must be a
		 * LinearLayout for this cast.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			
			((ViewPager) container).removeView((LinearLayout) object);
			
		}
		
		/**
		 * instantiateItem returns the view itself, so identity is the match.
		 */
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		
	}
	
	/**
	 * Empty here; called after a photo changes, after a crop result loads, and when a template has
	 * no boxes.
	 */
	public void updatePageNav(int pageIndex){
		
	}
	
	public void updatePageNav_repeat(int pageIndex){
		
	}
	
	/**
	 * Empty here; InitPager calls it to fill pagers before the adapter is created.
	 */
	public void getViews(){
		
	}
	
	/**
	 * Links a page's pointer area and template button to the page index by storing the index as
	 * each view's tag and both views on the page. A tap on either calls pointerSelected only when
	 * it names a page other than the selected one.
	 */
	public void InitializePointer(LinearLayout layoutPointer, Button btnTemplate, int pagePointer){
		layoutPointer.setTag(pagePointer);
		btnTemplate.setTag(pagePointer);
		_projectInfo.page.get(pagePointer).btnTemplatePointer=  btnTemplate;
		_projectInfo.page.get(pagePointer).layoutPointerArea =  layoutPointer;
		
		btnTemplate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int pageIndex =Integer.parseInt(v.getTag().toString()); 
				
				if (pageIndex!=pointerSelected)
					pointerSelected(pageIndex);
			}
		});
		
		layoutPointer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int pageIndex =Integer.parseInt(v.getTag().toString()); 
				
				if (pageIndex!=pointerSelected)
					pointerSelected(pageIndex);
			}
		});
	}
	
	/**
	 * Registers the view on its box, tags it with {pageIndex, boxIndex} for
	 * ImageViewClickListener, and refreshes the page navigation for that page whenever the view's
	 * image changes.
	 */
	public void InitializeImageView(final MyImageView imgView, String ImagePath, float[] FinalMatrix, int pageIndex, int boxIndex){
		int[] ind = new int[] {pageIndex, boxIndex} ;
		_projectInfo.page.get(pageIndex).Box.get(boxIndex).imgView= imgView;
		imgView.setTag(ind);
		imgView.setOnClickListener(ImageViewClickListener);
		
		imgView.setOnImageChangedListener(new MyImageView.OnImageChangeListener() {

			@Override
			public void onImageChanged(ImageView view) {

				updatePageNav(pageIndex);
				updatePageNav_repeat(pageIndex);
			}
		});
	}
	
	/**
	 * Returns a new bitmap the size and config of firstImage with secondImage drawn centred on it;
	 * a 400x300 photo and a 100x100 mark put the mark at (150, 100). Neither input is changed.
	 */
	private Bitmap createSingleImageFromMultipleImages(Bitmap firstImage, Bitmap secondImage, ImageView imgView){
		
	    Bitmap result = Bitmap.createBitmap(firstImage.getWidth(), firstImage.getHeight(), firstImage.getConfig());
	    Canvas canvas = new Canvas(result);
	    canvas.drawBitmap(firstImage, 0f, 0f, null);
	    
	    // draw the second image centred on the first one
	    float width_center = (float) (firstImage.getWidth()*0.5 - secondImage.getWidth()*0.5);
	    float height_center = (float) (firstImage.getHeight()*0.5 - secondImage.getHeight()*0.5);
	    canvas.drawBitmap(secondImage, width_center, height_center, null);
	    return result;
	}
	
	/**
	 * Returns true when the original photo pixels that fall inside the box, across or down, are
	 * fewer than 2.5 times the box's template size on that axis.
	 */
	public Boolean checkLowResolution(ImageView imgView, Matrix matrix, String strPath, Float boxRatio, Float imgWidth, Float imgHeight){
		// Currently set to x 2.5 of the viewable size
		float resolutionFactor = 2.5f;
		
		// E.g. a box of 200 by 150 units needs at least 500 by 375 original pixels in view.
		Float modifiedInitialWidth = Math.round(imgWidth) * resolutionFactor;
		Float modifiedInitialHeight= Math.round(imgHeight) * resolutionFactor;
		
		float[] values = new float[9];
		// Android matrix values: index 0 scale X, 1 skew X, 3 skew Y, 4 scale Y. A 90-degree
		// rotation moves the scale into the skew slots.
		matrix.getValues(values);
		
		// we try detect the rotation and get the zoom value by read matrix
		Float imageScale = values[1];
		// Sign cases: scaleY > 0 is unrotated; skewX < 0 with scaleY at least 0 is 90 degrees;
		// scaleY < 0 is 180 degrees; a positive skewX with scaleY 0 matches none and keeps
		// values[1], the 270-degree case. The absolute value is the zoom.
		if (values[1]>=0 && values[4]>0){
			imageScale = values[4];
		}
		else if (values[1]<0 && values[4]>=0){
			imageScale = values[1];
		}
		else if (values[1]<=0 && values[4]<0){
			imageScale = values[4];
		}
		imageScale = Math.abs(imageScale);
		
		int actualHorizontalResolution = 0;
		int actualVerticalResolution = 0;
		
		// we get original bitmap size
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the bounds are decoded, so outWidth and outHeight are filled without allocating
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(strPath, options);
		
		Integer imageW = options.outWidth;
		Integer imageH = options.outHeight;
		
		Float scaleWidth = null, scaleHeight = null;
		
		Integer exifRotation = Utils.getExifRotation(strPath);
		if (exifRotation != 0 && exifRotation != 180){
			// rotated photo: width and height of the original are swapped
			scaleWidth = imgView.getWidth()/(imgView.getDrawable().getIntrinsicWidth() * imageScale * boxRatio);
			scaleHeight=imgView.getHeight()/(imgView.getDrawable().getIntrinsicHeight()* imageScale * boxRatio);
			
			// For EXIF rotations other than 0 and 180, the stored width and height are swapped
			// against what is shown.
			actualHorizontalResolution = Math.round(scaleWidth * imageH);
			actualVerticalResolution = Math.round(scaleHeight * imageW);
		}
		else{
			scaleWidth = imgView.getWidth()/(imgView.getDrawable().getIntrinsicWidth() * imageScale * boxRatio);
			scaleHeight=imgView.getHeight()/(imgView.getDrawable().getIntrinsicHeight()* imageScale * boxRatio);
			
			actualHorizontalResolution = Math.round(scaleWidth * imageW);
			actualVerticalResolution = Math.round(scaleHeight * imageH);
		}
		
		// Either axis below its threshold is enough to flag the photo.
		if ((actualHorizontalResolution < Math.round(modifiedInitialWidth)))
			return true;
		else if ((actualVerticalResolution < Math.round(modifiedInitialHeight)))
			return true;
		
		return false;
	}
	
	/**
	 * Creates a single-line TextView for a template text slot: position and font size are scaled
	 * from template units, e.g. y 120 with ratio 0.5 gives a top margin of 60 and size 40 becomes
	 * 20 pixels. The view is stored on the page's Text entry of the same name, which must already
	 * exist.
	 */
	public void InitializeTextView(TextInfo object, float textHeightRatio, float textStartRatio, FrameLayout tmpLayer, int pageIndex){
		
		int _ratioY = Math.round(object.y * textHeightRatio);
		int _ratioX = Math.round(object.x * textStartRatio);
		int _TextSize = Math.round(object.textSize * textHeightRatio);
		
		String TextName = object.name;

		Typeface tf = Typeface.createFromFile(new Asset(getApplicationContext()).getPath("font/" + object.textFont));
		// The view spans the layer's width and is 100 pixels high.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100);
		lp.setMargins( _ratioX, _ratioY, 0, 0);
		
		TextView textView = new TextView(getApplicationContext());
		
		textView.setLayoutParams(lp);
		textView.setTypeface(tf);
		textView.setTextColor(Color.parseColor(object.textColor));
		// Pixel units keep the size from being scaled again by the font scale setting.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, _TextSize);
		textView.setSingleLine(true);
		textView.setText(object.text);
		
		tmpLayer.addView(textView);
		
		_projectInfo.page.get(pageIndex).Text.get(object.name).textView = textView;
	}
	
	/**
	 * A tap on the project name opens InsertText with the current name and the length limit from
	 * resources; the new name arrives under RESULT_PROJECT_NAME.
	 */
	public void InitProjectNameText(){
		txtProjectName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				Intent i = new Intent(EditorBase.this, InsertText.class);
				
				try {
					b.putString("content", _projectInfo.projectName);
					b.putInt("maxLength", EditorBase.this.getResources().getInteger(R.integer.PROJECT_NAME_LENGTH));
					i.putExtras(b);

					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

					startActivityForResult(i, EditorBase.RESULT_PROJECT_NAME);
				} catch (Exception ex) {
					Log.e("Text Error : ", ex.getMessage());
				}
			}
		});
	}
	
	/**
	 * Shows the product's EditorMsg read in InitProjectInfo; otherwise the label keeps its text.
	 */
	public void setEditorMsg(){
		if (editorMsg!=null && editorMsg!=""){
			txtEditorMsg.setText(editorMsg);
		}
	}
	
	/**
	 * Empty here; finalizeImage, setImageView and the back dialog call it to persist the project.
	 */
	public void SaveProject(){
		
	}
	
	/**
	 * Runs on PrepareAdapter's background thread. A saved project rebinds every enabled box that
	 * has a photo, using its stored matrix; a new project spreads the "|"-separated paths across
	 * picture boxes in page order.
	 */
	public void BindSelectedPhoto(String freshUri){
		if (ProjectCode != null && !ProjectCode.equalsIgnoreCase("")){
			// saved project: rebind the stored photos
			String boundUri = "";
			
			for (int i=0;i<_projectInfo.page.size();i++){
				for (int j=0;j<_projectInfo.page.get(i).Box.size();j++){
					BoxInfo box = _projectInfo.page.get(i).Box.get(j);
					
					if (box.isEnable==1 && box.imgUri!=null && box.imgUri!=""){
						Matrix matrix = new Matrix();
						matrix.setValues(box.imgMatrix);
						
						Boolean uriDuplicate = false;
						if (boundUri.contains(box.imgUri)){
							uriDuplicate = true;
						}
						
						// Counts one photo per bound box; setImageView compares LoadPhotoCount
						// against it.
						TotalPhotoCount++;
						BindImageBox(box.imgView, box.imgUri, i, j, matrix, false, uriDuplicate, box.width, box.height);
						
						boundUri = boundUri + box.imgUri + "  ";
					}
				}
				
				if (i == _projectInfo.page.size()-1){
					UploadDone = true;
				}
			}
			
			// With no photos to bind, the loading dialog is closed at once.
			if (boundUri == "" && loadDialog.isShowing()){
				loadDialog.cancel();
				loadDialog.dismiss();
			}
		}
		else{
			// new project: photo paths are separated by "|"
			String strUri[] = freshUri.split("\\|");
			// Splitting an empty string gives one empty element, so TotalPhotoCount is 1 even for
			// no photos; the empty case is handled right below.
			TotalPhotoCount = strUri.length;
			
			if (freshUri.equalsIgnoreCase("")){
				if (loadDialog.isShowing()){
					loadDialog.cancel();
					loadDialog.dismiss();
				}
			}
			else{
				int pageIndex = 0;
				
				// Each page's first box takes the current photo and later boxes take the following
				// ones. With pages of 1 and 2 boxes and photos a|b|c, page 0 gets a and page 1
				// gets b and c. The loop stops when photos or pages run out.
				for (int photoIndex=0; photoIndex<strUri.length && pageIndex<_projectInfo.page.size(); photoIndex++, pageIndex++){
					String strPath = strUri[photoIndex];
					
					// skip pages without any picture box
					while (pageIndex<_projectInfo.page.size()-1 && _projectInfo.page.get(pageIndex).isPicture==0 && _projectInfo.page.get(pageIndex).Box.size()==0){
						pageIndex++;
					}
					
					for (int boxIndex=0; boxIndex<_projectInfo.page.get(pageIndex).Box.size(); boxIndex++){
						if (_projectInfo.page.get(pageIndex).Box.get(boxIndex).imgView != null){
							// Only boxes after the first move to the next photo, and the page loop
							// then moves on one more photo; when photos run out, the remaining
							// boxes of that page stay empty.
							if (boxIndex>0){
								photoIndex++;
								if (photoIndex > strUri.length-1){
									break;
								}
								strPath = strUri[photoIndex];
							}
							
							BindImageBox(_projectInfo.page.get(pageIndex).Box.get(boxIndex).imgView, strPath, pageIndex, boxIndex, null, true, false, _projectInfo.page.get(pageIndex).Box.get(boxIndex).width, _projectInfo.page.get(pageIndex).Box.get(boxIndex).height);
						}
					}
					
					if (photoIndex == _projectInfo.page.size()-1){
						UploadDone = true;
					}
				}
			}
		}
	}
	
	/**
	 * Turns each template row into a PageInfo with its boxes and text slots, fills _projectInfo
	 * with product and theme details, and adds a disabled entry to the saved-project list. The
	 * project code is a local built from the current time, so the ProjectCode field keeps its old
	 * value.
	 */
	public void StoreProject(List<HashMap<String,String>> templateList){
		
		ArrayList<PageInfo> pageInfo = new ArrayList<PageInfo>();
		
		for(int i=0;i<templateList.size();i++){
			
			PageInfo page = new PageInfo();
			
			String BoxWidth = templateList.get(i).get("Box_Width");
			String BoxHeight = templateList.get(i).get("Box_Height");
			String Box_x = templateList.get(i).get("Box_x");
			String Box_y = templateList.get(i).get("Box_y");
			String backgroundImage = templateList.get(i).get("PageBackground");
			
			String Text_x = templateList.get(i).get("Text_x");
			String Text_y = templateList.get(i).get("Text_y");
			String TextFontSize = templateList.get(i).get("TextFontSize");
			String TextFont = templateList.get(i).get("TextFont");
			String TextColor = templateList.get(i).get("TextColor");
			String TextHeight = templateList.get(i).get("TextHeight");
			String TextLength = templateList.get(i).get("TextLength");
			String TextName = templateList.get(i).get("TextName");
			
			String contentType = templateList.get(i).get("ContentType");
			String pageOrder = templateList.get(i).get("PageOrder");
			String isPicture = templateList.get(i).get("IsPicture");
			String isTemplate = templateList.get(i).get("IsTemplate");
			String isText = templateList.get(i).get("IsText");
			String pageDesc = templateList.get(i).get("PageDesc");
			String templateID = templateList.get(i).get("TemplateID");
			
			// set each box
			ArrayList<BoxInfo> box = setBoxInfo(isPicture, Box_x, Box_y, BoxWidth, BoxHeight, "");
			
			// set each text
			HashMap<String, TextInfo> text = setTextInfo(isText, Text_x, Text_y, TextFontSize, TextFont, TextColor, TextHeight, TextLength, TextName);
			
			page.Box = box;
			page.Text = text;
			page.contentType = contentType;
			page.pageBackground = backgroundImage;
			page.pageDesc =pageDesc ;
			// The number fields are parsed with parseInt, so a missing or non-numeric value
			// throws; InitProjectInfo catches and logs it.
			page.pageOrder = Integer.parseInt(pageOrder);
			page.isPicture = Integer.parseInt(isPicture);
			page.isTemplate =Integer.parseInt(isTemplate) ;
			page.isText = Integer.parseInt(isText);
			page.templateID = templateID;
			
			pageInfo.add(i, page);
		}
		
		Calendar c = Calendar.getInstance();
		// dateCreate uses a 12-hour clock with an AM/PM marker; the project code is 14 digits in
		// 24-hour form.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
		SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMddHHmmss");
		String dateCreate=df.format(c.getTime());
		String ProjectCode=df1.format(c.getTime()); 
			
		UserInfo userInfo = new UserInfo(EditorBase.this);
		userInfo.get();
		
		_projectInfo.dateCreate=dateCreate;
		_projectInfo.page=pageInfo;
		_projectInfo.productCode =ProductCode;
		_projectInfo.themeCode = ThemeCode;
		_projectInfo.userId = userInfo.id;
		_projectInfo.projectCode=ProjectCode;
		_projectInfo.pageCount=PageCount;
		_projectInfo.productCategoryCode=ProductCategoryCode;
		// Every new project starts with this default name, which the name dialog can change.
		_projectInfo.projectName = "My Project";
		_projectInfo.productDesc=ProductDesc;
		_projectInfo.version = 1;
		
		SavedProjectList list = new SavedProjectList(this);
		SavedProjectInfo info = new SavedProjectInfo();
		info.dateCreate=_projectInfo.dateCreate;
		info.projectCode=_projectInfo.projectCode;
		info.productCode =_projectInfo.productCode;
		info.themeCode = _projectInfo.themeCode;
		info.projectName = _projectInfo.projectName;
		info.productDesc= _projectInfo.productDesc;
		// The list entry is saved as disabled.
		info.isEnable =0;
		
		list.saveList(info);
		
	}
	
	/**
	 * Builds one BoxInfo per entry of the comma-separated BoxWidth, with matching heights and
	 * positions at the same index; e.g. widths "100,200" make two boxes. It returns an empty list
	 * when isPicture is not "1" or BoxWidth is blank, and the other three lists need at least as
	 * many entries.
	 */
	public ArrayList<BoxInfo> setBoxInfo(String isPicture, String Box_x, String Box_y, String BoxWidth, String BoxHeight, String BoxBackground){
		ArrayList<BoxInfo> box= new ArrayList<BoxInfo>();
		
		if (isPicture.equalsIgnoreCase("1")){
			if (!BoxWidth.trim().equals("")){
				String strBoxWidth[] = BoxWidth.split(",");
				String strBoxHeight[] = BoxHeight.split(",");
				String strBox_x[] = Box_x.split(",");
				String strBox_y[] = Box_y.split(",");
			
				for (int i=0; i<strBoxWidth.length; i++){
					
					
					BoxInfo b = new BoxInfo();
					
					Matrix matrix = new Matrix();
					float[] tmp = new float[9];
					// A new Matrix is the identity, so each box starts with the values
					// 1,0,0,0,1,0,0,0,1.
					matrix.getValues(tmp);
					
					b.width=Float.parseFloat(strBoxWidth[i]);
					b.height=Float.parseFloat(strBoxHeight[i]);
					b.x=Float.parseFloat(strBox_x[i]);
					b.y=Float.parseFloat(strBox_y[i]);
					b.background=BoxBackground;
					b.imgMatrix=tmp;
					b.imgView=null;
					
					
					box.add(i, b);
				}
			}
		}
		
		
		return box;
	}
	
	/**
	 * Same parallel-list parsing for text slots, keyed by name; a repeated name keeps the last
	 * entry, and every slot starts with empty text.
	 */
	public HashMap<String, TextInfo> setTextInfo( String isText, String Text_x, String Text_y, String TextFontSize, String TextFont, String TextColor, String TextHeight, String TextLength, String TextName){
		HashMap<String, TextInfo> text= new HashMap<String, TextInfo>();
		
		if (isText.equalsIgnoreCase("1")){
			if (!Text_x.trim().equals("")){
				String strText_x[] = Text_x.split(",");
				String strText_y[] = Text_y.split(",");
				String strTextFontSize[] = TextFontSize.split(",");
				String strTextFont[] = TextFont.split(",");
				String strTextColor[] = TextColor.split(",");
				String strTextHeight[] = TextHeight.split(",");
				String strTextLength[] = TextLength.split(",");
				String strTextName[] = TextName.split(",");
				
				for (int i=0;i<strText_x.length;i++){
					TextInfo t = new TextInfo();
					
					t.x=Float.parseFloat(strText_x[i]);
					t.y=Float.parseFloat(strText_y[i]);
					t.textSize=Integer.parseInt(strTextFontSize[i]);
					t.textFont=strTextFont[i];
					t.textColor=strTextColor[i];
					t.textHeight=Float.parseFloat(strTextHeight[i]);
					t.textLength=Integer.parseInt(strTextLength[i]);
					t.name=strTextName[i];
					t.text="";
					
					text.put(t.name, t);
				}
			}
		}
		
		return text;
	}
	
	/**
	 * Applies a template's boxes to the selected page: boxes beyond the template's count are
	 * hidden, missing boxes are created, and existing boxes get the new size and position and
	 * refit their photo after layout. All positions are template units multiplied by boxRatio.
	 */
	public void updateTemplateBox(String Box_x, String Box_y, String BoxWidth, String BoxHeight, String BoxBackground, FrameLayout tmpLayer, float boxRatio){
		String strBoxWidth[] = BoxWidth.split(",");
		String strBoxHeight[] = BoxHeight.split(",");
		String strBox_x[] = Box_x.split(",");
		String strBox_y[] = Box_y.split(",");
		
		//Set not visible for extra image
		if (strBoxWidth.length < _projectInfo.page.get(pointerSelected).Box.size()){
			{
				for (int i=strBoxWidth.length; i<_projectInfo.page.get(pointerSelected).Box.size(); i++){
					if (_projectInfo.page.get(pointerSelected).Box.get(i).isEnable==1){
						_projectInfo.page.get(pointerSelected).Box.get(i).isEnable=0;
						_projectInfo.page.get(pointerSelected).Box.get(i).imgView.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
		
		// An empty BoxWidth means the template has no boxes; splitting it gives one empty entry,
		// so the loop is skipped and the else branch handles it.
		if (!BoxWidth.equals("")) {
			for (int i=0;i<strBoxWidth.length; i++){
					
				final int boxIndex = i;
				
				// Template units become on-screen pixels, rounded; e.g. x 300 at ratio 0.333 gives
				// 100.
				Integer boxRatio_x = Math.round(Float.parseFloat(strBox_x[i]) * boxRatio);
				Integer boxRatio_y = Math.round(Float.parseFloat(strBox_y[i]) * boxRatio);
				Integer boxWidth = Math.round(Float.parseFloat(strBoxWidth[i]) * boxRatio);
				Integer boxHeight = Math.round(Float.parseFloat(strBoxHeight[i]) * boxRatio);
				
				//add new View
				if (_projectInfo.page.get(pointerSelected).Box.size()<i+1){
					
					float[] tmp = new float[9];
					final MyImageView imgViewTmp = new MyImageView(getApplicationContext());
					Matrix matrix = new Matrix();
					matrix.getValues(tmp);
					
					BoxInfo b = new BoxInfo();
					b.width=Float.parseFloat(strBoxWidth[i]);
					b.height=Float.parseFloat(strBoxHeight[i]);
					b.x=Float.parseFloat(strBox_x[i]);
					b.y=Float.parseFloat(strBox_y[i]);
					b.background=BoxBackground;
					b.imgMatrix=tmp;
					
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(boxWidth, boxHeight);
					lp.topMargin = boxRatio_y ;
					lp.leftMargin= boxRatio_x;

					imgViewTmp.setLayoutParams(lp);
					imgViewTmp.setScaleType(ImageView.ScaleType.MATRIX);
					tmpLayer.addView(imgViewTmp);
					
					_projectInfo.page.get(pointerSelected).Box.add(b);
					InitializeImageView(imgViewTmp, "", tmp, pointerSelected, i);
				}
				else{
					// override only originalWidth, originalHeight, ImgX, ImgY due to imageUri remain same
					// so imgMatrix will remain from old value, only change layoutParam
					_projectInfo.page.get(pointerSelected).Box.get(i).isEnable=1;
					_projectInfo.page.get(pointerSelected).Box.get(i).width=Float.parseFloat(strBoxWidth[i]);
					_projectInfo.page.get(pointerSelected).Box.get(i).height=Float.parseFloat(strBoxHeight[i]);
					_projectInfo.page.get(pointerSelected).Box.get(i).x=Float.parseFloat(strBox_x[i]);
					_projectInfo.page.get(pointerSelected).Box.get(i).y=Float.parseFloat(strBox_y[i]);
					
					final MyImageView imgView = _projectInfo.page.get(pointerSelected).Box.get(i).imgView;
					imgView.setVisibility(View.VISIBLE);
					
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(boxWidth, boxHeight);
					lp.topMargin = boxRatio_y ;
					lp.leftMargin= boxRatio_x;

					imgView.setLayoutParams(lp);
					
					// Once the resized view is laid out, the photo is reloaded and fitted to the
					// new box with the view's earlier rotation; the listener then removes itself.
					imgView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						
						@Override
						public void onGlobalLayout() {
							if (_projectInfo.page.get(pointerSelected).Box.get(boxIndex).imgUri!=null && _projectInfo.page.get(pointerSelected).Box.get(boxIndex).imgUri!=""){
								// Decoding targets a square of half the screen width.
								int imageWidth = getWindowManager().getDefaultDisplay().getWidth()/2;
								int imageHeight = imageWidth;
								ImageSize imageSize = new ImageSize(imageWidth, imageHeight);
								ImageLoader.getInstance().loadImage("file:///" + _projectInfo.page.get(pointerSelected).Box.get(boxIndex).imgUri, imageSize, options, new SimpleImageLoadingListener() {
									@Override
									public void onLoadingComplete(String imageUri, View view,
											Bitmap loadedImage) {
										imgView.setImageBitmap(loadedImage);
										
										Matrix newMat =  new Matrix();
										RectF curRect = new RectF();
										RectF nRect = new RectF();
										
										int w = loadedImage.getWidth();
										int h = loadedImage.getHeight();
										
										curRect.right=w;
										curRect.bottom=h;
										
										// The rotation read from the current matrix by
										// Utils.getRotation is put back around the view centre
										// after scaling.
										float curRotate = Utils.getRotation(imgView.getImageMatrix());
										
										// Fills the box with no gap: box 300x200 and photo 600x300
										// give 0.5 and 0.667; the box is wider, and 0.5*300 = 150
										// < 200, so 0.667 is used, giving 400x200 centred with x
										// offset -50 and y 0.
										float curScale = boxWidth/(float)w;
										float curScale2 = boxHeight/(float)h;
										
										if (boxWidth>=boxHeight){	//by width
											curScale = (curScale*h)<(float)boxHeight ? curScale2 : curScale;
										}
										else{
											curScale = (curScale2*w)<(float)boxWidth ? curScale : curScale2;
										}
										
										float sc_x = curScale*w>(float)boxWidth ?	((curScale*w) - (float)boxWidth)*-1/2 : 0;
										float sc_y = curScale*h>(float)boxHeight ?((curScale*h) - (float)boxHeight)*-1/2 : 0;
										newMat.postScale(curScale, curScale);
										
										newMat.postTranslate(sc_x, sc_y);
										
										// rotate to previous rotation
										newMat.postRotate(curRotate, imgView.getWidth() / 2, imgView.getHeight() / 2);
										
										//we need make all view intrinsic within crop size
										if (curRotate==90 || curRotate==270){
											newMat.mapRect(curRect);
											float setScale=0;
											setScale = (curRect.width() <boxWidth ? (float)boxWidth/curRect.width(): curRect.height()<boxHeight ? (float)boxHeight/curRect.height():1);
											newMat.postScale(setScale, setScale);
											
											nRect.right=w;
											nRect.bottom=h;
											
											newMat.mapRect(nRect);
											// mapSx is half the gap between box width and height,
											// signed: +50 for 300x200 and -50 for 200x300. It
											// shifts the clamp limits for the swapped sides.
											float mapSx = (float) (boxWidth>=boxHeight ? Math.abs(boxWidth-boxHeight)/2 : Math.abs(boxWidth-boxHeight)*-1/2);
											
											float FinalValue[] = new float[9];
											
											newMat.postRotate(curRotate*-1, imgView.getWidth()/2, imgView.getHeight()/2);
											
											newMat.getValues(FinalValue);
											
											float translateX = FinalValue[2];
											float translateY = FinalValue[5];
											translateX = nRect.height() + FinalValue[2] < boxHeight + mapSx ? boxHeight - nRect.height()+mapSx : translateX > 0 + mapSx ? 0+ mapSx : translateX;
											translateY = nRect.width() + FinalValue[5] < boxWidth - mapSx ? boxWidth - mapSx - nRect.width() : translateY > 0 - mapSx ? 0 - mapSx: translateY;

											FinalValue[2] = translateX;
											FinalValue[5] = translateY;
											
											newMat.setValues(FinalValue);
											newMat.postRotate(curRotate, imgView.getWidth() / 2, imgView.getHeight() / 2);
										}
										
										imgView.setImageMatrix(newMat);
										// Storing the matrix on the box lets finalizeImage and the
										// crop screen use the new placement.
										_projectInfo.page.get(pointerSelected).Box.get(boxIndex).setImgMatrix(newMat);
									}
								});
							}
							
							Utils.removeOnGlobalLayoutListener(imgView, this);
						}
					});
					
				}
			}
		}
		else{
			// With no template boxes, only box 0 is disabled and hidden, so the page must already
			// have at least one box.
			if (_projectInfo.page.get(pointerSelected).Box.get(0).isEnable==1){
				_projectInfo.page.get(pointerSelected).Box.get(0).isEnable=0;
				_projectInfo.page.get(pointerSelected).Box.get(0).imgView.setVisibility(View.INVISIBLE);
			}
			
			updatePageNav(pointerSelected);
		}
	}
	
	/**
	 * Replaces the selected page's text slots with the template's: the view of the slot named
	 * "content" is removed from the layer, every slot is cleared, then new slots with empty text
	 * are created and shown. Text typed for the old slots is not carried over.
	 */
	public void updateTemplateText(Integer isText, String Text_x, String Text_y, String TextName, String TextFontSize, String TextFont, String TextColor, String TextHeight,String TextLength, FrameLayout tmpLayer, float boxRatio){
		
		HashMap<String, TextInfo> text= new HashMap<String, TextInfo>();
		
		if (_projectInfo.page.get(pointerSelected).Text.size()>0 ) {
			TextView TempText = _projectInfo.page.get(pointerSelected).Text.get("content").textView;
			if (TempText != null)
				tmpLayer.removeView(TempText);
		}
		_projectInfo.page.get(pointerSelected).Text.clear();
		_projectInfo.page.get(pointerSelected).isText=isText;
		
		// updateText is empty here and runs after the clear, before the new slots exist.
		updateText();
		
		if (!Text_x.trim().equals("")){
			String strText_x[] = Text_x.split(",");
			String strText_y[] = Text_y.split(",");
			String strTextFontSize[] = TextFontSize.split(",");
			String strTextName[] = TextName.split(",");
			String strTextFont[] = TextFont.split(",");
			String strTextColor[] = TextColor.split(",");
			String strTextHeight[] = TextHeight.split(",");
			String strTextLength[] = TextLength.split(",");
			
			for (int i=0; i<strText_x.length; i++){
				
				TextInfo t = new TextInfo();
				
				t.x=Float.parseFloat(strText_x[i]);
				t.y=Float.parseFloat(strText_y[i]);
				t.textSize=Integer.parseInt(strTextFontSize[i]);
				t.textFont=strTextFont[i];
				t.textColor=strTextColor[i];
				t.textHeight=Float.parseFloat(strTextHeight[i]);
				t.textLength=Integer.parseInt(strTextLength[i]);
				t.name=strTextName[i];
				t.text="";
				
				text.put(t.name, t);
					
				_projectInfo.page.get(pointerSelected).Text.put(t.name, t);
					
				// The same ratio is used for vertical and horizontal placement and for font size.
				InitializeTextView(t, boxRatio, boxRatio, tmpLayer, pointerSelected);
			}
		}
	}
	
	public void updateText(){
		
	}
	
	/**
	 * Raises the page's frame overlay above the photo views, if the page has one.
	 */
	public void updateFrame(Integer newIndex){
		if (_projectInfo.page.get(newIndex).imgFrame!=null)
			_projectInfo.page.get(newIndex).imgFrame.bringToFront();
	}
	
	/**
	 * Listener that handles TaskEvents fired from the asynctask
	 *
	 */
	public class UpdateUploadTaskListener implements HTTPJSONParser.TaskListener {

		/**
		 * The server reply is not read; MyOrder starts in a cleared task, so back does not return
		 * to the editor.
		 */
		@Override
		public void onFinished(String result) {
			Intent i = new Intent(EditorBase.this, MyOrder.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
			finish();
		}
	}
	
	/**
	 * Proceeds only when every enabled box has an existing photo. In "edit" mode, after
	 * confirmation, crops are finalized and FileUpload is started for this project and order; the
	 * result arrives as RESULT_UPLOAD. Other modes go to checkout.
	 */
	public void preActionOrder(){
		boolean proceedOrder = checkEmptyBox();
		
		if (proceedOrder){
			if (editMode.equalsIgnoreCase("edit")){
				new AlertDialog.Builder(EditorBase.this)
				.setTitle("Upload")
				.setMessage("Do you want save the changes and proceed to upload?")
				.setIcon(R.drawable.ic_dialog_alert)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finalizeImage();
						
						Bundle extras = new Bundle();
						Intent intent = new Intent(getApplicationContext(), FileUpload.class);
						
						extras.putString("projectCode", _projectInfo.projectCode);
						extras.putInt("orderHeaderId", _projectInfo.orderHeaderId);
						
						intent.putExtras(extras);
						startActivityForResult(intent, EditorBase.RESULT_UPLOAD);
						
					}})
					.setNegativeButton("No", null).show();
			}
			else{
				actionBarOrder();
			}
		}	
	}
	
	public void actionBarOrder(){
		
		UserInfo userInfo = new UserInfo(getApplicationContext());
		userInfo.get();
		
		// An id of 0 is treated as signed out: the login screen is opened, and a RESULT_LOGIN
		// success calls this method again.
		if (userInfo.id!=0){
			new AlertDialog.Builder(this)
			.setTitle("Proceed to Checkout?")
			.setMessage("Please make sure all your images are aligned properly in page layout. We'll print exactly on what you see at the screen.")
			.setIcon(R.drawable.ic_dialog_info)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (dialog!=null){
						dialog.dismiss();
					}
					// Crop rectangles are computed and saved before the order screen reads the
					// project.
					finalizeImage();
					
					Bundle extras = new Bundle();
					Intent intent = new Intent(EditorBase.this, FragmentOrderMaster.class);
					
					extras.putString("projectCode", _projectInfo.projectCode);
					extras.putString("productCode", _projectInfo.productCode);
					extras.putString("productCategoryCode", _projectInfo.productCategoryCode);
					extras.putString("projectName", _projectInfo.projectName);
					extras.putString("themeCode", _projectInfo.themeCode);
					extras.putInt("pageCount", _projectInfo.pageCount);
				
					intent.putExtras(extras);
					startActivity(intent);
					finish();
					
				}})
				.setNegativeButton("No", null).show();
		}
		else{
			new AlertDialog.Builder(this)
			.setTitle("Login")
			.setMessage("You must login to proceed order.")
			.setIcon(R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					Intent i = new Intent(EditorBase.this, Login.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivityForResult(i, EditorBase.RESULT_LOGIN);
				}
			}).show();
		}
	}
	
	/**
	 * For each enabled picture box with a photo, turns the on-screen matrix into a crop rectangle
	 * and angle in original photo pixels, stores them on the box, then calls SaveProject once at
	 * the end.
	 */
	public void finalizeImage(){
		
		int pageLength = _projectInfo.page.size();
		for (int i=0; i<pageLength; i++){
			if (_projectInfo.page.get(i).isPicture==1){
				int boxLength = _projectInfo.page.get(i).Box.size();
				for (int j=0; j< boxLength; j++){
					if (_projectInfo.page.get(i).Box.get(j).imgUri!=null && _projectInfo.page.get(i).Box.get(j).isEnable==1){
						// recalculate the crop values against the original photo size
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(_projectInfo.page.get(i).Box.get(j).imgUri, options);
						
						Integer exifRotation = Utils.getExifRotation(_projectInfo.page.get(i).Box.get(j).imgUri);
						
						int IntrinsicWidth = _projectInfo.page.get(i).Box.get(j).IntrinsicWidth;
						
						float[] FinalValue = _projectInfo.page.get(i).Box.get(j).imgMatrix.clone();
						Matrix mMat = new Matrix();
						mMat.setValues(FinalValue);
						
						ImageView imgTmp = _projectInfo.page.get(i).Box.get(j).imgView;
						
						int _width=imgTmp.getWidth();
						int _height=imgTmp.getHeight();
						
						float scale = FinalValue[1];
						
						int _outWidth, _outHeight;
						// For EXIF rotations of 90 and 270 the photo is shown with its sides
						// swapped, so the output width and height are swapped.
						if (exifRotation != 90 && exifRotation != 270){
							_outWidth = options.outWidth;
							_outHeight = options.outHeight;
						}
						else{
							_outWidth = options.outHeight;
							_outHeight = options.outWidth;
						}
						
						float Rotate = 0, mapSx;
						
						// detect the rotation from the matrix values
						if (FinalValue[1]>=0 && FinalValue[4]>0){
							scale = FinalValue[0];
							mapSx = 0;
						}
						else if (FinalValue[1]<0 && FinalValue[4]>=0){
							Rotate = 90; _width=imgTmp.getHeight(); _height=imgTmp.getWidth();
							scale = FinalValue[1];
							mapSx = _width>=_height ? Math.abs(_width-_height)/2 : Math.abs(_width-_height)*-1/2;
						}
						else if (FinalValue[1]<=0 && FinalValue[4]<0){
							scale = FinalValue[0];
							mapSx = 0;
							Rotate = 180;
						}
						else if (FinalValue[1]>=0 && FinalValue[4]>=0){
							Rotate = 270; _width=imgTmp.getHeight(); _height=imgTmp.getWidth();
							scale = FinalValue[1];
							mapSx = _width>=_height ? Math.abs(_width-_height)/2 : Math.abs(_width-_height)*-1/2;
						}
						else{
							mapSx = 0;
						}
						
						// The current drawable's width is preferred over the stored
						// IntrinsicWidth.
						if (imgTmp.getDrawable() != null){
							IntrinsicWidth=imgTmp.getDrawable().getIntrinsicWidth();
						}
						
						float outWidth = _outWidth;
						// Original pixels per displayed pixel: a 4000-pixel photo, a 540-pixel
						// drawable and zoom 1 give about 7.41.
						float pixelScale = Math.abs(outWidth / (IntrinsicWidth * scale));
						
						// Undoing the rotation around the view centre makes the translation read
						// in the photo's own frame.
						mMat.postRotate(-1f * Rotate, _projectInfo.page.get(i).Box.get(j).imgView.getWidth()/2, _projectInfo.page.get(i).Box.get(j).imgView.getHeight()/2);
						mMat.getValues(FinalValue);
						
						float translateX = FinalValue[2];
						float translateY = FinalValue[5];
						
						// With pixelScale 7.41 and translateX -60, cropX is 444; a 300-pixel view
						// gives cropWidth of about 2222.
						float cropX = Math.abs((translateX + mapSx) * pixelScale);
						float cropY = Math.abs((translateY - mapSx) * pixelScale);
						float cropWidth = _width*pixelScale;
						// The crop is moved back inside the photo: cropX 2000 with width 2222 on a
						// 4000-pixel photo becomes 1778.
						if (cropX+cropWidth > outWidth){
							cropX=outWidth - cropWidth;
						}
						float cropHeight = _height*pixelScale;
						float outHeight = _outHeight;
						if (cropY+cropHeight > outHeight){
							cropY=outHeight - cropHeight;
						}
						
						// Crop values are truncated to whole pixels.
						_projectInfo.page.get(i).Box.get(j).cropX = (int) cropX;
						_projectInfo.page.get(i).Box.get(j).cropY = (int) cropY;
						_projectInfo.page.get(i).Box.get(j).cropWidth = (int) cropWidth;
						_projectInfo.page.get(i).Box.get(j).cropHeight = (int) cropHeight;
						_projectInfo.page.get(i).Box.get(j).cropAngle=Rotate;
						
					}
				}
			}
		
		}
		
		SaveProject();
	}
	
	/**
	 * Returns a matrix that scales the image, keeping its aspect ratio, to cover the whole view
	 * and centres it, cutting off the overflow on one axis; the view must be laid out or its size
	 * is 0.
	 */
	public Matrix AdjustImageBox(Bitmap loadedImage, ImageView imgView){
		
		int boxWidth = imgView.getWidth();
		int boxHeight= imgView.getHeight();
		int imageWidth= loadedImage.getWidth();
		int imageHeight= loadedImage.getHeight();
		
		float curScale = boxWidth/(float)imageWidth;
		float curScale2 = boxHeight/(float)imageHeight;
		
		// pick the scale that fills the whole box
		if (boxWidth>=boxHeight){	//by width
			curScale = (curScale*imageHeight)<(float)boxHeight ? curScale2 : curScale;
		}
		else{
			curScale = (curScale2*imageWidth)<(float)boxWidth ? curScale : curScale2;
		}
		
		float sc_x = curScale*imageWidth>(float)boxWidth ?	((curScale*imageWidth) - (float)boxWidth)*-1/2 : 0;
		float sc_y = curScale*imageHeight>(float)boxHeight ?((curScale*imageHeight) - (float)boxHeight)*-1/2 : 0;
		
		Matrix tmpMatrix = new Matrix();
		
		tmpMatrix.postScale(curScale, curScale);
		tmpMatrix.postTranslate(sc_x, sc_y);
		
		return tmpMatrix;
	}
	
	/**
	 * Shows a loaded photo in a box, applies the saved matrix or a new fitting one, records the
	 * drawable's size, raises the frame, and schedules the loading dialog to close.
	 */
	public void setImageView(ImageView imgView, Bitmap loadedImage, String ImageUri, Matrix initMatrix, Integer pageIndex, Integer boxIndex, Boolean initScaleAndSetMain){

		try{
			// Counted before anything can fail, so a failed load still counts toward
			// TotalPhotoCount.
			LoadPhotoCount++;
		
			imgView.setImageBitmap(loadedImage);
		
			Matrix initialMatrix = initMatrix;
			// No saved matrix means a new photo: it is fitted with AdjustImageBox and both matrix
			// and path are stored on the box.
			if (initialMatrix == null){
				// fit the image into the box and keep it as the initial matrix
				initialMatrix = AdjustImageBox(loadedImage, imgView);
				imgView.setImageMatrix(initialMatrix);
				_projectInfo.page.get(pageIndex).Box.get(boxIndex).setImgMatrix(initialMatrix);
				_projectInfo.page.get(pageIndex).Box.get(boxIndex).imgUri = ImageUri;
			}
			else
			{
				imgView.setImageMatrix(initialMatrix); //initMatrix is saved during project
			}
		
			if (imgView.getDrawable() != null){
				_projectInfo.page.get(pageIndex).Box.get(boxIndex).IntrinsicWidth = imgView.getDrawable().getIntrinsicWidth();
				_projectInfo.page.get(pageIndex).Box.get(boxIndex).IntrinsicHeight = imgView.getDrawable().getIntrinsicHeight();
			}
			
			updateFrame(pageIndex);
		
			// close the loading dialog after 10 secs
			new Handler().postDelayed(new Runnable(){
		            @Override
		            public void run() {
		            	if(EditorBase.this.loadDialog.isShowing()){
		                EditorBase.this.loadDialog.cancel();
		                EditorBase.this.loadDialog.dismiss();
		            	}
		            }
		        }, 10000); 
		
			// Only binds with initScaleAndSetMain save: with TotalPhotoCount 3, the third load
			// saves and resets the counter.
			if (initScaleAndSetMain && LoadPhotoCount==TotalPhotoCount){
				SaveProject();
				LoadPhotoCount=0;
			}
		}
		catch (Exception ex){
			Log.e("setImageView : ", ex.getMessage());
			
			// On any failure the dialog is closed so the screen is not left blocked.
			if(EditorBase.this.loadDialog.isShowing()){
                EditorBase.this.loadDialog.cancel();
                EditorBase.this.loadDialog.dismiss();
            }
		}
	}
	
	/**
	 * Waits for the view's first layout so it has a size, then loads the file at half-screen
	 * resolution and hands it to setImageView. Repeated photos load synchronously; others load
	 * asynchronously and are checked for low resolution. A missing file only logs and closes the
	 * dialog, and a null view does nothing.
	 */
	public void BindImageBox(final ImageView imgView, final String strPath, final Integer pageIndex, final Integer boxIndex, final Matrix imgMatrix, final boolean bSaveProject, final boolean uriDuplicate, final float boxWidth, final float boxHeight){

		// Load and display image asynchronously once the view is laid out
		if (imgView !=null){

			imgView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					if (new File(strPath).exists()){
						
						Point size = new Point();
						EditorBase.this.getWindowManager().getDefaultDisplay().getSize(size);
						int imageWidth = size.x/2; 
						int imageHeight = size.y/2;
						
						ImageSize imgSize = new ImageSize(imageWidth, imageHeight);
						
						// The layout callback runs on the UI thread, so this synchronous load
						// blocks it until decoding ends.
						if (uriDuplicate){
							Bitmap loadedImage = ImageLoader.getInstance().loadImageSync("file:///" + strPath, imgSize);
							setImageView(imgView,loadedImage, strPath, imgMatrix, pageIndex, boxIndex, bSaveProject);
						}
						else{
							ImageLoader.getInstance().loadImage("file:///" + strPath, imgSize, options, new SimpleImageLoadingListener(){

							@Override
							public void onLoadingStarted(String imageUri, View view) {
								super.onLoadingStarted(imageUri, view);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								super.onLoadingComplete(imageUri, view, loadedImage);

								setImageView(imgView,loadedImage, strPath, imgMatrix, pageIndex, boxIndex, bSaveProject);
								

								float imgWidth = _projectInfo.page.get(pageIndex).Box.get(boxIndex).width;
								float imgHeight = _projectInfo.page.get(pageIndex).Box.get(boxIndex).height;
								float boxRatio = 1f;
								
								// With boxRatio 1, the template box size is compared against the
								// drawable's visible part with no extra scaling.
								if (checkLowResolution(imgView, imgView.getImageMatrix(), strPath, boxRatio, imgWidth, imgHeight))
								{
									// overlay a warning mark on low resolution photos
									Bitmap WaterMarkImage = BitmapFactory.decodeResource(getResources(), R.drawable.warning);
									
									// A low-resolution photo is shown with the warning mark
									// centred on it; the box matrix set by setImageView is
									// unchanged.
									Bitmap CombinedImage= createSingleImageFromMultipleImages(loadedImage, WaterMarkImage, imgView);
									imgView.setImageBitmap(CombinedImage);

								}
								
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								super.onLoadingCancelled(imageUri, view);
								
									if(EditorBase.this.loadDialog.isShowing()){
	                                EditorBase.this.loadDialog.cancel();
	                                EditorBase.this.loadDialog.dismiss();
									}
	            
	                        // A cancelled load is retried once synchronously, and the loading
	                        // dialog is closed first.
	                        Bitmap loadedImage = ImageLoader.getInstance().loadImageSync(imageUri, imgSize);
	                        setImageView(imgView,loadedImage, strPath, imgMatrix, pageIndex, boxIndex, bSaveProject);
	                        Log.e("onLoadingCancelled", "index : " + pageIndex);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								super.onLoadingFailed(imageUri, view, failReason);
	
	                        // A failed load is also retried once synchronously before the dialog
	                        // is closed.
	                        Bitmap loadedImage = ImageLoader.getInstance().loadImageSync(imageUri, imgSize);
	                        setImageView(imgView,loadedImage, strPath, imgMatrix, pageIndex, boxIndex, bSaveProject);
	                        Log.e("onLoadingFailed", "index : " + pageIndex);
							
	
	                        if(EditorBase.this.loadDialog.isShowing()){
	                            EditorBase.this.loadDialog.cancel();
	                            EditorBase.this.loadDialog.dismiss();
	                        }
							}
	
						});
						}
					}
					else{
						Log.e("EBase.BindImageBox:", strPath + "not exists.");

						if(EditorBase.this.loadDialog.isShowing()){
                            EditorBase.this.loadDialog.cancel();
                            EditorBase.this.loadDialog.dismiss();
                        }
					}
					
					// The listener is removed after its first run; the method name changed at
					// Jelly Bean.
					if(imgView.getViewTreeObserver().isAlive()) {
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							imgView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						} else {
							imgView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					}
				}
			});

		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// RunOnce is set inside the task after binding, so later focus changes do not start it
		// again.
		if (hasFocus && RunOnce==0){
			new PrepareAdapter().execute();
		}
	}
	
	/**
	 * Shows a non-cancellable dialog, runs InitPageNav and BindSelectedPhoto off the UI thread,
	 * then marks navigation as rendered, schedules the dialog to close and scrolls to the starting
	 * page.
	 */
	private class PrepareAdapter extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {

			loadDialog = new ProgressDialog(EditorBase.this);
			loadDialog.setMessage("Preparing..");
			loadDialog.setIndeterminate(true);
			loadDialog.setCancelable(false);
			loadDialog.show();

		}

		@Override
		protected String doInBackground(Void... unused) {

			String strResult = "";

			try {
				
				InitPageNav();
				
				BindSelectedPhoto(PhotoList);
				
				// Set only when both calls finish without throwing.
				RunOnce=1;

			} catch (Exception ex) {
				strResult = ex.getMessage();
			}
			return strResult;
		}

		@Override
		protected void onPostExecute(String result) {
			
			bPageNavRender=true;

			// close the loading dialog after 10 secs
			new Handler().postDelayed(new Runnable(){
		            @Override
		            public void run() {
		            	if(loadDialog.isShowing()){
		                loadDialog.cancel();
		                loadDialog.dismiss();
		            	}
		            }
		        }, 10000); 
			
			// ScrollOrder 0 is the cover at position 0; other values map by (n+1)/2 with integer
			// division, so 1 and 2 give position 1 and 3 and 4 give position 2. editorPager must
			// already be set by InitPager.
			if (ScrollOrder != null && ScrollOrder != ""){
				int scrollOrder = Integer.parseInt(ScrollOrder);
			
				int pageSelected =0;
				
				if (scrollOrder==0){	//0 for cover
					pageSelected = 0;
				}
				else{
					pageSelected = (scrollOrder+1)/2;
				}
			
				editorPager.setCurrentItem(pageSelected, true);
			}
		}		
	}
	
	/**
	 * Returns false at the first enabled box on a picture page whose photo is unset or whose file
	 * no longer exists, after showing a toast naming that page; toasts go through runOnUiThread so
	 * it can be called from any thread.
	 */
	public boolean checkEmptyBox(){
		// Check Empty Images
		boolean pass=true;
		
		for (int i=0;i<_projectInfo.page.size();i++){
			
			if (_projectInfo.page.get(i).isPicture==1){
				for (int j=0; j<_projectInfo.page.get(i).Box.size();j++){
					BoxInfo box = _projectInfo.page.get(i).Box.get(j);
					
					if (box.isEnable==1){
	        			
	        			if (box.imgUri ==null || box.imgUri=="" ){
	        				final int pageCounter= i;
	        				
	        				this.runOnUiThread(new Runnable() {
	        	        	     public void run() {
	        	        	    	 Toast.makeText(getApplicationContext(), _projectInfo.page.get(pageCounter).pageDesc + " contains empty photo", Toast.LENGTH_LONG).show();
	        	        	       }
	        	        	});
	        				pass=false;
	        				return pass;
	        			}
	        			else{
	        				if (!new File(_projectInfo.page.get(i).Box.get(j).imgUri).exists()){
	        					
	        					final int pageCounter= i;
	        					
	        					this.runOnUiThread(new Runnable() {
	            	        	     public void run() {
	            	        	    	 // "Page" is removed from pageDesc so the message does not
	            	        	    	 // repeat the word.
	            	        	    	 Toast.makeText(getApplicationContext(), "Page " + _projectInfo.page.get(pageCounter).pageDesc.replace("Page", "") + " 's photo have been removed or renamed.", Toast.LENGTH_LONG).show();
	            	        	       }
	            	        	});
	        					pass=false;
	        					return pass;
	        				}
	        			}
					}
				}
			}
		}
		
		return pass;
	}
	
	
	@Override
	public void onBackPressed() {
		// Both answers close the editor; Yes saves first. Landing opens on the project list unless
		// ProjectCode is the empty string.
		new AlertDialog.Builder(this, R.style.AlertDialogCustom)
		.setTitle("Save")
		.setMessage("Do you want save the changes?")
		.setIcon(R.drawable.ic_dialog_alert)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SaveProject();

				if (ProjectCode== null || !ProjectCode.equalsIgnoreCase("")){
				
					Intent i = new Intent(EditorBase.this, Landing.class);
					i.putExtra("frgToLoad", "action_project");
					startActivity(i);
				}
				finish();
				
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				
				if (ProjectCode== null || !ProjectCode.equalsIgnoreCase("")){
				
					Intent i = new Intent(EditorBase.this, Landing.class);
					i.putExtra("frgToLoad", "action_project");
					startActivity(i);
				}
				finish();
			}
		}).show();
			
	}
	
	@Override
	public void onDestroy() {
		// The loading dialog is dismissed so it does not outlive the activity's window.
		super.onDestroy();
		
		if (loadDialog != null && loadDialog.isShowing()) {
			loadDialog.dismiss();
		} 
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Crop result: the returned matrix is applied and stored right away. If a new photo path
		// came back, that photo is loaded asynchronously into the same view, with the warning mark
		// when lowRes is set, and its drawable size is recorded; indexes default to 0.
		if (requestCode==EditorBase.RESULT_CROP_IMAGE && resultCode == RESULT_OK && data != null){
			
			Matrix m = new Matrix();
			float[] finalMatrix = data.getFloatArrayExtra("returnMatrix");
			int pagerIndex = data.getIntExtra("returnPageIndex", 0);
			int boxIndex = data.getIntExtra("returnBoxIndex", 0);
			float minScale = data.getFloatExtra("minScale", 0);
			float oriCropWidth = data.getFloatExtra("oriCropWidth", 0);
			
			boolean lowRes = data.getBooleanExtra("lowRes",false);
			
			final ImageView temp = _projectInfo.page.get(pagerIndex).Box.get(boxIndex).imgView;

			m.setValues(finalMatrix);
			
			String strNewImageUri = data.getStringExtra("newUri");
			if (!strNewImageUri.equalsIgnoreCase("")){
				
				_projectInfo.page.get(pagerIndex).Box.get(boxIndex).imgUri = strNewImageUri;
				
				final Point size = new Point();
				this.getWindowManager().getDefaultDisplay().getSize(size);
				final int imageWidth = size.x/2; 
				final int imageHeight = size.y/2;
				final ImageSize imgSize = new ImageSize(imageWidth, imageHeight);
				
				ImageLoader.getInstance().loadImage("file:///" + strNewImageUri, imgSize, options, new SimpleImageLoadingListener(){

	                	@Override
	                    public void onLoadingComplete(String imageUri,
	                            View view, Bitmap loadedImage) {
	                		temp.setImageBitmap(loadedImage);
	                		if (lowRes){
								// overlay a warning mark on low resolution photos
								Bitmap WaterMarkImage = BitmapFactory.decodeResource(getResources(), R.drawable.warning);
								
								Bitmap CombinedImage= createSingleImageFromMultipleImages(loadedImage, WaterMarkImage, temp);
								temp.setImageBitmap(CombinedImage);
	
							}
	                		updatePageNav(pagerIndex);
	                		
	                		if (temp.getDrawable() != null){
	                			_projectInfo.page.get(pagerIndex).Box.get(boxIndex).IntrinsicWidth = temp.getDrawable().getIntrinsicWidth();
	                			_projectInfo.page.get(pagerIndex).Box.get(boxIndex).IntrinsicHeight = temp.getDrawable().getIntrinsicHeight();	
	                		}
	                	}
	                });
			}
			// These steps run before the asynchronous load finishes, so the matrix is already in
			// place when the new bitmap arrives.
			updateFrame(pagerIndex);
			temp.setImageMatrix(m);
			
			//re assign new final matrix
			_projectInfo.page.get(pagerIndex).Box.get(boxIndex).setImgMatrix(m);
			// oriCropWidth is kept as a whole number and reused the next time the crop screen
			// opens.
			_projectInfo.page.get(pagerIndex).Box.get(boxIndex).oriCropWidth=(int) oriCropWidth;
			_projectInfo.page.get(pagerIndex).Box.get(boxIndex).minScale=minScale;
		}
		else if (requestCode == EditorBase.RESULT_INSERT_TEXT && resultCode ==RESULT_OK && data != null){
			String content = data.getStringExtra("content");
			TextView textview = null;
			// Entered text goes into the selected page's "content" slot; a page without that slot
			// ignores it.
			if (_projectInfo.page.get(pointerSelected).Text.get("content")!=null){
				textview =  _projectInfo.page.get(pointerSelected).Text.get("content").textView;
				_projectInfo.page.get(pointerSelected).Text.get("content").text = content;

				textview.setText(content);
			}
			
		}
		else if (requestCode == EditorBase.RESULT_PROJECT_NAME && resultCode ==RESULT_OK && data != null){
			String content = data.getStringExtra("content");
			
			// The new name updates both the label and the model; it is stored on the next
			// SaveProject.
			txtProjectName.setText(content);
			_projectInfo.projectName = content;
		}
		else if (requestCode == EditorBase.RESULT_PREVIEW && resultCode ==RESULT_OK && data != null){
			
		}
		else if (requestCode == EditorBase.RESULT_LOGIN && resultCode ==RESULT_OK){
			actionBarOrder();
		}
		else if (requestCode == EditorBase.RESULT_UPLOAD && resultCode ==RESULT_OK){
			Toast.makeText(getApplicationContext(), "Upload completed.", Toast.LENGTH_LONG).show();
			
			// Sends the order header id and product code to URL_UPDATE_UPLOAD_STATUS;
			// UpdateUploadTaskListener then opens the order list.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("orderheaderid", _projectInfo.orderHeaderId.toString()));
			params.add(new BasicNameValuePair("productcode", _projectInfo.productCode));
			
			Log.e("productcode", _projectInfo.productCode);
			Log.e("orderheaderid", _projectInfo.orderHeaderId.toString());
			new HTTPJSONParser(params, new UpdateUploadTaskListener(), getApplicationContext(), false).execute(URL_UPDATE_UPLOAD_STATUS);
		}
		
	}
	
	/**
	 * The action-bar home button shows the same save dialog as the back key.
	 */
	@Override	//handle back buttons
	public boolean onOptionsItemSelected( MenuItem item )
	{
	    switch( item.getItemId() )
	    {
	        case android.R.id.home:
	            this.onBackPressed();
	        	return true;
	        default:
	                return super.onOptionsItemSelected(item);
	        }
	    }
	
}
