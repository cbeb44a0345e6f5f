package wm.monitor;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

// A host home and test databases of the tests' own; each test class runs in a JVM of its own
public class TestSupport
{
    // A fresh home with the given monitor.cnf, made the working directory before admin loads
    public static File home(String monitorCnf) throws Exception
    {
        File home = Files.createTempDirectory("home").toFile();
        File config = new File(home, "packages/WmMonitor/config");
        config.mkdirs();
        Files.write(new File(config, "monitor.cnf").toPath(), monitorCnf.getBytes(StandardCharsets.ISO_8859_1));
        System.setProperty("user.dir", home.getPath());
        return home;
    }

    // Creates the databases named in the jdbc.* settings anew from the schema file
    public static void databases() throws Exception
    {
        InputStream in = TestSupport.class.getResourceAsStream("/schema.sql");
        String schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        Connection conn = DriverManager.getConnection("jdbc:mariadb://localhost:3306/?user=root&allowMultiQueries=true");
        Statement st = conn.createStatement();
        String[] names = {"monitor_test", "monitor_test_archive"};
        for (int i = 0; i < names.length; i++)
        {
            st.execute("DROP DATABASE IF EXISTS " + names[i]);
            st.execute("CREATE DATABASE " + names[i]);
            st.execute("USE " + names[i]);
            st.execute(schema);
        }
        conn.close();
    }
}
