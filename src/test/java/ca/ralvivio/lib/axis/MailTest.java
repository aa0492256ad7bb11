package ca.ralvivio.lib.axis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

public class MailTest {

    @Rule
    public GreenMailRule server = new GreenMailRule(new ServerSetup(3025, "127.0.0.1", "smtp"));
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Mail localMail() {
        Mail mail = new Mail();
        // With an empty user and password and no account on the server, these tests expect mail to
        // be sent without a login.
        mail.setMailServer("127.0.0.1", "3025", "", "");
        return mail;
    }

    private File file(String name, String content) throws Exception {
        // A new subfolder for each call lets two files share a name without clashing.
        File f = new File(folder.newFolder(), name);
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f;
    }

    private Multipart received() throws Exception {
        return (Multipart) server.getReceivedMessages()[0].getContent();
    }

    @Test
    public void postMailSendsTextAndFilesAsAttachments() throws Exception {
        Mail mail = localMail();
        // This attachment is added before postMail is given its own files. The part count of 3
        // below (text plus the two given files) expects this earlier attachment to be left out.
        mail.addAttachment(file("earlier.txt", "dropped").getPath());
        String[] files = { file("rapport.pdf", "PDF content").getPath(), file("notes.txt", "notes").getPath() };

        assertTrue(mail.postMail("dest@receiver.example", "Rapport", "Bonjour", files));

        MimeMessage msg = server.getReceivedMessages()[0];
        // No setFrom call is made, so a fixed default sender is expected.
        assertEquals("MED-Office <nepasrepondre@sender.example>", msg.getFrom()[0].toString());
        assertEquals("dest@receiver.example", msg.getAllRecipients()[0].toString());
        assertEquals("Rapport", msg.getSubject());
        Multipart parts = received();
        assertEquals(3, parts.getCount());
        assertEquals("Bonjour", parts.getBodyPart(0).getContent());
        BodyPart pdf = parts.getBodyPart(1);
        assertEquals("rapport.pdf", pdf.getFileName());
        assertEquals("PDF content", GreenMailUtil.getBody(pdf));
        assertEquals("notes.txt", parts.getBodyPart(2).getFileName());
    }

    @Test
    public void blankHostKeepsTheEarlierServer() throws Exception {
        Mail mail = localMail();
        // A blank host is expected to leave the earlier settings in place, so the mail still
        // reaches the local server.
        mail.setMailServer(" ", "1", "other", "x");

        assertTrue(mail.postMail("dest@receiver.example", "S", "M", new String[0]));
        assertEquals(1, server.getReceivedMessages().length);
    }

    @Test
    public void composedMailIsSentWithItsOwnFrom() throws Exception {
        Mail mail = localMail();
        mail.setRecipients("dest@receiver.example");
        mail.setSubject("Composé");
        mail.setMessage("Texte");
        mail.setFrom("moi@sender.example");
        mail.addAttachment(file("a.txt", "A").getPath());

        assertTrue(mail.postMail());

        assertEquals("moi@sender.example", server.getReceivedMessages()[0].getFrom()[0].toString());
        // Part 0 is the text, so the file added through addAttachment is expected as the second
        // part.
        assertEquals("a.txt", received().getBodyPart(1).getFileName());
    }

    @Test
    public void missingFieldsSendNothing() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured to check the message printed for each rejected call. The
        // finally block restores it even if an assertion fails.
        System.setOut(new PrintStream(printed));
        try {
            assertFalse(localMail().postMail(null, "S", "M", new String[0]));
            assertFalse(localMail().postMail("dest@receiver.example", "  ", "M", new String[0]));
        } finally {
            System.setOut(out);
        }
        // One line is expected per rejected call, and trim drops the trailing line separator.
        assertEquals("Valeurs nulles?" + System.lineSeparator() + "Valeurs nulles?", printed.toString().trim());
        assertEquals(0, server.getReceivedMessages().length);
    }

    @Test
    public void usernameLogsInWithItsPassword() {
        // Creating this account makes the server check the credentials that postMail logs in with.
        server.setUser("user", "secret");
        Mail mail = new Mail();
        mail.setMailServer("127.0.0.1", "3025", "user", "secret");
        assertTrue(mail.postMail("dest@receiver.example", "S", "M", new String[0]));

        // The same Mail with a wrong password is expected to fail its login and return false, so
        // the count stays at one.
        mail.setMailServer("127.0.0.1", "3025", "user", "wrong");
        assertFalse(mail.postMail("dest@receiver.example", "S", "M", new String[0]));
        assertEquals(1, server.getReceivedMessages().length);
    }

    @Test
    public void failuresAreReturnedAsFalse() throws Exception {
        int closedPort;
        // Port 0 asks for any free port. Closing the socket leaves that port with nothing
        // listening, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Mail unreachable = new Mail();
        unreachable.setMailServer("127.0.0.1", String.valueOf(closedPort), "", "");
        assertFalse(unreachable.postMail("dest@receiver.example", "S", "M", new String[0]));

        assertFalse(localMail().postMail("not an address", "S", "M", new String[0]));
        String missing = new File(folder.getRoot(), "missing.pdf").getPath();
        assertFalse(localMail().postMail("dest@receiver.example", "S", "M", new String[] { missing }));

        Mail badPort = localMail();
        // A non-numeric port is expected to show up as a false return from postMail rather than an
        // exception.
        badPort.setPort("smtp");
        assertFalse(badPort.postMail("dest@receiver.example", "S", "M", new String[0]));
        assertEquals(0, server.getReceivedMessages().length);
    }
}
