/*
 * Drives an image upgrade on a network device from inside an applet, talking to the device's web
 * server by requesting command URLs built on the applet's code base. init reads the tag parameters
 * and starts a worker thread whose run calls doUpgrade once. doUpgrade validates the inputs, pulls
 * an info file out of the remote tar archive, checks flash size and free space, backs up the web
 * files, extracts the archive, and then either rolls back or tidies up image files. sndCmd fires a
 * command without reading the reply, while getHttpResponse polls for a full reply page. The
 * processing state and msg are shared with paint, which shows progress or the outcome.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Runs as its own Runnable so the long sequence of device requests happens off the painting
 * thread; repaint is called once doUpgrade reaches an outcome.
 */
public class Upgrade extends Applet implements Runnable {

  private Vector mFileList     = new Vector(10);
  private int fontSize		   = 40;
  private String tarName       = new String("");
  /**
   * Holds one of WAIT, DONE or FAILED. sndCmd and getHttpResponse can set FAILED from inside any
   * step, and nothing sets it back to WAIT after init, so one failed command marks the whole run
   * failed.
   */
  private int processing;
  private final int WAIT   =  1;
  private final int DONE   =  2;
  private final int FAILED =  3;

  Thread workThread;

  /**
   * doUpgrade rewrites this with the failure reason; while waiting, paint appends to it.
   */
  String msg  =  new String("Upgrade in progress, please wait...");
  String ipParm  =  new String("null");
  String fileParm  =  new String("null");
  String curImgParm  = new String("null");
  String retNameParm  =  new String("null");
  /**
   * Base URL of the device, taken from getCodeBase in doUpgrade. Every command string is appended
   * to it, so it must be set before saveFiles, rstFiles or delFiles run.
   */
  String mSwitchURL;

  //
  // send a command to switch
  //
  public void sndCmd(String fullCmd){
    try {
       URL nextUrl = new URL(fullCmd);
       InputStream instr = nextUrl.openStream();
       instr.close();
       Thread.sleep(200);
       return;
    }
    catch (Exception e) {
        System.out.println("exception during SndCmd:");
        System.out.println(fullCmd);
        processing = FAILED;
        return;
    }
  }

  /**
   * Deletes the ten backup copies that saveFiles put in html\tmp\ (%5c is a URL-encoded
   * backslash); rstFiles calls it after copying them back. A failed delete marks the run FAILED,
   * but the remaining deletes are still sent.
   */
  public void delFiles() {
    String delMenuCmd   = new String("/exec//del/flash:html%5c/tmp%5c/menu.html" + ".gz/CR");
    String delVerCmd    = new String("/exec//del/flash:html%5c/tmp%5c/versioning" + ".html.gz/CR");
    String delGifCmd    = new String("/exec//del/flash:html%5c/tmp%5c/bar.gif" + "/CR");
    String delLogoCmd   = new String("/exec//del/flash:html%5c/tmp%5c/logohome" + ".html.gz/CR");
    String delSysCmd    = new String("/exec//del/flash:html%5c/tmp%5c/system" + ".html.gz/CR");
    String delFrameCmd  = new String("/exec//del/flash:html%5c/tmp%5c/upgframe" + ".html.gz/CR");
    String delUpgrdCmd  = new String("/exec//del/flash:html%5c/tmp%5c/upgrade" + ".html.gz/CR");
    String delUpgrdMCmd = new String("/exec//del/flash:html%5c/tmp%5c/upgradeM" + ".html.gz/CR");
    String delUpJavCmd  = new String("/exec//del/flash:html%5c/tmp%5c/Upgrade" + ".class/CR");
    String delClseCmd   = new String("/exec//del/flash:html%5c/tmp%5c/closewin" + ".html.gz/CR");

    sndCmd(mSwitchURL + delMenuCmd);
    sndCmd(mSwitchURL + delVerCmd);
    sndCmd(mSwitchURL + delGifCmd);
    sndCmd(mSwitchURL + delLogoCmd);
    sndCmd(mSwitchURL + delSysCmd);
    sndCmd(mSwitchURL + delFrameCmd);
    sndCmd(mSwitchURL + delUpgrdCmd);
    sndCmd(mSwitchURL + delUpgrdMCmd);
    sndCmd(mSwitchURL + delUpJavCmd);
    sndCmd(mSwitchURL + delClseCmd);

    try {
        Thread.sleep(750);
    }
    catch (InterruptedException e) {
    }
    return;

  }



  /**
   * Copies the same ten web-interface files from html\ to html\tmp\ so they survive the wildcard
   * delete in doUpgrade that precedes extraction. The list must match rstFiles and delFiles file
   * for file.
   */
  public void saveFiles() {
    String savMenuCmd   = new String("/exec//copy/flash:html%5c/menu.html" 
      + ".gz/flash:html%5c/tmp%5c/menu.html.gz/CR");
    String savVerCmd    = new String("/exec//copy/flash:html%5c/versioning" 
      + ".html.gz/flash:html%5c/tmp%5c/versioning.html.gz/CR");
    String savGifCmd    = new String("/exec//copy/flash:html%5c/bar" 
      + ".gif/flash:html%5c/tmp%5c/bar.gif/CR");
    String savLogoCmd   = new String("/exec//copy/flash:html%5c/logohome" 
      + ".html.gz/flash:html%5c/tmp%5c/logohome.html.gz/CR");
    String savSysCmd    = new String("/exec//copy/flash:html%5c/system" 
      + ".html.gz/flash:html%5c/tmp%5c/system.html.gz/CR");
    String savFrameCmd  = new String("/exec//copy/flash:html%5c/upgframe"
      + ".html.gz/flash:html%5c/tmp%5c/upgframe.html.gz/CR");
    String savUpgrdCmd  = new String("/exec//copy/flash:html%5c/upgrade" 
      + ".html.gz/flash:html%5c/tmp%5c/upgrade.html.gz/CR");
    String savUpgrdMCmd = new String("/exec//copy/flash:html%5c/upgradeM" 
      + ".html.gz/flash:html%5c/tmp%5c/upgradeM.html.gz/CR");
    String savUpJavCmd  = new String("/exec//copy/flash:html%5c/Upgrade"
      + ".class/flash:html%5c/tmp%5c/Upgrade.class/CR");
    String savClseCmd   = new String("/exec//copy/flash:html%5c/closewin" 
      + ".html.gz/flash:html%5c/tmp%5c/closewin.html.gz/CR");

    sndCmd(mSwitchURL + savMenuCmd);
    sndCmd(mSwitchURL + savVerCmd);
    sndCmd(mSwitchURL + savGifCmd);
    sndCmd(mSwitchURL + savLogoCmd);
    sndCmd(mSwitchURL + savSysCmd);
    sndCmd(mSwitchURL + savFrameCmd);
    sndCmd(mSwitchURL + savUpgrdCmd);
    sndCmd(mSwitchURL + savUpgrdMCmd);
    sndCmd(mSwitchURL + savUpJavCmd);
    sndCmd(mSwitchURL + savClseCmd);

    try {
        Thread.sleep(750);
    }
    catch (InterruptedException e) {
    }

    return;

  }


  /**
   * Copies each backup from html\tmp\ back into html\, waits, then removes the backups through
   * delFiles. Only the failure path of doUpgrade calls it.
   */
  public void rstFiles() {
    String restMenuCmd   = new String("/exec//copy/flash:html%5c/tmp%5c/menu" 
      + ".html.gz/flash:html%5c/menu.html.gz/CR");
    String restVerCmd    = new String("/exec//copy/flash:html%5c/tmp%5c/versioning" 
      + ".html.gz/flash:html%5c/versioning.html.gz/CR");
    String restGifCmd    = new String("/exec//copy/flash:html%5c/tmp%5c/bar" 
      + ".gif/flash:html%5c/bar.gif/CR"); 
    String restLogoCmd   = new String("/exec//copy/flash:html%5c/tmp%5c/logohome"
      + ".html.gz/flash:html%5c/logohome.html.gz/CR");
    String restSysCmd    = new String("/exec//copy/flash:html%5c/tmp%5c/system"
      + ".html.gz/flash:html%5c/system.html.gz/CR");
    String restFrameCmd  = new String("/exec//copy/flash:html%5c/tmp%5c/upgframe"
     + ".html.gz/flash:html%5c/upgframe.html.gz/CR");
    String restUpgrdCmd  = new String("/exec//copy/flash:html%5c/tmp%5c/upgrade" 
     + ".html.gz/flash:html%5c/upgrade.html.gz/CR");
    String restUpgrdMCmd = new String("/exec//copy/flash:html%5c/tmp%5c/upgradeM"
     + ".html.gz/flash:html%5c/upgradeM.html.gz/CR");
    String restUpJavCmd  = new String("/exec//copy/flash:html%5c/tmp%5c/Upgrade"
     + ".class/flash:html%5c/Upgrade.class/CR");
    String restClseCmd   = new String("/exec//copy/flash:html%5c/tmp%5c/closewin"
     + ".html.gz/flash:html%5c/closewin.html.gz/CR");

    sndCmd(mSwitchURL + restMenuCmd);
    sndCmd(mSwitchURL + restVerCmd);
    sndCmd(mSwitchURL + restGifCmd);
    sndCmd(mSwitchURL + restLogoCmd);
    sndCmd(mSwitchURL + restSysCmd);
    sndCmd(mSwitchURL + restFrameCmd);
    sndCmd(mSwitchURL + restUpgrdCmd);
    sndCmd(mSwitchURL + restUpgrdMCmd);
    sndCmd(mSwitchURL + restUpJavCmd);
    sndCmd(mSwitchURL + restClseCmd);

    try {
        Thread.sleep(750);
    }
    catch (InterruptedException e) {
    }

    delFiles();

    return;

  }


  /**
   * Performs the whole upgrade in order, returning early with msg and FAILED on any bad input or
   * unexpected reply. The info file is fetched and checked before any image is renamed, and web
   * files are saved before html\* is deleted. retName "1" means the new image takes the current
   * image's name afterwards; any other value is the download case, where only the old copy is
   * removed.
   */
  public void doUpgrade(String tarFile, String tftpIpAddr, 
	  String currentImage, String retName){

    String tarCmd, spaceAvailCmd, moreCmd, bootCmd,
	  renameCmd, filePath, totalSpaceCmd, delTmpCmd;

    bootCmd       = "/configure//boot/system/flash:";
    spaceAvailCmd = "/exec//dir/flash:/space/avail/CR";
    delTmpCmd     = "/exec//del/flash:html%5c/*/CR";
    moreCmd       = "/exec//more/flash:info/CR";
    renameCmd     = "/exec//ren/flash:";
    tarCmd        = "/exec//tar/%5c/x/tftp:%5c/%5c/";
    totalSpaceCmd = "/exec//dir/flash:/space/total/CR";
    filePath       ="";

    StringTokenizer st1 = new StringTokenizer(tftpIpAddr, ".");
    int tokenCount = st1.countTokens();
    if (tokenCount < 4) {
      msg = "Invalid IP Address.";
      processing  = FAILED;
      repaint();
      return;
    }
    else {
      while (st1.hasMoreTokens()){
        try {
          int octet = (new Integer(st1.nextToken())).intValue();
          if (octet < 0 || octet > 255) {
            msg = "Invalid IP Address.";
            processing  = FAILED;
            repaint();
            return;
          }
        }
        catch (NumberFormatException nfe) {
          msg = "Invalid IP Address.";
          processing  = FAILED;
          repaint();
          return;
        }
      }
    }

    // The image name is spliced into command URLs, so it may not contain spaces, control or
    // non-ASCII characters, or any of / \ % ? #.
    if (!isPlainName(currentImage)) {
      msg = "Invalid image name.";
      processing  = FAILED;
      repaint();
      return;
    }

    // Each path segment is checked on its own and the segments are joined with %5c/, so
    // "images/sw.tar" becomes "images%5c/sw.tar". When no segment is found, the whole string is
    // checked instead.
    st1 = new StringTokenizer(tarFile, "/");
    tokenCount = st1.countTokens();
    filePath = "";
    if (tokenCount > 0) {
      while (st1.hasMoreTokens()) {
         String pathToken = st1.nextToken();
         if (!isPlainName(pathToken)) {
           msg = "Invalid file name.";
           processing  = FAILED;
           repaint();
           return;
         }
         filePath += pathToken;
         if (st1.hasMoreTokens()) {
           filePath += "%5c/";
         }
      }
    }
    else {
       if (!isPlainName(tarFile)) {
         msg = "Invalid file name.";
         processing  = FAILED;
         repaint();
         return;
       }
       filePath = tarFile; 
    }

    String respBuff;
    //
    // Use current IP address.
    //
    tarCmd = tarCmd + tftpIpAddr + "%5c/";

    //
    // populate mSwitchURL with current server id
    //
    mSwitchURL = getCodeBase().toString();

    // Extracts only the info member of the archive into flash. The reply must mention "extracting
    // info", or the run stops before any image is renamed.
    respBuff = getHttpResponse((mSwitchURL + tarCmd + filePath + "/flash:/info/CR"), "n");

    if (respBuff.equals("Operation timed out")){
      processing  = FAILED;
      msg = "Operation timed out.";
      System.out.println("(tar /x info) Operation timed out\n");
      repaint();
      return;
    }

    // The checks run in this order, so a page containing both "Timed out" and "No such file" is
    // reported as a missing TFTP server.
    if (respBuff.indexOf("Timed out") != -1){
      processing  = FAILED;
      msg = "TFTP Server not found.";
      System.out.println("(tar /x info) TFTP Server not found.\n");
      repaint();
      return;
    }

    if (respBuff.indexOf("No such file") != -1){
      processing  = FAILED;
      msg = "No such file or directory.";
      System.out.println("(tar /x info) No such file or directory.\n");
      repaint();
      return;
    }

    if (respBuff.indexOf("extracting info") == -1){
      processing  = FAILED;
      msg = "TFTP Server failed.";
      System.out.println("(tar /x info) TFTP Server failed..\n");
      repaint();
      return;
    }

    // try: "more flash:info"
    respBuff = getHttpResponse((mSwitchURL + moreCmd),"n");

    if (respBuff.equals("Operation timed out")){
      processing  = FAILED;
      msg = "Operation timed out.";
      System.out.println("(more) Operation timed out\n");
      repaint();
      return;
    }

    if (respBuff.indexOf("Timed out") != -1){
      processing  = FAILED;
      msg = "TFTP Server not found.";
      System.out.println("(more) TFTP Server not found.\n");
      repaint();
      return;
    }

    if (respBuff.indexOf("No such file") != -1){
      processing  = FAILED;
      msg = "No such file or directory.";
      System.out.println("(more) No such file or directory.\n");
      repaint();
      return;
    }

    //
    // Extract the image specifications
    //
    int startPos = respBuff.indexOf("image_name: ");
    // Each field is cut from one key to the next: the start skips the key text (12 characters for
    // "image_name: ") and the end drops the two characters before the next key. A missing key
    // makes indexOf give -1, and the substring or parse then throws, which run turns into an
    // "Unexpected answer" failure.
    int stopPos  = respBuff.indexOf("image_file_size: ");

    String copyName = new String (respBuff.substring(startPos+12,stopPos-2));

    // The name read from the archive is also spliced into rename, boot and delete commands, so it
    // gets the same character check as the caller's name.
    if (!isPlainName(copyName)) {
      msg = "Invalid image name.";
      processing  = FAILED;
      repaint();
      return;
    }

    startPos = stopPos;
    stopPos  = respBuff.indexOf("image_min_dram: ");

    // 17 is the length of "image_file_size: "; the 16 and 17 below are the lengths of
    // "image_min_dram: " and "tar_file_size_k: ".
    String sizeText = respBuff.substring(startPos+17,stopPos-2);

    int imageFileSize = (new Integer(sizeText)).intValue();

    startPos = stopPos;
    stopPos  = respBuff.indexOf("tar_file_size_k: ");

    String imageMinDram = respBuff.substring(startPos+16,stopPos-2);

    startPos = stopPos;
    stopPos  = respBuff.indexOf("\n", startPos);

    // The last field ends at the newline, so only one character before it is dropped.
    sizeText = respBuff.substring(startPos+17,stopPos-1);

    // The archive size is given in kilobytes. A value of 3000 becomes 3,072,000 bytes, comparable
    // with the image size and flash figures.
    int tarFileSize = 1024 * (new Integer(sizeText)).intValue();

    //
    // check device type here (4mb or 8mb)
    //
    respBuff = getHttpResponse((mSwitchURL + totalSpaceCmd),"n");

    // The number follows the CR"> marker: six characters from the marker's start are skipped, and
    // two before "</FORM" are dropped.
    startPos = respBuff.indexOf("CR\">");
    stopPos = respBuff.indexOf("</FORM", startPos);

    sizeText = respBuff.substring(startPos+6, stopPos-2);
    int totalFlashSpace = (new Integer(sizeText)).intValue();

    // Total flash compared with 3,500,000 bytes tells the two device types apart. An image needing
    // "8" requires at least that much and one needing "4" at most that much. Any other value skips
    // the check, and exactly 3,500,000 passes both.
    if (imageMinDram.equals("8")) {
       if (totalFlashSpace < 3500000) {
          msg = "Can not copy an 8Mb image to a 4 Mb device.";
	        processing = FAILED;
	        repaint();
          return;
       }
    } else if (imageMinDram.equals("4")) {
       if (totalFlashSpace > 3500000) {
          msg = "Can not copy an 4Mb image to a 8 Mb device.";
	        processing = FAILED;
	        repaint();
          return;
       }
    }

    //
    // check available space in flash
    //
    respBuff = getHttpResponse((mSwitchURL + spaceAvailCmd),"n");

    startPos = respBuff.indexOf("CR\">");
    stopPos = respBuff.indexOf("</FORM>", startPos);    
    sizeText = respBuff.substring(startPos+6, stopPos-2);
    int availFlashSpace = (new Integer(sizeText)).intValue(); 

    // Room is needed for the new image plus the archive. With 2,000,000 free, a 1,500,000-byte
    // image and a 1,024,000-byte archive (2,524,000 in all) take this branch. Here the current
    // image is renamed to the incoming name and made the boot image; the failure and success paths
    // below reverse this rename by name.
    if (availFlashSpace < imageFileSize  + tarFileSize) {
        // rename
        if (!currentImage.equals(copyName)) {
          sndCmd(mSwitchURL + renameCmd + currentImage + "/flash:" + copyName + "/CR");
          sndCmd(mSwitchURL + bootCmd + copyName + "/CR");
        }
    }
    else {

        // With enough room and an unchanged name, the current image is kept as name-original,
        // which the rollback renames back. With a new name only the boot setting changes.
        if (currentImage.equals(copyName)) {
          // rename curr to orig
          sndCmd(mSwitchURL + renameCmd + currentImage + "/flash:" + 
            currentImage + "-original/CR");
        }
        else {
          sndCmd(mSwitchURL + bootCmd + copyName + "/CR");
        }
    }

    //
    // Save the files. Restore files will be done if upgrade fails
    //
    saveFiles();

    //
    // delete the html files from switch in preparation of the tar command,
    // unless a command so far failed
    //
    if (processing != FAILED) {
      // Removes everything under html\ so the archive's web files can be written; saveFiles has
      // already copied the ten files needed to undo this.
      sndCmd(mSwitchURL + delTmpCmd);

      // try: "tar /x tftp://<ip address>/<tar-filename>/flash:"
      tarCmd = tarCmd + filePath + "/flash:/CR";
      // Full extraction of the archive into flash, waiting through getHttpResponse for the closing
      // page.
      respBuff = getHttpResponse((mSwitchURL + tarCmd),"n");
    }

    // A run counts as a success only when the reply names a .bin file, has no premature-end
    // message and mentions info.ver. The first matching test sets the message, and an earlier
    // command failure takes precedence.
    if (processing == FAILED){
      msg = "Could not send a command to the switch.";
    }
    else if (respBuff.equals("Operation timed out")){
      processing  = FAILED;
      msg = "(tar /x) Operation timed out.";
    }
    else if (respBuff.indexOf("Timed out") != -1){
      processing = FAILED;
      msg = "(tar /x) TFTP Server not found.";
    }
    else if (respBuff.indexOf("No such file") != -1){
      processing  = FAILED;
      msg = "(tar /x) No such file or directory.";
    }
    else if (respBuff.indexOf(".bin") == -1){
      processing = FAILED;
      msg = "(tar /x) TFTP Server failed.";
    }
    else if (respBuff.indexOf("Premature end of tar file") != -1){
      processing = FAILED;
      msg =  "(tar /x) Premature end of tar file.";
    }
    else if (respBuff.indexOf("info.ver") == -1){
      processing = FAILED;
      msg = "(tar /x) Could not copy all the files to the switch.";
    }
    else { 
      processing = DONE;
    }

    // Rollback restores the web files first, then uses the same space test to undo the matching
    // image step. It either deletes the new image and renames name-original back, or renames the
    // incoming name back to the current one, and then points boot at the current image.
    if (processing == FAILED){

      //
      // Restore original html files
      //
      rstFiles(); 

      //
      // Restore original switch flash image
      //
      if (!(availFlashSpace < imageFileSize  + tarFileSize)) {
         sndCmd(mSwitchURL + "/exec//del/flash:" + copyName + "/CR");
         if (currentImage.equals(copyName)) {
           sndCmd(mSwitchURL + renameCmd + currentImage + "-original" 
			    + "/flash:" + currentImage + "/CR");
         }
         sndCmd(mSwitchURL + bootCmd + currentImage + "/CR");
      } else {
         if (!currentImage.equals(copyName)) {
           sndCmd(mSwitchURL + renameCmd + copyName + "/flash:" 
			    + currentImage + "/CR");
           sndCmd(mSwitchURL + bootCmd + currentImage + "/CR");
         }
      }

    }
    else {
      // see if we are to flash the image after the copy (retName == 1)
      if (retName.equals("1")) {
        // The new image ends up under the current image's name as the boot image. In the
        // tight-space case this is done by renaming it back; otherwise the saved or old image is
        // deleted first and the new one renamed onto its name.
        if (availFlashSpace < imageFileSize  + tarFileSize) {
            // rename
            if (!currentImage.equals(copyName)) {
              sndCmd(mSwitchURL + renameCmd + copyName + "/flash:" + currentImage + "/CR");
              sndCmd(mSwitchURL + bootCmd + currentImage + "/CR");
            }
        }
        else { 
            if (currentImage.equals(copyName)) {
              sndCmd(mSwitchURL + "/exec//del/flash:" + currentImage + "-original" + "/CR");
            }
            else {
              //just delete old image for now. Figure out how to replace later
	      sndCmd(mSwitchURL + "/exec//del/flash:" + currentImage  + "/CR");
              sndCmd(mSwitchURL + renameCmd + copyName + "/flash:" + currentImage + "/CR");
              sndCmd(mSwitchURL + bootCmd + currentImage + "/CR");
           }
        }
      }
      // handle the down load case
      else {
        // The download case only frees space: it deletes name-original or the old image and leaves
        // the new image under its own name.
        if (availFlashSpace > imageFileSize + tarFileSize) {
          if (currentImage.equals(copyName)) {
            sndCmd(mSwitchURL + "/exec//del/flash:" + currentImage + "-original" + "/CR");
          }
          else
	    sndCmd(mSwitchURL + "/exec//del/flash:" + currentImage  + "/CR");
        }
      }
    }

    repaint();

    return;

  }


  /**
   * Reads the tag parameters and starts the worker. When the "browser" property contains
   * "Netscape", no thread starts and the applet stays in WAIT.
   */
  public void init(){
    String browserType= System.getProperty("browser");

    processing = WAIT;

    if (browserType.indexOf("Netscape") == -1) {
      ipParm = this.getParameter("ipAddr");
      fileParm = this.getParameter("tarImg");
      curImgParm = this.getParameter("Image");
      retNameParm = this.getParameter("retName");

      workThread = new Thread(this);
      workThread.start();
    }
    return;
  }

  /**
   * Parsing errors from unexpected device replies surface as these two exceptions. They are turned
   * into a failure message here rather than ending the thread silently.
   */
  public void run() {
    try {
      doUpgrade(fileParm, ipParm, curImgParm, retNameParm);
    }
    catch (StringIndexOutOfBoundsException | NumberFormatException e) {
      msg = "Unexpected answer from the switch.";
      processing  = FAILED;
      repaint();
    }
  }

  /**
   * Each repaint in WAIT adds " ." to msg itself, so the dots accumulate across redraws. FAILED
   * prints the reason after a fixed prefix unless msg is the literal text "null"; DONE ignores
   * msg.
   */
  public void paint(Graphics g)
  {
    switch (processing) {
      case WAIT:
        msg = msg + " .";
	g.drawString(msg, 5, 15);
        break;
      case FAILED:
	if (msg.equals("null")) {
	  g.drawString("Upgrade process failed.",5,15);
	} 
	else {
	  g.drawString("Upgrade process failed. " + msg,5,15);
	}
        break;
      case DONE:
	g.drawString("Upgrade process is successfully completed. Please click the close button",5,15);
    }
    return;
  }

  /**
   * Rejects null and any character that would change the meaning of a command URL path: codes 32
   * and below, codes 127 and above, slash, backslash, percent, question mark and hash. "flash.bin"
   * passes; "a b" and "a%5c" fail.
   */
  private boolean isPlainName(String name) {
    if (name == null) {
      return false;
    }
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (c <= ' ' || c >= 127 || c == '/' || c == '\\' || c == '%'
          || c == '?' || c == '#') {
        return false;
      }
    }
    return true;
  }

  /**
   * Polls the stream every 200 ms and appends whatever is available. It stops when the newest
   * chunk contains "/HTML" or "%Error", or after 3000 empty polls in a row (about 600 seconds);
   * arriving data resets that count. Returns "?" for a malformed URL, and "" after an I/O error,
   * which also sets FAILED.
   */
  private String getHttpResponse(String url, String displayFlag) {
    URL nextUrl = null;

    try {
      nextUrl = new URL(url);
    }
    catch (MalformedURLException e) {
      System.out.println("getHttpResponse URL exception: " + url);
      return("?");
    }

    try {
      String respBuff = "";
      String tempBuff = "";
      InputStream instr = nextUrl.openStream();
      int available = 0;
      int zero_read = 0;

      do {
        try {
          Thread.sleep(200);
        }
        catch (InterruptedException e) {
        }

        available = instr.available();

        if (available == 0) {   // no input available
          zero_read += 1;
        }
        else {                                  // input arrived. Reset timer
          // The buffer is sized to the reported count, and the bytes are decoded with the platform
          // default charset.
          byte buf1[] = new byte[available];
	  instr.read(buf1);
          zero_read = 0;
          tempBuff = new String(buf1);

          respBuff = respBuff  + tempBuff;
        }
      } while ((tempBuff.indexOf("/HTML") == -1) && 
               (tempBuff.indexOf("%Error") == -1) &&
               (zero_read < 3000));
      instr.close();

      return(respBuff);
    }
    catch (IOException e) {
      System.out.println("IO exception during HTTP request");
      System.out.println(url);
      processing = FAILED;
    }

    return ("");
  }

}
