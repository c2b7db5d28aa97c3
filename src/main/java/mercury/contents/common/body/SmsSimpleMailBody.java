/*
 * Builds the header block and body text of an SMS-style mail from templates kept on the instance.
 * Callers set the sender, recipient, subject, extra headers and messages through setters.
 * Rendering then fills placeholders per call, so the stored fields stay unsubstituted. getMailBody
 * fills `${...}` in the subject from info1 and takes its text from the first message only.
 * setHeaderString writes From, To, Reply-to, Subject, Date and tracking `X-` headers into a caller
 * stream, followed by the string cached by setEtcHeader, so setEtcHeader must run before it.
 */
package mercury.contents.common.body;

import freemarker20.template.SimpleHash;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import mercury.contents.common.message.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;
import pluto.util.convert.BASE64;
import pluto.util.convert.MimeConvertor;
import mercury.contents.common.util.TrackingInfoConvertor;

public class SmsSimpleMailBody implements MailBody{
    private static final Logger log = LoggerFactory.getLogger(SmsSimpleMailBody.class);


    /**
     * CRLF terminator written after each extra header line, as mail headers require.
     */
    public static final byte []NEW_LINE="\r\n".getBytes();

    /**
     * Messages in the order setMessage added them; the rendering and preview methods read only
     * index 0, so on an empty vector `get(0)` throws ArrayIndexOutOfBoundsException.
     */
    protected Vector myMessages= new Vector();

    protected Properties ETC_HEADER = null;

    protected String SUBJECT = null;


    protected String FROM_NAME = null;

    protected String FROM_EMAIL = null;

    protected String TO_NAME = null;

    protected String TO_EMAIL = null;

    /**
     * Extra headers pre-rendered by setEtcHeader as `Key: value\r\n` lines and copied into every
     * header block by setHeaderString.
     */
    protected String ETC_HEADER_STRING = null;

    protected String HeaderString = null;

    protected String Body = null;

    // 2 for a single message, 1 for several
    protected int BODY_TYPE= 2;

    /**
     * Allocated once per instance; the methods below declare their own local `byteBuffer`, which
     * shadows this field.
     */
    protected ByteArrayOutputStream byteBuffer = null;


    public SmsSimpleMailBody(){
        byteBuffer = new ByteArrayOutputStream(512);
    }

    /**
     * Synchronized so ETC_HEADER and ETC_HEADER_STRING are replaced together. Two passes over the
     * keys put every `X-` header before every other one; within each group the order is the
     * Properties enumeration order, which is hash-based and includes defaults. Example:
     * {"X-A":"1","B":"2"} becomes "X-A: 1\r\nB: 2\r\n". A null `prop` throws NullPointerException
     * at the first enumeration.
     */
    @Override
    public synchronized void setEtcHeader(Properties prop)throws Exception{

        ETC_HEADER = prop;

        Enumeration keys = ETC_HEADER.propertyNames();

        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(512);

        String key = null;
        String value = null;

        // X- headers first, then the remaining ones
        while (keys.hasMoreElements()) {

            key = (String) keys.nextElement();

            if(!key.startsWith("X-")) continue;

            value = ETC_HEADER.getProperty(key);

            byteBuffer.write(key.getBytes(eMsLocale.CHAR_SET));
            byteBuffer.write(": ".getBytes());
            byteBuffer.write(value.getBytes(eMsLocale.CHAR_SET));
            byteBuffer.write(NEW_LINE);
        }

        // A fresh enumeration is needed because the first pass used up the previous one.
        keys = ETC_HEADER.propertyNames();

        while (keys.hasMoreElements()) {

            key = (String) keys.nextElement();

            if(key.startsWith("X-")) continue;

            value = ETC_HEADER.getProperty(key);

            byteBuffer.write(key.getBytes(eMsLocale.CHAR_SET));
            byteBuffer.write(": ".getBytes());
            byteBuffer.write(value.getBytes(eMsLocale.CHAR_SET));
            byteBuffer.write(NEW_LINE);
        }

        // Decoded with the same charset the keys and values were encoded with, so the text comes
        // back unchanged.
        ETC_HEADER_STRING = byteBuffer.toString(eMsLocale.CHAR_SET);

    }

    @Override
    public Properties getEtcHeader(){

        return ETC_HEADER;
    }

    @Override
    public void setSubject(String Subject){

        SUBJECT = Subject;
    }

    @Override
    public String getSubject(){

        return SUBJECT;
    }


    @Override
    public void setFromName(String from_name){

        FROM_NAME = from_name;
    }

    @Override
    public String getFromName(){

        return FROM_NAME;
    }

    @Override
    public void setFromEmail(String from_email){

        FROM_EMAIL = from_email;
    }

    @Override
    public String getFromEmail(){

        return FROM_EMAIL;
    }

    @Override
    public void setToName(String to_name){

        TO_NAME = to_name;
    }

    @Override
    public String getToName(){

        return TO_NAME;
    }

    @Override
    public void setToEmail(String to_email){

        TO_EMAIL = to_email;
    }

    @Override
    public String getToEmail(){

        return TO_EMAIL;
    }

    /**
     * BODY_TYPE is recomputed on each add. Example: the first call gives size 1, so 2; the second
     * gives size 2, so 1.
     */
    @Override
    public void setMessage(Message msg){

        myMessages.addElement(msg);

        BODY_TYPE =

             (myMessages.size()>1)
            ?
            1
            :
            2
            ;

    }

    @Override
    public Vector getMessage(){

        return myMessages;
    }

    /**
     * The subject gets `${...}` substitution from info1 and is logged at debug level. The returned
     * text comes from the first message writing into a local buffer, decoded with
     * FILE_SYSTEM_IN_CHAR_SET. Any failure is rethrown wrapped in a new Exception, with the
     * original as its cause.
     */
    @Override
    public synchronized String getMailBody(Object info1, Object info2, Properties SCHEDULE_INFO)throws Exception{

        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(512);

        String returnStr = "";

        String subject = SUBJECT;

        StringBuffer buffer  = new StringBuffer(128);


        try{
            buffer.setLength(0);

            StringConvertUtil.ConvertString( buffer, subject, info1, "${", "}", false, false );

            subject = buffer.toString();


            if(log.isDebugEnabled())
                log.debug("subject {}", subject);


            ((Message) myMessages.get(0)).putStringMessageToStream(info1, info2, SCHEDULE_INFO, byteBuffer);


            returnStr = byteBuffer.toString(eMsLocale.FILE_SYSTEM_IN_CHAR_SET);


        }catch(Exception e){

            throw new Exception(e);

        }finally{

            byteBuffer.close(); byteBuffer = null;

        }

        return returnStr;

    }

    /**
     * Appends the header block to `tmpOutStream` without flushing or closing it; `prop` must be
     * non-null. The HEADER_ENCODE option resolves as follows: an absent or "none" value uses the
     * eMsLocale default, "true" gives true, and any other value, such as "yes", gives false.
     */
    protected void setHeaderString(Object info1, Object info2, Properties prop, ByteArrayOutputStream tmpOutStream)throws Exception{

        Map INFO_MAP1 = null;



        Object mail_id = null;

        Object tbl_id = null;

        Object member_id = null;

        Object send_type = null;



        //From Header Encode Option.
        final boolean HEADER_ENCODE =

            (prop.getProperty("HEADER_ENCODE",  "none").equals("none"))
            ?
            eMsLocale.HEADER_ENCODE
            :
            (prop.getProperty("HEADER_ENCODE").equals("true"))
            ;

        // Both charsets fall back to the eMsLocale defaults when `prop` lacks them.
        final String HEADER_BASE_CHAR_SET = prop.getProperty("HEADER_BASE_CHAR_SET", eMsLocale.HEADER_BASE_CHAR_SET);

        final String HEADER_MIME_CHAR_SET = prop.getProperty("HEADER_MIME_CHAR_SET", eMsLocale.HEADER_MIME_CHAR_SET);


        // Tracking values are gathered only when info1 is present, and info1 must be a Map or
        // SimpleHash. POST_ID and LIST_TABLE come from `prop` and are encoded through
        // TrackingInfoConvertor. `enc_mid` and `enc_s_type` are taken from info1 as stored. With
        // info1 null, none of the four tracking headers are written.
        if(info1!=null){

            if(info1 instanceof Map)
                INFO_MAP1 = (Map)info1;
            else if(info1 instanceof SimpleHash)
                INFO_MAP1 = ((SimpleHash)info1).getAsHashmap();
            else
                throw new RuntimeException("UNSUPPORTED HASH TYPE");


            mail_id = prop.getProperty("POST_ID");

            mail_id = (mail_id==null) ? null: TrackingInfoConvertor.enc_MAIL_ID(mail_id.toString());


            tbl_id = prop.getProperty("LIST_TABLE");

            tbl_id = (tbl_id==null) ? null: TrackingInfoConvertor.enc_LIST_TABLE(tbl_id.toString());


            member_id = INFO_MAP1.get("enc_mid");

            send_type = INFO_MAP1.get("enc_s_type");

        }



        String from_name = FROM_NAME;

        String from_email = FROM_EMAIL;

        String to_name = TO_NAME;

        String to_email = TO_EMAIL;

        String subject = SUBJECT;

        String TEST_ATTACH_HEADER = prop.getProperty("TEST_ATTACH_HEADER");

        // The suffix is added before substitution, so any placeholders in it are filled as well.
        if(TEST_ATTACH_HEADER!=null)
            subject = SUBJECT.concat(TEST_ATTACH_HEADER);

        String etc_header_string = ETC_HEADER_STRING;



        // A single buffer is reused and cleared before each conversion. Each field goes through
        // the info1 pass and then the info2 pass, always in that order.
        StringBuffer buffer = new StringBuffer(128);

        // ${...} placeholders come from info1, @{...} placeholders from info2
        if(info1!=null){

            buffer.setLength(0);

            StringConvertUtil.ConvertString( buffer, from_name, info1, "${", "}", false, false );

            from_name = buffer.toString();


            buffer.setLength(0);

            StringConvertUtil.ConvertString( buffer, from_email, info1, "${", "}", false, false );

            from_email = buffer.toString();

            buffer.setLength(0);

            StringConvertUtil.ConvertString( buffer, to_name, info1, "${", "}", false, false );

            to_name = buffer.toString();


            buffer.setLength(0);

            StringConvertUtil.ConvertString( buffer, to_email, info1, "${", "}", false, false );

            to_email = buffer.toString();


            buffer.setLength(0);

            StringConvertUtil.ConvertString( buffer, subject, info1, "${", "}", false, false );

            subject = buffer.toString();

            buffer.setLength(0);

            StringConvertUtil.ConvertString( buffer, etc_header_string, info1, "${", "}", false, false );

            etc_header_string = buffer.toString();


        }

        if(info2!=null){

            buffer.setLength(0);

            StringConvertUtil.ConvertString( buffer, from_name, info2, "@{", "}", false, false );

            from_name = buffer.toString();


            buffer.setLength(0);

            StringConvertUtil.ConvertString( buffer, from_email, info2, "@{", "}", false, false );

            from_email = buffer.toString();

            buffer.setLength(0);

            StringConvertUtil.ConvertString( buffer, to_name, info2, "@{", "}", false, false );

            to_name = buffer.toString();


            buffer.setLength(0);

            StringConvertUtil.ConvertString( buffer, to_email, info2, "@{", "}", false, false );

            to_email = buffer.toString();


            buffer.setLength(0);

            StringConvertUtil.ConvertString( buffer, subject, info2, "@{", "}", false, false );

            subject = buffer.toString();


            buffer.setLength(0);

            StringConvertUtil.ConvertString( buffer, etc_header_string, info2, "@{", "}", false, false );

            etc_header_string = buffer.toString();

        }

        // FROM Header.
        tmpOutStream.write("From: \"".getBytes(HEADER_BASE_CHAR_SET));

        // With encoding on, the name goes through MimeConvertor; otherwise its raw bytes are
        // written in the base charset. The surrounding quotes are written in both cases.
        if(HEADER_ENCODE)
            MimeConvertor.putHeaderToStream(tmpOutStream, from_name, HEADER_BASE_CHAR_SET, HEADER_MIME_CHAR_SET, (short) 1);
        else
            tmpOutStream.write(from_name.getBytes(HEADER_BASE_CHAR_SET));


        tmpOutStream.write("\" <".getBytes());

        // Addresses are encoded with the platform default charset, unlike the names.
        tmpOutStream.write(from_email.getBytes());

        tmpOutStream.write(">\r\n".getBytes());


        // TO Header.
        tmpOutStream.write("To: \"".getBytes());

        if(HEADER_ENCODE)
            MimeConvertor.putHeaderToStream(tmpOutStream, to_name, HEADER_BASE_CHAR_SET, HEADER_MIME_CHAR_SET, (short) 1);
        else
            tmpOutStream.write(to_name.getBytes(HEADER_BASE_CHAR_SET));


        tmpOutStream.write("\" <".getBytes());

        tmpOutStream.write(to_email.getBytes());

        tmpOutStream.write(">\r\n".getBytes());


        // REPLY_TO Header.
        tmpOutStream.write("Reply-to: <".getBytes());

        // Falls back to the already substituted sender address. A REPLY_TO value is written as
        // given, without placeholder substitution.
        tmpOutStream.write(prop.getProperty("REPLY_TO", from_email).getBytes());

        tmpOutStream.write(">\r\n".getBytes());


        // SUBJECT Header.
        tmpOutStream.write("Subject: ".getBytes(HEADER_BASE_CHAR_SET));

        // The subject always goes through putSubjectToStream, which receives the encode flag
        // instead of this method branching on it.
        MimeConvertor.putSubjectToStream(tmpOutStream, subject, HEADER_BASE_CHAR_SET, HEADER_MIME_CHAR_SET, HEADER_ENCODE);

        tmpOutStream.write("\r\n".getBytes());


        // DATE Header.
        tmpOutStream.write("Date: ".getBytes());

        tmpOutStream.write(Cal.getHeaderDate().getBytes());

        tmpOutStream.write("\r\n".getBytes());


        // X-WORKER_ID Header.
        tmpOutStream.write("X-WORKER_ID: <".getBytes());

        // Records the name of the thread that rendered the headers.
        tmpOutStream.write((Thread.currentThread().getName()).getBytes());

        tmpOutStream.write(">\r\n".getBytes());


        if(mail_id!=null){
            // X-MAIL_ID Header.
            tmpOutStream.write("X-MAIL_ID: <".getBytes());

            tmpOutStream.write(mail_id.toString().getBytes());

            tmpOutStream.write(">\r\n".getBytes());
        }


        if(member_id!=null){
            // X-MEMBER_ID Header.
            tmpOutStream.write("X-MEMBER_ID: <".getBytes());

            // Only the member id among the tracking values is encoded with the base header
            // charset.
            tmpOutStream.write(member_id.toString().getBytes(HEADER_BASE_CHAR_SET));

            tmpOutStream.write(">\r\n".getBytes());
        }



        if(send_type!=null){
            // X-SEND_TYPE Header.
            tmpOutStream.write("X-SEND_TYPE: <".getBytes());

            tmpOutStream.write(send_type.toString().getBytes());

            tmpOutStream.write(">\r\n".getBytes());
        }


        // Extra headers come last and carry their own CRLFs from setEtcHeader. No blank separator
        // line is written here, so any separator before a body is the caller's job.
        if(tbl_id!=null){
            // X-LIST_TABLE Header.
            tmpOutStream.write("X-LIST_TABLE: <".getBytes());

            tmpOutStream.write(tbl_id.toString().getBytes());

            tmpOutStream.write(">\r\n".getBytes());
        }


        // ETC HEADER.
        tmpOutStream.write( etc_header_string.getBytes() );

    }

    /**
     * Builds a part boundary from the boundary date and the current millisecond, e.g.
     * `_nextpart_<date>.<millis>`.
     */
    protected String getBoundaryString(){


        return "_nextpart_" + Cal.getBoundaryDate() + "." + System.currentTimeMillis();
    }


    /**
     * Renders the first message with no schedule info and returns it Base64-encoded.
     */
    @Override
    public String getPreViewMailBody(Object info1, Object info2, Properties prop) throws Exception{


        String content =  ((Message) myMessages.get(0)).getStringMessage(info1, info2, null);


        return BASE64.encode(content);


    }

    /**
     * Same rendering as the preview, returned as plain text.
     */
    @Override
    public String getSpoolPrev(Object info1, Object info2, Properties prop) throws Exception{


        String content =  ((Message) myMessages.get(0)).getStringMessage(info1, info2, null);


        return content;


    }

    @Override
    protected void finalize() throws Throwable {
    }


}
