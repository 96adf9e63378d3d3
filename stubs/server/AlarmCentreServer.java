/*
 * Stand-in for the alarm centre's server: the TCP server at AppSettings.settingServerIP /
 * settingServerPort to which the app's DataManager sends its event, alarm, location and beacon frames.
 * It only prints what it receives and never answers.
 *
 * Run: java stubs/server/AlarmCentreServer.java [port]   (default 9170, all local addresses)
 *
 * One line per frame: time, peer, then the frame with printable ASCII as text and every other
 * byte as <HH>. A frame ends at 0x0A (the end of the line), or with what a read returned
 * when the connection closes or a read ends without 0x0A.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public class AlarmCentreServer
{
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9170;
        try (ServerSocket server = new ServerSocket(port))
        {
            print("listening", "port " + port);
            while (true)
            {
                Socket socket = server.accept();
                new Thread(() -> handle(socket)).start();
            }
        }
    }

    private static void handle(Socket socket)
    {
        String peer = socket.getRemoteSocketAddress().toString();
        print(peer, "connected");
        StringBuilder frame = new StringBuilder();
        try (Socket s = socket; InputStream in = s.getInputStream())
        {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                for (int i = 0; i < count; i++)
                {
                    int b = buffer[i] & 0xFF;
                    if (b == 0x0A)
                    {
                        print(peer, frame);
                        frame.setLength(0);
                    } else if (b >= 0x20 && b < 0x7F)
                    {
                        frame.append((char) b);
                    } else
                    {
                        frame.append(String.format("<%02X>", b));
                    }
                }
                if (frame.length() > 0)
                {
                    print(peer, frame);
                    frame.setLength(0);
                }
            }
        } catch (IOException e)
        {
            print(peer, "error: " + e);
        }
        print(peer, "closed");
    }

    private static synchronized void print(String peer, CharSequence text)
    {
        System.out.println(LocalTime.now().format(TIME) + " " + peer + " " + text);
    }
}
