/*
 * Plain holder for a sign-in reply: email address, status and message strings.
 */
package my.com.selverex.classes.application;

public class SignInInfo {
    public String emailaddress;
    public String status;
    public String message;
}
