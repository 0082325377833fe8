/*
 * Holds a signed-in user's profile and copies part of it to and from the app's default shared
 * preferences, through the Context given to the constructor. get loads the stored keys into this
 * object's fields. store writes another UserInfo's fields under the same keys. remove overwrites
 * those keys with 0 or empty strings rather than deleting them. Fields such as companyname,
 * address3, address4, region, county, accountbalance, creditlimit, active and birthday are never
 * read or written by these methods, so they last only as long as the object does.
 */
package my.com.selverex.classes.application;

import android.content.Context;
import android.preference.PreferenceManager;

public class UserInfo {
    /**
     * get, store, remove and storeEmailAddress all reach the preferences through this context, so
     * it must be set before any of them is called.
     */
    private Context context;
    public UserInfo(Context theContext){
        this.context = theContext;
    }

    /**
     * The fields are public and are filled in directly by callers; only the subset named in get
     * and store survives a restart.
     */
    public Integer id;
    public String login;
    public String emailaddress;
    public String telephonenumber;
    /**
     * hp is saved under the preference key "mobile", not "hp", in get, store and remove alike.
     */
    public String hp;
    public String companyname;
    public String address1;
    public String address2;
    public String address3;
    public String address4;
    public String postcode;
    public String region;
    public String city;
    public String county;
    public String state;

    /**
     * countryname is saved under the key "country", while countrycode keeps its own name as its
     * key.
     */
    public String countrycode;
    public String countryname;
    public String regioncode;
    public String fbid;
    public Double accountbalance;
    public String signupfrom;
    public Integer active;
    public String groupcode;
    public String birthday;
    public String contactfirstname;
    public String contactlastname;
    public String paymentmethods;
    public String MolPayChannel;
    public String IPayChannel;
    public Integer usedefaultpaymentmethod;
    public Double creditlimit;
    public Integer sendmarketinginfo;


    /**
     * Replaces each listed field with its stored value. A missing key gives 0 for id and an empty
     * string for the text fields, so get after remove returns the same values as on a fresh
     * install. Fields not listed here keep whatever they already held. The key names must stay
     * matched with store and remove, or values will be written under one key and read back from
     * another.
     */
    public void get(){
        id = PreferenceManager.getDefaultSharedPreferences(context).getInt("userid", 0);
        login = PreferenceManager.getDefaultSharedPreferences(context).getString("username", "");
        emailaddress = PreferenceManager.getDefaultSharedPreferences(context).getString("email", "");
        address1 = PreferenceManager.getDefaultSharedPreferences(context).getString("address1", "");
        address2 = PreferenceManager.getDefaultSharedPreferences(context).getString("address2", "");
        postcode = PreferenceManager.getDefaultSharedPreferences(context).getString("postcode", "");
        city = PreferenceManager.getDefaultSharedPreferences(context).getString("city", "");
        state = PreferenceManager.getDefaultSharedPreferences(context).getString("state", "");
        countryname = PreferenceManager.getDefaultSharedPreferences(context).getString("country", "");
        countrycode = PreferenceManager.getDefaultSharedPreferences(context).getString("countrycode", "");
        regioncode = PreferenceManager.getDefaultSharedPreferences(context).getString("regioncode", "");
        fbid =  PreferenceManager.getDefaultSharedPreferences(context).getString("fbid", "");
        hp =  PreferenceManager.getDefaultSharedPreferences(context).getString("mobile", "");
        telephonenumber =  PreferenceManager.getDefaultSharedPreferences(context).getString("telephonenumber", "");
        groupcode =  PreferenceManager.getDefaultSharedPreferences(context).getString("groupcode", "");
        contactfirstname =  PreferenceManager.getDefaultSharedPreferences(context).getString("contactfirstname", "");
        contactlastname =  PreferenceManager.getDefaultSharedPreferences(context).getString("contactlastname", "");
        paymentmethods =  PreferenceManager.getDefaultSharedPreferences(context).getString("paymentmethods", "");
        MolPayChannel =  PreferenceManager.getDefaultSharedPreferences(context).getString("MolPayChannel", "");
        IPayChannel =  PreferenceManager.getDefaultSharedPreferences(context).getString("IPayChannel", "");
    }

    /**
     * Each key is reset with its own edit and commit, so this makes a series of separate
     * synchronous writes; if one fails, the earlier resets stay applied. The keys remain present
     * with 0 or "" as their values, and get reads these back just as it reads missing keys.
     */
    public void remove(){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("userid" ,0).commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("username" , "").commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("email" , "").commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mobile" , "").commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("telephonenumber" , "").commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("address1" , "").commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("address2" , "").commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("postcode" , "").commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("city" , "").commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("state" , "").commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("country" , "").commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("countrycode" , "").commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("regioncode" , "").commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("fbid",  "").commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("groupcode",  "").commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("contactfirstname",  "").commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("contactlastname",  "").commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("paymentmethods",  "").commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("MolPayChannel",  "").commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IPayChannel",  "").commit();
    }

    /**
     * Takes every value from the argument, not from this object, so it is called with another
     * UserInfo or with this. userInfo.id is unboxed for putInt, so a null id or a null argument
     * throws on the very first write and nothing is saved. The empty catch hides that and any
     * later failure. Because the keys are committed one at a time, a failure part way through
     * leaves earlier keys updated and later ones unchanged.
     */
    public void store(UserInfo userInfo){
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("userid", userInfo.id).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("username", userInfo.login).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("email", userInfo.emailaddress).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mobile", userInfo.hp).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("telephonenumber", userInfo.telephonenumber).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("address1", userInfo.address1).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("address2", userInfo.address2).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("postcode", userInfo.postcode).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("city", userInfo.city).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("state", userInfo.state).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("country", userInfo.countryname).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("countrycode", userInfo.countrycode).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("regioncode", userInfo.regioncode).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("fbid", userInfo.fbid).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("groupcode", userInfo.groupcode).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("contactfirstname",  userInfo.contactfirstname).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("contactlastname",  userInfo.contactlastname).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("paymentmethods",  userInfo.paymentmethods).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("MolPayChannel",  userInfo.MolPayChannel).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IPayChannel",  userInfo.IPayChannel).commit();
        }
        catch (Exception e){

        }
    }

    /**
     * Updates only the "email" key. A null argument throws inside the try and is silently ignored,
     * which leaves the stored address as it was.
     */
    public void storeEmailAddress(UserInfo userInfo){
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("email", userInfo.emailaddress).commit();
        }
        catch (Exception e){

        }
    }


}
