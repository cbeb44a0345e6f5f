// Stand-in for the host server's ACLManager (not the real class): keeps the ACL of each
// namespace and writes each kind of assignment to the file it is given.
package com.wm.app.b2b.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class ACLManager
{
    static Properties aclMap = new Properties();
    static Properties browseAcl = new Properties();
    static Properties readAcl = new Properties();
    static Properties writeAcl = new Properties();

    public static void setAclGroup(String namespace, String acl)
    {
        aclMap.setProperty(namespace, acl);
    }

    public static void setBrowseAclGroup(String namespace, String acl)
    {
        browseAcl.setProperty(namespace, acl);
    }

    public static void setReadAclGroup(String namespace, String acl)
    {
        readAcl.setProperty(namespace, acl);
    }

    public static void setWriteAclGroup(String namespace, String acl)
    {
        writeAcl.setProperty(namespace, acl);
    }

    // The assignments are kept in memory until the save*(File) calls write them
    public static void save()
    {
    }

    public static void saveAclMap(File file) throws IOException
    {
        write(aclMap, file);
    }

    public static void saveBrowseAcl(File file) throws IOException
    {
        write(browseAcl, file);
    }

    public static void saveReadAcl(File file) throws IOException
    {
        write(readAcl, file);
    }

    public static void saveWriteAcl(File file) throws IOException
    {
        write(writeAcl, file);
    }

    private static void write(Properties acls, File file) throws IOException
    {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        acls.store(out, null);
        out.close();
    }
}
