/*
 * Shows the images of one media-store bucket in a three-column grid and lets the user pick them
 * for the host FragmentGalleryMaster activity. onCreateView reads the bucket name, reconfigures
 * the shared ImageLoader with caches sized to one column, attaches the adapter and starts a
 * background query for that bucket, newest first. The task fills parallel per-position arrays, and
 * only onPostExecute, on the UI thread, sets count and notifies the adapter. Each tap toggles a
 * cell: the activity supplies the lowest free slot and the limit, and receives the path and slot
 * back.
 */
package my.com.selverex.view;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;

import my.com.selverex.R;
import my.com.selverex.util.Utils;

public class FragmentGalleryGrid extends Fragment {
    private GridView gridview;
    AsyncTaskLoadFiles myAsyncTaskLoadFiles;
    private String bucketName;
    /**
     * ImagePath, thumbnailBackground, selectedNumber and displayCount are parallel arrays indexed
     * by grid position, each sized to the number of rows the query returns.
     */
    private String[] ImagePath = null;
    /**
     * Color.YELLOW marks a selected cell; any other value means unselected.
     */
    private int[] thumbnailBackground = null;
    private int[] selectedNumber = null;
    private String[] displayCount = null;

    /**
     * Starts as a third of the display width for cache sizing, then the layout listener replaces
     * it with the measured column width that getView applies to each cell.
     */
    private int columnWidth = 0;
    private int mPhotoSpacing;
    private int mPhotoSize;
    /**
     * Number of cells the adapter reports; it stays 0 until the load task finishes, so getView
     * never indexes the arrays before they are filled.
     */
    private int count = 0;
    ImageAdapter myImageAdapter;

    DisplayImageOptions options;

    public FragmentGalleryGrid() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.fragment_gallery_grid, container, false);
        Bundle extras = getArguments();
        bucketName = extras.getString("BucketName");

        // With a 1080 px wide display this gives 360, used as the largest size cached in memory
        // and on disk.
        columnWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth() / 3;

        // ImageLoader is a process-wide singleton; destroying it first lets the init call below
        // apply this configuration rather than keep an earlier one.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }

        File cacheDir = Utils.getCacheDir(getActivity().getApplicationContext(), "selverex_gallery");
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity().getApplicationContext())
                .memoryCacheExtraOptions(columnWidth, columnWidth)
                .diskCacheExtraOptions(columnWidth, columnWidth, null)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .build();

        // RGB_565 needs two bytes per pixel, power-of-two subsampling decodes near the target
        // size, and resetting the view keeps a recycled cell from showing its previous image while
        // the new one loads.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .delayBeforeLoading(100)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);

        // Converts 4 dp to pixels, e.g. 12 px at a density of 3.0.
        mPhotoSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

        gridview = (GridView) view.findViewById(R.id.gridview);
        myImageAdapter = new ImageAdapter();
        gridview.setAdapter(myImageAdapter);

        // Runs on each layout pass: a 1080 px wide grid with 12 px spacing gives 1080 / 3 - 12 =
        // 348 px columns.
        gridview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                columnWidth = gridview.getWidth() / 3 - mPhotoSpacing;
                gridview.setColumnWidth(columnWidth);
            }
        });

        // The task reads bucketName from this fragment, so the name must be set before it starts.
        myAsyncTaskLoadFiles = new AsyncTaskLoadFiles(myImageAdapter);
        myAsyncTaskLoadFiles.execute();

        return view;
    }

    /**
     * Caches a gallery_item's child views on the cell so a recycled cell skips the lookups.
     */
    static class ViewHolder {
        ImageView image;
        TextView textView;
        RelativeLayout layoutTextCount;
    }

    /**
     * Progress is never published, so the String progress type goes unused.
     */
    public class AsyncTaskLoadFiles extends AsyncTask<Void, String, Void> {
        ImageAdapter myTaskAdapter;

        public AsyncTaskLoadFiles(ImageAdapter adapter) {
            myTaskAdapter = adapter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Matches images by bucket display name; the name is passed as a bound argument, not
            // spliced into the clause.
            String select = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
            String[] selectArgs = { bucketName };
            String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
            Uri uriExternal = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // A fragment detached meanwhile has no activity, and the query gives null without the
            // storage permission; both leave the grid empty.
            Context context = getActivity();
            Cursor cursor = context == null ? null : context.getContentResolver().query(
                    uriExternal, projection, select, selectArgs, MediaStore.Images.Media.DATE_ADDED + " DESC");

            if (cursor != null && cursor.moveToFirst()) {
                int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // The adapter's getCount reads count, which onPostExecute sets on the UI thread
                // once these arrays are filled, so the grid only grows when it is notified.
                int rows = cursor.getCount();
                ImagePath = new String[rows];
                thumbnailBackground = new int[rows];
                selectedNumber = new int[rows];
                displayCount = new String[rows];
                int x = 0;

                // moveToFirst has already succeeded, so the do-while visits each row once and x
                // runs from 0 to rows - 1; every cell starts unselected with slot 0.
                do {
                    ImagePath[x] = cursor.getString(dataColumn);
                    thumbnailBackground[x] = Color.BLACK;
                    selectedNumber[x] = 0;
                    x++;
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            // ImagePath stays null when the query gave no rows or no cursor, so count stays 0 and
            // the grid stays empty.
            if (ImagePath != null) {
                count = ImagePath.length;
            }
            myTaskAdapter.notifyDataSetChanged();
            super.onPostExecute(result);
        }

    }

    /**
     * Cells are identified only by position, which indexes the fragment's arrays.
     */
    public class ImageAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ImageAdapter() {
            // Needs an attached activity, so the adapter has to be built during onCreateView, not
            // earlier.
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return count;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            final RelativeLayout layout;
            final TextView txtView;

            if (convertView == null) {
                // A fresh cell gets a holder; a recycled one reuses the holder stored in its tag.
                convertView = mInflater.inflate(R.layout.gallery_item, null);

                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.thumbImage);
                holder.textView = (TextView) convertView.findViewById(R.id.txtViewCount);
                holder.layoutTextCount = (RelativeLayout) convertView.findViewById(R.id.layoutTextCount);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (convertView != null) {
                // The media-store path becomes a file URI for the loader, which uses the caches
                // and options set up in onCreateView.
                ImageLoader.getInstance().displayImage("file:///" + ImagePath[position], holder.image, options);

                // Image and overlay share one square size, so the count overlay covers the
                // thumbnail exactly.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(columnWidth, columnWidth);
                holder.image.setLayoutParams(params);
                holder.layoutTextCount.setLayoutParams(params);

                // Overlay state is rebuilt from the arrays on every bind, since a recycled cell
                // may still show another position's label.
                if (thumbnailBackground[position] == Color.YELLOW) {
                    String displayText = ((FragmentGalleryMaster) getActivity()).getDisplayText(selectedNumber[position]);

                    holder.layoutTextCount.setVisibility(View.VISIBLE);
                    holder.textView.setText(displayText);
                } else {
                    holder.layoutTextCount.setVisibility(View.INVISIBLE);
                    holder.textView.setText("");
                }

                // The listener is replaced on each bind, so it always acts on the position now
                // bound to this cell.
                txtView = holder.textView;
                layout = holder.layoutTextCount;
                holder.image.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        ImageView myImageView = (ImageView) v;
                        if (myImageView != null) {
                            // Deselect: frees slot selectedNumber[position] and drops the path
                            // from the activity, then stores a value other than Color.YELLOW to
                            // mark the cell unselected.
                            if (thumbnailBackground[position] == Color.YELLOW) {
                                myImageView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

                                thumbnailBackground[position] = R.color.colorPrimary;

                                int selectedIndex = selectedNumber[position];
                                ((FragmentGalleryMaster) getActivity()).setSelectCount(-1, selectedIndex);
                                ((FragmentGalleryMaster) getActivity()).setPhotoPath(ImagePath[position], selectedIndex, -1);

                                layout.setVisibility(View.INVISIBLE);
                                txtView.setText("");
                            } else {
                                // Select: with a limit of 3 and slots 0 and 2 taken this returns
                                // 1; with all three taken it returns 3, which fails the check, so
                                // the tap is ignored.
                                int index = ((FragmentGalleryMaster) getActivity()).getSelectCount();

                                if (index < (((FragmentGalleryMaster) getActivity()).getPhotoQuantity())) {
                                    thumbnailBackground[position] = Color.YELLOW;
                                    ((FragmentGalleryMaster) getActivity()).setSelectCount(1, index);
                                    ((FragmentGalleryMaster) getActivity()).setPhotoPath(ImagePath[position], index, 1);

                                    String displayText = ((FragmentGalleryMaster) getActivity()).getDisplayText(index);

                                    // Remembered so a later deselect frees the same slot this cell
                                    // took.
                                    selectedNumber[position] = index;

                                    layout.setVisibility(View.VISIBLE);
                                    txtView.setText(displayText);
                                }
                            }
                        }
                    }
                });
            }

            return convertView;
        }
    }

}
