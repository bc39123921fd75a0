/*
 * Supplies JavaMail with the sender's login, read from DataClass's static EMailID and EMailPW
 * fields each time a password is requested.
 */
package com.ralsatro.carkit.benjamin.china;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class Auth extends Authenticator {

    public PasswordAuthentication getPasswordAuthentication() {
       String username = DataClass.EMailID;
       String password = DataClass.EMailPW;
       return new PasswordAuthentication(username, password);
    }
 }
