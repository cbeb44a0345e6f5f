package com.wm.monitor.db;

public interface Constants
{
    // The process status names; a status's code is its place in this list, from 1
    String[] PROCESS_STATUSES = {"started", "completed", "failed", "suspended", "resumed"};
    /**
     * A code is its place from 1: "completed" is at index 1, so its code is 2.
     */
    int PROCESS_STATUS_COMPLETED = 2;
    int PROCESS_STATUS_FAILED = 3;
    int PROCESS_STATUS_SUSPENDED = 4;

    // The document type names; a type's code is its place in this list, from 1
    String[] DOCUMENT_TYPES = {"inbound", "outbound"};
}
