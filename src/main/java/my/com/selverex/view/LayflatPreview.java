/*
 * Shows a read-only preview of a layflat project's pages and lets the user reorder content pages
 * by drag and drop. onCreate sets up the shared ImageLoader, reads the product and cover sizes
 * from the intent, loads the project and then posts InitializeScrollView, which inflates one row
 * per page and sizes its frame to fit the screen. BindPageLayout waits for each frame's first
 * layout and then adds picture boxes, background and text, all scaled by measured width over
 * actual width. Dropping one content frame on another swaps both the views and the content fields
 * of their PageInfo entries. Leaving the screen asks whether to save before returning to the
 * editor.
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

public class LayflatPreview extends AppCompatActivity{

	/**
	 * Holds every page, box and text of the project; the views, the drag swap and the save all
	 * read or change this one instance.
	 */
	ProjectInfo _projectInfo = new ProjectInfo(this);
	String ProjectCode= "";
	/**
	 * Sizes in the project's own units, read from int extras; they are floats so dividing a pixel
	 * count by them is float division.
	 */
	float ProductActualWidth;
	float ProductActualHeight;
	float CoverActualWidth;
	float CoverActualHeight;
	/**
	 * Shared by every image load on this screen: no memory cache, disk cache on, RGB_565 and
	 * power-of-two sampling.
	 */
	DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);

		Toolbar toolbar = (Toolbar) findViewById(R.id.top_tool_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The ImageLoader is a process-wide singleton, so it is destroyed first to make the
		// configuration built below take effect.
		if ( ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().destroy();

		File cacheDir = Utils.getCacheDir(getApplicationContext(), "selverex_editor");
		// Disk-cached images are limited to half the display width on both sides.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.diskCacheExtraOptions(getWindowManager().getDefaultDisplay().getWidth()/2, getWindowManager().getDefaultDisplay().getWidth()/2,null)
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

		Bundle extras = getIntent().getExtras();
		// A missing key gives 0, which would later be used as a divisor in the ratio maths.
		ProductActualWidth = extras.getInt("ProductActualWidth");
		ProductActualHeight = extras.getInt("ProductActualHeight");
		CoverActualWidth = extras.getInt("CoverActualWidth");
		CoverActualHeight = extras.getInt("CoverActualHeight");
		ProjectCode = extras.getString("projectCode");
		_projectInfo.loadContent(ProjectCode);

		Handler handler = new Handler();
		// Building the list is posted to run after onCreate returns.
		handler.post(new Runnable() {
			public void run() {
				InitializeScrollView();
			}
		});
	}

	/**
	 * Works out one pixel size for content pages and one for the cover, then inflates a row per
	 * page. Landscape sizes take 80% of the screen width: 3000x2000 on a 1080-wide screen gives
	 * 864x576, ratio 0.288. Portrait sizes take 45% of the screen height, shrunk further when the
	 * actual height exceeds 80% of the screen. With a 1920 screen and 1800x2400 the ratio is
	 * 1536/2400 = 0.64, height round(1920*0.45*0.64) = 553, width round(1800*553/2400) = 415.
	 */
	private void InitializeScrollView(){

		LinearLayout PreviewBase = (LinearLayout) findViewById(R.id.PreviewBase);
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;

		int productwidth = 0;
		int productheight = 0;

		int coverwidth = 0;
		int coverheight = 0;

		float productRatio = 1;
		float coverRatio = 1;

		float canvasPercentage = (float)0.45;

		if ( ProductActualWidth > ProductActualHeight ){
			productwidth = Math.round((float)width * 0.8f);
			// Only the aspect ratio of the product size is kept; the frame's final pixel width is
			// measured again in BindPageLayout.
			productRatio = productwidth/ProductActualWidth;
			productheight = Math.round(ProductActualHeight*productRatio);
		}
		else{
			float height_percentage = 0.8f;
			if (ProductActualHeight > (float)height*height_percentage)
				productRatio = ((float)height*height_percentage)/ProductActualHeight;

			productheight = Math.round((float)height*canvasPercentage*productRatio);
			// productRatio is recomputed from the rounded height so that the width keeps the
			// page's aspect ratio.
			productRatio = productheight/ProductActualHeight;
			productwidth = Math.round(ProductActualWidth*productRatio);
		}

		if ( CoverActualWidth > CoverActualHeight ){
			coverwidth = Math.round((float)width * 0.8f);
			coverRatio = coverwidth/CoverActualWidth;
			coverheight = Math.round(CoverActualHeight*coverRatio);
		}
		else{
			float height_percentage = 0.8f;
			if (CoverActualHeight > (float)height*height_percentage)
				coverRatio = ((float)height*height_percentage)/CoverActualHeight;

			coverheight = Math.round((float)height*canvasPercentage*coverRatio);
			coverRatio = coverheight/CoverActualHeight;
			coverwidth = Math.round(CoverActualWidth*coverRatio);
		}

		// pageIndex goes up for every page, so it always equals i. It is used as the page's index
		// in _projectInfo.page for view tags, InitializeImageView and the drop swap.
		int pageIndex = 0;

		for (int i = 0; i < _projectInfo.page.size(); i++) {

			View previewItem = inflater.inflate(R.layout.preview_layflat_item, null);

			LinearLayout layoutPreviewCover = (LinearLayout)previewItem.findViewById(R.id.LayoutPreviewCover);
			LinearLayout layoutPreviewContent = (LinearLayout)previewItem.findViewById(R.id.LayoutPreviewContent);
			FrameLayout artPreviewCover = (FrameLayout) previewItem.findViewById(R.id.ArtPreviewCover);
			TextView txtPreviewCover = (TextView) previewItem.findViewById(R.id.txtPreviewCover);
			FrameLayout artPreviewContent = (FrameLayout) previewItem.findViewById(R.id.ArtPreviewContent);
			TextView txtPreviewPage = (TextView) previewItem.findViewById(R.id.txtPreviewPage);

			PageInfo page = this._projectInfo.page.get(i);

			// Cover rows show the cover block at the cover size; every other contentType uses the
			// content block and the product size.
			if (page.contentType.equalsIgnoreCase("Cover")) {

				layoutPreviewCover.setVisibility(View.VISIBLE);
				layoutPreviewContent.setVisibility(View.GONE);
				artPreviewCover.setLayoutParams(new LinearLayout.LayoutParams(coverwidth, coverheight));
				// Commas in the description are shown as spaces.
				txtPreviewCover.setText(page.pageDesc.replace(",", " "));
				BindPageLayout(page, artPreviewCover, pageIndex, page.pageOrder);
				pageIndex++;
				PreviewBase.addView(previewItem);

			}
			else {

				layoutPreviewCover.setVisibility(View.GONE);
				layoutPreviewContent.setVisibility(View.VISIBLE);
				artPreviewContent.setLayoutParams(new LinearLayout.LayoutParams(productwidth, productheight));
				txtPreviewPage.setText(page.pageDesc.replace(",", " "));
				BindPageLayout(page, artPreviewContent, pageIndex, page.pageOrder);
				pageIndex++;
				PreviewBase.addView(previewItem);

			}
		}

	}

	/**
	 * Does nothing unless isPicture is 1, so text on a page without pictures is not drawn either.
	 * Children are added in a one-shot global-layout listener, because the frame's measured width
	 * is only known after layout.
	 */
	private void BindPageLayout(final PageInfo page, final FrameLayout parent, final int pageIndex, final int pageOrder){

		final String pageBackground  = page.pageBackground;
		final Integer isText  = page.isText;
		final Integer isPicture  = page.isPicture;
		final HashMap textMap = page.Text;

		if (isPicture == 1){

			final ViewTreeObserver observer = parent.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {

					float w = 0;
					float f = 0;
					if (page.contentType.equalsIgnoreCase("Cover")) {
						w = parent.getMeasuredWidth();
						f = CoverActualWidth;
					}
					else{
						w = parent.getMeasuredWidth();
						f = ProductActualWidth;
					}

					// Converts project units to pixels: with a measured width of 864 and an actual
					// width of 3000, a box at x 500 lands 144 px from the left.
					float ratio = w/f;

					for (int u = 0; u < page.Box.size(); u++) {

						// Disabled boxes get no view and do not set the background.
						if (page.Box.get(u).isEnable == 1) {

							float box_width = page.Box.get(u).width;
							float box_height = page.Box.get(u).height;
							float box_x = page.Box.get(u).x;
							float box_y = page.Box.get(u).y;
							String imgUri = page.Box.get(u).imgUri;
							float[] imgMatrix = page.Box.get(u).imgMatrix;

							int w1 = Math.round(box_width*ratio);
							int h1 = Math.round(box_height*ratio);
							int x1 = Math.round(box_x*ratio);
							int y1 = Math.round(box_y*ratio);

							Bitmap bitmap = null;

							String backgroundURI;
							// The background is looked up on each enabled box. A file at the
							// resolved asset path is loaded from disk, otherwise from bundled
							// assets; any exception also falls back to assets.
							String fileURI = "background/" + pageBackground;
							Asset asset = new Asset(getApplicationContext());
							String path = asset.getPath(fileURI);
							try
							{
								File file = new File(path);

								if (file.exists()){
									fileURI =  "file:///" + path;
									bitmap = ImageLoader.getInstance().loadImageSync(fileURI,options);
								}
								else {
									fileURI = "background/" + pageBackground;
									backgroundURI = "assets://" + fileURI;
									bitmap = ImageLoader.getInstance().loadImageSync(backgroundURI,options);
								}
							}
							catch (Exception ex){
								backgroundURI = "assets://"  + "background/" + pageBackground;
								bitmap = ImageLoader.getInstance().loadImageSync(backgroundURI,options);
							}

							// Since the background is only set inside the box loop, a page without
							// an enabled box gets none.
							parent.setBackgroundDrawable(new BitmapDrawable(bitmap));

							MyImageView image = new MyImageView(getApplicationContext());
							parent.addView(image);
							// MATRIX scale type lets the saved imgMatrix decide how the picture
							// sits inside its box.
							image.setScaleType(ImageView.ScaleType.MATRIX);
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w1, h1);
							params.topMargin = y1;
							params.leftMargin = x1;
							image.setLayoutParams(params);

							InitializeImageView(image, imgUri, imgMatrix, pageIndex, u);
						}
					}

					// Text positions and sizes use the same ratio but are truncated, not rounded.
					// Each TextView is one line, fills the width and is 100 px tall, using the
					// font file named by textFont.
					if(isText == 1){
						if(textMap.size()>0){
							Iterator entries = textMap.entrySet().iterator();
							while (entries.hasNext()) {
								Map.Entry entry = (Map.Entry) entries.next();
								TextInfo txt = (TextInfo)entry.getValue();

								int y1 = (int)(txt.y * ratio);
								int x1 = (int)(txt.x * ratio);
								int font_size = (int)((float)txt.textSize * ratio);

								Asset theme_asset = new Asset(getApplicationContext());
								String font_path = theme_asset.getPath("font/"+txt.textFont);
								Typeface tf = Typeface.createFromFile(font_path);

								FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100);
								params.setMargins(x1, y1, 0, 0);
								TextView my_txt = new TextView(getApplicationContext());
								my_txt.setLayoutParams(params);
								my_txt.setTypeface(tf);
								// parseColor needs a colour string such as #RRGGBB and throws on
								// anything it cannot parse.
								my_txt.setTextColor(Color.parseColor(txt.textColor));
								my_txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_size);
								my_txt.setText(txt.text);
								my_txt.setSingleLine(true);
								parent.addView(my_txt);
							}
						}
					}
					// Removing the listener keeps these children from being added again on later
					// layouts.
					parent.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				}
			});

			// Only content pages take part in reordering; the cover can be neither dragged nor
			// dropped on.
			if (page.contentType.equals("Content")) {
				// The drop listener parses this tag as the index of this frame's page in
				// _projectInfo.page, so it is set whether or not the page has an enabled box.
				parent.setTag(pageIndex);
				parent.setOnLongClickListener(new dragLongClickListener());
				parent.setOnDragListener(new dropListener());
			}
		}
	}

	/**
	 * Links the view to its BoxInfo by page and box index, then loads the picture asynchronously
	 * at half the display width. When imgUri is null or empty the box stays empty but is still
	 * linked.
	 */
	private void InitializeImageView(final MyImageView image, final String imgUri, final float[] imgMatrix, final int pageIndex, final int boxIndex){

		// The BoxInfo keeps a reference to its on-screen view, found by its page and box index.
		this._projectInfo.page.get(pageIndex).Box.get(boxIndex).imgView = image;
		image.setTag(pageIndex);

		if(imgUri != null && !imgUri.isEmpty()){

			Matrix matrix = new Matrix();
			matrix.setValues(imgMatrix);
			// The saved matrix is applied before the bitmap arrives, so the picture shows with its
			// stored pan and zoom as soon as it is set.
			image.setImageMatrix(matrix);

			final int targetWidth = getWindowManager().getDefaultDisplay().getWidth();
			final int targetHeight = getWindowManager().getDefaultDisplay().getWidth();
			String uri = "file:///" + imgUri;

			final ImageSize targetSize = new ImageSize(targetWidth/2, targetHeight/2);

			ImageLoader.getInstance().loadImage(uri, targetSize, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingCancelled(String imageUri, View view) {

					// A cancelled async load is retried synchronously on the listener's thread at
					// the same target size.
					Bitmap bmp = ImageLoader.getInstance().loadImageSync(imageUri,targetSize);
					image.setImageBitmap(bmp);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

					image.setImageBitmap(loadedImage);
				}
			});
		}
	}

	/**
	 * Starts a drag with the pressed frame itself as local state, which dropListener reads to find
	 * the source frame.
	 */
	private final class dragLongClickListener implements View.OnLongClickListener {

		public boolean onLongClick(View view) {

			View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
			view.startDrag(null, shadowBuilder, view, 0);
			return true;
		}
	}

	/**
	 * Each content frame has its own instance. Every instance records the dragged frame on
	 * DRAG_STARTED, so the one on the drop target knows both frames.
	 */
	private class dropListener implements View.OnDragListener {

		FrameLayout dropped;
		View draggedView;

		public boolean onDrag(View view, DragEvent event) {

			FrameLayout target;
			ViewGroup targetOwner;
			ViewGroup draggedViewOwner;
			int action = event.getAction();
			switch (action) {
				case DragEvent.ACTION_DRAG_STARTED:
					this.draggedView = (View)event.getLocalState();
					this.dropped = (FrameLayout)draggedView;
					// The source frame is hidden while its shadow is dragged and shown again on
					// DRAG_ENDED.
					this.draggedView.setVisibility(View.INVISIBLE);
					break;

				case DragEvent.ACTION_DROP:
					target = (FrameLayout)view;
					targetOwner = (ViewGroup)target.getParent();
					draggedViewOwner = (ViewGroup)this.dropped.getParent();

					// Dropping a frame on itself changes nothing.
					if ( !target.equals(this.dropped)){

						int nTargetIndex = targetOwner.indexOfChild(target);
						int nDraggedViewIndex = draggedViewOwner.indexOfChild(this.dropped);

						// Tags hold page indexes into _projectInfo.page, set in BindPageLayout and
						// kept up to date by the swap below.
						int nTargetIndexTag = Integer.parseInt(target.getTag().toString());
						int nDraggedViewIndexTag = Integer.parseInt(this.dropped.getTag().toString());

						PageInfo targetPage = _projectInfo.page.get(nTargetIndexTag);
						PageInfo draggedViewPage = _projectInfo.page.get(nDraggedViewIndexTag);

						targetOwner.removeView(target);
						draggedViewOwner.removeView(this.dropped);

						// When both frames share one parent, the lower index is inserted first so
						// the higher index is still in range. With frames at 1 and 3 in four
						// children, removing both leaves two, so adding at 3 first would fail;
						// adding at 1 first makes index 3 valid.
						if (nTargetIndex <= nDraggedViewIndex) {

							targetOwner.addView(this.dropped, nTargetIndex);
							draggedViewOwner.addView(target, nDraggedViewIndex);
						}
						else {
							draggedViewOwner.addView(target, nDraggedViewIndex);
							targetOwner.addView(this.dropped, nTargetIndex);
						}

						// The tags swap along with the positions, so each frame keeps the index of
						// the slot it now occupies.
						this.dropped.setTag( Integer.valueOf(nTargetIndexTag));
						target.setTag( Integer.valueOf(nDraggedViewIndexTag));

						// swap the page contents to match the swapped views
						ArrayList<BoxInfo> Box = targetPage.Box;
						HashMap<String, TextInfo> Text =  targetPage.Text;
						int isText =  targetPage.isText;
						String templateID = targetPage.templateID;
						String pageBackground= targetPage.pageBackground;

						// Only background, text map, boxes, isText and templateID move between the
						// two pages; fields such as pageOrder, contentType, isPicture and pageDesc
						// stay with their index.
						targetPage.pageBackground = draggedViewPage.pageBackground;
						targetPage.Text = draggedViewPage.Text;
						targetPage.Box = draggedViewPage.Box;
						targetPage.isText = draggedViewPage.isText;
						targetPage.templateID = draggedViewPage.templateID;

						draggedViewPage.pageBackground = pageBackground;
						draggedViewPage.Text = Text;
						draggedViewPage.Box = Box;
						draggedViewPage.isText = isText;
						draggedViewPage.templateID = templateID;
					}

					break;

				case DragEvent.ACTION_DRAG_ENTERED:
				case DragEvent.ACTION_DRAG_EXITED:
					break;

				case DragEvent.ACTION_DRAG_ENDED:

					// The dragged frame is taken from local state, which is the same for every
					// listener, and shown again whether or not the drop was accepted.
					final View droppedView = (View)event.getLocalState();
					droppedView.post(new Runnable() {
						public void run() {

							droppedView.setVisibility(View.VISIBLE);
						}
					});

					break;

				default:
					break;
			}
			return true;
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			// The toolbar's up arrow goes through the same save prompt as the back key.
			case android.R.id.home:
				onBackPressed();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Overrides back with a Yes/No save prompt. No closes without saving.
	 */
	public void onBackPressed(){

		new AlertDialog.Builder(this)

				.setTitle("Save")
				.setMessage("Do you want save changes?")
				.setIcon(R.drawable.ic_dialog_alert)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {

						_projectInfo.saveContent();
						// A progress dialog that cannot be dismissed blocks the screen while the
						// background thread saves and navigates.
						final ProgressDialog progress = ProgressDialog.show(LayflatPreview.this, "", "Loading...");
						progress.setCancelable(false);

						new Thread() {

							public void run() {

								_projectInfo.saveContent();
								// CLEAR_TOP goes back to an existing LayflatEditor in the task
								// instead of stacking a new one, passing the project, product and
								// theme codes.
								Intent navLvl2 =new Intent(LayflatPreview.this, LayflatEditor.class);
								navLvl2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								navLvl2.putExtra("ProjectCode",_projectInfo.projectCode);
								navLvl2.putExtra("ProductCode", _projectInfo.productCode);
								navLvl2.putExtra("ThemeCode", _projectInfo.themeCode);
								startActivity(navLvl2);
								finish();
								progress.dismiss();
							}
						}.start();

					}})

				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						finish();

					}
				})

				.show();

	}

}
