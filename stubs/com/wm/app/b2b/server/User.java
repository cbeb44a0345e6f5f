// Stand-in for the host server's User (not the real class).
package com.wm.app.b2b.server;

public class User
{
    private String name;

    public User(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
