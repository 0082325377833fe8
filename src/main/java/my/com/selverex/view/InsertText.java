/*
 * Edits one line of text for a calling screen, capped at a character limit passed in with the
 * opening intent. The limit drives both the input filter and the alignment padding, and confirming
 * hands the edited text back as the "content" result extra.
 */
package my.com.selverex.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import my.com.selverex.R;
import my.com.selverex.util.BaseActivity;

public class InsertText extends BaseActivity
{
	/**
	 * Character cap read from the "maxLength" extra; a missing extra reads as 0.
	 */
	private Integer MaxLength;
	
	
	private EditText txtContent;
	private TextView lblContent;
	private ImageView imgAlignLeft;
	private ImageView imgAlignCenter;
	private ImageView imgAlignRight;
	private ImageView imgConfirm;
	private ImageView imgCancel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insert_text);
		
		txtContent = (EditText) findViewById(R.id.txtContent);
		lblContent = (TextView) findViewById(R.id.lblContent);
		imgAlignLeft = (ImageView) findViewById(R.id.imgAlignLeft);
		imgAlignCenter = (ImageView) findViewById(R.id.imgAlignCenter);
		imgAlignRight = (ImageView) findViewById(R.id.imgAlignRight);
		imgConfirm = (ImageView) findViewById(R.id.imgConfirm);
		imgCancel = (ImageView) findViewById(R.id.imgCancel);
		
		// The caller must supply a "content" string and a "maxLength" int.
		Bundle args = getIntent().getExtras();
		txtContent.setText(args.getString("content").toString());
		MaxLength = args.getInt("maxLength");
		
		// Both typing and the padding written by alignText are cut at MaxLength.
		InputFilter[] filters = {new InputFilter.LengthFilter(MaxLength)};
		txtContent.setFilters(filters);
		txtContent.requestFocus();
		
		lblContent.setText("Text (Max. Characters : " + MaxLength + ")");
		
		imgAlignLeft.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				alignText("left");
			}
		});
		
		imgAlignCenter.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				alignText("center");
			}
		});
		
		imgAlignRight.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				alignText("right");
			}
		});
		
		imgConfirm.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The text goes back as shown, with any alignment spaces kept.
				Intent returnIntent = new Intent();
				returnIntent.putExtra("content", txtContent.getText().toString());
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});
		
		imgCancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onBackPressed();
			}
		});
	}
	
	// Pads the trimmed text with leading spaces to align it within MaxLength
	private void alignText(String pos)
	{
		// Trimming first drops earlier padding, so pressing a button again re-aligns rather than
		// adding more spaces; left alignment keeps zero spaces.
		String txt = txtContent.getText().toString().trim();
		int numSpace = 0;
		
		// The division is on ints and rounds down before Math.round sees it: MaxLength 10 with
		// "abc" gives (10 - 3) / 2 = 3 spaces to center, while right gives 7.
		if(pos.equalsIgnoreCase("center"))
			numSpace = Math.round((MaxLength - txt.length()) / 2); 
		else if(pos.equalsIgnoreCase("right"))
			numSpace = MaxLength - txt.length();
		
		for(int i = 0; i < numSpace; i = i + 1)
			txt = " " + txt;
		
		txtContent.setText(txt);
	}
}
