/*
 * Shows the app's settings screen by hosting a preference fragment inside a PreferenceActivity.
 * The fragment inflates the preference XML, then wires each preference by its key. The email entry
 * gets its summary from stored user info, and three entries open browser URLs read from string
 * resources. One entry shares a store link, a contact entry offers either an email carrying device
 * details or a phone dial, and an exit entry finishes the host activity with RESULT_OK. The URL
 * fields are loaded in onCreate, before any click listener can read them.
 */
package my.com.selverex.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;

import my.com.selverex.R;
import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.util.Utils;

public class Settings extends PreferenceActivity
{
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState)
	 {
	  super.onCreate(savedInstanceState);
	  // Replacing android.R.id.content puts the fragment directly in the activity's root view, so
	  // no separate layout file is needed.
	  getFragmentManager().beginTransaction().replace(android.R.id.content,
	    new SettingsFragment()).commit();
	 }
 
	 /**
	  * Declared static so the framework can re-create the fragment on its own; it reaches the host
	  * only through getActivity().
	  */
	 public static class SettingsFragment extends PreferenceFragment
	 {
		  /**
		   * Browser targets loaded from string resources in onCreate; the click listeners read
		   * them later, so they are null until onCreate has run.
		   */
		  private String URL_TESTIMONIAL;
		  private String URL_PRIVACY_POLICY;
		  private String URL_TERMS_SERVICE;

		  @Override
		  public void onCreate(final Bundle savedInstanceState)
		  {
			   super.onCreate(savedInstanceState);
			   URL_TESTIMONIAL = getString(R.string.URL_TESTIMONIAL);
			   URL_PRIVACY_POLICY = getString(R.string.URL_PRIVACY_POLICY);
			   URL_TERMS_SERVICE=getString(R.string.URL_TERMS_SERVICE);

			   // The preference tree must be inflated before the set* calls below, because each
			   // looks up its preference by key and findPreference returns null for a key that is
			   // not in the tree.
			   addPreferencesFromResource(R.xml.settings);
			   setContactUs();
			   setUserEmail();
			   setTestimonial();
			   setTellFriends();
			   setPrefExit();
			   setPrivacyPolicy();
			   setTermService();
			  }

		  private void setUserEmail()
		  {
			   UserInfo userinfo = new UserInfo(getActivity());
			   userinfo.get();
			   EditTextPreference myPref = (EditTextPreference) findPreference("prefEmail");
			   // A null or empty email shows "-", so the summary line is never blank.
			   myPref.setSummary((userinfo.emailaddress != null && !userinfo.emailaddress.isEmpty()) ? userinfo.emailaddress : "-");
		  }

		  private void setTestimonial()
		  {
			   Preference pref = findPreference("prefTestimonial");
			   pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			   {
				    @Override
				    public boolean onPreferenceClick(Preference preference)
				    {
					     // ACTION_VIEW with an http URI lets the system pick a browser; returning
					     // true marks the click as handled.
					     Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TESTIMONIAL));
					     startActivity(browserIntent);
					     return true;
				    }
			   });
		  }

		  private void setTellFriends()
		  {
			   Preference pref = findPreference("prefTellFriend");
			   pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			   {
				    @Override
				    public boolean onPreferenceClick(Preference preference)
				    {
					     // Create the text message with a string
					     Intent sendIntent = new Intent();
					     sendIntent.setAction(Intent.ACTION_SEND);
					     sendIntent.setType("text/plain");
					     // The subject is used by targets that support one, such as mail apps; the
					     // shared body is only the store listing link.
					     sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Selverex Photo Book Apps");

					     sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=my.com.selverex");

					     // createChooser shows the picker every time instead of reusing a
					     // remembered default share target.
					     startActivity(Intent.createChooser(sendIntent, "Share via"));

					     return true;
				    }
			   });
		  }

		  /**
		   * Builds a plain-text block with one "Label : value" line per item, each ended by the
		   * system line separator, for example "OS : " followed by Build.VERSION.RELEASE. It is
		   * appended to support emails in setContactUs.
		   */
		  private String getDeviceInfo()
		  {
			   String info = "", RELEASE = Build.VERSION.RELEASE, DEVICE = android.os.Build.DEVICE, MODEL = android.os.Build.MODEL, PRODUCT = android.os.Build.PRODUCT, BRAND = android.os.Build.BRAND, CPU_ABI = android.os.Build.CPU_ABI, CPU_ABI2 = android.os.Build.CPU_ABI2, MANUFACTURER = android.os.Build.MANUFACTURER;

			   info += "Version : " + Utils.getAppVersion(getActivity()) + System.getProperty("line.separator");
			   info += "OS : " + RELEASE + System.getProperty("line.separator");
			   info += "Memory : " + Utils.getTotalMemory() + System.getProperty("line.separator");
			   info += "Device : " + DEVICE + System.getProperty("line.separator");
			   info += "Model : " + MODEL + System.getProperty("line.separator");
			   info += "Product : " + PRODUCT + System.getProperty("line.separator");
			   info += "Brand : " + BRAND + System.getProperty("line.separator");
			   info += "_CPU_ABI : " + CPU_ABI + System.getProperty("line.separator");
			   info += "_CPU_ABI2 : " + CPU_ABI2 + System.getProperty("line.separator");
			   info += "Manufacturer : " + MANUFACTURER + System.getProperty("line.separator");

			   return info;
		  }

		  private void setContactUs()
		  {
			   Preference pref = findPreference("prefContactUs");
			   pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			   {
				    @Override
				    public boolean onPreferenceClick(Preference preference)
				    {
					     // Item order matters: the dialog callback treats index 0 as email and any
					     // other index as a phone call.
					     final CharSequence[] items = {"Email Us", "Call Us"};

					     AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					     builder.setTitle("Contact us by");
					     builder.setItems(items, new DialogInterface.OnClickListener()
					     {
						      public void onClick(DialogInterface dialog, int item)
						      {
							       if (item == 0)
							       {
								    Intent sendEmailIntent;
								    String supportInfo = "";
								    // Nine line separators lead the body, leaving blank space for
								    // the user's own message above the support block.
								    supportInfo += System.getProperty("line.separator") + System.getProperty("line.separator") + System.getProperty("line.separator") + System.getProperty("line.separator") + System.getProperty("line.separator") + System.getProperty("line.separator") + System.getProperty("line.separator") + System.getProperty("line.separator") + System.getProperty("line.separator");
								    supportInfo += "-- Support Info --" + System.getProperty("line.separator") + getDeviceInfo();

								    // A mailto URI with ACTION_SENDTO limits the chooser to apps
								    // that handle email, with the address taken from resources.
								    sendEmailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.contact_email), null));
								    sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, "Android Mobile Inquiry/Support");
								    sendEmailIntent.putExtra(Intent.EXTRA_TEXT, supportInfo);

								    startActivity(Intent.createChooser(sendEmailIntent, "Send email..."));
							       }
							       else
							       {
								    // ACTION_DIAL only pre-fills the dialer with the number; the
								    // user still places the call, so no call permission is needed.
								    Intent dial = new Intent(Intent.ACTION_DIAL);
								    dial.setData(Uri.parse("tel:" + getString(R.string.contact_phone)));
								    startActivity(dial);
							       }
						      }
					     });

					     // The click returns true right after showing the dialog; the chosen
					     // action runs later, in the dialog's item callback.
					     AlertDialog alert = builder.create();
					     alert.show();
					     return true;
				    }
			   });
		  }

		  private void setPrefExit()
		  {
			   Preference pref = findPreference("prefExit");
			   pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			   {
				    @Override
				    public boolean onPreferenceClick(Preference preference)
				    {
					     Intent resultIntent = new Intent();
					     // RESULT_OK is set with an empty intent before finish(), so a caller that
					     // started this screen for a result gets OK with no extras.
					     getActivity().setResult(Activity.RESULT_OK, resultIntent);
					     getActivity().finish();
					     return true;
				    }
			   });
		  }
		  
		  private void setTermService()
		  {
			   Preference pref = findPreference("prefService");
			   pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			   {
				    @Override
				    public boolean onPreferenceClick(Preference preference)
				    {
					     // Same pattern as the testimonial link, using the terms-of-service URL.
					     Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TERMS_SERVICE));
					     startActivity(browserIntent);
					     return true;
				    }
			   });
		  }

		  private void setPrivacyPolicy()
		  {
			   Preference pref = findPreference("prefPolicy");
			   pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			   {
				    @Override
				    public boolean onPreferenceClick(Preference preference)
				    {
					     // Same pattern as the testimonial link, using the privacy policy URL.
					     Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_PRIVACY_POLICY));
					     startActivity(browserIntent);
					     return true;
				    }
			   });
		  }
	 }
}
