//
// Stand-in for the switch (a device) and the TFTP server it pulls images from:
// an HTTP server on 127.0.0.1 that carries out the applet's IOS-style commands
// on a flash folder, reading image tars from a TFTP folder. A plain socket
// server: the JDK's HttpServer refuses the applet's "//exec//..." requests.
//
//   java stubs/SwitchStub.java PORT FLASH_DIR TFTP_DIR FLASH_BYTES
//
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class SwitchStub {

  private ServerSocket server;
  private Path flash;
  private Path tftp;
  private long flashBytes;
  public volatile String boot;   // the image the switch boots

  public SwitchStub(int port, Path flash, Path tftp, long flashBytes) throws IOException {
    this.flash = flash;
    this.tftp = tftp;
    this.flashBytes = flashBytes;
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    new Thread(this::serve).start();
  }

  public int port() { return server.getLocalPort(); }

  public void stop() throws IOException { server.close(); }

  private void serve() {
    while (!server.isClosed()) {
      try (Socket socket = server.accept()) {
        answer(socket);
      }
      catch (IOException | RuntimeException e) {
      }
    }
  }

  //
  // "/" separates words, "%5c/" is a "/" inside a word, "CR" ends the command
  //
  private void answer(Socket socket) throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), ISO_8859_1));
    String path = in.readLine().split(" ")[1];
    while (!in.readLine().isEmpty()) {
    }
    List<String> words = new ArrayList<String>();
    for (String word : path.split("(?<!%5c)/")) {
      if (!word.isEmpty()) {
        words.add(word.replace("%5c/", "/"));
      }
    }
    List<String> cmd = words.subList(1, words.size() - (words.get(words.size() - 1).equals("CR") ? 1 : 0));
    System.out.println(String.join(" ", cmd));

    byte[] body = ("<HTML><BODY><PRE>\r\n<FORM METHOD=POST ACTION=\"" + path + "\">\r\n" + run(cmd)
      + "\r\n</FORM>\r\n</PRE></BODY></HTML>\r\n").getBytes(ISO_8859_1);
    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length
      + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
    socket.getOutputStream().write(body);
  }

  private String run(List<String> cmd) throws IOException {
    switch (cmd.get(0)) {
      case "tar":
        return tar(cmd.get(2), cmd.size() > 4 ? cmd.get(4) : null);
      case "more":
        if (!Files.exists(file(cmd.get(1)))) {
          return noFile(cmd.get(1));
        }
        return new String(Files.readAllBytes(file(cmd.get(1))), ISO_8859_1).replace("\n", "\r\n");
      case "dir":
        if (cmd.get(3).equals("total")) {
          return "" + flashBytes;
        }
        try (Stream<Path> files = Files.walk(flash)) {
          return "" + (flashBytes - files.filter(Files::isRegularFile).mapToLong(f -> f.toFile().length()).sum());
        }
      case "copy":
      case "ren":
      case "del":
        Path from = file(cmd.get(1));
        if (from.getFileName().toString().equals("*")) {
          try (Stream<Path> files = Files.list(from.getParent())) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
              Files.delete(f);
            }
          }
          return "";
        }
        if (!Files.exists(from)) {
          return noFile(cmd.get(1));
        }
        if (cmd.get(0).equals("del")) {
          Files.delete(from);
          return "";
        }
        Path to = file(cmd.get(2));
        Files.createDirectories(to.getParent());
        if (cmd.get(0).equals("copy")) {
          Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
        else {
          Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
        return "";
      case "boot":
        boot = cmd.get(2).substring("flash:".length());
        return "";
      default:
        // Commands the stub does not handle get an empty answer, which looks like success; a real
        // switch answers unknown input with an error.
        return "";
    }
  }

  //
  // tar /x tftp://IP/PATH flash: [NAME]: extract the tar (only NAME if given) into flash
  //
  private String tar(String url, String name) throws IOException {
    // The host in the tftp URL is discarded, so any address reaches the same local folder; a real
    // switch would fetch the file from that host.
    Path tarFile = tftp.resolve(url.replaceFirst("tftp://[^/]*/", ""));
    if (!Files.exists(tarFile)) {
      return noFile(url);
    }
    byte[] tar = Files.readAllBytes(tarFile);
    StringJoiner out = new StringJoiner("\r\n");
    int pos = 0;
    while (pos + 512 <= tar.length && tar[pos] != 0) {
      String entry = new String(tar, pos, 100, ISO_8859_1).replaceFirst("\0.*", "");
      int size = Integer.parseInt(new String(tar, pos + 124, 12, ISO_8859_1).trim(), 8);
      byte type = tar[pos + 156];
      pos += 512;
      if (pos + size > tar.length) {
        out.add("Premature end of tar file");
        break;
      }
      if ((type == '0' || type == 0) && (name == null || name.equals(entry))) {
        Path to = flash.resolve(entry);
        Files.createDirectories(to.getParent());
        Files.write(to, Arrays.copyOfRange(tar, pos, pos + size));
        out.add("extracting " + entry + " (" + size + " bytes)");
      }
      pos += (size + 511) / 512 * 512;
    }
    return out.toString();
  }

  private Path file(String word) {
    return flash.resolve(word.substring("flash:".length()));
  }

  private String noFile(String word) {
    return "%Error opening " + word + " (No such file or directory)";
  }

  public static void main(String[] args) throws IOException {
    SwitchStub stub = new SwitchStub(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]),
      Long.parseLong(args[3]));
    System.out.println("switch on http://127.0.0.1:" + stub.port() + "/");
  }
}
