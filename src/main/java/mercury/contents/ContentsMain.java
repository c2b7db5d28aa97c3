/*
 * Runs one schedule from the command line. The system properties are loaded first, then the files
 * they name. Next, the producer that InstanceFactory picks for the schedule runs, and the
 * ContentInfo it yields is registered. Finally one mail is printed for each extra recipient file.
 * Any exception ends the run with status 1, and ContentInfoManager.unload runs before exit in
 * every case.
 */
package mercury.contents;

import freemarker20.template.SimpleHash;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import mercury.contents.common.basic.InstanceFactory;
import mercury.contents.common.body.AttachableMailBody;
import mercury.contents.common.producer.ContentPD;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;

/**
 * The start: loads the settings, runs the producer that the schedule's SEND_TYPE and SEND_STATE
 * pick, registers the content it makes and prints the mail of each recipient.
 *
 * <pre>
 * java -cp "target/classes:target/lib/*" mercury.contents.ContentsMain conf/system.properties SCHEDULE.properties [RECIPIENT.properties ...]
 * </pre>
 */
public class ContentsMain {

    public static void main(String[] args) throws Exception {

        // Exit status 2 marks a usage error, which is kept apart from the 1 of a failed run;
        // nothing is loaded yet at this point.
        if (args.length < 2) {
            System.err.println("usage: ContentsMain SYSTEM.properties SCHEDULE.properties [RECIPIENT.properties ...]");
            System.exit(2);
        }

        int status = 0;

        try {
            init(load(args[0]));

            Properties schedule = load(args[1]);

            // The cast holds only if the class InstanceFactory returns extends ContentPD;
            // otherwise the ClassCastException lands in the catch below as status 1.
            ContentPD producer = (ContentPD) InstanceFactory.getInstance(schedule, (short) 5);
            producer.execute(schedule);

            ContentInfo info = producer.getContentInfo();

            // A null info means the producer ran without error but made nothing; the recipient
            // files are then skipped and the status stays 0.
            if (info == null) {
                System.out.println(producer.getClass().getName() + " made no content.");
            } else {
                ContentInfoManager.registContentInfo(info);

                // Arguments from index 2 on are recipient files, each turned into a flat
                // SimpleHash of its properties; with none given, the content is only registered.
                for (int i = 2; i < args.length; i++) {
                    Properties recipient = load(args[i]);
                    SimpleHash hash = new SimpleHash();
                    for (String key : recipient.stringPropertyNames()) {
                        hash.put(key, recipient.getProperty(key));
                    }
                    System.out.println(info.getMailBody().getMailBody(hash, null, info.getScheduleInfo()));
                }
            }
        } catch (Exception e) {
            // Some exceptions carry no message, so toString is used to print at least the class
            // name.
            System.err.println(e.getMessage() != null ? e.getMessage() : e.toString());
            status = 1;
        } finally {
            ContentInfoManager.unload();
        }

        System.exit(status);
    }

    /** Loads the system settings, then the files they name, in the order the module needs. */
    static void init(Properties system) throws Exception {
        eMsSystem.init(system);
        // A missing key gives a null path, which fails inside load and ends the run with status 1.
        SqlManager.init(load(system.getProperty("sql.file")));
        ContentInfoManager.init(load(system.getProperty("contentinfo.config")));
        AttachableMailBody.init(load(system.getProperty("attach.config")));
        // Last: loading the producer classes reads the settings and the queries.
        InstanceFactory.init(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(system.getProperty("instance.mapping"))).getDocumentElement());
    }

    /**
     * The file is read as UTF-8 through a Reader, rather than through
     * Properties.load(InputStream), so non-Latin values survive; the reader is closed even when
     * parsing fails.
     */
    static Properties load(String path) throws Exception {
        Properties prop = new Properties();
        Reader in = new InputStreamReader(new FileInputStream(path), "UTF-8");
        try {
            prop.load(in);
        } finally {
            in.close();
        }
        return prop;
    }
}
