package my.com.selverex.classes.application;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

/**
 * Both fields stay null until assigned.
 */
public class ForgetLoginInfo
{
    public String status;
    public String message;

    /**
     * The forget-login answer read from the server's JSON, or null for a body that is not such a
     * JSON object (an error page, an empty body).
     */
    public static ForgetLoginInfo fromJson(String result) {
        try {
            return new Gson().fromJson(result, new TypeToken<ForgetLoginInfo>() {}.getType());
        } catch (JsonSyntaxException e) {
            return null;
        }
    }
}
