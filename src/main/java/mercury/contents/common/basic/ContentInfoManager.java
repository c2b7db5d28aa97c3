/*
 * Keeps ContentInfo objects in a static Hashtable and falls back to XML files on disk when a key
 * is not cached. Registration writes the info to XML, reads it back, stamps its storage path,
 * writes a copy_ file and caches the reread object. Lookups that miss the cache scan a
 * subdirectory named after the key's first eight characters, parse the first matching file and
 * cache it under the requested key. A monitor started at class load runs check() to drop expired
 * entries, and init must run before registration because it sets the storage directory, URL and
 * extension. Mutations of the shared table happen under the lock object.
 */
package mercury.contents.common.basic;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import mercury.contents.common.body.MailBody;
import mercury.contents.common.message.Message;
import mercury.contents.common.parser.BodyParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.io.FileElement;
import pluto.lang.eMsLocale;
import pluto.schedule.ScheduledMonitor;

/**
 * <pre>
 * 컨텐츠 정보(ContentInfo)를 메모리 상에서 관리하는 클래스
 * 등록시 XML파일로 저장하고, 메모리에 없는 정보는 저장 디렉토리의 XML파일에서 읽어온다.
 * 주기적으로 만료된 정보를 메모리에서 제거한다.
 * </pre>
 */
public class ContentInfoManager extends ScheduledMonitor {

    private static final Logger log = LoggerFactory.getLogger(ContentInfoManager.class);

    /**
     * 1 * 60 * 1000 = 60000 ms, so expired entries are scanned for once a minute.
     */
    public static final long CHECK_INTERVAL = 1 * 60 * 1000L;
    private static String INFO_SAVE_BASE_DIR = null;
    private static String INFO_SAVE_BASE_URL = null;
    private static String INFO_SAVE_FILE_EXT = null;
    private static String INFO_DTD_LOCATION = null;
    private static String INFO_XML_CHARSET = null;
    private static String INFO_XML_OUT_CHARSET = null;
    /**
     * Static synchronized methods lock the class object, not this one, so this lock is the monitor
     * that check, getContentInfo, checkContentInfo and putContentInfo share for table writes.
     */
    public static Object lock = new Object();
    /**
     * Keys are content IDs from putContentInfo or the raw lookup keys from the scan paths; values
     * are ContentInfo objects.
     */
    private static Hashtable CONTENT_INFO_HASH = new Hashtable();
    public static String name = "ContentInfoManager";

    private static ContentInfoManager INNER_MANAGER = null;

    /**
     * These keys index the nested Hashtable read by HashtableToContentInfo: two letters at the top
     * level, a third letter inside the mail body table ("AI" + "A"), a fourth inside each message
     * table.
     */
    private static final String KEY_ID_INFO = "AA";
    private static final String KEY_MAPPING_HEADER_INFO = "AC";
    private static final String KEY_RETURN_PATH_INFO = "AD";
    private static final String KEY_SCHEDULE_INFO = "AE";
    private static final String KEY_SEND_TYPE_INFO = "AH";
    private static final String KEY_MAIL_BODY_INFO = "AI";

    /* MAIL BODY에 영역에 대한 VALUE */
    private static final String KEY_FROM_EMAIL_INFO = "AIA";
    private static final String KEY_FROM_NAME_INFO = "AIB";
    private static final String KEY_SUBJECT_INFO = "AIC";
    private static final String KEY_TO_NAME_INFO = "AID";
    private static final String KEY_TO_EMAIL_INFO = "AIE";
    private static final String KEY_MESSAGE_INFO = "AIF";

    /* MESSAGE 영역에 대한 VALUE */
    private static final String KEY_CHARSET_INFO = "AIFA";
    private static final String KEY_CONTENT_INFO = "AIFB";
    private static final String KEY_CONTENT_ENCODING_INFO = "AIFC";
    private static final String KEY_CONTENT_TYPE_INFO = "AIFD";
    private static final String KEY_MESSAGE_ID_INFO = "AIFE";

    private static final String BINARY_ATTACH_BODY_PARSER_CLASS_NAME =
            "mercury.contents.common.parser.BinaryAttachBodyParser";
    /**
     * Stays null when Class.forName fails in the static block; it is used only for the second and
     * later messages.
     */
    private static Class BINARY_ATTACH_BODY_PARSER_CLASS = null;

    static {

        // The monitor starts when the class loads, before init has supplied any directory.
        INNER_MANAGER = new ContentInfoManager();
        INNER_MANAGER.start();

        try {
            // A load failure is only logged, so class initialization still completes.
            BINARY_ATTACH_BODY_PARSER_CLASS = Class.forName(BINARY_ATTACH_BODY_PARSER_CLASS_NAME);
        } catch (Exception e) {

            e.printStackTrace();
            log.error(e.getMessage());

        }

    }

    /**
     * This metod is initializer of ContentInfoManager
     * 
     * @param prop
     *            Contains initalizing values
     * @return void
     */

    public static synchronized void init(Object prop) throws Exception {

        // Anything other than a Properties object fails here with a ClassCastException.
        Properties tmp = (Properties) prop;

        INFO_SAVE_BASE_DIR = tmp.getProperty("base.dir");
        INFO_SAVE_BASE_URL = tmp.getProperty("base.url");
        INFO_SAVE_FILE_EXT = tmp.getProperty("file.ext", ".xml");
        INFO_DTD_LOCATION = tmp.getProperty("dtd.location");
        INFO_XML_CHARSET = tmp.getProperty("info.xml.charset", "euc-kr");
        INFO_XML_OUT_CHARSET = tmp.getProperty("info.out.charset", "KSC5601");

        // With base.url set, the DTD is copied into the storage directory and referenced through
        // the URL; otherwise its configured location is used as is.
        if (INFO_SAVE_BASE_URL != null && !INFO_SAVE_BASE_URL.trim().equals("")) {

            String xmlDtd = FileElement.getFileBody(INFO_DTD_LOCATION);

            int i = INFO_DTD_LOCATION.lastIndexOf("/");
            int j = INFO_DTD_LOCATION.lastIndexOf("\\");

            // Taking the later of the two separators handles both path styles, e.g.
            // "conf/dtd\info.dtd" gives 4 and 8, so the name is "info.dtd"; with no separator, max
            // is -1 and the whole string is kept.
            String xmlDtdFileOnlyName = INFO_DTD_LOCATION.substring(Math.max(i, j) + 1);

            FileElement.toFile(INFO_SAVE_BASE_DIR + File.separator + xmlDtdFileOnlyName, xmlDtd);

            ContentInfo.setDTDLocation(INFO_SAVE_BASE_URL + "/" + xmlDtdFileOnlyName);

        } else ContentInfo.setDTDLocation(INFO_DTD_LOCATION);

        ContentInfo.setEncoding(INFO_XML_CHARSET);
        ContentInfo.setFileEncoding(INFO_XML_OUT_CHARSET);

        // This check runs after the encodings and DTD location have already been applied to
        // ContentInfo, so those stay set even when it throws.
        if (INFO_SAVE_BASE_DIR == null)
            throw new RuntimeException("ContentBaseDirectory  parameter is not set!!!");
    }

    public static synchronized void unload() throws Exception {
        INNER_MANAGER.close();
    }

    public static synchronized void destroy() throws Exception {
        // Only the in-memory table is cleared; XML files on disk are left in place.
        CONTENT_INFO_HASH.clear();
    }

    private ContentInfoManager() {

        super(CHECK_INTERVAL);

    }

    protected void check() throws Exception {

        // Hashtable enumerations are not fail-fast, so removing entries inside this loop does not
        // throw. Entries are removed by value: an info read back for a shorter key is cached under
        // that key, not under its ID.
        Enumeration ENUM = CONTENT_INFO_HASH.elements();
        ContentInfo tmpInfo = null;

        if (log.isDebugEnabled()) log.debug("ContentInfoManager Scan start...");

        while (ENUM.hasMoreElements()) {

            tmpInfo = (ContentInfo) ENUM.nextElement();
            // expire() is called outside the lock on every cached entry, so the lock is held only
            // for the removal itself.
            if (tmpInfo.expire()) {
                synchronized (lock) {
                    log.info(tmpInfo.getID() + " is removed from ContentManager");
                    // The values view removes a single entry whose value equals tmpInfo.
                    CONTENT_INFO_HASH.values().remove(tmpInfo);
                }
            }
        }

        if (log.isDebugEnabled()) log.debug("ContentInfoManager Scan end...");

    }

    /*
     * 컨텐츠 정보를 XML파일로 저장한 뒤 다시 읽어서 경로를 설정하고
     * copy_ 파일로 한번 더 저장한 후 메모리에 등록한다.
     */

    public static synchronized void registContentInfo(ContentInfo content) throws Exception {

        // The first eight characters of the ID name the subdirectory, e.g. "ABCDEFGH123" is stored
        // under "ABCDEFGH"; an ID shorter than eight characters throws
        // StringIndexOutOfBoundsException.
        String store_file_name = FileElement.CheckSubDirectory(INFO_SAVE_BASE_DIR, content.getID().substring(0, 8)) + "/";
        String file_name = content.getID() + INFO_SAVE_FILE_EXT;

        File __OUT_FILE__ = new File(store_file_name + file_name);

        // An earlier file for the same ID is removed so that the new XML replaces it completely.
        if (__OUT_FILE__.exists()) __OUT_FILE__.delete();

        ContentInfo.toXmlFile(store_file_name + file_name, content);

        if (log.isDebugEnabled()) log.debug("REGIST ORG WRITE END");

        // The object that gets cached is this reparsed copy, not the content passed in.
        ContentInfo returnValue = ContentInfo.XmlToContentInfo(store_file_name + file_name);

        if (log.isDebugEnabled()) log.debug("REGIST ORG RECOVER END");

        String path = store_file_name + file_name;
        if (INFO_SAVE_BASE_URL != null) {
            int i = INFO_SAVE_BASE_DIR.length();
            // The first base-dir-length characters of the directory string are replaced by the
            // URL, so a directory under base.dir maps to the same relative path under base.url.
            path = INFO_SAVE_BASE_URL + store_file_name.substring(i) + file_name;
        }

        returnValue.setContentInfoPath(path);

        // Only the copy_ file carries the storage path; the original file was written before the
        // path was set.
        ContentInfo.toXmlFile(store_file_name + "copy_" + file_name, returnValue);

        if (log.isDebugEnabled()) log.debug("REGIST COPY WRITE END");

        // check is false, so an entry already cached under this ID is replaced.
        putContentInfo(returnValue, false);

        log.info(content.getID() + " is registed in ContentManager");
    }

    public static synchronized void registTestContentInfo(ContentInfo content) throws Exception {

        if (log.isDebugEnabled()) log.debug("REGIST ID => " + content.getID());

        // No XML file is written; the info exists only in memory.
        putContentInfo(content, false);

        log.info(content.getID() + " is registed in ContentManager");

    }

    /*
     * check가 true이면 이미 등록된 ID는 덮어쓰지 않는다.
     */

    public static synchronized void putContentInfo(ContentInfo content, boolean check) throws Exception {

        // execute() runs on every call, even when the check below leaves the table unchanged.
        content.execute();
        synchronized (lock) {
            if (check && CONTENT_INFO_HASH.containsKey(content.getID())) return;
            else CONTENT_INFO_HASH.put(content.getID(), content);
        }

    }

    /**
     * Not synchronized, so the cache read below does not wait for registrations or the monitor.
     */
    public static ContentInfo getContentInfo(String key) throws Exception {

        ContentInfo returnValue = null;

        // Keys of 2 to 7 characters pass this test but fail at substring(0, 8) in the scan below;
        // the exception is caught there and null is returned.
        if (key == null || key.length() < 2) {

            log.error(INNER_MANAGER.getName(), "INVALID KEY[" + key + "]");

            return null;

        }

        if (log.isDebugEnabled()) {
            log.debug(INNER_MANAGER.getName(), "REQUEST ID => " + key);
            log.debug(INNER_MANAGER.getName(), "CHECK ID => " + key);
        }

        returnValue = (ContentInfo) CONTENT_INFO_HASH.get(key);

        if (returnValue != null) {
            if (log.isDebugEnabled()) log.debug(INNER_MANAGER.getName(), "ALREADY CONTAIN => " + key);

            returnValue.execute();

            return returnValue;
        }

        if (log.isDebugEnabled()) log.debug(key + " is not in ContentManager so scan");

        String scan_file_name = null;
        File f, tmpFile;
        String[] fNames;

        // 메모리에 없으면 저장 디렉토리에서 key로 시작하는 XML파일을 찾는다.
        try {

            // The scan directory comes from the system property content.info.save.dir, not from
            // the base.dir value set by init.
            f = new File(FileElement.CheckSubDirectory(eMsSystem.getProperty("content.info.save.dir"),
                    key.substring(0, 8)));
            // list() returns null for a missing directory; the loop then throws, and the catch
            // returns null.
            fNames = f.list();

            for (int u = 0; u < fNames.length; u++) {

                // For key "ABCDEFGH01", "ABCDEFGH01.xml" and "ABCDEFGH01_x.xml" match but
                // "ABCDEFGH012.xml" does not, and copy_ files never match; the suffix is fixed at
                // ".xml" whatever file.ext is.
                if ((fNames[u].startsWith(key + "_") || fNames[u].startsWith(key + ".")) &&
                        fNames[u].endsWith(".xml")) {

                    scan_file_name =
                            FileElement.CheckSubDirectory(eMsSystem.getProperty("content.info.save.dir"),
                                    key.substring(0, 8)) + File.separator + fNames[u];
                    break;

                }
            }

        } catch (Exception ex) {

            log.error(ex.getMessage());

            return null;

        }

        if (scan_file_name == null) return null;

        tmpFile = new File(scan_file_name);

        if (tmpFile.exists()) {

            returnValue = ContentInfo.XmlToContentInfo(scan_file_name);

            synchronized (lock) {
                // The parsed info is cached under the requested key, which can differ from its ID.
                CONTENT_INFO_HASH.put(key, returnValue);
            }

            returnValue.execute();

            return returnValue;

        } else {
            log.info(INNER_MANAGER.getName(), "SCAN FILE NOT EXISTS SO RETURN NULL...");
            return null;
        }
    }

    /**
     * Runs the same directory scan as getContentInfo but reports only whether the info exists,
     * caching it when found; any failure yields false.
     */
    public static boolean checkContentInfo(String key) {

        String scan_file_name;
        boolean exist;

        ContentInfo returnValue = null;

        synchronized (lock) {
            // A null key makes Hashtable throw a NullPointerException here, outside the try.
            if (CONTENT_INFO_HASH.containsKey(key)) {
                return true;
            }
            scan_file_name = null;
            exist = false;
        }

        try {

            try {
                File f = new File(FileElement.CheckSubDirectory(eMsSystem.getProperty("content.info.save.dir"),
                        key.substring(0, 8)));
                String[] fNames = f.list();

                for (int u = 0; u < fNames.length; u++) {
                    if ((fNames[u].startsWith(key + "_") || fNames[u].startsWith(key + ".")) &&
                            fNames[u].endsWith(".xml")) {
                        scan_file_name =
                                FileElement.CheckSubDirectory(eMsSystem.getProperty("content.info.save.dir"),
                                        key.substring(0, 8)) + File.separator + fNames[u];
                        exist = true;
                        break;
                    }
                }
            } catch (Exception ex) {
                log.error(ex.getMessage());
                return false;
            }

            if (!exist) return false;

            returnValue = ContentInfo.XmlToContentInfo(scan_file_name);

            synchronized (lock) {
                CONTENT_INFO_HASH.put(key, returnValue);
            }

            returnValue.execute();

            return true;

        } catch (Exception e) {
            log.error("ContentInfoManager", e);
        }

        return false;
    }

    /**
     * Builds a ContentInfo from a nested table: top-level fields, a mail body table, and a Vector
     * of message tables under the mail body.
     */
    protected static ContentInfo HashtableToContentInfo(Hashtable src) throws Exception {

        ContentInfo returnValue = new ContentInfo();
        returnValue.setID((String) src.get(KEY_ID_INFO));
        returnValue.setMappingHeader((String) src.get(KEY_MAPPING_HEADER_INFO));
        returnValue.setReturnPath((String) src.get(KEY_RETURN_PATH_INFO));
        returnValue.setScheduleInfo((Properties) src.get(KEY_SCHEDULE_INFO));
        returnValue.setSendType((String) src.get(KEY_SEND_TYPE_INFO));

        Hashtable MailBodyInfo = (Hashtable) src.get(KEY_MAIL_BODY_INFO);

        // Type "O" and state "00" build the factory key "O_00_MailBody", so a class must be
        // registered under exactly that key.
        MailBody targetMailBody = (MailBody) InstanceFactory.getInstance("O", "00", (short) 3);

        targetMailBody.setEtcHeader(eMsLocale.DEFAULT_HEADER);

        targetMailBody.setFromEmail((String) MailBodyInfo.get(KEY_FROM_EMAIL_INFO));
        targetMailBody.setFromName((String) MailBodyInfo.get(KEY_FROM_NAME_INFO));
        targetMailBody.setSubject((String) MailBodyInfo.get(KEY_SUBJECT_INFO));
        targetMailBody.setToName((String) MailBodyInfo.get(KEY_TO_NAME_INFO));
        targetMailBody.setToEmail((String) MailBodyInfo.get(KEY_TO_EMAIL_INFO));

        Vector Messages = (Vector) MailBodyInfo.get(KEY_MESSAGE_INFO);

        // Messages are added in Vector order; index 0 gets the factory body parser and every later
        // one the binary attachment parser.
        for (int i = 0; i < Messages.size(); i++) {

            Hashtable tmpMessageInfo = (Hashtable) Messages.get(i);

            Message tmpMessage = (Message) InstanceFactory.getInstance("O", "00", (short) 2);

            tmpMessage.setCharSet((String) tmpMessageInfo.get(KEY_CHARSET_INFO));
            tmpMessage.setContentEncoding((Short) tmpMessageInfo.get(KEY_CONTENT_ENCODING_INFO));
            tmpMessage.setContentType((Short) tmpMessageInfo.get(KEY_CONTENT_TYPE_INFO));
            tmpMessage.setMessageID((String) tmpMessageInfo.get(KEY_MESSAGE_ID_INFO));

            // The stored array must hold at least three strings, all of which are passed to
            // setContents.
            String[] tmpBodyParserInfo = (String[]) tmpMessageInfo.get(KEY_CONTENT_INFO);
            BodyParser tmpBodyParser = null;

            // 첫 메시지 이후는 첨부파일로 처리한다.
            if (i > 0) tmpBodyParser = (BodyParser) BINARY_ATTACH_BODY_PARSER_CLASS.newInstance();
            else tmpBodyParser = (BodyParser) InstanceFactory.getInstance("O", "00", (short) 1);

            tmpBodyParser.setContents(tmpBodyParserInfo[0], tmpBodyParserInfo[1],
                    tmpBodyParserInfo[2]);

            tmpMessage.setContent(tmpBodyParser);
            targetMailBody.setMessage(tmpMessage);

        }

        returnValue.setMailBody(targetMailBody);

        return returnValue;
    }
}
