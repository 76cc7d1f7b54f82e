/*
 * Both values are set once in the constructor and cannot change; the getters return them as given.
 */
package org.apache.cordova;

/**
 * A user name and password for HTTP authentication.
 */
public class AuthenticationToken {
    private final String userName;
    private final String password;

    public AuthenticationToken(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
