/*
 * Uploads a saved project for an order. It reads the project code and order header id from the
 * intent, loads the stored project, attaches the id, and starts an UploadImage task with the
 * project and its JSON form.
 */
package my.com.selverex.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import my.com.selverex.R;
import my.com.selverex.classes.application.ProjectInfo;
import my.com.selverex.util.UploadImage;

public class FileUpload extends AppCompatActivity{

	ProjectInfo _projectInfo 	= new ProjectInfo(this);
	String 	   ProjectCode  	= "";
	Integer		orderHeaderId	= 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);setContentView(R.layout.file_upload);

		Bundle bundleExtra 	= this.getIntent().getExtras();
		ProjectCode 		= bundleExtra.getString("projectCode");
		// getInt yields 0 when orderHeaderId is absent.
		orderHeaderId 		= bundleExtra.getInt("orderHeaderId");

		_projectInfo.loadContent(ProjectCode);

		// The id is set before upload(), so the task receives the project with it attached.
		_projectInfo.orderHeaderId = orderHeaderId;

		upload();

	}

	private void upload(){
		(new UploadImage(this, this,  _projectInfo, _projectInfo.toJsonString())).execute();
	}

}
