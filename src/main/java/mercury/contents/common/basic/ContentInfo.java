/*
 * Holds one send's content settings and mail body, tracks when it was last used so it can expire,
 * and converts to and from an XML file. toXmlFile writes each set field under a short coded
 * element name. XmlToContentInfo reads those elements back into a Hashtable keyed by the same
 * codes, leaves building the object to ContentInfoManager.HashtableToContentInfo, and then sets
 * the path itself. The static DTD and encoding settings are shared by all instances and read on
 * every write.
 */
package mercury.contents.common.basic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import mercury.contents.common.body.MailBody;
import mercury.contents.common.message.Message;
import mercury.contents.common.parser.BodyParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * <pre>
 * 발송 한 건의 컨텐츠 정보: 스케줄 정보와 메일 본문(메시지와 본문 파서)을 담는다.
 * XML 파일로 저장하고 다시 읽을 수 있다. 파일의 요소 이름은 ContentInfoManager 의 키 코드다.
 * </pre>
 */
public class ContentInfo {

    /**
     * An info unused for longer than this is expired, and ContentInfoManager's scan, every
     * CHECK_INTERVAL, removes it from memory: 30 * 60 * 1000 = 1800000 ms.
     */
    public static final long EXPIRE_INTERVAL = 30 * 60 * 1000L;

    /**
     * Used only as the DOCTYPE system id on write; reading never fetches it, so the file need not
     * exist.
     */
    private static String DTD_LOCATION = "contentinfo.dtd";
    /**
     * Only the XML declaration states ENCODING, while the bytes are written in FILE_ENCODING.
     * XmlToContentInfo parses the File, so the parser decodes by the declared ENCODING.
     */
    private static String ENCODING = "UTF-8";
    private static String FILE_ENCODING = "UTF-8";

    private String ID = null;
    private String MAPPING_HEADER = null;
    private String RETURN_PATH = null;
    private Properties SCHEDULE_INFO = null;
    private String SEND_TYPE = null;
    private MailBody MAIL_BODY = null;
    private String CONTENT_INFO_PATH = null;

    /**
     * Set at construction, so a new info counts as just used.
     */
    protected long LAST_EXECUTE_TIME = System.currentTimeMillis();

    public static void setDTDLocation(String location) {
        DTD_LOCATION = location;
    }

    public static void setEncoding(String encoding) {
        ENCODING = encoding;
    }

    public static void setFileEncoding(String encoding) {
        FILE_ENCODING = encoding;
    }

    public void setID(String id) {
        this.ID = id;
    }

    public String getID() {
        return this.ID;
    }

    public void setMappingHeader(String mappingHeader) {
        this.MAPPING_HEADER = mappingHeader;
    }

    public String getMappingHeader() {
        return this.MAPPING_HEADER;
    }

    public void setReturnPath(String returnPath) {
        this.RETURN_PATH = returnPath;
    }

    public String getReturnPath() {
        return this.RETURN_PATH;
    }

    public void setScheduleInfo(Properties scheduleInfo) {
        this.SCHEDULE_INFO = scheduleInfo;
    }

    public Properties getScheduleInfo() {
        return this.SCHEDULE_INFO;
    }

    public void setSendType(String sendType) {
        this.SEND_TYPE = sendType;
    }

    public String getSendType() {
        return this.SEND_TYPE;
    }

    public void setMailBody(MailBody mailBody) {
        this.MAIL_BODY = mailBody;
    }

    public MailBody getMailBody() {
        return this.MAIL_BODY;
    }

    public void setContentInfoPath(String path) {
        this.CONTENT_INFO_PATH = path;
    }

    public String getContentInfoPath() {
        return this.CONTENT_INFO_PATH;
    }

    /** Records the time of use. */
    public void execute() {
        // Callers must call this on each use; otherwise the info expires EXPIRE_INTERVAL after
        // creation or after its last call.
        this.LAST_EXECUTE_TIME = System.currentTimeMillis();
    }

    public boolean expire() {
        // The comparison is strict. Last used at t, it is still live at t + 1800000 ms and expired
        // at t + 1800001 ms.
        return System.currentTimeMillis() - this.LAST_EXECUTE_TIME > EXPIRE_INTERVAL;
    }

    /**
     * Writes the info as XML: a DOCTYPE naming DTD_LOCATION, the declaration's encoding ENCODING,
     * the bytes in FILE_ENCODING. A null field is left out.
     */
    public static void toXmlFile(String path, ContentInfo info) throws Exception {

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("contentinfo");
        doc.appendChild(root);

        addText(root, "AA", info.getID());
        addText(root, "AC", info.getMappingHeader());
        addText(root, "AD", info.getReturnPath());

        // AE is written only when schedule info is set. propertyNames also lists keys from the
        // Properties defaults, so those are saved as plain properties.
        if (info.getScheduleInfo() != null) {
            Element schedule = addText(root, "AE", "");
            Enumeration keys = info.getScheduleInfo().propertyNames();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                // Each key becomes a property element with a name attribute and the value as text.
                // An empty value gives an empty element, which reads back as "".
                addText(schedule, "property", info.getScheduleInfo().getProperty(key)).setAttribute("name", key);
            }
        }

        addText(root, "AH", info.getSendType());
        // The path is stored under a plain name and outside the coded table; the reader sets it
        // after HashtableToContentInfo.
        addText(root, "path", info.getContentInfoPath());

        // A mail body is required. Unlike the other fields, a null body throws
        // NullPointerException here, before any file is opened.
        MailBody body = info.getMailBody();
        Element mailBody = addText(root, "AI", "");
        addText(mailBody, "AIA", body.getFromEmail());
        addText(mailBody, "AIB", body.getFromName());
        addText(mailBody, "AIC", body.getSubject());
        addText(mailBody, "AID", body.getToName());
        addText(mailBody, "AIE", body.getToEmail());

        Vector messages = body.getMessage();
        for (int i = 0; i < messages.size(); i++) {
            Message message = (Message) messages.get(i);
            BodyParser parser = message.getContent();

            // One AIF is written per message, in vector order. The reader turns AIFC and AIFD back
            // into shorts, so their text must parse as a short.
            Element messageNode = addText(mailBody, "AIF", "");
            addText(messageNode, "AIFA", message.getCharSet());
            Element content = addText(messageNode, "AIFB", "");
            // Null original, contents or name values are dropped by addText, and the reader then
            // gives null in their array slot.
            addText(content, "original", parser.getOriginal());
            addText(content, "contents", parser.getContents());
            addText(content, "name", message.getContentName());
            addText(messageNode, "AIFC", String.valueOf(message.getContentEncoding()));
            addText(messageNode, "AIFD", String.valueOf(message.getContentType()));
            addText(messageNode, "AIFE", message.getMessageID());
        }

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, ENCODING);
        transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, DTD_LOCATION);
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");

        // The file is opened only after the DOM is built, so a failure while building leaves no
        // file behind.
        Writer out = new OutputStreamWriter(new FileOutputStream(path), FILE_ENCODING);
        try {
            transformer.transform(new DOMSource(doc), new StreamResult(out));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a file written by toXmlFile, without fetching its DTD, into the table that
     * ContentInfoManager.HashtableToContentInfo builds the info from.
     */
    public static ContentInfo XmlToContentInfo(String path) throws Exception {

        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // Every external entity, the DTD included, resolves to an empty source, so parsing works
        // without the DTD file.
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Element root = builder.parse(new File(path)).getDocumentElement();

        // Values are Strings, except AE, which holds Properties, and AI, which holds a nested
        // Hashtable whose AIF is a Vector of per-message Hashtables.
        Hashtable src = new Hashtable();
        putText(src, root, "AA");
        putText(src, root, "AC");
        putText(src, root, "AD");
        putText(src, root, "AH");

        Element schedule = child(root, "AE");
        if (schedule != null) {
            Properties prop = new Properties();
            NodeList list = schedule.getElementsByTagName("property");
            for (int i = 0; i < list.getLength(); i++) {
                Element property = (Element) list.item(i);
                prop.setProperty(property.getAttribute("name"), property.getTextContent());
            }
            src.put("AE", prop);
        }

        // AI is required. When it is missing, child returns null and the next putText throws
        // NullPointerException.
        Element mailBody = child(root, "AI");
        Hashtable body = new Hashtable();
        putText(body, mailBody, "AIA");
        putText(body, mailBody, "AIB");
        putText(body, mailBody, "AIC");
        putText(body, mailBody, "AID");
        putText(body, mailBody, "AIE");

        Vector messages = new Vector();
        // getElementsByTagName searches all descendants, but toXmlFile writes AIF only directly
        // under AI.
        NodeList list = mailBody.getElementsByTagName("AIF");
        for (int i = 0; i < list.getLength(); i++) {
            Element messageNode = (Element) list.item(i);
            Hashtable message = new Hashtable();
            putText(message, messageNode, "AIFA");
            putText(message, messageNode, "AIFE");
            // Both AIFC and AIFD must be present and numeric. A missing element throws
            // NullPointerException and bad text throws NumberFormatException.
            message.put("AIFC", Short.valueOf(child(messageNode, "AIFC").getTextContent()));
            message.put("AIFD", Short.valueOf(child(messageNode, "AIFD").getTextContent()));

            Element content = child(messageNode, "AIFB");
            // The array order is original, contents, name; a missing element leaves null in its
            // slot.
            message.put("AIFB", new String[] { text(content, "original"), text(content, "contents"), text(content, "name") });
            messages.add(message);
        }
        body.put("AIF", messages);
        src.put("AI", body);

        ContentInfo returnValue = ContentInfoManager.HashtableToContentInfo(src);
        returnValue.setContentInfoPath(text(root, "path"));

        return returnValue;
    }

    /**
     * A null value writes nothing and returns null. "" writes an empty element, which is how
     * container elements such as AE, AI and AIFB are made, and the element is returned so the
     * caller can nest under it.
     */
    private static Element addText(Element parent, String name, String value) {
        if (value == null) return null;
        Element element = parent.getOwnerDocument().createElement(name);
        if (value.length() > 0) element.appendChild(parent.getOwnerDocument().createTextNode(value));
        parent.appendChild(element);
        return element;
    }

    /**
     * Only direct children are checked, and text nodes are skipped, so a same-named element deeper
     * down is never returned.
     */
    private static Element child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(name)) return (Element) node;
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        return element == null ? null : element.getTextContent();
    }

    /**
     * Absent elements are left out of the table, not stored as null, since Hashtable rejects null
     * values.
     */
    private static void putText(Hashtable table, Element parent, String name) {
        String value = text(parent, name);
        if (value != null) table.put(name, value);
    }
}
