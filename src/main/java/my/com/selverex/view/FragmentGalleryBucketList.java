/*
 * Lists the device's image folders (MediaStore buckets), one row each with the newest image as a
 * thumbnail, the folder name and the image count, and passes the tapped folder's name to the host
 * activity. onActivityCreated resets the global ImageLoader, fills listBucket through
 * GetBucketList, and then wraps that same list in a BucketArray adapter. The host activity must
 * implement OnFragmentInteractionListener, which onAttach enforces by casting. When a permission
 * result grants access, the query and adapter are rebuilt; otherwise the activity is sent back.
 */
package my.com.selverex.view;

import android.Manifest;
import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import my.com.selverex.R;

/**
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class FragmentGalleryBucketList extends ListFragment {
    /**
     * Host activity, set in onAttach and cleared in onDetach. onListItemClick uses it without a
     * check, so clicks are handled only while attached.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Filled by GetBucketList with one entry per bucket and read by the adapter, which holds this
     * same list.
     */
    private ArrayList<Bucket> listBucket = new ArrayList<Bucket>();
    DisplayImageOptions options;

    /**
     * Row thumbnail height in pixels, one eighth of the display height (for example, 1920 gives
     * 240). It must be set before any row is built.
     */
    private int columnHeight;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Any earlier global loader setup is torn down, so the init below starts from this
        // fragment's configuration.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getActivity().getApplicationContext())
                .build();

        // Thumbnails are cached in memory, rotated by EXIF data, decoded as RGB_565 (2 bytes per
        // pixel instead of 4), and downsampled by powers of two.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        ImageLoader.getInstance().init(config);

        columnHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight() / 8;
        // The MediaStore queries run synchronously here, before the adapter is created over the
        // filled list.
        GetBucketList(getActivity());
        setListAdapter(new BucketArray(getActivity(), listBucket));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails at attach time with a message
            // naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The name is read back from the row's text view, so the host receives the display name
        // exactly as shown in the list.
        TextView txtBucketName = (TextView) v.findViewById(R.id.txtBucketName);
        mListener.onFragmentInteraction(txtBucketName.getText().toString());
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String data);
    }

    /**
     * Adapter that builds each row from a Bucket, using the ViewHolder stored in the row's tag.
     */
    public class BucketArray extends ArrayAdapter<Bucket> {

        private ArrayList<Bucket> bucketList = null;
        private final Activity context;

        public BucketArray(Activity context, ArrayList<Bucket> bucketList) {
            super(context, R.layout.gallerybucketitem, bucketList);
            this.context = context;
            this.bucketList = bucketList;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Only new rows are inflated and given a holder. Recycled rows already carry theirs in
            // the tag and keep the fixed image height.
            if (convertView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                convertView = inflater.inflate(R.layout.gallerybucketitem, null);

                final ViewHolder holder = new ViewHolder();
                holder.txtBucketName = (TextView) convertView.findViewById(R.id.txtBucketName);
                holder.txtBucketCount = (TextView) convertView.findViewById(R.id.txtBucketCount);
                holder.image = (ImageView) convertView.findViewById(R.id.imgBucket);

                // The image fills the row width and has the fixed height of one eighth of the
                // display.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        columnHeight);
                holder.image.setLayoutParams(params);
                convertView.setTag(holder);
            }

            //empty imageview that will be filled when the bitmap is loaded
            final ViewHolder holder = (ViewHolder) convertView.getTag();

            // The decode size is taken from the image view's current size.
            final ImageSize targetSize = new ImageSize(holder.image.getWidth(), holder.image.getHeight());
            // The load runs asynchronously and fills the holder's ImageView when done. The path is
            // the newest image in the bucket. The image keeps the path it now shows, so a load that
            // ends after the row was recycled for another bucket is dropped.
            final String path = "file:///" + bucketList.get(position).data;
            holder.image.setTag(path);
            ImageLoader.getInstance().loadImage(path, targetSize, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
                    if (path.equals(holder.image.getTag())) {
                        holder.image.setImageBitmap(loadedBitmap);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // When the asynchronous load is cancelled, the image is loaded synchronously
                    // instead and applied only if the row still shows this path.
                    Bitmap loadedBitmap = ImageLoader.getInstance().loadImageSync(imageUri, targetSize);
                    if (path.equals(holder.image.getTag())) {
                        holder.image.setImageBitmap(loadedBitmap);
                    }
                }
            });

            holder.txtBucketName.setText(bucketList.get(position).name);
            // The stored count text gets a suffix, for example "12 photos".
            holder.txtBucketCount.setText(bucketList.get(position).count + " photos");

            return convertView;
        }
    }

    /**
     * Caches a row's views so that a recycled row skips findViewById.
     */
    static class ViewHolder {
        public TextView txtBucketName;
        public TextView txtBucketCount;
        public ImageView image;
    }

    /**
     * One list row's data: the display name, the image count as text, the bucket id and the file
     * path of the newest image.
     */
    class Bucket {
        String name;
        String count;
        String id;
        String data;
    }

    /**
     * Stored as the map value for each bucket id seen during the scan.
     */
    public final class Album {
        @NonNull
        public final String bucketId;
        @NonNull
        public final String bucketName;
        public final int count;

        Album(@NonNull String bucketId, @NonNull String bucketName, final int count) {
            this.bucketId = bucketId;
            this.bucketName = bucketName;
            this.count = count;
        }
    }

    /**
     * Makes one newest-first pass over all external images and appends a Bucket the first time
     * each bucket id appears. It issues an extra count query per bucket. The list is appended to,
     * not cleared.
     */
    public void GetBucketList(Context context) {
        final Map<String, Album> albums = new HashMap<String, Album>();

        final Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final String[] projection = {MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATA};
        // Newest-first order makes the first row met for each bucket its newest image, which
        // becomes the thumbnail.
        final String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";

        final Cursor cursor = context.getContentResolver().query(images, projection,
                null, null, sortOrder);

        // A null cursor or an empty result leaves listBucket unchanged.
        if (cursor != null && cursor.moveToFirst()) {
            final int bucketNameColumn = cursor.getColumnIndexOrThrow(
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            final int bucketIdColumn = cursor.getColumnIndexOrThrow(
                    MediaStore.Images.Media.BUCKET_ID);
            // Unlike the two lookups above, this one returns -1 instead of throwing when the
            // column is absent.
            final int bucketDataColumn = cursor.getColumnIndex(
                    MediaStore.Images.Media.DATA);

            // one entry per bucket, in order of the newest image in it
            do {
                final String bucketId = cursor.getString(bucketIdColumn);
                final String bucketName = cursor.getString(bucketNameColumn);
                final String data = cursor.getString(bucketDataColumn);

                // Only the first row per bucket is kept. For example, rows A(newest), B, A(older)
                // produce buckets A then B, and A's thumbnail is its newest image.
                if (!albums.containsKey(bucketId)) {
                    final int bucketCount = getCount(context, images, bucketId);
                    Album album = new Album(bucketId, bucketName, bucketCount);

                    Bucket bucket = new Bucket();
                    bucket.name = bucketName;
                    bucket.id = bucketId;
                    bucket.data = data;
                    bucket.count = String.valueOf(bucketCount);
                    listBucket.add(bucket);
                    albums.put(bucketId, album);
                }
            } while (cursor.moveToNext());
        }
        // The cursor is closed on both the empty and the filled path.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Counts the images in one bucket with a second query filtered by BUCKET_ID. It returns 0 when
     * the cursor is null or empty, and try-with-resources closes the cursor.
     */
    private int getCount(
            @NonNull final Context context,
            @NonNull final Uri images,
            @NonNull final String bucketId) {
        int count = 0;
        final String selection = MediaStore.Images.Media.BUCKET_ID + "=?";
        try (final Cursor cursor = context.getContentResolver().query(images, null,
                selection, new String[]{bucketId}, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    count = cursor.getCount();
                }
            }
        }
        return count;
    }

    /**
     * ask for permission
     */
    private void GetPermission() {
        askForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 4);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, counts as not granted.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // When access is granted, the buckets are queried again and a new adapter is set.
            GetBucketList(getActivity());
            setListAdapter(new BucketArray(getActivity(), listBucket));
        } else {
            getActivity().onBackPressed();
        }
    }

    /**
     * ask external storage permission
     * @param permission
     * @param requestCode
     */
    private void askForPermission(String permission, Integer requestCode) {
        // A request is made only when the permission is not already granted. Both branches send
        // the same request with the given code, whose result arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {

                //This is called if user has denied the permission before
                //In this case I am just asking the permission again
                requestPermissions(new String[]{permission}, requestCode);

            } else {

                requestPermissions(new String[]{permission}, requestCode);
            }
        }
    }
}
