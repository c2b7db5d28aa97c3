package mercury.contents.common.basic;

import java.util.Hashtable;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <pre>
 * 설정에 따라 적절한 객체를 생성해주는 역할을 수행한다.
 * 생성되는 클래스는 parser, message, mailbody, contentPD 유형이 있다.
 * 
 * init method를 사용해서 XML설정의 매핑 정보를 추가할 수 있다.
 * 
 * HashTable의 key는 두 구분값과 Object유형값을 "_"로 이어붙인다.
 * - EX> "00_O_BodyParser"
 * </pre>
 */
public class InstanceFactory {

    private static final Logger log = LoggerFactory.getLogger(InstanceFactory.class);

    public static final String __UNDER_BAR__ = "_";

    private static final String name = "InstanceFactory";

    /*
     * static block에서 초기값을 세팅해 주기 위한 변수들
     * Keys have the form type_state_name. Codes map to names as 1 BodyParser, 2 Message, 3
     * MailBody, 5 ContentPD.
     */
    private static Hashtable InstanceMap = new Hashtable();

    static {

        // One shared try block, so a class that fails to load also skips the defaults registered
        // after it.
        try {

            InstanceMap.put("00" + __UNDER_BAR__ + "O" + __UNDER_BAR__ + "BodyParser",
                    Class.forName("mercury.contents.common.parser.FreemarkerBodyParser"));

            InstanceMap.put("00" + __UNDER_BAR__ + "O" + __UNDER_BAR__ + "Message",
                    Class.forName("mercury.contents.common.message.SimpleMessage"));

            InstanceMap.put("00" + __UNDER_BAR__ + "O" + __UNDER_BAR__ + "MailBody",
                    Class.forName("mercury.contents.common.body.SimpleMailBody"));

        } catch (Exception e) {

            e.printStackTrace();
            log.error(e.getMessage());

        }

    }

    public static String getName() {
        return name;
    }

    /**
     * Method used to initialize instance mapping info from XML element.
     * 
     * @param tmp
     *            XML instance mapping info.
     * @throws Exception
     */
    public static void init(Object tmp) throws Exception {
        Element TargetNode = (Element) tmp;
        Element SubNode = null;

        String SendTypeName = null;
        String SendStateName = null;
        String InstanceName = null;
        String InstanceClassName = null;

        // getElementsByTagName searches all descendants, and a missing attribute yields "". Later
        // entries overwrite earlier ones with the same key. A class that fails to load throws and
        // stops the loop, keeping the entries added before it.
        NodeList TargetNodeList = TargetNode.getElementsByTagName("type");
        int TargetNodeCount = TargetNodeList.getLength();

        for (int i = 0; i < TargetNodeCount; i++) {
            TargetNode = (Element) TargetNodeList.item(i);
            SendTypeName = TargetNode.getAttribute("value");
            SendStateName = TargetNode.getAttribute("state");

            NodeList TargetInstanceNodeList = TargetNode.getElementsByTagName("Instance");
            for (int j = 0; j < TargetInstanceNodeList.getLength(); j++) {
                SubNode = (Element) TargetInstanceNodeList.item(j);
                InstanceName = SubNode.getAttribute("name");
                InstanceClassName = SubNode.getAttribute("class");
                Class targetClass = Class.forName(InstanceClassName);
                InstanceMap.put(SendTypeName.concat(__UNDER_BAR__).concat(SendStateName).concat(__UNDER_BAR__).concat(
                        InstanceName), targetClass);
            }
        }
    }

    /**
     * Creates an instance using SEND_STATE and SEND_TYPE from the given properties.
     * 
     * @param info, instance_type
     * @return Object
     */
    public static Object getInstance(Properties info, short instance_type) throws Exception {

        // SEND_STATE fills the first key part and SEND_TYPE the second. SEND_STATE "00" with
        // SEND_TYPE "O" and code 2 gives "00_O_Message".
        Object returnValue = getInstance(info.getProperty("SEND_STATE"), info.getProperty("SEND_TYPE"), instance_type);

        if (log.isDebugEnabled()) log.debug(info.toString(), returnValue.getClass().getName());

        return returnValue;
    }

    public static Object getInstance(String type, String state, short instance_type) throws Exception {
        Class classes;
        String TargetKey = null;
        // Code 4 and any other unlisted value are rejected.
        switch (instance_type) {
        case 1: {
            TargetKey = type.concat(__UNDER_BAR__).concat(state).concat(__UNDER_BAR__).concat("BodyParser");
            break;
        }
        case 2: {
            TargetKey = type.concat(__UNDER_BAR__).concat(state).concat(__UNDER_BAR__).concat("Message");
            break;
        }
        case 3: {
            TargetKey = type.concat(__UNDER_BAR__).concat(state).concat(__UNDER_BAR__).concat("MailBody");
            break;
        }
        case 5: {
            TargetKey = type.concat(__UNDER_BAR__).concat(state).concat(__UNDER_BAR__).concat("ContentPD");
            break;
        }
        default:
            throw new RuntimeException("Invalid Instance Type");
        }
        classes = (Class) InstanceMap.get(TargetKey);
        if (classes == null) throw new RuntimeException("Unregist Instance Type=>" + TargetKey);
        // Every call creates a new object, so the mapped class needs an accessible no-argument
        // constructor.
        return classes.newInstance();
    }
}
