package wm.monitor;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Table;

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
        // allowMultiQueries lets the whole schema file run in one execute call.
        Connection conn = DriverManager.getConnection("jdbc:mariadb://localhost:3306/?user=root&allowMultiQueries=true");
        Statement st = conn.createStatement();
        // Both databases are dropped and recreated, so every test class starts from empty tables.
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

    // Invokes folder:service with the inputs given as name, value, name, value...
    public static IData call(String service, Object... inputs) throws Exception
    {
        IData pipeline = IDataFactory.create();
        // Inputs come in pairs; an odd count throws ArrayIndexOutOfBoundsException at the last
        // name.
        for (int i = 0; i < inputs.length; i += 2)
        {
            ValuesEmulator.put(pipeline, (String)inputs[i], inputs[i + 1]);
        }
        // The name must hold a colon, with the folder before it and the service after it.
        String[] name = service.split(":");
        return Service.doInvoke(name[0], name[1], pipeline);
    }

    // The values of one column of the Table under key, joined by commas
    public static String col(IData pipeline, String key, String column)
    {
        Table t = (Table)ValuesEmulator.get(pipeline, key);
        String values = "";
        // A missing table gives an empty string.
        for (int i = 0; t != null && i < t.getRowCount(); i++)
        {
            values += (i == 0 ? "" : ",") + t.getRow(i).getString(column);
        }
        return values;
    }
}
