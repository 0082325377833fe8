/*
 * Uploads a project to a fixed server as one multipart/form-data POST on a new thread. The body
 * holds a text part named projectinfo with the JSON, then one JPEG part for each image box on
 * picture pages. The static run stores the handler, project and JSON in a new instance and starts
 * a thread on it. The thread writes each part between boundary lines, closes the body and reads
 * the response status.
 */
package my.com.selverex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import my.com.selverex.classes.application.BoxInfo;
import my.com.selverex.classes.application.ProjectInfo;

public class TCPClient implements Runnable {

	ProjectInfo projectInfo;
	Handler mHandler;

	/**
	 * Returns before any network work begins; the upload and any failure happen on the started
	 * thread.
	 */
	public static void run(Handler updateConversationHandler,
			ProjectInfo parameters, String jsonProject) {

		TCPClient mTClient = new TCPClient(updateConversationHandler,
				parameters, jsonProject);
		Thread uploadProg = new Thread(mTClient);
		uploadProg.start();
	}

	/**
	 * Private, so instances come only from the static run, which starts a thread on each one.
	 */
	private TCPClient(Handler updateConversationHandler, ProjectInfo parameters,
			String jsonProject) {

		projectInfo = parameters;
		mHandler = updateConversationHandler;
		_jsonProject = jsonProject;

	}

	/**
	 * Posts a Runnable to the handler's thread when a handler was given; with a null handler
	 * nothing happens.
	 */
	private void runOnUI(Object str) {
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}

	String _jsonProject;

	@Override
	public void run() {
		try {

			URL url = new URL("http://192.168.0.5:7070/Image.ashx");
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			String LINE_END = "\r\n";
			// The boundary must match the one in the Content-Type header: each part opens with two
			// hyphens plus the boundary, and the body ends with the boundary followed by two more
			// hyphens.
			String BOUNDARY = "*****";
			String attachmentFileName;
			String crlf = "\r\n";
			String twoHyphens = "--";

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + BOUNDARY);

			DataOutputStream outputStream = new DataOutputStream(
					connection.getOutputStream());

			// ---------------send json object form
			outputStream.writeBytes(twoHyphens + BOUNDARY + LINE_END);
			String field = "projectinfo";
			outputStream
					.writeBytes("Content-Disposition: form-data; name=\""
							+ field + "\"" + LINE_END);
			// The blank line ends the part's headers; writeBytes keeps only the low eight bits of
			// each char of the JSON.
			outputStream.writeBytes(LINE_END + _jsonProject + LINE_END);

			// ----------- End json object

			for (int i = 0; i < projectInfo.page.size(); i++) {
				if (projectInfo.page.get(i).isPicture == 1) {

					int BoxNumber = projectInfo.page.get(i).Box.size();

					for (int j = 0; j < BoxNumber; j++) {

						BoxInfo box = projectInfo.page.get(i).Box.get(j);
						if (box.imgUri != null){
							
							Bitmap photo = null;
							BitmapFactory.Options opts = new BitmapFactory.Options();
							// RGB_565 stores two bytes per pixel, half of the default ARGB_8888,
							// and has no alpha channel.
							opts.inPreferredConfig = Bitmap.Config.RGB_565;
							photo = BitmapFactory.decodeFile(box.imgUri,opts);
							
							Matrix matrix = new Matrix();
							matrix.postRotate(box.cropAngle);
							
							// The crop rectangle must lie inside the decoded bitmap, or
							// createBitmap throws and the catch below ends the whole upload.
							Bitmap cropped = Bitmap.createBitmap(photo,box.cropX,box.cropY,box.cropWidth,box.cropHeight,matrix,true);
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							cropped.compress(Bitmap.CompressFormat.JPEG,90, baos);
							byte[] byteSent = baos.toByteArray();
							InputStream fileInputStream = new ByteArrayInputStream(byteSent);

							// Names the part by page and box index, so page 2, box 0 becomes
							// Bitmap2_0.jpg.
							attachmentFileName = "Bitmap"+i+"_"+j+".jpg";
							outputStream.writeBytes(twoHyphens + BOUNDARY
									+ LINE_END);
							outputStream
									.writeBytes("Content-Disposition: form-data; name=\""
											+ attachmentFileName + "\""
											+ ";filename=\""
											+ attachmentFileName + "\"" + LINE_END);
							outputStream.writeBytes(LINE_END);

							// For a byte array stream, available is the count of bytes left, so a
							// 300,000-byte JPEG fills one buffer of that size; the next available
							// is 0, the zero-length read returns no positive count and the loop
							// stops.
							int bytesAvailable = fileInputStream.available();
							int maxBufferSize = 1024 * 1024;
							int bufferSize = Math.min(bytesAvailable,
									maxBufferSize);
							byte[] buf = new byte[bufferSize];

							// read file and write it into form...
							int bytesRead = fileInputStream.read(buf, 0,
									bufferSize);

							while (bytesRead > 0) {

								outputStream.write(buf, 0, bufferSize);
								bytesAvailable = fileInputStream.available();
								bufferSize = Math.min(bytesAvailable,
										maxBufferSize);
								bytesRead = fileInputStream.read(buf, 0,
										bufferSize);

							}
							outputStream.writeBytes(crlf);

							fileInputStream.close();
						}
					}

				}
			}

			// Closing delimiter, which ends the multipart body.
			outputStream.writeBytes(twoHyphens + BOUNDARY + twoHyphens
					+ LINE_END);

			// Responses from the server (code and message)
			connection.getResponseCode();
			// Reading the status completes the request; code and message are not kept.
			connection.getResponseMessage();
			outputStream.flush();
			outputStream.close();

			runOnUI("resulting data...");

		} catch (Exception e) {
			// Any failure, such as a network error or a bad crop, stops the upload at that point
			// and is only logged.
			Log.e("Upload Error : ", e.toString());
			e.printStackTrace();
		}
	}
}
