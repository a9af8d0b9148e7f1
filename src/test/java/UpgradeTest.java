/*
 * Drives the Upgrade applet end to end against a SwitchStub that serves a temporary flash folder
 * and a TFTP folder. setUp seeds flash with an old image and old copies of the HTML files. Each
 * test builds an image tar with the system tar command, then starts the applet through UpgradeHost
 * with the page parameters a browser would pass, and waits on its work thread. The assertions then
 * inspect the flash folder, the boot name the stub recorded and the applet's msg field.
 */
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

//
// Runs the applet as the host starts it, against the stand-in switch.
//
class UpgradeTest {

  // the html files that Upgrade.saveFiles() saves
  static final String[] HTML = {"menu.html.gz", "versioning.html.gz", "bar.gif", "logohome.html.gz",
    "system.html.gz", "upgframe.html.gz", "upgrade.html.gz", "upgradeM.html.gz", "Upgrade.class",
    "closewin.html.gz"};

  @TempDir Path dir;
  Path flash;
  SwitchStub sw;

  @BeforeEach
  void setUp() throws IOException {
    flash = dir.resolve("flash");
    Files.createDirectories(flash.resolve("html"));
    Files.writeString(flash.resolve("c2900XL-old.bin"), "old image");
    for (String f : HTML) {
      Files.writeString(flash.resolve("html/" + f), "old " + f);
    }
    // Port 0 lets the system pick a free port, which run reads back through sw.port(). The stub
    // reports 3000000 bytes as the total flash, which is what the 8Mb refusal case compares
    // against.
    sw = new SwitchStub(0, flash, dir.resolve("tftp"), 3000000);   // a 4 Mb device
  }

  @AfterEach
  void tearDown() throws IOException {
    // Closing the server socket ends the stub's accept loop, so each test gets its own switch.
    sw.stop();
  }

  // tftp/images/new.tar with info, info.ver (if withVer), c2900XL-new.bin and new html files
  void makeTar(String minDram, boolean withVer) throws Exception {
    Path stage = dir.resolve("stage");
    Files.createDirectories(stage.resolve("html"));
    Files.createDirectories(dir.resolve("tftp/images"));
    // Only image_min_dram varies between calls; "8" is what triggers the 8Mb-versus-4 Mb refusal.
    // info and info.ver get the same text.
    String info = "image_name: c2900XL-new.bin\nimage_file_size: 9\nimage_min_dram: " + minDram
      + "\ntar_file_size_k: 20\n";
    Files.writeString(stage.resolve("info"), info);
    Files.writeString(stage.resolve("info.ver"), info);
    Files.writeString(stage.resolve("c2900XL-new.bin"), "new image");
    for (String f : HTML) {
      Files.writeString(stage.resolve("html/" + f), "new " + f);
    }
    // info is stored first, then the image, then html. info.ver is appended last, and only when
    // withVer is set; incompleteTarRollsBack leaves it out.
    List<String> cmd = new ArrayList<String>(List.of("tar", "-cf", dir.resolve("tftp/images/new.tar").toString(),
      "-C", stage.toString(), "info", "c2900XL-new.bin", "html"));
    if (withVer) {
      cmd.add("info.ver");
    }
    // inheritIO shows tar's errors in the test output. A nonzero exit fails the test before the
    // applet runs, so a tar command must be on the PATH.
    assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
  }

  Upgrade run(String... params) throws Exception {
    Upgrade applet = new Upgrade();
    applet.setStub(new UpgradeHost(new URL("http://127.0.0.1:" + sw.port() + "/"), params));
    applet.init();
    // init starts workThread, and joining it waits for the whole upgrade or refusal so the
    // assertions see the final state. start() is not called here, unlike UpgradeHost.main.
    applet.workThread.join();
    return applet;
  }

  String read(String name) throws IOException {
    return Files.readString(flash.resolve(name));
  }

  // every file in flash but info, which the first "tar /x ... info" extracts
  Map<String, String> flashFiles() throws IOException {
    Map<String, String> files = new TreeMap<String, String>();
    try (Stream<Path> walk = Files.walk(flash)) {
      // Casting the method reference to Iterable lets the stream be walked with a for-each loop.
      for (Path f : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
        if (!f.getFileName().toString().equals("info")) {
          files.put(flash.relativize(f).toString(), Files.readString(f));
        }
      }
    }
    return files;
  }

  @Test
  void upgradePutsTheNewImageUnderTheRunningName() throws Exception {
    makeTar("4", true);
    run("ipAddr=127.0.0.1", "tarImg=images/new.tar", "Image=c2900XL-old.bin", "retName=1");

    assertEquals("new image", read("c2900XL-old.bin"));
    assertFalse(Files.exists(flash.resolve("c2900XL-new.bin")));
    // boot holds the name the stub took from the last "boot ... flash:NAME" command.
    assertEquals("c2900XL-old.bin", sw.boot);
    for (String f : HTML) {
      assertEquals("new " + f, read("html/" + f));
    }
  }

  @Test
  void downloadKeepsTheNewNameAndDeletesTheOldImage() throws Exception {
    makeTar("4", true);
    run("ipAddr=127.1.1.1", "tarImg=images/new.tar", "Image=c2900XL-old.bin", "retName=0");

    assertEquals("new image", read("c2900XL-new.bin"));
    assertFalse(Files.exists(flash.resolve("c2900XL-old.bin")));
    assertEquals("c2900XL-new.bin", sw.boot);
  }

  @Test
  void incompleteTarRollsBack() throws Exception {
    // Without info.ver the tar lacks a member that the applet extracts. The test expects the old
    // HTML files back, html/tmp emptied and the old image still booted.
    makeTar("4", false);
    Upgrade applet = run("ipAddr=127.1.1.1", "tarImg=images/new.tar", "Image=c2900XL-old.bin", "retName=1");

    assertEquals("(tar /x) Could not copy all the files to the switch.", applet.msg);
    for (String f : HTML) {
      assertEquals("old " + f, read("html/" + f));
    }
    try (Stream<Path> tmp = Files.list(flash.resolve("html/tmp"))) {
      assertEquals(0, tmp.count());
    }
    assertEquals("old image", read("c2900XL-old.bin"));
    assertFalse(Files.exists(flash.resolve("c2900XL-new.bin")));
    assertEquals("c2900XL-old.bin", sw.boot);
  }

  @Test
  void failedSaveKeepsTheHtmlFilesAndRollsBack() throws Exception {
    makeTar("4", true);
    // A regular file at html/tmp makes the stub's Files.createDirectories throw when it copies
    // into html/tmp. serve swallows the exception and closes the socket without an answer, so the
    // applet reports a failed command.
    Files.writeString(flash.resolve("html/tmp"), "a file, so the switch can't save into html/tmp");
    Upgrade applet = run("ipAddr=127.1.1.1", "tarImg=images/new.tar", "Image=c2900XL-old.bin", "retName=1");

    assertEquals("Could not send a command to the switch.", applet.msg);
    for (String f : HTML) {
      assertEquals("old " + f, read("html/" + f));
    }
    assertEquals("old image", read("c2900XL-old.bin"));
    assertEquals("c2900XL-old.bin", sw.boot);
  }

  @Test
  void refusalsLeaveTheSwitchAsItWas() throws Exception {
    makeTar("8", true);
    // Only bad.tar is built from this info, which lacks the size fields. new.tar was already built
    // with image_min_dram 8.
    Files.writeString(dir.resolve("stage/info"), "image_name: c2900XL-new.bin\n");   // no sizes
    assertEquals(0, new ProcessBuilder("tar", "-cf", dir.resolve("tftp/images/bad.tar").toString(),
      "-C", dir.resolve("stage").toString(), "info").start().waitFor());
    Map<String, String> before = flashFiles();
    // Each row holds the expected msg and three parameters. "127.1.1" has three parts,
    // "images/..." puts a slash in the image name, "%" is in the tar name, none.tar is absent so
    // the stub answers with its "%Error opening" text, bad.tar lacks the sizes, and new.tar asks
    // for 8Mb.
    String[][] cases = {
      {"Invalid IP Address.", "ipAddr=127.1.1", "tarImg=images/new.tar", "Image=c2900XL-old.bin"},
      {"Invalid image name.", "ipAddr=127.1.1.1", "tarImg=images/new.tar", "Image=images/c2900XL-old.bin"},
      {"Invalid file name.", "ipAddr=127.1.1.1", "tarImg=images/new%.tar", "Image=c2900XL-old.bin"},
      {"No such file or directory.", "ipAddr=127.1.1.1", "tarImg=images/none.tar", "Image=c2900XL-old.bin"},
      {"Unexpected answer from the switch.", "ipAddr=127.1.1.1", "tarImg=images/bad.tar", "Image=c2900XL-old.bin"},
      {"Can not copy an 8Mb image to a 4 Mb device.", "ipAddr=127.1.1.1", "tarImg=images/new.tar",
        "Image=c2900XL-old.bin"}};

    for (String[] c : cases) {
      Upgrade applet = run(c[1], c[2], c[3], "retName=1");
      assertEquals(c[0], applet.msg);
      assertEquals(before, flashFiles(), c[0]);
      // sw is shared by every row, so a boot command in any earlier row would also fail the later
      // ones.
      assertNull(sw.boot, c[0]);
    }
  }
}
