/*
 * Parses an `sms:` or `smsto:` link into a recipient and an optional message body. It drops any
 * fragment, then decodes and checks the recipient. The body comes from the first `body` query
 * parameter.
 */
package ca.dalvonor.widget;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

final class SmsLink {
  final String recipient;
  final String body;

  private SmsLink(String recipient, String body) {
    this.recipient = recipient;
    this.body = body;
  }

  private static String decode(String value) {
    try {
      return URLDecoder.decode(value, "UTF-8");
    } catch (UnsupportedEncodingException impossible) {
      throw new IllegalArgumentException(impossible);
    }
  }

  static SmsLink parse(String value) {
    if (value == null || (!value.startsWith("sms:") && !value.startsWith("smsto:"))) {
      throw new IllegalArgumentException("Invalid SMS link");
    }

    // Everything after the first colon, which covers both schemes.
    String content = value.substring(value.indexOf(':') + 1);
    int hash = content.indexOf('#');
    if (hash >= 0) content = content.substring(0, hash);

    int question = content.indexOf('?');
    String recipientPart = question < 0 ? content : content.substring(0, question);
    // Keep a literal '+' in the number instead of decoding it to a space.
    String recipient = decode(recipientPart.replace("+", "%2B"));
    // After decoding, only digits, +, parentheses, space, dot, comma, semicolon and hyphen may
    // remain; an empty recipient passes.
    if (!recipient.matches("[+0-9() .,;\\-]*")) {
      throw new IllegalArgumentException("Invalid SMS recipient");
    }

    if (question >= 0) {
      // The first parameter named `body` wins, and one without "=" gives an empty body. Here '+'
      // decodes to a space, unlike in the recipient.
      for (String parameter : content.substring(question + 1).split("&")) {
        int equals = parameter.indexOf('=');
        String name = decode(equals < 0 ? parameter : parameter.substring(0, equals));
        if (name.equals("body")) {
          return new SmsLink(recipient, decode(equals < 0 ? "" : parameter.substring(equals + 1)));
        }
      }
    }

    // With no `body` parameter the body stays null.
    return new SmsLink(recipient, null);
  }
}
