/*
 * Stand-in for one networked video recorder's HTTP interface (ISAPI), the host that Axis_dvr logs
 * in to. It answers only what Axis_dvr asks, on port 80 of a loopback address:
 *
 *     java stubs/Recorder.java ADDRESS USER PASSWORD [LOST-CHANNELS [CHANNELS]]
 *
 * for example "java stubs/Recorder.java 127.0.0.2 admin pw2 201,401". The channels named as lost
 * show the NO VIDEO banner that a recorder draws on video loss. It has CHANNELS cameras, 4 unless
 * given. Port 80 needs root.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

public class Recorder
{
    public static void main(String[] args) throws IOException
    {
        String expected = "Basic " + Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
        List<String> lost = Arrays.asList(args.length > 3 ? args[3].split(",") : new String[0]);
        String channels = args.length > 4 ? args[4] : "4";
        // The disk it runs on, in MB, read once so that every answer gives the same figures.
        File disk = new File("/");
        String capacity = String.valueOf(disk.getTotalSpace() / (1024 * 1024));
        String freeSpace = String.valueOf(disk.getUsableSpace() / (1024 * 1024));
        // Its recording began when it started.
        SimpleDateFormat isoTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        isoTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        String recordingFrom = isoTime.format(new Date());

        HttpServer server = HttpServer.create(new InetSocketAddress(args[0], 80), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"recorder\"");
                reply(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/ISAPI/ContentMgmt/Storage/hdd")) {
                reply(exchange, 200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<hddList>\n<hdd>\n<id>1</id>\n"
                        + "<status>ok</status>\n"
                        + "<capacity>" + capacity + "</capacity>\n"
                        + "<freeSpace>" + freeSpace + "</freeSpace>\n"
                        + "</hdd>\n</hddList>\n").getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/ISAPI/Streaming/channels/[1-" + channels + "]01/picture")) {
                String channel = path.split("/")[4];
                reply(exchange, 200, "image/jpeg", picture(channel, lost.contains(channel)));
            } else if (path.equals("/ISAPI/ContentMgmt/search") && exchange.getRequestMethod().equals("POST")) {
                // The first match starts when recording began, or where the search starts if later.
                String asked = between(body, "<startTime>", "</startTime>");
                String start = asked != null && asked.compareTo(recordingFrom) > 0 ? asked : recordingFrom;
                reply(exchange, 200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<CMSearchResult>\n<numOfMatches>1</numOfMatches>\n<matchList>\n<searchMatchItem>\n"
                        + "<trackID>101</trackID>\n<timeSpan>\n"
                        + "<startTime>" + start + "</startTime>\n"
                        + "</timeSpan>\n</searchMatchItem>\n</matchList>\n</CMSearchResult>\n").getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("recorder on " + args[0] + ":80, lost channels " + lost);
    }

    // A 704x576 snapshot: a scene with the channel and time at the top, or on video loss a black
    // frame with NO VIDEO in the middle.
    static byte[] picture(String channel, boolean lost) throws IOException
    {
        BufferedImage image = new BufferedImage(704, 576, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        if (lost) {
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, 704, 576);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
            g.drawString("NO VIDEO", 240, 318);
        } else {
            g.setColor(new Color(90, 120, 150));
            g.fillRect(0, 0, 704, 300);
            g.setColor(new Color(70, 100, 60));
            g.fillRect(0, 300, 704, 276);
            g.setColor(new Color(160, 150, 130));
            g.fillRect(260, 200, 180, 200);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
            g.drawString("Camera " + channel.charAt(0) + "  " + new Date(), 20, 30);
        }
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    static String between(String text, String open, String close)
    {
        int start = text.indexOf(open);
        int end = text.indexOf(close);
        return start != -1 && end > start ? text.substring(start + open.length(), end) : null;
    }

    static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }
}
