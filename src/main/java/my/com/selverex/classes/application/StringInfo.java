/*
 * Code and value pair for Gson, with an explicit empty constructor.
 */
package my.com.selverex.classes.application;

import com.google.gson.annotations.Expose;

public class StringInfo {

    @Expose
    public String code;
    @Expose
    public String value;

        public StringInfo(){
    }

}
