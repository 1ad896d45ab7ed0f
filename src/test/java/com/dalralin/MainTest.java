package com.dalralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MainTest {
   // With the hidden strings the one required option is named "": no command line can hold it, so
   // ServerOptions refuses every start and Main exits with 1 before configureLogging (whose
   // System.getProperty("") would end the server thread with an IllegalArgumentException and exit 0).
   @Test
   public void startStopsOnTheRequiredOptionWithHiddenStrings() throws Exception {
      File dir = Files.createTempDirectory("main").toFile();
      File output = new File(dir, "output.txt");
      Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), Main.class.getName())
            .directory(dir).redirectErrorStream(true).redirectOutput(output).start();

      boolean ended = process.waitFor(60, TimeUnit.SECONDS);
      if (!ended) {
         process.destroyForcibly();
      }
      String text = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
      output.delete();
      dir.delete();

      assertTrue("Main still runs after 60 s: " + text, ended);
      assertEquals(text, 1, process.exitValue());
      assertFalse(text, text.contains("Exception"));
   }
}
