package mercury.contents;

import freemarker20.template.SimpleHash;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import mercury.contents.common.basic.InstanceFactory;
import mercury.contents.common.producer.ContentPD;

/**
 * Starts the module once per test run through ContentsMain.init, from the shipped conf/ files, with
 * the database in memory and every folder under one temporary directory.
 */
public final class TestEnv {

    public static final String JDBC_URL = "jdbc:h2:mem:contents;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'conf/schema.sql'";

    public static Path DIR;

    public static synchronized void init() throws Exception {
        if (DIR != null) return;
        DIR = Files.createTempDirectory("contents");

        Properties system = ContentsMain.load("conf/system.properties");
        system.setProperty("jdbc.url", JDBC_URL);
        system.setProperty("content.base.url", "file://" + DIR + "/");
        system.setProperty("content.store.directory", DIR + "/contents");
        system.setProperty("content.info.save.dir", DIR + "/contentinfo");
        ContentsMain.init(system);

        Properties info = ContentsMain.load(system.getProperty("contentinfo.config"));
        info.setProperty("base.dir", DIR + "/contentinfo");
        ContentInfoManager.init(info);
    }

    /** Properties from key, value pairs. */
    public static Properties props(String... kv) {
        Properties prop = new Properties();
        for (int i = 0; i < kv.length; i += 2) prop.setProperty(kv[i], kv[i + 1]);
        return prop;
    }

    /** A recipient as the start builds it. */
    public static SimpleHash recipient(String... kv) {
        SimpleHash hash = new SimpleHash();
        for (int i = 0; i < kv.length; i += 2) hash.put(kv[i], kv[i + 1]);
        return hash;
    }

    /** Writes text to a file under DIR and gives its path. */
    public static String file(String name, String text) throws Exception {
        Path path = DIR.resolve(name);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
        return path.toString();
    }

    /** The producer the schedule picks, run; gives the ContentInfo it made. */
    public static ContentInfo produce(Properties schedule) throws Exception {
        ContentPD producer = (ContentPD) InstanceFactory.getInstance(schedule, (short) 5);
        producer.execute(schedule);
        return producer.getContentInfo();
    }

    public static void sql(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(JDBC_URL, "sa", ""); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    /** Each row of the query as its columns joined by "|". */
    public static List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(JDBC_URL, "sa", ""); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= n; i++) row.append(i > 1 ? "|" : "").append(rs.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
