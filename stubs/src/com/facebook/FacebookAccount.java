// Stand-in setting for the Facebook SDK: the account that LoginButton signs in as and that the
// Graph "me" request describes (id, name, email), read from the classpath resource
// /facebook-account.properties. A test may put another account in force with use().
package com.facebook;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class FacebookAccount {
    private static Properties account;

    /** The account in force: the one given to use(), else the resource's. */
    public static synchronized Properties get() {
        if (account == null) {
            InputStream in = FacebookAccount.class.getResourceAsStream("/facebook-account.properties");
            if (in == null) {
                throw new FacebookException("No /facebook-account.properties on the class path");
            }
            Properties loaded = new Properties();
            try {
                loaded.load(in);
                in.close();
            } catch (IOException e) {
                throw new FacebookException(e.toString());
            }
            account = loaded;
        }
        return account;
    }

    /** Puts this account in force for later sign-ins and Graph requests; null goes back to the resource's. */
    public static synchronized void use(Properties properties) {
        account = properties;
    }
}
