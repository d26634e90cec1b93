/*
 * Polls the hikvision DVRs listed in the esurv database and records each one's health in
 * axisdvr_health. The constructor starts three threads that run the same endless loop, each over
 * its own page of up to 100 live device rows. For each device a thread pings the address. If an
 * average latency of at most 3000 ms is found, it reads the disk status over ISAPI with Basic
 * authentication, saves one snapshot from each of four channels, runs one recording search and
 * passes each snapshot to image2text. The results are written through runUpdate to the row keyed
 * by the device IP. The threads share the database and the JVM-wide default Authenticator, and
 * each keeps its own response file and image paths.
 */
package torbenex;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.TesseractException;

/**
 * Holds no instance state. All the polling runs in the three anonymous threads built by the
 * constructor, and each of them calls the static helpers runUpdate and image2text.
 */
public class Axis_dvr
{
    // The esurv database, set with -Desurv.db=...; the site's server by default.
    static final String DB_URL = System.getProperty("esurv.db", "jdbc:mysql://192.168.0.10/esurv?user=esurv&password=CHANGE_ME");

    /**
     * Constructing the object starts the pollers, and main returns at once. The threads are
     * created by the main thread, so they are non-daemon threads and keep the JVM alive after main
     * ends.
     */
    public static void main(String[] args)
    {
        new Axis_dvr();
    }

    /**
     * Builds and starts three Thread subclasses whose bodies match line for line except in three
     * places: the LIMIT clause of the device query, the text file the ISAPI responses go to, and
     * the four snapshot paths. Rows at offsets 0, 100 and 200 of the query go to th1, th2 and th3,
     * so at most 300 matching devices are polled. The constructor returns right after th3.start().
     */
    public Axis_dvr() //constructor
    {
        // First poller, which takes the first page of device rows. The outer try can only catch a
        // failure from loading the JDBC driver, because the endless loop catches every Exception
        // itself. So the thread stops with a printed message only if the driver class cannot be
        // loaded.
        Thread th1 = new Thread()
        {
            public void run() {
                try
                {
                    // Loads the MySQL driver class by name so DriverManager can match it to
                    // DB_URL. If the class is missing, the message is printed by the outermost
                    // catch and this thread polls nothing.
                    Class.forName("com.mysql.jdbc.Driver").newInstance();
                    int id = 0;
                    String atmid = "";
                    String ip = "";
                    int round = 0;
                    // Each pass opens a fresh connection, reads this thread's page of devices,
                    // checks them one after another, closes the connection and starts over with no
                    // pause. A device is therefore checked again as soon as the rest of the page
                    // has been handled.
                    while (true) {
                        try {
                            Connection con_local = DriverManager.getConnection(DB_URL);
                            Statement stmt_local = con_local.createStatement();
                            // Columns are read by position: 1 is dvrip, 2 atmid, 3 username and 4
                            // password. LIMIT 100 gives this thread at most 100 of the matching
                            // rows.
                            ResultSet rs = stmt_local.executeQuery("SELECT dvrip,atmid,username,password  FROM `dvrsite` WHERE `dvrname`='hikvision' AND `live`='Y' limit 100");
                            while (rs.next()) {
                                // Each device has its own try, so an exception for one row is
                                // printed as a connection error and the loop moves on to the next
                                // row of the same page.
                                try {
                                    atmid = rs.getString(2);
                                    ip = rs.getString(1);
                                    String user = rs.getString(3);
                                    String pwd = rs.getString(4);
                                    // The per-device results are reset for every row, so nothing
                                    // from the previous device can leak into this device's update.
                                    // Text values start empty, and flag starts at 1, the value
                                    // that stays unless the disk request succeeds.
                                    String cam1 = "", cam2 = "", cam3 = "", cam4 = "";
                                    int videoLoss1, videoLoss2, videoLoss3, videoLoss4;
                                    String hddstatus = "", capacity = "", freespace = "",StartDateTime = "";
                                    int flag = 1;// 1 login fail
                                    String latency = "";
                                    int latency_value = 0;
                                    try {
                                        // The address is passed as its own array element, so no
                                        // shell parses it. The system ping runs and its standard
                                        // output is scanned line by line for the word Average.
                                        String[] command = { "ping", ip };
                                        Process p = Runtime.getRuntime().exec(command);
                                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                                        String line = null;
                                        StringBuilder log = new StringBuilder();
                                        // The whole output goes into log only so it can be
                                        // printed. Only the line containing Average sets latency
                                        // and latency_value.
                                        while ((line = bufferedReader.readLine()) != null)
                                        {
                                            log.append(line + "\n");
                                            if (line.indexOf("Average") != -1)
                                            {
                                                // Worked example: for a line ending in Average =
                                                // 12ms, adding 9 to the position of Average skips
                                                // the word and the space and equals sign after it,
                                                // and trim gives 12ms. The text before ms then
                                                // parses to latency_value 12. If no line contains
                                                // Average, latency stays empty and the device is
                                                // treated as unreachable.
                                                latency = line.substring(line.indexOf("Average") + 9).trim();
                                                // latency has already been assigned when this parse
                                                // runs. If the text has no ms, or is not a number
                                                // before it, substring or parseInt throws into the
                                                // catch below, leaving latency non-empty and
                                                // latency_value at its earlier value.
                                                latency_value = Integer.parseInt(latency.substring(0,latency.indexOf("ms")));

                                            }
                                        }
                                        System.out.println(log.toString());
                                        System.out.println(latency + " : " + latency_value);
                                        // The output is read to its end before waitFor, so ping
                                        // can finish writing and exit. The error stream is closed
                                        // without being read, and standard input is closed because
                                        // nothing is sent to the process.
                                        bufferedReader.close();
                                        p.getErrorStream().close();
                                        p.getOutputStream().close();
                                        p.waitFor();
                                    }
                                    catch (Exception e) {
                                         System.out.println(e.getMessage());
                                    }
                                    // A device counts as reachable only when an Average line was
                                    // found and its value is at most 3000 ms. Otherwise no HTTP
                                    // request is made, and the update below writes only cdate,
                                    // status 0 and latency. For example, 3000 ms goes ahead, while
                                    // 3001 ms skips the device.
                                    if (!latency.equals("") && latency_value <= 3000) {
                                        // setDefault replaces the JVM-wide default authenticator
                                        // with one that answers with this row's username and
                                        // password. All three threads call it, so the one that set
                                        // it last answers any challenge on any thread. Every
                                        // request below also sends a Basic Authorization header
                                        // built from this row's pair.
                                        Authenticator.setDefault(new Authenticator() {
                                            protected PasswordAuthentication getPasswordAuthentication() {
                                                return new PasswordAuthentication(user, pwd.toCharArray());
                                            }
                                        });
                                        // The disk request comes first. Its success alone decides
                                        // flag, and flag decides whether the snapshots, the search
                                        // and the OCR are tried at all.
                                        String webPage = "http://" + ip + "/ISAPI/ContentMgmt/Storage/hdd";
                                        String authString = user + ":" + pwd;
                                        System.out.println("auth user: " + user);
                                        // The Basic credential is the username and password joined
                                        // by a colon, turned into bytes in the platform default
                                        // charset and then encoded as Base64. The same encoded
                                        // string goes into every request for this device.
                                        byte[] authEncBytes = org.apache.commons.codec.binary.Base64.encodeBase64(authString.getBytes());
                                        String authStringEnc = new String(authEncBytes);
                                        // A relative path, so the file is created in the process
                                        // working directory. th2 and th3 use axdvr2.txt and
                                        // axdvr3.txt, so no two threads write or read the same
                                        // response file.
                                        File f = new File("axdvr.txt");
                                        // The writer stays open across the disk request and the
                                        // recording search. Both responses end up in one file,
                                        // which is closed after the search and then read back
                                        // line by line for parsing, or else after the steps below
                                        // when one fails. Opening a FileWriter truncates
                                        // the file, so each device starts with an empty file.
                                        FileWriter fw = new FileWriter(f);
                                        try {
                                            URL url = new URL(webPage);
                                            URLConnection urlConnection = url.openConnection();
                                            // The Authorization header is set by hand on every
                                            // connection, so the credential is sent with the first
                                            // request instead of waiting for a challenge.
                                            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
                                            ///TIMEOUT CODE
                                            urlConnection.setConnectTimeout(10000);
                                            // Connecting may take up to 10 seconds, and each
                                            // blocking read may wait up to 30 seconds. A device
                                            // that stops answering fails with an exception instead
                                            // of holding the thread forever.
                                            urlConnection.setReadTimeout(30000);
                                            ///END TIME OUT 
                                            InputStream is = urlConnection.getInputStream();

                                            // Decodes the response bytes with the platform default
                                            // charset before they are buffered and written to the
                                            // file.
                                            InputStreamReader isr = new InputStreamReader(is);

                                            int numCharsRead;
                                            char[] charArray = new char[1024];
                                            StringBuffer sb = new StringBuffer();
                                            // read blocks until at least one character arrives and
                                            // returns -1 at end of stream, so the loop collects
                                            // the whole body into sb.
                                            while ((numCharsRead = isr.read(charArray)) > 0) {
                                                sb.append(charArray, 0, numCharsRead);
                                            }
                                            String result = sb.toString();
                                            // flag becomes 0 only after the body has been written
                                            // to the file. If connecting, reading or writing
                                            // fails, flag stays 1. An HTTP error status also makes
                                            // getInputStream throw for an HTTP URL, so a refused
                                            // login leaves flag at 1 too.
                                            fw.write(result);
                                            flag = 0;

                                            System.out.println("*** BEGIN ***");

                                            System.out.println(result);

                                            System.out.println("*** END ***");
                                        }//end try
                                        catch (Exception ex) {
                                            // Only the message is printed. The device then gets
                                            // the short update with login_status 1, as long as the
                                            // ping test passed.
                                            System.out.println(ex.getMessage());
                                        }
                                        // flag is 0 only if the disk response was fully read. Any
                                        // exception in this block, such as a camera snapshot or
                                        // the search request failing, is printed by the catch at
                                        // its end. The health update below still runs, with the
                                        // values not read by then left empty.
                                        if (flag == 0) {
                                            try {
                                            /*camera status start*/
                                            //////////////////camera-1///////////////
                                            webPage = "http://" + ip + "/ISAPI/Streaming/channels/101/picture";
                                            URL url = new URL(webPage);
                                            URLConnection urlConnection = url.openConnection();
                                            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
                                            ///TIMEOUT CODE
                                            urlConnection.setConnectTimeout(10000);
                                            urlConnection.setReadTimeout(30000);
                                            ///END TIME OUT 
                                            InputStream is = urlConnection.getInputStream();
                                            // The same four files are overwritten on every pass.
                                            // FileOutputStream truncates an existing file, so a
                                            // shorter image never keeps the tail of an older one.
                                            OutputStream os = new FileOutputStream("D:\\aximg1.jpg");
                                            // Copies the image in 2048-byte chunks. read returns
                                            // the number of bytes actually read, so only that many
                                            // are written, and the last, shorter chunk is not
                                            // padded.
                                            byte[] b = new byte[2048];
                                            int length;
                                            while ((length = is.read(b)) != -1) {
                                                os.write(b, 0, length);
                                            }
                                            is.close();
                                            os.close();
                                            //////////////////camera-2///////////////
                                            webPage = "http://" + ip + "/ISAPI/Streaming/channels/201/picture";
                                            url = new URL(webPage);
                                            urlConnection = url.openConnection();
                                            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
                                            ///TIMEOUT CODE
                                            urlConnection.setConnectTimeout(10000);
                                            urlConnection.setReadTimeout(30000);
                                            ///END TIME OUT 
                                            is = urlConnection.getInputStream();
                                            os = new FileOutputStream("D:\\aximg2.jpg");
                                            b = new byte[2048];
                                            length = 0;
                                            while ((length = is.read(b)) != -1) {
                                                os.write(b, 0, length);
                                            }
                                            is.close();
                                            os.close();
                                            //////////////////camera-3///////////////
                                            webPage = "http://" + ip + "/ISAPI/Streaming/channels/301/picture";
                                            url = new URL(webPage);
                                            urlConnection = url.openConnection();
                                            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
                                            ///TIMEOUT CODE
                                            urlConnection.setConnectTimeout(10000);
                                            urlConnection.setReadTimeout(30000);
                                            ///END TIME OUT
                                            is = urlConnection.getInputStream();
                                            os = new FileOutputStream("D:\\aximg3.jpg");
                                            b = new byte[2048];
                                            length = 0;
                                            while ((length = is.read(b)) != -1) {
                                                os.write(b, 0, length);
                                            }
                                            is.close();
                                            os.close();
                                            //////////////////camera-4///////////////
                                            webPage = "http://" + ip + "/ISAPI/Streaming/channels/401/picture";
                                            url = new URL(webPage);
                                            urlConnection = url.openConnection();
                                            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
                                            ///TIMEOUT CODE
                                            urlConnection.setConnectTimeout(10000);
                                            urlConnection.setReadTimeout(30000);
                                            ///END TIME OUT 
                                            is = urlConnection.getInputStream();
                                            os = new FileOutputStream("D:\\aximg31.jpg");
                                            b = new byte[2048];
                                            length = 0;
                                            while ((length = is.read(b)) != -1) {
                                                os.write(b, 0, length);
                                            }
                                            is.close();
                                            os.close();

                                            ////////////////////////////////////////////////code-for-timestamp start//////////////////
                                            int d1 = -300;//300 days before
                                            // Computes two dates in the JVM's default time zone,
                                            // both as yyyy-MM-dd. oldDate is the calendar date 300
                                            // days before now, and strDate is today. Calendar.add
                                            // handles month and year boundaries when stepping back
                                            // the 300 days.
                                            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
                                            Calendar cal = Calendar.getInstance();
                                            Date da = new Date();
                                            cal.setTime(da);
                                            cal.add(Calendar.DATE, d1);
                                            da = cal.getTime();
                                            String oldDate = sdfDate.format(da);
                                            Date now = new Date();
                                            // The search request adds T12:00:00Z to both dates, so
                                            // the span runs from noon of the older date to noon of
                                            // today as written.
                                            String strDate = sdfDate.format(now);
                                            ////////////////////////////////////////////////code-for-timestamp end////////////////// 

                                            //////Recording start date time start////

                                            webPage = "http://" + ip + "/ISAPI/ContentMgmt/search";

                                            // The request body is the search XML preceded by
                                            // CMSearchDescription=. It asks for at most one video
                                            // result on track 101 inside the span. The searchID is
                                            // a fixed value, sent unchanged with every request.
                                            String POST_PARAMS = "CMSearchDescription=<?xml version='1.0' encoding='UTF-8'?>\n"
                                                    + "<CMSearchDescription version='1.0' xmlns='http://www.isapi.org/ver20/XMLSchema'>\n"
                                                    + "    <searchID>{812F04E0-4089-11A3-9A0C-0305E82C2906}</searchID>\n"
                                                    + "    <trackList>\n"
                                                    + "    <trackID>101</trackID>\n"
                                                    + "    </trackList>\n"
                                                    + "    <timeSpanList>\n"
                                                    + "        <timeSpan>\n"
                                                    + "            <startTime>" + oldDate + "T12:00:00Z</startTime>\n"
                                                    + "            <endTime>" + strDate + "T12:00:00Z</endTime>\n"
                                                    + "        </timeSpan>\n"
                                                    + "    </timeSpanList>\n"
                                                    + "    <contentTypeList> <contentType>video</contentType> </contentTypeList>\n"
                                                    + "    <maxResults>1</maxResults>\n"
                                                    + "    <metadataList><metadataDescriptor>recordType.meta.hikvision.com</metadataDescriptor></metadataList>\n"
                                                    + "</CMSearchDescription>";
                                            url = new URL(webPage);
                                            urlConnection = url.openConnection();
                                            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
                                            ///TIMEOUT CODE
                                            urlConnection.setConnectTimeout(10000);
                                            urlConnection.setReadTimeout(30000);
                                            // setDoOutput(true) allows a body to be written, and
                                            // for an HTTP URL this turns the request into a POST.
                                            // The body is encoded in the platform default charset,
                                            // and the response is read only after the output
                                            // stream is closed.
                                            urlConnection.setDoOutput(true);
                                            OutputStream os1 = urlConnection.getOutputStream();
                                            os1.write(POST_PARAMS.getBytes());
                                            os1.flush();
                                            os1.close();
                                            ///END TIME OUT 
                                            is = urlConnection.getInputStream();

                                            InputStreamReader isr = new InputStreamReader(is);

                                            int numCharsRead;
                                            char[] charArray = new char[1024];
                                            StringBuffer sb = new StringBuffer();
                                            while ((numCharsRead = isr.read(charArray)) > 0) {
                                                sb.append(charArray, 0, numCharsRead);
                                            }
                                            String result = sb.toString();

                                            // The search response is written to the file after the
                                            // disk response, so the file holds both bodies in that
                                            // order.
                                            fw.write(result);
                                            // Closing the writer here flushes both bodies to the
                                            // file before FileReader opens it. Without this, the
                                            // reader could see a partly written file.
                                            fw.close();

                                            System.out.println("*** BEGIN ***");

                                            System.out.println(result);

                                            System.out.println("*** END ***");

                                            // Reads the combined file line by line. Because of the
                                            // else-if chain, only the first tag that matches is
                                            // taken from each line, in the order status, capacity,
                                            // freeSpace, startTime.
                                            FileReader fr = new FileReader(f);
                                            BufferedReader br = new BufferedReader(fr);

                                            String data;
                                            while ((data = br.readLine()) != null) {
                                                if (data.indexOf("<status>") != -1) {
                                                    System.out.println(data);
                                                    // Worked example: for the line <status>ok</status>,
                                                    // the tag starts at 0, and adding its length 8 gives
                                                    // a start of 8. </status> begins at 10, so the
                                                    // substring is ok.
                                                    int startIndex = data.indexOf("<status>") + 8;
                                                    int endIndex = data.indexOf("</status>");
                                                    System.out.println(startIndex + " - " + endIndex);
                                                    // Each of the four tag checks keeps only the last
                                                    // line that matches, so a tag found in the search
                                                    // response replaces the same tag from the disk
                                                    // response. The opening and closing tag must be on
                                                    // the same line. If the closing tag is missing,
                                                    // indexOf returns -1 and substring throws. That
                                                    // exception goes to the catch at the end of the
                                                    // block, and the values not read by then are
                                                    // written empty.
                                                    hddstatus = data.substring(startIndex, endIndex);
                                                    System.out.println("Status=" + hddstatus);
                                                } else if (data.indexOf("<capacity>") != -1) {
                                                    // 10 is the length of <capacity>. The text between
                                                    // the tags is stored exactly as the device sent it,
                                                    // without converting any unit.
                                                    int startIndex = data.indexOf("<capacity>") + 10;
                                                    int endIndex = data.indexOf("</capacity>");
                                                    capacity = data.substring(startIndex, endIndex);
                                                    System.out.println("capacity=" + capacity);
                                                } else if (data.indexOf("<freeSpace>") != -1) {
                                                    // 11 is the length of <freeSpace>. indexOf matches
                                                    // case by case, so the tag must be spelled with
                                                    // exactly this capitalisation.
                                                    int startIndex = data.indexOf("<freeSpace>") + 11;
                                                    int endIndex = data.indexOf("</freeSpace>");
                                                    freespace = data.substring(startIndex, endIndex);
                                                    System.out.println("freeSpace=" + freespace);
                                                }
                                                else if (data.indexOf("<startTime>") != -1)
                                                {
                                                    // 11 is the length of <startTime>. Only the device
                                                    // responses are written to the file, never the
                                                    // request, so the start time sent in the search body
                                                    // can never match here.
                                                    int startIndex = data.indexOf("<startTime>") + 11;
                                                    int endIndex = data.indexOf("</startTime>");
                                                    StartDateTime = data.substring(startIndex, endIndex);
                                                    System.out.println("StartDateTime=" + StartDateTime);
                                                }

                                            }
                                            br.close();
                                            //Recording start date time end 

                                            videoLoss1 = image2text("D:\\aximg1.jpg");// 0 for camera working; 1 for video loss
                                            videoLoss2 = image2text("D:\\aximg2.jpg");
                                            videoLoss3 = image2text("D:\\aximg3.jpg");
                                            videoLoss4 = image2text("D:\\aximg31.jpg");
                                            // Each channel becomes working or not working.
                                            // image2text returns 0 or 1, so 0 gives working and 1
                                            // gives not working.
                                            if (videoLoss1 == 0) {
                                                cam1 = "working";
                                                System.out.println("Camera1 is OK");
                                            } else {
                                                cam1 = "not working";
                                                System.out.println("Camera1 not working");
                                            }
                                            if (videoLoss2 == 0) {
                                                cam2 = "working";
                                                System.out.println("Camera2 is OK");
                                            } else {
                                                cam2 = "not working";
                                                System.out.println("Camera2 not working");
                                            }
                                            if (videoLoss3 == 0) {
                                                cam3 = "working";
                                                System.out.println("Camera3 is OK");
                                            } else {
                                                cam3 = "not working";
                                                System.out.println("Camera3 not working");
                                            }
                                            if (videoLoss4 == 0) {
                                                cam4 = "working";
                                                System.out.println("Camera4 is OK");
                                            } else {
                                                cam4 = "not working";
                                                System.out.println("Camera4 not working");
                                            }
                                            }//end try
                                            catch (Exception ex) {
                                                // Only the message is printed. flag is already 0 at
                                                // this point, so the update below takes the
                                                // full-column form and writes the camera fields as
                                                // they stand.
                                                System.out.println(ex.getMessage());
                                            }
 
                                        }
                                        // Closes the writer on every path through the reachable
                                        // branch, including when the disk request failed and the
                                        // search was never made. If the search already closed it,
                                        // this second close has no effect, as with any Writer.
                                        fw.close();
                                    }
                                    // The health update runs for every device row, reachable or
                                    // not, on a connection of its own. A failed update is printed
                                    // here and does not affect the page connection that is still
                                    // reading rows.
                                    try {
                                        ////////////Remote Update////////////////
                                        Connection connr = DriverManager.getConnection(DB_URL);
                                        int status;
                                        // The same test as the one that gated the HTTP steps, so
                                        // status is 1 exactly when those steps were attempted.
                                        if (!latency.equals("") && latency_value <= 3000) {
                                            status = 1;
                                        } else {
                                            status = 0;
                                        }
                                        // cdate and last_communication get the local time,
                                        // formatted to the second.
                                        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        Date d = new Date();
                                        String strDate = sdfDate.format(d);
                                        // Picks one of three update shapes. Status 1 with flag 0
                                        // writes every column. Status 1 with flag 1 writes time,
                                        // status, login_status 1 and latency. Status 0 writes
                                        // time, status and latency only, and keeps the last known
                                        // camera and disk values. For example, an average of
                                        // 3500ms gives status 0 with latency 3500ms.
                                        if (status == 1 && flag == 0) {
                                            // status and flag are bound as the strings 1 or 0.
                                            // recording_from gets the text from the last startTime
                                            // line found, or an empty string if there was none.
                                            runUpdate(connr, "update axisdvr_health set cdate=?,status=?,last_communication=?,cam1=?,cam2=?,cam3=?,cam4=?,hdd=?,latency=?,capacity=?,freespace=?,recording_from=?,login_status=? where ip=?",
                                                    strDate, String.valueOf(status), strDate, cam1, cam2, cam3, cam4, hddstatus, latency, capacity, freespace, StartDateTime, String.valueOf(flag), ip);
                                        } else if (status == 1 && flag == 1) {
                                            runUpdate(connr, "update axisdvr_health set cdate=?,status=?,login_status=?,latency=? where ip=?",
                                                    strDate, String.valueOf(status), String.valueOf(flag), latency, ip);
                                        } else {
                                            runUpdate(connr, "update axisdvr_health set cdate=?,status=?,latency=? where ip=?",
                                                    strDate, String.valueOf(status), latency, ip);
                                        }
                                        connr.close();
                                    }//end remote update try
                                    catch (Exception ec) {
                                        System.out.println("Remote Update Error:" + ec.getMessage());
                                    }//end catch
                                    
                                }//end main try
                                catch (Exception ec) {
                                    // Catches failures outside the inner catches for this row,
                                    // such as reading the row or creating the response file. In
                                    // that case the device gets no health update on this pass.
                                    System.out.println("Connection error:" + ec.getMessage());
                                }
                            }//end while
                            // The result set and the page connection are closed only after every
                            // row has been handled, so the page query stays open while its devices
                            // are checked.
                            rs.close();
                            con_local.close();                            
                        } //end of connection
                        catch (Exception ex) {
                            // A failed connection or query is printed, and the endless loop tries
                            // again at once with a new connection.
                            System.out.println(ex.getMessage());
                        }
                    }//end while true
                } //end try
                catch (Exception ex) {
                    // Reached only if loading the driver failed. The thread then ends, and the
                    // other two threads keep running on their own.
                    System.out.println(ex.getMessage());
                }
            }
        };//end thread
        th1.start();
        
        // Second poller, with the same steps as th1. It reads the next page of rows, writes
        // responses to axdvr2.txt and saves snapshots as aximg4, aximg5, aximg6 and aximg61.
        Thread th2 = new Thread()
        {
            public void run() {
                try
                {
                    // Each thread loads the driver itself. Loading a class that is already loaded
                    // costs nothing, and it lets this thread start even if th1 has already ended.
                    Class.forName("com.mysql.jdbc.Driver").newInstance();
                    int id = 0;
                    String atmid = "";
                    String ip = "";
                    int round = 0;
                    while (true) {
                        try {
                            Connection con_local = DriverManager.getConnection(DB_URL);
                            Statement stmt_local = con_local.createStatement();
                            // LIMIT 100,100 skips the first 100 matching rows and returns up to
                            // the next 100. This thread handles only those rows.
                            ResultSet rs = stmt_local.executeQuery("SELECT dvrip,atmid,username,password  FROM `dvrsite` WHERE `dvrname`='hikvision' AND `live`='Y' limit 100,100");
                            while (rs.next()) {
                                // A failure for one device is printed and this thread moves on to
                                // its next row.
                                try {
                                    atmid = rs.getString(2);
                                    ip = rs.getString(1);
                                    String user = rs.getString(3);
                                    String pwd = rs.getString(4);
                                    String cam1 = "", cam2 = "", cam3 = "", cam4 = "";
                                    int videoLoss1, videoLoss2, videoLoss3, videoLoss4;
                                    String hddstatus = "", capacity = "", freespace = "", StartDateTime = "";
                                    int flag = 1;// 1 login fail
                                    String latency = "";
                                    int latency_value = 0;
                                    try {
                                        // Pings the device with the system ping. Only a line
                                        // containing Average sets the latency, and without one the
                                        // device is treated as unreachable.
                                        String[] command = { "ping", ip };
                                        Process p = Runtime.getRuntime().exec(command);
                                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                                        String line = null;
                                        StringBuilder log = new StringBuilder();
                                        while ((line = bufferedReader.readLine()) != null) {
                                            log.append(line + "\n");
                                            if (line.indexOf("Average") != -1) {
                                                latency = line.substring(line.indexOf("Average") + 9).trim();
                                                // Worked example: for Average = 250ms the value
                                                // becomes 250, which passes the 3000 ms test below.
                                                // A parse failure leaves latency set and
                                                // latency_value at 0.
                                                latency_value = Integer.parseInt(latency.substring(0, latency.indexOf("ms")));

                                            }
                                        }
                                        System.out.println(log.toString());
                                        System.out.println(latency + " : " + latency_value);
                                        bufferedReader.close();
                                        p.getErrorStream().close();
                                        p.getOutputStream().close();
                                        p.waitFor();
                                    } catch (Exception e) {
                                        System.out.println(e.getMessage());
                                    }
                                    // Goes on to the HTTP steps only with a found average of at
                                    // most 3000 ms. Any other result leads straight to the status
                                    // 0 update.
                                    if (!latency.equals("") && latency_value <= 3000) {
                                        // This also replaces the default authenticator used by th1
                                        // and th3, because setDefault applies to the whole JVM.
                                        Authenticator.setDefault(new Authenticator() {
                                            protected PasswordAuthentication getPasswordAuthentication() {
                                                return new PasswordAuthentication(user, pwd.toCharArray());
                                            }
                                        });
                                        String webPage = "http://" + ip + "/ISAPI/ContentMgmt/Storage/hdd";
                                        String authString = user + ":" + pwd;
                                        System.out.println("auth user: " + user);
                                        byte[] authEncBytes = org.apache.commons.codec.binary.Base64.encodeBase64(authString.getBytes());
                                        String authStringEnc = new String(authEncBytes);
                                        // This thread's own response file, truncated when the
                                        // FileWriter on the next line opens it.
                                        File f = new File("axdvr2.txt");
                                        FileWriter fw = new FileWriter(f);
                                        try {
                                            URL url = new URL(webPage);
                                            URLConnection urlConnection = url.openConnection();
                                            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
                                            ///TIMEOUT CODE
                                            urlConnection.setConnectTimeout(10000);
                                            urlConnection.setReadTimeout(30000);
                                            ///END TIME OUT 
                                            InputStream is = urlConnection.getInputStream();

                                            InputStreamReader isr = new InputStreamReader(is);

                                            int numCharsRead;
                                            char[] charArray = new char[1024];
                                            StringBuffer sb = new StringBuffer();
                                            while ((numCharsRead = isr.read(charArray)) > 0) {
                                                sb.append(charArray, 0, numCharsRead);
                                            }
                                            String result = sb.toString();
                                            fw.write(result);
                                            // Set only after the disk body has been written, so
                                            // any failure before that leaves flag at 1 and the
                                            // update records login_status 1.
                                            flag = 0;

                                            System.out.println("*** BEGIN ***");

                                            System.out.println(result);

                                            System.out.println("*** END ***");
                                        }//end try
                                        catch (Exception ex) {
                                            System.out.println(ex.getMessage());
                                        }
                                        // Snapshots, search and OCR run only after a successful
                                        // disk read. Any exception inside skips the rest and
                                        // leaves the later values empty.
                                        if (flag == 0) {
                                            try {
                                            /*camera status start*/
                                            //////////////////camera-1///////////////
                                            webPage = "http://" + ip + "/ISAPI/Streaming/channels/101/picture";
                                            URL url = new URL(webPage);
                                            URLConnection urlConnection = url.openConnection();
                                            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
                                            ///TIMEOUT CODE
                                            urlConnection.setConnectTimeout(10000);
                                            urlConnection.setReadTimeout(30000);
                                            ///END TIME OUT 
                                            InputStream is = urlConnection.getInputStream();
                                            // Channel 101 is saved as aximg4.jpg, the first of the
                                            // four images this thread owns.
                                            OutputStream os = new FileOutputStream("D:\\aximg4.jpg");
                                            byte[] b = new byte[2048];
                                            int length;
                                            while ((length = is.read(b)) != -1) {
                                                os.write(b, 0, length);
                                            }
                                            is.close();
                                            os.close();
                                            //////////////////camera-2///////////////
                                            webPage = "http://" + ip + "/ISAPI/Streaming/channels/201/picture";
                                            url = new URL(webPage);
                                            urlConnection = url.openConnection();
                                            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
                                            ///TIMEOUT CODE
                                            urlConnection.setConnectTimeout(10000);
                                            urlConnection.setReadTimeout(30000);
                                            ///END TIME OUT 
                                            is = urlConnection.getInputStream();
                                            os = new FileOutputStream("D:\\aximg5.jpg");
                                            b = new byte[2048];
                                            length = 0;
                                            while ((length = is.read(b)) != -1) {
                                                os.write(b, 0, length);
                                            }
                                            is.close();
                                            os.close();
                                            //////////////////camera-3///////////////
                                            webPage = "http://" + ip + "/ISAPI/Streaming/channels/301/picture";
                                            url = new URL(webPage);
                                            urlConnection = url.openConnection();
                                            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
                                            ///TIMEOUT CODE
                                            urlConnection.setConnectTimeout(10000);
                                            urlConnection.setReadTimeout(30000);
                                            ///END TIME OUT
                                            is = urlConnection.getInputStream();
                                            os = new FileOutputStream("D:\\aximg6.jpg");
                                            b = new byte[2048];
                                            length = 0;
                                            while ((length = is.read(b)) != -1) {
                                                os.write(b, 0, length);
                                            }
                                            is.close();
                                            os.close();
                                            //////////////////camera-4///////////////
                                            webPage = "http://" + ip + "/ISAPI/Streaming/channels/401/picture";
                                            url = new URL(webPage);
                                            urlConnection = url.openConnection();
                                            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
                                            ///TIMEOUT CODE
                                            urlConnection.setConnectTimeout(10000);
                                            urlConnection.setReadTimeout(30000);
                                            ///END TIME OUT 
                                            is = urlConnection.getInputStream();
                                            // Channel 401 is saved as aximg61.jpg, since
                                            // aximg7.jpg is one of th3's files.
                                            os = new FileOutputStream("D:\\aximg61.jpg");
                                            b = new byte[2048];
                                            length = 0;
                                            while ((length = is.read(b)) != -1) {
                                                os.write(b, 0, length);
                                            }
                                            is.close();
                                            os.close();

                                            ////////////////////////////////////////////////code-for-timestamp start//////////////////
                                            int d1 = -300;//300 days before
                                            // The search span runs from 300 days ago to today,
                                            // both formatted in the default time zone as
                                            // yyyy-MM-dd.
                                            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
                                            Calendar cal = Calendar.getInstance();
                                            Date da = new Date();
                                            cal.setTime(da);
                                            cal.add(Calendar.DATE, d1);
                                            da = cal.getTime();
                                            String oldDate = sdfDate.format(da);
                                            Date now = new Date();
                                            String strDate = sdfDate.format(now);
                                            ////////////////////////////////////////////////code-for-timestamp end////////////////// 

                                            //////Recording start date time start////

                                            webPage = "http://" + ip + "/ISAPI/ContentMgmt/search";

                                            String POST_PARAMS = "CMSearchDescription=<?xml version='1.0' encoding='UTF-8'?>\n"
                                                    + "<CMSearchDescription version='1.0' xmlns='http://www.isapi.org/ver20/XMLSchema'>\n"
                                                    + "    <searchID>{812F04E0-4089-11A3-9A0C-0305E82C2906}</searchID>\n"
                                                    + "    <trackList>\n"
                                                    + "    <trackID>101</trackID>\n"
                                                    + "    </trackList>\n"
                                                    + "    <timeSpanList>\n"
                                                    + "        <timeSpan>\n"
                                                    + "            <startTime>" + oldDate + "T12:00:00Z</startTime>\n"
                                                    + "            <endTime>" + strDate + "T12:00:00Z</endTime>\n"
                                                    + "        </timeSpan>\n"
                                                    + "    </timeSpanList>\n"
                                                    + "    <contentTypeList> <contentType>video</contentType> </contentTypeList>\n"
                                                    + "    <maxResults>1</maxResults>\n"
                                                    + "    <metadataList><metadataDescriptor>recordType.meta.hikvision.com</metadataDescriptor></metadataList>\n"
                                                    + "</CMSearchDescription>";
                                            url = new URL(webPage);
                                            urlConnection = url.openConnection();
                                            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
                                            ///TIMEOUT CODE
                                            urlConnection.setConnectTimeout(10000);
                                            urlConnection.setReadTimeout(30000);
                                            // The search body is sent as a POST, and the response
                                            // is read only after the body has been written and the
                                            // stream closed.
                                            urlConnection.setDoOutput(true);
                                            OutputStream os1 = urlConnection.getOutputStream();
                                            os1.write(POST_PARAMS.getBytes());
                                            os1.flush();
                                            os1.close();
                                            ///END TIME OUT 
                                            is = urlConnection.getInputStream();

                                            InputStreamReader isr = new InputStreamReader(is);

                                            int numCharsRead;
                                            char[] charArray = new char[1024];
                                            StringBuffer sb = new StringBuffer();
                                            while ((numCharsRead = isr.read(charArray)) > 0) {
                                                sb.append(charArray, 0, numCharsRead);
                                            }
                                            String result = sb.toString();

                                            // The search body follows the disk body in the file.
                                            // The close flushes both before the file is read back.
                                            fw.write(result);
                                            fw.close();

                                            System.out.println("*** BEGIN ***");

                                            System.out.println(result);

                                            System.out.println("*** END ***");

                                            FileReader fr = new FileReader(f);
                                            BufferedReader br = new BufferedReader(fr);

                                            String data;
                                            while ((data = br.readLine()) != null) {
                                                // The last matching line wins for each tag, and open
                                                // and close tags must be on one line, or the
                                                // values not read by then are written empty.
                                                if (data.indexOf("<status>") != -1) {
                                                    System.out.println(data);
                                                    // Each start index is the position of the opening
                                                    // tag plus its length, here 8 for <status>.
                                                    int startIndex = data.indexOf("<status>") + 8;
                                                    int endIndex = data.indexOf("</status>");
                                                    System.out.println(startIndex + " - " + endIndex);
                                                    hddstatus = data.substring(startIndex, endIndex);
                                                    System.out.println("Status=" + hddstatus);
                                                } else if (data.indexOf("<capacity>") != -1) {
                                                    int startIndex = data.indexOf("<capacity>") + 10;
                                                    int endIndex = data.indexOf("</capacity>");
                                                    capacity = data.substring(startIndex, endIndex);
                                                    System.out.println("capacity=" + capacity);
                                                } else if (data.indexOf("<freeSpace>") != -1) {
                                                    int startIndex = data.indexOf("<freeSpace>") + 11;
                                                    int endIndex = data.indexOf("</freeSpace>");
                                                    freespace = data.substring(startIndex, endIndex);
                                                    System.out.println("freeSpace=" + freespace);
                                                } else if (data.indexOf("<startTime>") != -1) {
                                                    int startIndex = data.indexOf("<startTime>") + 11;
                                                    int endIndex = data.indexOf("</startTime>");
                                                    StartDateTime = data.substring(startIndex, endIndex);
                                                    System.out.println("StartDateTime=" + StartDateTime);
                                                }
                                            }
                                            br.close();
                                            // The four OCR calls run after the search, on the
                                            // files this thread saved on this pass.
                                            videoLoss1 = image2text("D:\\aximg4.jpg");// 0 for camera working; 1 for video loss
                                            videoLoss2 = image2text("D:\\aximg5.jpg");
                                            videoLoss3 = image2text("D:\\aximg6.jpg");
                                            videoLoss4 = image2text("D:\\aximg61.jpg");
                                            if (videoLoss1 == 0) {
                                                cam1 = "working";
                                                System.out.println("Camera1 is OK");
                                            } else {
                                                cam1 = "not working";
                                                System.out.println("Camera1 not working");
                                            }
                                            if (videoLoss2 == 0) {
                                                cam2 = "working";
                                                System.out.println("Camera2 is OK");
                                            } else {
                                                cam2 = "not working";
                                                System.out.println("Camera2 not working");
                                            }
                                            if (videoLoss3 == 0) {
                                                cam3 = "working";
                                                System.out.println("Camera3 is OK");
                                            } else {
                                                cam3 = "not working";
                                                System.out.println("Camera3 not working");
                                            }
                                            if (videoLoss4 == 0) {
                                                cam4 = "working";
                                                System.out.println("Camera4 is OK");
                                            } else {
                                                cam4 = "not working";
                                                System.out.println("Camera4 not working");
                                            }
                                            }//end try
                                            catch (Exception ex) {
                                                System.out.println(ex.getMessage());
                                            }

                                        }
                                        // Closes the writer in every case. A second close after
                                        // the one above has no effect.
                                        fw.close();
                                    }
                                    try {
                                        ////////////Remote Update////////////////
                                        Connection connr = DriverManager.getConnection(DB_URL);
                                        int status;
                                        // status is 1 only for a found average of at most 3000 ms,
                                        // the same test that gated the HTTP work.
                                        if (!latency.equals("") && latency_value <= 3000) {
                                            status = 1;
                                        } else {
                                            status = 0;
                                        }
                                        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        Date d = new Date();
                                        String strDate = sdfDate.format(d);
                                        // The full update needs both the ping and the disk request
                                        // to succeed. A working ping with a failed disk request
                                        // writes only time, status, login_status and latency.
                                        if (status == 1 && flag == 0) {
                                            runUpdate(connr, "update axisdvr_health set cdate=?,status=?,last_communication=?,cam1=?,cam2=?,cam3=?,cam4=?,hdd=?,latency=?,capacity=?,freespace=?,recording_from=?,login_status=? where ip=?",
                                                    strDate, String.valueOf(status), strDate, cam1, cam2, cam3, cam4, hddstatus, latency, capacity, freespace, StartDateTime, String.valueOf(flag), ip);
                                        } else if (status == 1 && flag == 1) {
                                            runUpdate(connr, "update axisdvr_health set cdate=?,status=?,login_status=?,latency=? where ip=?",
                                                    strDate, String.valueOf(status), String.valueOf(flag), latency, ip);
                                        } else {
                                            runUpdate(connr, "update axisdvr_health set cdate=?,status=?,latency=? where ip=?",
                                                    strDate, String.valueOf(status), latency, ip);
                                        }
                                        connr.close();
                                    }//end remote update try
                                    catch (Exception ec) {
                                        System.out.println("Remote Update Error:" + ec.getMessage());
                                    }//end catch
                                
                                }//end main try
                                catch (Exception ec) {
                                    // Failures outside the inner catches, such as creating the
                                    // response file, skip this device's update for this pass.
                                    System.out.println("Connection error:" + ec.getMessage());
                                }
                            }//end while
                            rs.close();
                            // Closes the page connection after its last row, before the next pass
                            // opens a new one.
                            con_local.close();
                        } //end of connection
                        catch (Exception ex) {
                            System.out.println(ex.getMessage());
                        }
                    }//end while true
                }
                catch (Exception ex) {
                    System.out.println(ex.getMessage());
                }
            }
        };
        th2.start();
        
        
        // Third poller, with the same steps as th1 and th2. It reads the third page of rows,
        // writes responses to axdvr3.txt and saves snapshots as aximg7, aximg8, aximg9 and
        // aximg91.
        Thread th3 = new Thread()
        {
            public void run() {
                try
                {
                    Class.forName("com.mysql.jdbc.Driver").newInstance();
                    int id = 0;
                    String atmid = "";
                    String ip = "";
                    int round = 0;
                    while (true) {
                        try {
                            Connection con_local = DriverManager.getConnection(DB_URL);
                            Statement stmt_local = con_local.createStatement();
                            // LIMIT 200,100 skips the first 200 matching rows and returns up to
                            // 100 more, the last page any of the three threads reads.
                            ResultSet rs = stmt_local.executeQuery("SELECT dvrip,atmid,username,password  FROM `dvrsite` WHERE `dvrname`='hikvision' AND `live`='Y' limit 200,100");
                            while (rs.next()) {
                                try {
                                    atmid = rs.getString(2);
                                    ip = rs.getString(1);
                                    String user = rs.getString(3);
                                    String pwd = rs.getString(4);
                                    String cam1 = "", cam2 = "", cam3 = "", cam4 = "";
                                    int videoLoss1, videoLoss2, videoLoss3, videoLoss4;
                                    String hddstatus = "", capacity = "", freespace = "", StartDateTime = "";
                                    // flag stays 1 unless the disk request below returns a body
                                    // that is fully written to the file.
                                    int flag = 1;// 1 login fail
                                    String latency = "";
                                    int latency_value = 0;
                                    try {
                                        String[] command = { "ping", ip };
                                        Process p = Runtime.getRuntime().exec(command);
                                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                                        String line = null;
                                        StringBuilder log = new StringBuilder();
                                        while ((line = bufferedReader.readLine()) != null) {
                                            log.append(line + "\n");
                                            if (line.indexOf("Average") != -1) {
                                                latency = line.substring(line.indexOf("Average") + 9).trim();
                                                // For Average = 7ms the value becomes 7. If ms is
                                                // missing, substring gets an end index of -1 and
                                                // throws into the catch below.
                                                latency_value = Integer.parseInt(latency.substring(0, latency.indexOf("ms")));

                                            }
                                        }
                                        System.out.println(log.toString());
                                        System.out.println(latency + " : " + latency_value);
                                        bufferedReader.close();
                                        p.getErrorStream().close();
                                        p.getOutputStream().close();
                                        p.waitFor();
                                    } catch (Exception e) {
                                        System.out.println(e.getMessage());
                                    }
                                    if (!latency.equals("") && latency_value <= 3000) {
                                        // Sets this row's credentials as the JVM-wide default,
                                        // shared with the other two threads.
                                        Authenticator.setDefault(new Authenticator() {
                                            protected PasswordAuthentication getPasswordAuthentication() {
                                                return new PasswordAuthentication(user, pwd.toCharArray());
                                            }
                                        });
                                        String webPage = "http://" + ip + "/ISAPI/ContentMgmt/Storage/hdd";
                                        String authString = user + ":" + pwd;
                                        System.out.println("auth user: " + user);
                                        byte[] authEncBytes = org.apache.commons.codec.binary.Base64.encodeBase64(authString.getBytes());
                                        String authStringEnc = new String(authEncBytes);
                                        // Used only by this thread. The writer on the next line
                                        // empties it before this device's responses are written.
                                        File f = new File("axdvr3.txt");
                                        FileWriter fw = new FileWriter(f);
                                        try {
                                            URL url = new URL(webPage);
                                            URLConnection urlConnection = url.openConnection();
                                            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
                                            ///TIMEOUT CODE
                                            urlConnection.setConnectTimeout(10000);
                                            urlConnection.setReadTimeout(30000);
                                            ///END TIME OUT 
                                            InputStream is = urlConnection.getInputStream();

                                            InputStreamReader isr = new InputStreamReader(is);

                                            int numCharsRead;
                                            char[] charArray = new char[1024];
                                            StringBuffer sb = new StringBuffer();
                                            while ((numCharsRead = isr.read(charArray)) > 0) {
                                                sb.append(charArray, 0, numCharsRead);
                                            }
                                            String result = sb.toString();
                                            fw.write(result);
                                            // Reached only after the disk body has been fully read
                                            // and written, and it enables the snapshot and search
                                            // steps.
                                            flag = 0;

                                            System.out.println("*** BEGIN ***");

                                            System.out.println(result);

                                            System.out.println("*** END ***");
                                        }//end try
                                        catch (Exception ex) {
                                            System.out.println(ex.getMessage());
                                        }
                                        if (flag == 0) {
                                            // Any exception inside stops the remaining steps. The
                                            // update still uses flag 0, so unread values are
                                            // written empty.
                                            try {
                                            /*camera status start*/
                                            //////////////////camera-1///////////////
                                            webPage = "http://" + ip + "/ISAPI/Streaming/channels/101/picture";
                                            URL url = new URL(webPage);
                                            URLConnection urlConnection = url.openConnection();
                                            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
                                            ///TIMEOUT CODE
                                            urlConnection.setConnectTimeout(10000);
                                            urlConnection.setReadTimeout(30000);
                                            ///END TIME OUT 
                                            InputStream is = urlConnection.getInputStream();
                                            // Channel 101 goes to aximg7.jpg, which is overwritten
                                            // on each pass.
                                            OutputStream os = new FileOutputStream("D:\\aximg7.jpg");
                                            byte[] b = new byte[2048];
                                            int length;
                                            while ((length = is.read(b)) != -1) {
                                                os.write(b, 0, length);
                                            }
                                            is.close();
                                            os.close();
                                            //////////////////camera-2///////////////
                                            webPage = "http://" + ip + "/ISAPI/Streaming/channels/201/picture";
                                            url = new URL(webPage);
                                            urlConnection = url.openConnection();
                                            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
                                            ///TIMEOUT CODE
                                            urlConnection.setConnectTimeout(10000);
                                            urlConnection.setReadTimeout(30000);
                                            ///END TIME OUT 
                                            is = urlConnection.getInputStream();
                                            os = new FileOutputStream("D:\\aximg8.jpg");
                                            b = new byte[2048];
                                            length = 0;
                                            while ((length = is.read(b)) != -1) {
                                                os.write(b, 0, length);
                                            }
                                            is.close();
                                            os.close();
                                            //////////////////camera-3///////////////
                                            webPage = "http://" + ip + "/ISAPI/Streaming/channels/301/picture";
                                            url = new URL(webPage);
                                            urlConnection = url.openConnection();
                                            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
                                            ///TIMEOUT CODE
                                            urlConnection.setConnectTimeout(10000);
                                            urlConnection.setReadTimeout(30000);
                                            ///END TIME OUT
                                            is = urlConnection.getInputStream();
                                            os = new FileOutputStream("D:\\aximg9.jpg");
                                            b = new byte[2048];
                                            length = 0;
                                            while ((length = is.read(b)) != -1) {
                                                os.write(b, 0, length);
                                            }
                                            is.close();
                                            os.close();
                                            //////////////////camera-4///////////////
                                            webPage = "http://" + ip + "/ISAPI/Streaming/channels/401/picture";
                                            url = new URL(webPage);
                                            urlConnection = url.openConnection();
                                            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
                                            ///TIMEOUT CODE
                                            urlConnection.setConnectTimeout(10000);
                                            urlConnection.setReadTimeout(30000);
                                            ///END TIME OUT 
                                            is = urlConnection.getInputStream();
                                            // Channel 401 goes to aximg91.jpg, the last of this
                                            // thread's four image files.
                                            os = new FileOutputStream("D:\\aximg91.jpg");
                                            b = new byte[2048];
                                            length = 0;
                                            while ((length = is.read(b)) != -1) {
                                                os.write(b, 0, length);
                                            }
                                            is.close();
                                            os.close();

                                            ////////////////////////////////////////////////code-for-timestamp start//////////////////
                                            int d1 = -300;//300 days before
                                            // The start date is 300 days back from today. Both
                                            // dates have a fixed noon time added in the request
                                            // body.
                                            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
                                            Calendar cal = Calendar.getInstance();
                                            Date da = new Date();
                                            cal.setTime(da);
                                            cal.add(Calendar.DATE, d1);
                                            da = cal.getTime();
                                            String oldDate = sdfDate.format(da);
                                            Date now = new Date();
                                            String strDate = sdfDate.format(now);
                                            ////////////////////////////////////////////////code-for-timestamp end////////////////// 

                                            //////Recording start date time start////

                                            webPage = "http://" + ip + "/ISAPI/ContentMgmt/search";

                                            String POST_PARAMS = "CMSearchDescription=<?xml version='1.0' encoding='UTF-8'?>\n"
                                                    + "<CMSearchDescription version='1.0' xmlns='http://www.isapi.org/ver20/XMLSchema'>\n"
                                                    + "    <searchID>{812F04E0-4089-11A3-9A0C-0305E82C2906}</searchID>\n"
                                                    + "    <trackList>\n"
                                                    + "    <trackID>101</trackID>\n"
                                                    + "    </trackList>\n"
                                                    + "    <timeSpanList>\n"
                                                    + "        <timeSpan>\n"
                                                    + "            <startTime>" + oldDate + "T12:00:00Z</startTime>\n"
                                                    + "            <endTime>" + strDate + "T12:00:00Z</endTime>\n"
                                                    + "        </timeSpan>\n"
                                                    + "    </timeSpanList>\n"
                                                    + "    <contentTypeList> <contentType>video</contentType> </contentTypeList>\n"
                                                    + "    <maxResults>1</maxResults>\n"
                                                    + "    <metadataList><metadataDescriptor>recordType.meta.hikvision.com</metadataDescriptor></metadataList>\n"
                                                    + "</CMSearchDescription>";
                                            url = new URL(webPage);
                                            urlConnection = url.openConnection();
                                            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
                                            ///TIMEOUT CODE
                                            urlConnection.setConnectTimeout(10000);
                                            urlConnection.setReadTimeout(30000);
                                            // Enables the request body, which makes this HTTP
                                            // request a POST.
                                            urlConnection.setDoOutput(true);
                                            OutputStream os1 = urlConnection.getOutputStream();
                                            os1.write(POST_PARAMS.getBytes());
                                            os1.flush();
                                            os1.close();
                                            ///END TIME OUT 
                                            is = urlConnection.getInputStream();

                                            InputStreamReader isr = new InputStreamReader(is);

                                            int numCharsRead;
                                            char[] charArray = new char[1024];
                                            StringBuffer sb = new StringBuffer();
                                            while ((numCharsRead = isr.read(charArray)) > 0) {
                                                sb.append(charArray, 0, numCharsRead);
                                            }
                                            String result = sb.toString();

                                            fw.write(result);
                                            // The close flushes both response bodies before the
                                            // file is read back below.
                                            fw.close();

                                            System.out.println("*** BEGIN ***");

                                            System.out.println(result);

                                            System.out.println("*** END ***");

                                            FileReader fr = new FileReader(f);
                                            BufferedReader br = new BufferedReader(fr);

                                            String data;
                                            while ((data = br.readLine()) != null) {
                                                // The last matching line wins for each tag, and open
                                                // and close tags must be on one line, or the
                                                // values not read by then are written empty.
                                                if (data.indexOf("<status>") != -1) {
                                                    System.out.println(data);
                                                    // Start index is the opening tag's position plus 8,
                                                    // the length of <status>. End index is where
                                                    // </status> begins.
                                                    int startIndex = data.indexOf("<status>") + 8;
                                                    int endIndex = data.indexOf("</status>");
                                                    System.out.println(startIndex + " - " + endIndex);
                                                    hddstatus = data.substring(startIndex, endIndex);
                                                    System.out.println("Status=" + hddstatus);
                                                } else if (data.indexOf("<capacity>") != -1) {
                                                    int startIndex = data.indexOf("<capacity>") + 10;
                                                    int endIndex = data.indexOf("</capacity>");
                                                    capacity = data.substring(startIndex, endIndex);
                                                    System.out.println("capacity=" + capacity);
                                                } else if (data.indexOf("<freeSpace>") != -1) {
                                                    int startIndex = data.indexOf("<freeSpace>") + 11;
                                                    int endIndex = data.indexOf("</freeSpace>");
                                                    freespace = data.substring(startIndex, endIndex);
                                                    System.out.println("freeSpace=" + freespace);
                                                } else if (data.indexOf("<startTime>") != -1) {
                                                    int startIndex = data.indexOf("<startTime>") + 11;
                                                    int endIndex = data.indexOf("</startTime>");
                                                    StartDateTime = data.substring(startIndex, endIndex);
                                                    System.out.println("StartDateTime=" + StartDateTime);
                                                }
                                            }
                                            br.close();
                                            //Recording start date time end 
                                            videoLoss1 = image2text("D:\\aximg7.jpg");// 0 for camera working; 1 for video loss
                                            videoLoss2 = image2text("D:\\aximg8.jpg");
                                            videoLoss3 = image2text("D:\\aximg9.jpg");
                                            videoLoss4 = image2text("D:\\aximg91.jpg");
                                            if (videoLoss1 == 0) {
                                                cam1 = "working";
                                                System.out.println("Camera1 is OK");
                                            } else {
                                                cam1 = "not working";
                                                System.out.println("Camera1 not working");
                                            }
                                            if (videoLoss2 == 0) {
                                                cam2 = "working";
                                                System.out.println("Camera2 is OK");
                                            } else {
                                                cam2 = "not working";
                                                System.out.println("Camera2 not working");
                                            }
                                            if (videoLoss3 == 0) {
                                                cam3 = "working";
                                                System.out.println("Camera3 is OK");
                                            } else {
                                                cam3 = "not working";
                                                System.out.println("Camera3 not working");
                                            }
                                            if (videoLoss4 == 0) {
                                                cam4 = "working";
                                                System.out.println("Camera4 is OK");
                                            } else {
                                                cam4 = "not working";
                                                System.out.println("Camera4 not working");
                                            }
                                            }//end try
                                            catch (Exception ex) {
                                                System.out.println(ex.getMessage());
                                            }

                                        }
                                        // Closes the writer on every path. If the search already
                                        // closed it, this call has no effect.
                                        fw.close();
                                    }
                                    try {
                                        ////////////Remote Update////////////////
                                        Connection connr = DriverManager.getConnection(DB_URL);
                                        int status;
                                        if (!latency.equals("") && latency_value <= 3000) {
                                            status = 1;
                                        } else {
                                            status = 0;
                                        }
                                        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        Date d = new Date();
                                        String strDate = sdfDate.format(d);
                                        // The full update only after both the ping test and the
                                        // disk request succeed. Otherwise one of the two shorter
                                        // forms is used.
                                        if (status == 1 && flag == 0) {
                                            runUpdate(connr, "update axisdvr_health set cdate=?,status=?,last_communication=?,cam1=?,cam2=?,cam3=?,cam4=?,hdd=?,latency=?,capacity=?,freespace=?,recording_from=?,login_status=? where ip=?",
                                                    strDate, String.valueOf(status), strDate, cam1, cam2, cam3, cam4, hddstatus, latency, capacity, freespace, StartDateTime, String.valueOf(flag), ip);
                                        } else if (status == 1 && flag == 1) {
                                            runUpdate(connr, "update axisdvr_health set cdate=?,status=?,login_status=?,latency=? where ip=?",
                                                    strDate, String.valueOf(status), String.valueOf(flag), latency, ip);
                                        } else {
                                            runUpdate(connr, "update axisdvr_health set cdate=?,status=?,latency=? where ip=?",
                                                    strDate, String.valueOf(status), latency, ip);
                                        }
                                        connr.close();
                                    }//end remote update try
                                    catch (Exception ec) {
                                        System.out.println("Remote Update Error:" + ec.getMessage());
                                    }//end catch

                                }//end main try
                                catch (Exception ec) {
                                    // Failures outside the inner catches skip this device's update
                                    // for this pass, and the loop continues with the next row.
                                    System.out.println("Connection error:" + ec.getMessage());
                                }
                            }//end while
                            rs.close();
                            con_local.close();
                        } //end of connection
                        catch (Exception ex) {
                            System.out.println(ex.getMessage());
                        }
                    }//end while true
                }
                catch (Exception ex) {
                    System.out.println(ex.getMessage());
                }
            }
        };
        // Once th3 is started the constructor returns, and the three pollers run on their own from
        // then on.
        th3.start();
        
    }//end constructor

    // runs an update with the given values bound to its placeholders in order
    static int runUpdate(Connection con, String sql, String... values) throws SQLException {
        // Binds values[i] to placeholder i+1 as a string, so values must follow the order of the
        // question marks. Too many values make setString throw, and too few make executeUpdate
        // throw. The returned count is 0 when no row has the given ip, because the statement only
        // changes existing rows.
        PreparedStatement ps = con.prepareStatement(sql);
        try {
            for (int i = 0; i < values.length; i++) {
                ps.setString(i + 1, values[i]);
            }
            return ps.executeUpdate();
        } finally {
            // Closes the statement whether executeUpdate returns or throws. A thrown SQLException
            // then reaches the caller's Remote Update Error catch.
            ps.close();
        }
    }

    /**
     * Reports video loss for one snapshot by OCR. It returns 1 if the recognised text contains NO
     * VIDEO in any of four spellings: with or without a space after N, and with a letter O or a
     * digit zero. Otherwise it returns 0.
     */
    static int image2text(String imgfile) {
        // A new Tesseract instance is made for every call, so the three threads never use the same
        // engine object.
        Tesseract tesseract = new Tesseract();
        try {
            // The tessdata folder is resolved against the working directory, with a backslash
            // separator. doOCR reads its language data from there.
            tesseract.setDatapath(".\\tessdata");
            // Only this region is recognised: 180 pixels from the left, 250 from the top, 350 wide
            // and 100 tall, as Rectangle takes x, y, width and height. Text elsewhere in the image
            // is ignored.
            Rectangle rect = new Rectangle(180, 250, 350, 100);
            String text = tesseract.doOCR(new File(imgfile), rect);
            System.out.print(text);
            // Matching uses contains and is case-sensitive. Extra text around the phrase still
            // matches, but a lowercase phrase does not.
            if (text.contains("N 0 VIDEO") || text.contains("N O VIDEO") || text.contains("NO VIDEO") || text.contains("N0 VIDEO")) {
                return 1;
            } else {
                return 0;
            }
        } catch (TesseractException e) {
            // A TesseractException is printed with its stack trace and falls through to return 0,
            // so a snapshot that cannot be read counts as a working camera.
            e.printStackTrace();
        }
        // Reached only after a TesseractException. Any other exception from doOCR goes to the
        // caller's catch, which leaves that device's camera fields empty.
        return 0;
    }

}
