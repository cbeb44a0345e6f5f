// Stand-in for the portal web service client's credentials (not the real class).
package com.webmethods.caf.wsclient;

public class AuthCredentials
{
    String user;
    String password;

    public AuthCredentials(String user, String password)
    {
        this.user = user;
        this.password = password;
    }
}
