package my.com.selverex.classes.application;

/**
 * Both fields stay null until assigned.
 */
public class ForgetLoginInfo
{
    public String status;
    public String message;
}
