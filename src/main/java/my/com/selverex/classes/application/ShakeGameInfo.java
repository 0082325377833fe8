/*
 * Holds the state of one shake-game activity and saves it to a file named ShakeGame followed by
 * activityID, so activityID 7 uses ShakeGame7. activityID must be set before loadFromFile or save,
 * as both build the file name from it. loadFromFile parses the file into a temporary copy and
 * copies the exposed fields onto this object; isPlayed and context lack @Expose and are never
 * written to the file.
 */
package my.com.selverex.classes.application;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import my.com.selverex.util.FileIO;

public class ShakeGameInfo {

    @Expose
    public Integer activityID;
    @Expose
    public String activityTitle;
    @Expose
    public String welomeMsg;
    @Expose
    public String confirmationMsg;
    @Expose
    public String resultMsg;
    @Expose
    public String dateFrom;
    @Expose
    public String dateTo;
    @Expose
    public Integer requireConfirmation = 0;
    @Expose
    public String confirmationPassCode = "";
    @Expose
    public String landingPage;
    @Expose
    public Double minVersion;
    @Expose
    public String numberRange;
    @Expose
    public String luckyNumber;
    @Expose
    public Integer isRedeemed = 0;
    @Expose
    public String background1;
    @Expose
    public String background2;
    @Expose
    public String object1;
    @Expose
    public String object2;
    @Expose
    public String resultDesc;
    @Expose
    public String giftName;

    public Context context;


    /**
     * Starts true and becomes false only when loadFromFile reads empty data; a successful load
     * sets it true again.
     */
    public Boolean isPlayed = true;


    public ShakeGameInfo(Context c) {
        this.context = c;
    }


    public void loadFromFile()        {

        Gson gson = new GsonBuilder().enableComplexMapKeySerialization().excludeFieldsWithoutExposeAnnotation().create();
        FileIO f = new FileIO(this.context);
        String data = f.readFile("ShakeGame" + activityID);
        // An empty read marks the game as not played and leaves every other field as it was.
        if (data.equalsIgnoreCase("")) {
            isPlayed = false;
            return;
        }
        ShakeGameInfo s = gson.fromJson(data, ShakeGameInfo.class);

        // Values come from the parsed copy, so initial values such as requireConfirmation 0 are
        // replaced by whatever the file held.
        this.activityID = s.activityID;
        this.activityTitle = s.activityTitle;
        this.confirmationMsg = s.confirmationMsg;
        this.confirmationPassCode = s.confirmationPassCode;
        this.dateFrom = s.dateFrom;
        this.dateTo = s.dateTo;
        this.landingPage = s.landingPage;
        this.luckyNumber = s.luckyNumber;
        this.minVersion = s.minVersion;
        this.numberRange = s.numberRange;
        this.requireConfirmation = s.requireConfirmation;
        this.resultMsg = s.resultMsg;
        this.welomeMsg = s.welomeMsg;
        this.isRedeemed = s.isRedeemed;
        this.background1 = s.background1;
        this.background2 = s.background2;
        this.object1 = s.object1;
        this.object2 = s.object2;
        this.resultDesc =s.resultDesc;
        this.giftName = s.giftName;

        this.isPlayed = true;
    }

    public void save()
    {
        Gson gson = new GsonBuilder().enableComplexMapKeySerialization().excludeFieldsWithoutExposeAnnotation().create();
        String json = gson.toJson(this, ShakeGameInfo.class);
        String filename = "ShakeGame" + activityID;
        FileIO f = new FileIO(this.context);
        f.writeFile(json, filename);

    }


}
