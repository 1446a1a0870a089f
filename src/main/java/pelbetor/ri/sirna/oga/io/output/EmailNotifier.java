/*
 * Sends one plain-text message per completed calculation to the e-mail address of the person who
 * asked for it, naming the experiment by ID and name. Mail settings are read from the system
 * properties on each call. Any mail failure, including a malformed address, is thrown as a
 * MessagingException, which OraCalculateThread wraps with the experiment ID.
 */
package pelbetor.ri.sirna.oga.io.output;

import pelbetor.ri.ldap.PersonRecordIF;
import pelbetor.ri.sirna.oga.data.Experiment;
import pelbetor.ri.sirna.oga.io.input.SIRNASourceIF;
import pelbetor.ri.sirna.oga.main.CalculateListenerIF;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * E-mails the requesting user that the analysis of an experiment has ended. The SMTP host, port
 * and sender come from the standard mail.smtp.host, mail.smtp.port and mail.from settings.
 */
public class EmailNotifier implements CalculateListenerIF {
  private PersonRecordIF requestedBy;

  public EmailNotifier(PersonRecordIF requestedBy) {
    this.requestedBy = requestedBy;
  }

  public void calculationComplete(SIRNASourceIF source) throws MessagingException {
    Experiment experiment = source.getExperiment();
    MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
    message.setFrom();
    message.setRecipient(Message.RecipientType.TO, new InternetAddress(requestedBy.getEmail()));
    message.setSubject("OGA analysis of experiment " + experiment.getExperimentID() + " completed");
    message.setText("Dear " + requestedBy.getName() + ",\n\nthe OGA analysis of experiment "
                    + experiment.getExperimentID() + " (" + experiment.getExperimentName() + ") has completed.\n");
    // Transport.send connects, sends and closes in one call, using the session the message was
    // built with.
    Transport.send(message);
  }
}
