// Stand-in for the host server's audit logger settings (not the real class): keeps what is set.
package com.wm.app.audit.impl;

public class AuditLoggerDefaultConfig
{
    public String name;
    public String queueName;
    public boolean destinationDatabase;
    public boolean asynchronous;
    public boolean guaranteed;
    public int retries;
    public long backoff;
    public boolean enabled;
    public String dbDestinationName;
    public String dbDestinationUri;

    public AuditLoggerDefaultConfig(String name)
    {
        this.name = name;
    }

    public void setQueueName(String queueName)
    {
        this.queueName = queueName;
    }

    public void setDestinationDatabase(boolean destinationDatabase)
    {
        this.destinationDatabase = destinationDatabase;
    }

    public void setAsynchronous(boolean asynchronous)
    {
        this.asynchronous = asynchronous;
    }

    public void setGuaranteed(boolean guaranteed)
    {
        this.guaranteed = guaranteed;
    }

    public void setRetries(int retries)
    {
        this.retries = retries;
    }

    public void setBackoff(long backoff)
    {
        this.backoff = backoff;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setDBDestinationName(String dbDestinationName)
    {
        this.dbDestinationName = dbDestinationName;
    }

    public void setDBDestinationUri(String dbDestinationUri)
    {
        this.dbDestinationUri = dbDestinationUri;
    }
}
