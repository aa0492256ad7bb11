import java.util.Arrays;

import ca.ralvivio.lib.axis.Mail;

/**
 * Sends one mail the way a calling program does.
 * Arguments: host port user password to subject message [file ...]
 */
public class SendMail {

    public static void main(String[] args) {
        Mail mail = new Mail();
        mail.setMailServer(args[0], args[1], args[2], args[3]);
        String[] files = Arrays.copyOfRange(args, 7, args.length);
        boolean sent = mail.postMail(args[4], args[5], args[6], files);
        System.out.println(sent ? "Sent." : "Not sent.");
    }
}
