/*
 * Checks the start entry through PluginJobs: plugins lists what the plug-in folder loaded, and
 * parse turns a JDBC URL into connection fields. Each answer is an exit code plus text. json()
 * requires code 0 and reads the text as JSON, while the last test expects code 2 and an error
 * line. The first loaded plug-in must live in its own module layer rather than the boot layer, and
 * its web part must share that layer.
 */
package com.evdero.plugin.hsqldb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.evdero.sqlife.PluginHost;
import com.evdero.testkit.PluginJobs;
import com.evdero.web.base.JobRunner;
import com.fasterxml.jackson.databind.JsonNode;


import org.junit.jupiter.api.Test;

/** The start loads the plug-in folder and parses JDBC URLs with it. */
class StartIT {

  static JsonNode json(String... args) throws Exception {

    String[] answer = PluginJobs.start(args);
    // The answer text doubles as the failure message, so a non-zero code shows what the start
    // printed.
    assertEquals("0", answer[0], answer[1]);
    return JobRunner.MAPPER.readTree(answer[1]);
  }

  @Test
  void loadsThePluginFolderAsPluginAndWebPlugin() throws Exception {

    PluginHost.Loaded loaded = PluginJobs.PLUGINS.getFirst();
    assertNotSame(ModuleLayer.boot(), loaded.layer());
    assertEquals("db.hsqldb", loaded.plugin().getClass().getModule().getName());
    assertEquals(loaded.layer(), loaded.web().getClass().getModule().getLayer());
    JsonNode plugin = json("plugins").get(0);
    assertEquals("HyperSQL Plugin", plugin.get("displayName").asText());
    // Two types are expected: 57 for file mode and 58 for server mode.
    assertEquals("57 HyperSQL File FILE,58 HyperSQL Server SERVER", types(plugin.get("dbTypes")));
    assertEquals("57,58", plugin.get("webDbTypes").findValuesAsText("code").stream().reduce((a, b) -> a + "," + b).orElseThrow());
  }

  private static String types(JsonNode types) {

    // findParents gathers every object holding a code field, at any depth and in document order,
    // and each becomes code, name and mode joined by spaces.
    return String.join(",", types.findParents("code").stream()
            .map(t -> t.get("code").asText() + " " + t.get("name").asText() + " " + t.get("mode").asText()).toList());
  }

  @Test
  void parsesFileMemoryAndServerUrls() throws Exception {

    // The empty value after password= still parses, and the file path becomes the host.
    JsonNode file = json("parse", "jdbc:hsqldb:file:/data/app/db;user=SA;password=");
    assertEquals("57", file.get("dbType").asText());
    assertEquals("/data/app/db", file.get("dbHost").asText());
    assertEquals("SA", file.get("dbUser").asText());

    JsonNode mem = json("parse", "jdbc:hsqldb:mem:scratch");
    // A mem: URL keeps its prefix in the host, which sets it apart from a file path.
    assertEquals("mem:scratch", mem.get("dbHost").asText());

    JsonNode server = json("parse", "jdbc:hsqldb:hsql://db.example:9002/sales;user=app;password=secret");
    assertEquals("58", server.get("dbType").asText());
    assertEquals("db.example", server.get("dbHost").asText());
    assertEquals(9002, server.get("dbPort").asInt());
    assertEquals("app", server.get("dbUser").asText());
    assertEquals("secret", server.get("dbPwd").asText());
  }

  @Test
  void anUnsupportedUrlGetsAMessage() {

    String[] answer = PluginJobs.start("parse", "jdbc:nosuchdb://host/db");
    assertEquals("2", answer[0]);
    assertEquals("error: no plug-in supports the JDBC URL jdbc:nosuchdb://host/db", answer[1].strip());
  }
}
