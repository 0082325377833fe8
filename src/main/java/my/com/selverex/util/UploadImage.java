/*
 * Uploads a project as a multipart POST to a URL taken from a string resource, with a progress
 * dialog and a status-bar notification. onPreExecute builds both on the UI thread. doInBackground
 * URL-encodes the JSON and writes it as the projectinfo part. For each qualifying image box, it
 * decodes the image, corrects its EXIF orientation, clamps and crops it, downsizes it, then
 * JPEG-encodes and streams it. Progress is published once per page. A non-200 status counts as
 * failure, and onPostExecute finishes the activity with RESULT_OK or RESULT_CANCELED depending on
 * uploadSuccess.
 */
package my.com.selverex.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import my.com.selverex.R;
import my.com.selverex.classes.application.BoxInfo;
import my.com.selverex.classes.application.ProjectInfo;
import my.com.selverex.view.SplashScreen;

public class UploadImage extends AsyncTask<Object, Integer, Void> {

	private ProgressDialog dialog;
	private Context context;
	/**
	 * Set only after the server answers 200; onPostExecute reads it to choose the result code.
	 */
	private Boolean uploadSuccess = false;
	private ProjectInfo projectInfo;
	private Activity activity;
	private NotificationManager mNotifyManager;
	private NotificationCompat.Builder mBuilder;

	public UploadImage(Context context, Activity activity,
			ProjectInfo parameters, String jsonProject) {
		this.context = context;
		this.projectInfo = parameters;
		this.activity = activity;
		this._jsonProject = jsonProject;

		Log.e("_json_project", this._jsonProject);
	}

	private String _jsonProject;

	@Override
	protected void onPreExecute() {
		// Dismisses a dialog left over from an earlier call before building a new one.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		dialog = new ProgressDialog(context);
		dialog.setMessage("Uploading...");
		dialog.setIndeterminate(false);
		// Horizontal determinate style, so the 0 to 100 values from onProgressUpdate show as a
		// bar.
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setProgress(0);
		dialog.show();

		// The manager and builder are created here, before doInBackground, which updates the
		// notification on every page and in its catch block.
		mNotifyManager = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(activity);
		mBuilder.setContentTitle("Project Uploading")
				.setContentText("Upload in progress")
				.setSmallIcon(R.drawable.ic_launcher);
	}

	@Override
	protected Void doInBackground(Object... args) {

		URL url;
		String urlName = context.getString(R.string.URL_UPLOAD_PROJECT);

		HttpURLConnection connection = null;
		try {
			url = new URL(urlName);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			// Chunked streaming sends the body in 1024-byte chunks as it is written, instead of
			// buffering all of it to learn its length first.
			connection.setChunkedStreamingMode(1024);

			String LINE_END = "\r\n";
			String BOUNDARY = "*****";
			String attachmentFileName;
			String twoHyphens = "--";

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + BOUNDARY);

			// ----- encode json data
			_jsonProject = URLEncoder.encode(_jsonProject, "UTF-8");

			DataOutputStream outputStream = new DataOutputStream(
					connection.getOutputStream());

			// ---------------send json object form
			outputStream.writeBytes(twoHyphens + BOUNDARY + LINE_END);
			String field = "projectinfo";
			outputStream
					.writeBytes("Content-Disposition: form-data; name=\""
							+ field + "\"" + LINE_END);
			// The JSON was URL-encoded as UTF-8 above, so it is pure ASCII and writeBytes loses
			// nothing; the receiver has to decode the field.
			outputStream.writeBytes(LINE_END + _jsonProject + LINE_END);

			// ----------- End json object

			int pageInfoCount = projectInfo.page.size();

			for (int i = 0; i < pageInfoCount; i++) {
				if (projectInfo.page.get(i).isPicture == 1) {

					int BoxNumber = projectInfo.page.get(i).Box.size();

					for (int j = 0; j < BoxNumber; j++) {

						BoxInfo box = projectInfo.page.get(i).Box.get(j);

						// check if box status is enabled
						if (box.isEnable == 1) {
							// A box is uploaded only when enabled, with a non-empty image path and
							// a positive width; other boxes add no part, but their page still
							// counts toward progress.
							if (box.imgUri != null && !box.imgUri.equals("")) {

								// check if box width is greater than zero
								if (box.width > 0) {

									// -- get picture to upload
									String link = box.imgUri;

									// The angle is only tested against 0; the correction itself
									// comes from the EXIF matrix built by getRotateMatrix.
									Integer oriAngle = Utils
											.getExifRotation(link);
									BitmapFactory.Options opts = new BitmapFactory.Options();
									// Default options decode at full size in ARGB_8888.
									Bitmap photo = BitmapFactory.decodeFile(link,
											opts);

									Matrix matrix = new Matrix();
									// The box's own cropAngle is applied later, during the crop,
									// after the EXIF correction.
									matrix.postRotate(box.cropAngle);
									if (oriAngle != 0)
										photo = rotate(getRotateMatrix(link), photo);

									Integer bitWidth = photo.getWidth();
									Integer bitHeight = photo.getHeight();

									// Clamps the crop rectangle into the bitmap and writes the
									// result back to the box: negative origins become 0, then with
									// a 3000-pixel-wide bitmap, cropX 2500 and cropWidth 800,
									// cropWidth becomes 500.
									if (box.cropX < 0)
										box.cropX = 0;

									if (box.cropY < 0)
										box.cropY = 0;

									// if width exceeding, adjust crop
									// width
									if (box.cropX + box.cropWidth > bitWidth)
										box.cropWidth = bitWidth - box.cropX;

									if (box.cropY + box.cropHeight > bitHeight)
										box.cropHeight = bitHeight - box.cropY;

									Bitmap cropped = Bitmap
											.createBitmap(photo, box.cropX,
													box.cropY, box.cropWidth,
													box.cropHeight, matrix,
													true);

									Integer quality = context.getResources()
											.getInteger(
													R.integer.JPEG_UPLOAD_QUALITY);
									// The target size is the box size times this factor, rounded:
									// a box 240 wide gives round(998.88) = 999 pixels.
									float scaleFact = 4.162F;
									Integer oriWidth = Math.round(box.width
											* scaleFact);
									Integer oriHeight = Math.round(box.height
											* scaleFact);

									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									// Scale down if wider than the target size
									Bitmap output = null;
									// Scales only when the crop is wider than the target; the
									// height is then set to oriHeight as well, so the output takes
									// the box's aspect ratio. A narrower crop is compressed
									// unscaled.
									if (cropped.getWidth() > oriWidth) {
										output = Bitmap
												.createScaledBitmap(
														cropped,
														oriWidth, oriHeight,
														true);
										output.compress(
												Bitmap.CompressFormat.JPEG,
												quality, baos);
									} else
										cropped.compress(Bitmap.CompressFormat.JPEG,
												quality, baos);

									// Both bitmaps can be recycled once their JPEG bytes are in
									// baos.
									if (output != null)
										output.recycle();

									if (cropped != null)
										cropped.recycle();

									InputStream fileInputStream = new ByteArrayInputStream(
											baos.toByteArray());

									// Part name from page and box index, for example Bitmap3_1.jpg
									// for page 3, box 1.
									attachmentFileName = "Bitmap" + i + "_" + j
											+ ".jpg";
									outputStream.writeBytes(twoHyphens
											+ BOUNDARY + LINE_END);
									outputStream
											.writeBytes("Content-Disposition: form-data; name=\""
													+ attachmentFileName
													+ "\""
													+ ";filename=\""
													+ attachmentFileName
													+ "\"" + LINE_END);
									outputStream.writeBytes(LINE_END);

									int bytesAvailable = fileInputStream
											.available();
									// 1024-byte buffer, the same size as the chunks set above: a
									// 2500-byte JPEG goes out as 1024, 1024 and 452 bytes, after
									// which available is 0 and the loop stops.
									int maxBufferSize = 8 * 128;
									int bufferSize = Math.min(bytesAvailable,
											maxBufferSize);
									byte[] buf = new byte[bufferSize];

									// read file and write it into form...
									int bytesRead = fileInputStream.read(buf, 0,
											bufferSize);

									while (bytesRead > 0) {

										outputStream.write(buf, 0, bufferSize);
										bytesAvailable = fileInputStream
												.available();
										bufferSize = Math.min(bytesAvailable,
												maxBufferSize);
										bytesRead = fileInputStream.read(buf, 0,
												bufferSize);

									}
									// write LINE_END
									outputStream.writeBytes(LINE_END);

									// close inputstream
									fileInputStream.close();
									// Flushing after each image pushes its chunks to the
									// connection before the next image is decoded.
									outputStream.flush();
									baos.close();

									if (output != null)
										output.recycle();

									if (cropped != null)
										cropped.recycle();
								}
							}
						}
					}
				}

				// Progress runs from 0 to 99 across pages: with 5 pages, i = 0 to 4 gives 0, 25,
				// 50, 74 and 99. With one page, 0/0 is NaN, which rounds to 0. The value 100 is
				// published only after a 200 response.
				float progress = ((float) i / (pageInfoCount - 1)) * 99;
				publishProgress(Math.round(progress));

				// *** get action *** on click notification ***
				Intent notifyIntent = new Intent(context, SplashScreen.class);

				// Tapping the notification launches SplashScreen as a launcher entry;
				// FLAG_UPDATE_CURRENT keeps one PendingIntent and updates its extras.
				notifyIntent.setAction(Intent.ACTION_MAIN);
				notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				PendingIntent intent = PendingIntent.getActivity(context, 0,
						notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(intent);

				// Notification id 1 is used for every notify, so each call updates the same entry.
				mBuilder.setProgress(100, Math.round(progress), false);
				mBuilder.setContentText(Math.round(progress) + " %");
				mBuilder.setAutoCancel(true);

				// Updates the progress notification
				mNotifyManager.notify(1, mBuilder.build());

			}

			outputStream.writeBytes(twoHyphens + BOUNDARY + twoHyphens
					+ LINE_END);

			// Responses from the server (code and message); any status but 200 is a failed upload
			int status = connection.getResponseCode();
			String message = connection.getResponseMessage();
			outputStream.flush();
			outputStream.close();
			// The IOException lands in the catch below, so uploadSuccess stays false and
			// onPostExecute reports failure.
			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException("Upload refused: " + status + " " + message);
			publishProgress(100);

			// When the loop is finished, updates the notification
			mBuilder.setContentText("Upload complete").setProgress(0, 0, false);
			// A progress call with max 0 removes the bar; the sound marks completion.
			mBuilder.setDefaults(Notification.DEFAULT_SOUND);
			mNotifyManager.notify(1, mBuilder.build());

			uploadSuccess = true;
			connection.disconnect();

		} catch (Exception e) {

			// On any failure the dialog is dismissed here and again in onPostExecute, and the
			// notification switches to a failed state with sound.
			connection.disconnect();
			dialog.dismiss();
			mBuilder.setContentText("Upload failed").setProgress(0, 0, false);
			mBuilder.setDefaults(Notification.DEFAULT_SOUND);
			mNotifyManager.notify(1, mBuilder.build());

			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Redraws the whole bitmap through the matrix with filtering; when a new bitmap results, the
	 * source is recycled, so callers must use only the returned one. A null source returns null.
	 */
	public static Bitmap rotate(Matrix matrix, Bitmap src) {
		if (src == null)
			return null;

		final int width = src.getWidth();
		final int height = src.getHeight();
		Bitmap rotated = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
		if (src != rotated) {
			src.recycle(); // recycle the original source image
		}
		return rotated;
	}

	/**
	 * Maps the file's EXIF orientation tag to a matrix; if reading fails, or the tag is normal,
	 * missing or not listed, the identity matrix is returned.
	 */
	private static Matrix getRotateMatrix(String path) {
		Matrix matrix = new Matrix();
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.setRotate(90f);
				break;

			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.setRotate(180f);
				break;

			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.setRotate(-90f);
				break;

			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.setScale(-1, 1);
				return matrix;

			// A vertical flip is built as a 180-degree turn followed by a horizontal mirror.
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.setRotate(180f);
				matrix.postScale(-1, 1);
				return matrix;

			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.setRotate(90f);
				matrix.postScale(-1, 1);
				return matrix;

			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.setRotate(-90f);
				matrix.postScale(-1, 1);
				return matrix;

			// An undefined tag is treated as a 90-degree rotation.
			case ExifInterface.ORIENTATION_UNDEFINED:
				matrix.setRotate(90f);
				return matrix;

			default:
				return matrix;
			}
		} catch (Exception e) {
		}
		return matrix;
	}

	/**
	 * Runs on the UI thread with values from 0 to 100 passed to publishProgress.
	 */
	@Override
	protected void onProgressUpdate(Integer... progress) {
		dialog.setProgress(progress[0]);

	}

	@Override
	protected void onPostExecute(Void params) {
		try {
			Intent intent = new Intent();
			dialog.dismiss();
			if (uploadSuccess) {

				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			}

			else {
				Toast.makeText(context, "Upload Failed", Toast.LENGTH_LONG)
						.show();
				activity.setResult(Activity.RESULT_CANCELED, intent);
				activity.finish();
			}

		} catch (Exception e) {
			Toast.makeText(context, "Upload Failed : " + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

}
