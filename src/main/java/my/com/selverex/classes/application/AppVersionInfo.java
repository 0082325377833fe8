/*
 * Holds an app version record: version, critical flag and two messages.
 */
package my.com.selverex.classes.application;

public class AppVersionInfo {
    public String version;
    public Integer isCritical;
    public String latestMessage;
    public String updateMessage;
}
