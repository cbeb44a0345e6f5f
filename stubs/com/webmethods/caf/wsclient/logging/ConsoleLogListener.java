// Stand-in for the portal web service client's console log listener (not the real class).
package com.webmethods.caf.wsclient.logging;

public class ConsoleLogListener
{
}
