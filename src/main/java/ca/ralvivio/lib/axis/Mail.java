/*
 * Builds and sends one email over SMTP through the JavaMail API, with a plain-text body and
 * optional file attachments. Callers either fill recipient, subject, message and sender through
 * the setters and call postMail(), or pass them to the four-argument postMail, which sets the same
 * fields and delegates. Server settings sit in instance fields with defaults and can be replaced
 * through setMailServer before sending. Sending reports success as a boolean instead of throwing.
 */
package ca.ralvivio.lib.axis;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Mail {

    private String recipients, subject, message, from;
    /**
     * Attachment paths, read only when the message is sent; addAttachment appends here, while the
     * four-argument postMail replaces the whole list.
     */
    private List<String> attachment = new ArrayList<String>();

    private String host = "mail.sender.example";
    private String username = "nepasrepondre@sender.example";
    private String pass_mail = "<SMTP_PASSWORD>";
    private String type_transport = "smtp";
    private String prop_session = "mail.smtp.host";
    private String port = "125";
    /**
     * Static, so one value is shared by every Mail instance.
     */
    private static boolean attachLog = true;

    /**
     * Registers a handler class for each MIME type on the JVM-wide default command map, so the
     * data handlers behind text parts and the multipart container can write their content; each
     * new instance adds the entries to the same shared map again.
     */
    public Mail() {
        MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
        CommandMap.setDefaultCommandMap(mc);
    }

    /**
     * A blank or whitespace-only host leaves all four settings untouched, so they are replaced
     * together or not at all.
     */
    public void setMailServer(String host, String smtpPort, String user, String password) {
        if (host.trim().length() > 0) {
            this.setHost(host);
            this.setPort(smtpPort);
            this.setUsername(user);
            this.setPass_mail(password);
        }
    }

    /**
     * The array is copied into a fresh list that replaces any attachments added earlier, and the
     * sender is set to a fixed address, overriding setFrom.
     */
    public boolean postMail(String courriel, String subject, String message, String[] files) {

        List<String> listFile = new ArrayList<>();

        for (String s : files) {
            listFile.add(s);
        }
        this.from = "MED-Office <nepasrepondre@sender.example>";
        this.attachment = listFile;
        this.setRecipients(courriel);
        this.setSubject(subject);
        this.setMessage(message);

        return this.postMail();
    }

    private boolean isBlankOrNull(String s) {
        if (null == s || s.trim().length() == 0)
            return true;
        else
            return false;
    }

    /**
     * Returns false without contacting the server when recipient, subject, message or sender is
     * null or blank. Otherwise it builds the session, assembles a multipart message with the text
     * part first and then one part per attachment path, and sends it; any exception along the way
     * is caught and also yields false.
     */
    public boolean postMail() {

        boolean done = false;

        if (isBlankOrNull(recipients) || isBlankOrNull(subject) || isBlankOrNull(message) || isBlankOrNull(from)) {
            System.out.println("Valeurs nulles?");
            return done;
        }

        Properties props = new Properties();

        props.put(prop_session, host);
        props.put("mail.smtp.port", this.getPort());
        Session session = null;
        // A non-blank username turns on SMTP authentication and gives the session an
        // authenticator; a blank one yields a plain session.
        if (this.getUsername().trim().length() > 0) {
            props.put("mail.smtp.auth", "true");
            props.put("mail.bebug", "true");
            MyAuthenticator auth = new MyAuthenticator(this.username, this.pass_mail);
            session = Session.getInstance(props, auth);
        } else {
            session = Session.getInstance(props);
        }

        session.setDebug(false);

        try {
            Message msg = new MimeMessage(session);
            InternetAddress addressFrom = new InternetAddress(this.from);

            msg.setFrom(addressFrom);

            msg.addHeader("MyHeaderName", "myHeaderValue");

            // The recipient string is parsed as a single address, so a malformed value throws here
            // and the method returns false.
            msg.addRecipient(Message.RecipientType.TO, new InternetAddress(recipients));

            msg.setSubject(subject);

            BodyPart messageBodyPart = new MimeBodyPart();

            messageBodyPart.setText(message);

            Multipart multipart = new MimeMultipart();

            multipart.addBodyPart(messageBodyPart);

            if (null != this.attachment && this.attachment.size() > 0) {
                for (String attach : this.attachment) {
                    // Only the last path component names the attachment, e.g. "/tmp/report.pdf"
                    // becomes "report.pdf".
                    String attachName = new File(attach).getName();
                    messageBodyPart = new MimeBodyPart();

                    // The file is not read here, so a path that cannot be opened fails later
                    // inside the try and the method returns false.
                    DataSource source = new FileDataSource(attach);

                    messageBodyPart.setDataHandler(new DataHandler(source));

                    messageBodyPart.setFileName(attachName);

                    multipart.addBodyPart(messageBodyPart);
                }
            }

            msg.setContent(multipart);

            // Updates headers such as the parts' content types from the content set above before
            // the message goes out.
            msg.saveChanges();

            // A blank username passes no credentials, so the send does not log in.
            String user = isBlankOrNull(username) ? null : username;
            String password = null == user ? null : pass_mail;
            // Integer.parseInt throws NumberFormatException for a non-numeric port, which the
            // catch below turns into false.
            URLName url = new URLName(type_transport, host, Integer.parseInt(port), null, user, password);
            Transport transport = session.getTransport(url);

            transport.connect(host, user, password);

            // The finally closes the connection even when sending throws; done then stays false.
            try {
                transport.sendMessage(msg, msg.getAllRecipients());
            } finally {
                transport.close();
            }
            done = true;
        } catch (Exception e) {
            // The cause is printed; the caller gets false.
            System.out.println(e);
        }
        return done;
    }

    protected List getAttachment() {
        return attachment;
    }

    public void addAttachment(String attachment) {
        this.attachment.add(attachment);
    }

    protected String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    protected String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    protected String getRecipients() {
        return recipients;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    protected String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * The constructor writes the given name and password into the enclosing Mail's username and
     * password fields.
     */
    protected class MyAuthenticator extends Authenticator {
        protected MyAuthenticator(String uname, String pswd) {
            super();
            setUsername(uname);
            setPass_mail(pswd);
        }
    }

    protected String getHost() {
        return host;
    }

    protected void setHost(String host) {
        this.host = host;
    }

    protected String getPass_mail() {
        return pass_mail;
    }

    protected void setPass_mail(String pass_mail) {
        this.pass_mail = pass_mail;
    }

    protected String getType_transport() {
        return type_transport;
    }

    protected void setType_transport(String type_transport) {
        this.type_transport = type_transport;
    }

    protected String getUsername() {
        return username;
    }

    protected void setUsername(String username) {
        this.username = username;
    }

    protected String getProp_session() {
        return prop_session;
    }

    protected void setProp_session(String prop_session) {
        this.prop_session = prop_session;
    }

    public static final boolean isAttachLog() {
        return attachLog;
    }

    public static final void setAttachLog(boolean attachLog) {
        Mail.attachLog = attachLog;
    }

    public String getPort() {
        return port;
    }

    /**
     * Kept as text and parsed only when postMail() builds the transport address.
     */
    public void setPort(String smtpPort) {
        this.port = smtpPort;

    }
}
