/*
 * Checks a parsed command line for required options and throws one MissingOptionException that
 * names every missing one in a message built from a localized key.
 */
package com.dalralin;

import java.util.ArrayList;
import java.util.List;

import mazz.i18n.Msg;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Options;

public class ServerOptions {
   public static void processOptions(CommandLine line, Options options, String[] required, String[] optional, String key)
         throws MissingOptionException {
      List<String> missing = new ArrayList<>();
      for (String name : required) {
         if (!line.hasOption(name)) {
            missing.add(name);
         }
      }

      if (!missing.isEmpty()) {
         // Example: with required {"a", "b", "c"} and only "b" given, missing is [a, c], passed as
         // a single argument to the message.
         throw new MissingOptionException(Msg.createMsg(key, missing).toString());
      }
   }
}
