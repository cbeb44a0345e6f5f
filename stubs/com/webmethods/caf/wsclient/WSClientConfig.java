// Stand-in for the portal web service client's settings (not the real class).
package com.webmethods.caf.wsclient;

public class WSClientConfig
{
    AuthCredentials credentials;

    public WSClientConfig(AuthCredentials credentials)
    {
        this.credentials = credentials;
    }
}
