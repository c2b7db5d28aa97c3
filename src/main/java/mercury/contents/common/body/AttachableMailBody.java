/*
 * Builds a MIME multipart/mixed mail body that adds file attachments to the inherited message
 * parts, falling back to the plain SimpleMailBody output when attachments are off or none are
 * found. The static init must run first: it loads the shared static settings, such as the key
 * prefix, key count and on/off flag, that every other method reads. getMailBody calls
 * makeAttachFiles, which uses getAttachFilePathFromMapping to collect AttachBean path/title pairs
 * from numbered keys in the recipient data and turns each into a binary Message. getMailBody then
 * writes the header, a boundary-delimited part for each inherited message and attachment, and the
 * closing boundary.
 */
package mercury.contents.common.body;

import freemarker20.template.SimpleHash;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import mercury.contents.common.message.Message;
import mercury.contents.common.message.SimpleMessage;
import mercury.contents.common.parser.BinaryAttachBodyParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;
import pluto.util.StringUtil;

public class AttachableMailBody extends SimpleMailBody {
    private static final Logger log = LoggerFactory.getLogger(AttachableMailBody.class);

    public static String ATTACH_HEAD = "ATTACH";
    public static int ATTACH_CNT = 5;
    public static boolean ATTACH_USE = false;
    public static HashMap ATTACH_MAP = new HashMap();

    public static boolean ATTACH_KEEP_YN = false;
    public static int ATTACH_KEEP_CNT = 10;
    public static String FINAL_ACT_TIME = "";
    public static Properties PROP_FTP_INFO = null;
    public static String FTP_LOCAL_PATH = null;
    public static boolean FTP_USE_YN = false;

    /**
     * Copies settings from a Properties object (a ClassCastException if tmp is anything else) into
     * the static fields. Flags become true only for the exact value "Y". A non-numeric count
     * throws NumberFormatException. The FTP settings are gathered into a separate PROP_FTP_INFO
     * with fallback defaults.
     */
    public static void init(Object tmp) throws Exception {
        Properties prop = (Properties) tmp;

        ATTACH_HEAD = prop.getProperty("attach.head", "ATTACH");
        ATTACH_CNT = Integer.parseInt(prop.getProperty("attach.cnt", "5"));
        ATTACH_USE = prop.getProperty("use.yn", "N").equals("Y");

        ATTACH_KEEP_YN = prop.getProperty("attach.keep.yn", "N").equals("Y");
        ATTACH_KEEP_CNT = Integer.parseInt(prop.getProperty("attach.keep.cnt", "10"));

        FTP_USE_YN = prop.getProperty("ftp.yn", "N").equals("Y");
        FTP_LOCAL_PATH = prop.getProperty("ftp.local.path", "");

        PROP_FTP_INFO = new Properties();
        PROP_FTP_INFO.setProperty("ftp.server", prop.getProperty("ftp.server", "203.0.113.10"));
        PROP_FTP_INFO.setProperty("ftp.username", prop.getProperty("ftp.username", "ems_user"));
        PROP_FTP_INFO.setProperty("ftp.password", prop.getProperty("ftp.password", "CHANGE_ME"));
        PROP_FTP_INFO.setProperty("ftp.port", prop.getProperty("ftp.port", "21"));
        PROP_FTP_INFO.setProperty("ftp.path", prop.getProperty("ftp.path", "/EMAIL_ATTACH"));
        PROP_FTP_INFO.setProperty("ftp.local.path", FTP_LOCAL_PATH);

        if (log.isDebugEnabled()) {
            log.debug("ATTACH MAIL INIT...");
        }
    }

    /**
     * Synchronized so that callers sharing one instance build one body at a time through the
     * shared inherited part list. Returns null when info1 is null, and the plain inherited body
     * when attachments are disabled or no attachment key is set. Any failure while writing is
     * rethrown wrapped in a plain Exception.
     */
    public synchronized String getMailBody(Object info1, Object info2, Properties SCHEDULE_INFO) throws Exception {

        if (!ATTACH_USE)
        {
            return super.getMailBody(info1, info2, SCHEDULE_INFO);
        }

        if (log.isDebugEnabled()) {
            log.debug("[FIRST]" + memCheck());
        }

        ByteArrayOutputStream byteBuffer = null;
        String returnStr = "";
        if (info1 == null) {
            log.debug("[info1 is null]");
            return null;
        }

        Iterator itr = ((SimpleHash) info1).getKeyIterator();
        while (itr.hasNext()) {
            log.debug("[info1_itr]" + itr.next());
        }

        String attach_list = ((SimpleHash) info1).getAsString("ATTACH_LIST");
        log.debug("[attach_list] ==>" + attach_list);

        // Yields null only when no ATTACHn key has a value. Entries can still be null where a
        // bean's path is empty, which the attachment loop below skips.
        Object[] attachMsg = makeAttachFiles((SimpleHash) info1, "UTF-8");

        if (attachMsg == null) {
            log.debug("[AttachableMailBody] attach_file is null");
            return super.getMailBody(info1, info2, SCHEDULE_INFO);
        }

        log.debug("================ [AttachableMailBody] act getMailBody ================");

        try {
            byteBuffer = new ByteArrayOutputStream(512);
            this.setHeaderString(info1, info2, SCHEDULE_INFO, byteBuffer);
            if (log.isDebugEnabled()) {
                log.debug("[ATTACH] ==> exist attachMsg [TYPE] MIME_BODY");
            }

            // The same boundary opens every part and, with a trailing "--", closes the body, so it
            // must stay unchanged for the whole message.
            String boundary = getBoundaryString();
            byteBuffer.write("Content-Type: multipart/mixed;\r\n".getBytes());
            byteBuffer.write("\tboundary=\"".getBytes());
            byteBuffer.write(boundary.getBytes());
            byteBuffer.write("\"\r\n\r\n".getBytes());

            byteBuffer.write("This is a multi-part message in MIME format.\r\n\r\n".getBytes());

            Message tmpMessage = null;

            for (int i = 0; i < myMessages.size(); i++) {
                tmpMessage = (Message) myMessages.get(i);

                byteBuffer.write("\n--".getBytes());
                byteBuffer.write(boundary.getBytes());
                byteBuffer.write(NEW_LINE);
                tmpMessage.putHeaderToStream(byteBuffer);
                byteBuffer.write(NEW_LINE);
                tmpMessage.putStringMessageToStream(info1, info2, SCHEDULE_INFO, byteBuffer);
                byteBuffer.write(NEW_LINE);
            }

            for (int i = 0; i < attachMsg.length; i++) {
                if (log.isDebugEnabled()) {
                    log.debug("[ATTACH COUNT] : " + i);
                }
                tmpMessage = (Message) attachMsg[i];
                if (tmpMessage == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Message is null ");
                    }
                } else {
                    byteBuffer.write("\n--".getBytes());
                    byteBuffer.write(boundary.getBytes());
                    byteBuffer.write(NEW_LINE);
                    tmpMessage.putHeaderToStream(byteBuffer);
                    byteBuffer.write(NEW_LINE);
                    tmpMessage.putStringMessageToStream(info1, info2, SCHEDULE_INFO, byteBuffer);
                    byteBuffer.write(NEW_LINE);

                }
            }

            attachMsg = null;
            byteBuffer.write("\r\n--".getBytes());
            byteBuffer.write(boundary.getBytes());
            byteBuffer.write("--\r\n\r\n".getBytes());

            // The bytes are decoded with the platform-wide file system charset from eMsLocale, not
            // the UTF-8 passed to the attachment parts.
            returnStr = byteBuffer.toString(eMsLocale.FILE_SYSTEM_IN_CHAR_SET);

        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            byteBuffer.close();
            byteBuffer = null;
        }

        if (log.isDebugEnabled()) {
            log.debug("[LAST]" + memCheck());
        }

        return returnStr;
    }

    /**
     * Reports total and free heap and their difference as used memory, both logged and returned.
     * Each call allocates two arrays of a million doubles before sampling.
     */
    public static String memCheck() {
        double[] n1 = new double[1000000];
        double[] n2 = new double[1000000];

        String out_str = "[Total Memory]:" + Runtime.getRuntime().totalMemory()
                + "[Free Memory]:" + Runtime.getRuntime().freeMemory()
                + "[Used Memory]:" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());

        log.debug(out_str);
        return out_str;
    }

    /**
     * Returns one slot per collected AttachBean, in key order, or null when none were collected. A
     * bean with an empty path leaves its slot null. If the parser cannot load a file, the
     * exception is rethrown and no body is built.
     */
    public static Object[] makeAttachFiles(SimpleHash info1, String charSet) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("[GET ATTACH FILES]");
        }
        ArrayList attachPath = getAttachFilePathFromMapping(info1);
        if (attachPath == null) {
            log.debug("[attachPath.SIZE] ==> 0");
            return null;
        }
        Object[] attachMsg = new Object[attachPath.size()];
        BinaryAttachBodyParser binarybodyParser = null;
        Message msg = null;
        AttachBean abean = null;
        log.debug("[GET ATTACH START] >>>>>>>> ");
        for (int i = 0; i < attachPath.size(); i++) {
            abean = (AttachBean) attachPath.get(i);

            if (!abean.getFile_path().equals("")) {
                try {
                    binarybodyParser = new BinaryAttachBodyParser();
                    binarybodyParser.setContentsAttach(abean.getFile_path());
                } catch (Exception e) {
                    log.debug("[not found attach file] Path = [" + abean.getFile_path() + "]");

                    attachMsg[i] = null;
                    throw e;
                }
                msg = new SimpleMessage();

                // The content type and encoding codes and the thread-name message ID are fixed for
                // every attachment, and only the display name varies per file.
                msg.setContent(binarybodyParser);
                msg.setContentType(new Short((short) 5));
                msg.setCharSet(charSet);
                msg.setContentEncoding(new Short((short) 1));
                msg.setMessageID(Thread.currentThread().getName());
                msg.setContentName(abean.getFile_name());

                attachMsg[i] = msg;

                if (log.isDebugEnabled()) {
                    log.debug("[ATTACH FILE]" + abean.getFile_path());
                }
                // Only logs whether the file still exists; nothing is removed here.
                if (new File(abean.getFile_path()).exists()) {
                    log.debug("[DELETE FILE]SUCCESS" + abean.getFile_path());
                } else {
                    log.debug("[DELETE FILE]FAIL" + abean.getFile_path());
                }
            }
        }
        log.debug(">>>>>>>>> [GET ATTACH END]");
        return attachMsg;
    }

    /**
     * True only when the text after the last '/' has its last dot exactly four characters from the
     * end, i.e. a three-letter extension. "a/report.pdf" gives "report.pdf", length 10, dot at 6 =
     * 10 - 4, so true; "a/x.html" gives dot 1 against 6 - 4 = 2, so false. With no '/' the whole
     * string is checked.
     */
    public static boolean isFile(String url) {
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        if (StringUtil.isNull(fileName))
            return false;

        int dot_index = fileName.lastIndexOf(".");

        if (dot_index >= 0 && dot_index == (fileName.length() - 4))
            return true;
        else
            return false;

    }

    /**
     * Reads keys made as prefix + "_" + zero-based index from the properties that
     * StringUtil.getProp_sslife parses out of attach_list. With defaults these are ATTACH_0 to
     * ATTACH_4. Each non-empty value serves as both the bean's path and its title. The result is
     * null, not empty, when no key has a value.
     */
    public static ArrayList getAttachFilePathFromMapping_SSLIFE(String attach_list) {
        ArrayList attachList = null;

        String attach_file = "";
        String attach_title = "";
        String alias = "";
        boolean is_check = true;

        Properties prop_attach = StringUtil.getProp_sslife(attach_list, ATTACH_HEAD);

        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < ATTACH_CNT; i++) {
            buffer.setLength(0);
            buffer.append(ATTACH_HEAD).append("_").append(i);
            alias = buffer.toString();
            attach_file = prop_attach.getProperty(alias);

            if (log.isDebugEnabled()) {
                log.debug("[alias]" + alias + "[attach_file]" + attach_file);
            }

            if (!StringUtil.isNull(attach_file)) {


                // The list is created on the first hit only, which is why callers test for null
                // rather than size zero.
                if (is_check) {
                    attachList = new ArrayList();
                    is_check = false;
                }
                attach_title = attach_file;
                if (log.isDebugEnabled()) {
                    log.debug("[attach_title]" + attach_title);
                }
                AttachBean abean = new AttachBean(attach_title, attach_title);

                attachList.add(abean);
            }
        }

        return attachList;
    }

    /**
     * Checks one-based keys without an underscore, ATTACH1 to ATTACH5 with defaults, in the
     * recipient data. Each non-empty path pairs with the value of its ATTACHn_NAME key, or else
     * with the part after the last '/', so "/data/report.pdf" becomes "report.pdf". The result is
     * null when no key is set.
     */
    public static ArrayList getAttachFilePathFromMapping(SimpleHash userInfo) {

        ArrayList attachList = null;

        String attach_path = "";
        String attach_title = "";
        String alias = "";
        boolean is_check = true;
        for (int i = 0; i < ATTACH_CNT; i++) {
            alias = ATTACH_HEAD + (i + 1);
            attach_path = userInfo.getAsString(alias);

            if (!StringUtil.isNull(attach_path)) {
                if (is_check) {
                    attachList = new ArrayList();
                    is_check = false;
                }
                attach_title = userInfo.getAsString(alias + "_NAME");
                if (StringUtil.isNull(attach_title)) {
                    attach_title = attach_path.substring(attach_path.lastIndexOf("/") + 1);
                }
                AttachBean abean = new AttachBean(attach_path, attach_title);

                attachList.add(abean);
            }


        }

        return attachList;
    }

}
