package com.wm.monitor.db;

public interface Constants
{
}
